/*
 * Shows a waiting screen while the server builds a template result, then opens
 * QWACreationResultActivity. onCreate reads the intent extras and a free-creation flag from shared
 * preferences. If the intent already carries make_request_id it goes straight to polling;
 * otherwise startModuleCreation chooses a PublicRepository make call by face-library mode, imgIds
 * and prompt text. When the make call succeeds, its request id goes into makeRequestId, the
 * loading GIF gives way to a time-based progress bar, and queryHandler polls queryMakeResult every
 * queryInterval. Polling ends on success, on failure, on a handled error code or message, or after
 * three counted query errors. While the page is open, back presses are swallowed and system back
 * gestures are excluded.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityCreationProgressVestWeibaoBinding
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
import java.io.File

/**
 * 制作进度Activity - 马甲包版本
 */
class QWACreationProgressVestActivity : BaseActivity<ActivityCreationProgressVestWeibaoBinding>() {
    
    /**
     * Keys for the intent extras that onCreate reads, plus the client template types that
     * startModuleCreation maps to a server type. The keys make_request_id and from_work_fragment
     * are read as inline literals, not through these constants.
     */
    companion object {
        // 从PhotoSelectionActivity传递过来的数据
        const val EXTRA_PROCESSING_IMAGE_URL = "processing_image_url"
        const val EXTRA_LOCAL_IMAGE_PATH = "local_image_path"
        
        // 后端下发的数据
        const val EXTRA_TEMPLATE_TYPE = "template_type" // 1:视频 2:多图 3:单图
        /**
         * Seconds. The value drives the progress-bar duration, the polling interval, the "look
         * later" delay and the estimate text.
         */
        const val EXTRA_MAKE_TIME = "make_time" // 制作时间(秒)
        const val EXTRA_TEMPLATE_ID = "template_id" // 模板id
        const val EXTRA_TEMPLATE_TITLE = "template_title" // 模板标题
        const val EXTRA_IS_USING_FACE_LIBRARY = "is_using_face_library" // 是否使用人脸库
        const val EXTRA_FACE_NUM = "face_num" // 绑定人脸数量
        const val EXTRA_FACE_ID = "face_id" // 绑定人脸id
        /**
         * Read with getLongArrayExtra, so the sender must put a LongArray. When it is non-empty it
         * takes precedence over EXTRA_FACE_ID.
         */
        const val EXTRA_IMG_IDS = "img_ids" // 绑定人脸id的数组
        const val EXTRA_TEMPLATE_COVER_URL = "template_cover_url" // 模板封面
        /**
         * Only forwarded. navigateToResultPage passes it on under the key
         * "EXTRA_RESULTCOVER_TIME", which is a different string from this constant.
         */
        const val EXTRA_RESULTCOVER_TIME = "resultcover_time" // 结果上盖时机
        const val EXTRA_TEMPLATE_POINTS = "template_points" // 模板所需积分
        const val EXTRA_PROMPT_TEXT = "prompt_text" // 提示词文字（可选）
        /**
         * Declared here but not read from the intent: isFreeCreated comes from shared preferences
         * in onCreate.
         */
        const val EXTRA_IS_FREE_CREATED = "is_free_created" // 是否为免费制作
        
        // 服务器返回的模板类型
        const val TYPE_VIDEO = 1
        /**
         * Only TYPE_MULTI_IMAGE maps to server type 2. The video type, the single-image type and
         * any unknown value all map to 1.
         */
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }
    
    // 制作进度相关变量
    private var currentProgress = 0
    /**
     * Wall-clock milliseconds taken in showProgressBar. Elapsed seconds for the progress bar are
     * counted from this value.
     */
    private var startTime = 0L
    /**
     * Zero means the server sent no time. Each consumer then uses its own default: 60 s for the
     * progress bar, 10 s polling, and the "look later" button shown at once.
     */
    private var makeTime = 0L // 制作时间(秒)
    /**
     * Held so stopProgressAnimation can remove exactly this callback. It is null while no
     * animation is running.
     */
    private var progressRunnable: Runnable? = null
    /**
     * The progress animation and the polling loop use separate main-looper handlers. Stopping one
     * therefore never removes the other's callbacks.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    
    // 状态标记
    private var isFreeCreated = false // 是否为免费制作的模板（视频观看激励）

    /**
     * A var, but it is never reassigned. It tags every log line in this class.
     */
    private var TAG = "CreationProgressActivity"  // 日志标签
    /**
     * Set when the intent has from_work_fragment=true. It is forwarded to the result page only
     * when true.
     */
    private var isTop: Boolean = false // 是否从作品页发起的制作
    private var processingImageUrl: String = ""
    private var localImagePath: String = ""
    private var templateType: Int = TYPE_SINGLE_IMAGE // 默认单图类型
    private var templateId: String = ""
    private var templateTitle: String = ""
    private var isUsingFaceLibrary: Boolean = false // 是否使用人脸库
    private var faceNum: Long = 0 // 绑定人脸数量
    private var faceId: String = "" // 绑定人脸id
    /**
     * Sent as a List<Long> to the make-by-image-ids endpoints.
     */
    private var imgIds: LongArray = longArrayOf() // 绑定人脸id的数组
    private var templateCoverUrl: String = "" // 模板封面
    /**
     * Seconds, per the intent comment. This class never reads it except to forward it to the
     * result page.
     */
    private var resultcoverTime: Long = 0 // 结果上盖时机
    /**
     * Any value above zero marks a points template. handleMakeSuccess then skips the pay pop, and
     * the result page receives is_points_created=true.
     */
    private var templatePoints: Long = 0 // 模板所需积分
    private var promptText: String = "" // 提示词文字
    
    // 制作请求相关字段
    // 存储制作请求ID，用于后续轮询查询结果
    private var makeRequestId: String = ""
    // 存储仓库实例，用于调用封装好的API方法
    private val publicRepository = PublicRepository()
    
    // 轮询查询相关字段
    // 轮询处理器
    private val queryHandler = Handler(Looper.getMainLooper())
    // 轮询间隔时间（毫秒）
    private var queryInterval: Long = 10000 // 默认10秒
    
    // 轮询错误计数
    private var queryErrorCount: Int = 0
    /**
     * Compared with >=. The third counted query error stops polling and finishes the page; the
     * first two only toast.
     */
    private val MAX_QUERY_ERROR_COUNT = 3 // 最大错误次数

    // 轮询任务Runnable
    private var queryRunnable: Runnable? = null

    /**
     * Supplies the view binding that BaseActivity exposes as binding. Every view access in this
     * class goes through it.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationProgressVestWeibaoBinding {
        return ActivityCreationProgressVestWeibaoBinding.inflate(inflater)
    }
    
    /**
     * The order of steps matters. The extras must be read before calculateQueryInterval, initView
     * and setupContent, because all three use makeTime or the image fields. The creation or
     * polling step runs last, after the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递过来的数据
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
        // 接收resultcoverTime参数（结果上盖时机，单位秒）
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0)
        // 接收templatePoints参数（模板所需积分）
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0)
        promptText = intent.getStringExtra(EXTRA_PROMPT_TEXT) ?: ""
        // This key has no companion constant. A non-empty value skips startModuleCreation: the
        // page shows the progress bar and polls the given id at once.
        makeRequestId = intent.getStringExtra("make_request_id") ?: ""
        
        // 接收来源标记
        isTop = intent.getBooleanExtra("from_work_fragment", false )
        
        // 检查是否为免费制作标记
        val sharedPreferencesManager = SharedPreferencesManager.getInstance()
        // The flag comes from shared preferences under "free_creation_allowed", not from the
        // intent. When true it skips the pay pop and is forwarded as is_free_created.
        isFreeCreated = sharedPreferencesManager.getBoolean("free_creation_allowed", false)
        if (isFreeCreated) {
            LogUtils.d(TAG, "检测到观看激励视频免费制作标记，将在制作完成后清除")
        }
        
        LogUtils.d(TAG, "=== 制作进度页面初始化 ===")
        LogUtils.d(TAG, "接收到的图片URL: $processingImageUrl")
        LogUtils.d(TAG, "接收到的本地图片路径: $localImagePath")
        LogUtils.d(TAG, "模板类型: $templateType")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "是否使用人脸库: $isUsingFaceLibrary")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        LogUtils.d(TAG, "人脸ID: $faceId")
        LogUtils.d(TAG, "制作时间: ${makeTime}秒")
        LogUtils.d(TAG, "人脸ID数组: ${imgIds.contentToString()}")
        LogUtils.d(TAG, "模板封面图URL: $templateCoverUrl")
        LogUtils.d(TAG, "结果上盖时机(resultcoverTime): ${resultcoverTime}s")
        LogUtils.d(TAG, "模板所需积分(templatePoints): $templatePoints")
        LogUtils.d(TAG, "=== 制作进度页面初始化结束 ===")
        
        // 计算轮询间隔并打印日志
        queryInterval = calculateQueryInterval(makeTime)
        LogUtils.d(TAG, "制作时间: ${makeTime}秒，计算轮询间隔: ${queryInterval}毫秒")
        LogUtils.d(TAG, "轮询间隔详情: ${queryInterval/1000}秒 (${queryInterval}毫秒)")
        
        // 显示制作时间信息
        if (makeTime > 0) {
            LogUtils.d(TAG, "使用后端下发的制作时间: ${makeTime}秒")
            LogUtils.d(TAG, "格式化显示: ${formatMakeTimeDisplay(makeTime)}")
        } else {
            LogUtils.w(TAG, "制作时间为0或未传递，使用默认值")
        }
        
        // 初始化view
        initView()
        
        // 设置内容
        setupContent()
        
        // 开始制作流程（已有请求ID时直接轮询，如文字转视频）
        if (makeRequestId.isNotEmpty()) { showProgressBar(); startQueryingResult() } else startModuleCreation()
        
        // 屏蔽系统返回手势
        binding.root.post {
            // This runs inside binding.root.post, so the gesture setup happens after the root view
            // is attached and measured. The exclusion rect and the touch listener both depend on
            // that.
            disableSystemBackGesture()
        }
    }
    
    /**
     * Sets up the two exits that are always allowed: the close icon and "look later". Both finish
     * the page without stopping the server-side work. onDestroy then stops polling.
     */
    override fun initView() {
        // 关闭按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // A plain finish. onDestroy stops polling and the progress animation and restores
            // gestures.
            finish()
        }
        
        // 稍后查看按钮
        ClickUtils.setOnClickListener(binding.tvLookLater) {
            LogUtils.d(TAG, "用户点击稍后查看，直接回到首页")
            // 不清除免费制作标记
            // 直接回到首页（结束当前Activity）
            finish()
        }

        // 设置GIF动画显示
        setupGifAnimation()
        
        // 设置"稍后查看"按钮的延迟显示逻辑
        setupLookLaterButtonVisibility()
    }
    
    /**
     * 设置GIF动画
     */
    private fun setupGifAnimation() {
        // Glide is tried first. If building the request throws, the fallback below loads the same
        // resource natively.
        try {
            LogUtils.d(TAG, "开始设置 GIF 动画播放")
            
            // 方案1：优先尝试使用 Glide 加载 GIF
            Glide.with(this)
                .asGif()
                .load(R.drawable.placeholder_weibao) // placeholder_weibao.gif
                .into(binding.imgVest)
            
            LogUtils.d(TAG, "GIF 动画设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置 GIF 动画失败: ${e.message}", e)
            
            // 方案2：如果 Glide 失败，尝试使用原生方式加载 GIF
            try {
                // The native fallback loads the same resource as a Drawable. On Android 9 and
                // later an animated GIF decodes to AnimatedImageDrawable, which does not play
                // until start() is called.
                val drawable = resources.getDrawable(R.drawable.placeholder_weibao, null)
                binding.imgVest.setImageDrawable(drawable)
                
                // 如果是 GIF 动画，需要手动启动
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    if (drawable is android.graphics.drawable.AnimatedImageDrawable) {
                        // Without REPEAT_INFINITE the animation would stop after the count set in
                        // the image.
                        drawable.repeatCount = android.graphics.drawable.AnimatedImageDrawable.REPEAT_INFINITE
                        drawable.start()
                    }
                }
                
                LogUtils.d(TAG, "使用原生方式加载 GIF 动画")
            } catch (e2: Exception) {
                LogUtils.e(TAG, "使用原生方式加载 GIF 动画也失败: ${e2.message}", e2)
            }
        }
    }
    
    /**
     * 设置"稍后查看"按钮的显示逻辑
     * 如果制作时长少于1分钟，30秒后显示；否则立即显示
     */
    private fun setupLookLaterButtonVisibility() {
        LogUtils.d(TAG, "=== 设置稍后查看按钮显示时机 ===")
        LogUtils.d(TAG, "制作时长: ${makeTime}秒")
        
        // Delay rule: only times from 1 to 59 s hide the button, for 30 s. Example: makeTime=45
        // keeps it hidden until 30 s after initView. makeTime=0 or makeTime=90 shows it at once.
        if (makeTime > 0 && makeTime < 60) {
            // 制作时长少于1分钟，30秒后显示
            LogUtils.d(TAG, "制作时长低于1分钟，稍后查看按钮将在30秒后显示")
            binding.tvLookLater.visibility = View.GONE
            
            // 延迟30秒后显示
            val handler = Handler(Looper.getMainLooper())
            // This uses a fresh Handler that is not kept anywhere. onDestroy cannot cancel it, so
            // the callback checks the activity state itself.
            handler.postDelayed({
                // The check avoids touching views after finish or destroy, for example when the
                // result page opened within the 30 seconds.
                if (!isFinishing && !isDestroyed) {
                    binding.tvLookLater.visibility = View.VISIBLE
                    LogUtils.d(TAG, "稍后查看按钮已显示（延迟30秒）")
                }
            }, 30000L) // 延迟30秒
        } else {
            // 制作时长不低于1分钟或未设置，立即显示
            LogUtils.d(TAG, "制作时长不低于1分钟或未设置，稍后查看按钮立即显示")
            // Other paths set this same visibility too: hideProgressBar, handleMakeSuccess,
            // handleMakeFailure and checkAndHandleSystemError.
            binding.tvLookLater.visibility = View.VISIBLE
        }
        
        LogUtils.d(TAG, "=== 稍后查看按钮显示时机设置完成 ===")
    }

    /**
     * 设置内容
     */
    private fun setupContent() {
        LogUtils.d(TAG, "开始加载模板封面图")
        LogUtils.d(TAG, "模板封面图URL: $templateCoverUrl")
        LogUtils.d(TAG, "本地图片路径: $localImagePath")
        LogUtils.d(TAG, "处理图片URL: $processingImageUrl")
        
        // 显示Loading状态
        showLoading()
        
        // 优先使用模板封面图URL
        if (templateCoverUrl.isNotEmpty()) {
            LogUtils.d(TAG, "使用模板封面图URL加载图片")
            // Image precedence: templateCoverUrl first, then localImagePath (only if the file
            // exists), then processingImageUrl. With none of them usable, an empty string goes to
            // GlideUtil.load.
            GlideUtil.load(this, templateCoverUrl, binding.ivProcessingImage)
        } else if (localImagePath.isNotEmpty()) {
            LogUtils.d(TAG, "模板封面图URL为空，使用本地图片路径: $localImagePath")
            val localFile = File(localImagePath)
            // A path that no longer exists on disk falls through to the empty-string load. The
            // page does not try processingImageUrl in that case.
            if (localFile.exists()) {
                GlideUtil.load(this, localFile, binding.ivProcessingImage)
            } else {
                LogUtils.w(TAG, "本地图片文件不存在，使用默认图片")
                // The empty URL is handed to GlideUtil.load. The inline comment says the default
                // image shows in this case.
                GlideUtil.load(this, "", binding.ivProcessingImage) // 加载默认图片
            }
        } else if (processingImageUrl.isNotEmpty()) {
            LogUtils.d(TAG, "模板封面图URL为空，使用处理图片URL: $processingImageUrl")
            GlideUtil.load(this, processingImageUrl, binding.ivProcessingImage)
        } else {
            LogUtils.w(TAG, "模板封面图URL为空，且没有用户上传的图片，使用默认图片")
            GlideUtil.load(this, "", binding.ivProcessingImage) // 加载默认图片
        }
    }
    
    /**
     * 开始模块制作
     * 根据isUsingFaceLibrary的值选择调用不同的API：
     * - true: 调用人脸库的API进行制作
     * - false: 调用文件上传的API进行制作
     * 
     * API选择逻辑：
     * - 如果使用人脸库：优先使用 makeModuleWithImgIdsText（带提示词）或 makeModuleWithImgIds（无提示词）
     * - 如果使用本地图片：使用 makeFileModule（带提示词）
     */
    private fun startModuleCreation() {
        // Sends exactly one make request, or finishes. The server's answer arrives in callbacks.
        // Each success callback stores the request id and starts polling on the UI thread, and
        // each error callback runs its own chain of checkAndHandle* calls.
        LogUtils.d(TAG, "=== 开始模板制作 ===")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板类型: $templateType")
        LogUtils.d(TAG, "图片URL: $processingImageUrl")
        LogUtils.d(TAG, "本地图片路径: $localImagePath")
        LogUtils.d(TAG, "是否使用人脸库: $isUsingFaceLibrary")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        LogUtils.d(TAG, "人脸ID: $faceId")
        
        // 验证参数
        if (templateId.isEmpty()) {
            LogUtils.e(TAG, "模板ID为空，无法开始制作")
            // The method returns before any request is sent. Loading stays on screen and the page
            // is not finished.
            return
        }
        
        // 如果不使用人脸库，检查图片路径
        if (!isUsingFaceLibrary && processingImageUrl.isEmpty()) {
            LogUtils.e(TAG, "图片路径为空，无法开始制作")
            LogUtils.e(TAG, "请检查 PhotoSelectionActivity 是否正确传递了图片路径")
            // This checks processingImageUrl. The local-file branch below also requires
            // localImagePath, so file mode needs both extras set.
            return
        }
        
        // 如果使用人脸库，检查人脸ID
        if (isUsingFaceLibrary && imgIds.isEmpty() && faceId.isEmpty()) {
            LogUtils.e(TAG, "人脸库模式但没有人脸ID，无法开始制作")
            // Face-library mode accepts either imgIds or faceId. It rejects only the case where
            // both are empty.
            return
        }
        
        // 转换templateId为Long
        val moduleId = templateId.toLongOrNull() ?: 0L
        
        // 确定服务器类型（1-模板 2-合集）
        // 视频模板(templateType=1)使用模板接口(type=1)，不是合集接口
        LogUtils.d(TAG, "=== 模板类型转换 ===")
        // A templateId that does not parse as a Long is sent as moduleId 0 (toLongOrNull ?: 0L
        // above).
        LogUtils.d(TAG, "客户端templateType: $templateType")
        
        // Mapping to the server type: video 1, multi-image 2, single-image 1, anything else 1.
        val serverType = when (templateType) {
            TYPE_VIDEO -> {
                LogUtils.d(TAG, "视频模式 -> 服务器type: 1 (模板) - 修正：视频制作使用模板类型")
                1 // 视频模式使用模板接口(type=1)
            }
            TYPE_MULTI_IMAGE -> {
                LogUtils.d(TAG, "多图模式 -> 服务器type: 2 (合集)")
                2 // 多图模式使用合集接口
            }
            TYPE_SINGLE_IMAGE -> {
                LogUtils.d(TAG, "单图模式 -> 服务器type: 1 (模板)")
                1 // 单图模式使用模板接口
            }
            else -> {
                LogUtils.d(TAG, "未知模式 -> 服务器type: 1 (默认模板)")
                1 // 默认使用模板接口
            }
        }
        
        LogUtils.d(TAG, "转换后服务器type: $serverType")
        LogUtils.d(TAG, "调用制作API，参数：moduleId=$moduleId, serverType=$serverType")
        LogUtils.d(TAG, "=== 模板类型转换结束 ===")
        
        // 🔥 根据isUsingFaceLibrary选择调用不同的API
        LogUtils.d(TAG, "=== API选择逻辑 ===")
        LogUtils.d(TAG, "isUsingFaceLibrary: $isUsingFaceLibrary")
        LogUtils.d(TAG, "templateType: $templateType")
        LogUtils.d(TAG, "faceId: $faceId")
        LogUtils.d(TAG, "imgIds: ${imgIds.contentToString()}")
        
        // Branch precedence in face-library mode: non-empty imgIds first, then a faceId that
        // parses as a Long. File mode uploads localImagePath.
        if (isUsingFaceLibrary) {
            // 使用人脸库创建
            LogUtils.d(TAG, "✓ 检测到使用人脸库制作模式")
            LogUtils.d(TAG, "人脸ID: $faceId")
            LogUtils.d(TAG, "人脸ID数组: ${imgIds.contentToString()}")
            LogUtils.d(TAG, "人脸数量: $faceNum")
            LogUtils.d(TAG, "人脸图片URL: $processingImageUrl")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $serverType")
            
            // 若提供了 imgIds 数组，按 imgIds 制作
            if (imgIds.isNotEmpty()) {
                LogUtils.d(TAG, "使用人脸ID数组制作")
                // Converted because the repository takes a List<Long>. Every id in the array is
                // sent, in array order.
                val ids = imgIds.toList()
                LogUtils.d(TAG, "人脸ID列表: $ids")
                LogUtils.d(TAG, "提示词: '$promptText'")
                
                // 如果有提示词，使用带提示词的API；否则使用无提示词的API
                if (promptText.isNotEmpty()) {
                    LogUtils.d(TAG, "使用 makeModuleWithImgIdsText 接口（带提示词）")
                    // A non-empty promptText selects the endpoint that takes text. An empty
                    // promptText uses makeModuleWithImgIds below. Unlike the file branch, the text
                    // is not trimmed here.
                    publicRepository.makeModuleWithImgIdsText(moduleId, serverType, ids, promptText, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                        override fun onSuccess(result: SzkjMakeModuleRespAPPVO?) {
                            LogUtils.d(TAG, "人脸库模板制作API调用成功（带提示词）")
                            LogUtils.d(TAG, "返回数据: $result")
                            
                            // The field result doubles as the request id for polling. A null
                            // response or an empty value counts as no id.
                            val requestId = result?.result ?: ""
                            if (requestId.isNotEmpty()) {
                                makeRequestId = requestId
                                LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                                
                                // The UI steps must run in this order. showProgressBar hides
                                // loading and records startTime, then polling starts.
                                // runOnUiThread keeps the view and handler work on the main thread
                                // whatever thread the repository calls back on.
                                runOnUiThread {
                                    updateCreationProgress("制作请求已提交，正在处理中...")
                                    showProgressBar()
                                    startQueryingResult()
                                }
                            } else {
                                LogUtils.w(TAG, "未能获取到制作请求ID")
                                // When no request id comes back, the page finishes with no toast.
                                // The file branch toasts in the same case.
                                runOnUiThread { finish() }
                            }
                        }
                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e(TAG, "人脸库模板制作API调用失败: code=$code, errorMsg=$errorMsg")
                            // The branch order matters because every checkAndHandle* call has side
                            // effects. The violation check comes first and shows its own dialog
                            // (1008007004 included). The no-face check is skipped for
                            // 1008007001, so that code gets a toast and finish instead of the
                            // dialog. checkAndHandleSystemError is called for its side effects
                            // (stopping polling and the animation, showing tvLookLater), since
                            // both of its outcomes toast and finish.
                            runOnUiThread {
                                // 隐藏 loading
                                if (!isFinishing && !isDestroyed) {
                                    hideLoading()
                                }
                                
                                // 检查是否为违规错误码
                                if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                                    // 照片违规错误已被处理，直接返回
                                } else if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                                    // 未检测到人脸错误已被特殊处理（非错误码1008007001），
                                    // 显示错误信息并退出制作界面
                                    ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                    finish()
                                } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                                    // 错误码1008007001：显示错误信息并退出制作界面
                                    ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                    finish()
                                } else {
                                    // 检查是否为系统错误或文件错误
                                    if (checkAndHandleSystemError(errorMsg)) {
                                        // 系统错误或文件错误已被特殊处理
                                        ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                        finish()
                                    } else {
                                        // 其他未知错误，保留错误信息显示
                                        ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                        finish()
                                    }
                                }
                            }
                        }
                    })
                } else {
                    LogUtils.d(TAG, "使用 makeModuleWithImgIds 接口（无提示词）")
                    // This is the no-prompt path. Its error handling is the narrowest of the three
                    // make calls.
                    publicRepository.makeModuleWithImgIds(moduleId, serverType, ids, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                        override fun onSuccess(result: SzkjMakeModuleRespAPPVO?) {
                            LogUtils.d(TAG, "人脸库模板制作API调用成功")
                            LogUtils.d(TAG, "返回数据: $result")
                            
                            val requestId = result?.result ?: ""
                            if (requestId.isNotEmpty()) {
                                makeRequestId = requestId
                                LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                                
                                runOnUiThread {
                                    updateCreationProgress("制作请求已提交，正在处理中...")
                                    showProgressBar()
                                    startQueryingResult()
                                }
                            } else {
                                LogUtils.w(TAG, "未能获取到制作请求ID")
                                runOnUiThread { finish() }
                            }
                        }
                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e(TAG, "人脸库模板制作API调用失败: $errorMsg")
                            // Only the violation check is tested here. Every other
                            // error, 1008007001 included, toasts errorMsg and finishes without the
                            // no-face dialog or the system-error side effects.
                            runOnUiThread {
                                // 隐藏 loading
                                if (!isFinishing && !isDestroyed) {
                                    hideLoading()
                                }
                                
                                // A violation error leaves the page open behind ErrorDialog, and
                                // the dialog's buttons finish it. Every other error toasts and
                                // finishes at once.
                                if (!checkAndHandlePhotoViolationError(code, errorMsg)) {
                                    ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                    finish()
                                }
                            }
                        }
                    })
                }
            } else if (faceId.isNotEmpty()) {
                // 使用单个人脸ID创建
                LogUtils.d(TAG, "使用单个faceId制作")
                LogUtils.d(TAG, "faceId: $faceId")
                
                // faceId is a string extra. Only a value that parses as a Long is sent, as a
                // one-element list. Example: "123" becomes [123]; "abc" finishes the page.
                val faceIdLong = faceId.toLongOrNull()
                if (faceIdLong != null) {
                    val ids = listOf(faceIdLong)
                    LogUtils.d(TAG, "转换后的人脸ID列表: $ids")
                    
                    // The single-faceId path uses the same endpoint as the no-prompt imgIds path.
                    publicRepository.makeModuleWithImgIds(moduleId, serverType, ids, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                        override fun onSuccess(result: SzkjMakeModuleRespAPPVO?) {
                            LogUtils.d(TAG, "人脸库模板制作API调用成功（单个faceId）")
                            LogUtils.d(TAG, "返回数据: $result")
                            
                            val requestId = result?.result ?: ""
                            if (requestId.isNotEmpty()) {
                                makeRequestId = requestId
                                LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                                
                                runOnUiThread {
                                    updateCreationProgress("制作请求已提交，正在处理中...")
                                    showProgressBar()
                                    startQueryingResult()
                                }
                            } else {
                                LogUtils.w(TAG, "未能获取到制作请求ID")
                                runOnUiThread { finish() }
                            }
                        }
                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e(TAG, "人脸库模板制作API调用失败（单个faceId）: code=$code, errorMsg=$errorMsg")
                            runOnUiThread {
                                // 隐藏 loading
                                if (!isFinishing && !isDestroyed) {
                                    hideLoading()
                                }
                                
                                // 检查是否为未检测到人脸错误码
                                if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                                    // 错误码1008007001：显示错误信息并退出制作界面
                                    ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                    // This error path tests no-face before anything else and never
                                    // checks for a violation. Each of its branches toasts the raw
                                    // errorMsg and finishes.
                                    finish()
                                } else if (checkAndHandleNoFaceError(errorMsg)) {
                                    // 未检测到人脸错误已被特殊处理
                                    ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                    finish()
                                } else {
                                    // 检查是否为系统错误或文件错误
                                    if (checkAndHandleSystemError(errorMsg)) {
                                        // 系统错误或文件错误已被特殊处理
                                        ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                        finish()
                                    } else {
                                        // 其他错误，保留错误信息显示
                                        ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                                        finish()
                                    }
                                }
                            }
                        }
                    })
                } else {
                    // The log records the bad value, and the page closes without a toast.
                    LogUtils.e(TAG, "faceId转换失败: $faceId")
                    finish()
                }
            } else {
                // In practice this branch is not reached: the early check above already returns
                // when imgIds and faceId are both empty.
                LogUtils.e(TAG, "人脸库制作模式但没有人脸ID")
                finish()
            }
        } else {
            // 使用本地图片文件上传
            LogUtils.d(TAG, "✗ 检测到使用本地图片文件制作模式（玩法类型）")
            LogUtils.d(TAG, "图片URL: $processingImageUrl")
            LogUtils.d(TAG, "本地图片路径: $localImagePath")
            LogUtils.d(TAG, "模板ID: $moduleId, 服务器类型: $serverType")
            
            // 检查本地图片路径是否有效
            if (localImagePath.isEmpty()) {
                // In file mode the user gets a toast and the page finishes. The early parameter
                // checks above only log and return.
                LogUtils.e(TAG, "本地图片路径为空，无法开始制作")
                ToastUtil.show(this, "本地图片路径为空，无法开始制作")
                finish()
                return
            }
            
            // 检查文件是否存在
            val imageFile = File(localImagePath)
            // An existence check only. A file that exists but cannot be read still goes to
            // makeFileModule, and any failure then shows up in onError.
            if (!imageFile.exists()) {
                LogUtils.e(TAG, "本地图片文件不存在: $localImagePath")
                ToastUtil.show(this, "本地图片文件不存在，无法开始制作")
                finish()
                return
            }
            
            // File length in bytes, logged to help diagnose upload failures.
            LogUtils.d(TAG, "本地图片文件存在，大小: ${imageFile.length()} bytes")
            
            // 使用文件上传接口
            LogUtils.d(TAG, "=== 调用makeFileModule接口 ===")
            LogUtils.d(TAG, "moduleId: $moduleId")
            LogUtils.d(TAG, "serverType: $serverType")
            LogUtils.d(TAG, "text: '$promptText'")
            LogUtils.d(TAG, "localImagePath: $localImagePath")
            LogUtils.d(TAG, "=== makeFileModule接口参数 ===")
            
            // 使用提示词（如果有的话）
            val userText = promptText.trim()
            
            // The trimmed prompt is sent even when empty. Example: "  " becomes "".
            publicRepository.makeFileModule(moduleId, serverType, userText, localImagePath, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(result: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d(TAG, "文件上传模板制作API调用成功")
                    LogUtils.d(TAG, "返回数据: $result")
                    
                    // This is the same id handling as the face-library paths, except that a
                    // missing id toasts before finishing.
                    val requestId = result?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        makeRequestId = requestId
                        LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                        
                        runOnUiThread {
                            updateCreationProgress("制作请求已提交，正在处理中...")
                            showProgressBar()
                            startQueryingResult()
                        }
                    } else {
                        LogUtils.w(TAG, "未能获取到制作请求ID")
                        runOnUiThread {
                            // The toast text is fixed, because there is no server message to show.
                            ToastUtil.show(this@QWACreationProgressVestActivity, "制作请求失败，请稍后重试")
                            finish()
                        }
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e(TAG, "文件上传模板制作API调用失败: $errorMsg")
                    runOnUiThread {
                        // 隐藏 loading
                        if (!isFinishing && !isDestroyed) {
                            hideLoading()
                        }
                        
                        // Branch order: violation first, then a no-face message with a code other
                        // than NO_FACE_DETECTED, then every other code except NO_FACE_DETECTED.
                        // When the code is NO_FACE_DETECTED and the violation test fails, no
                        // branch in this chain runs.
                        if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                            // 照片违规错误已被处理，直接返回
                        } else if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED && checkAndHandleNoFaceError(errorMsg)) {
                            // 未检测到人脸错误已被特殊处理（非错误码1008007001），
                            // 显示错误信息并退出制作界面
                            ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                            finish()
                        } else if (code != FaceErrorHandler.ErrorCode.NO_FACE_DETECTED) {
                            // 检查是否为系统错误或文件错误，给用户更友好的提示
                            if (checkAndHandleSystemError(errorMsg)) {
                                // 系统错误或文件错误已被特殊处理
                                ToastUtil.show(this@QWACreationProgressVestActivity, "系统错误，请稍后重试")
                                // A system or file error gets the fixed "系统错误" toast. Any other
                                // error prefixes the raw errorMsg.
                                finish()
                            } else {
                                // 其他错误，保持原错误提示
                                ToastUtil.show(this@QWACreationProgressVestActivity, "制作请求失败: $errorMsg")
                                finish()
                            }
                        }
                    }
                }
            })
        }
        
        LogUtils.d(TAG, "=== 模板制作API调用完成 ===")
    }
    
    /**
     * 更新制作进度
     */
    private fun updateCreationProgress(message: String) {
        // This only logs. No view shows the message.
        LogUtils.d(TAG, "更新制作进度: $message")
    }
    
    /**
     * 显示Loading状态
     */
    private fun showLoading() {
        // Loading and progress are mutually exclusive containers. The page starts in the loading
        // state, and showProgressBar switches it over.
        LogUtils.d(TAG, "显示Loading")
        binding.loadingContainer.visibility = View.VISIBLE
        binding.progressContainer.visibility = View.GONE
        
        LogUtils.d(TAG, "开始加载GIF动画: gif_loading2")
        // The log says gif_loading2, but the GIF loaded is placeholder_weibao, the same one
        // setupGifAnimation uses.
        GlideUtil.loadGif(this, R.drawable.placeholder_weibao, binding.ivLoading)
    }
    
    /**
     * 隐藏Loading状态
     */
    private fun hideLoading() {
        // Can be called several times, for example by an error handler and then by
        // showProgressBar. Hiding twice is harmless.
        LogUtils.d(TAG, "隐藏Loading")
        binding.loadingContainer.visibility = View.GONE
        
        // 清理Glide加载
        if (!isFinishing && !isDestroyed) {
            // Glide is not called once the activity is finishing or destroyed.
            GlideUtil.clear(binding.ivLoading)
        }
    }
    
    /**
     * 显示制作进度条
     */
    private fun showProgressBar() {
        // Called once per request id, from the make success callbacks or from onCreate. It resets
        // the bar and startTime and then starts a new animation.
        LogUtils.d(TAG, "显示制作进度条")
        
        // 隐藏Loading
        if (!isFinishing && !isDestroyed) {
            // The same state guard wraps hideLoading each time it is called.
            hideLoading()
        }
        
        // 显示进度条容器
        binding.progressContainer.visibility = View.VISIBLE
        
        // 重置进度
        binding.progressBar.progress = 0
        // The bar and the clock are reset together, so the first animation tick shows 0% with the
        // full makeTime left.
        currentProgress = 0
        startTime = System.currentTimeMillis()
        
        // 更新提示文字
        binding.tvProgressInfo.text = "作品正在生成，${formatMakeTimeDisplay(makeTime)}"
        
        // 启动进度动画
        startProgressAnimation()
    }
    
    /**
     * 隐藏制作进度条
     */
    private fun hideProgressBar() {
        // Used on the failure and error paths. The success path calls setProgressComplete instead,
        // so the bar stays visible at 100%.
        LogUtils.d(TAG, "隐藏制作进度条")
        binding.progressContainer.visibility = View.GONE
        
        // 停止进度动画
        stopProgressAnimation()
        
        // 显示"稍后查看"按钮
        binding.tvLookLater.visibility = View.VISIBLE
    }
    
    /**
     * 开始轮询查询结果
     */
    private fun startQueryingResult() {
        // Callers check the id first, so this guard only matters if the method is called without
        // one.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }
        
        // The count starts at zero whenever polling starts for a request id.
        queryErrorCount = 0
        
        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId")
        LogUtils.d(TAG, "轮询间隔: ${queryInterval}毫秒 (${queryInterval/1000}秒)")
        
        // 创建轮询任务
        queryRunnable = object : Runnable {
            // Each tick fires a query and re-posts itself after queryInterval. It does not wait
            // for the previous response, so slow replies can overlap the next query.
            override fun run() {
                queryMakeResult()
                // 继续轮询
                queryHandler.postDelayed(this, queryInterval)
            }
        }
        
        // 立即执行第一次查询
        queryMakeResult()
        // 然后开始定时轮询
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }
    
    /**
     * 停止轮询查询
     */
    private fun stopQueryingResult() {
        // Removes the pending tick and clears the reference. Queries already sent can still call
        // back later; the isFinishing and isDestroyed guard in onSuccess handles that.
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let {
            queryHandler.removeCallbacks(it)
        }
        queryRunnable = null
    }
    
    /**
     * 查询制作结果
     */
    private fun queryMakeResult() {
        // Called by the first immediate query and by every tick of queryRunnable.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }
        
        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")
        
        // Responses are handled on the UI thread. A null body only logs: the error count is not
        // changed and polling goes on.
        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(result: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                
                if (result != null) {
                    LogUtils.d(TAG, "制作状态: ${result.status}")
                    LogUtils.d(TAG, "制作结果: ${result.result}")
                    LogUtils.d(TAG, "结果列表: ${result.resultList}")
                    
                    runOnUiThread {
                        // This drops responses that arrive after finish or destroy, for example
                        // from a query that was still in flight.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        // 根据制作状态处理
                        when {
                            // Only a processing status resets the error count. An unknown status
                            // leaves the count as it is.
                            result.isProcessing() -> {
                                // 制作中，更新进度显示
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // 重置错误计数（正常情况）
                                queryErrorCount = 0
                                updateCreationProgress("制作处理中，请稍候...")
                            }
                            // Required order: stop polling first, so no later tick can run, then
                            // show 100%, then navigate or trigger the pay pop.
                            result.isSuccess() -> {
                                // 制作成功，停止轮询，先设置进度为100%，然后跳转到结果页
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                // The progress animation is stopped inside setProgressComplete,
                                // not here.
                                stopQueryingResult()
                                // 重置错误计数
                                queryErrorCount = 0
                                // 先设置进度为100%
                                setProgressComplete()
                                // 然后处理结果并跳转
                                handleMakeSuccess(result)
                            }
                            // A failed status hides the bar, toasts "制作失败" and finishes 2 s later
                            // through handleMakeFailure.
                            result.isFailed() -> {
                                // 制作失败，停止轮询并退出界面
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                stopQueryingResult()
                                // 重置错误计数
                                queryErrorCount = 0
                                // hideProgressBar also stops the animation and shows "look later"
                                // before handleMakeFailure does the same.
                                hideProgressBar()
                                handleMakeFailure("制作失败")
                            }
                            else -> {
                                // 未知状态，继续轮询
                                LogUtils.w(TAG, "未知制作状态: ${result.status}")
                                updateCreationProgress("制作状态未知，继续等待...")
                            }
                        }
                    }
                } else {
                    // An empty body counts as neither progress nor error.
                    LogUtils.w(TAG, "查询结果为空")
                }
            }
            
            // Query errors go through three tiers: violation (dialog, stop), no-face code or
            // message (stop and toast, plus the no-face dialog when the message matched), and
            // everything else (counted retry).
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                
                 // 添加详细错误信息日志
                 LogUtils.d(TAG, "错误代码: $code")
                 LogUtils.d(TAG, "错误消息长度: ${errorMsg.length}")
                 LogUtils.d(TAG, "错误消息包含'1008007001': ${errorMsg.contains("1008007001")}")
                 LogUtils.d(TAG, "错误消息包含'1008007004': ${errorMsg.contains("1008007004")}")
                 LogUtils.d(TAG, "错误消息包含'未检测到人脸': ${errorMsg.contains("未检测到人脸")}")
                 LogUtils.d(TAG, "错误消息包含'照片未检测到人脸': ${errorMsg.contains("照片未检测到人脸")}")
                 LogUtils.d(TAG, "错误消息包含'违规': ${errorMsg.contains("违规")}")
                
                // Unlike onSuccess, this block does not check isFinishing or isDestroyed before
                // touching views.
                runOnUiThread {
                    // 检查是否为违规错误码
                    if (checkAndHandlePhotoViolationError(code, errorMsg)) {
                        // 照片违规错误已被处理，停止轮询并隐藏进度条
                        stopQueryingResult()
                        hideProgressBar()
                    } else if (code == FaceErrorHandler.ErrorCode.NO_FACE_DETECTED || checkAndHandleNoFaceError(errorMsg)) {
                        // 特殊错误已被处理，停止轮询并隐藏进度条
                        stopQueryingResult()
                        hideProgressBar()
                        // 显示错误信息
                        ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                    } else {
                        // 其他错误，使用错误计数机制
                        queryErrorCount++
                        LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                        
                        // Worked count with MAX_QUERY_ERROR_COUNT 3: errors 1 and 2 toast and
                        // polling continues. Error 3 stops polling, re-enables gestures, toasts
                        // and finishes after 1 s. A processing reply in between resets the count
                        // to 0.
                        if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                            // 错误次数超过限制，停止轮询并退出界面
                            LogUtils.e(TAG, "查询错误次数超过限制，停止轮询并退出界面")
                            stopQueryingResult()
                            hideProgressBar()
                            
                            // 恢复系统手势（因为要退出当前界面）
                            enableSystemBackGesture()
                            
                            // 显示错误提示
                            ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                            
                            // 延迟退出界面，让用户看到错误提示
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The guard skips finish if the page already closed during the 1 s
                                // delay.
                                if (!isFinishing && !isDestroyed) {
                                    LogUtils.d(TAG, "查询错误过多，退出制作界面")
                                    finish()
                                }
                            }, 1000) // 延迟1秒退出
                        } else {
                            // 错误次数未超过限制，继续轮询
                            LogUtils.d(TAG, "错误次数未超过限制，继续轮询")
                            // queryRunnable is still scheduled at this point, so the next tick
                            // retries after queryInterval.
                            ToastUtil.show(this@QWACreationProgressVestActivity, errorMsg)
                            // 继续轮询（不停止轮询）
                        }
                    }
                }
            }
        })
    }
    
    /**
     * 处理制作成功
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        // Runs after setProgressComplete. It restores gestures, builds the result URL list, and
        // then chooses between direct navigation and the pay pop.
        LogUtils.d(TAG, "处理制作成功结果")
        
        // 恢复系统手势
        enableSystemBackGesture()
        
        // 进度已经在 queryMakeResult 中设置为100%，这里显示"稍后查看"按钮
        binding.tvLookLater.visibility = View.VISIBLE
        
        // 显示成功提示
        ToastUtil.show(this, "制作完成！")
        
        // 更新进度（100%已经在queryMakeResult中设置）
        updateCreationProgress("制作完成！")
        
        // 跳转到结果页面
        val resultType = templateType // 使用页面进入时保存的templateType
        
        LogUtils.d(TAG, "跳转到结果页面，类型: $resultType")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "制作结果: ${result.result}")
        LogUtils.d(TAG, "结果列表: ${result.resultList}")
        
        // 构建结果URL列表
        val resultUrls = mutableListOf<String>()
        
        // 添加主要结果URL
        result.result?.let { 
            // Order of the URL list: the main result first, then resultList. Example: result "a"
            // with resultList ["b","c"] gives [a, b, c]. An empty main result is skipped, so [b,
            // c].
            if (it.isNotEmpty()) {
                resultUrls.add(it)
            }
        }
        
        // 添加结果列表中的其他URL
        result.resultList?.let { 
            // Entries in resultList are added as they are, with no check for duplicates or empty
            // strings.
            if (it.isNotEmpty()) {
                resultUrls.addAll(it)
            }
        }
        
        LogUtils.d(TAG, "最终结果URL列表: $resultUrls")
        
        // 判断当前模板是否为积分类模板
        val isPointsCreated = templatePoints > 0
        
        // Checks in order: points template, free creation, viewType 0. Any of the three navigates
        // at once; otherwise the pay pop decides.
        if (isPointsCreated) {
            LogUtils.d(TAG, "积分类模板（需要积分: $templatePoints），跳过付费弹窗，直接跳转到结果页")
            navigateToResultPage(resultType, result, resultUrls)
        } else {
            // 如果是视频观看激励免费制作的模板，直接跳过付费弹窗
            if (isFreeCreated) {
                LogUtils.d(TAG, "观看激励视频免费制作的模板，跳过付费弹窗，直接跳转到结果页")
                navigateToResultPage(resultType, result, resultUrls)
            } else {
                // 检查viewType是否为0（审核模式）
                val viewType = PayPopManager.getInstance().getViewType()
                // getViewType comes from PayPopManager. Only the value 0 skips the pop.
                if (viewType == 0) {
                    // 审核模式，不触发弹窗，直接跳转到结果页
                    LogUtils.d(TAG, "审核模式（viewType=0），跳过付费弹窗，直接跳转到结果页")
                    navigateToResultPage(resultType, result, resultUrls)
                } else {
                    // 触发弹窗，等待回调，上报传参 after 代表完成弹窗
                    PayPopTriggerManager.triggerPayPop(
                        this, 
                        "after",
                        { actionVo ->
                            if (actionVo != null) {
                                LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                                // 弹窗已处理，根据硬卡/非硬卡模式决定是否继续
                                val isHardMode = actionVo.necessarily == 1
                                // necessarily == 1 means the page stays open and does not
                                // navigate. A null actionVo, or any other necessarily value, goes
                                // on to the result page.
                                if (isHardMode) {
                                    LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                                    // 硬卡模式：不继续制作流程
                                } else {
                                    LogUtils.d(TAG, "非硬卡模式，继续制作流程")
                                    navigateToResultPage(resultType, result, resultUrls)
                                }
                            } else {
                                // 无需弹窗，直接继续制作流程
                                LogUtils.d(TAG, "无需显示付费弹窗，继续跳转到结果页面")
                                navigateToResultPage(resultType, result, resultUrls)
                            }
                        },
                        true
                    )
                }
            }
        }
    }
    
    /**
     * 导航到结果页面的方法
     * 用于在弹窗处理后继续跳转
     */
    private fun navigateToResultPage(resultType: Int, result: SzkjMakeModuleRespAPPVO, resultUrls: List<String>) {
        // Opens the result page with the collected URLs and flags, then finishes this page.
        LogUtils.d(TAG, "跳转到结果页面")
        
        // 判断当前模板是否为积分类模板
        val isPointsCreated = templatePoints > 0
        LogUtils.d(TAG, "模板积分: $templatePoints, 是否为积分制作: $isPointsCreated")
        
        // Extras sent: result_type, result_id (the main result), result_title, result_images,
        // EXTRA_RESULTCOVER_TIME, is_points_created, is_free_created, and from_work_fragment only
        // when isTop.
        val resultIntent = Intent(this, QWACreationResultActivity::class.java).apply {
            // 传递结果数据
            putExtra("result_type", resultType)
            putExtra("result_id", result.result ?: "")
            putExtra("result_title", templateTitle)
            // putStringArrayListExtra needs an ArrayList, so the List is copied into one.
            putStringArrayListExtra("result_images", ArrayList(resultUrls))
            
            // 传递上盖时机参数
            putExtra("EXTRA_RESULTCOVER_TIME", resultcoverTime)
            
            // 传递是否为积分制作的标识
            putExtra("is_points_created", isPointsCreated)
            
            // 传递是否为免费制作的标识
            putExtra("is_free_created", isFreeCreated)
            
            // 🔥 传递来源标记
            if (isTop) {
                putExtra("from_work_fragment", true)
            }
            
            // 清除目标页面之上的Activity
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing QWACreationResultActivity instance in the
        // task to the top, clearing the activities above it.
        startActivity(resultIntent)
        
        // 结束制作进度页面
        finish()
    }
    
    /**
     * 处理制作失败
     */
    private fun handleMakeFailure(errorMsg: String) {
        // Callers stop polling before calling this method. It only restores gestures, toasts, and
        // finishes after 2 s.
        LogUtils.e(TAG, "处理制作失败: $errorMsg")
        
        // 恢复系统手势
        enableSystemBackGesture()
        
        // 显示"稍后查看"按钮
        binding.tvLookLater.visibility = View.VISIBLE
        
        // 显示失败提示
        ToastUtil.show(this, "制作失败: $errorMsg")
        
        // 更新状态
        updateCreationProgress("制作失败: $errorMsg")
        
        // 延迟退出制作界面
        Handler(Looper.getMainLooper()).postDelayed({
            // This Handler is created inline and is not kept, so the guard protects against
            // finishing twice.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "制作失败，退出制作界面")
                finish()
            }
        }, 2000) // 延迟2秒，让用户看到失败提示
    }
    
    /**
     * 检查并处理照片违规错误
     * @param errorCode 错误码
     * @param errorMsg 错误消息
     * @return 如果是照片违规错误并已处理，返回true；否则返回false
     */
    private fun checkAndHandlePhotoViolationError(errorCode: Int, errorMsg: String): Boolean {
        // 检查是否为照片违规错误码或错误消息包含违规字样
        val isViolationError = errorCode == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || 
                              errorMsg.contains("1008007004") || 
                              errorMsg.contains("违规")
        
        // The test matches on either source: the IMAGE_VIOLATION code, or a message containing
        // "1008007004" or "违规". Example: code 0 with the message "图片违规" still matches.
        if (isViolationError) {
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            
            // 隐藏 loading（如果存在）
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }
            
            // 停止轮询和进度动画
            stopQueryingResult()
            stopProgressAnimation()
            
            // 恢复系统手势
            enableSystemBackGesture()
            
            // 使用专用的错误弹框
            ErrorDialog.show(
                this,
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
                "您所选择的照片涉嫌违规，请重新选择一张后重试",
                object : ErrorDialog.OnErrorDialogClickListener {
                    // All three dialog buttons finish the page. Gestures were already restored
                    // before the dialog was shown.
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // 返回上一页
                        finish()
                    }
                    
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击了'重新选择'按钮")
                        // 返回上一页
                        finish()
                    }
                    
                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        // 返回上一页，让用户去拍照
                        finish()
                    }
                }
            )
            
            // Returning true tells the caller that the dialog now owns the exit, so the caller
            // skips its own toast.
            return true // 错误已处理
        }
        
        return false // 不是照片违规错误，需要继续处理
    }
    
    /**
     * 检查并处理未检测到人脸错误
     * @param errorMsg 错误消息
     * @return 如果是未检测到人脸错误并已处理，返回true；否则返回false
     */
    private fun checkAndHandleNoFaceError(errorMsg: String): Boolean {
        // 检查错误消息是否为未检测到人脸（不使用错误码判断）
        val isNoFaceError = errorMsg.contains("1008007001") || 
                           errorMsg.contains("未检测到人脸") || 
                           errorMsg.contains("照片未检测到人脸")
        
        // Only the message text is tested, never the code. The "1008007001" substring test catches
        // servers that put the code inside the message.
        if (isNoFaceError) {
            LogUtils.d(TAG, "检测到未检测到人脸错误，显示专用错误弹窗")
            
            // 隐藏 loading（如果存在）
            if (!isFinishing && !isDestroyed) {
                hideLoading()
            }
            
            // 使用专用的错误弹框
            ErrorDialogUtils.showNoFaceDetectedError(
                this,
                object : ErrorDialog.OnErrorDialogClickListener {
                    // Unlike the violation path, gestures are restored here, in each button
                    // callback, rather than before the dialog is shown.
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // 恢复系统手势
                        enableSystemBackGesture()
                        // 返回上一页
                        finish()
                    }
                    
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        // 恢复系统手势
                        enableSystemBackGesture()
                        // 返回上一页，让用户去重新选择照片
                        finish()
                    }
                    
                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        // 恢复系统手势
                        enableSystemBackGesture()
                        // 返回上一页，让用户去重新选择照片
                        finish()
                    }
                }
            )
            
            return true // 错误已处理
        }
        
        return false // 不是未检测到人脸错误，需要继续处理
    }
    
    /**
     * 检查并处理系统错误或文件错误
     * @param errorMsg 错误消息
     * @return 如果是系统错误或文件错误并已处理，返回true；否则返回false
     */
    private fun checkAndHandleSystemError(errorMsg: String): Boolean {
        // 检查是否为系统错误或文件相关错误
        val isSystemError = errorMsg.contains("系统错误") || 
                           errorMsg.contains("服务器错误") || 
                           errorMsg.contains("网络错误") ||
                           errorMsg.contains("500") ||
                           errorMsg.contains("502") ||
                           errorMsg.contains("503") ||
                           errorMsg.contains("504") ||
                           errorMsg.contains("timeout") ||
                           errorMsg.contains("连接超时") ||
                           errorMsg.contains("请求超时") ||
                           errorMsg.contains("文件不存在") ||
                           errorMsg.contains("无法从路径创建文件") ||
                           errorMsg.contains("无法创建文件上传请求") ||
                           errorMsg.contains("API调用创建失败") ||
                           errorMsg.contains("文件上传失败") ||
                           errorMsg.contains("上传失败") ||
                           errorMsg.contains("创建文件失败") ||
                           errorMsg.contains("文件路径错误") ||
                           errorMsg.contains("网络连接失败") ||
                           errorMsg.contains("服务器连接失败")
        
        // The message tests are plain case-sensitive substring checks, and any single match is
        // enough. The method stops polling and the animation and shows "look later", but it does
        // not toast or finish; callers do.
        if (isSystemError) {
            LogUtils.e(TAG, "检测到系统错误或文件错误: $errorMsg")
            
            // 停止轮询和进度动画
            stopQueryingResult()
            stopProgressAnimation()
            
            // 显示"稍后查看"按钮
            binding.tvLookLater.visibility = View.VISIBLE
            
            return true // 错误已处理
        }
        
        return false // 不是系统错误或文件错误，需要继续处理
    }

    
    /**
     * 开始进度条动画
     */
    private fun startProgressAnimation() {
        // The bar is driven by wall-clock time, not by server progress. It ticks once per second
        // until it reaches 99%.
        LogUtils.d(TAG, "开始进度条动画，制作时间: ${makeTime}秒")
        
        // 创建进度更新Runnable
        progressRunnable = object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()
                // Integer seconds. Example: makeTime 120, elapsed 30 gives (30/120)*100 = 25%.
                // With makeTime 0 the total is 60, so elapsed 30 gives 50%.
                val elapsed = (currentTime - startTime) / 1000 // 已经过时间(秒)
                // 总时间：如果makeTime为0则使用默认值60秒
                val totalTime = if (makeTime > 0) makeTime else 60L
                // 进度 = 已过时间 / 总时间
                val progress = if (totalTime > 0) {
                    ((elapsed.toFloat() / totalTime) * 100).toInt()
                } else {
                    // This branch is not reached, because totalTime is always makeTime when that
                    // is positive, or 60.
                    0
                }
                
                // 进度条不能超过99%，只有制作完成才能到100%
                currentProgress = minOf(progress, 99)
                
                // 更新进度条
                binding.progressBar.progress = currentProgress
                
                // 更新进度文字
                binding.tvProgressText.text = "制作中..." + "$currentProgress%"
                
                // 计算剩余时间并记录日志
                val remainingTime = maxOf(0L, totalTime - elapsed)
                // Minutes round up. Example: 61 s left gives (61+59)/60 = 2 minutes; 60 s left
                // gives 1 minute.
                val remainingTimeText = when {
                    remainingTime <= 0 -> "即将完成"
                    remainingTime < 60 -> "剩余${remainingTime}秒"
                    else -> "剩余${(remainingTime + 59) / 60}分钟"
                }
                
                // 记录进度条动态变化日志
                LogUtils.d(TAG, "进度更新: $currentProgress%, 剩余时间: $remainingTimeText")
                
                // 如果进度小于99%，继续动画
                if (currentProgress < 99) {
                    // The task stops re-posting once the bar shows 99. After that only
                    // setProgressComplete moves the bar, to 100.
                    progressHandler.postDelayed(this, 1000) // 每秒更新一次
                }
            }
        }
        
        // 开始动画
        progressHandler.post(progressRunnable!!)
    }
    
    /**
     * 停止进度条动画
     */
    private fun stopProgressAnimation() {
        // Safe to call more than once: with no runnable stored, it only logs.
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
        // The only place that sets the bar to 100. It then stops the 1-second ticks so they cannot
        // overwrite the 100%.
        LogUtils.d(TAG, "设置进度条为完成状态")
        // 设置进度为100%
        binding.progressBar.progress = 100
        // 更新进度文字
        binding.tvProgressText.text = "制作完成...100%"
        // 停止动画
        stopProgressAnimation()
    }
    
    /**
     * 格式化制作时间显示
     */
    private fun formatMakeTimeDisplay(timeInSeconds: Long): String {
        // Estimate text. Example: 0 gives 1 minute, 45 gives 45 seconds, 60 gives 1 minute, and 61
        // gives 2 minutes because of the round-up.
        return when {
            timeInSeconds <= 0 -> "预计需要1分钟"
            timeInSeconds < 60 -> "预计需要${timeInSeconds}秒"
            else -> "预计需要${(timeInSeconds + 59) / 60}分钟"
        }
    }
    
    /**
     * 计算轮询间隔时间
     */
    private fun calculateQueryInterval(makeTimeSeconds: Long): Long {
        // Interval rule: a third of makeTime in whole seconds, clamped to 5–30 s. Examples: 0
        // gives 10000 ms, 10 gives 5000, 20 gives 6000, 60 gives 20000, and 120 gives 40000,
        // clamped to 30000.
        return when {
            makeTimeSeconds <= 0 -> 10000L // 默认10秒
            makeTimeSeconds < 15 -> 5000L // 小于15秒，每5秒查一次
            else -> {
                // 不少于15秒，按制作时间的1/3计算，最少5秒
                minOf(maxOf(5000L, (makeTimeSeconds / 3) * 1000L), 30000L) // 最多30秒
            }
        }
    }

    /**
     * Cancels both handler loops, so no tick runs against destroyed views. Delayed callbacks on
     * inline Handlers are not cancelled here; they rely on their own isFinishing or isDestroyed
     * guards.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 停止轮询
        stopQueryingResult()
        // 停止进度动画
        stopProgressAnimation()
        
        // 恢复系统手势
        enableSystemBackGesture()
    }
    
    /**
     * Gestures are excluded again each time the window regains focus, for example after a dialog
     * or the pay pop closes. enableSystemBackGesture calls made earlier are undone by this.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 重新获得焦点时重新进行手势屏蔽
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
     * 屏蔽系统手势和按钮
     * 在制作过程中禁用返回手势，用户必须等待制作完成
     * 但允许用户点击"稍后查看"按钮
     */
    private fun disableSystemBackGesture() {
        // Two layers: window gesture exclusion covering the whole screen (Android 10 and later),
        // plus a touch listener on the root view. Vendor-specific branches run in between.
        try {
            LogUtils.d(TAG, "=== 开始屏蔽系统手势 ===")
            
            // 检测系统类型
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            LogUtils.d(TAG, "检测到系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            
            // 方法1: 使用标准系统手势排除区域 API (Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // The rect spans the full display width and height in pixels, so back-swipe
                    // exclusion is requested for the whole window.
                    val exclusionRect = Rect(0, 0, 
                        resources.displayMetrics.widthPixels, 
                        resources.displayMetrics.heightPixels)
                    window.setSystemGestureExclusionRects(listOf(exclusionRect))
                    LogUtils.d(TAG, "成功设置系统手势排除区域")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "设置系统手势排除区域失败: ${e.message}")
                }
            }
            
            // 内联系统特殊处理逻辑
            when (systemType) {
                // Each vendor branch has its own try/catch, so an exception there does not skip
                // the steps that follow.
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
            
            // 方法2: 使用标准手势排除区域API (Android 11+)
            try {
                // On Android 11 and later this sets the same full-screen rect a second time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val exclusionRect = Rect(0, 0, 
                        resources.displayMetrics.widthPixels, 
                        resources.displayMetrics.heightPixels)
                    window.setSystemGestureExclusionRects(listOf(exclusionRect))
                    LogUtils.d(TAG, "成功设置Android 11+手势排除区域")
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置Android 11+手势排除区域失败: ${e.message}")
            }
            
            // 方法3: 拦截触摸事件，防止右滑返回
            try {
                // Only ACTION_DOWN is consumed, and only within the left 10% of the width.
                // Example: on a 1080 px wide screen, x < 108.
                binding.root.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // 检查是否是从左边缘开始的触摸（右滑手势常见起始点）
                            if (event.x < resources.displayMetrics.widthPixels * 0.1) {
                                LogUtils.d(TAG, "拦截左边缘触摸事件，防止右滑返回")
                                true // 消费事件，阻止向上传递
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
     * 处理返回按钮
     * 制作过程中不执行默认返回处理，只提示用户无法返回
     */
    override fun onBackPressed() {
        // super.onBackPressed is not called, so the back key never closes the page. Only the
        // buttons and the result or error paths call finish.
        LogUtils.d(TAG, "用户尝试返回，但在制作过程中被屏蔽")
        ToastUtil.show(this, "制作过程中无法返回，请等待制作完成")
    }
    
    /**
     * 检测是否为MIUI系统
     * @deprecated 建议使用 SystemDetectionUtils.isMIUI()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isMIUI()")
    private fun isMIUISystem(): Boolean {
        // A thin wrapper that delegates to SystemDetectionUtils.isMIUI. Nothing in this class
        // calls it.
        return SystemDetectionUtils.isMIUI()
    }
    
    /**
     * MIUI系统手势屏蔽
     */
    private fun disableMIUIGesture() {
        // Three independent attempts, each in its own try/catch, so one failure does not stop the
        // others.
        try {
            LogUtils.d(TAG, "开始设置MIUI特殊手势控制")
            
            // 方法1: 使用MIUI特有的手势控制API
            try {
                // Looked up by reflection on the window's runtime class. If the method is absent,
                // getMethod throws, and the catch below logs the message.
                val setExtraFlagsMethod = window.javaClass.getMethod("setExtraFlags", Int::class.java, Int::class.java)
                setExtraFlagsMethod.invoke(window, 0x00000001, 0x00000001)
                LogUtils.d(TAG, "成功设置MIUI特有手势控制")
            } catch (e: Exception) {
                LogUtils.d(TAG, "MIUI特有手势控制设置失败: ${e.message}")
            }
            
            // 方法2: 使用反射设置手势排除区域
            try {
                // The lookup uses only the direct superclass of this activity. If that class does
                // not declare the method, getDeclaredMethod throws and the catch logs it.
                val method = this.javaClass.superclass?.getDeclaredMethod("setSystemGestureExclusionRects", List::class.java)
                method?.let { m ->
                    m.isAccessible = true
                    val exclusionRect = Rect(0, 0, 
                        resources.displayMetrics.widthPixels, 
                        resources.displayMetrics.heightPixels)
                    m.invoke(this, listOf(exclusionRect))
                    LogUtils.d(TAG, "成功使用反射设置MIUI手势控制")
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "反射设置MIUI手势控制失败: ${e.message}")
            }
            
            // 方法3: 拦截触摸事件，防止右滑返回
            try {
                // A wider edge, 15% of the width, is used on ACTION_DOWN. ACTION_MOVE is also
                // consumed for rightward moves that start near the left edge.
                binding.root.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // 检查是否是从左边缘开始的触摸（右滑手势常见起始点）
                            if (event.x < resources.displayMetrics.widthPixels * 0.15) {
                                LogUtils.d(TAG, "MIUI系统：拦截左边缘触摸事件，防止右滑返回")
                                true // 消费事件，阻止向上传递
                            } else {
                                false
                            }
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // 检查是否是右滑手势（无历史点时以当前点为起点）
                            val x = event.x
                            // Only the first historical sample of this move event is compared, not
                            // the original down point. Example: a 1080 px screen with historicalX
                            // 100 and x 160 is consumed, since 100 < 162 and 160 > 150.
                            val historicalX = if (event.historySize > 0) event.getHistoricalX(0) else x
                            if (historicalX < resources.displayMetrics.widthPixels * 0.15 && x > historicalX + 50) {
                                LogUtils.d(TAG, "MIUI系统：拦截右滑手势，防止返回")
                                true // 消费事件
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
     * EMUI系统手势屏蔽
     */
    private fun disableEMUIGesture() {
        // Only logs. For this system type the standard exclusion in disableSystemBackGesture is
        // the only measure.
        try {
            LogUtils.d(TAG, "开始设置EMUI特殊手势控制")
            
            // EMUI系统依赖标准API，无额外处理
            
            LogUtils.d(TAG, "EMUI特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置EMUI特殊手势控制时发生异常: ${e.message}")
        }
    }
    
    /**
     * ColorOS系统手势屏蔽
     */
    private fun disableColorOSGesture() {
        // Only logs, as for the previous system type; the standard exclusion does the work.
        try {
            LogUtils.d(TAG, "开始设置ColorOS特殊手势控制")
            
            // ColorOS系统依赖标准API，无额外处理
            
            LogUtils.d(TAG, "ColorOS特殊手势控制设置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置ColorOS特殊手势控制时发生异常: ${e.message}")
        }
    }
    
    /**
     * 恢复系统手势
     */
    private fun enableSystemBackGesture() {
        // Clears the exclusion rects only. The root touch listener stays in place, and
        // onWindowFocusChanged can exclude gestures again.
        try {
            // 恢复系统手势
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setSystemGestureExclusionRects(emptyList())
            }
            
            LogUtils.d(TAG, "成功恢复系统手势")
        } catch (e: Exception) {
            LogUtils.w(TAG, "恢复系统手势失败: ${e.message}")
        }
    }
}
