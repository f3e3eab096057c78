/*
 * Zero-argument callback that hands the stored image Uri to the fragment's proceedWithImageUpload
 * when invoked.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri

/**
 * 授权对话框的第三个回调，同样继续上传图片
 */
internal class ImageUploadFallbackCallback(
        private val fragment: QQMineFragment,
        private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        fragment.proceedWithImageUpload(imageUri)
    }
}
