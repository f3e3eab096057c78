package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    private var savedVideoHeight = 0
    private var savedVideoWidth = 0
    private var templateDetail: SzkjModuleRespAPPVO? = null

    
    private fun setupContent() {
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailActivity", "=== 根据API数据设置内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailActivity", "模板类型(moduleType): ${template.moduleType}")
            
            when {
                // Video is checked first, so a template that qualifies as both video and
                // multi-image is shown as video.
                hasVideoContent(template) -> {
                    LogUtils.d("TemplateDetailActivity", "检测到视频内容，优先设置视频内容")
                    setupVideoContent(template)
                }
                hasMultiImageContent(template) -> {
                    LogUtils.d("TemplateDetailActivity", "检测到多图内容，设置多图内容")
                    setupMultiImageContent(template)
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "没有视频和多图内容，设置单图封面内容")
                    setupSingleImageContent(template)
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "=== 内容设置完成 ===")
        } ?: LogUtils.w("TemplateDetailActivity", "模板详情数据为空，无法设置内容")
        
        // 更新开始按钮状态
        updateStartButtonState()
    }
    
    private fun setupVideoContent(template: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = View.VISIBLE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE
        
        // 尝试设置视频URL
        val videoUrl = findBestVideoUrl(template)
        
        // An empty URL falls back to images. setupVideoContent therefore ends in one of the three
        // display modes.
        if (videoUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置视频URL: $videoUrl")
            // The loading dialog is dismissed only in the prepared or error callbacks.
            LoadingDialogUtils.show(this, "正在加载视频...")
            
            try {
                // 判断是网络URL还是本地文件
                val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d("TemplateDetailActivity", "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
                
                if (isNetworkUrl) {
                    binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                    LogUtils.d("TemplateDetailActivity", "设置网络视频URL: $videoUrl")
                } else {
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d("TemplateDetailActivity", "设置本地视频路径: $videoUrl")
                }
                
                LogUtils.d("TemplateDetailActivity", "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
                
                binding.videoPlayer.setOnPreparedListener { player ->
                    LoadingDialogUtils.dismiss()
                    player.isLooping = true // 设置循环播放
                    LogUtils.d("TemplateDetailActivity", "视频准备完成，设置循环播放")
                    
                    // 获取视频实际尺寸
                    val videoWidth = player.videoWidth
                    val videoHeight = player.videoHeight
                    LogUtils.d("TemplateDetailActivity", "视频尺寸: ${videoWidth}x${videoHeight}")
                    
                    // 保存视频尺寸信息
                    savedVideoWidth = videoWidth
                    savedVideoHeight = videoHeight
                    
                    // 优化视频播放器布局
                    adjustVideoPlayerLayout(videoWidth, videoHeight)
                    
                    // Callbacks can arrive after the activity has begun finishing, so playback is
                    // not started then.
                    if (!isFinishing && !isDestroyed) {
                        binding.videoPlayer.start()
                        LogUtils.d("TemplateDetailActivity", "视频开始播放")
                    }
                }
                
                binding.videoPlayer.setOnCompletionListener { player ->
                    LogUtils.d("TemplateDetailActivity", "视频播放完成，重新开始播放")
                    // 视频播放完成后，重新开始播放循环
                    if (!isFinishing && !isDestroyed) {
                        player.start()
                    }
                }
                
                binding.videoPlayer.setOnErrorListener { player, what, extra ->
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailActivity", "视频播放错误: what=$what, extra=$extra")
                    LogUtils.e("TemplateDetailActivity", "错误详情: ${when(what) {
                        -1004 -> "视频文件读取失败"
                        -1007 -> "视频文件格式错误"
                        -1010 -> "不支持的视频格式"
                        100 -> "视频服务器连接失败"
                        else -> "视频播放错误"
                    }}")
                    
                    // 尝试重新播放
                    if (!isFinishing && !isDestroyed) {
                        try {
                            player.start()
                            LogUtils.d("TemplateDetailActivity", "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailActivity", "重新播放失败: ${e.message}")
                        }
                    }
                    // Returning true marks the error as handled. VideoView then shows no error
                    // dialog and does not call the completion listener.
                    true
                }
                
                // 开始播放
                if (!isFinishing && !isDestroyed) {
                    binding.videoPlayer.start()
                    LogUtils.d("TemplateDetailActivity", "视频开始播放")
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "设置视频失败: ${e.message}")
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到可播放的视频文件")
            // 如果没有视频，尝试设置其他内容
            LogUtils.d("TemplateDetailActivity", "视频设置失败，尝试设置其他内容")
            if (hasMultiImageContent(template)) {
                setupMultiImageContent(template)
            } else {
                setupSingleImageContent(template)
            }
        }
    }
    
    /**
     * 调整视频播放器布局，优化尺寸和比例
     */
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        try {
            // A zero or negative size returns before the ratio is computed, so the player keeps
            // its current layout instead of dividing by zero.
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w("TemplateDetailActivity", "视频尺寸无效，使用默认布局")
                return
            }
            
            // 计算视频宽高比
            val aspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
            LogUtils.d("TemplateDetailActivity", "视频宽高比: $aspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            LogUtils.d("TemplateDetailActivity", "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 计算目标视频播放器高度
            val targetVideoHeight = when {
                // Only ratios above 1.2 count as landscape. Portrait, square and slightly wide
                // videos such as 6:5 get the full screen height.
                aspectRatio > 1.2f -> {
                    // 横版视频，使用较小的高度
                    val calculatedHeight = (screenWidth / aspectRatio).toInt()
                    val maxHeight = (screenHeight * 0.8f).toInt() // 最多占屏幕80%
                    minOf(calculatedHeight, maxHeight)
                }
                else -> {
                    // 竖版或方形视频，使用全屏高度
                    screenHeight
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "目标视频播放器高度: $targetVideoHeight")
            
            // 只调整高度和上边距，宽度不变
            try {
                // This cast throws if the player's parent is not a ConstraintLayout. The inner
                // catch then leaves the layout unchanged.
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = targetVideoHeight
                
                // 横版视频居中显示
                if (aspectRatio > 1.2f) {
                    // The leftover height is split evenly above and below. Example: (2340 - 607) /
                    // 2 = 866.
                    val topMargin = (screenHeight - targetVideoHeight) / 2
                    layoutParams.topMargin = topMargin
                    LogUtils.d("TemplateDetailActivity", "横版视频居中显示，上边距: $topMargin")
                } else {
                    // The margin is reset because a previous landscape video may have set it.
                    layoutParams.topMargin = 0
                }
                
                // 应用新的布局参数
                binding.videoPlayer.layoutParams = layoutParams
                
                LogUtils.d("TemplateDetailActivity", "视频播放器布局调整完成")
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "调整视频播放器布局参数失败: ${e.message}")
                // 使用默认布局
                LogUtils.d("TemplateDetailActivity", "使用默认视频播放器布局")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "调整视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局到默认状态
     */
    private fun restoreVideoPlayerLayout() {
        try {
            val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
            // This undoes both changes made by adjustVideoPlayerLayout. Width was never touched,
            // so it is not reset here.
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.topMargin = 0
            binding.videoPlayer.layoutParams = layoutParams
            
            LogUtils.d("TemplateDetailActivity", "视频播放器布局已恢复到默认状态")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 检查URL是否为视频格式
     */
    private fun isVideoUrl(url: String): Boolean {
        // This is a case-insensitive substring match anywhere in the URL, not a suffix check.
        // "clip.MP4?t=1" matches, and so does any URL containing ".mov", such as ".movie".
        return url.contains(".mp4", ignoreCase = true) ||
               url.contains(".webm", ignoreCase = true) ||
               url.contains(".avi", ignoreCase = true) ||
               url.contains(".mov", ignoreCase = true) ||
               url.contains(".mkv", ignoreCase = true)
    }
    
    /**
     * 检查是否有多图内容
     */
    private fun hasMultiImageContent(template: SzkjModuleRespAPPVO): Boolean {
        return try {
            // 仅当 type=1 且 moduleType=2（多图模板）时返回true
            val templateType = template.type ?: 1L
            val moduleType = template.moduleType ?: 1L

            LogUtils.d("TemplateDetailActivity", "多图内容检查 - 模板能力类型(type): $templateType, 模板类型(moduleType): $moduleType")

            // Only type 1 with moduleType 2 returns true. Every other combination, and any
            // exception, yields false.
            when {
                templateType == 1L -> {
                    if (moduleType == 2L) {
                        LogUtils.d("TemplateDetailActivity", "模板类型为多图模板(moduleType=2)，返回true")
                        true
                    } else if (moduleType == 1L) {
                        LogUtils.d("TemplateDetailActivity", "模板类型为单图模板(moduleType=1)，返回false")
                        false
                    } else {
                        LogUtils.d("TemplateDetailActivity", "未知的moduleType: $moduleType，按单图处理")
                        false
                    }
                }
                templateType == 2L -> {
                    // 视频模板，不支持多图
                    LogUtils.d("TemplateDetailActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                templateType == 3L -> {
                    // 玩法模板，不支持多图
                    LogUtils.d("TemplateDetailActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "未知的模板类型(type): $templateType，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }
    

}
