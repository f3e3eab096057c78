/*
 * Runs one template-generation job on a full-screen waiting screen. onCreate copies the intent
 * extras into fields and starts decorative animations. It then either resumes polling for a preset
 * request ID or submits a new job through PublicRepository, using face-library image IDs or a
 * local file. The request ID returned by a submission is stored in makeRequestId and polled on
 * queryHandler at an interval derived from the expected make time, while a separate one-second
 * ticker moves the progress bar toward 99%. A success response stops polling, sets 100% and hands
 * the result URLs to MFCCreationResultActivity; a failed job, a flagged photo or three consecutive
 * query errors stop polling and close the screen. Back presses are swallowed, and on Android 10
 * and later edge gestures are excluded until the job ends.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityCreationProgressVestBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.miberen.mmps.ad.AdServiceFactory
import java.io.File

/**
 * 模板创建进度页面
 *
 * 功能：
 * 1. 显示制作进度动画
 * 2. 提交制作请求
 * 3. 定时轮询查询制作结果
 * 4. 成功后自动跳转到结果页，失败后提示并退出
 */
class MFCCreationProgressVestActivity : BaseActivity<ActivityCreationProgressVestBinding>() {

    /**
     * Intent extra keys read in onCreate. A caller must put its values under these exact strings.
     * Any extra left out falls back to an empty string, 0, false, an empty array, or
     * TYPE_SINGLE_IMAGE for the template type.
     */
    companion object {
        const val EXTRA_IS_FREE_CREATED = "is_free_created"
        const val EXTRA_PROCESSING_IMAGE_URL = "processing_image_url"
        const val EXTRA_LOCAL_IMAGE_PATH = "local_image_path"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_IS_USING_FACE_LIBRARY = "is_using_face_library"
        const val EXTRA_FACE_NUM = "face_num"
        const val EXTRA_FACE_ID = "face_id"
        const val EXTRA_MAKE_TIME = "make_time"
        const val EXTRA_IMG_IDS = "img_ids"
        const val EXTRA_TEMPLATE_COVER_URL = "template_cover_url"
        const val EXTRA_TEMPLATE_VIDEO_URL = "template_video_url"
        const val EXTRA_RESULTCOVER_TIME = "resultcover_time"
        const val EXTRA_TEMPLATE_POINTS = "template_points"
        const val EXTRA_IS_FREE_TEMPLATE = "is_free_template"
        const val EXTRA_MAKE_REQUEST_ID = "make_request_id"

        // 模板类型常量
        const val TYPE_VIDEO = 1
        /**
         * These are the values templateType can take. In startModuleCreation, TYPE_VIDEO,
         * TYPE_SINGLE_IMAGE and any unknown value all become server type 1, and only
         * TYPE_MULTI_IMAGE becomes server type 2.
         */
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    /**
     * Only tested for emptiness in startModuleCreation, to tell an image job from a job with no
     * image; the file submission itself passes an empty URL.
     */
    private var processingImageUrl: String = ""
    private var localImagePath: String = ""  // 本地未裁剪图片路径
    private var isFreeCreated: Boolean = false  // 是否是免费次数制作
    private var templateType: Int = TYPE_SINGLE_IMAGE  // 模板类型：1=视频，2=多图，3=单图
    private var templateId: String = ""  // 模板ID
    private var templateTitle: String = ""  // 模板名称
    private var isUsingFaceLibrary: Boolean = false  // 是否使用人脸库模式
    private var faceNum: Long = 0  // 人脸数量
    private var faceId: String = ""  // 人脸ID（字符串格式，单人脸模式）
    private var makeTime: Long = 0  // 制作时间（秒）
    private var imgIds: LongArray = longArrayOf()  // 图片ID数组（多人脸模式）
    private var templateCoverUrl: String = ""  // 模板封面图（多图制作时使用）
    private var templateVideoUrl: String = ""  // 模板视频URL（视频制作时使用）
    private var resultcoverTime: Long = 0  // 结果页封面图出现时间（秒）
    private var templatePoints: Long = 0  // 模板积分
    private var isFreeTemplate: Boolean = false  // 是否免费模板
    /**
     * When no ID is preset, handleCreationResponse overwrites this with the ID from a new
     * submission. Polling starts and each query runs only while this is non-empty.
     */
    private var makeRequestId: String = ""  // 预设的制作请求ID（用于使用已有请求ID查询）

    /**
     * Kept so stopProgressAnimation can remove it from progressHandler; it is null while no ticker
     * is scheduled.
     */
    private var progressRunnable: Runnable? = null
    private var pulseAnimator: android.animation.AnimatorSet? = null
    private var rotationAnimator: android.animation.ObjectAnimator? = null
    private var textRunnable: Runnable? = null
    private var hasNavigatedToResult: Boolean = false  // 标记是否已跳转到结果页
    private val TAG: String = "CreationProgressVest"
    /**
     * Wall-clock milliseconds at which the progress bar was shown, set in showProgressBar. The
     * ticker divides the seconds elapsed since then by the expected make time.
     */
    private var startTime: Long = 0
    private var currentProgress: Int = 0  // 当前进度值

    // 待处理的API结果（当前未使用）
    private var pendingResult: SzkjMakeModuleRespAPPVO? = null
    private var pendingResultType: Int? = null
    private var pendingResultUrls: List<String>? = null

    // Repository
    private val publicRepository = PublicRepository()

    // 查询错误计数
    private var queryErrorCount: Int = 0

    // 查询制作结果定时器相关
    private val queryHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself on queryHandler after every query. stopQueryingResult removes it and sets it
     * to null so that no further query is scheduled.
     */
    private var queryRunnable: Runnable? = null

    // 查询间隔（毫秒），根据制作时间动态计算
    private var queryInterval: Long = 10000  // 默认10秒

    // API查询最大重试次数（连续错误达到此数量则退出）
    private val MAX_QUERY_ERROR_COUNT = 3

    /**
     * The query, progress and text handlers all post to the main looper, so their runnables can
     * touch views and share these fields without locking.
     */
    private val progressHandler = Handler(Looper.getMainLooper())

    // 加载文本列表
    private val loadingTexts = listOf(
        "正在为您创作精彩内容...",
        "AI 正在施展魔法...",
        "灵感正在碰撞...",
        "创意正在成形...",
        "即将呈现精彩..."
    )

    /**
     * Index into loadingTexts of the message last switched in. It starts at 0, so the first switch
     * after three seconds shows the second entry.
     */
    private var textIndex = 0
    private val textHandler = Handler(Looper.getMainLooper())

    /**
     * Supplies the generated binding that BaseActivity inflates for this screen, which is why
     * binding can be used in initView and later.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationProgressVestBinding {
        return ActivityCreationProgressVestBinding.inflate(inflater)
    }

    /**
     * The order matters here: the extras must be read and queryInterval computed before initView
     * and the first query, because both read makeTime and the stored IDs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传递的参数
        processingImageUrl = intent.getStringExtra(EXTRA_PROCESSING_IMAGE_URL) ?: ""
        localImagePath = intent.getStringExtra(EXTRA_LOCAL_IMAGE_PATH) ?: ""
        templateType = intent.getIntExtra(EXTRA_TEMPLATE_TYPE, TYPE_SINGLE_IMAGE)
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: ""
        isUsingFaceLibrary = intent.getBooleanExtra(EXTRA_IS_USING_FACE_LIBRARY, false)
        faceNum = intent.getLongExtra(EXTRA_FACE_NUM, 0)
        faceId = intent.getStringExtra(EXTRA_FACE_ID) ?: ""
        makeTime = intent.getLongExtra(EXTRA_MAKE_TIME, 0)
        imgIds = intent.getLongArrayExtra(EXTRA_IMG_IDS) ?: longArrayOf()
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        templateVideoUrl = intent.getStringExtra(EXTRA_TEMPLATE_VIDEO_URL) ?: ""
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0)
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)
        makeRequestId = intent.getStringExtra(EXTRA_MAKE_REQUEST_ID) ?: ""
        // 从 SharedPreferences 读取是否为免费次数制作
        isFreeCreated = SharedPreferencesManager.getInstance().getBoolean("free_creation_allowed", false)

        // 根据制作时间计算查询间隔
        queryInterval = calculateQueryInterval(makeTime)
        // Example: with a makeTime of 45 the log reports a 15000 ms polling interval.
        LogUtils.d(TAG, "制作时间: ${makeTime}秒，轮询间隔: ${queryInterval}毫秒")

        // initView reads makeTime for the estimate text and the look-later delay, so it runs only
        // after the extras are copied.
        initView()
        startAnimations()
        startTextAnimation()

        // 检查是否有预设的requestId，如果有则直接开始轮询
        if (makeRequestId.isNotEmpty()) {
            // A preset ID skips submission entirely. The bar starts at 0% and a query runs at
            // once, which fits a caller that reopens the screen for a job already in progress.
            LogUtils.d(TAG, "检测到预设的requestId: $makeRequestId，直接开始轮询")
            showProgressBar()
            startQueryingResult()
        } else {
            // 开始执行制作流程
            startModuleCreation()
        }

        // 设置页面级别的手势排除
        binding.root.post {
            // Posted so the exclusion is applied once the root view is attached to the window and
            // the display metrics used for the rectangle are available.
            disableSystemBackGesture()
        }

        // 显示底边 banner 广告
        AdServiceFactory.getAdService().showBannerAd(this, binding.bannerAdContainer)
    }

    /**
     * Wires the two exits that actually close the screen, because onBackPressed never finishes it.
     */
    override fun initView() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) { v ->
            // 只清除免费创建标志
            clearFreeCreationAllowedFlag()
            // The free-creation flag is cleared before finishing so that a later creation does not
            // inherit it; onDestroy clears it again.
            finish()
        }

        // 稍后查看按钮
        ClickUtils.setOnClickListener(binding.tvLookLater) { v ->
            LogUtils.d(TAG, "用户点击稍后查看")
            // 只清除免费创建标志
            clearFreeCreationAllowedFlag()
            finish()
        }

        // 显示制作时间
        binding.tvProgressInfo.setText("预计需要" + formatMakeTimeDisplay(makeTime))

        // 如果makeTime小于60秒，延迟显示稍后查看按钮
        setupLookLaterButtonVisibility()
    }

    /**
     * 启动动画
     */
    private fun startAnimations() {
        // The GIF and the two animators below run independently of the job and are cancelled only
        // in stopAnimations, called from onDestroy.
        GlideUtil.loadGif(this, R.mipmap.gif_loading2, binding.ivLoading);
        // 脉冲动画
        val scaleX: android.animation.ObjectAnimator = android.animation.ObjectAnimator.ofFloat(binding.pulseCircle, "scaleX", 0.8f, 1.0f, 0.8f)
        val scaleY: android.animation.ObjectAnimator = android.animation.ObjectAnimator.ofFloat(binding.pulseCircle, "scaleY", 0.8f, 1.0f, 0.8f)
        val alpha: android.animation.ObjectAnimator = android.animation.ObjectAnimator.ofFloat(binding.pulseCircle, "alpha", 0.5f, 1.0f, 0.5f)

        pulseAnimator = android.animation.AnimatorSet()
        pulseAnimator!!.playTogether(scaleX, scaleY, alpha)
        pulseAnimator!!.setDuration(2000)
        pulseAnimator!!.setInterpolator(android.view.animation.AccelerateDecelerateInterpolator())
        // Restarting from onAnimationEnd repeats the whole 0.8→1.0→0.8 cycle every two seconds.
        // The finishing/destroyed check stops the restart that cancel() in stopAnimations would
        // otherwise trigger, because cancelling an animator also reports its end.
        pulseAnimator!!.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // 循环动画
                if (!isFinishing && !isDestroyed) {
                    pulseAnimator!!.start()
                }
            }
        })
        pulseAnimator!!.start()

        // 旋转光环动画
        rotationAnimator = android.animation.ObjectAnimator.ofFloat(binding.glowRing, "rotation", 0f, 360f)
        // One full 360-degree turn every eight seconds. The linear interpolator and infinite
        // repeat make it spin at a constant speed with no pause at the wrap.
        rotationAnimator!!.setDuration(8000)
        rotationAnimator!!.setInterpolator(android.view.animation.LinearInterpolator())
        rotationAnimator!!.setRepeatCount(android.animation.ValueAnimator.INFINITE)
        rotationAnimator!!.start()
    }

    /**
     * 启动文字切换动画
     */
    private fun startTextAnimation() {
        // Each tick fades the text out over 300 ms, swaps the message, fades it back in over 300
        // ms, and schedules the next tick three seconds after this one.
        textRunnable = object : Runnable {
            override fun run() {
                if (!isFinishing && !isDestroyed) {
                    // 淡出
                    binding.tvLoadingText.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            // 切换文字
                            textIndex = (textIndex + 1) % loadingTexts.size
                            // The modulo wraps the cycle: with five messages, an index of 4
                            // becomes 0 on the next switch.
                            binding.tvLoadingText.setText(loadingTexts[textIndex])
                            // 淡入
                            binding.tvLoadingText.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .start()
                        }
                        .start()

                    // The tick reposts only while the activity is alive, so the chain ends by
                    // itself after finish; stopAnimations also removes any pending tick.
                    textHandler.postDelayed(this, 3000)
                }
            }
        }
        textHandler.postDelayed(textRunnable!!, 3000)
    }

    /**
     * 停止动画
     */
    private fun stopAnimations() {
        // Called only from onDestroy. Each field is null-checked because the animations may not
        // have been created yet.
        if (pulseAnimator != null) {
            pulseAnimator!!.cancel()
        }
        if (rotationAnimator != null) {
            rotationAnimator!!.cancel()
        }
        if (textRunnable != null) {
            textHandler.removeCallbacks(textRunnable!!)
        }
    }

    /**
     * 设置稍后查看按钮的可见性
     * 如果制作时间小于60秒，延迟显示按钮
     */
    private fun setupLookLaterButtonVisibility() {
        // A makeTime of 30 hides the look-later button for 30 seconds. A makeTime of 0 (unknown)
        // or 120 shows it at once, because only 1 to 59 seconds counts as short.
        if (makeTime > 0 && makeTime < 60) {
            // 制作时间小于60秒，初始隐藏按钮
            binding.tvLookLater.setVisibility(View.GONE)
            // 延迟30秒后显示按钮
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    if (!isFinishing && !isDestroyed) {
                        binding.tvLookLater.setVisibility(View.VISIBLE)
                    }
                }
            }, 30000)
        } else {
            // 制作时间大于等于60秒，立即显示按钮
            binding.tvLookLater.setVisibility(View.VISIBLE)
        }
    }

    /**
     * 开始制作模块
     */
    private fun startModuleCreation() {
        // 检查模板ID是否有效
        if (templateId.isEmpty()) {
            LogUtils.e(TAG, "模板ID为空，无法开始制作")
            return
        }

        // 检查是否需要上传图片（文生视频模式不需要图片）
        if (processingImageUrl.isEmpty() && !isUsingFaceLibrary && localImagePath.isEmpty()) {
            // 没有图片，可能是文生视频模式，直接等待结果
            LogUtils.d(TAG, "没有图片，可能是文生视频模式，直接等待requestId")
            return
        }

        // 将字符串ID转换为Long类型
        val moduleIdLong = templateId.toLongOrNull() ?: 0L

        // 根据模板类型确定serverType
        val serverType = when (templateType) {
            // The server type sent with the job comes from this mapping, for example
            // TYPE_MULTI_IMAGE gives 2 and TYPE_SINGLE_IMAGE gives 1. A template ID that is not a
            // number was already turned into 0L above.
            TYPE_VIDEO -> 1
            TYPE_MULTI_IMAGE -> 2
            else -> 1
        }

        // The face-library flag decides the path even when a local path is also present. Only the
        // non-library path uploads a file.
        if (isUsingFaceLibrary) {
            // 使用人脸库模式
            handleFaceLibraryCreation(moduleIdLong, serverType)
        } else {
            // 本地图片模式
            handleFileCreation(moduleIdLong, serverType)
        }
    }

    /**
     * 处理人脸库模式创建
     */
    private fun handleFaceLibraryCreation(moduleIdLong: Long, serverType: Int) {
        // imgIds has priority: if both imgIds and faceId are present, only imgIds is sent. If
        // neither is present, or faceId is not numeric, no request is made.
        when {
            // 多人脸模式：使用imgIds拼接
            imgIds.isNotEmpty() -> {
                val imgIdList = imgIds.toList()
                publicRepository.makeModuleWithImgIds(moduleIdLong, serverType, imgIdList,
                    object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                        override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                            handleCreationResponse(data)
                        }
                        override fun onError(code: Int, errorMsg: String) {
                            handleCreationError(code, errorMsg)
                        }
                    })
            }
            // 单人脸模式：使用faceId拼接
            faceId.isNotEmpty() -> {
                // A faceId such as "123" becomes a one-element list [123] and goes through the
                // same image-ID call as the multi-face branch.
                val faceIdSingle = faceId.toLongOrNull()
                if (faceIdSingle != null) {
                    val imgIdList = listOf(faceIdSingle)
                    publicRepository.makeModuleWithImgIds(moduleIdLong, serverType, imgIdList,
                        object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                                handleCreationResponse(data)
                            }
                            override fun onError(code: Int, errorMsg: String) {
                                handleCreationError(code, errorMsg)
                            }
                        })
                }
            }
        }
    }

    /**
     * 处理本地文件模式创建
     */
    private fun handleFileCreation(moduleIdLong: Long, serverType: Int) {
        // 检查本地图片路径
        if (localImagePath.isEmpty()) {
            LogUtils.e(TAG, "本地图片路径为空")
            return
        }

        // 检查本地图片文件是否存在
        val imageFile = File(localImagePath)
        // A path that is set but whose file is gone ends the screen with a toast. If the path is
        // empty (an image URL came with no local path), the method only logs and sends nothing.
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "本地图片文件不存在")
            ToastUtil.show(this, "本地图片文件不存在")
            finish()
            return
        }

        // 使用本地文件制作（URL传空字符串）
        publicRepository.makeFileModule(moduleIdLong, serverType, "", localImagePath,
            object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                // Both the file and face-library submissions share these two handlers, so a
                // submission's outcome is handled the same way whichever path sent it.
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    handleCreationResponse(data)
                }
                override fun onError(code: Int, errorMsg: String) {
                    handleCreationError(code, errorMsg)
                }
            })
    }

    /**
     * 处理制作提交响应
     */
    private fun handleCreationResponse(data: SzkjMakeModuleRespAPPVO?) {
        // The response's result field carries the request ID. A null response or an empty result
        // is treated as a failed submission, which shows a toast and closes the screen.
        val requestId = data?.result ?: ""
        if (requestId.isNotEmpty()) {
            makeRequestId = requestId
            LogUtils.d(TAG, "获取到制作请求ID: $requestId")

            // 在主线程显示进度条并开始查询
            runOnUiThread {
                // runOnUiThread runs at once on the main thread and posts otherwise, so the views
                // and queryHandler are touched on the main thread whichever thread delivers the
                // callback.
                showProgressBar()
                startQueryingResult()
            }
        } else {
            runOnUiThread {
                ToastUtil.show(this, "未能获取到制作请求ID")
                finish()
            }
        }
    }

    /**
     * 处理制作提交错误
     */
    private fun handleCreationError(code: Int, errorMsg: String) {
        LogUtils.e(TAG, "制作API调用失败: code=$code, errorMsg=$errorMsg")
        // A flagged photo gets the dialog instead of the toast. The dialog's buttons do the
        // finishing, so returning early keeps the screen open behind it.
        runOnUiThread {
            // 检查是否为照片违规错误（兼容字符串和数字错误码）
            if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                return@runOnUiThread
            }
            ToastUtil.show(this, errorMsg)
            finish()
        }
    }

    /**
     * 显示进度条
     */
    private fun showProgressBar() {
        // Resetting startTime here restarts the percentage from 0 whenever the bar is shown,
        // whether after a submission or for a preset ID.
        LogUtils.d(TAG, "显示制作进度条")
        binding.progressContainer.setVisibility(View.VISIBLE)
        binding.progressBar.setProgress(0)
        currentProgress = 0  // 重置内部进度计数器
        startTime = System.currentTimeMillis()
        binding.tvSubText.setText("正在生成您的作品")
        startProgressAnimation()
    }

    /**
     * 隐藏进度条
     */
    private fun hideProgressBar() {
        // Called on failure or error paths only; the success path keeps the bar visible at 100%
        // until navigation.
        binding.progressContainer.setVisibility(View.GONE)
        stopProgressAnimation()
        // 显示稍后查看按钮
        binding.tvLookLater.setVisibility(View.VISIBLE)
    }

    // ========== 以下为API调用相关方法 ==========

    /**
     * 开始查询结果
     */
    private fun startQueryingResult() {
        // Guards against being called before handleCreationResponse has stored an ID, since every
        // query needs it.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // The error budget is per polling session, so three consecutive failures are counted
        // afresh each time polling starts.
        queryErrorCount = 0

        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                // The next query is scheduled right after this one is sent, not after its reply
                // arrives. A reply slower than queryInterval can therefore overlap the next
                // request.
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行一次查询
        queryMakeResult()

        // 按根据制作时间计算的间隔继续查询
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * 停止查询
     */
    private fun stopQueryingResult() {
        // After removal and nulling, a reply still in flight can arrive; the success and failure
        // branches stop polling again, which is harmless once the field is null.
        queryRunnable?.let {
            queryHandler.removeCallbacks(it)
        }
        queryRunnable = null
    }

    /**
     * 查询制作结果
     */
    private fun queryMakeResult() {
        // This returns early when there is no ID. That can only happen if polling is started
        // before an ID exists.
        if (makeRequestId.isEmpty()) return
        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                // A null payload is ignored without touching the error count, and the next
                // scheduled query simply tries again.
                if (data == null) return

                // 在主线程更新UI
                runOnUiThread(Runnable {
                    // A reply that lands after the user left through look-later or back must not
                    // update views or start the result page.
                    if (isFinishing || isDestroyed) return@Runnable
                    // Any successful query resets the consecutive-error count. A status that is
                    // neither processing, success nor failed changes nothing, so polling
                    // continues.
                    if (data.isProcessing()) {
                        // 制作中
                        queryErrorCount = 0
                        binding.tvSubText.setText("AI 正在努力创作中...")
                    } else if (data.isSuccess()) {
                        // 制作成功，停止查询
                        stopQueryingResult()
                        queryErrorCount = 0
                        // The bar is pinned at 100% before navigation, because the ticker itself
                        // never goes past 99%.
                        setProgressComplete()
                        handleMakeSuccess(data)
                    } else if (data.isFailed()) {
                        // 制作失败
                        stopQueryingResult()
                        hideProgressBar()
                        handleMakeFailure("制作失败")
                    }
                })
            }

            // Network or server errors from a query land here. Only a photo-violation error ends
            // polling at once; other errors are counted.
            override fun onError(code: Int, errorMsg: String) {
                runOnUiThread(Runnable {
                    // 检查是否为照片违规错误（兼容字符串和数字错误码）
                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                        stopQueryingResult()
                        hideProgressBar()
                        return@Runnable
                    }

                    // Example: error, error, processing, error leaves the count at 1, because the
                    // processing reply reset it. Three errors in a row reach
                    // MAX_QUERY_ERROR_COUNT.
                    queryErrorCount++

                    // 达到限制次数，取消查询并退出
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        stopQueryingResult()
                        hideProgressBar()
                        enableSystemBackGesture()
                        ToastUtil.show(this@MFCCreationProgressVestActivity, errorMsg)
                        // The one-second delay leaves the toast visible before the screen closes,
                        // and the liveness check skips finish if the user already left.
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                if (!isFinishing && !isDestroyed) {
                                    finish()
                                }
                            }
                        }, 1000)
                    }
                })
            }
        })
    }

    /**
     * 处理制作成功
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        // Gestures are restored before navigation so that the result screen is not affected by
        // this window's exclusion.
        LogUtils.d(TAG, "处理制作成功结果")

        // 启用系统手势，恢复正常导航
        enableSystemBackGesture()

        // 显示稍后查看按钮
        binding.tvLookLater.setVisibility(View.VISIBLE)

        // 显示完成状态
        binding.tvLoadingText.setText("创作完成！")
        binding.tvSubText.setText("正在跳转...")

        // 显示完成提示
        ToastUtil.show(this, "制作完成！")

        // 获取图片列表
        val resultList: List<String>? = result.getResultList()

        // 跳转到结果页面
        val resultUrls: MutableList<String> = mutableListOf()
        // The single result URL, when present, comes first, followed by the list. For example,
        // result "a" and list ["b","c"] give ["a","b","c"].
        val resultUrl = result.getResult()
        if (!resultUrl.isNullOrEmpty()) {
            resultUrls.add(resultUrl)
        }
        if (resultList != null && resultList.isNotEmpty()) {
            resultUrls.addAll(resultList)
        }

        navigateToResultPage(templateType, result, resultUrls)
    }

    /**
     * 跳转到结果页
     */
    private fun navigateToResultPage(
        resultType: Int,
        result: SzkjMakeModuleRespAPPVO,
        resultUrls: List<String>
    ) {
        // 判断是否是积分制作的模板
        val isPointsCreated = templatePoints > 0

        // 跳转到结果页面
        val intent: Intent = Intent(this, MFCCreationResultActivity::class.java)
        // MFCCreationResultActivity must read these exact key strings. isPointsCreated is true for
        // any positive templatePoints, for example 20.
        intent.putExtra("result_type", resultType)
        intent.putExtra("result_id", result.getResult() ?: "")
        intent.putExtra("result_title", templateTitle)
        intent.putStringArrayListExtra("result_images", ArrayList(resultUrls))
        // This key is the literal text shown here, which is not the value of the
        // EXTRA_RESULTCOVER_TIME constant in this class.
        intent.putExtra("EXTRA_RESULTCOVER_TIME", resultcoverTime)
        intent.putExtra("is_points_created", isPointsCreated)
        intent.putExtra("is_free_created", isFreeCreated)
        intent.putExtra("is_free_template", isFreeTemplate)
        // CLEAR_TOP reuses an existing result activity in the task and clears the activities above
        // it instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // 标记已经跳转到结果页
        hasNavigatedToResult = true

        startActivity(intent)
        // Finishing here runs onDestroy, which stops the tickers and clears the free-creation flag
        // after its value has already been copied into the intent.
        finish()
    }

    /**
     * 处理制作失败
     */
    private fun handleMakeFailure(errorMsg: String) {
        // Reached only from a failed-status query reply. Polling is already stopped and the bar
        // hidden before this runs.
        LogUtils.e(TAG, "处理制作失败: $errorMsg")

        // 启用系统手势，恢复正常导航
        enableSystemBackGesture()

        // 显示稍后查看按钮
        binding.tvLookLater.setVisibility(View.VISIBLE)

        binding.tvLoadingText.setText("创作失败")
        binding.tvSubText.setText(errorMsg)

        ToastUtil.show(this, "制作失败: $errorMsg")

        // 2秒后自动退出
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            // The two-second delay keeps the failure text and toast on screen; the check avoids a
            // second finish if the user already left.
            override fun run() {
                if (!isFinishing && !isDestroyed) {
                    finish()
                }
            }
        }, 2000)
    }

    /**
     * 检查并处理照片违规错误
     * @return true 如果是照片违规错误并已处理，false 否则
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查错误码或错误信息是否表示照片违规
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // 显示错误弹窗
            ErrorDialog.show(
                this,
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
                "您所选择的照片涉嫌违规，请重新选择一张后重试",
                object : ErrorDialog.OnErrorDialogClickListener {
                    // Each of the dialog's three buttons closes this screen, so a flagged photo
                    // always ends the job from the user's side.
                    override fun onCloseClick() {
                        // 关闭弹窗，返回上一页
                        finish()
                    }

                    override fun onMainActionClick() {
                        // 主要操作：返回上一页
                        finish()
                    }

                    override fun onSecondaryActionClick() {
                        // 次要操作：返回上一页
                        finish()
                    }
                }
            )
            // Returning true tells the caller the error is fully handled, so it must not show its
            // own toast or finish the screen.
            return true
        }
        return false
    }

    /**
     * 开始进度动画
     */
    private fun startProgressAnimation() {
        // The percentage is elapsed seconds over the expected seconds. A makeTime of 120 with 30 s
        // elapsed gives 25%. An unknown makeTime of 0 is treated as 60 s, so 30 s elapsed shows
        // 50%.
        progressRunnable = object : Runnable {
            override fun run() {
                val elapsed: Long = (System.currentTimeMillis() - startTime) / 1000
                val estimatedTime: Long = if (makeTime > 0) makeTime else 60
                val progress: Int = if (estimatedTime > 0) (elapsed.toFloat() / estimatedTime * 100).toInt() else 0

                // 进度最多到99%，等待API返回
                currentProgress = Math.min(progress, 99)
                // The cap at 99 means an overrun job (200 s elapsed of an expected 120) still
                // shows 99% until a success reply sets 100%.
                binding.progressBar.setProgress(currentProgress)
                binding.tvProgressText.setText("制作中..." + currentProgress + "%")

                // Once the cap is reached the ticker stops rescheduling. The bar then waits at 99%
                // without further work.
                if (currentProgress < 99) {
                    progressHandler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick runs on the next main-loop pass rather than a second later, so 0% is
        // replaced promptly.
        progressHandler.post(progressRunnable!!)
    }

    /**
     * 停止进度动画
     */
    private fun stopProgressAnimation() {
        // Removing and nulling the runnable makes repeated calls, from hideProgressBar,
        // setProgressComplete and onDestroy, do no harm.
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable!!)
        }
        progressRunnable = null
    }

    /**
     * 设置进度完成（100%）
     */
    private fun setProgressComplete() {
        // The bar is set to 100 before the ticker is stopped, and stopping it keeps a pending tick
        // from overwriting 100% with 99%.
        binding.progressBar.setProgress(100)
        binding.tvProgressText.setText("制作完成...100%")
        stopProgressAnimation()
    }

    /**
     * 格式化显示时间
     */
    private fun formatMakeTimeDisplay(seconds: Long): String {
        // 0 or a negative value shows one minute. 45 shows 45 seconds. 90 rounds up via (90+59)/60
        // = 2 minutes, and exactly 60 gives 1 minute.
        if (seconds <= 0) {
            return "1分钟"
        }
        if (seconds < 60) {
            return "" + seconds + "秒"
        }
        val minutes: Long = (seconds + 59) / 60
        return "" + minutes + "分钟"
    }

    /**
     * 根据制作时间动态计算查询间隔
     * 规则：
     * - 制作时间小于15秒：按5秒查询一次
     * - 制作时间大于等于15秒：按制作时间的1/3为间隔
     * - 最大查询间隔限制为30秒
     */
    private fun calculateQueryInterval(makeTimeSeconds: Long): Long {
        // 0 or a negative value gives 10000 ms and 10 gives 5000 ms. 45 gives 45/3 = 15 → 15000
        // ms, and 120 gives 40000 ms, capped to 30000 ms.
        if (makeTimeSeconds <= 0) {
            return 10000  // 默认10秒
        }

        // 制作时间小于15秒，按5秒查询一次
        if (makeTimeSeconds < 15) {
            return 5000
        }

        // 计算间隔为制作时间的1/3，最小5秒，最大30秒
        var interval = (makeTimeSeconds / 3) * 1000
        // Integer division truncates first, so 50 seconds gives 16 → 16000 ms rather than 16667
        // ms.
        if (interval < 5000) {
            interval = 5000
        } else if (interval > 30000) {
            interval = 30000
        }

        return interval
    }

    /**
     * 清除免费创建允许标志
     */
    private fun clearFreeCreationAllowedFlag() {
        // Writes false rather than removing the key, so the read in onCreate sees false for the
        // next creation either way.
        SharedPreferencesManager.getInstance().saveBoolean("free_creation_allowed", false)
    }

    /**
     * 设置页面级别的系统手势排除
     * 将整个屏幕设为手势排除区域
     */
    private fun disableSystemBackGesture() {
        // The try/catch keeps a failure to set gesture exclusion from crashing the screen; it is
        // only logged.
        try {
            // The gesture-exclusion API exists from Android 10 (API 29). On older versions this
            // does nothing and only onBackPressed blocks leaving.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 设置整个屏幕为排除区域
                window.setSystemGestureExclusionRects(
                    listOf(android.graphics.Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels))
                )
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "设置手势排除失败: " + e.message)
        }
    }

    /**
     * 恢复系统手势
     */
    private fun enableSystemBackGesture() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // An empty list clears every exclusion rectangle set by disableSystemBackGesture.
                // It runs on success, on the three-error exit, and in onDestroy.
                window.setSystemGestureExclusionRects(emptyList())
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "恢复系统手势失败: " + e.message)
        }
    }

    /**
     * super is never called, so the back key and back gesture never close this screen. Only the
     * two buttons, error and result paths, and the photo dialog finish it.
     */
    override fun onBackPressed() {
        LogUtils.d(TAG, "用户尝试返回，但在制作过程中被屏蔽")
        ToastUtil.show(this, "制作过程中无法返回，请等待制作完成")
    }

    /**
     * Tears down the query, progress and text callbacks and both animators so that none fires on a
     * destroyed view, then restores gestures and clears the free-creation flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 停止查询定时器
        stopQueryingResult()
        // stopProgressAnimation and stopQueryingResult tolerate null fields, so onDestroy is safe
        // even if polling never started.
        stopProgressAnimation()
        stopAnimations()

        // 恢复系统手势
        enableSystemBackGesture()

        // 清除免费创建标志
        clearFreeCreationAllowedFlag()
    }
}
