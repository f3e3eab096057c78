/*
 * Runs when the face library refresh completes: it logs that, then hands the uploaded image URL
 * and chosen side to the activity's post-upload handling.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 人脸库刷新完成后的动作
 */
class FaceLibraryRefreshAction(
    private val activity: TemplateDetailVestActivity,
    private val imageUrl: String,
    private val selectedSide: String
) : () -> Unit {
    override fun invoke() {
        LogUtils.d("TemplateDetailVestActivity", "人脸库刷新完成，开始处理填充和切换")

        // 执行填充和切换逻辑
        activity.handlePostUploadLogic(imageUrl, selectedSide)
    }
}
