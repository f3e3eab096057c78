/*
 * Holds an image URI so that a later invocation passes it to the activity's upload step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri

/**
 * 继续上传图片的 action
 */
class ImageUploadAction(
    private val activity: QZMyProfileActivity,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(imageUri)
    }
}
