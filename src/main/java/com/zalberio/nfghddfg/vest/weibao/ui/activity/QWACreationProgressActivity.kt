/*
 * Shows a waiting screen while a server-side generation job runs, polls for the job's outcome, and
 * then either opens QWACreationResultActivity or leaves. onCreate copies the Intent extras into
 * fields and derives a polling interval from makeTime. It then shows a looping template video or
 * the cover image. After that it either submits a new job through startModuleCreation or, when a
 * request id was passed in, starts polling straight away. Polling (queryHandler) and the
 * time-based progress bar (progressHandler) both run on the main looper, and the terminal branches
 * of queryMakeResult and onDestroy stop them. On success the result can be parked in the pending*
 * fields until PayPopTriggerManager calls back, so navigation may happen later from a callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityCreationProgressWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import java.io.File

/**
 * 制作进度页面
 * 显示AI制作进度，包含返回按钮、稍后查看按钮和图片/视频显示区域
 *
 * 核心功能：轮询查询制作结果
 * 1. 获取requestId后，通过Handler定时轮询 queryMakeModule 接口
 * 2. 根据响应数据的状态判断：
 *    - 处理中：继续轮询
 *    - 成功：停止轮询并跳转结果页
 *    - 失败：停止轮询并显示失败信息
 */
class QWACreationProgressActivity : BaseActivity<ActivityCreationProgressWeibaoBinding>() {

    /**
     * Intent keys that onCreate reads into the fields below, plus the TYPE_* codes that
     * templateType is compared against in setupContent and mapped to a server type in
     * startModuleCreation.
     */
    companion object {
        // Intent参数说明（包含所有现有参数）
        const val EXTRA_PROCESSING_IMAGE_URL = "processing_image_url"
        const val EXTRA_LOCAL_IMAGE_PATH = "local_image_path"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_IS_USING_FACE_LIBRARY = "is_using_face_library"
        const val EXTRA_FACE_NUM = "face_num"
        const val EXTRA_FACE_ID = "face_id"  // 人脸库faceId
        const val EXTRA_MAKE_TIME = "make_time"  // 制作时间（秒）
        const val EXTRA_IMG_IDS = "img_ids"  // 图片ID列表
        const val EXTRA_TEMPLATE_COVER_URL = "template_cover_url"  // 模板封面图URL
        const val EXTRA_TEMPLATE_VIDEO_URL = "template_video_url"  // 模板视频URL
        const val EXTRA_RESULTCOVER_TIME = "resultcover_time"  // 结果封面等待时间
        const val EXTRA_TEMPLATE_POINTS = "template_points"  // 模板积分（大于0表示积分制作）
        const val EXTRA_IS_FREE_CREATED = "is_free_created"  // 观看激励视频获得的免费制作机会
        const val EXTRA_IS_FREE_TEMPLATE = "is_free_template"  // 免费模板标识（跳过所有会员相关流程）
        /**
         * A non-empty value under this key makes onCreate skip startModuleCreation entirely and
         * poll queryMakeModule with this id straight away.
         */
        const val EXTRA_MAKE_REQUEST_ID = "make_request_id"  // 预设的制作请求ID（跳过制作API，直接轮询）

        // 模板类型常量
        const val TYPE_VIDEO = 1
        /**
         * Only TYPE_MULTI_IMAGE is sent to the server as type 2; TYPE_VIDEO, TYPE_SINGLE_IMAGE and
         * any unknown value are all sent as type 1.
         */
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    private var TAG = "CreationProgressActivity"

    // Intent参数管理
    private var processingImageUrl: String = ""
    /**
     * Used only in the non-face-library branch of startModuleCreation, where it must name an
     * existing file or the page finishes.
     */
    private var localImagePath: String = ""  // 本地图片路径（玩法类型使用）
    /**
     * Defaults to TYPE_SINGLE_IMAGE when the extra is absent, so a missing type shows the cover
     * image and is sent as server type 1.
     */
    private var templateType: Int = TYPE_SINGLE_IMAGE
    private var templateId: String = ""
    private var templateTitle: String = ""
    private var isUsingFaceLibrary: Boolean = false
    private var faceNum: Long = 0L
    private var faceId: String = ""  // 人脸ID
    private var makeTime: Long = 0L  // 制作时间（秒）
    /**
     * When non-empty, this list takes priority over faceId in the face-library branch and is sent
     * as-is to makeModuleWithImgIds.
     */
    private var imgIds: LongArray = longArrayOf()  // 图片ID列表
    private var templateCoverUrl: String = ""  // 模板封面图URL
    private var templateVideoUrl: String = ""  // 模板视频URL
    /**
     * Not used on this page; navigateToResultPage passes it through unchanged to the result page.
     */
    private var resultcoverTime: Long = 0L  // 结果封面等待时间
    /**
     * A value above 0 makes handleMakeSuccess skip the pay popup, and navigateToResultPage sends
     * is_points_created=true.
     */
    private var templatePoints: Long = 0L  // 模板积分（大于0表示积分制作）
    private var isFreeTemplate: Boolean = false  // 免费模板标识（跳过所有会员相关流程）

    // 进度更新相关
    private var startTime: Long = 0
    /**
     * Kept so that stopProgressAnimation can remove the pending tick; it is replaced on each
     * startProgressAnimation call.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Progress ticks are posted here and polling ticks on queryHandler, so each can be cancelled
     * by its own runnable without affecting the other; both run on the main thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Stays within 0..99 while the animation runs; only setProgressComplete puts 100 on the bar,
     * and it does so without touching this field.
     */
    private var currentProgress: Int = 0


    // 背景音乐播放器
    private var backgroundMusicPlayer: MediaPlayer? = null

    // API调用相关
    private val publicRepository = PublicRepository()
    /**
     * Filled either from EXTRA_MAKE_REQUEST_ID or from the result field of a creation response;
     * while it is empty, startQueryingResult and queryMakeResult both return without doing
     * anything.
     */
    private var makeRequestId: String = ""  // 制作请求ID，用于轮询查询

    // 轮询查询相关
    private var queryRunnable: Runnable? = null
    /**
     * Each query response is delivered through runOnUiThread, so the ticks posted here and the
     * handling of responses both run on the main thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * onCreate overwrites this value with calculateQueryInterval(makeTime) before any polling
     * starts, so 10000 ms only applies if that step is skipped.
     */
    private var queryInterval: Long = 10000  // 查询间隔（10秒，默认值）
    /**
     * Read from the "free_creation_allowed" preference; when true, handleMakeSuccess skips the pay
     * popup, and the flag is forwarded to the result page.
     */
    private var isFreeCreated: Boolean = false
    /**
     * These three pending fields are always set together before triggerPayPop, read by
     * navigateToResultPageWithPendingData, and cleared together by clearPendingResultData.
     */
    private var pendingResultType: Int? = null
    private var pendingResult: SzkjMakeModuleRespAPPVO? = null
    private var pendingResultUrls: List<String>? = null
    /**
     * Set to true just before startActivity in navigateToResultPage.
     */
    private var hasNavigatedToResult: Boolean = false  // 标记是否已跳转到结果页面
    // 查询错误计数器，记录连续查询失败次数
    private var queryErrorCount = 0

    /**
     * Three errors in a row from queryMakeModule (not counting violation or no-face errors) end
     * the page; any processing, success or failed response resets the count to 0.
     */
    private val MAX_QUERY_ERROR_COUNT = 3  // 最大查询错误次数限制

    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationProgressWeibaoBinding {
        return ActivityCreationProgressWeibaoBinding.inflate(inflater)
    }

    /**
     * The order matters: every field has to be read before calculateQueryInterval, initView (which
     * reads makeTime) and setupContent run, and those in turn run before any network call starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 从Intent中获取所有参数
        processingImageUrl = intent.getStringExtra(EXTRA_PROCESSING_IMAGE_URL) ?: ""
        localImagePath = intent.getStringExtra(EXTRA_LOCAL_IMAGE_PATH) ?: ""
        templateType = intent.getIntExtra(EXTRA_TEMPLATE_TYPE, TYPE_SINGLE_IMAGE)
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: ""
        isUsingFaceLibrary = intent.getBooleanExtra(EXTRA_IS_USING_FACE_LIBRARY, false)
        faceNum = intent.getLongExtra(EXTRA_FACE_NUM, 0L)
        faceId = intent.getStringExtra(EXTRA_FACE_ID) ?: ""

        // 获取制作相关参数
        makeTime = intent.getLongExtra(EXTRA_MAKE_TIME, 0L)
        imgIds = intent.getLongArrayExtra(EXTRA_IMG_IDS) ?: longArrayOf()
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        templateVideoUrl = intent.getStringExtra(EXTRA_TEMPLATE_VIDEO_URL) ?: ""
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0L)
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0L)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)

        // 获取预设的requestId
        val presetRequestId = intent.getStringExtra(EXTRA_MAKE_REQUEST_ID) ?: ""
        // Only a non-empty preset replaces makeRequestId, and that choice decides the branch taken
        // at the end of onCreate.
        if (presetRequestId.isNotEmpty()) {
            makeRequestId = presetRequestId
            LogUtils.d(TAG, "检测到预设的requestId: $presetRequestId")
        }

        // 检测是否为观看激励视频免费制作
        isFreeCreated = SharedPreferencesManager.getInstance().getBoolean("free_creation_allowed", false)
        // The preference is only read here; it is reset to false by clearFreeCreationAllowedFlag
        // on close, on look-later and in onDestroy.
        if (isFreeCreated) {
            LogUtils.d(TAG, "检测到观看激励视频免费制作标记，将在制作完成后清除")
        }

        // 检测免费模板
        if (isFreeTemplate) {
            LogUtils.d(TAG, "检测到免费模板，将跳过所有会员相关流程")
        }

        // 页面曝光（加载中页面）
        UmengEventTracker.trackProcessPage(this, "making_page", templateId)

        // 优化轮询间隔计算（使用后端下发的制作时间）
        queryInterval = calculateQueryInterval(makeTime)
        // The worked examples for this interval are in calculateQueryInterval; the logs show it in
        // ms and in whole seconds, e.g. 15000 ms logs as 15.
        LogUtils.d(TAG, "制作时间: ${makeTime}秒，计算轮询间隔: ${queryInterval}毫秒")
        LogUtils.d(TAG, "轮询间隔详情: ${queryInterval / 1000}秒 (${queryInterval}毫秒)")

        // 记录制作时间信息
        if (makeTime > 0) {
            LogUtils.d(TAG, "使用后端下发的制作时间: ${makeTime}秒")
            LogUtils.d(TAG, "格式化显示: ${formatMakeTimeDisplay(makeTime)}")
        } else {
            LogUtils.w(TAG, "制作时间为0或未传递，使用默认值")
        }

        // setupContent calls showLoading, so the loading GIF stays visible until showProgressBar
        // or an error handler calls hideLoading.
        initView()
        setupContent()

        // 根据是否有预设的requestId决定行为
        if (makeRequestId.isNotEmpty()) {
            // 有预设的requestId，直接开始轮询（跳过模板制作API调用）
            LogUtils.d(TAG, "有预设的requestId: $makeRequestId，直接开始轮询")
            // In the preset-id path the progress bar starts at once, whereas the creation path
            // only shows it after a request id comes back from the server.
            showProgressBar()
            startQueryingResult()
        } else {
            // 没有requestId，正常调用制作API
            startModuleCreation()
        }

        // 在view初始化完成后设置手势控制
        binding.root.post {
            // Deferred with post so that it runs after onCreate returns; onWindowFocusChanged
            // applies it again each time the window regains focus.
            disableSystemBackGesture()
        }
    }

    /**
     * Both buttons reset the free-creation flag and call finish; polling and the progress
     * animation are then stopped by onDestroy, not here.
     */
    override fun initView() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // 上报返回点击事件
            UmengEventTracker.trackProcessClick(this, "making_page_close", templateId)
            // 清除免费制作标记
            clearFreeCreationAllowedFlag()
            // Closing here discards any job that is still running; the server request is not
            // cancelled by this page.
            finish()
        }



        // 稍后查看按钮
        ClickUtils.setOnClickListener(binding.tvLookLater) {
            LogUtils.d(TAG, "用户点击稍后查看，直接回到首页")
            // 清除免费制作标记
            clearFreeCreationAllowedFlag()
            // 直接回到首页
            finish()
        }

        // 设置稍后查看按钮的显示时机
        setupLookLaterButtonVisibility()
    }

    /**
     * 设置稍后查看按钮的显示时机
     * 制作时长低于1分钟时，在启动30秒后显示稍后查看按钮；否则立即显示
     */
    private fun setupLookLaterButtonVisibility() {
        // Example: makeTime=45 hides the button for 30 s and then shows it; makeTime=0 or 90 shows
        // it at once. hideProgressBar, handleMakeSuccess, handleMakeFailure and
        // checkAndHandleSystemError also force it visible, whatever the delay.
        LogUtils.d(TAG, "=== 设置稍后查看按钮显示时机 ===")
        LogUtils.d(TAG, "制作时长: ${makeTime}秒")
        
        // Both bounds are needed: 0 means that no time was supplied, and it falls into the
        // immediate branch.
        if (makeTime > 0 && makeTime < 60) {
            // 制作时长低于1分钟，等待半分钟后显示
            LogUtils.d(TAG, "制作时长低于1分钟，稍后查看按钮将在30秒后显示")
            binding.tvLookLater.visibility = View.GONE
            
            // 30秒后显示稍后查看按钮
            Handler(Looper.getMainLooper()).postDelayed({
                // The posted runnable is never cancelled, so this check stops it from touching the
                // views after the page has closed.
                if (!isFinishing && !isDestroyed) {
                    binding.tvLookLater.visibility = View.VISIBLE
                    LogUtils.d(TAG, "稍后查看按钮已显示（延迟30秒）")
                }
            }, 30000) // 30秒
        } else {
            // 制作时长不低于1分钟或未设置，立即显示
            LogUtils.d(TAG, "制作时长不低于1分钟或未设置，稍后查看按钮立即显示")
            binding.tvLookLater.visibility = View.VISIBLE
        }
        
        LogUtils.d(TAG, "=== 稍后查看按钮显示时机设置完成 ===")
    }

    /**
     * The video path is chosen only when both conditions hold; a video template with no video URL
     * falls back to the cover image.
     */
    private fun setupContent() {
        // 设置模板封面图作为初始展示内容
        LogUtils.d(TAG, "开始加载模板封面图")
        LogUtils.d(TAG, "模板封面图URL: $templateCoverUrl")

        // 显示Loading状态
        showLoading()

        // 视频类型且有视频URL则播放视频，否则显示模板封面图
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty()) {
            // setupVideoContent can itself fall back to setupImageContent if it throws or if
            // playback reports an error.
            LogUtils.d(TAG, "视频模板，开始播放视频: $templateVideoUrl")
            setupVideoContent()
        } else {
            // 图片类型：加载模板封面图
            LogUtils.d(TAG, "图片模板，加载模板封面图")
            setupImageContent()
        }
    }

    /**
     * 设置视频内容
     */
    private fun setupVideoContent() {
        // 隐藏ImageView，显示VideoView
        binding.ivProcessingImage.visibility = View.GONE
        // Exactly one of the two views is visible at a time; onResume, onPause and onDestroy check
        // videoPlayer visibility to decide whether to touch the player.
        binding.videoPlayer.visibility = View.VISIBLE

        try {
            // 检查是否为网络URL
            val isNetworkUrl = templateVideoUrl.startsWith("http://") || templateVideoUrl.startsWith("https://")
            LogUtils.d(TAG, "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")

            if (isNetworkUrl) {
                // 网络URL：使用setVideoURI
                binding.videoPlayer.setVideoURI(Uri.parse(templateVideoUrl))
                LogUtils.d(TAG, "设置网络视频URL: $templateVideoUrl")
            } else {
                // 本地文件：使用setVideoPath
                binding.videoPlayer.setVideoPath(templateVideoUrl)
                LogUtils.d(TAG, "设置本地视频路径: $templateVideoUrl")
            }

            // 视频准备完成后开始播放并设置循环
            binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                // 设置循环播放
                mediaPlayer.isLooping = true
                
                // 开始播放（包含视频声音）
                if (!isFinishing && !isDestroyed) {
                    // Playback starts only after preparation, and only if the page is still alive;
                    // isLooping is set on the player first.
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放（包含视频声音）")
                }
            }

            // 视频播放完成后重新开始播放（确保循环）
            binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                if (!isFinishing && !isDestroyed) {
                    // Restarts playback when it completes, as long as the page is still alive.
                    mediaPlayer.start()
                }
            }

            // 视频播放错误时显示模板封面图
            binding.videoPlayer.setOnErrorListener { _, what, extra ->
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                // Switching to the cover image hides the VideoView; returning true marks the error
                // as handled, so VideoView does not show its own error dialog or call the
                // completion listener.
                setupImageContent() // 降级到图片显示
                true
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "设置视频内容失败: ${e.message}")
            e.printStackTrace()
            // Any exception while setting the source or the listeners also falls back to the cover
            // image.
            setupImageContent() // 降级到图片显示
        }
    }

    /**
     * 设置图片内容
     */
    private fun setupImageContent() {
        // 隐藏VideoView，显示ImageView
        binding.videoPlayer.visibility = View.GONE
        // Can be called from onCreate, from the video error listener or from the catch above, and
        // it always hides the player first.
        binding.ivProcessingImage.visibility = View.VISIBLE

        // 使用模板封面图URL加载图片
        if (templateCoverUrl.isNotEmpty()) {
            LogUtils.d(TAG, "使用模板封面图URL加载图片")
            GlideUtil.load(this, templateCoverUrl, binding.ivProcessingImage)
        } else {
            LogUtils.w(TAG, "模板封面图URL为空，使用默认图片")
            GlideUtil.load(this, "", binding.ivProcessingImage)
        }
    }

    /**
     * Requires a non-empty templateId and processingImageUrl, even in the local-file branch, which
     * uploads localImagePath instead. If either is missing, it returns without finishing, leaving
     * the loading state on screen.
     */
    private fun startModuleCreation() {
        if (templateId.isEmpty()) {
            LogUtils.e(TAG, "模板ID为空，无法开始制作")
            return
        }

        if (processingImageUrl.isEmpty()) {
            LogUtils.e(TAG, "图片路径为空，无法开始制作")
            LogUtils.e(TAG, "请检查 PhotoSelectionActivity 是否正确传递了图片路径")
            return
        }

        // 使用templateId作为模块ID
        val moduleId = templateId.toLongOrNull() ?: 0L
        // moduleId is templateId parsed as a Long, so a non-numeric templateId is sent as 0.
        LogUtils.d(TAG, "=== 模板类型转换 ===")
        LogUtils.d(TAG, "客户端templateType: $templateType")
        // Example: templateType=2 gives serverType 2; templateType 1, 3 or any other value gives
        // serverType 1.
        val serverType = when (templateType) {
            TYPE_VIDEO -> {
                LogUtils.d(TAG, "视频模式 -> 服务器type: 1 (模板) - 修正：视频制作使用模板类型")
                1
            }  // 视频制作使用模板类型
            TYPE_MULTI_IMAGE -> {
                LogUtils.d(TAG, "多图模式 -> 服务器type: 2 (合集)")
                2
            }  // 多图使用合集类型
            TYPE_SINGLE_IMAGE -> {
                LogUtils.d(TAG, "单图模式 -> 服务器type: 1 (模板)")
                1
            }  // 单图使用模板类型
            else -> {
                LogUtils.d(TAG, "未知模式 -> 服务器type: 1 (默认模板)")
                1
            }     //默认值
        }

        LogUtils.d(TAG, "转换后服务器type: $serverType")
        LogUtils.d(TAG, "调用制作API，参数：moduleId=$moduleId, serverType=$serverType")
        LogUtils.d(TAG, "=== 模板类型转换结束 ===")

        LogUtils.d(TAG, "=== API选择逻辑 ===")
        LogUtils.d(TAG, "isUsingFaceLibrary: $isUsingFaceLibrary")
        LogUtils.d(TAG, "templateType: $templateType")
        LogUtils.d(TAG, "faceId: $faceId")
        LogUtils.d(TAG, "imgIds: ${imgIds.contentToString()}")

        // Branch choice: in face-library mode, imgIds is used if non-empty, otherwise faceId as a
        // one-element list, otherwise the page finishes. Outside face-library mode, the local file
        // is uploaded.
        if (isUsingFaceLibrary) {
            LogUtils.d(TAG, "✓ 检测到使用人脸库制作模式")
            LogUtils.d(TAG, "人脸ID: $faceId")
            LogUtils.d(TAG, "人脸ID数组: ${imgIds.contentToString()}")
            LogUtils.d(TAG, "人脸数量: $faceNum")
            LogUtils.d(TAG, "人脸图片URL: $processingImageUrl")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $serverType")

            // 使用人脸库制作模板API
            if (imgIds.isNotEmpty()) {
                LogUtils.d(TAG, "使用人脸ID数组制作")
                // The LongArray is turned into a List because makeModuleWithImgIds takes a list.
                val imgIdList = imgIds.toList()
                LogUtils.d(TAG, "人脸ID列表: $imgIdList")

                // All UI work in these callbacks is wrapped in runOnUiThread, so it runs on the
                // main thread whichever thread the repository calls back on.
                publicRepository.makeModuleWithImgIds(moduleId, serverType, imgIdList, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "人脸库模板制作API调用成功")
                        LogUtils.d(TAG, "返回数据: $data")

                        // 获取制作请求ID，用于后续轮询查询
                        val requestId = data?.result ?: ""
                        // The result field of the creation response carries the request id; if it
                        // is empty, the page cannot poll, so it shows a toast and finishes.
                        if (requestId.isNotEmpty()) {
                            makeRequestId = requestId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            // 更新进度显示
                            runOnUiThread {
                                // Polling starts only after the request id has been stored above,
                                // because startQueryingResult returns early while makeRequestId is
                                // empty.
                                updateCreationProgress("制作请求已提交，正在处理中...")
                                showProgressBar()  // 显示进度条
                                // 开始轮询查询结果
                                startQueryingResult()
                            }
                        } else {
                            LogUtils.w(TAG, "未能获取到制作请求ID")
                            runOnUiThread {
                                ToastUtil.show(this@QWACreationProgressActivity, "未能获取到制作请求ID")
                                finish()
                            }
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "人脸库模板制作API调用失败: code=$code, errorMsg=$errorMsg")
                        // 隐藏Loading状态并显示错误信息
                        runOnUiThread {
                            // Errors end the loading state before any dialog or toast is shown.
                            if (!isFinishing && !isDestroyed) {
                                hideLoading()
                            }

                            // 检查并处理1008007004错误（最高优先级）
                            if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                // The violation handler shows its own dialog, whose buttons finish
                                // the page, so this branch skips the toast and the finish below.
                                return@runOnUiThread
                            }

                            // Every remaining error shows a toast and then finishes. When code
                            // equals NO_FACE_DETECTED, || short-circuits, so
                            // checkAndHandleNoFaceError and its dialog are skipped.
                            // checkAndHandleSystemError only runs for its side effects, since all
                            // three branches finish.
                            ToastUtil.show(this@QWACreationProgressActivity, errorMsg)

                            // 检查并处理人脸识别错误
                            if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED || checkAndHandleNoFaceError(errorMsg)) {
                                finish()
                            } else if (checkAndHandleSystemError(errorMsg)) {
                                finish()
                            } else {
                                finish()
                            }
                        }
                    }
                })
            } else if (faceId.isNotEmpty()) {
                LogUtils.d(TAG, "使用单个faceId制作")
                LogUtils.d(TAG, "faceId: $faceId")

                // A faceId that is not numeric skips the request and finishes the page.
                val faceIdLong = faceId.toLongOrNull()
                if (faceIdLong != null) {
                    val imgIdList = listOf(faceIdLong)
                    LogUtils.d(TAG, "转换后的人脸ID列表: $imgIdList")

                    try {
                        publicRepository.makeModuleWithImgIds(moduleId, serverType, imgIdList, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                                LogUtils.d(TAG, "人脸库模板制作API调用成功（单个faceId）")
                                LogUtils.d(TAG, "返回数据: $data")

                                // 获取制作请求ID，用于后续轮询查询
                                val requestId = data?.result ?: ""
                                if (requestId.isNotEmpty()) {
                                    // Same hand-off as in the imgIds branch: the id is stored
                                    // before polling starts on the main thread.
                                    makeRequestId = requestId
                                    LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                                    // 更新进度显示
                                    runOnUiThread {
                                        updateCreationProgress("制作请求已提交，正在处理中...")
                                        showProgressBar()  // 显示进度条
                                        // 开始轮询查询结果
                                        startQueryingResult()
                                    }
                                } else {
                                    LogUtils.w(TAG, "未能获取到制作请求ID")
                                    runOnUiThread {
                                        // An empty request id here finishes the page without a
                                        // toast.
                                        finish()
                                    }
                                }
                            }

                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e(TAG, "人脸库模板制作API调用失败（单个faceId）: code=$code, errorMsg=$errorMsg")
                                // 隐藏Loading状态并显示错误信息
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed) {
                                        // Same error order as the imgIds branch: hide loading,
                                        // then violation, then no-face, then system error.
                                        hideLoading()
                                    }

                                    // 检查并处理1008007004错误（最高优先级）
                                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                        return@runOnUiThread
                                    }

                                    ToastUtil.show(this@QWACreationProgressActivity, errorMsg)

                                    // 检查并处理人脸识别错误
                                    if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED || checkAndHandleNoFaceError(errorMsg)) {
                                        ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                                        finish()
                                    } else if (checkAndHandleSystemError(errorMsg)) {
                                        // 系统错误
                                        ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                                        finish()
                                    } else {
                                        // 其他错误
                                        ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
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
                LogUtils.e(TAG, "人脸库制作模式但没有人脸ID")
                finish()
            }
        } else {
            LogUtils.d(TAG, "✗ 检测到使用本地图片文件制作模式（玩法类型）")
            LogUtils.d(TAG, "图片URL: $processingImageUrl")
            LogUtils.d(TAG, "本地图片路径: $localImagePath")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $serverType")

            // 检查本地图片路径是否可用
            if (localImagePath.isEmpty()) {
                // The upload branch needs a local file; processingImageUrl alone is not enough
                // here.
                LogUtils.e(TAG, "本地图片路径为空，无法开始制作")
                ToastUtil.show(this, "本地图片路径为空，无法开始制作")
                finish()
                return
            }

            // 检查图片文件是否存在
            val imageFile = File(localImagePath)
            // Only the file's existence is checked here; any read or upload failure arrives
            // through onError.
            if (!imageFile.exists()) {
                LogUtils.e(TAG, "本地图片文件不存在: $localImagePath")
                ToastUtil.show(this, "本地图片文件不存在，无法开始制作")
                finish()
                return
            }

            LogUtils.d(TAG, "本地图片文件存在，大小: ${imageFile.length()} bytes")

            // 使用文件上传模板制作API
            LogUtils.d(TAG, "=== 调用makeFileModule接口 ===")
            LogUtils.d(TAG, "moduleId: $moduleId")
            LogUtils.d(TAG, "serverType: $serverType")
            LogUtils.d(TAG, "text: \"\" (空字符串)")
            LogUtils.d(TAG, "localImagePath: $localImagePath")
            LogUtils.d(TAG, "=== makeFileModule接口参数 ===")

            // The text argument is always an empty string, and the image is sent as the file at
            // localImagePath.
            publicRepository.makeFileModule(moduleId, serverType, "", localImagePath, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d(TAG, "文件上传模板制作API调用成功")
                    LogUtils.d(TAG, "返回数据: $data")

                    // 获取制作请求ID，用于后续轮询查询
                    val requestId = data?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        // Same hand-off as the face-library branches: store the id, then show the
                        // progress bar and start polling on the main thread.
                        makeRequestId = requestId
                        LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                        // 更新进度显示
                        runOnUiThread {
                            updateCreationProgress("制作请求已提交，正在处理中...")
                            showProgressBar()  // 显示进度条
                            // 开始轮询查询结果
                            startQueryingResult()
                        }
                    } else {
                        LogUtils.w(TAG, "未能获取到制作请求ID")
                        runOnUiThread {
                            ToastUtil.show(this@QWACreationProgressActivity, "制作请求失败，请稍后重试")
                            finish()
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e(TAG, "文件上传模板制作API调用失败: code=$code, errorMsg=$errorMsg")
                    // 隐藏Loading状态并显示错误信息
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            hideLoading()
                        }

                        // 检查并处理1008007004错误（最高优先级）
                        if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                            // A violation is handled first, and its dialog takes over closing the
                            // page.
                            return@runOnUiThread
                        }

                        // 检查并处理人脸识别错误
                        if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                            // The order differs from the face-library branches: a message match
                            // with any other code shows the no-face dialog and the raw message. An
                            // exact NO_FACE_DETECTED code shows only a prefixed toast, with no
                            // dialog, because checkAndHandleNoFaceError is not called for it.
                            ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                            finish()
                        } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                            ToastUtil.show(this@QWACreationProgressActivity, "制作请求失败: $errorMsg")
                            finish()
                        } else if (checkAndHandleSystemError(errorMsg)) {
                            // 系统错误
                            ToastUtil.show(this@QWACreationProgressActivity, "系统错误，请稍后重试")
                            // System and file errors (see checkAndHandleSystemError) replace the
                            // server message with a generic toast before finishing.
                            finish()
                        } else {
                            // 其他错误
                            ToastUtil.show(this@QWACreationProgressActivity, "制作请求失败: $errorMsg")
                            finish()
                        }
                    }
                }
            })
        }

        // Logged as soon as the request has been issued; the success or error callbacks arrive
        // later.
        LogUtils.d(TAG, "=== 模板制作API调用完成 ===")
    }

    /**
     * Only writes a log line; the progress text the user sees comes from tvProgressInfo and
     * tvProgressText.
     */
    private fun updateCreationProgress(message: String) {
        LogUtils.d(TAG, "更新制作进度: $message")
    }

    /**
     * 显示Loading状态
     * 显示GIF动画，隐藏进度条
     */
    private fun showLoading() {
        // The loading view and the progress view are never shown together; showLoading hides the
        // progress container.
        LogUtils.d(TAG, "显示Loading")
        binding.loadingContainer.visibility = View.VISIBLE
        binding.progressContainer.visibility = View.GONE

        // 加载GIF动画
        LogUtils.d(TAG, "开始加载GIF动画: gif_loading2")
        GlideUtil.loadGif(this, R.drawable.placeholder_weibao, binding.ivLoading)
    }

    /**
     * 隐藏Loading状态
     * 停止GIF动画
     */
    private fun hideLoading() {
        // Only the loading container is hidden; the progress container is left as it is.
        LogUtils.d(TAG, "隐藏Loading")
        binding.loadingContainer.visibility = View.GONE

        // 安全地停止GIF动画
        if (!isFinishing && !isDestroyed) {
            // The Glide request is cleared only while the activity is alive.
            GlideUtil.clear(binding.ivLoading)
        }
    }

    /**
     * 显示制作进度条
     */
    private fun showProgressBar() {
        // Calling this again restarts the bar from 0, because startTime is reset and elapsed
        // seconds are measured from it.
        LogUtils.d(TAG, "显示制作进度条")
        // 显示进度条前先隐藏Loading状态
        if (!isFinishing && !isDestroyed) {
            hideLoading()
        }
        binding.progressContainer.visibility = View.VISIBLE
        binding.progressBar.progress = 0
        currentProgress = 0
        startTime = System.currentTimeMillis()

        // 同步更新制作进度文案
        val formattedTime = formatMakeTimeDisplay(makeTime)
        // Example: makeTime=45 gives "作品正在生成，预计需要45秒"; makeTime=0 gives the one-minute default
        // text.
        binding.tvProgressInfo.text = "作品正在生成，${formattedTime}"

        // 开始进度条动画
        startProgressAnimation()
    }

    /**
     * 隐藏制作进度条
     */
    private fun hideProgressBar() {
        // Used on failure paths; it stops the tick loop and always reveals the look-later button.
        LogUtils.d(TAG, "隐藏制作进度条")
        binding.progressContainer.visibility = View.GONE
        stopProgressAnimation()

        // 进度条隐藏时显示稍后查看按钮
        binding.tvLookLater.visibility = View.VISIBLE
    }

    /**
     * 开始轮询查询制作结果
     */
    private fun startQueryingResult() {
        // Example: with makeTime=45 the interval is 15000 ms, so queries go out at 0 s, 15 s, 30 s
        // and so on, until a terminal status or an error stops them.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // 重置错误计数
        queryErrorCount = 0

        // Every new polling run starts with a zero error count.
        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId")
        LogUtils.d(TAG, "轮询间隔: ${queryInterval}毫秒 (${queryInterval / 1000}秒)")

        // 创建轮询任务
        queryRunnable = object : Runnable {
            // Each tick sends a query and then schedules itself again, so a new query goes out
            // every interval whether or not the previous one has answered.
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行一次查询，然后开始定时轮询
        queryMakeResult()
        // The first query runs right away; the runnable then takes over from one interval later.
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * 停止轮询查询
     */
    private fun stopQueryingResult() {
        // Removing the callbacks cancels future ticks only; a query already in flight still calls
        // back, which is why the responses check isFinishing and isDestroyed.
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let { queryHandler.removeCallbacks(it) }
        queryRunnable = null
    }

    /**
     * 查询制作结果
     * 根据响应数据的状态进行判断：
     * - 处理中：继续轮询
     * - 成功：停止轮询并处理结果
     * - 失败：停止轮询并显示失败信息
     */
    private fun queryMakeResult() {
        // Reached from startQueryingResult and from each tick; it does nothing while there is no
        // request id.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }

        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")

        // The handling in this callback relies on isProcessing, isSuccess and isFailed, which are
        // tested in that order.
        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                // A null body is only logged; it neither counts as an error nor stops polling.
                data?.let { result ->
                    LogUtils.d(TAG, "制作状态: ${result.status}")
                    LogUtils.d(TAG, "制作结果: ${result.result}")
                    LogUtils.d(TAG, "结果列表: ${result.resultList}")

                    runOnUiThread {
                        // A response that arrives after the page has closed is dropped here.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        when {
                            // Checked in order, so a result that reports more than one state is
                            // treated as the first that matches.
                            result.isProcessing() -> {
                                // 制作中，继续轮询
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // 成功查询到数据，重置错误计数
                                queryErrorCount = 0
                                // A processing response counts as a good response and clears any
                                // earlier consecutive errors.
                                updateCreationProgress("制作处理中，请稍候...")
                            }
                            result.isSuccess() -> {
                                // 制作成功，停止轮询并处理结果
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                // Polling is stopped before the result is handled, so that no
                                // further tick can navigate or show a popup a second time.
                                stopQueryingResult()
                                // 重置错误计数
                                queryErrorCount = 0
                                // 设置进度条为满值并停止动画
                                setProgressComplete()
                                // 处理成功结果
                                handleMakeSuccess(result)
                            }
                            result.isFailed() -> {
                                // 制作失败，停止轮询并显示失败信息
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                // On failure the bar is hidden and handleMakeFailure closes the
                                // page after 2 s.
                                stopQueryingResult()
                                // 重置错误计数
                                queryErrorCount = 0
                                hideProgressBar()
                                handleMakeFailure("制作失败")
                            }
                            else -> {
                                // 未知状态，继续轮询
                                LogUtils.w(TAG, "未知制作状态: ${result.status}")
                                // An unknown status keeps polling and leaves the error counter as
                                // it is.
                                updateCreationProgress("制作状态未知，继续等待...")
                            }
                        }
                    }
                } ?: run {
                    LogUtils.w(TAG, "查询结果为空")
                }
            }

            // Transport and server errors from the query land here; the Log lines record which of
            // the substring checks used below would match.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                // 添加详细的错误日志，帮助调试
                LogUtils.d(TAG, "错误代码: $code")
                LogUtils.d(TAG, "错误消息长度: ${errorMsg.length}")
                LogUtils.d(TAG, "错误消息包含'1008007001': ${errorMsg.contains("1008007001")}")
                LogUtils.d(TAG, "错误消息包含'1008007004': ${errorMsg.contains("1008007004")}")
                LogUtils.d(TAG, "错误消息包含'未检测到人脸': ${errorMsg.contains("未检测到人脸")}")
                LogUtils.d(TAG, "错误消息包含'照片未检测到人脸': ${errorMsg.contains("照片未检测到人脸")}")
                LogUtils.d(TAG, "错误消息包含'违规': ${errorMsg.contains("违规")}")
                
                // The violation check always comes first, so a violation error never counts toward
                // MAX_QUERY_ERROR_COUNT.
                runOnUiThread {
                    // 检查并处理1008007004错误（最高优先级）
                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                        // checkAndHandlePhotoViolationError already stops polling; this branch
                        // also hides the bar, and the dialog buttons finish the page.
                        stopQueryingResult()
                        hideProgressBar()
                        return@runOnUiThread
                    }

                    // 先检查是否是1008007001错误，任何轮询阶段检测到都立即处理
                    if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED || checkAndHandleNoFaceError(errorMsg)) {
                        // A no-face error ends polling at once, at any stage; finish is called
                        // first, and the toast still shows because it uses the activity as
                        // context.
                        stopQueryingResult()
                        hideProgressBar()
                        finish()
                        ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                    } else {
                        // 增加错误计数
                        queryErrorCount++
                        LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")

                        // 检查是否超过最大错误次数限制
                        if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                            // Example: error, error, error gives counts 1, 2, 3, and the third one
                            // stops polling; error, processing, error only reaches 1, because the
                            // processing response resets the count.
                            LogUtils.e(TAG, "查询错误次数超过限制，停止轮询并退出界面")
                            stopQueryingResult()
                            hideProgressBar()
                            // 恢复系统手势（因为我们要退出界面）
                            enableSystemBackGesture()
                            // 显示错误信息
                            ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                            // 延迟1秒后退出界面，让用户看到错误提示
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The exit is delayed by 1 s so that the toast is visible, and it
                                // is skipped if the page has already closed.
                                if (!isFinishing && !isDestroyed) {
                                    LogUtils.d(TAG, "查询错误过多，退出制作界面")
                                    finish()
                                }
                            }, 1000)
                        } else {
                            // 继续轮询
                            LogUtils.d(TAG, "错误次数未超过限制，继续轮询")
                            // Below the limit every error is still shown as a toast, and the next
                            // scheduled tick retries.
                            ToastUtil.show(this@QWACreationProgressActivity, errorMsg)
                        }
                    }
                }
            }
        })
    }

    /**
     * 处理制作成功结果
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        // Navigation is decided in this order: points template, free template, reward-video free
        // creation, viewType 0; each of these goes straight to the result page. Otherwise the
        // result is parked and the pay popup decides.
        LogUtils.d(TAG, "处理制作成功结果")

        // 恢复手势控制
        enableSystemBackGesture()

        // 显示稍后查看按钮，让用户可以选择稍后查看
        binding.tvLookLater.visibility = View.VISIBLE

        // 显示成功提示
        ToastUtil.show(this, "制作完成！")

        // 更新进度显示
        updateCreationProgress("制作完成！")

        // 结果类型使用模板类型
        val resultType = templateType
        // The result page receives the template type, not a type taken from the response.
        LogUtils.d(TAG, "跳转到结果页面，类型: $resultType")
        LogUtils.d(TAG, "模板标题: $templateTitle")

        // 准备结果数据
        LogUtils.d(TAG, "制作结果: ${result.result}")
        LogUtils.d(TAG, "结果列表: ${result.resultList}")

        // 确保有结果数据传递
        val resultUrls = mutableListOf<String>()
        // Example: result="a" with resultList=["b","c"] gives ["a","b","c"]; null or empty parts
        // are skipped, and duplicates are kept.
        if (!result.result.isNullOrEmpty()) {
            resultUrls.add(result.result)
        }
        if (!result.resultList.isNullOrEmpty()) {
            resultUrls.addAll(result.resultList)
        }

        LogUtils.d(TAG, "最终结果URL列表: $resultUrls")

        // 检查模板是否属于积分类模板
        if (templatePoints > 0) {
            // 积分类模板：直接跳转到结果页
            LogUtils.d(TAG, "积分类模板（需要积分: $templatePoints），跳过付费弹窗，直接跳转到结果页")
            // Points templates never reach the pay popup.
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 免费模板：跳过所有会员相关流程
        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，跳过付费弹窗，直接跳转到结果页")
            // Free templates skip the pay popup in the same way.
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 检查是否为观看激励视频获得的免费制作机会
        if (isFreeCreated) {
            LogUtils.d(TAG, "观看激励视频免费制作的模板，跳过付费弹窗，直接跳转到结果页")
            // A reward-video free creation also goes straight to the result page.
            navigateToResultPage(resultType, result, resultUrls)
            return
        }

        // 检查审核模式（viewType=0）
        if (PayPopManager.getInstance().viewType == 0) {
            // A viewType of 0 on PayPopManager's instance also skips the popup.
            LogUtils.d(TAG, "审核模式（viewType=0），跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            return
        }
        
        // 会员支付流程：使用 PayPopTriggerManager 统一处理
        // 使用临时变量保存结果数据，关闭弹窗后再跳转
        pendingResultType = resultType
        // The result is stored in fields because the navigation now happens inside a
        // PayPopTriggerManager callback, not on this call stack.
        pendingResult = result
        pendingResultUrls = resultUrls
        
        // Two callbacks can lead to navigation. In each, necessarily == 1 clears the parked data
        // and stays on this page with the bar at 100, while any other value, or a null vo,
        // navigates. navigateToResultPageWithPendingData clears the data, so only the first call
        // navigates.
        PayPopTriggerManager.triggerPayPop(
            context = this,
            triggerType = "after", // 结果加载页（制作完成后）
            onConfigLoaded = { vo ->
                if (vo != null) {
                    LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                    
                    // 硬卡模式：不继续制作流程
                    if (vo.necessarily == 1) {
                        LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                        // 清除临时数据
                        clearPendingResultData()
                    } else {
                        LogUtils.d(TAG, "非硬卡模式，继续制作流程")
                        // 使用临时变量中的数据跳转到结果页
                        navigateToResultPageWithPendingData()
                    }
                } else {
                    LogUtils.d(TAG, "无需显示付费弹窗，继续跳转到结果页面")
                    // 使用临时变量中的数据跳转到结果页
                    navigateToResultPageWithPendingData()
                }
            },
            showRetentionDialog = false,
            onRetentionDialogClosed = { vo ->
                // 挽留弹窗关闭：硬卡则不继续，否则跳转到结果页
                LogUtils.d(TAG, "挽留弹窗关闭，检查硬卡并跳转到结果页")
                if (vo != null && vo.necessarily == 1) {
                    // 硬卡模式，不继续制作流程
                    LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                    // With necessarily == 1 nothing navigates, and the page stays open until the
                    // user leaves it.
                    clearPendingResultData()
                } else {
                    // 非硬卡模式或无配置，继续跳转到结果页
                    LogUtils.d(TAG, "非硬卡模式或无配置，继续跳转到结果页")
                    // A null vo is treated like a non-blocking configuration and continues to the
                    // result page.
                    navigateToResultPageWithPendingData()
                }
            }
        )
    }

    /**
     * 使用临时变量中的数据跳转到结果页
     */
    private fun navigateToResultPageWithPendingData() {
        // All three pending fields must be non-null; after one successful navigation they are
        // cleared, so a later call only logs the error lines.
        val resultType = pendingResultType
        val result = pendingResult
        val resultUrls = pendingResultUrls
        
        if (resultType != null && result != null && resultUrls != null) {
            LogUtils.d(TAG, "使用保存的结果数据跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
            // 清除临时数据
            clearPendingResultData()
        } else {
            LogUtils.e(TAG, "保存的结果数据不完整，无法跳转到结果页")
            LogUtils.e(TAG, "resultType: $resultType, result: $result, resultUrls: $resultUrls")
        }
    }
    
    /**
     * 清除临时保存的结果数据
     */
    private fun clearPendingResultData() {
        // Dropping the references means that a later PayPopTriggerManager callback cannot
        // navigate.
        pendingResultType = null
        pendingResult = null
        pendingResultUrls = null
    }

    /**
     * 跳转到结果页面
     */
    private fun navigateToResultPage(resultType: Int, result: SzkjMakeModuleRespAPPVO, resultUrls: List<String>) {
        // Every path to the result page goes through here; it starts the result activity and then
        // finishes this one.
        LogUtils.d(TAG, "跳转到结果页面")

        // 判断是否为积分制作：模板积分大于0表示积分制作
        val isPointsCreated = templatePoints > 0
        // is_points_created is derived from templatePoints, not from the server response.
        LogUtils.d(TAG, "模板积分: $templatePoints, 是否为积分制作: $isPointsCreated")

        // The keys are string literals that QWACreationResultActivity must read under the same
        // names. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing result activity
        // in the task, instead of stacking a second copy.
        val intent = Intent(this, QWACreationResultActivity::class.java).apply {
            putExtra("result_type", resultType)
            // result_id repeats result.result, which is also the first entry of result_images when
            // it is non-empty.
            putExtra("result_id", result.result ?: "")
            putExtra("result_title", templateTitle)
            putStringArrayListExtra("result_images", ArrayList(resultUrls))
            putExtra("EXTRA_RESULTCOVER_TIME", resultcoverTime)
            putExtra("is_points_created", isPointsCreated)  // 积分制作标识
            putExtra("is_free_created", isFreeCreated)  // 传递观看激励视频免费制作标记
            putExtra("is_free_template", isFreeTemplate)  // 传递免费模板标记
            // 使用FLAG_ACTIVITY_CLEAR_TOP清除中间的Activity
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // 标记已成功跳转到结果页面
        hasNavigatedToResult = true
        // finish below triggers onDestroy, which also writes false to the free-creation
        // preference.
        LogUtils.d(TAG, "已标记成功跳转到结果页面，标记清除将由 CreationResultActivity 处理")

        // The result page is started before this page finishes.
        startActivity(intent)
        finish()
    }

    /**
     * 处理制作失败
     */
    private fun handleMakeFailure(errorMsg: String) {
        // The only caller in this class, the failed-status branch of queryMakeResult, passes the
        // fixed text "制作失败"; polling has already been stopped there before this runs.
        LogUtils.e(TAG, "处理制作失败: $errorMsg")
        // 制作失败弹窗曝光
        UmengEventTracker.trackProcessPage(this, "pop_making_error", templateId)
        // 恢复手势控制（因为我们要退出界面）
        enableSystemBackGesture()

        // 显示稍后查看按钮，让用户可以选择稍后查看
        binding.tvLookLater.visibility = View.VISIBLE

        // 显示错误提示
        ToastUtil.show(this, "制作失败: $errorMsg")

        // 更新进度显示
        updateCreationProgress("制作失败: $errorMsg")

        // 延迟2秒后退出界面，让用户看到错误信息
        Handler(Looper.getMainLooper()).postDelayed({
            // The 2 s delay lets the toast show; the check skips finish if the user has already
            // left the page.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "制作失败，退出制作界面")
                finish()
            }
        }, 2000)
    }

    /**
     * 检查并处理1008007004错误
     * @param code 错误代码
     * @param errorMsg 错误消息
     * @return 如果是1008007004错误，返回true；否则返回false
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查错误代码或错误消息中是否包含1008007004
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Matches when the code equals IMAGE_VIOLATION or the message contains the listed
            // substrings, so any message containing "违规" is enough. When it matches, it stops
            // polling and the animation, restores gestures and shows a dialog, which makes callers
            // treat the error as fully handled.
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")

            // 隐藏Loading状态
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }

            // 停止轮询和相关动画
            stopQueryingResult()
            // Polling and the animation are stopped here, so callers that return early need no
            // cleanup of their own.
            stopProgressAnimation()

            // 恢复系统手势控制（因为我们要退出界面）
            enableSystemBackGesture()

            // 显示专用的错误弹窗
            ErrorDialog.show(
                this,
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
                "您所选择的照片涉嫌违规，请重新选择一张后重试",
                object : ErrorDialog.OnErrorDialogClickListener {
                    // All three dialog buttons only finish the page; none of them reopens a picker
                    // or the camera here.
                    override fun onCloseClick() {
                        // 用户点击关闭按钮，退出界面
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        finish()
                    }

                    override fun onMainActionClick() {
                        // 用户点击"重新选择"按钮，退出界面
                        LogUtils.d(TAG, "用户点击了'重新选择'按钮")
                        finish()
                    }

                    override fun onSecondaryActionClick() {
                        // 用户点击"去拍照"按钮，退出界面
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        finish()
                    }
                }
            )

            return true
        }
        return false
    }

    /**
     * 检查并处理人脸识别错误
     * @param errorMsg 错误消息
     * @return 如果是人脸识别错误，返回true；否则返回false
     */
    private fun checkAndHandleNoFaceError(errorMsg: String): Boolean {
        // 检查错误消息中是否包含1008007001错误码或"未检测到人脸"相关信息
        if (errorMsg.contains("1008007001") ||
            errorMsg.contains("未检测到人脸") ||
            errorMsg.contains("照片未检测到人脸")) {

            // Matches on substrings only; code values are compared by the callers. It hides
            // loading and shows a dialog, but does not stop polling itself.
            LogUtils.d(TAG, "检测到未检测到人脸错误，显示专用错误弹窗")

            // 隐藏Loading状态
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }

            // 使用ErrorDialogUtils显示人脸识别错误弹窗
            ErrorDialogUtils.showNoFaceDetectedError(
                this,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        // 用户点击关闭按钮，关闭弹窗并退出界面
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // Each button restores gestures before finishing, because the dialog is
                        // the only way out of this page in this path.
                        enableSystemBackGesture()  // 恢复系统手势控制
                        finish()
                    }

                    override fun onMainActionClick() {
                        // 用户点击"去拍照"按钮，退出界面
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        enableSystemBackGesture()  // 恢复系统手势控制
                        finish()
                    }

                    override fun onSecondaryActionClick() {
                        // 用户点击"相册选择"按钮，退出界面
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        enableSystemBackGesture()  // 恢复系统手势控制
                        finish()
                    }
                }
            )

            return true
        }
        return false
    }

    /**
     * 检查并处理系统错误或文件错误
     * @param errorMsg 错误消息
     * @return 如果是系统错误或文件错误，返回true；否则返回false
     */
    private fun checkAndHandleSystemError(errorMsg: String): Boolean {
        // 检查错误消息中是否包含系统错误相关信息
        if (errorMsg.contains("系统错误") ||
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
            errorMsg.contains("网络连接失败") ||
            errorMsg.contains("服务器连接失败")) {

            // These are plain substring checks, so "500" matches anywhere in the message, for
            // example in "1500 bytes". When one matches, it stops polling and the animation and
            // shows the look-later button, but leaves the page open; the callers decide whether to
            // finish.
            LogUtils.e(TAG, "检测到系统错误或文件错误: $errorMsg")

            // 停止轮询和相关动画
            stopQueryingResult()
            // The progress bar keeps its last value, because only the tick loop is stopped.
            stopProgressAnimation()

            // 显示稍后查看按钮，让用户可以选择稍后查看
            binding.tvLookLater.visibility = View.VISIBLE

            return true
        }
        return false
    }

    /**
     * 开始进度条动画
     * 只在0-99%之间变化，100%由轮询完成后触发
     */
    private fun startProgressAnimation() {
        // Example: makeTime=120 gives 25% at 30 s and 98% at 118 s, and reaches the 99 cap at 119
        // s; makeTime=0 measures against 60 s.
        val expectedTimeSeconds = if (makeTime > 0) makeTime else 60L // 使用后端下发的制作时间，默认60秒
        LogUtils.d(TAG, "开始进度条动画，制作时间: ${makeTime}秒")

        progressRunnable = object : Runnable {
            override fun run() {
                // Whole seconds since showProgressBar set startTime, truncated by integer
                // division.
                val elapsedTime = (System.currentTimeMillis() - startTime) / 1000
                
                // 防止除零错误
                val safeExpectedTime = if (expectedTimeSeconds > 0) expectedTimeSeconds else 60L
                
                // 计算进度：时间进度可以达到99%，但不能超过
                val timeProgress = if (safeExpectedTime > 0) {
                    ((elapsedTime.toFloat() / safeExpectedTime) * 100).toInt()
                } else {
                    0
                }
                
                // 使用时间进度作为主要进度，但不超过99%
                currentProgress = timeProgress.coerceAtMost(99)

                // The bar and its label update once per tick, from the capped value.
                binding.progressBar.progress = currentProgress
                binding.tvProgressText.text = "制作中..." + currentProgress.toString() + "%"
                
                // 更新剩余时间提示
                val remainingTime = (safeExpectedTime - elapsedTime).coerceAtLeast(0L)
                // This message is only logged; nothing on screen shows it.
                val remainingMessage = if (remainingTime <= 0) {
                    "即将完成"
                } else if (remainingTime < 60) {
                    "剩余${remainingTime}秒"
                } else {
                    // Example: 61 s remaining gives (61+59)/60 = 2 minutes; 120 s gives 2 minutes.
                    val remainingMinutes = (remainingTime + 59) / 60  // 向上取整到分钟
                    "剩余${remainingMinutes}分钟"
                }
                
                LogUtils.d(TAG, "进度更新: $currentProgress%, 剩余时间: $remainingMessage")

                // 只有在进度小于99%时才继续更新，100%由完成事件触发
                if (currentProgress < 99) {
                    // Once the value reaches 99 the loop stops rescheduling itself, and the bar
                    // holds at 99 until setProgressComplete or a failure path acts.
                    progressHandler.postDelayed(this, 1000)
                }
                // 进度达到99%时停止更新，等待实际完成事件设置100%
            }
        }
        // The first tick runs on the next main-loop pass; after that, ticks come every 1000 ms.
        progressRunnable?.let { progressHandler.post(it) }
    }

    /**
     * 停止进度条动画
     */
    private fun stopProgressAnimation() {
        LogUtils.d(TAG, "停止进度条动画")
        // Removing the callbacks is enough to end the loop, because each tick only reschedules
        // itself when it runs.
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * 设置进度条为完成状态
     */
    private fun setProgressComplete() {
        LogUtils.d(TAG, "设置进度条为完成状态")
        // Only the success branch of queryMakeResult calls this, after polling has been stopped.
        binding.progressBar.progress = 100
        binding.tvProgressText.text = "制作完成...100%"
        stopProgressAnimation()
    }

    /**
     * 格式化制作时间显示
     * @param seconds 制作时间（秒）
     * @return 格式化后的时间字符串
     */
    private fun formatMakeTimeDisplay(seconds: Long): String {
        // Examples: 0 gives the one-minute default, 45 gives 45 seconds, 60 gives 1 minute and 61
        // gives 2 minutes (rounded up).
        return when {
            seconds <= 0 -> "预计需要1分钟"  // 默认提示
            seconds < 60 -> "预计需要${seconds}秒"
            else -> {
                val minutes = (seconds + 59) / 60  // 向上取整到分钟
                "预计需要${minutes}分钟"
            }
        }
    }

    /**
     * 计算轮询间隔
     * 根据后端下发的制作时间计算轮询间隔
     * @param makeTimeSeconds 制作时间（秒）
     * @return 轮询间隔（毫秒）
     */
    private fun calculateQueryInterval(makeTimeSeconds: Long): Long {
        // Examples: 0 gives 10000 ms, 10 gives 5000 ms, 15 gives 15/3 = 5, so 5000 ms, 20 gives
        // 20/3 = 6, so 6000 ms (integer division), 45 gives 15000 ms, and 100 gives 33000 ms,
        // capped to 30000 ms.
        return when {
            // 如果制作时间为0或未设置，使用默认10秒轮询
            makeTimeSeconds <= 0 -> 10000L
            
            // 如果制作时间小于15秒，使用5秒轮询（避免过于频繁）
            makeTimeSeconds < 15 -> 5000L
            
            // 如果制作时间大于等于15秒，使用制作时间的1/3作为轮询间隔
            else -> {
                // The division happens on Long before multiplying, so the fraction of a second is
                // dropped before conversion to milliseconds.
                val calculatedInterval = (makeTimeSeconds / 3 * 1000).toLong()
                // 设置最小5秒，最大30秒的轮询间隔
                calculatedInterval.coerceIn(5000L, 30000L)
            }
        }
    }

    /**
     * 清除观看激励视频免费制作标记
     */
    private fun clearFreeCreationAllowedFlag() {
        // Writes false unconditionally; it is called from the close button, from look-later and
        // from onDestroy, so every exit path, including a successful navigation, resets the
        // preference.
        LogUtils.d(TAG, "检测到观看激励视频免费制作标记，且未成功跳转到结果页面，清除标记")
        SharedPreferencesManager.getInstance().saveBoolean("free_creation_allowed", false)
        LogUtils.d(TAG, "已清除观看激励视频免费制作标记")
    }


    /**
     * Resumes the template video if it is the visible view, then checks for a pending pay dialog
     * after 200 ms, unless the page is closing.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume - 检查是否有待处理的弹窗")
        
        // 恢复视频播放
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && 
            binding.videoPlayer.visibility == View.VISIBLE) {
            try {
                // Playback is only started if the player is not already playing, so a resume does
                // not restart the video from the beginning.
                if (binding.videoPlayer.isPlaying) {
                    // 如果已经在播放，不需要重新开始
                    LogUtils.d(TAG, "视频已在播放，无需恢复")
                } else {
                    // 如果没有播放（可能被暂停），重新开始播放（包含视频声音）
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "恢复视频播放（包含视频声音）")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复视频播放失败: ${e.message}")
            }
        }
        
        // 延迟检查待处理的弹窗请求
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                // PayPopTriggerManager decides whether a dialog is still waiting to be shown after
                // the membership screen closed.
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200)
    }

    /**
     * Pauses the video only when it is the visible view and is playing.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause - 暂停视频播放")
        
        // 暂停视频播放
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && 
            binding.videoPlayer.visibility == View.VISIBLE) {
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
     * Cleanup runs after super.onDestroy and still uses binding and window; it stops both
     * handlers' runnables, releases the video, restores gestures and resets the free-creation
     * flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 停止轮询查询
        stopQueryingResult()
        // 停止进度条动画
        stopProgressAnimation()
        
        // 安全地停止视频播放
        if (templateType == TYPE_VIDEO && templateVideoUrl.isNotEmpty() && 
            binding.videoPlayer.visibility == View.VISIBLE) {
            try {
                // Playback is stopped only when the video is the visible view.
                binding.videoPlayer.stopPlayback()
                LogUtils.d(TAG, "停止视频播放（包含视频声音）")
            } catch (e: Exception) {
                LogUtils.e(TAG, "停止视频播放失败: ${e.message}")
            }
        }
        
        // 恢复系统手势控制
        enableSystemBackGesture()

        // 清除免费制作标记
        clearFreeCreationAllowedFlag()
    }
    
    /**
     * Gaining focus again, for example after a dialog or another screen closes, reapplies the
     * gesture exclusion and the edge touch listener.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 窗口获得焦点时重新设置手势控制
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
     * 屏蔽系统手势（增强版）
     * 针对不同系统版本和厂商使用不同的手势屏蔽策略
     */
    private fun disableSystemBackGesture() {
        // Steps, each wrapped in its own try: full-screen gesture exclusion on API 29+, a helper
        // for each of the three named SystemType branches, the same exclusion again on API 30+,
        // then a root touch listener.
        try {
            LogUtils.d(TAG, "=== 开始屏蔽系统手势 ===")
            
            // 使用统一的 SystemDetectionUtils 进行系统检测
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            
            LogUtils.d(TAG, "检测到系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            
            // Android 10+ (API 29+) 使用新的 System Gesture Exclusion API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // 排除整个屏幕区域的系统手势
                    window.setSystemGestureExclusionRects(listOf(Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)))
                    LogUtils.d(TAG, "成功设置系统手势排除区域")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "设置系统手势排除区域失败: ${e.message}")
                }
            }
            
            // 针对不同厂商应用特殊处理
            when (systemType) {
                // Each of the three named SystemType branches calls its own helper inside its own
                // try block, so a failure there does not skip the later steps.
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
            
            // 通用处理：设置 Window 属性来优化手势体验
            try {
                // API 30+ (Android 11+) 的新 API
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Sets the same full-screen rect again, only on API 30+.
                    window.setSystemGestureExclusionRects(listOf(Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)))
                    LogUtils.d(TAG, "成功设置Android 11+手势排除区域")
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置Android 11+手势排除区域失败: ${e.message}")
            }
            
            // 设置触摸事件拦截，防止边缘手势干扰
            try {
                // Only touches that reach the root view unconsumed arrive here. Example: on a
                // screen 1080 px wide, an ACTION_DOWN with x < 108 is consumed.
                binding.root.setOnTouchListener { _, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // 检查是否在边缘区域
                            val x = event.x
                            val screenWidth = resources.displayMetrics.widthPixels
                            
                            // 如果触摸点在屏幕左边缘10%的区域内，拦截事件
                            if (x < screenWidth * 0.1) {
                                LogUtils.d(TAG, "拦截左边缘触摸事件，防止右滑返回")
                                return@setOnTouchListener true // 消费事件，防止传递
                            }
                        }
                    }
                    // Any other touch is left unconsumed, so it is handled as usual.
                    false // 不消费事件，让系统正常处理
                }
                LogUtils.d(TAG, "成功设置触摸事件拦截")
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置触摸事件拦截失败: ${e.message}")
            }
            
            LogUtils.d(TAG, "=== 系统手势屏蔽完成 ===")
            
        } catch (e: Exception) {
            // The outer catch covers failures in the system detection calls themselves.
            LogUtils.e(TAG, "屏蔽系统手势时发生异常: ${e.message}")
        }
    }
    
    /**
     * 重写 onBackPressed 方法，在制作过程中禁用返回键
     */
    override fun onBackPressed() {
        // 在制作过程中，禁用返回键，不调用 super.onBackPressed()
        LogUtils.d(TAG, "用户尝试返回，但在制作过程中被屏蔽")
        
        // 显示提示信息
        ToastUtil.show(this, "制作过程中无法返回，请等待制作完成")
    }
    
    /**
     * 检测是否为MIUI系统
     * 建议使用 SystemDetectionUtils.isMIUI()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isMIUI()")
    private fun isMIUISystem(): Boolean {
        // Only delegates to SystemDetectionUtils.isMIUI; nothing in this class calls it.
        return SystemDetectionUtils.isMIUI()
    }
    
    /**
     * MIUI系统特殊手势屏蔽
     */
    private fun disableMIUIGesture() {
        // Three attempts, each in its own try, so one failure does not skip the others: a
        // reflective setExtraFlags call, a reflective exclusion call, and a touch listener with a
        // wider edge.
        try {
            LogUtils.d(TAG, "开始设置MIUI特殊手势控制")
            
            // MIUI特有的手势屏蔽方法
            try {
                // 方法1: 通过反射调用 Window 的 setExtraFlags
                val setExtraFlagsMethod = window.javaClass.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                // getMethod throws where the window class has no such public method; that
                // exception is caught and logged below.
                setExtraFlagsMethod.invoke(window, 0x00000001, 0x00000001)
                LogUtils.d(TAG, "成功设置MIUI特有手势控制")
            } catch (e: Exception) {
                LogUtils.d(TAG, "MIUI特有手势控制设置失败: ${e.message}")
            }
            
            // 方法2: 使用反射设置系统手势排除区域
            try {
                // getDeclaredMethod searches only the direct superclass of this activity's runtime
                // class and throws if the method is not declared there.
                val method = this::class.java.superclass?.getDeclaredMethod("setSystemGestureExclusionRects", List::class.java)
                if (method != null) {
                    method.isAccessible = true
                    method.invoke(this, listOf(Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)))
                    LogUtils.d(TAG, "成功使用反射设置MIUI手势控制")
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "反射设置MIUI手势控制失败: ${e.message}")
            }
            
            // 方法3: 设置触摸事件拦截
            try {
                // Example: on a screen 1080 px wide, an ACTION_DOWN with x < 162 (15%) is
                // consumed.
                binding.root.setOnTouchListener { _, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            val x = event.x
                            val screenWidth = resources.displayMetrics.widthPixels
                            
                            // MIUI系统使用更宽的边缘检测（15%区域）
                            if (x < screenWidth * 0.15) {
                                LogUtils.d(TAG, "MIUI系统：拦截左边缘触摸事件，防止右滑返回")
                                return@setOnTouchListener true
                            }
                        }
                        android.view.MotionEvent.ACTION_MOVE -> {
                            // 检测滑动手势，从左向右滑动
                            val x = event.x
                            // The first historical sample of the batched MOVE event stands in for
                            // the earlier position; when there is no history it equals x, so the
                            // check below fails.
                            val historicalX = if (event.historySize > 0) event.getHistoricalX(0) else x
                            val screenWidth = resources.displayMetrics.widthPixels
                            
                            // Example: a move from 100 px to 160 px on a screen 1080 px wide is
                            // consumed, because 100 < 162 and 160 > 150.
                            if (historicalX < screenWidth * 0.15 && x > historicalX + 50) {
                                LogUtils.d(TAG, "MIUI系统：拦截右滑手势，防止返回")
                                return@setOnTouchListener true
                            }
                        }
                    }
                    false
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
     * EMUI系统特殊手势屏蔽
     */
    private fun disableEMUIGesture() {
        try {
            LogUtils.d(TAG, "开始设置EMUI特殊手势控制")
            LogUtils.d(TAG, "EMUI特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置EMUI特殊手势控制时发生异常: ${e.message}")
        }
    }
    
    /**
     * ColorOS系统特殊手势屏蔽
     */
    private fun disableColorOSGesture() {
        try {
            LogUtils.d(TAG, "开始设置ColorOS特殊手势控制")
            LogUtils.d(TAG, "ColorOS特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置ColorOS特殊手势控制时发生异常: ${e.message}")
        }
    }
    
    /**
     * 恢复系统手势（用于清理）
     */
    private fun enableSystemBackGesture() {
        // On API 29+ the exclusion rects are reset to an empty list; it is called on the failure,
        // violation, no-face, too-many-errors and success paths, as well as in onDestroy.
        try {
            // 恢复系统手势排除区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setSystemGestureExclusionRects(emptyList())
            }
            LogUtils.d(TAG, "成功恢复系统手势")
        } catch (e: Exception) {
            LogUtils.w(TAG, "恢复系统手势失败: ${e.message}")
        }
    }

}
