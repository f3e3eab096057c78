/*
 * When invoked, this no-argument callable shows a fixed toast on the profile activity saying that
 * face adding was refused.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 显示拒绝授权 Toast 的 action
 */
class FaceDeniedToastAction(
    private val activity: QZMyProfileActivity
) : () -> Unit {
    override fun invoke() {
        ToastUtil.show(
            activity,
            "您已拒绝授权，无法添加人脸"
        )
    }
}
