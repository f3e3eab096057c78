/*
 * When invoked, it passes the captured photo Uri to the profile activity's proceedWithImageUpload
 * and holds no other state.
 */
package com.zalberio.nfghddfg.ui.activity

import android.net.Uri

/**
 * 图片文件上传继续操作
 */
internal class ImageFileUploadProceedAction(
    private val activity: MFCMyProfileActivity,
    private val photoUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(photoUri)
    }
}
