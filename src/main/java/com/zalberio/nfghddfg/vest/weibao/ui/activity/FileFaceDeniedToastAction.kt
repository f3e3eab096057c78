/*
 * When invoked, this no-argument callable shows the same fixed refusal toast on the profile
 * activity, for use in the file-handling flow.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 显示拒绝授权 Toast 的 action（文件处理使用）
 */
class FileFaceDeniedToastAction(
    private val activity: QZMyProfileActivity
) : () -> Unit {
    override fun invoke() {
        ToastUtil.show(
            activity,
            "您已拒绝授权，无法添加人脸"
        )
    }
}
