package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    var TAG = "VestEightActivity"

    private val publicRepository = PublicRepository()
    private var creationTaskId: String = ""

    /**
     * Overwritten each time polling starts, so this initial 10 000 ms is used only if polling
     * never starts.
     */
    private var queryInterval: Long = 10 * 1000L
    private var resultImages: List<String> = listOf()
    // 1: video, 2: multiple images, 3: single image
    private var resultType: Int = 3

    private var selectedModule: SzkjModuleRespAPPVO? = null

    private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, faceId: Long, imgIds: List<Long>, localImagePath: String) {
        LogUtils.d(TAG, "在当前Activity中开始制作")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")
        val templateId = module.id
        // Rejects a missing or zero template ID before any request. Every early return here hides
        // the creating mask so the screen is not left blocked.
        if (templateId == null || templateId == 0L) {
            LogUtils.e(TAG, "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(this, "模板信息不完整，无法开始制作")
            return
        }
        // A template type of 2 is sent as 2; any other value is sent as 1.
        val moduleType = if (templateType == 2) 2 else 1
        if (isUsingFaceLibrary) {
            // The face-library path needs at least one image ID.
            if (imgIds.isEmpty()) {
                LogUtils.e(TAG, "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(this, "人脸信息不完整，无法开始制作")
                return
            }
            publicRepository.makeModuleWithImgIds(
                templateId,
                moduleType,
                imgIds,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        val makeId = data?.result.orEmpty()
                        if (makeId.isNotEmpty()) {
                            // Must be set before startQueryingResult(), which returns without
                            // polling while the ID is empty.
                            makeRequestId = makeId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@VestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        } else {
            // The upload path needs a local file path.
            if (localImagePath.isEmpty()) {
                LogUtils.e(TAG, "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(this, "图片信息不完整，无法开始制作")
                return
            }
            publicRepository.makeFileModule(
                templateId,
                moduleType,
                "",
                localImagePath,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        val makeId = data?.result.orEmpty()
                        if (makeId.isNotEmpty()) {
                            makeRequestId = makeId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@VestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        }
    }

    private var makeRequestId: String = ""

    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null

    private fun startQueryingResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // With no selected module or no makeTime, the interval is computed from 60.
        val makeTime = selectedModule?.makeTime ?: 60L

        queryInterval = calculateQueryInterval(makeTime)
        
        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // The runnable posts itself again after every query, so polling continues until
        // stopQueryingResult() removes the pending post. A query is sent right away, then once per
        // interval.
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }
        queryMakeResult()
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    private fun stopQueryingResult() {
        LogUtils.d(TAG, "停止轮询查询")
        // Removes only the pending post. A query already in flight still delivers its callback.
        queryRunnable?.let {
            queryHandler.removeCallbacks(it)
        }
        queryRunnable = null
    }

    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT: Int
    
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }
        
        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")
        
        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                data?.let {
                    LogUtils.d(TAG, "制作状态: ${it.status}, 结果: ${it.result}, 结果列表: ${it.resultList}")
                    
                    // Status handling runs on the UI thread, whichever thread the callback arrives
                    // on. That is the same thread as queryHandler, so the counter and the runnable
                    // are only touched there.
                    runOnUiThread {
                        when {
                            it.isProcessing -> {
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // A processing status resets the error count, so only consecutive
                                // query errors add up to the limit. A null body or an unknown
                                // status neither adds to the count nor resets it.
                                queryErrorCount = 0
                            }
                            it.isSuccess -> {
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(it)
                            }
                            it.isFailed -> {
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                ToastUtil.show(this@VestEightActivity, "制作失败")
                            }
                            else -> {
                                LogUtils.w(TAG, "未知制作状态: ${it.status}")
                            }
                        }
                    }
                } ?: run {
                    LogUtils.w(TAG, "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                
                runOnUiThread {
                    queryErrorCount++
                    LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e(TAG, "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    private fun handleMakeSuccess(data: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "处理制作成功结果")
        
        val moduleType = selectedModule?.type
        val moduleSubType = selectedModule?.moduleType
        // A module type of 2 shows a video; type 1 with subtype 2 shows multiple images. Every
        // other combination, including a null selectedModule, shows a single image.
        resultType = when {
            moduleType == 2L -> 1
            moduleType == 1L && moduleSubType == 2L -> 2
            moduleType == 1L && moduleSubType == 1L -> 3
            else -> 3
        }
        
        // The single result comes first, then resultList in order. Duplicates between the two are
        // kept.
        val allResults = mutableListOf<String>()
        
        if (!data.result.isNullOrEmpty()) {
            allResults.add(data.result)
        }
        
        if (!data.resultList.isNullOrEmpty()) {
            allResults.addAll(data.resultList)
        }
        
        resultImages = allResults
        
        // The task ID is recorded only once a result has succeeded.
        creationTaskId = makeRequestId
        
        LogUtils.d(TAG, "结果类型: $resultType, 结果数量: ${resultImages.size}")

        showResultView()
    }

    private fun showCreatingMask() {
        LogUtils.d(TAG, "显示制作中蒙版")
        runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // One full turn per 1000 ms around the icon's centre. The linear interpolator keeps
            // the speed constant, and the animation repeats until hideCreatingMask() clears it.
            val rotateAnim = RotateAnimation(
                0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 1000
                repeatCount = RotateAnimation.INFINITE
                interpolator = LinearInterpolator()
            }
            binding.ivCreatingIcon.startAnimation(rotateAnim)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d(TAG, "隐藏制作中蒙版")
        runOnUiThread {
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    private fun showResultView() {
        LogUtils.d(TAG, "显示结果页面")
        runOnUiThread {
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
        LogUtils.d(TAG, "隐藏结果页面")
        runOnUiThread {
            // Playback is stopped only if it is running, before the result view is hidden.
            if (binding.resultVideoView.isPlaying) {
                binding.resultVideoView.stopPlayback()
            }
            
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE
            // Clears the previous result so a later showResultView() cannot display stale images
            // or task ID.
            resultImages = emptyList()
            creationTaskId = ""
        }
    }

    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE
        
        // With no results, the single-image view is still shown and is given an empty URL.
        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(this, imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE
        
        // The gallery always gets at least one entry. An empty result shows a single blank page
        // rather than an empty banner.
        val imageList = if (resultImages.isNotEmpty()) resultImages else listOf("")
        val adapter = BannerStringAdapter(imageList) { _, _ -> }
        binding.resultBannerGallery.setAdapter(adapter)
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }

    private fun setupVideoResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // Takes the first URL ending in ".mp4", which is a case-sensitive match. With none, the
        // container is shown but nothing is played.
        val videoUrl = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""

        if (videoUrl.isNotEmpty()) {
            try {
                binding.resultVideoView.setVideoURI(Uri.parse(videoUrl))
                binding.resultVideoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    // Skips starting playback if preparation finishes after the activity has begun
                    // closing.
                    if (!isFinishing && !isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "视频播放失败", e)
            }
        }
    }

}
