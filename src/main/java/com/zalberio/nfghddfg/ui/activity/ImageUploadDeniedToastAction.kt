/*
 * When invoked, it shows the refused-authorisation toast on the profile activity and keeps no
 * state beyond that activity.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.ToastUtil

/**
 * 图片上传权限拒绝 Toast 操作
 */
internal class ImageUploadDeniedToastAction(
    private val activity: MFCMyProfileActivity
) : () -> Unit {
    override fun invoke() {
        ToastUtil.show(activity, "您已拒绝授权，无法添加人脸")
    }
}
