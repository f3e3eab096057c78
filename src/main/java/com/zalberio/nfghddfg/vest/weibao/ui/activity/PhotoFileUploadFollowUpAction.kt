/*
 * Holds a photo file URI and, when invoked as a follow-up action, passes it to the activity's
 * upload step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri

/**
 * 继续上传图片文件的 followUpAction
 */
class PhotoFileUploadFollowUpAction(
    private val activity: QZMyProfileActivity,
    private val photoUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(photoUri)
    }
}
