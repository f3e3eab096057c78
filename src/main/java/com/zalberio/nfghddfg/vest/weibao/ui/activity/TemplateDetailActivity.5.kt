package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {
    
    private val TAG = "TemplateDetailActivity"
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0
    
    /**
 * 恢复视频播放器布局到默认状态
 */
private fun restoreVideoPlayerLayout() {
    try {
        // This reverses adjustVideoPlayerLayout by restoring full parent height and no top offset.
        val layoutParams = binding.videoPlayer.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        
        // 恢复为填充父容器的默认布局
        layoutParams.height = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT
        layoutParams.topMargin = 0 // 移除顶部边距
        
        binding.videoPlayer.layoutParams = layoutParams
        
        LogUtils.d(TAG, "视频播放器布局已恢复到默认状态")
    } catch (e: Exception) {
        LogUtils.e(TAG, "恢复视频播放器布局失败: ${e.message}")
    }
}

/**
 * 调整视频播放器大小和位置，适应横竖版视频
 */
private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
    try {
        // A zero or negative size leaves the current layout params untouched rather than restoring
        // the default.
        if (videoWidth <= 0 || videoHeight <= 0) {
            LogUtils.w(TAG, "视频尺寸无效，使用默认布局")
            return
        }
        
        val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
        LogUtils.d(TAG, "视频宽高比: $videoAspectRatio")
        
        // 获取屏幕尺寸
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        LogUtils.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}")
        
        // 计算目标尺寸
        var targetHeight = screenHeight
        
        // 判断是否为横版视频（宽高比 > 1.2 认为是横版）
        val isHorizontalVideo = videoAspectRatio > 1.2f
        
        if (isHorizontalVideo) {
            // 横版视频：适当缩小高度，让视频居中显示
            LogUtils.d(TAG, "检测到横版视频，调整布局")
            
            // 计算合适的高度（最多占屏幕高度的80%）
            val maxHeight = (screenWidth / videoAspectRatio).toInt()
            targetHeight = kotlin.math.min(maxHeight, (screenHeight * 0.8f).toInt())
        } else {
            // 竖版视频：使用全屏高度
            LogUtils.d(TAG, "检测到竖版视频，使用全屏高度")
        }
        
        LogUtils.d(TAG, "目标视频播放器高度: $targetHeight")
        
        // 设置视频播放器的布局参数
        try {
            // The cast throws if the player's parent is not a ConstraintLayout. The inner catch
            // logs it, and the player keeps its existing layout.
            val layoutParams = binding.videoPlayer.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            layoutParams.height = targetHeight
            
            if (isHorizontalVideo) {
                // 横版视频居中显示
                layoutParams.topMargin = (screenHeight - targetHeight) / 2
                LogUtils.d(TAG, "横版视频居中显示，上边距: ${layoutParams.topMargin}")
            } else {
                // 竖版视频从顶部开始
                layoutParams.topMargin = 0
            }
            
            // The params are assigned back so the view requests a new layout with the changed
            // height and margin.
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
 * 检查文件路径是否为视频文件
 */
private fun isVideoUrl(url: String): Boolean {
    // This is a case-insensitive substring match anywhere in the string, so ".mp4" inside a query
    // or folder name also counts.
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
        // 获取模板能力类型和模板类型
        val templateType = template.type ?: 1L        // 模板能力类型：2=视频模板，3=玩法模板
        val moduleType = template.moduleType ?: 1L    // 模板类型：1=单图模板，2=多图模板
        
        LogUtils.d(TAG, "多图内容检查 - 模板能力类型(type): $templateType, 模板类型(moduleType): $moduleType")
        
        // Only type 1 with moduleType 2 returns true. Video (2), play (3) and any unknown value
        // all count as single image.
        when {
            // type = 1：按moduleType区分单图和多图
            templateType == 1L -> {
                when {
                    // moduleType = 2 (多图模板) → 判断为多图
                    moduleType == 2L -> {
                        LogUtils.d(TAG, "模板类型为多图模板(moduleType=2)，返回true")
                        true
                    }
                    // moduleType = 1 (单图模板) → 判断为单图
                    moduleType == 1L -> {
                        LogUtils.d(TAG, "模板类型为单图模板(moduleType=1)，返回false")
                        false
                    }
                    // 其他moduleType值，按单图处理
                    else -> {
                        LogUtils.d(TAG, "未知的moduleType: $moduleType，按单图处理")
                        false
                    }
                }
            }
            
            // 类型为视频模板 → 不显示多图
            templateType == 2L -> {
                LogUtils.d(TAG, "模板类型为视频模板(type=2)，返回false")
                false
            }
            
            // 类型为玩法模板 → 不显示多图
            templateType == 3L -> {
                LogUtils.d(TAG, "模板类型为玩法模板(type=3)，返回false")
                false
            }
            
            // 其他情况，按单图处理
            else -> {
                LogUtils.d(TAG, "未知的模板类型(type): $templateType，按单图处理")
                false
            }
        }
    } catch (e: Exception) {
        LogUtils.e(TAG, "检查多图内容失败: ${e.message}")
        false
    }
}
    
    /**
 * 根据API数据设置内容显示
 */
private fun setupContent() {
    templateDetail?.let { template ->
        LogUtils.d(TAG, "=== 根据API数据设置内容 ===")
        LogUtils.d(TAG, "模板能力类型(type): ${template.type}")
        LogUtils.d(TAG, "模板类型(moduleType): ${template.moduleType}")
        
        // Order matters here. A template with video content shows video even if its moduleType
        // marks it as multi-image.
        when {
            // 优先检查视频内容
            hasVideoContent(template) -> {
                LogUtils.d(TAG, "检测到视频内容，优先设置视频内容")
                setupVideoContent(template)
            }
            
            // 然后检查多图内容
            hasMultiImageContent(template) -> {
                LogUtils.d(TAG, "检测到多图内容，设置多图内容")
                setupMultiImageContent(template)
            }
            
            // 最后按单图处理
            else -> {
                LogUtils.d(TAG, "没有视频和多图内容，设置单图封面内容")
                setupSingleImageContent(template)
            }
        }
        
        LogUtils.d(TAG, "=== 内容设置完成 ===")
    } ?: run {
        LogUtils.w(TAG, "模板详情数据为空，无法设置内容")
    }
    
    // 更新开始按钮状态
    updateStartButtonState()
}
    
    /**
 * 设置视频内容
 */
private fun setupVideoContent(template: SzkjModuleRespAPPVO) {
    binding.videoPlayer.visibility = View.VISIBLE
    binding.bannerGallery.visibility = View.GONE
    binding.ivSingleImage.visibility = View.GONE
    
    // 查找最佳视频地址
    val videoUrl = findBestVideoUrl(template)
    
    if (videoUrl.isNotEmpty()) {
        LogUtils.d(TAG, "设置视频URL: $videoUrl")
        
        // 显示加载进度对话框
        LoadingDialogUtils.show(this, "正在加载视频...")
        
        try {
            // 判断是网络URL还是本地文件路径
            val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
            
            LogUtils.d(TAG, "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
            
            // 设置视频源
            if (isNetworkUrl) {
                binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                LogUtils.d(TAG, "设置网络视频URL: $videoUrl")
            } else {
                binding.videoPlayer.setVideoPath(videoUrl)
                LogUtils.d(TAG, "设置本地视频路径: $videoUrl")
            }
            
            // VideoView不支持scaling mode，使用布局控制来避免变形
            LogUtils.d(TAG, "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
            
            // 设置视频准备完成监听
            binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                // 隐藏加载进度对话框
                LoadingDialogUtils.dismiss()
                
                mediaPlayer.isLooping = true
                LogUtils.d(TAG, "视频准备完成，设置循环播放")
                
                // 获取视频尺寸并保存
                val videoWidth = mediaPlayer.videoWidth
                val videoHeight = mediaPlayer.videoHeight
                
                LogUtils.d(TAG, "视频尺寸: ${videoWidth}x${videoHeight}")
                
                // 保存视频尺寸
                savedVideoWidth = videoWidth
                savedVideoHeight = videoHeight
                
                // 动态调整视频播放器大小和位置
                adjustVideoPlayerLayout(videoWidth, videoHeight)
                
                // 安全地开始播放
                if (!isFinishing && !isDestroyed) {
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放")
                }
            }
            
            // 设置播放完成监听
            binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                LogUtils.d(TAG, "视频播放完成，重新开始播放")
                if (!isFinishing && !isDestroyed) {
                    mediaPlayer.start()
                }
            }
            
            // 设置错误监听
            binding.videoPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                // 隐藏加载进度对话框
                LoadingDialogUtils.dismiss()
                
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                
                // 提供更详细的错误信息
                val errorMessage = when (what) {
                    android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                    android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                    else -> "视频播放错误"
                }
                
                LogUtils.e(TAG, "错误详情: $errorMessage")
                
                // 尝试重新播放
                if (!isFinishing && !isDestroyed) {
                    try {
                        mediaPlayer.start()
                        LogUtils.d(TAG, "尝试重新播放视频")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "重新播放失败: ${e.message}")
                    }
                }
                
                // 处理错误
                true
            }
            
                    // 确保视频开始播放
        if (!isFinishing && !isDestroyed) {
            // VideoView records the start request and only begins playback once preparation
            // finishes, so this call is valid before the prepared listener runs.
            binding.videoPlayer.start()
            LogUtils.d(TAG, "视频开始播放")
        }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置视频失败: ${e.message}")
            ToastUtil.show(this, "视频设置失败: ${e.message}")
        }
    } else {
        LogUtils.w(TAG, "未找到可播放的视频文件")
        // 如果视频设置失败，尝试显示其他内容
        LogUtils.d(TAG, "视频设置失败，尝试设置其他内容")
        if (hasMultiImageContent(template)) {
            setupMultiImageContent(template)
        } else {
            setupSingleImageContent(template)
        }
    }
}
    
}
