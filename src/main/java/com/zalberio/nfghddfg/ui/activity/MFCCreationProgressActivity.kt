/*
 * Shows the waiting screen for a server-side template render. It reads the job parameters from the
 * launching Intent. Unless a request ID was passed in, it submits the job through
 * PublicRepository, either as a face-ID list or as an uploaded local image, and then polls
 * queryMakeModule on a main-thread Handler until the job reports success or failure. A separate
 * one-second Handler loop moves a time-based progress bar that stops at 99% until
 * setProgressComplete sets 100%. On success it may first go through a pay popup, keeping the
 * result in the pending fields, before it opens MFCCreationResultActivity. Errors are sorted by
 * code and message text into dialogs, toasts and finish(), and back gestures stay blocked until
 * the job ends or the screen is destroyed.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityCreationProgressBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.miberen.mmps.ad.AdServiceFactory
import java.io.File

/**
 * Every exit runs through finish(). onBackPressed never closes the screen, so the buttons, error
 * handlers and result navigation are the only ways out.
 */
class MFCCreationProgressActivity : BaseActivity<ActivityCreationProgressBinding>() {

    /**
     * Callers put the job parameters into the Intent under these keys. The TYPE_ values are the
     * client template types that startModuleCreation turns into server types.
     */
    companion object {
        // 模板类型常量
        const val TYPE_VIDEO = 1      // 视频模式
        /**
         * Multi-image is the only client type that startModuleCreation sends to the server as type
         * 2; the other types are sent as 1.
         */
        const val TYPE_MULTI_IMAGE = 2  // 多图模式
        const val TYPE_SINGLE_IMAGE = 3 // 单图模式

        // 免费制作相关常量
        const val EXTRA_IS_FREE_CREATED = "is_free_created"
        const val EXTRA_IS_FREE_TEMPLATE = "is_free_template"

        // Intent Extras
        const val EXTRA_PROCESSING_IMAGE_URL = "processing_image_url"
        const val EXTRA_LOCAL_IMAGE_PATH = "local_image_path"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_IS_USING_FACE_LIBRARY = "is_using_face_library"
        const val EXTRA_FACE_NUM = "face_num"
        const val EXTRA_FACE_ID = "face_id"

        /**
         * The value is in seconds. It sets the polling interval, the progress bar's total
         * duration, the progress caption and the delay before the look-later button appears.
         */
        const val EXTRA_MAKE_TIME = "make_time"
        const val EXTRA_IMG_IDS = "img_ids"
        const val EXTRA_TEMPLATE_COVER_URL = "template_cover_url"
        const val EXTRA_TEMPLATE_VIDEO_URL = "template_video_url"
        const val EXTRA_RESULTCOVER_TIME = "resultcover_time"
        const val EXTRA_TEMPLATE_POINTS = "template_points"

        // requestId传递的Extra
        const val EXTRA_MAKE_REQUEST_ID = "make_request_id"
    }

    /**
     * Log tag used by every LogUtils call in this screen.
     */
    private var TAG = "CreationProgressActivity"

	// 基本参数
    private var processingImageUrl: String = ""
    private var localImagePath: String = ""
    /**
     * The default is single-image, so a missing template_type extra is sent to the server as type
     * 1.
     */
    private var templateType: Int = TYPE_SINGLE_IMAGE
    private var templateId: String = ""
    private var templateTitle: String = ""

    // 人脸库相关参数
    private var isUsingFaceLibrary: Boolean = false
    private var faceNum: Long = 0
    private var faceId: String = ""
    /**
     * A non-empty array takes precedence over faceId in face-library mode and is sent as a
     * List<Long>.
     */
    private var imgIds: LongArray = longArrayOf()

    // 时间和UI相关参数
    private var makeTime: Long = 0 // 预计时间（秒）
    /**
     * When the video background is not used or fails, setupImageContent loads this URL into the
     * preview image.
     */
    private var templateCoverUrl: String = "" // 模板封面图URL
    private var templateVideoUrl: String = "" // 模板视频URL
    /**
     * Passed to the result screen under the literal key "EXTRA_RESULTCOVER_TIME", not under the
     * value of EXTRA_RESULTCOVER_TIME.
     */
    private var resultcoverTime: Long = 0 // 结果页停留时间
    /**
     * Any value above zero skips the pay popup in handleMakeSuccess and is reported to the result
     * screen as is_points_created = true.
     */
    private var templatePoints: Long = 0 // 模板积分
    /**
     * When true, handleMakeSuccess goes straight to the result page without the pay popup.
     */
    private var isFreeTemplate: Boolean = false // 是否为免费模板

    // 制作请求ID（如果从外部传递）
    private var makeRequestId: String = ""

    // 轮询相关
    private val publicRepository = PublicRepository()
    /**
     * Holds the self-reposting poll task so stopQueryingResult can remove it; it is null while no
     * polling is scheduled.
     */
    private var queryRunnable: Runnable? = null
    /**
     * This Handler is bound to the main Looper, so the poll task and the queryMakeResult call it
     * makes run on the UI thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between polls. It is replaced in onCreate by calculateQueryInterval(makeTime)
     * before any polling starts.
     */
    private var queryInterval: Long = 10000 // 将根据预计时间动态调整
    /**
     * Counts poll failures since the last reply that reported a status. A processing, success or
     * failure reply resets it to 0.
     */
    private var queryErrorCount = 0 // 查询错误计数器
    /**
     * When the counter reaches this value in queryMakeResult's onError, polling stops and the
     * screen finishes after a one-second delay.
     */
    private val MAX_QUERY_ERROR_COUNT = 3 // 最大查询错误次数

    // 进度条相关
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * The progress tick task. It reposts itself every second until the computed progress reaches
     * 99.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Wall-clock start of the progress estimate, set in showProgressBar. Elapsed seconds are
     * measured from here.
     */
    private var startTime: Long = 0
    /**
     * Last value written to the progress bar by a tick, never more than 99; setProgressComplete
     * writes 100 to the bar directly.
     */
    private var currentProgress: Int = 0

    // 标记是否已成功跳转到结果页面
    private var hasNavigatedToResult = false

    // 标记是否为免费制作（观看激励视频获得）
    private var isFreeCreated: Boolean = false


    private var backgroundMusicPlayer: android.media.MediaPlayer? = null

    // 保存制作结果数据（用于暂存弹窗）
    private var pendingResultType: Int? = null
    /**
     * The three pending fields hold the success payload while the pay popup is open.
     * navigateToResultPageWithPendingData navigates only when all three are non-null, and
     * clearPendingResultData resets them together.
     */
    private var pendingResult: SzkjMakeModuleRespAPPVO? = null
    private var pendingResultUrls: List<String>? = null

    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationProgressBinding {
        return ActivityCreationProgressBinding.inflate(inflater)
    }

    /**
     * The steps run in a required order. The extras are read first. The polling interval is
     * computed before any polling can start. initView runs before setupContent because
     * setupLookLaterButtonVisibility reads makeTime. Only then does the screen either poll a
     * request ID that was passed in or submit a new job.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传入参数
        processingImageUrl = intent.getStringExtra(EXTRA_PROCESSING_IMAGE_URL) ?: ""
        localImagePath = intent.getStringExtra(EXTRA_LOCAL_IMAGE_PATH) ?: ""
        templateType = intent.getIntExtra(EXTRA_TEMPLATE_TYPE, TYPE_SINGLE_IMAGE)
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: ""
        isUsingFaceLibrary = intent.getBooleanExtra(EXTRA_IS_USING_FACE_LIBRARY, false)
        faceNum = intent.getLongExtra(EXTRA_FACE_NUM, 0)
        faceId = intent.getStringExtra(EXTRA_FACE_ID) ?: ""


        // 获取时间、封面等参数
        makeTime = intent.getLongExtra(EXTRA_MAKE_TIME, 0)
        // A missing array becomes empty, which sends face-library mode to the single faceId path.
        imgIds = intent.getLongArrayExtra(EXTRA_IMG_IDS) ?: longArrayOf()
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        templateVideoUrl = intent.getStringExtra(EXTRA_TEMPLATE_VIDEO_URL) ?: ""
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0)
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)

        // 获取传入的requestId（如果存在）
        val passedRequestId = intent.getStringExtra(EXTRA_MAKE_REQUEST_ID) ?: ""
        if (passedRequestId.isNotEmpty()) {
            makeRequestId = passedRequestId
            LogUtils.d(TAG, "检测到预设的requestId: $makeRequestId")
        }

        // 读取观看激励视频免费制作标记
        isFreeCreated = SharedPreferencesManager.getInstance().getBoolean("free_creation_allowed", false)

        if (isFreeCreated) {
            LogUtils.d(TAG, "检测到观看激励视频免费制作标记，将在制作完成后清除")
        }

        if (isFreeTemplate) {
            LogUtils.d(TAG, "检测到免费模板，将跳过所有会员相关流程")
        }

        // 埋点：制作中页面
        UmengEventTracker.trackProcessPage(this, "making_page", templateId)

        // 根据预计时间计算轮询间隔
        queryInterval = calculateQueryInterval(makeTime)
        LogUtils.d(TAG, "制作时间: ${makeTime}秒，计算轮询间隔: ${queryInterval}毫秒")
        LogUtils.d(TAG, "轮询间隔详情: ${queryInterval / 1000}秒 (${queryInterval}毫秒)")

        // 确保制作时间被正确接收
        if (makeTime > 0) {
            LogUtils.d(TAG, "使用后端下发的制作时间: ${makeTime}秒")
            LogUtils.d(TAG, "格式化显示: ${formatMakeTimeDisplay(makeTime)}")
        } else {
            LogUtils.w(TAG, "制作时间为0或未传递，使用默认值")
        }

        // setupContent shows the loading overlay. The overlay stays until showProgressBar or an
        // error handler hides it.
        initView()
        setupContent()

        // 检查是否有预设的requestId
        if (makeRequestId.isNotEmpty()) {
            LogUtils.d(TAG, "有预设的requestId: $makeRequestId，直接开始轮询")
            // 确保进度条显示
            showProgressBar()
            startQueryingResult()
        } else {
            // 开始制作流程
            startModuleCreation()
        }

        // Shows a banner ad in bannerAdContainer through the ad service from AdServiceFactory.
        val adService = AdServiceFactory.getAdService()
        adService.showBannerAd(this, binding.bannerAdContainer)


        // Deferred with post so that it runs once the root view is attached. onWindowFocusChanged
        // applies the same blocking again.
        binding.root.post {
            disableSystemBackGesture()
        }
    }

    /**
     * Wires the close and look-later buttons. Both clear the free-creation flag and finish;
     * polling and progress stop later in onDestroy.
     */
    override fun initView() {
        // 关闭按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // 埋点：制作页点击关闭
            UmengEventTracker.trackProcessClick(this, "making_page_close", templateId)

            // 用户直接关闭，清除免费创作标记
            clearFreeCreationAllowedFlag()
            finish()
        }

        // 稍后查看按钮
        ClickUtils.setOnClickListener(binding.tvLookLater) {
            LogUtils.d(TAG, "用户点击稍后查看，直接回到首页")

            // 清除免费创作标记
            clearFreeCreationAllowedFlag()

            // 直接关闭当前页面，返回首页
            finish()
        }

        // 根据制作时长控制稍后查看按钮的显示
        setupLookLaterButtonVisibility()
    }

    /**
     * 设置稍后查看按钮的显示时机
     */
    private fun setupLookLaterButtonVisibility() {
        LogUtils.d(TAG, "=== 设置稍后查看按钮显示时机 ===")
        LogUtils.d(TAG, "制作时长: ${makeTime}秒")

        if (makeTime > 0 && makeTime < 60) {
            // 制作时长低于1分钟，稍后查看按钮延迟30秒显示
            LogUtils.d(TAG, "制作时长低于1分钟，稍后查看按钮将在30秒后显示")
            binding.tvLookLater.visibility = View.GONE

            // 在页面进入30秒后再显示稍后查看按钮
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // 检查页面是否还在显示状态，避免在页面已关闭时操作
                if (!isFinishing && !isDestroyed) {
                    // The delayed task is not cancelled anywhere in this class, so the
                    // isFinishing/isDestroyed check stops it from touching a closed screen.
                    binding.tvLookLater.visibility = View.VISIBLE
                    LogUtils.d(TAG, "稍后查看按钮已显示（延迟30秒）")
                }
            }, 30000) // 30秒延迟
        } else {
            // 制作时长大于等于1分钟或未设置，稍后查看按钮立即显示
            LogUtils.d(TAG, "制作时长不低于1分钟或未设置，稍后查看按钮立即显示")
            binding.tvLookLater.visibility = View.VISIBLE
        }

        LogUtils.d(TAG, "=== 稍后查看按钮显示时机设置完成 ===")
    }


    /**
     * The video background is used only when the template type is video and the video URL is
     * non-empty; otherwise the cover image is shown.
     */
    private fun setupContent() {
        LogUtils.d(TAG, "开始加载模板封面图")
        LogUtils.d(TAG, "模板封面图URL: $templateCoverUrl")

        // 显示加载效果
        showLoading()

        // 根据模板类型选择显示方式
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty()) {
            // 视频模板：显示视频背景
            LogUtils.d(TAG, "视频模板，开始播放视频: $templateVideoUrl")
            setupVideoContent()
        } else {
            // 图片模板或视频模板无URL：显示模板封面图
            LogUtils.d(TAG, "图片模板，加载模板封面图")
            setupImageContent()
        }
    }

    /**
     * 设置视频内容作为背景
     */
    private fun setupVideoContent() {
        // 隐藏图片，显示视频
        binding.ivProcessingImage.visibility = View.GONE
        // The image view and the player are swapped by visibility. onResume, onPause and onDestroy
        // control playback only while the player is visible.
        binding.videoPlayer.visibility = View.VISIBLE

        try {
            // 检查视频URL类型
            val isNetworkUrl = templateVideoUrl.startsWith("http://") || templateVideoUrl.startsWith("https://")
            LogUtils.d(TAG, "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")

            if (isNetworkUrl) {
                // 网络URL方式
                binding.videoPlayer.setVideoURI(Uri.parse(templateVideoUrl))
                LogUtils.d(TAG, "设置网络视频URL: $templateVideoUrl")
            } else {
                // 本地文件路径方式
                binding.videoPlayer.setVideoPath(templateVideoUrl)
                LogUtils.d(TAG, "设置本地视频路径: $templateVideoUrl")
            }

            // 设置视频加载完成监听器
            binding.videoPlayer.setOnPreparedListener { mp ->
                mp.isLooping = true // 循环播放
                // 检查页面是否还在显示状态，避免在页面已关闭时操作
                if (!isFinishing && !isDestroyed) {
                    // Playback begins only after preparation, and only if the screen is still
                    // alive. isLooping is set on the prepared MediaPlayer so the video repeats.
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放（包含视频声音）")
                }
            }

            // 设置视频播放完成监听器（确保循环播放）
            binding.videoPlayer.setOnCompletionListener { mp ->
                // 检查页面是否还在显示状态，避免在页面已关闭时操作
                if (!isFinishing && !isDestroyed) {
                    // 如果循环模式失效，手动重启播放
                    mp.start()
                }
            }

            // 设置错误监听器
            binding.videoPlayer.setOnErrorListener { mp, what, extra ->
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                // 如果视频播放失败，显示默认图片
                setupImageContent()
                // Returning true tells VideoView that the error was handled. The player is already
                // hidden by setupImageContent, so the lifecycle methods stop touching it.
                true // 返回true表示错误已被处理
            }

        } catch (e: Exception) {
            // Any exception raised while setting up the source falls back to the cover image, the
            // same way a later playback error does.
            LogUtils.e(TAG, "设置视频内容失败: ${e.message}")
            e.printStackTrace()
            // 如果视频播放失败，显示默认图片
            setupImageContent()
        }
    }

    /**
     * 设置图片内容
     */
    private fun setupImageContent() {
        // 隐藏视频，显示图片
        binding.videoPlayer.visibility = View.GONE
        binding.ivProcessingImage.visibility = View.VISIBLE

        // 优先使用模板封面图URL
        if (templateCoverUrl.isNotEmpty()) {
            LogUtils.d(TAG, "使用模板封面图URL加载图片")
            GlideUtil.load(this, templateCoverUrl, binding.ivProcessingImage)
        } else {
            LogUtils.w(TAG, "模板封面图URL为空，使用默认图片")
            // 加载默认图片
            GlideUtil.load(this, "", binding.ivProcessingImage)
        }
    }

    /**
     * Picks one of three submit paths. Each path that gets a non-empty request ID switches to the
     * progress bar and starts polling on the UI thread. A missing request ID or an error ends in
     * finish(), except that the photo-violation dialog waits for a button click before finishing.
     */
    private fun startModuleCreation() {
        // 验证参数
        if (templateId.isEmpty()) {
            LogUtils.e(TAG, "模板ID为空，无法开始制作")
            return
        }

        // Required on every path, although the file-upload path only logs this value and uploads
        // localImagePath instead.
        if (processingImageUrl.isEmpty()) {
            LogUtils.e(TAG, "图片路径为空，无法开始制作")
            LogUtils.e(TAG, "请检查 PhotoSelectionActivity 是否正确传递了图片路径")
            return
        }

        // 模板类型转换
        val moduleId = templateId.toLongOrNull() ?: 0L

        // 模板类型转换逻辑（2=合集，1=模板）
        LogUtils.d(TAG, "=== 模板类型转换 ===")
        LogUtils.d(TAG, "客户端templateType: $templateType")

        // Worked example: TYPE_MULTI_IMAGE (2) becomes server type 2, while TYPE_VIDEO (1),
        // TYPE_SINGLE_IMAGE (3) and any unknown value become server type 1.
        val moduleType = when (templateType) {
            TYPE_VIDEO -> {
                LogUtils.d(TAG, "视频模式 -> 服务器type: 1 (模板) - 修正：视频制作使用模板类型")
                1  // 视频制作使用模板类型，而不是合集类型
            }
            TYPE_MULTI_IMAGE -> {
                LogUtils.d(TAG, "多图模式 -> 服务器type: 2 (合集)")
                2
            }
            TYPE_SINGLE_IMAGE -> {
                LogUtils.d(TAG, "单图模式 -> 服务器type: 1 (模板)")
                1
            }
            else -> {
                LogUtils.d(TAG, "未知模式 -> 服务器type: 1 (默认模板)")
                1
            }
        }

        LogUtils.d(TAG, "转换后服务器type: $moduleType")
        LogUtils.d(TAG, "调用制作API，参数：moduleId=$moduleId, serverType=$moduleType")
        LogUtils.d(TAG, "=== 模板类型转换结束 ===")


        // 根据是否使用人脸库选择不同的API
        LogUtils.d(TAG, "=== API选择逻辑 ===")
        LogUtils.d(TAG, "isUsingFaceLibrary: $isUsingFaceLibrary")
        LogUtils.d(TAG, "templateType: $templateType")
        LogUtils.d(TAG, "faceId: $faceId")
        LogUtils.d(TAG, "imgIds: ${imgIds.contentToString()}")

        // Face-library mode sends stored face IDs. Otherwise the local image file is uploaded and
        // the image URL is not sent.
        if (isUsingFaceLibrary) {
            LogUtils.d(TAG, "✓ 检测到使用人脸库制作模式")
            LogUtils.d(TAG, "人脸ID: $faceId")
            LogUtils.d(TAG, "人脸ID数组: ${imgIds.contentToString()}")
            LogUtils.d(TAG, "人脸数量: $faceNum")
            LogUtils.d(TAG, "人脸图片URL: $processingImageUrl")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $moduleType")

            // 使用人脸ID数组调用makeModuleWithImgIds接口
            if (imgIds.isNotEmpty()) {
                LogUtils.d(TAG, "使用人脸ID数组制作")
                val faceIdList = imgIds.toList()
                LogUtils.d(TAG, "人脸ID列表: $faceIdList")

                // All UI work in these callbacks is wrapped in runOnUiThread, so they are not
                // assumed to arrive on the main thread.
                publicRepository.makeModuleWithImgIds(moduleId, moduleType, faceIdList, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "人脸库模板制作API调用成功")
                        LogUtils.d(TAG, "返回数据: $data")

                        // 获取requestId
                        val requestId = data?.result ?: ""
                        if (requestId.isNotEmpty()) {
                            makeRequestId = requestId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            runOnUiThread {
                                updateCreationProgress("制作请求已提交，正在处理中...")
                                showProgressBar()
                                // 开始轮询查询结果
                                startQueryingResult()
                            }
                        } else {
                            LogUtils.w(TAG, "未能获取到制作请求ID")
                            runOnUiThread {
                                ToastUtil.show(this@MFCCreationProgressActivity, "未能获取到制作请求ID")
                                finish()
                            }
                        }
                    }

                    // The violation check runs first. If it matches, it shows a dialog and
                    // returns, and that dialog's buttons finish the screen. Otherwise a toast is
                    // shown and every branch below finishes. The no-face and system checks are
                    // called here for their side effects: the no-face dialog, or stopping polling
                    // and progress.
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "人脸库模板制作API调用失败: code=$code, errorMsg=$errorMsg")
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                hideLoading()
                            }

                            // 首先检查是否是照片违规错误，如果是则由checkAndHandlePhotoViolationError统一处理
                            if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                // 照片违规错误已被处理，不再执行后续逻辑
                                return@runOnUiThread
                            }

                            // 显示错误Toast
                            ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                            // 优先检查是否是未检测到人脸错误（排除照片违规1008007004）
                            if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                                // 未检测到人脸错误已被处理，直接退出制作流程
                                finish()
                            } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                                // 1008007001错误，退出制作界面
                                finish()
                            } else if (checkAndHandleSystemError(errorMsg)) {
                                // 系统错误已被处理，直接退出制作流程
                                finish()
                            } else {
                                // 其他错误情况，退出制作流程
                                finish()
                            }
                        }
                    }
                })
            } else if (faceId.isNotEmpty()) {
                // 如果没有imgIds但有faceId，尝试转换faceId为人脸ID数组
                LogUtils.d(TAG, "使用单个faceId制作")
                LogUtils.d(TAG, "faceId: $faceId")

                // 将单个faceId转换为List<Long>
                val faceIdList = faceId.toLongOrNull()?.let { listOf(it) }
                if (faceIdList != null) {
                    LogUtils.d(TAG, "转换后的人脸ID列表: $faceIdList")

                    try {
                        // Follows the same callback flow as the array path, except that a missing
                        // request ID finishes without a toast.
                        publicRepository.makeModuleWithImgIds(moduleId, moduleType, faceIdList,  object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                                LogUtils.d(TAG, "人脸库模板制作API调用成功（单个faceId）")
                                LogUtils.d(TAG, "返回数据: $data")

                                // 获取requestId
                                val requestId = data?.result ?: ""
                                if (requestId.isNotEmpty()) {
                                    makeRequestId = requestId
                                    LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                                    runOnUiThread {
                                        updateCreationProgress("制作请求已提交，正在处理中...")
                                        showProgressBar()
                                        // 开始轮询查询结果
                                        startQueryingResult()
                                    }
                                } else {
                                    LogUtils.w(TAG, "未能获取到制作请求ID")
                                    runOnUiThread {
                                        finish()
                                    }
                                }
                            }

                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e(TAG, "人脸库模板制作API调用失败（单个faceId）: code=$code, errorMsg=$errorMsg")
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed) {
                                        hideLoading()
                                    }

                                    // 首先检查是否是照片违规错误，如果是则由checkAndHandlePhotoViolationError统一处理
                                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                        // 照片违规错误已被处理，不再执行后续逻辑
                                        return@runOnUiThread
                                    }

                                    // 显示错误Toast
                                    ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                    // 优先检查是否是未检测到人脸错误（排除照片违规1008007004）
                                    if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                                        ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                        // 未检测到人脸错误已被处理，直接退出制作流程
                                        finish()
                                    } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                                        // 1008007001错误，显示错误并退出制作界面
                                        ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                        finish()
                                    } else if (checkAndHandleSystemError(errorMsg)) {
                                        ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                        // 系统错误已被处理，直接退出制作流程
                                        finish()
                                    } else {
                                        ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                        // 其他错误情况，退出制作流程
                                        finish()
                                    }
                                }
                            }
                        })
                    } catch (e: Exception) {
                        TODO("Not yet implemented")
                    }
                } else {
                    LogUtils.e(TAG, "faceId转换失败: $faceId")
                    finish()
                }
            } else {
                // Face-library mode with neither imgIds nor a faceId cannot submit anything, so
                // the screen closes.
                LogUtils.e(TAG, "人脸库制作模式但没有人脸ID")
                finish()
            }
        } else {
            // File-upload mode requires localImagePath to name a file that exists; both checks
            // below toast and finish when it does not.
            LogUtils.d(TAG, "✗ 检测到使用本地图片文件制作模式（玩法类型）")
            LogUtils.d(TAG, "图片URL: $processingImageUrl")
            LogUtils.d(TAG, "本地图片路径: $localImagePath")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $moduleType")

            // 检查本地图片路径是否有效
            if (localImagePath.isEmpty()) {
                LogUtils.e(TAG, "本地图片路径为空，无法开始制作")
                ToastUtil.show(this, "本地图片路径为空，无法开始制作")
                finish()
                return
            }

            val file = File(localImagePath)
            if (!file.exists()) {
                LogUtils.e(TAG, "本地图片文件不存在: $localImagePath")
                ToastUtil.show(this, "本地图片文件不存在，无法开始制作")
                finish()
                return
            }

            // file.length() is logged only. No size limit is enforced here.
            LogUtils.d(TAG, "本地图片文件存在，大小: ${file.length()} bytes")

            // 使用文件上传方式制作
            LogUtils.d(TAG, "=== 调用makeFileModule接口 ===")
            LogUtils.d(TAG, "moduleId: $moduleId")
            LogUtils.d(TAG, "serverType: $moduleType")
            LogUtils.d(TAG, "text: \"\" (空字符串)")
            LogUtils.d(TAG, "localImagePath: $localImagePath")
            LogUtils.d(TAG, "=== makeFileModule接口参数 ===")

            // 调用makeFileModule接口
            publicRepository.makeFileModule(
                moduleId,
                moduleType,
                "",
                localImagePath,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "文件上传模板制作API调用成功")
                        LogUtils.d(TAG, "返回数据: $data")

                        // 获取requestId
                        val requestId = data?.result ?: ""
                        if (requestId.isNotEmpty()) {
                            makeRequestId = requestId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            runOnUiThread {
                                updateCreationProgress("制作请求已提交，正在处理中...")
                                showProgressBar()
                                // 开始轮询查询结果
                                startQueryingResult()
                            }
                        } else {
                            LogUtils.w(TAG, "未能获取到制作请求ID")
                            runOnUiThread {
                                ToastUtil.show(this@MFCCreationProgressActivity, "制作请求失败，请稍后重试")
                                finish()
                            }
                        }
                    }

                    // This path shows its own toast texts: a generic one for system errors, and
                    // the server message prefixed with a failure label for the other cases.
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "文件上传模板制作API调用失败: code=$code, errorMsg=$errorMsg")
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                hideLoading()
                            }

                            // 首先检查是否是照片违规错误，如果是则由checkAndHandlePhotoViolationError统一处理
                            if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                // 照片违规错误已被处理，不再执行后续逻辑
                                return@runOnUiThread
                            }

                            // 优先检查是否是未检测到人脸错误（排除照片违规1008007004）
                            if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                                // 未检测到人脸错误已被处理，直接退出制作流程
                                ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                                finish()
                            } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                                // 1008007001错误，显示错误并退出制作界面
                                ToastUtil.show(this@MFCCreationProgressActivity, "制作请求失败: $errorMsg")
                                finish()
                            } else if (checkAndHandleSystemError(errorMsg)) {
                                ToastUtil.show(this@MFCCreationProgressActivity, "系统错误，请稍后重试")
                                // 系统错误已被处理，直接退出制作流程
                                finish()
                            } else {
                                // 显示错误提示并退出
                                ToastUtil.show(this@MFCCreationProgressActivity, "制作请求失败: $errorMsg")
                                finish()
                            }
                        }
                    }
                }
            )
        }

        LogUtils.d(TAG, "=== 模板制作API调用完成 ===")
    }

    /**
     * Only logs the message. None of the texts passed here appear on screen.
     */
    private fun updateCreationProgress(message: String) {
        // 记录制作进度信息
        LogUtils.d(TAG, "更新制作进度: $message")
    }

    /**
     * The loading overlay and the progress container are never shown together. Showing the overlay
     * hides the progress container.
     */
    private fun showLoading() {
        LogUtils.d(TAG, "显示Loading")
        binding.loadingContainer.visibility = View.VISIBLE
        binding.progressContainer.visibility = View.GONE

        // 使用GlideUtil加载GIF动画
        LogUtils.d(TAG, "开始加载GIF动画: gif_loading2")
        GlideUtil.loadGif(this, R.mipmap.gif_loading2, binding.ivLoading)
    }

    /**
     * The GIF is cleared only while the Activity is alive, so GlideUtil.clear is skipped once it
     * is finishing or destroyed.
     */
    private fun hideLoading() {
        LogUtils.d(TAG, "隐藏Loading")
        binding.loadingContainer.visibility = View.GONE

        // 停止GIF动画
        if (!isFinishing && !isDestroyed) {
            GlideUtil.clear(binding.ivLoading)
        }
    }

    /**
     * Resets the bar to 0 and startTime to now, so each call restarts the time-based estimate. It
     * then starts a new tick loop.
     */
    private fun showProgressBar() {
        LogUtils.d(TAG, "显示制作进度条")

        // 隐藏loading，显示进度条
        if (!isFinishing && !isDestroyed) {
            hideLoading()
        }
        binding.progressContainer.visibility = View.VISIBLE

        // 初始化进度条
        binding.progressBar.progress = 0
        currentProgress = 0
        startTime = System.currentTimeMillis()

        // 设置制作进度文案
        binding. tvProgressInfo.text = "作品正在生成，${formatMakeTimeDisplay(makeTime)}"



        // 开始进度条动画
        startProgressAnimation()
    }

    /**
     * Used on failure paths. It stops the tick loop and makes the look-later button visible.
     */
    private fun hideProgressBar() {
        LogUtils.d(TAG, "隐藏制作进度条")

        // 隐藏进度条
        binding.progressContainer.visibility = View.GONE

        // 停止进度条动画
        stopProgressAnimation()

        binding.tvLookLater.visibility = View.VISIBLE
    }

    /**
     * Queries once at once and then schedules repeats every queryInterval. The repost does not
     * wait for the previous reply, so a slow reply can overlap the next query.
     */
    private fun startQueryingResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // 重置错误计数器
        queryErrorCount = 0

        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId")
        LogUtils.d(TAG, "轮询间隔: ${queryInterval}毫秒 (${queryInterval / 1000}秒)")

        // The task reposts itself after each query. Only stopQueryingResult, which removes it from
        // queryHandler, ends the cycle.
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行第一次查询
        queryMakeResult()

        // 开始定时查询
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * removeCallbacks cancels only the scheduled run. A reply already in flight still reaches
     * queryMakeResult's listener, which checks isFinishing/isDestroyed on success.
     */
    private fun stopQueryingResult() {
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let {
            queryHandler.removeCallbacks(it)
        }
        queryRunnable = null
    }

    /**
     * The status is read through isProcessing, isSuccess and isFailed on the reply, checked in
     * that order. A null reply only logs, and polling goes on.
     */
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }

        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")

        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                data?.let { result ->
                    LogUtils.d(TAG, "制作状态: ${result.status}")
                    LogUtils.d(TAG, "制作结果: ${result.result}")
                    LogUtils.d(TAG, "结果列表: ${result.resultList}")

                    runOnUiThread {
                        // A late success reply after the screen closed must not start navigation
                        // or payment popups, so it is dropped here.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        when {
                            result.isProcessing() -> {
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // Resetting here means MAX_QUERY_ERROR_COUNT counts failures since
                                // the last status reply, not in total.
                                queryErrorCount = 0 // 重置错误计数
                                updateCreationProgress("制作处理中，请稍候...")
                            }
                            result.isSuccess() -> {
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                // 停止轮询
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                // 设置进度条为100%完成状态
                                setProgressComplete()
                                // 处理成功结果
                                handleMakeSuccess(result)
                            }
                            result.isFailed() -> {
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                // 停止轮询
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                // 隐藏进度条
                                hideProgressBar()
                                // 处理失败结果
                                handleMakeFailure("制作失败")
                            }
                            else -> {
                                // Unknown statuses keep polling without changing the error
                                // counter.
                                LogUtils.w(TAG, "未知制作状态: ${result.status}")
                                updateCreationProgress("制作状态未知，继续等待...")
                            }
                        }
                    }
                } ?: run {
                    LogUtils.w(TAG, "查询结果为空")
                }
            }

            // Errors are sorted in order. A violation stops polling and leaves the exit to its
            // dialog. A no-face error, matched by code or message, stops polling, finishes at once
            // and toasts. Anything else counts toward MAX_QUERY_ERROR_COUNT.
            // checkAndHandleSystemError is not consulted on this path, so server and network
            // errors here simply count.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")

                // 调试信息：输出错误详情
                LogUtils.d(TAG, "错误代码: $code")
                LogUtils.d(TAG, "错误消息长度: ${errorMsg.length}")
                LogUtils.d(TAG, "错误消息包含'1008007001': ${errorMsg.contains("1008007001")}")
                LogUtils.d(TAG, "错误消息包含'1008007004': ${errorMsg.contains("1008007004")}")
                LogUtils.d(TAG, "错误消息包含'未检测到人脸': ${errorMsg.contains("未检测到人脸")}")
                LogUtils.d(TAG, "错误消息包含'照片未检测到人脸': ${errorMsg.contains("照片未检测到人脸")}")
                LogUtils.d(TAG, "错误消息包含'违规': ${errorMsg.contains("违规")}")

                runOnUiThread {
                    // 首先检查是否是照片违规错误，如果是则由checkAndHandlePhotoViolationError统一处理
                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                        // 照片违规错误已被处理，直接停止轮询
                        stopQueryingResult()
                        // 隐藏进度条
                        hideProgressBar()
                        return@runOnUiThread
                    }

                    // 然后检查是否是未检测到人脸错误
                    if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED || checkAndHandleNoFaceError(errorMsg)) {
                        // 未检测到人脸错误已被处理，直接停止轮询并退出制作流程
                        stopQueryingResult()
                        // 隐藏进度条
                        hideProgressBar()
                        finish()
                        ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                    } else {
                        // 检查错误次数，如果超过限制则停止轮询并退出
                        queryErrorCount++
                        LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")

                        // Worked example: with a 10 s interval, three failed polls in a row end
                        // polling on the third failure, and the screen closes one second later.
                        if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                            LogUtils.e(TAG, "查询错误次数超过限制，停止轮询并退出界面")
                            // 停止轮询
                            stopQueryingResult()
                            // 隐藏进度条
                            hideProgressBar()

                            // 启用系统手势
                            enableSystemBackGesture()

                            // 显示错误提示并退出
                            ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)

                            // 延迟退出，避免立即退出导致的问题
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (!isFinishing && !isDestroyed) {
                                    LogUtils.d(TAG, "查询错误过多，退出制作界面")
                                    finish()
                                }
                            }, 1000)
                        } else {
                            // 错误次数未超过限制，继续轮询
                            LogUtils.d(TAG, "错误次数未超过限制，继续轮询")
                            // 显示Toast提示用户
                            ToastUtil.show(this@MFCCreationProgressActivity, errorMsg)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds the URL list with result first, then every entry of resultList, without removing
     * duplicates. For example, result "a" and list ["b","c"] give [a, b, c]. Points templates,
     * free templates, free creations and viewType 0 each go straight to the result page; all other
     * cases park the data and trigger the pay popup.
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "处理制作成功结果")

        // 恢复系统手势（制作完成）
        enableSystemBackGesture()

        // 显示稍后查看按钮
        binding.tvLookLater.visibility = View.VISIBLE

        // 显示成功提示
        ToastUtil.show(this, "制作完成！")
        updateCreationProgress("制作完成！")

        // 结果页面类型与模板类型一致
        val resultType = templateType

        LogUtils.d(TAG, "跳转到结果页面，类型: $resultType")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "制作结果: ${result.result}")
        LogUtils.d(TAG, "结果列表: ${result.resultList}")

            // 构建结果URL列表
        val resultUrls = mutableListOf<String>()
        if (!result.result.isNullOrEmpty()) {
            resultUrls.add(result.result)
        }
        if (!result.resultList.isNullOrEmpty()) {
            resultUrls.addAll(result.resultList)
        }

        LogUtils.d(TAG, "最终结果URL列表: $resultUrls")

        // 积分类模板（points > 0）：直接跳转到结果页
        if (templatePoints > 0) {
            // Checked first, so a points template skips the popup even when the other free flags
            // are also set.
            LogUtils.d(TAG, "积分类模板（需要积分: ${templatePoints}），跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 免费模板检查
        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 免费激励创作：用户通过观看激励视频获得了免费制作权限
        if (isFreeCreated) {
            LogUtils.d(TAG, "观看激励视频免费制作的模板，跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 审核模式：跳过付费弹窗
        if (PayPopManager.getInstance().getViewType() == 0) {
            LogUtils.d(TAG, "审核模式（viewType=0），跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 保存结果数据，用于稍后跳转
        pendingResultType = resultType
        pendingResult = result
        pendingResultUrls = resultUrls

        // The first callback runs when the pay popup closes and the second when the retention
        // popup closes. In both, necessarily == 1 clears the pending data without navigating,
        // which leaves this screen open with polling already stopped.
        PayPopTriggerManager.triggerPayPop(
            this,
            "after",
            { payPopConfig ->
                // 付费弹窗关闭后的处理
                if (payPopConfig != null) {
                    LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                    // 检查是否为硬卡模式
                    if (payPopConfig.necessarily == 1) {
                        // 硬卡模式，不继续执行制作流程
                        LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                        // 清除保存的结果数据
                        clearPendingResultData()
                    } else {
                        // 非硬卡模式，继续制作流程
                        LogUtils.d(TAG, "非硬卡模式，继续制作流程")
                        // 继续制作流程，跳转到结果页面
                        navigateToResultPageWithPendingData()
                    }
                } else {
                    // 没有需要显示的弹窗，继续制作流程
                    LogUtils.d(TAG, "无需显示付费弹窗，继续跳转到结果页面")
                    // 继续制作流程，跳转到结果页面
                    navigateToResultPageWithPendingData()
                }
            },
            true,
            false,
            { payPopConfig ->
                // 挽留弹窗关闭后的处理
                LogUtils.d(TAG, "挽留弹窗关闭，检查硬卡并跳转到结果页")
                // 检查是否为硬卡模式
                if (payPopConfig != null && payPopConfig.necessarily == 1) {
                    // 硬卡模式，不继续执行制作流程
                    LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                    clearPendingResultData()
                } else {
                    // 非硬卡模式或无配置，继续制作流程
                    LogUtils.d(TAG, "非硬卡模式或无配置，继续跳转到结果页面")
                    navigateToResultPageWithPendingData()
                }
            }
        )
    }

    /**
     * 使用暂存的数据跳转到结果页面
     */
    private fun navigateToResultPageWithPendingData() {
        // Navigates only when all three fields are set, then clears them. If both popup callbacks
        // fire, only the first one navigates, and the second logs an error.
        val resultType = pendingResultType
        val result = pendingResult
        val resultUrls = pendingResultUrls

        if (resultType != null && result != null && resultUrls != null) {
            LogUtils.d(TAG, "使用保存的结果数据跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            // 清除暂存数据
            clearPendingResultData()
        } else {
            LogUtils.e(TAG, "保存的结果数据不完整，无法跳转到结果页")
            LogUtils.e(TAG, "resultType: $resultType, result: $result, resultUrls: $resultUrls")
        }
    }

    /**
     * 清除暂存的结果数据
     */
    private fun clearPendingResultData() {
        // Resets the three pending fields together, so the null checks in
        // navigateToResultPageWithPendingData fail afterwards.
        pendingResultType = null
        pendingResult = null
        pendingResultUrls = null
    }

    /**
     * 跳转到结果页面
     */
    private fun navigateToResultPage(
        resultType: Int,
        result: SzkjMakeModuleRespAPPVO,
        resultUrls: List<String>
    ) {
        // Passes the result and the payment flags to MFCCreationResultActivity, then finishes.
        // onDestroy still resets the free_creation_allowed preference afterwards; the result
        // screen gets the in-memory value through is_free_created.
        LogUtils.d(TAG, "跳转到结果页面")
        // 确定是否为积分制作
        val isPointsCreated = templatePoints > 0 // 如果模板需要积分，则为积分制作
        LogUtils.d(TAG, "模板积分: $templatePoints, 是否为积分制作: $isPointsCreated")

        // result_id carries the same result field that was also added as the first entry of
        // result_images.
        val intent = Intent(this, MFCCreationResultActivity::class.java).apply {
            putExtra("result_type", resultType)
            putExtra("result_id", result.result ?: "")
            putExtra("result_title", templateTitle)
            putStringArrayListExtra("result_images", ArrayList(resultUrls))
            putExtra("EXTRA_RESULTCOVER_TIME", resultcoverTime)
            // 传递是否为积分制作标记
            putExtra("is_points_created", isPointsCreated)
            // 传递是否为激励免费制作标记
            putExtra("is_free_created", isFreeCreated)
            // 传递是否为免费模板标记
            putExtra("is_free_template", isFreeTemplate)
            // 清除返回栈
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // 标记成功跳转到结果页面
        hasNavigatedToResult = true
        LogUtils.d(TAG, "已标记成功跳转到结果页面，标记清除将由 CreationResultActivity 处理")

        startActivity(intent)
        finish() // 关闭当前页面
    }


    /**
     * Sends the tracking event, restores gestures and shows the toast at once. It closes the
     * screen after two seconds, but only if nothing else has finished it first.
     */
    private fun handleMakeFailure(errorMsg: String) {
        LogUtils.e(TAG, "处理制作失败: $errorMsg")

        // 埋点：制作中错误弹窗
        UmengEventTracker.trackProcessPage(this, "pop_making_error", templateId)

        // 恢复系统手势（制作失败）
        enableSystemBackGesture()

        // 显示稍后查看按钮
        binding.tvLookLater.visibility = View.VISIBLE

        // 显示错误提示
        ToastUtil.show(this, "制作失败: $errorMsg")
        updateCreationProgress("制作失败: $errorMsg")

        // 制作失败直接退出制作界面
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "制作失败，退出制作界面")
                finish()
            }
        }, 2000) // 延迟2秒退出，让用户看到错误提示
    }

    /**
     * 检查并处理照片违规错误（1008007004）
     * 显示违规照片专用错误弹窗
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查是否是照片违规错误
        val hasViolationError = code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION ||
                errorMsg.contains("1008007004") ||
                errorMsg.contains("违规")

        // A match on code IMAGE_VIOLATION, on message text containing "1008007004", or on text
        // containing "违规" counts, whatever the code. On a match the method hides loading, stops
        // polling and progress, restores gestures and shows a dialog whose three buttons all
        // finish the screen. Returning true tells callers to skip their toast and finish.
        if (hasViolationError) {
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")

            // 隐藏loading
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }

            // 停止轮询查询结果
            stopQueryingResult()

            // 停止进度条动画
            stopProgressAnimation()

            // 启用系统手势
            enableSystemBackGesture()

            // 显示违规照片专用错误弹窗
            ErrorDialog.show(this, ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
                "您所选择的照片涉嫌违规，请重新选择一张后重试",
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // 退出制作界面
                         finish()
                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击了'重新选择'按钮")
                        // 退出制作界面
                         finish()
                    }

                    override fun onSecondaryActionClick() {
                            LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                            // 退出制作界面
                            finish()
                         }
                })

            // The screen stays open behind the dialog until one of its buttons is pressed.
            return true
        }

        return false
    }

    /**
     * 检查并处理未检测到人脸错误
     * 返回true表示已处理错误，不需要继续轮询
     * 注意：照片违规错误（1008007004）不由此方法处理
     */
    private fun checkAndHandleNoFaceError(errorMsg: String): Boolean {
        // 检查是否是未检测到人脸错误
        val hasNoFaceError = errorMsg.contains("1008007001") ||
                errorMsg.contains("未检测到人脸") ||
                errorMsg.contains("照片未检测到人脸")

        // Matches on message text only. "照片未检测到人脸" already contains "未检测到人脸", so the second test
        // covers the third. This method does not stop polling; callers do that. Gestures are
        // restored only when a dialog button is clicked.
        if (hasNoFaceError) {
            LogUtils.d(TAG, "检测到未检测到人脸错误，显示专用错误弹窗")

            // 隐藏loading
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }

            // 系统手势的启用将在ErrorDialog点击回调中处理

            // 显示错误弹窗
            ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击了关闭按钮")
                    // 启用系统手势（用户关闭错误弹窗后）
                    enableSystemBackGesture()
                    // 退出制作界面
                    finish()
                }

                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                    // 启用系统手势（用户关闭错误弹窗后）
                    enableSystemBackGesture()
                    // 退出制作界面
                    finish()
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                    // 启用系统手势（用户关闭错误弹窗后）
                    enableSystemBackGesture()
                    // 退出制作界面
                    finish()
                }
            })

            return true
        }

        return false
    }

    /**
     * 检查并处理系统错误（500等服务器错误和文件错误）
     * 返回true表示已处理错误，不需要继续轮询
     */
    private fun checkAndHandleSystemError(errorMsg: String): Boolean {
        // 检查是否是系统错误或文件错误
        val hasSystemError = errorMsg.contains("系统错误") ||
                errorMsg.contains("服务器错误") ||
                errorMsg.contains("网络错误") ||
                errorMsg.contains("500") ||
                errorMsg.contains("502") ||
                errorMsg.contains("503") ||
                errorMsg.contains("504") ||
                errorMsg.contains("timeout") ||
                errorMsg.contains("连接超时") ||
                errorMsg.contains("请求超时") ||
                // 文件相关错误
                errorMsg.contains("文件不存在") ||
                errorMsg.contains("无法从路径创建文件") ||
                errorMsg.contains("无法创建文件上传请求") ||
                errorMsg.contains("API调用创建失败") ||
                errorMsg.contains("文件上传失败") ||
                errorMsg.contains("上传失败") ||
                errorMsg.contains("创建文件失败") ||
                errorMsg.contains("文件路径错误") ||
                // 网络相关错误
                errorMsg.contains("网络连接失败") ||
                errorMsg.contains("服务器连接失败")

        // Matches by substring, so any message containing "500", for example a longer number with
        // those digits, counts as a system error. On a match it stops polling and progress and
        // shows look-later, but it neither toasts nor finishes; callers do both.
        if (hasSystemError) {
            LogUtils.e(TAG, "检测到系统错误或文件错误: $errorMsg")

            // 停止轮询查询结果
            stopQueryingResult()

            // 停止进度条动画
            stopProgressAnimation()

             // 显示稍后查看按钮
             binding.tvLookLater.visibility = View.VISIBLE

            return true
        }

        return false
    }

    /**
     * Each tick measures the whole seconds elapsed since startTime against makeTime, or 60 when
     * makeTime is not positive, and turns that into a percentage capped at 99. For example,
     * makeTime 120 and 30 s elapsed give 25%. Once a tick computes 99 it stops reposting, so the
     * bar waits there until setProgressComplete.
     */
    private fun startProgressAnimation() {
        LogUtils.d(TAG, "开始进度条动画，制作时间: ${makeTime}秒")

        progressRunnable = object : Runnable {
            override fun run() {
                val elapsedTime = (System.currentTimeMillis() - startTime) / 1000 // 已过去的秒数
                // With a non-positive makeTime the bar assumes 60 seconds, so it would reach 99%
                // in about a minute.
                val totalTime = if (makeTime > 0) makeTime else 60 // 预计总时间（默认60秒）

                // 计算进度百分比
                val progress = if (totalTime > 0) {
                    (elapsedTime.toFloat() / totalTime.toFloat() * 100).toInt()
                } else {
                    0
                }

                // 限制进度不超过99，100留给完成状态
                currentProgress = minOf(progress, 99)

                // 更新进度条
                binding.progressBar.progress = currentProgress

                // 更新进度百分比文字
                binding.tvProgressText.text = "制作中...$currentProgress%"

                // 计算剩余时间
                val remainingTime = maxOf(0, totalTime - elapsedTime)
                // Worked example: 61 s remaining gives (61 + 59) / 60 = 2 minutes. This text is
                // only logged.
                val remainingTimeText = when {
                    remainingTime <= 0 -> "即将完成"
                    remainingTime < 60 -> "剩余${remainingTime}秒"
                    else -> "剩余${(remainingTime + 59) / 60}分钟" // 向上取整
                }

                LogUtils.d(TAG, "进度更新: $currentProgress%, 剩余时间: $remainingTimeText")

                // 如果进度未满99%，继续动画
                if (currentProgress < 99) {
                    // Reposting only below 99 ends the loop without a stop call.
                    // stopProgressAnimation is still needed to cancel a tick that is already
                    // scheduled.
                    progressHandler.postDelayed(this, 1000) // 每秒更新一次
                }
            }
        }

        // 开始第一次更新
        progressHandler.post(progressRunnable!!)
    }

    /**
     * Removes the scheduled tick. The progress bar keeps whatever value it last showed.
     */
    private fun stopProgressAnimation() {
        LogUtils.d(TAG, "停止进度条动画")
        progressRunnable?.let {
            progressHandler.removeCallbacks(it)
        }
        progressRunnable = null
    }

    /**
     * 设置进度条为完成状态
     */
    private fun setProgressComplete() {
        // Called only on a success reply, right before handleMakeSuccess. The 100 written here is
        // never overwritten, because the tick loop is stopped in the same step.
        LogUtils.d(TAG, "设置进度条为完成状态")

        // 设置进度条为100%
        binding.progressBar.progress = 100

        // 更新进度百分比文字
        binding.tvProgressText.text = "制作完成...100%"

        // 停止进度条动画
        stopProgressAnimation()
    }

    /**
     * 格式化制作时间显示
     */
    private fun formatMakeTimeDisplay(seconds: Long): String {
        // Worked example: 0 gives 1 minute, 45 gives 45 seconds, 61 gives (61 + 59) / 60 = 2
        // minutes, and 120 gives 2 minutes.
        return when {
            seconds <= 0 -> "预计需要1分钟"
            seconds < 60 -> "预计需要${seconds}秒"
            else -> "预计需要${(seconds + 59) / 60}分钟" // 向上取整
        }
    }

    /**
     * 计算轮询间隔
     * @param makeTime 预计制作时间（秒）
     * @return 轮询间隔（毫秒）
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        // The division truncates before the multiply. For example, 20 gives 6 * 1000 = 6000 ms, 15
        // gives 5000, 30 gives 10000, and 100 gives 33000, which is clamped to 30000. Values from
        // 1 to 14 give 5000.
        return when {
            makeTime <= 0 -> 10000 // 无预计时间，默认10秒轮询一次
            makeTime < 15 -> 5000  // 小于15秒，5秒轮询一次
            else -> {
                val intervalMs = makeTime / 3 * 1000 // 预计时间的1/3作为轮询频率
                when {
                    intervalMs < 5000 -> 5000  // 最短5秒
                    intervalMs > 30000 -> 30000 // 最长30秒
                    else -> intervalMs
                }
            }
        }
    }


    /**
     * 清除观看激励视频免费制作标记
     */
    private fun clearFreeCreationAllowedFlag() {
        // Writes false every time, whatever hasNavigatedToResult holds. Because onDestroy calls it
        // too, every way out of this screen resets the preference.
        LogUtils.d(TAG, "检测到观看激励视频免费制作标记，且未成功跳转到结果页面，清除标记")
        SharedPreferencesManager.getInstance().saveBoolean("free_creation_allowed", false)
        LogUtils.d(TAG, "已清除观看激励视频免费制作标记")
    }


    /**
     * Resumes the background video if it is showing, then waits 200 ms before asking
     * PayPopTriggerManager whether a pending dialog should appear.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume - 检查是否有待处理的弹窗")

        // 更新背景视频播放状态
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && binding.videoPlayer.visibility == View.VISIBLE) {
            try {
                // 检查视频是否已经在播放
                if (!binding.videoPlayer.isPlaying) {
                    // 视频背景 - 启用音频
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "恢复视频播放（包含视频声音）")
                } else {
                    LogUtils.d(TAG, "视频已在播放，无需恢复")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复视频播放失败: ${e.message}")
            }
        }

        // 延迟检查待显示的弹窗，确保 Activity 已经完全可见
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // 检查页面是否还在显示状态，避免在页面已关闭时操作
            if (!isFinishing && !isDestroyed) {
                // The 200 ms delay and the alive check keep the pending-dialog call away from a
                // screen that is not fully visible or is already closing.
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200)
    }

    /**
     * Pauses only a visible, playing background video, mirroring the resume condition in onResume.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause - 暂停视频播放")

        // 暂停视频播放
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && binding.videoPlayer.visibility == View.VISIBLE) {
            try {
                if (binding.videoPlayer.isPlaying) {
                    binding.videoPlayer.pause()
                    LogUtils.d(TAG, "暂停视频播放（包含视频声音）")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "暂停视频播放失败: ${e.message}")
            }
        }
    }

    /**
     * Stops both Handler loops so that neither reposts into a destroyed view. It then stops the
     * video, restores gestures and resets the free-creation preference, whichever way the screen
     * was closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 停止轮询
        stopQueryingResult()

        // 停止进度条动画
        stopProgressAnimation()

        // 停止视频播放
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && binding.videoPlayer.visibility == View.VISIBLE) {
            try {
                binding.videoPlayer.stopPlayback()
                LogUtils.d(TAG, "停止视频播放（包含视频声音）")
            } catch (e: Exception) {
                LogUtils.e(TAG, "停止视频播放失败: ${e.message}")
            }
        }

        // 恢复系统手势操作
        enableSystemBackGesture()

        // 清除免费创作标记
        clearFreeCreationAllowedFlag()
    }

    /**
     * Focus comes back, for example after a dialog closes, so the gesture blocking is applied
     * again. This also happens after success or failure already restored gestures.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 窗口获得焦点时再次尝试设置手势控制
            binding.root.post {
                try {
                    disableSystemBackGesture()
                } catch (e: Exception) {
                    LogUtils.w(TAG, "设置手势控制失败: ${e.message}")
                }
            }
        }
    }


    /**
     * 屏蔽系统手势操作
     */
    private fun disableSystemBackGesture() {
        // Works in steps: a full-screen gesture exclusion rect on Android 10+, a brand-specific
        // step, the same rect again on Android 11+, and a root touch listener. Every step catches
        // and logs its own exceptions, so one failing step does not skip the others.
        try {
            LogUtils.d(TAG, "=== 开始屏蔽系统手势 ===")

            // 1. 检测系统类型
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            LogUtils.d(TAG, "检测到系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")

            // 2. 设置标准手势排除区域（Android 10+）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    // 排除整个屏幕区域，防止任何手势返回
                    val exclusionRects = listOf(
                        Rect(0, 0,
                            resources.displayMetrics.widthPixels,
                            resources.displayMetrics.heightPixels)
                    )
                    // The single rect covers the full display size in pixels, as read from
                    // resources.displayMetrics.
                    window.setSystemGestureExclusionRects(exclusionRects)
                    LogUtils.d(TAG, "成功设置系统手势排除区域")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "设置系统手势排除区域失败: ${e.message}")
                }
            }

            // 3. 根据不同品牌应用特殊手势控制
            when (systemType) {
                // Only MIUI gets real extra handling; the EMUI and ColorOS helpers only log.
                SystemDetectionUtils.SystemType.MIUI -> {
                    try {
                        LogUtils.d(TAG, "检测到MIUI系统，应用特殊手势控制")
                        disableMIUIGesture()
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "MIUI手势控制失败: ${e.message}")
                    }
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    try {
                        LogUtils.d(TAG, "检测到EMUI系统，应用特殊手势控制")
                        disableEMUIGesture()
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "EMUI手势控制失败: ${e.message}")
                    }
                }
                SystemDetectionUtils.SystemType.COLOROS -> {
                    try {
                        LogUtils.d(TAG, "检测到ColorOS系统，应用特殊手势控制")
                        disableColorOSGesture()
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "ColorOS手势控制失败: ${e.message}")
                    }
                }
                else -> {
                    LogUtils.d(TAG, "检测到其他系统类型: $systemType，使用标准处理")
                }
            }

            // 4. 再次设置手势排除区域（Android 11+）
            try {
                // Sets the same full-screen rect as step 2 a second time.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    window.setSystemGestureExclusionRects(listOf(
                        Rect(0, 0,
                            resources.displayMetrics.widthPixels,
                            resources.displayMetrics.heightPixels)
                    ))
                    LogUtils.d(TAG, "成功设置Android 11+手势排除区域")
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置Android 11+手势排除区域失败: ${e.message}")
            }

            // 5. 监听触摸事件，拦截右滑手势
            try {
                // setOnTouchListener replaces any earlier listener, so this 10% rule overrides the
                // one disableMIUIGesture set. Worked example: on a 1080 px wide screen, a down
                // event at x < 108 is consumed. The root receives only touches that its children
                // do not handle.
                binding.root.setOnTouchListener { _, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // 左边缘按下时拦截
                            if (event.x < resources.displayMetrics.widthPixels * 0.1) {
                                LogUtils.d(TAG, "拦截左边缘触摸事件，防止右滑返回")
                                true // 拦截事件
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                }
                LogUtils.d(TAG, "成功设置触摸事件拦截")
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置触摸事件拦截失败: ${e.message}")
            }

            LogUtils.d(TAG, "=== 系统手势屏蔽完成 ===")

        } catch (e: Exception) {
            LogUtils.e(TAG, "屏蔽系统手势时发生异常: ${e.message}")
        }
    }

    /**
     * 返回按钮处理
     */
    override fun onBackPressed() {
        // super is not called, so the back key never closes this screen. It only shows the toast.
        LogUtils.d(TAG, "用户尝试返回，但在制作过程中被屏蔽")
        // 显示提示信息
        ToastUtil.show(this, "制作过程中无法返回，请等待制作完成")
    }

    /**
     * 检测是否为MIUI系统
     * @deprecated 建议使用 SystemDetectionUtils.isMIUI()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isMIUI()")
    private fun isMIUISystem(): Boolean {
        return SystemDetectionUtils.isMIUI()
    }

    /**
     * MIUI系统手势控制
     */
    private fun disableMIUIGesture() {
        // Both reflective steps depend on methods existing at runtime. getMethod searches the
        // Window's runtime class for setExtraFlags(int, int), and getDeclaredMethod searches only
        // the Activity's direct superclass. If a method is missing, the exception is caught and
        // only logged.
        try {
            LogUtils.d(TAG, "开始设置MIUI特殊手势控制")

            // 通过反射调用MIUI的setExtraFlags
            try {
                val setExtraFlagsMethod = window.javaClass.getMethod("setExtraFlags", Int::class.java, Int::class.java)
                setExtraFlagsMethod.invoke(window, 0x1, 0x1)
                LogUtils.d(TAG, "成功设置MIUI特有手势控制")
            } catch (e: Exception) {
                LogUtils.d(TAG, "MIUI特有手势控制设置失败: ${e.message}")
            }

            // 使用反射设置MIUI手势排除区域
            try {
                val method = this.javaClass.superclass?.getDeclaredMethod("setSystemGestureExclusionRects", java.util.List::class.java)
                if (method != null) {
                    method.isAccessible = true
                    val rects = listOf(
                        Rect(0, 0,
                            resources.displayMetrics.widthPixels,
                            resources.displayMetrics.heightPixels)
                    )
                    method.invoke(this, rects)
                    LogUtils.d(TAG, "成功使用反射设置MIUI手势控制")
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "反射设置MIUI手势控制失败: ${e.message}")
            }

            // 设置触摸事件拦截
            try {
                // 禁用右滑手势
                binding.root.setOnTouchListener { _, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // 左边缘按下时拦截
                            if (event.x < resources.displayMetrics.widthPixels * 0.15) {
                                LogUtils.d(TAG, "MIUI系统：拦截左边缘触摸事件，防止右滑返回")
                                true // 拦截事件
                            } else {
                                false
                            }
                        }
                        // startX is the oldest historical sample in the current batched event, not
                        // the position of the original down event. Worked example: on a 1000 px
                        // screen, startX 100 (< 150) and currentX 160 (> 150) is consumed.
                        android.view.MotionEvent.ACTION_MOVE -> {
                            // 监听移动事件，检测右滑手势
                            val currentX = event.x
                            // 安全地获取历史位置
                            val startX = if (event.historySize > 0) {
                                event.getHistoricalX(0)
                            } else {
                                currentX
                            }
                            if (startX < resources.displayMetrics.widthPixels * 0.15 && currentX > startX + 50) {
                                LogUtils.d(TAG, "MIUI系统：拦截右滑手势，防止返回")
                                true // 拦截右滑手势
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                }
                LogUtils.d(TAG, "成功设置MIUI触摸事件拦截")
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置MIUI触摸事件拦截失败: ${e.message}")
            }

            LogUtils.d(TAG, "MIUI特殊手势控制设置完成")

        } catch (e: Exception) {
            LogUtils.e(TAG, "设置MIUI特殊手势控制时发生异常: ${e.message}")
        }
    }

    /**
     * EMUI系统手势控制
     */
    private fun disableEMUIGesture() {
        // Only logs; no EMUI-specific gesture change is applied.
        try {
            LogUtils.d(TAG, "开始设置EMUI特殊手势控制")
            LogUtils.d(TAG, "EMUI特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置EMUI特殊手势控制时发生异常: ${e.message}")
        }
    }

    /**
     * ColorOS系统手势控制
     */
    private fun disableColorOSGesture() {
        // Only logs; no ColorOS-specific gesture change is applied.
        try {
            LogUtils.d(TAG, "开始设置ColorOS特殊手势控制")
            LogUtils.d(TAG, "ColorOS特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置ColorOS特殊手势控制时发生异常: ${e.message}")
        }
    }

    /**
     * 恢复系统手势操作
     */
    private fun enableSystemBackGesture() {
        // Only the exclusion rects are cleared, and only on Android 10+. The root touch listener
        // from disableSystemBackGesture stays in place, and onBackPressed still does not close the
        // screen.
        try {
            // 清除手势排除区域
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                window.setSystemGestureExclusionRects(emptyList())
            }

            LogUtils.d(TAG, "成功恢复系统手势")
        } catch (e: Exception) {
            LogUtils.w(TAG, "恢复系统手势失败: ${e.message}")
        }
    }
}
