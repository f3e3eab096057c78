package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.blankj.utilcode.util.ThreadUtils
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    private var queryRunnable: Runnable? = null
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryInterval = 10000L
    private var queryErrorCount = 0
    // Assigned in the class initializer
    private val MAX_QUERY_ERROR_COUNT: Int

    private var makeRequestId = ""
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private var resultType = 1
    private var resultImages = listOf<String>()
    private var creationTaskId = ""

    private val publicRepository = PublicRepository()

/**
 * Submits a creation job, either with face image ids or with a local file, then starts polling
 * with the returned task id. Every early return and every error path hides the creating mask so it
 * never stays on screen.
 */
private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, 
                                                     faceId: Long = 0L, imgIds: List<Long> = emptyList(), localImagePath: String = "") {
        LogUtils.d("VestEightFragment", "在当前Activity中开始制作")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        val moduleId = module.id
        // Both null and 0 are rejected before any request is made.
        if (moduleId == null || moduleId == 0L) {
            LogUtils.e("VestEightFragment", "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(requireContext(), "模板信息不完整，无法开始制作")
            return
        }

        // Any value other than 2 is sent as 1.
        val finalTemplateType = when (templateType) {
            1 -> 1
            2 -> 2
            else -> 1
        }

        if (isUsingFaceLibrary) {
            if (imgIds.isEmpty()) {
                LogUtils.e("VestEightFragment", "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "人脸信息不完整，无法开始制作")
                return
            }
            
            publicRepository.makeModuleWithImgIds(
                moduleId,
                finalTemplateType,
                imgIds,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                        val taskId = data?.result ?: ""
                        // An empty or missing task id counts as a failure because polling could
                        // not identify the job.
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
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
                }
            )
        } else {
            if (localImagePath.isEmpty()) {
                LogUtils.e("VestEightFragment", "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "图片信息不完整，无法开始制作")
                return
            }
            
            publicRepository.makeFileModule(
                moduleId,
                finalTemplateType,
                "",
                localImagePath,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                        val taskId = data?.result ?: ""
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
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
                }
            )
        }
    }

    private fun startQueryingResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，无法开始轮询")
            return
        }

        // With no selected module or no makeTime, the interval is computed from 60.
        val makeTime = selectedModule?.makeTime ?: 60L
        queryInterval = calculateQueryInterval(makeTime)

        LogUtils.d("VestEightFragment", "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // The runnable re-posts itself after each query and keeps running until stopQueryingResult
        // removes it from queryHandler.
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // The first query runs at once, and later ones follow every queryInterval ms.
        queryMakeResult()
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    private fun stopQueryingResult() {
        LogUtils.d("VestEightFragment", "停止轮询查询")
        // Only the runnable currently held in queryRunnable is removed.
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

                    // Server callbacks may arrive off the main thread, so status handling runs on
                    // the UI thread, the same thread as queryHandler's posts, keeping
                    // queryErrorCount and the view updates on one thread.
                    ThreadUtils.runOnUiThread {
                        when {
                            data.isProcessing -> {
                                LogUtils.d("VestEightFragment", "制作仍在处理中，继续轮询")
                                // Every reply with a status resets the counter, so only
                                // consecutive query errors count toward MAX_QUERY_ERROR_COUNT.
                                queryErrorCount = 0
                            }
                            data.isSuccess -> {
                                LogUtils.d("VestEightFragment", "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(data)
                            }
                            data.isFailed -> {
                                LogUtils.d("VestEightFragment", "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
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
                ThreadUtils.runOnUiThread {
                    queryErrorCount++
                    LogUtils.e("VestEightFragment", "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    // Polling ends once the consecutive error count reaches the limit. Errors on
                    // their own never stop it sooner.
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
        
        // 1: video, 2: multiple images, 3: single image
        resultType = when {
            // Mapping: module type 2 gives video (1). Type 1 with moduleType 2 gives multiple
            // images (2). Anything else, including no selected module, gives a single image (3).
            // selectedModule must still be the module the job was made with.
            selectedModule?.type == 2L -> 1
            selectedModule?.type == 1L -> {
                if (selectedModule?.moduleType == 2L) 2
                else 3
            }
            else -> 3
        }

        // The single result comes first, then the list. For example, result "a" and resultList
        // ["b","c"] give ["a","b","c"]. Null or empty parts are skipped.
        val images = mutableListOf<String>()
        if (!result.result.isNullOrEmpty()) {
            images.add(result.result)
        }
        if (!result.resultList.isNullOrEmpty()) {
            images.addAll(result.resultList)
        }
        resultImages = images
        // Keeps the id of the finished job. hideResultView clears it together with resultImages.
        creationTaskId = makeRequestId

        LogUtils.d("VestEightFragment", "结果类型: $resultType, 结果数量: ${images.size}")

        showResultView()
    }

    private fun showCreatingMask() {
        LogUtils.d("VestEightFragment", "显示制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // The icon rotates about its own centre, one turn per 1000 ms, at a constant speed and
            // with no end. hideCreatingMask clears it.
            val rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 1000L
            rotateAnimation.repeatCount = Animation.INFINITE
            rotateAnimation.interpolator = LinearInterpolator()
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d("VestEightFragment", "隐藏制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    private fun showResultView() {
        LogUtils.d("VestEightFragment", "显示结果页面")
        ThreadUtils.runOnUiThread {
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE
            when (resultType) {
                1 -> setupVideoResult()
                2 -> setupMultiImageResult()
                3 -> setupSingleImageResult()
                else -> setupSingleImageResult()
            }
        }
    }

    private fun hideResultView() {
        LogUtils.d("VestEightFragment", "隐藏结果页面")
        ThreadUtils.runOnUiThread {
            // Playback is stopped before the container is hidden so a video doesn't keep running
            // behind the main content.
            if (binding.resultVideoView.isPlaying) {
                binding.resultVideoView.stopPlayback()
            }
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE
            resultImages = emptyList()
            creationTaskId = ""
        }
    }

    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE
        // With no results, an empty string is passed to GlideUtil.
        val imageUrl = resultImages.firstOrNull() ?: ""
        GlideUtil.load(requireContext(), imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // With no results, the banner gets a one-entry list instead of an empty one.
        val images = if (resultImages.isNotEmpty()) resultImages else listOf("")
        val bannerAdapter = BannerStringAdapter(images) { _, _ ->
        }
        binding.resultBannerGallery.setAdapter(bannerAdapter)
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }

}
