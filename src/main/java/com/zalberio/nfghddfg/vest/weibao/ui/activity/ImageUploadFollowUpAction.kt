/*
 * Holds an image URI and, when invoked as a follow-up action, passes it to the activity's upload
 * step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri

/**
 * 继续上传图片的 followUpAction
 */
class ImageUploadFollowUpAction(
    private val activity: QZMyProfileActivity,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(imageUri)
    }
}
