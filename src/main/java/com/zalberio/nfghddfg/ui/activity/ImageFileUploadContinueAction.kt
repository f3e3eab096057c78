/*
 * A function object that continues the profile activity's image upload with the photo Uri captured
 * when it was built.
 */
package com.zalberio.nfghddfg.ui.activity

import android.net.Uri

/**
 * 图片文件上传继续操作
 */
internal class ImageFileUploadContinueAction(
    private val activity: MFCMyProfileActivity,
    private val photoUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(photoUri)
    }
}
