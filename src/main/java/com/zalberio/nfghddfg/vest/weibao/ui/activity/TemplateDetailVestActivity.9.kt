package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Handler
import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager

// 模板详情页面Activity
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    

    // 模板相关 - 核心数据
    private var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * Default render type 3, also returned by getOptimizedTemplateType while no template data is
     * loaded.
     */
    private var templateType = 3
    
    // 双人脸模式相关
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    
    // 双人脸选择状态
    private var selectedSide = "left"
    
    // 标志位：是否刚刚添加了新人脸
    private var isJustAddedNewFace = false
    
    // 标志位：是否正在跳转到制作进度页面
    private var isNavigatingToCreationProgress = false
    
    // 视频播放器布局调整相关
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0

    // 根据模板详情里的 type 和 moduleType 映射渲染类型：1=视频,2=多图,其余为3
    private fun getOptimizedTemplateType(): Int {
        // Without template data, the current templateType field is returned unchanged, which
        // starts at 3.
        val template = templateDetail ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
        LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射 ===")
        LogUtils.d("TemplateDetailVestActivity", "原始type: ${template.type}")
        LogUtils.d("TemplateDetailVestActivity", "原始moduleType: ${template.moduleType}")
        // Only type 2 maps to video (1) and only type 1 with moduleType 2 maps to multi-image (2);
        // every other combination, including unknown values, falls to 3.
        return when (template.type) {
            1L -> {
                // 图片类型：根据moduleType判断
                when (template.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 模板类型 -> 单图模式")
                        3
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 合集类型 -> 多图模式")
                        2
                    }
                    else -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        3
                    }
                }
            }
            2L -> {
                LogUtils.d("TemplateDetailVestActivity", "视频类型 -> 视频模式")
                1
            }
            3L -> {
                LogUtils.d("TemplateDetailVestActivity", "玩法类型 -> 玩法模式")
                3
            }
            else -> {
                LogUtils.d("TemplateDetailVestActivity", "未知类型 -> 默认单图模式")
                3
            }
        }.also { optimizedType ->
            LogUtils.d("TemplateDetailVestActivity", "优化后的类型: $optimizedType")
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射结束 ===")
        }
    }

    private fun isVideoUrl(url: String): Boolean {
        return url.contains(".mp4", ignoreCase = true)
                || url.contains(".webm", ignoreCase = true)
                || url.contains(".avi", ignoreCase = true)
                || url.contains(".mov", ignoreCase = true)
                || url.contains(".mkv", ignoreCase = true)
    }

    /**
     * 查找最佳视频URL
     * 优先从主URL查找，其次从子模块列表查找
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // A null template yields an empty string, never null, so callers test for "" rather than
        // null.
        if (template == null) return ""

        try {
            // 1. 检查主URL
            template.url?.let { url ->
                if (isVideoUrl(url)) {
                    LogUtils.d("TemplateDetailVestActivity", "找到主视频URL: $url")
                    return url
                }
            }

            // 2. 检查子模块列表
            template.moduleList?.forEach { subModule: SzkjModuleRespAPPVO ->
                subModule.url?.let { url ->
                    if (isVideoUrl(url)) {
                        LogUtils.d("TemplateDetailVestActivity", "找到子模块视频URL: $url")
                        return url
                    }
                }
            }

            // 3. 如果都没找到，记录日志
            LogUtils.w("TemplateDetailVestActivity", "未找到视频URL")
            return ""
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "查找视频URL失败: ${e.message}")
            return ""
        }
    }
    
    override fun onResume() {
        super.onResume()
        LogUtils.d("TemplateDetailVestActivity", "onResume - 恢复视频播放")
        
        // 重置跳转标志
        isNavigatingToCreationProgress = false
        
        // 延迟检查是否有待处理的弹窗（从会员界面返回后）
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailVestActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 恢复视频播放
        val template = templateDetail
        // Playback is resumed only for video templates (type 2) whose player is visible; the same
        // rule gates pausing in onPause.
        if (template != null && template.type == 2L && binding.videoPlayer.visibility == android.view.View.VISIBLE) {
            LogUtils.d("TemplateDetailVestActivity", "检测到视频类型，恢复视频播放")
            resumeVideoPlayback()
            
            // 恢复视频播放器布局
            restoreVideoPlayerLayout()
        }
        
        // 检查是否需要刷新人脸库
        val templateForResume = templateDetail
        // A null faceNum counts as 0, so only templates needing more than one face refresh the
        // face library here.
        if (templateForResume != null && (templateForResume.faceNum ?: 0L) > 1) {
            LogUtils.d("TemplateDetailVestActivity", "双人脸模板，检查是否需要刷新人脸库")
            
            // 如果刚刚添加了新人脸，延迟1秒后刷新人脸库
            if (isJustAddedNewFace) {
                LogUtils.d("TemplateDetailVestActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                LogUtils.d("TemplateDetailVestActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d("TemplateDetailVestActivity", "延迟结束，开始刷新人脸库")
                    LogUtils.d("TemplateDetailVestActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                    loadFaceLibrary()
                    // 重置标志，避免重复刷新
                    isJustAddedNewFace = false
                    LogUtils.d("TemplateDetailVestActivity", "标志位已重置: $isJustAddedNewFace")
                }, 1000) // 延迟1秒
            } else {
                LogUtils.d("TemplateDetailVestActivity", "刷新人脸库列表")
                loadFaceLibrary()
            }
        }
        
        LogUtils.d("TemplateDetailVestActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "恢复选中状态: $selectedSide")
            selectSide(selectedSide)
        }
        
        // 调整RecyclerView宽度
        adjustRecyclerViewWidth()
    }
    
    override fun onPause() {
        super.onPause()
        LogUtils.d("TemplateDetailVestActivity", "onPause - 暂停视频播放")
        
        // 暂停视频播放
        val template = templateDetail
        if (template != null && template.type == 2L && binding.videoPlayer.visibility == android.view.View.VISIBLE) {
            LogUtils.d("TemplateDetailVestActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 释放视频播放器资源
        binding.videoPlayer.stopPlayback()
        // 关闭弹窗
        photoSelectionDialog?.dismiss()
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        try {
            // 检查视频是否已经在播放
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailVestActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailVestActivity", "尝试恢复视频播放")
            
            // 尝试继续播放
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailVestActivity", "视频播放已恢复")
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "恢复视频播放失败: ${e.message}")
            // 如果继续播放失败，尝试重新加载视频
            templateDetail?.let { setupVideoTemplate(it) }
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailVestActivity", "视频未在播放，无需暂停")
                return
            }
            
            LogUtils.d("TemplateDetailVestActivity", "暂停视频播放")
            binding.videoPlayer.pause()
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "暂停视频播放失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局
     */
    private fun restoreVideoPlayerLayout() {
        try {
            // 检查是否有保存的原始尺寸
            if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                LogUtils.d("TemplateDetailVestActivity", "恢复视频播放器布局，尺寸: ${savedVideoWidth}x${savedVideoHeight}")
                
                // 重新调整视频播放器布局
                adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
            } else {
                // 如果没有保存的尺寸，使用默认的完整布局
                val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.topMargin = 0
                binding.videoPlayer.layoutParams = params
                LogUtils.d("TemplateDetailVestActivity", "视频播放器布局已恢复到默认状态")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 根据视频尺寸调整视频播放器布局
     */
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        try {
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w("TemplateDetailVestActivity", "视频尺寸无效，使用默认布局")
                return
            }
            
            // 计算视频宽高比
            val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
            LogUtils.d("TemplateDetailVestActivity", "视频宽高比: $videoAspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            LogUtils.d("TemplateDetailVestActivity", "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 根据视频宽高比调整布局
            val targetHeight = if (videoAspectRatio > 1.2f) {
                // 横版视频：调整高度
                LogUtils.d("TemplateDetailVestActivity", "检测到横版视频，调整布局")
                // Landscape example: a 1920x1080 video (ratio about 1.78) on a 1080x2340 screen
                // gives 1080 / 1.78 = 607 by aspect and 1872 by the 80% cap, so the height is 607.
                val maxHeightByAspect = (screenWidth / videoAspectRatio).toInt()
                val maxHeightByScreen = (screenHeight * 0.8f).toInt() // 最多占屏幕80%高度
                minOf(maxHeightByAspect, maxHeightByScreen)
            } else {
                // 竖版视频：使用全屏高度
                LogUtils.d("TemplateDetailVestActivity", "检测到竖版视频，使用全屏高度")
                // This is the screen height in pixels, not MATCH_PARENT, so it can differ from the
                // default layout that restoreVideoPlayerLayout applies.
                screenHeight
            }
            
            LogUtils.d("TemplateDetailVestActivity", "目标视频播放器高度: $targetHeight")
            
            // 应用新的布局参数
            try {
                // The cast throws if the player's parent is not a ConstraintLayout; the inner
                // catch then leaves the layout unchanged.
                val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                params.height = targetHeight
                
                if (videoAspectRatio > 1.2f) {
                    // 横版视频居中显示
                    params.topMargin = (screenHeight - targetHeight) / 2
                    LogUtils.d("TemplateDetailVestActivity", "横版视频居中显示，上边距: ${params.topMargin}")
                } else {
                    // 竖版视频填充整个屏幕
                    params.topMargin = 0
                }
                
                binding.videoPlayer.layoutParams = params
                LogUtils.d("TemplateDetailVestActivity", "视频播放器布局调整完成")
                
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailVestActivity", "调整视频播放器布局参数失败: ${e.message}")
                // 如果调整失败，使用默认布局
                LogUtils.d("TemplateDetailVestActivity", "使用默认视频播放器布局")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "调整视频播放器布局失败: ${e.message}")
        }
    }

    /**
     * 检查人脸库状态并设置相应的显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        LogUtils.d("TemplateDetailVestActivity", "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 检查是否是双人脸模板但人脸库为空
        if ((templateDetail?.faceNum ?: 0L) > 1 && faceList.isEmpty()) {
            LogUtils.w("TemplateDetailVestActivity", "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w("TemplateDetailVestActivity", "保持双人脸模式，不切换到单人脸模式")
            // 保持双人脸模式，等待人脸库数据加载
            setupDualFaceMode()
        } else if ((templateDetail?.faceNum ?: 0L) > 1) {
            LogUtils.d("TemplateDetailVestActivity", "双人脸模板，人脸库有数据，设置双人脸模式")
            setupDualFaceMode()
        } else {
            LogUtils.d("TemplateDetailVestActivity", "单人脸模板，设置单人脸模式")
            setupSingleFaceMode()
        }
    }
}
