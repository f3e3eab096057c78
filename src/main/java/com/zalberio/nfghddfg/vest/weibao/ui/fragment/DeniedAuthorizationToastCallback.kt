/*
 * Zero-argument function object that shows a fixed refusal toast through the fragment's context,
 * which requireContext needs to be attached.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 用户拒绝授权时的提示回调
 * 
 * 当用户在授权对话框中选择"拒绝"时显示Toast提示
 */
internal class DeniedAuthorizationToastCallback(
        private val fragment: QQMineFragment
) : () -> Unit {
    override fun invoke() {
        ToastUtil.show(fragment.requireContext(), "您已拒绝授权，无法添加人脸")
    }
}
