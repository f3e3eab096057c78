package com.zalberio.nfghddfg.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.blankj.utilcode.util.ThreadUtils
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    private var selectedModule: SzkjModuleRespAPPVO? = null

    // 制作功能相关字段
    private val publicRepository = PublicRepository()
    private var makeRequestId: String = ""
    /**
     * Bound to the main looper, so the polling runnable and the error-count updates all run on the
     * main thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null
    private var queryInterval: Long = 10000L // 默认10秒
    private var queryErrorCount: Int = 0
    /**
     * Number of consecutive query errors that ends polling.
     */
    private val MAX_QUERY_ERROR_COUNT = 10 // 最大错误次数



    /**
     * Sends the make request, either with face-library imgIds or with a local image file. Every
     * early exit and every failure hides the creating mask and shows a toast.
     */
    private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, faceId: Long = 0, imgIds: List<Long> = emptyList(), localImagePath: String = "") {
        LogUtils.d("VestEightFragment", "在当前Activity中开始制作")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        // 检查必要信息
        val id = module.id
        // A zero ID is rejected before any request is made.
        if (id == 0L) {
            LogUtils.e("VestEightFragment", "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(requireContext(), "模板信息不完整，无法开始制作")
            return
        }

        // 模板类型映射为消息类型：2 -> 2，其它情况 -> 1
        val msgType = when (templateType) {
            // Only 2 maps to 2; 1 and every other value map to 1.
            1 -> 1
            2 -> 2
            else -> 1
        }

        if (isUsingFaceLibrary) {
            // 方式一：使用人脸库，传imgIds字段
            if (imgIds.isEmpty()) {
                LogUtils.e("VestEightFragment", "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "人脸信息不完整，无法开始制作")
                return
            }

            publicRepository.makeModuleWithImgIds(id!!, msgType, imgIds, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                    // A missing or empty result means there is no task ID to poll, so the mask is
                    // hidden here instead of polling.
                    val requestId = data?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        makeRequestId = requestId
                        LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                        // 开始轮询查询制作结果
                        startQueryingResult()
                    } else {
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                    hideCreatingMask()
                    ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                }
            })
        } else {
            // 方式二：不使用人脸库，直接传原图
            if (localImagePath.isEmpty()) {
                LogUtils.e("VestEightFragment", "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "图片信息不完整，无法开始制作")
                return
            }

            publicRepository.makeFileModule(id!!, msgType, "", localImagePath, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                    val requestId = data?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        makeRequestId = requestId
                        LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                        // 开始轮询查询制作结果
                        startQueryingResult()
                    } else {
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                    hideCreatingMask()
                    ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                }
            })
        }
    }

    private fun startQueryingResult() {
        // Without a request ID there is nothing to poll, so no runnable is created.
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，无法开始轮询")
            return
        }

        // With no selected module the interval is worked out from a make time of 60.
        val makeTime = selectedModule?.makeTime ?: 60L
        queryInterval = calculateQueryInterval(makeTime)

        LogUtils.d("VestEightFragment", "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // 启动轮询任务
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                // The next query is scheduled as soon as this one is sent, not when its response
                // arrives, so slow responses can overlap with later queries.
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行第一次查询
        queryMakeResult()
        // The first query runs at once and the runnable then repeats every queryInterval ms until
        // stopQueryingResult removes it.
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    private fun stopQueryingResult() {
        LogUtils.d("VestEightFragment", "停止轮询查询")
        // Removes any pending run. Clearing the field makes a second stop call do nothing.
        queryRunnable?.let { queryHandler.removeCallbacks(it) }
        queryRunnable = null
    }

    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，跳过查询")
            return
        }

        LogUtils.d("VestEightFragment", "查询制作结果，请求ID: $makeRequestId")

        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d("VestEightFragment", "查询制作结果成功")
                if (data != null) {
                    val status = data.status
                    val result = data.result
                    val resultList = data.resultList
                    LogUtils.d("VestEightFragment", "制作状态: $status, 结果: $result, 结果列表: $resultList")
                    
                    // 在主线程中处理状态和UI更新
                    ThreadUtils.runOnUiThread {
                        // 根据状态处理
                        when {
                            data.isProcessing() -> {
                                // 处理中，继续轮询
                                LogUtils.d("VestEightFragment", "制作仍在处理中，继续轮询")
                                // Any in-progress reply resets the count, so only consecutive
                                // query errors count toward the limit.
                                queryErrorCount = 0 // 重置错误计数
                            }
                            data.isSuccess() -> {
                                // 制作成功，停止轮询，显示结果
                                LogUtils.d("VestEightFragment", "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                hideCreatingMask()
                                handleMakeSuccess(data)
                            }
                            data.isFailed() -> {
                                // 制作失败，停止轮询，提示用户
                                LogUtils.d("VestEightFragment", "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                hideCreatingMask()
                                ToastUtil.show(requireContext(), "制作失败")
                            }
                            else -> {
                                LogUtils.w("VestEightFragment", "未知制作状态: ${data.status}")
                            }
                        }
                    }
                } else {
                    LogUtils.w("VestEightFragment", "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                
                // 在主线程中处理错误计数
                ThreadUtils.runOnUiThread {
                    // Counted inside runOnUiThread so the counter is only touched on the main
                    // thread.
                    queryErrorCount++
                    LogUtils.e("VestEightFragment", "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    
                    // With the count reset by every reply, polling gives up only after 10 errors
                    // in a row, roughly 10 × queryInterval of failures.
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e("VestEightFragment", "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "处理制作成功结果")

        // 确定结果类型
        // 根据模板分类判断：type==2显示视频；type==1&&moduleType==2显示多图轮播；其它情况显示单张图片
        val moduleType = selectedModule?.type
        // Type 2 gives 1 (video); type 1 with moduleType 2 gives 2 (carousel); anything else,
        // including no selected module, gives 3 (single image).
        val resultType = when {
            moduleType == 2L -> 1  // 视频播放
            moduleType == 1L && selectedModule?.moduleType == 2L -> 2  // 多图轮播
            else -> 3  // 其他情况 -> 单张图片
        }

        // 准备结果图片列表
        val images = mutableListOf<String>()

        // 如果有result字段，优先使用
        if (!result.result.isNullOrEmpty()) {
            // result goes in first, so images[0] is result whenever result is set, and the
            // resultList entries follow it.
            images.add(result.result)
        }

        // 添加resultList中的图片
        if (!result.resultList.isNullOrEmpty()) {
            images.addAll(result.resultList)
        }

        // 更新状态变量
        this.resultType = resultType
        this.resultImages = images
        this.creationTaskId = makeRequestId

        LogUtils.d("VestEightFragment", "结果类型: $resultType, 结果数量: ${images.size}")

        // 显示结果页面
        showResultView()
    }

    private fun showCreatingMask() {
        LogUtils.d("VestEightFragment", "显示制作中蒙版")
        // May be called from request callbacks, so the view changes are posted to the UI thread.
        ThreadUtils.runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE

            // 启动制作中图标的旋转动画
            val rotateAnimation = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                // One full turn per 1000 ms at constant speed, repeated until cleared.
                duration = 1000
                repeatCount = Animation.INFINITE
                interpolator = LinearInterpolator()
            }
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d("VestEightFragment", "隐藏制作中蒙版")
        ThreadUtils.runOnUiThread {
            // The animation repeats forever, so it has to be cleared explicitly when the mask is
            // hidden.
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }
    /**
     * Set by handleMakeSuccess before showResultView reads it.
     */
    private var resultType: Int = 0 // 1=视频，2=多图，3=单张
    private var resultImages: List<String> = emptyList()
    private var creationTaskId: String? = null


    private fun showResultView() {
        LogUtils.d("VestEightFragment", "显示结果页面")
        ThreadUtils.runOnUiThread {
            // 隐藏主页内容，显示结果内容
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE

            // 根据结果类型设置不同的布局
            when (resultType) {
                1 -> setupVideoResult()         // 视频播放
                2 -> setupMultiImageResult()    // 多图轮播
                3 -> setupSingleImageResult()   // 单张图片
                else -> setupSingleImageResult() // 默认单张图片
            }
        }
    }

    private fun hideResultView() {
        LogUtils.d("VestEightFragment", "隐藏结果页面")
        ThreadUtils.runOnUiThread {
            // 停止视频播放
            if (binding.resultVideoView.isPlaying) {
                binding.resultVideoView.stopPlayback()
            }

            // 隐藏结果内容，显示主页内容
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE

            // 清空结果数据
            resultImages = emptyList()
            // The task ID is cleared to an empty string, not to null.
            creationTaskId = ""
        }
    }

    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE

        // An empty result list falls back to an empty URL, so the loader is still called.
        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(requireContext(), imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // 设置多图轮播
        val imageList = if (resultImages.isEmpty()) listOf("") else resultImages
        val adapter = BannerStringAdapter(imageList) { url, imageView ->
            GlideUtil.load(imageView.context, url, imageView)
        }
        binding.resultBannerGallery.setAdapter(adapter)

        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }


}
