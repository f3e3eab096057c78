package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 人脸库刷新完成回调类
 * 用于处理上传模板后的填充和切换逻辑
 *
 * @param activity 模板详情Activity实例
 * @param imageUrl 上传的图片URL
 * @param selectedSide 当前选中的边界（"left" 或 "right"）
 */
internal class FaceLibraryRefreshCallback(
    private val activity: TemplateDetailActivity,
    private val imageUrl: String,
    private val selectedSide: String
) : () -> Unit {
    /**
     * 人脸库刷新完成时的回调方法
     * 当人脸库刷新完成后，会自动调用此方法，执行填充和切换逻辑
     */
    override fun invoke() {
        // 人脸库刷新完成
        LogUtils.d("TemplateDetailActivity", "人脸库刷新完成，开始处理填充和切换")
        // 现在执行填充和切换逻辑
        activity.handlePostUploadLogic(imageUrl, selectedSide)
    }
}
