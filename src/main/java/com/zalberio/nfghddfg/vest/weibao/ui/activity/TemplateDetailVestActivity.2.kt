package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri
import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * Shows a template's media as a looping video, an image banner or a single image, and shows the
 * gender selection area only when the template has more than one face.
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    /**
     * Both stay 0 until a video reaches the prepared state, and each later preparation overwrites
     * them.
     */
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0

    /**
     * 设置视频模板显示
     * 处理架构：
     * - 先尝试播放视频
     * - 如果没有可播放的视频，根据内容显示多图或单图
     * - 播放视频时隐藏图片控件
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 显示视频控件，隐藏其他媒体控件
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE
        // The video view is made visible before a URL is known; both image fallbacks hide it
        // again.
        binding.videoPlayer.visibility = View.VISIBLE

        // 从视频列表中选择最佳视频
        val videoUrl = findBestVideoUrl(template)
        // An empty URL means no playable video, so the image fallback below runs and no loading
        // dialog is shown.
        if (videoUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置视频URL: $videoUrl")
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载视频...")
            
            try {
                // 判断是网络URL还是本地路径
                val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d("TemplateDetailVestActivity", "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
                
                if (isNetworkUrl) {
                    // 网络视频URL - 使用Uri方式
                    val uri = Uri.parse(videoUrl)
                    binding.videoPlayer.setVideoURI(uri)
                    LogUtils.d("TemplateDetailVestActivity", "设置网络视频URL: $videoUrl")
                } else {
                    // 本地文件路径 - 使用路径方式
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d("TemplateDetailVestActivity", "设置本地视频路径: $videoUrl")
                }
                
                // 注意：VideoView不支持setVideoScalingMode，需要使用其他方式
                LogUtils.d("TemplateDetailVestActivity", "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
                
                // 设置循环播放
                binding.videoPlayer.setOnPreparedListener { mp ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    
                    mp.isLooping = true
                    LogUtils.d("TemplateDetailVestActivity", "视频准备完成，设置循环播放")
                    
                    // 获取视频尺寸并保存
                    val videoWidth = mp.videoWidth
                    val videoHeight = mp.videoHeight
                    LogUtils.d("TemplateDetailVestActivity", "视频尺寸: ${videoWidth}x${videoHeight}")
                    
                    // 保存视频尺寸信息
                    savedVideoWidth = videoWidth
                    savedVideoHeight = videoHeight
                    
                    // 调整视频播放器布局
                    adjustVideoPlayerLayout(videoWidth, videoHeight)
                    
                    // 开始播放（检查Activity状态）
                    if (!this.isFinishing && !this.isDestroyed) {
                        binding.videoPlayer.start()
                        LogUtils.d("TemplateDetailVestActivity", "视频开始播放")
                    }
                }

                // 设置播放完成监听器
                binding.videoPlayer.setOnCompletionListener { mp ->
                    LogUtils.d("TemplateDetailVestActivity", "视频播放完成，重新开始播放")
                    // 重新开始播放（检查Activity状态）
                    if (!this.isFinishing && !this.isDestroyed) {
                        mp.start()
                    }
                }
                
                // 设置错误监听器
                binding.videoPlayer.setOnErrorListener { mp, what, extra ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    
                    LogUtils.e("TemplateDetailVestActivity", "视频播放错误: what=$what, extra=$extra")
                    LogUtils.e("TemplateDetailVestActivity", "错误详情: ${when(what) {
                        android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                        android.media.MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                        android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                        android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                        else -> "视频播放错误"
                    }}")
                    
                    // 尝试重新播放
                    if (!this.isFinishing && !this.isDestroyed) {
                        try {
                            mp.start()
                            LogUtils.d("TemplateDetailVestActivity", "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailVestActivity", "重新播放失败: ${e.message}")
                        }
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and the completion listener is not called for it.
                    true
                }
                
                // 开始播放视频（检查Activity状态）
                if (!this.isFinishing && !this.isDestroyed) {
                    // Calling start before preparation has finished is allowed; VideoView begins
                    // playback once the player is prepared.
                    binding.videoPlayer.start()
                    LogUtils.d("TemplateDetailVestActivity", "视频开始播放")
                }
                
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailVestActivity", "设置视频失败: ${e.message}")
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到可播放的视频文件")
            LogUtils.d("TemplateDetailVestActivity", "视频设置失败，尝试设置其他内容")
            // 没有可播放的视频时，根据内容类型显示相应的内容
            if (hasMultiImageContent(template)) {
                setupMultiImageTemplate(template)
            } else {
                setupSingleImageTemplate(template)
            }
        }
        
        // 处理性别选择区域
        val faceNum = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailVestActivity", "视频模板人脸数量: $faceNum")
        if (faceNum > 1) {
            LogUtils.d("TemplateDetailVestActivity", "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    /**
     * 设置多图模板显示
     * 当type=1且moduleType=2时，只显示子集的图片
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器，显示Banner轮播
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE
        
        // 收集多图链接
        val imageUrls = mutableListOf<String>()

        LogUtils.d("TemplateDetailVestActivity", "=== 设置多图内容 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${template.type}, 模块类型: ${template.moduleType}")
        LogUtils.d("TemplateDetailVestActivity", "子集数量: ${template.moduleList?.size ?: 0}")

        // 检查是否是 type=1 且 moduleType=2 的情况（集合类型的模板）
        if (template.type == 1L && template.moduleType == 2L) {
            LogUtils.d("TemplateDetailVestActivity", "检测到集合类型模板，只显示子集图片")

            // 只从 moduleList（子集）获取图片
            template.moduleList?.forEachIndexed { index, item ->
                LogUtils.d("TemplateDetailVestActivity", "处理子集[$index]: ${item.name}, ID: ${item.id}")

                // 优先使用 url，如果没有则使用 cover
                val imageUrl = when {
                    // isNullOrEmpty treats an empty string like null, so an empty url falls
                    // through to cover.
                    !item.url.isNullOrEmpty() -> item.url
                    !item.cover.isNullOrEmpty() -> item.cover
                    else -> null
                }

                if (imageUrl != null) {
                    imageUrls.add(imageUrl)
                    LogUtils.d("TemplateDetailVestActivity", "添加子集图片[$index]: $imageUrl")
                } else {
                    LogUtils.w("TemplateDetailVestActivity", "子集[$index]没有可用的图片")
                }
            }
        } else {
            // 其他类型：使用原有逻辑
            LogUtils.d("TemplateDetailVestActivity", "非集合类型模板，使用原有逻辑")

            // 添加主封面图
            template.cover?.let { if (it.isNotEmpty()) imageUrls.add(it) }
            template.url?.let { if (it.isNotEmpty()) imageUrls.add(it) }

            // 添加子集图片
            template.moduleList?.forEach { item ->
                item.cover?.let { if (it.isNotEmpty()) imageUrls.add(it) }
                item.url?.let { if (it.isNotEmpty()) imageUrls.add(it) }
            }
        }

        LogUtils.d("TemplateDetailVestActivity", "最终图片列表数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            LogUtils.d("TemplateDetailVestActivity", "图片[$index]: $url")
        }
        
        // With no images, the banner stays visible but has no adapter set, and no loading dialog
        // is shown.
        if (imageUrls.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置多图Banner，图片数量: ${imageUrls.size}")

            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建BannerStringAdapter
            val bannerAdapter = BannerStringAdapter(imageUrls) { currentIndex, _ ->
                LogUtils.d("TemplateDetailVestActivity", "多图轮播切换到第${currentIndex}张图片")
            }

            // 设置Banner适配器和画廊效果
            binding.bannerGallery.setAdapter(bannerAdapter)
            binding.bannerGallery.isAutoLoop(true)  // 启用自动轮播

            // 设置画廊效果 - 多图画廊效果
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
            binding.bannerGallery.setBannerRound(10f)

            // 启动轮播
            binding.bannerGallery.start()

            // 延迟后隐藏加载提示
            binding.bannerGallery.postDelayed({
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailVestActivity", "多图加载完成，隐藏加载提示")
            }, 1000)

            LogUtils.d("TemplateDetailVestActivity", "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d("TemplateDetailVestActivity", "设置圆角: 10f")
            
            LogUtils.d("TemplateDetailVestActivity", "Banner设置完成，图片数量: ${imageUrls.size}")
        } else {
            LogUtils.w("TemplateDetailVestActivity", "多图模板没有可用的图片")
        }
    }
    
    /**
     * 设置单图模板显示
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和Banner，显示单图ImageView
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        // 优先使用cover，如果没有则使用url
        val imageUrl = template.cover ?: template.url ?: ""
        
        if (imageUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置单图URL: $imageUrl")
            
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")
            
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
            
            // 延迟后隐藏加载提示
            binding.ivSingleImage.postDelayed({
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailVestActivity", "单图加载完成，隐藏加载提示")
            }, 1000) // 给一些加载时间
        } else {
            LogUtils.d("TemplateDetailVestActivity", "单图模板没有可用的图片")
        }
        
        // 处理性别选择区域
        val faceNum = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: $faceNum")
        // Same rule as the video template: a missing count is 0, and the area is shown only for
        // more than one face.
        if (faceNum > 1) {
            LogUtils.d("TemplateDetailVestActivity", "显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
}
