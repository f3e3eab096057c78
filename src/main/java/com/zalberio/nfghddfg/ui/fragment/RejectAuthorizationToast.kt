/*
 * Function object that shows a toast saying a face cannot be added because authorization was
 * refused.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.ToastUtil

internal class RejectAuthorizationToast(private val fragment: BMWMineFragment) : () -> Unit {
    override fun invoke() {
        ToastUtil.show(fragment.requireContext(), "您已拒绝授权，无法添加人脸")
    }
}
