/*
 * Function object run once the face library refresh finishes; it logs and forwards the captured
 * image URL and selected side to the activity's handlePostUploadLogic.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的人脸库刷新完成回调类
 * 实现人脸库刷新完成后的后续逻辑处理
 */
class FaceLibraryRefreshDone(
    private val activity: TemplateDetailActivity,
    private val imageUrl: String,
    private val selectedSide: String
) : () -> Unit {
    
    /**
     * 刷新完成后的后续逻辑
     */
    override fun invoke() {
        LogUtils.d("TemplateDetailActivity", "人脸库刷新完成，开始处理填充和切换")
        activity.handlePostUploadLogic(imageUrl, selectedSide)
    }
}
