package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import android.view.View
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {

    // 保存视频原始尺寸
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0

    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }

    /**
     * 设置视频模板布局
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏图片显示区域
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放区域
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频播放器
        val videoUrl = findBestVideoUrl(template)
        if (videoUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置视频URL: $videoUrl")

            // 显示视频加载提示
            LoadingDialogUtils.show(this, "正在加载视频...")

            try {
                // 检查是否为网络URL
                val isValidUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d(TAG, "视频URL类型: ${if (isValidUrl) "网络URL" else "本地文件"}")

                if (isValidUrl) {
                    // 网络视频URL
                    binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                    LogUtils.d(TAG, "设置网络视频URL: $videoUrl")
                } else {
                    // 本地文件路径
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d(TAG, "设置本地视频路径: $videoUrl")
                }

                LogUtils.d(TAG, "VideoView不支持setVideoScalingMode，使用布局控制避免变形")

                // Callbacks can arrive after the user has left, so playback is started only while
                // the activity is neither finishing nor destroyed.
                binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    // 设置循环播放
                    mediaPlayer.isLooping = true
                    LogUtils.d(TAG, "视频准备完成，设置循环播放")

                    // 获取视频原始尺寸
                    val videoWidth = mediaPlayer.videoWidth
                    val videoHeight = mediaPlayer.videoHeight
                    LogUtils.d(TAG, "视频尺寸: ${videoWidth}x${videoHeight}")

                    // 保存尺寸到成员变量
                    savedVideoWidth = videoWidth
                    // These stay 0 until the first prepared callback has run.
                    savedVideoHeight = videoHeight

                    // 调整VideoView尺寸以避免变形
                    adjustVideoPlayerLayout(videoWidth, videoHeight)

                    // 确保Activity仍然可见时才开始播放
                    if (!isFinishing && !isDestroyed) {
                        binding.videoPlayer.start()
                        LogUtils.d(TAG, "视频开始播放")
                    }
                }

                // 监听播放完成事件，确保循环播放
                binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                    LogUtils.d(TAG, "视频播放完成，重新开始播放")
                    // 确保Activity仍然可见时才重新播放
                    if (!isFinishing && !isDestroyed) {
                        mediaPlayer.start()
                    }
                }

                // 监听播放错误
                binding.videoPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                    val errorMsg = when (what) {
                        android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                        android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                        android.media.MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                        android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                        else -> "视频播放错误"
                    }
                    LogUtils.e(TAG, "错误详情: $errorMsg")

                    // 尝试重新播放
                    if (!isFinishing && !isDestroyed) {
                        try {
                            mediaPlayer.start()
                            LogUtils.d(TAG, "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "重新播放失败: ${e.message}")
                        }
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and does not go on to call the completion listener.
                    true
                }

                // 确保Activity仍然可见时才开始播放
                if (!isFinishing && !isDestroyed) {
                    // This start() runs before preparation finishes; the prepared listener calls
                    // start() again once the video size is known, and both calls are skipped once
                    // the activity is finishing or destroyed.
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "设置视频失败: ${e.message}")
                // The exception message is shown to the user as part of the toast text.
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            LogUtils.w(TAG, "未找到可播放的视频文件")
            // 视频设置失败时检查是否有其他内容可显示
            LogUtils.d(TAG, "视频设置失败，尝试设置其他内容")

            // 检查是否有多图内容
            when {
                // An empty video URL falls back to images: the multi-image banner if there is
                // multi-image content, otherwise the single image.
                hasMultiImageContent(template) -> {
                    setupMultiImageTemplate(template)
                }
                else -> {
                    setupSingleImageTemplate(template)
                }
            }
        }

        // 设置性别选择区域显示逻辑
        val faceNum = template.faceNum ?: 0L
        LogUtils.d(TAG, "视频模板人脸数量: $faceNum")

        // A null faceNum counts as 0, so the gender selection is shown only for two or more faces.
        if (faceNum > 1) {
            // 多个人脸：显示性别选择区域
            LogUtils.d(TAG, "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            // 只有一个人脸：隐藏性别选择区域
            LogUtils.d(TAG, "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 设置多图模板布局
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 1. 隐藏视频播放区域
        binding.videoPlayer.visibility = View.GONE

        // 显示多图Banner
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        // 收集所有图片URL
        val imageUrls = ArrayList<String>()

        // 特殊处理：集合类型模板只显示子集图片
        LogUtils.d(TAG, "=== 设置多图内容 ===")
        val templateType = template.type
        val moduleType = template.moduleType
        LogUtils.d(TAG, "模板类型: $templateType, 模块类型: $moduleType")

        // 检查子集数量
        val moduleList = template.moduleList
        // A null child list counts as 0 children.
        val childrenCount = moduleList?.size ?: 0
        LogUtils.d(TAG, "子集数量: $childrenCount")

        // 集合类型特殊处理：type=1 且 moduleType=2 表示集合类型
        if (templateType == 1L && moduleType == 2L) {
            LogUtils.d(TAG, "检测到集合类型模板，只显示子集图片")

            // 遍历子集中的所有图片
            moduleList?.forEachIndexed { childIndex, child ->
                LogUtils.d(TAG, "处理子集[$childIndex]: ${child.name}, ID: ${child.id}")

                // 获取子集的图片URL（只从子集获取）
                val childImageUrl: String? = when {
                    !child.url.isNullOrEmpty() -> child.url
                    !child.cover.isNullOrEmpty() -> child.cover
                    else -> null
                }

                if (childImageUrl != null) {
                    imageUrls.add(childImageUrl)
                    LogUtils.d(TAG, "添加子集图片[$childIndex]: $childImageUrl")
                } else {
                    LogUtils.w(TAG, "子集[$childIndex]没有可用的图片")
                }
            }
        } else {
            // Here cover and then url are added for the template and for each child, with no
            // de-duplication. A template with both fields plus 2 children with both give 6
            // entries.
            LogUtils.d(TAG, "非集合类型模板，使用原有逻辑")

            // 添加封面图
            if (!template.cover.isNullOrEmpty()) {
                imageUrls.add(template.cover!!)
            }

            // 添加主图片
            if (!template.url.isNullOrEmpty()) {
                imageUrls.add(template.url!!)
            }

            // 添加子集中的所有图片（封面图和主图）
            moduleList?.forEach { child ->
                if (!child.cover.isNullOrEmpty()) {
                    imageUrls.add(child.cover!!)
                }
                if (!child.url.isNullOrEmpty()) {
                    imageUrls.add(child.url!!)
                }
            }
        }

        LogUtils.d(TAG, "最终图片列表数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            LogUtils.d(TAG, "图片[$index]: $url")
        }

        // 设置Banner
        if (imageUrls.isNotEmpty()) {
            LogUtils.d(TAG, "设置多图Banner，图片数量: ${imageUrls.size}")

            // 显示图片加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建适配器
            val bannerAdapter = BannerStringAdapter(imageUrls) { _, _ -> }

            binding.bannerGallery.setAdapter(bannerAdapter)
            binding.bannerGallery.isAutoLoop(true)

            // 设置画廊效果：半径32，间距12，缩放0.9
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)

            // 设置圆角
            binding.bannerGallery.setBannerRound(10f)
            binding.bannerGallery.start()

            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
                LoadingDialogUtils.dismiss()
                LogUtils.d(TAG, "多图加载完成，隐藏加载提示")
            }, 1000)  // 延迟1秒隐藏，给图片加载时间

            LogUtils.d(TAG, "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d(TAG, "设置圆角: 10f")

            LogUtils.d(TAG, "Banner设置完成，图片数量: ${imageUrls.size}")
        } else {
            LogUtils.w(TAG, "多图模板没有可用的图片")
        }
    }

    /**
     * 设置单图模板布局
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放区域
        binding.videoPlayer.visibility = View.GONE

        // 显示单图显示区域
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE

        // 获取图片URL（优先使用cover，然后使用url）
        val imageUrl = template.cover ?: template.url ?: ""

        if (imageUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置单图URL: $imageUrl")

            // 显示图片加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 使用Glide加载图片
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)

            // 延迟隐藏加载提示
            binding.ivSingleImage.postDelayed({
                LoadingDialogUtils.dismiss()
                LogUtils.d(TAG, "单图加载完成，隐藏加载提示")
            }, 1000)  // 延迟1秒隐藏，给图片加载时间
        } else {
            LogUtils.d(TAG, "单图模板没有可用的图片")
        }

        // 设置性别选择区域显示逻辑
        // 根据faceNum判断：faceNum > 1 表示有多个人脸，显示性别选择区域
        val faceNum = template.faceNum ?: 0L
        LogUtils.d(TAG, "人脸数量: $faceNum")

        // Same rule as the video layout: gender selection only when faceNum is 2 or more, with
        // null counted as 0.
        if (faceNum > 1) {
            // 多个人脸：显示性别选择区域
            LogUtils.d(TAG, "显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            // 只有一个人脸：隐藏性别选择区域
            LogUtils.d(TAG, "隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 检查模板是否有视频内容
     */
    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        // True when the template url or any child url contains .mp4, .webm, .avi, .mov or .mkv,
        // ignoring case. The match is on a substring anywhere in the string, not only at the end.
        // Any exception leaves the result false.
        var hasVideo = false
        try {
            // 检查主模板URL是否是视频
            val isMainTemplateVideo =
                template.url?.contains(".mp4", ignoreCase = true) == true ||
                        template.url?.contains(".webm", ignoreCase = true) == true ||
                        template.url?.contains(".avi", ignoreCase = true) == true ||
                        template.url?.contains(".mov", ignoreCase = true) == true ||
                        template.url?.contains(".mkv", ignoreCase = true) == true

            // 检查子模块URL是否有视频
            val isAnyModuleVideo = template.moduleList?.any { module ->
                module.url?.contains(".mp4", ignoreCase = true) == true ||
                        module.url?.contains(".webm", ignoreCase = true) == true ||
                        module.url?.contains(".avi", ignoreCase = true) == true ||
                        module.url?.contains(".mov", ignoreCase = true) == true ||
                        module.url?.contains(".mkv", ignoreCase = true) == true
            } ?: false

            val result = isMainTemplateVideo || isAnyModuleVideo

            LogUtils.d(TAG, "视频内容检查: 主视频=$isMainTemplateVideo, 子模块视频=$isAnyModuleVideo, 总计=$result")
            hasVideo = result
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
        }
        return hasVideo
    }
}
