/*
 * When invoked, continues the upload by passing the captured Uri to the fragment's
 * proceedWithImageUpload.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri

/**
 * 授权对话框的回调，继续上传图片
 */
internal class ImageUploadProceedCallback(
        private val fragment: QQMineFragment,
        private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        fragment.proceedWithImageUpload(imageUri)
    }
}
