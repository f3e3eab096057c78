/*
 * Holds a photo file URI so that a later invocation passes it to the activity's upload step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri

/**
 * 图片文件上传的 action
 */
class PhotoFileUploadAction(
    private val activity: QZMyProfileActivity,
    private val photoUri: Uri
) : () -> Unit {
    override fun invoke() {
        activity.proceedWithImageUpload(photoUri)
    }
}
