package com.zalberio.nfghddfg.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopTriggerManager

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    
    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }
    
    // 模板数据
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    
    // 当前选中的一侧
    private var selectedSide: String = "left"
    
    // 视频相关
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0
    
    // 导航标志
    private var isNavigatingToCreationProgress = false
    
    // 照片选择弹窗
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    
    // 标志位：是否刚添加了新人脸
    private var isJustAddedNewFace: Boolean = false
    
    /**
     * 查找最佳的视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // An empty string means no video was found. This also covers a null template and any
        // exception during the search.
        if (template == null) return ""
        try {
            // 首先检查主模块的URL
            val url = template.url
            if (url != null && isVideoUrl(url)) {
                LogUtils.d(TAG, "找到主视频URL: $url")
                return url
            }
            
            // 然后检查子模块的URL
            template.moduleList?.forEach { subModule ->
                val subUrl = subModule.url
                if (subUrl != null && isVideoUrl(subUrl)) {
                    LogUtils.d(TAG, "找到子模块视频URL: $subUrl")
                    return subUrl
                }
            }
            
            LogUtils.w(TAG, "未找到视频URL")
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
        }
        return ""
    }
    
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume - 恢复视频播放")
        
        // 重置导航标志，允许正常导航功能
        isNavigatingToCreationProgress = false
        
        // 检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 视频类型特殊处理
        templateDetail?.let { template ->
            if (template.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d(TAG, "检测到视频类型，恢复视频播放")
                resumeVideoPlayback()
                
                // 确保视频播放器布局正确
                restoreVideoPlayerLayout()
            }
        }
        
        // 检查是否双人脸模板，需要刷新人脸库数据
        templateDetail?.let { template ->
            if ((template.faceNum ?: 0L) > 1L) { // 双人脸模板
                LogUtils.d(TAG, "双人脸模板，检查是否需要刷新人脸库")
                // 如果标志位被设置，说明刚添加了新人脸，需要延迟刷新人脸库
                if (isJustAddedNewFace) {
                    LogUtils.d(TAG, "刚添加了新人脸，延迟3秒后刷新人脸库")
                    LogUtils.d(TAG, "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                    
                    // 延迟刷新人脸库
                    Handler(Looper.getMainLooper()).postDelayed({
                        LogUtils.d(TAG, "延迟结束，开始刷新人脸库")
                        LogUtils.d(TAG, "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                        loadFaceLibrary()
                        // 刷新完成后重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "标志位已重置: $isJustAddedNewFace")
                    }, 1000) // 延迟1秒
                } else {
                    LogUtils.d(TAG, "刷新人脸库列表")
                    // 刷新人脸库列表
                    loadFaceLibrary()
                }
            }
        }
        
        LogUtils.d(TAG, "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "恢复选中状态: $selectedSide")
            selectSide(selectedSide)
        }
        
        // 确保RecyclerView宽度正确
        adjustRecyclerViewWidth()
    }
    
    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause - 暂停视频播放")
        
        // 视频类型特殊处理
        templateDetail?.let { template ->
            if (template.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d(TAG, "检测到视频类型，暂停视频播放")
                pauseVideoPlayback()
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 释放视频播放器资源
        binding.videoPlayer.stopPlayback()
        
        // 清理照片选择弹窗
        photoSelectionDialog?.dismiss()
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d(TAG, "尝试恢复视频播放")
                binding.videoPlayer.start()
                LogUtils.d(TAG, "视频播放已恢复")
            } else {
                LogUtils.d(TAG, "视频正在播放，无需恢复")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放失败: ${e.message}")
            
            // 如果恢复失败，尝试重新加载视频
            templateDetail?.let { setupVideoTemplate(it) }
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        try {
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d(TAG, "暂停视频播放")
                binding.videoPlayer.pause()
            } else {
                LogUtils.d(TAG, "视频未在播放，无需暂停")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "暂停视频播放失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局到原始状态
     */
    private fun restoreVideoPlayerLayout() {
        try {
            // Both saved sizes stay 0 until real dimensions are recorded. Until then the player
            // falls back to full height with no top margin.
            if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                LogUtils.d(TAG, "恢复视频播放器布局，尺寸: ${savedVideoWidth}x${savedVideoHeight}")
                
                // 重新应用优化的布局
                adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
            } else {
                // 如果没有保存的尺寸，恢复到默认的全屏布局
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                layoutParams.topMargin = 0
                binding.videoPlayer.layoutParams = layoutParams
                
                LogUtils.d(TAG, "视频播放器布局已恢复到默认状态")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        try {
            // 检查视频尺寸是否有效
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w(TAG, "视频尺寸无效，使用默认布局")
                return
            }
            
            // Float division keeps the fraction: 1920x1080 gives 1.778, where integer division
            // would give 1.
            val aspectRatio = videoWidth.toFloat() / videoHeight
            LogUtils.d(TAG, "视频宽高比: $aspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            LogUtils.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 计算目标高度
            val targetVideoHeight = if (aspectRatio > 1.2f) {
                // 横版视频，调整到合适位置
                LogUtils.d(TAG, "检测到横版视频，调整布局")
                // 为横版视频找到一个合适的显示高度
                val idealHeight = (screenWidth / aspectRatio).toInt()
                val maxHeight = (screenHeight * 0.8f).toInt() // 最多占屏幕高度的80%
                minOf(idealHeight, maxHeight)
            } else {
                // 竖版视频或近似正方形视频，使用全屏高度
                LogUtils.d(TAG, "检测到竖版视频，使用全屏高度")
                screenHeight
            }
            
            LogUtils.d(TAG, "目标视频播放器高度: $targetVideoHeight")
            
            // 安全地设置布局参数
            try {
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = targetVideoHeight
                
                // 横版视频时调整位置
                if (aspectRatio > 1.2f) {
                    // 计算上边距，让视频居中显示
                    val topMargin = (screenHeight - targetVideoHeight) / 2
                    layoutParams.topMargin = topMargin
                    LogUtils.d(TAG, "横版视频居中显示，上边距: $topMargin")
                } else {
                    layoutParams.topMargin = 0
                }
                
                binding.videoPlayer.layoutParams = layoutParams
                LogUtils.d(TAG, "视频播放器布局调整完成")
            } catch (e: Exception) {
                LogUtils.e(TAG, "调整视频播放器布局参数失败: ${e.message}")
                LogUtils.d(TAG, "使用默认视频播放器布局")
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "调整视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 检查人脸库状态并设置显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        LogUtils.d(TAG, "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d(TAG, "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d(TAG, "当前人脸库数量: ${faceList.size}")
        
        // 如果是双人脸模板，无论人脸库是否为空，都设置为双人脸模式
        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            // 双人脸模板但人脸库为空，可能是数据同步问题，保持双人脸模式
            LogUtils.w(TAG, "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w(TAG, "保持双人脸模式，不切换到单人脸模式")
            setupDualFaceMode()
            return
        }
        
        // 设置显示模式
        if (templateDetail?.faceNum ?: 0L > 1L) {
            // 双人脸模板
            LogUtils.d(TAG, "双人脸模板，人脸库有数据，设置双人脸模式")
            setupDualFaceMode()
        } else {
            // 单人脸模板
            LogUtils.d(TAG, "单人脸模板，设置单人脸模式")
            setupSingleFaceMode()
        }
    }
    
    /**
     * 设置双人脸模式
     */
    private fun setupDualFaceMode() {
        LogUtils.d(TAG, "=== 设置双人脸模式 ===")
        
        if (faceList.isNotEmpty()) {
            // 有人脸库，显示人脸画廊
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 只更新适配器，不重新创建RecyclerView
            val adapter = binding.rvFaceGallery.adapter
            if (adapter is FaceAdapter) {
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中人脸
                // 只有在刚添加了新人脸时才自动选中第一个人脸
                if (isJustAddedNewFace && templateDetail?.faceNum ?: 0L > 1L) {
                    LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 适配器尚未设置，初始化人脸画廊列表
                setupFaceGalleryRecyclerView()
            }
        } else {
            // 无人脸库，显示空状态
            LogUtils.d(TAG, "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
        }
    }
    
}
