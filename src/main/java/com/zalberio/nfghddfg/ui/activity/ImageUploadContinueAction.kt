/*
 * A function object that continues the upload by calling the profile activity's
 * proceedWithImageUpload with the captured image Uri.
 */
package com.zalberio.nfghddfg.ui.activity

import android.net.Uri

/**
 * 图片上传继续操作
 */
internal class ImageUploadContinueAction(
    private val activity: MFCMyProfileActivity,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(imageUri)
    }
}
