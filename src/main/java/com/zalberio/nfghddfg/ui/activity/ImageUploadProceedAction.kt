/*
 * Holds an activity and an image Uri; invoking it hands that Uri to proceedWithImageUpload on the
 * activity.
 */
package com.zalberio.nfghddfg.ui.activity

import android.net.Uri

/**
 * 图片上传继续操作
 */
internal class ImageUploadProceedAction(
    private val activity: MFCMyProfileActivity,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(imageUri)
    }
}
