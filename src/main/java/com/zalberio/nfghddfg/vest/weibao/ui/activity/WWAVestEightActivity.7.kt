package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * Submits a template-making request, polls its status on the main thread and shows the result as
 * video, a multi-image banner or a single image.
 */
class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    var TAG = "VestEightActivity"
    private val publicRepository = PublicRepository()
    private var makeRequestId = ""
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null
    private var queryInterval: Long = 10000L
    private var queryErrorCount = 0
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private val MAX_QUERY_ERROR_COUNT: Int
    private var resultType: Int = -1
    private var resultImages: List<String> = emptyList()
    private var creationTaskId: String = ""

    /**
     * ✅ 在当前Activity中继续制作
     */
    private fun startModuleCreationInCurrentActivity(
        module: SzkjModuleRespAPPVO,
        templateType: Int,
        isUsingFaceLibrary: Boolean,
        faceId: Long,
        imgIds: List<Long>,
        localImagePath: String
    ) {
        LogUtils.d(TAG, "在当前Activity中开始制作")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        // ✅ 模块ID校验
        val id = module.id
        // Both branches below re-check their input and hide the creating mask before returning, so
        // no early exit leaves the mask on screen.
        if (id == 0L) {
            LogUtils.e(TAG, "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(this, "模板信息不完整，无法开始制作")
            return
        }

        // ✅ 转换 type（2 保持为 2，其余为 1）
        val moduleType = when (templateType) {
            // Only 2 is passed through. Any other template type, including 0 or negatives, is sent
            // as 1.
            1 -> 1
            2 -> 2
            else -> 1  // 默认
        }

        if (isUsingFaceLibrary) {
            // 使用人脸库
            if (imgIds.isEmpty()) {
                LogUtils.e(TAG, "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(this, "人脸信息不完整，无法开始制作")
                return
            }

            publicRepository.makeModuleWithImgIds(
                id!!,
                moduleType,
                imgIds,
                object :
                    BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        // A null reply or an empty result id counts as a failure, since there
                        // would be nothing to poll with.
                        val taskId = data?.result ?: ""
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@WWAVestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        } else {
            // 使用本地图片
            if (localImagePath.isEmpty()) {
                LogUtils.e(TAG, "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(this, "图片信息不完整，无法开始制作")
                return
            }

            publicRepository.makeFileModule(
                id!!,
                moduleType,     // ✅ 使用转换后的 type
                "",
                localImagePath,
                object :
                    BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        val result = data?.result ?: ""
                        if (result.isNotEmpty()) {
                            makeRequestId = result
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@WWAVestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        }
    }

    /**
     * ✅ 开始轮询查询结果
     */
    private fun startQueryingResult() {
        // Polling without a request id would only log skipped queries, so it never starts.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // ✅ 根据 makeTime 计算轮询间隔（默认60）
        val makeTimeInSeconds = selectedModule?.makeTime ?: 60L
        // The interval comes from the module's makeTime in seconds. It falls back to 60 when no
        // module is selected or makeTime is null.
        queryInterval = calculateQueryInterval(makeTimeInSeconds)

        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // The runnable queries first and then re-posts itself, so polling goes on at queryInterval
        // until stopQueryingResult removes the pending post and clears the reference. Success,
        // failure and the error limit are the only places that stop it.
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                // 重新投递以继续轮询
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行一次查询
        queryMakeResult()

        // 启动延迟执行的轮询
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * ✅ 停止轮询查询
     */
    private fun stopQueryingResult() {
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let { runnable ->
            queryHandler.removeCallbacks(runnable)
        }
        queryRunnable = null
    }

    /**
     * ✅ 查询制作结果
     */
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }
        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")
        publicRepository.queryMakeModule(makeRequestId, object :
            BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                data?.let { result ->
                    LogUtils.d(
                        TAG,
                        "制作状态: ${result.status}, 结果: ${result.result}, 结果列表: ${result.resultList}"
                    )
                    // queryHandler runs on the main looper, so switching to the UI thread here
                    // keeps queryErrorCount and the views on the same thread as the polling posts.
                    runOnUiThread {
                        when {
                            result.isProcessing -> {
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // A processing reply resets the count, so only consecutive query
                                // errors reach MAX_QUERY_ERROR_COUNT. An unknown status or a null
                                // reply neither resets nor raises it.
                                queryErrorCount = 0
                            }
                            result.isSuccess -> {
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(result)
                            }
                            result.isFailed -> {
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                ToastUtil.show(this@WWAVestEightActivity, "制作失败")
                            }
                            else -> {
                                LogUtils.w(TAG, "未知制作状态: ${result.status}")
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
                    // Polling keeps running after an error and stops only once this count reaches
                    // MAX_QUERY_ERROR_COUNT.
                    queryErrorCount++
                    LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e(TAG, "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "处理制作成功结果")

        // ✅ 根据 selectedModule 的 type 确定结果类型
        val moduleType = selectedModule?.type
        // Maps the module to a result type. type 2 gives 1 (video). type 1 with moduleType 2 gives
        // 2 (multi-image). Every other combination gives 3 (single image), including a null
        // selectedModule.
        val moduleTypeValue = when {
            moduleType == 2L -> 1 // 视频
            moduleType == 1L -> {
                // type=1 表示图片，需要区分单图和多图
                when (selectedModule?.moduleType) {
                    2L -> 2 // 多图
                    1L -> 3 // 单图
                    else -> 3 // 默认单图
                }
            }
            else -> 3 // 默认单图
        }
        this.resultType = moduleTypeValue

        // ✅ 从 result 中获取结果图片
        val images = mutableListOf<String>()
        
        // 添加 result 字段（如果存在）
        if (!result.result.isNullOrEmpty()) {
            // result comes first and then resultList, with no de-duplication. For example, result
            // "a" and resultList ["b","c"] give ["a","b","c"], while a result that also appears in
            // the list shows twice.
            images.add(result.result!!)
        }
        
        // 添加 resultList 列表（如果存在）
        result.resultList?.let { resultList ->
            if (resultList.isNotEmpty()) {
                images.addAll(resultList)
            }
        }
        
        this.resultImages = images
        // Keeps the id of the request that produced these images. hideResultView clears it again.
        this.creationTaskId = makeRequestId
        
        LogUtils.d(TAG, "结果类型: $resultType, 结果数量: ${images.size}")
        
        // ✅ 显示结果页面
        showResultView()
    }

    /**
     * ✅ 显示制作中蒙版
     */
    private fun showCreatingMask() {
        LogUtils.d(TAG, "显示制作中蒙版")
        runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // 启动图标旋转动画
            val rotateAnimation = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            // One full turn per second, linear so the speed stays constant. It repeats until
            // hideCreatingMask clears it.
            rotateAnimation.duration = 1000
            rotateAnimation.repeatCount = Animation.INFINITE
            rotateAnimation.interpolator = LinearInterpolator()
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    /**
     * ✅ 隐藏制作中蒙版
     */
    private fun hideCreatingMask() {
        LogUtils.d(TAG, "隐藏制作中蒙版")
        runOnUiThread {
            // The infinite rotation must be cleared explicitly. Hiding the mask alone does not end
            // it.
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    /**
     * ✅ 显示结果页面
     */
    private fun showResultView() {
        LogUtils.d(TAG, "显示结果页面")
        runOnUiThread {
            // 隐藏主页内容，显示结果页面
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE

            // 根据结果类型显示对应内容
            when (resultType) {
                1 -> {
                    // ✅ 视频 - 显示视频播放器
                    setupVideoResult()
                }
                // Any resultType other than 1 or 2, including the initial -1, falls through to the
                // single-image view.
                2 -> {
                    // ✅ 多图 - 显示轮播
                    setupMultiImageResult()
                }
                3 -> {
                    // ✅ 单图 - 显示全屏图片
                    setupSingleImageResult()
                }
                else -> {
                    // 默认显示单图
                    setupSingleImageResult()
                }
            }
        }
    }

    /**
     * ✅ 隐藏结果页面
     */
    private fun hideResultView() {
        LogUtils.d(TAG, "隐藏结果页面")
        runOnUiThread {
            // 停止视频播放
            if (binding.resultVideoView.isPlaying) {
                // Playback is stopped only if it is running. Hiding the container does not stop
                // it.
                binding.resultVideoView.stopPlayback()
            }

            // 隐藏结果页面，显示主页
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE

            // Only the images and task id are cleared here. resultType and makeRequestId keep
            // their values until the next result or submission replaces them.
            resultImages = emptyList()
            creationTaskId = ""
        }
    }

    /**
     * ✅ 设置单图结果显示
     */
    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE

        // With no images, Glide is given an empty string, so the view shows whatever GlideUtil
        // does for that input.
        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(this@WWAVestEightActivity, imageUrl, binding.resultIvSingleImage)
    }

    /**
     * ✅ 设置多图轮播结果显示
     */
    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // ✅ 使用实际返回的图片列表
        val imageList = if (resultImages.isNotEmpty()) {
            resultImages
        } else {
            // The banner always gets at least one item, so an empty result still shows a single
            // blank page.
            listOf("") // 如果没有图片，显示一个空项
        }

        // 创建 Banner 适配器
        val bannerAdapter = BannerStringAdapter(imageList) { _, _ -> }
        binding.resultBannerGallery.setAdapter(bannerAdapter)

        // 配置轮播属性
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)

        // 开始轮播
        binding.resultBannerGallery.start()
    }

}
