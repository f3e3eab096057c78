/*
 * Runs after the face library refresh finishes and hands the uploaded image URL and chosen side to
 * the activity's post-upload handling.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class AddImageToFaceLibraryCallback(
    private val activity: TemplateDetailVestActivity,
    private val imageUrl: String,
    private val selectedSide: String
) : () -> Unit {
    override fun invoke() {
        LogUtils.d("TemplateDetailVestActivity", "人脸库刷新完成，开始处理填充和切换")
        activity.handlePostUploadLogic(imageUrl, selectedSide)
    }
}
