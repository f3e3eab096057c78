/*
 * Shows the photo picked for a template and lets the user swap it by camera or gallery. On confirm
 * it runs a gated chain that ends in a creation screen or in a result for the caller. Template
 * data is read once from the launching intent in onCreate. selectedImageUri and selectedImagePath
 * are the shared state: onCreate and onActivityResult write them, and every later step reads them.
 * The confirm chain runs the face-count and free/member/points checks, a pay popup, the
 * authorization dialog, an optional pre-check, an upload and an add-to-face-library call, each
 * started from the previous step's callback. Dual-face mode ends with setResult and finish, while
 * single-face mode starts a progress activity and finishes.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ImageView
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityPhotoSelectionBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.ui.dialog.RewardedVideoDialog
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOR11sDiagnosticUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 照片选择页面
 * 显示选择的图片、开始制作按钮、更换图片和拍照功能
 * 支持双人脸模式图片选择
 */
class MFCPhotoSelectionActivity : BaseActivity<ActivityPhotoSelectionBinding>() {

    /**
     * Tag passed to every LogUtils call in this class, so all log output from this screen can be
     * filtered under one name.
     */
    val TAG = "PhotoSelectionActivity"
    
    /**
     * Intent extra keys read in onCreate; callers must use exactly these strings or the matching
     * field keeps its default. The dual-face keys are also written back into the result intent by
     * the two return methods, so the caller reads them under the same names.
     */
    companion object {
        const val EXTRA_IMAGE_URI = "image_uri"
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        const val EXTRA_FACE_NUM = "face_num"
        const val EXTRA_TEMPLATE_COVER_URL = "template_cover_url"
        const val EXTRA_TEMPLATE_VIDEO_URL = "template_video_url"
        const val EXTRA_MAKE_TIME = "make_time"
        const val EXTRA_TEMPLATE_POINTS = "template_points"
        const val EXTRA_IS_FREE_TEMPLATE = "is_free_template"
        const val EXTRA_IS_DUAL_FACE_MODE = "is_dual_face_mode"
        const val EXTRA_CURRENT_SELECTED_SIDE = "current_selected_side"
        const val EXTRA_LEFT_FACE_ID = "left_face_id"
        const val EXTRA_RIGHT_FACE_ID = "right_face_id"
        /**
         * Default template type used when the launching intent carries no type. Any value other
         * than TYPE_VIDEO or TYPE_MULTI_IMAGE makes proceedWithCreation skip the pre-check and go
         * straight to startCreationProcess.
         */
        const val TYPE_SINGLE_IMAGE = 3
    }
    
    /**
     * Inflates the layout binding whose views (tvTitle, ivBack, btnChangeImage, btnStartCreate,
     * ivSelectedPhoto) the rest of this class reaches through `binding`.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityPhotoSelectionBinding {
        return ActivityPhotoSelectionBinding.inflate(inflater)
    }
    
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String = ""
    private var templateId: String = ""
    private var templateTitle: String = ""
    private var templateType: Int = TYPE_SINGLE_IMAGE
    /**
     * Number of faces the template needs. Zero skips the membership check in
     * checkTemplateRequirementsAndProceed and skips the face-library upload, so the local file
     * path is used directly.
     */
    private var faceNum: Long = 0L
    private var templateCoverUrl: String = ""
    private var templateVideoUrl: String = ""
    /**
     * Passed through unchanged to the progress activity; nothing on this screen reads it
     * otherwise.
     */
    private var makeTime: Long = 0L
    /**
     * A value above zero sends non-members, and the face-less route, through the points check.
     * Zero sends them to the pay popup or straight to authorization.
     */
    private var templatePoints: Long = 0L // 模板所需积分
    private var isFreeTemplate: Boolean = false // 是否为免费模板
    /**
     * Used for the two face-library calls, addUserImg and getUserImgList, whose callbacks continue
     * the creation chain.
     */
    private val publicRepository = PublicRepository()
    /**
     * Set by handleTakePhoto before the camera launches and read back in onActivityResult. It
     * exists only in memory, so the camera result can only be matched to a file while this
     * instance is alive.
     */
    private var currentPhotoFile: File? = null
    /**
     * Held so onDestroy can dismiss the dialog. showPhotoSelectionDialog replaces the reference
     * each time it opens a new one.
     */
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    /**
     * Declared var because resetNetworkState swaps in a new instance before every pre-check. The
     * error dialogs shown afterwards go through whichever instance is current at that moment.
     */
    private var preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this)
    /**
     * Single shared helper used here for permission checks and requests, MediaStore path lookup,
     * the temp photo file, and the camera and gallery intents.
     */
    private val permissionManager = XPermissionManager.getInstance()
    
    private var rewardedVideoDialog: RewardedVideoDialog? = null
    
    // 双人脸模式相关字段
    private var isDualFaceMode: Boolean = false // 是否为双人脸模式
    /**
     * Echoed back unchanged in both dual-face result intents, so the caller knows which slot the
     * returned image fills.
     */
    private var currentSelectedSide: String = "" // 当前选中的边：left 或 right
    private var leftFaceId: String = "" // 左人脸ID
    private var rightFaceId: String = "" // 右人脸ID
    
    // 是否已在本次会话中观看过激励视频
    private var hasWatchedRewardedVideoInThisSession = false
    
    /**
     * Reads templateTitle, which onCreate fills from the intent before it calls this method;
     * calling it earlier would show the field's empty initial value.
     */
    override fun initView() {
        // 设置模板标题
        binding.tvTitle.text = templateTitle
    }
    
    /**
     * Builds all state from the launching intent, then resolves a usable file path for any
     * incoming image. Only after that does it wire the views, show the image and record the
     * page-exposure event.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传入的参数
        val imageUriString = intent.getStringExtra(EXTRA_IMAGE_URI)

        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        // A missing title falls back to a fixed display name, so the title bar is never blank.
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"
        templateType = intent.getIntExtra(EXTRA_TEMPLATE_TYPE, TYPE_SINGLE_IMAGE)
        faceNum = intent.getLongExtra(EXTRA_FACE_NUM, 0L)
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        templateVideoUrl = intent.getStringExtra(EXTRA_TEMPLATE_VIDEO_URL) ?: ""
        makeTime = intent.getLongExtra(EXTRA_MAKE_TIME, 0L)
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0L)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)
        
        // 获取双人脸模式相关参数
        isDualFaceMode = intent.getBooleanExtra(EXTRA_IS_DUAL_FACE_MODE, false)
        currentSelectedSide = intent.getStringExtra(EXTRA_CURRENT_SELECTED_SIDE) ?: ""
        leftFaceId = intent.getStringExtra(EXTRA_LEFT_FACE_ID) ?: ""
        rightFaceId = intent.getStringExtra(EXTRA_RIGHT_FACE_ID) ?: ""
        
        // 处理传入的图片
        if (imageUriString != null) {
            val uri = Uri.parse(imageUriString)
            selectedImageUri = uri
            
            // 获取处理后的图片路径
            val processedImagePath = getImagePathFromUri(uri)
            selectedImagePath = normalizeImagePath(processedImagePath)
            
            // 如果图片路径为空，尝试重新处理
            if (selectedImagePath.isEmpty()) {
                val copiedPath = copyImageToPrivateDir(uri)
                if (copiedPath != null) {
                    selectedImagePath = normalizeImagePath(copiedPath)
                } else {
                    ToastUtil.show(this, "图片处理失败，请重新选择")
                }
            }
        }
        
        // 最后的安全检查：如果selectedImagePath仍为空但有URI，尝试复制文件
        if (selectedImagePath.isEmpty() && selectedImageUri != null) {
            val copiedPath = copyImageToPrivateDir(selectedImageUri!!)
            if (copiedPath != null) {
                selectedImagePath = normalizeImagePath(copiedPath)
            }
        }
        
        // Order matters: the title and listeners need the parsed extras, and loadSelectedImage
        // needs the resolved path. With no image at all, loadSelectedImage shows its load-failure
        // toast.
        initView()
        setupListeners()
        loadSelectedImage()
        
        // 友盟埋点：页面曝光
        if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
            UmengEventTracker.trackProcessPage(this, "photo_confirm", templateId)
        } else {
            UmengEventTracker.trackProcessPage(this, "album", templateId)
        }
    }
    
    /**
     * Wires the three buttons. Only the confirm button enters the creation chain, and only when a
     * photo is present.
     */
    private fun setupListeners() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) { view ->

            // 友盟埋点：关闭相册或关闭照片确认页
            val pageName = if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
                "close_photo_confirm"
            } else {
                "close_album"
            }
            UmengEventTracker.trackProcessClick(this, pageName, templateId)
            
            finish()
        }
        
        // 更换图片按钮
        ClickUtils.setOnClickListener(binding.btnChangeImage) { view ->

            // 友盟埋点：更换图片
            UmengEventTracker.trackProcessClick(this, "photo_confirm_change", templateId)
            
            showPhotoSelectionDialog()
        }
        
        // 使用这张图片
        ClickUtils.setOnClickListener(binding.btnStartCreate) { view ->
            if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
                // 友盟埋点：使用这张图片
                UmengEventTracker.trackProcessClick(this, "confirm", templateId)
                
                // 检查模版积分要求
                checkTemplateRequirementsAndProceed()
            } else {
                ToastUtil.show(this, "请先选择图片")
            }
        }
    }
    
    /**
     * 检查模版积分要求
     */
    private fun checkTemplateRequirementsAndProceed() {
        LogUtils.d(TAG, "=== 检查模板积分要求 ===")
        LogUtils.d(TAG, "模板积分: $templatePoints")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        
        // 检查是否有人脸
        val hasFaces = faceNum > 0
        LogUtils.d(TAG, "是否有人脸: $hasFaces")
        
        if (hasFaces) {
            // 有人脸 → 检查会员
            LogUtils.d(TAG, "有人脸，检查会员权限")
            checkMembershipPermission()
        } else {
            // 无人脸 → 直接进入制作流程
            LogUtils.d(TAG, "没有人脸，直接进入制作流程")
            proceedWithCreationFlow()
        }
    }
    
    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission() {
        LogUtils.d(TAG, "=== 检查会员权限 ===")
        
        // 免费模板不需要会员权限，直接进入制作流程
        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 检查用户是否是会员
        if (userInfoManager.isActiveMember()) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            showUserAuthorizationDialog()
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")
            // 用户不是会员，检查模板积分要求
            if (templatePoints > 0L) {
                // 模板需要积分，直接检查积分
                LogUtils.d(TAG, "模板需要积分: $templatePoints，直接检查积分")
                proceedWithCreationFlow()
            } else {
                    // 模板积分为0，走会员模式
                    LogUtils.d(TAG, "模板积分为0，走会员模式")

                    LogUtils.d(TAG, "未观看激励视频，走原来的流程（跳转会员界面）")
                    // Stores the points on this activity's own launching intent, so anything that
                    // later reads `intent` from this activity sees the value under
                    // "template_points".
                    intent.putExtra("template_points", templatePoints)
                    // The first callback receives the popup config: a null config or any
                    // necessarily value other than 1 continues to proceedWithCreationFlow, while 1
                    // stops the chain with only a log line. The last callback runs when the
                    // retention popup closes and applies the same rule through
                    // checkAndShowRewardedVideoAfterRetention.
                    PayPopTriggerManager.triggerPayPop(
                        this,
                        "before",
                        { config ->
                            if (config != null) {
                                LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                                
                                if (config.necessarily == 1) { // 1表示硬卡模式
                                    LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d(TAG, "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                LogUtils.d(TAG, "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        },
                        true,
                        true,
                        { config ->
                            // 挽留弹窗关闭后，检查是否需要显示激励视频弹窗
                            checkAndShowRewardedVideoAfterRetention(config)
                        }
                    )
            }
        }
        
        // Logged as soon as the popup is triggered; the popup callbacks can run later, so this
        // line does not mark the end of the flow.
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }
    
    /**
     * 挽留弹窗关闭后，检查是否需要显示激励视频弹窗
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        LogUtils.d(TAG, "挽留弹窗关闭，检查是否显示激励视频弹窗")
        
        // 如果是OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            if (config?.necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }
        
        // 检查是否为免费模板，免费模板不需要显示激励视频弹窗
        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }
        
        val payPopManager = PayPopManager.getInstance()
        val viewType = payPopManager.viewType
        //viewType==0是审核模式，不展示激励视频(只根据硬卡判断是否进入制作流程)
        if (viewType==0){
            LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (config?.necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        if (config?.necessarily == 1) {
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
    }
    
    /**
     * 继续制作流程
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d(TAG, "=== 继续制作流程 ===")
        
        if (templatePoints > 0L) {
            // 检查用户积分
            LogUtils.d(TAG, "模板需要积分: $templatePoints，检查用户积分")
            checkUserPointsAndProceed(templatePoints)
        } else {
            // 模板积分为0，走会员模式
            LogUtils.d(TAG, "模板积分为0，走会员模式")
            showUserAuthorizationDialog()
        }
    }
    
    /**
     * 检查用户积分并继续
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 先尝试从缓存获取用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")
            
            // requiredPoints is narrowed with toInt(), so only its low 32 bits take part in the
            // comparison.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                // 积分充足，继续下一步操作
                showUserAuthorizationDialog()
            } else {
                // 积分不足，跳转到积分购买界面
                LogUtils.d(TAG, "积分不足")

                val intent = Intent(this, MFCPointsBuyActivity::class.java)
                intent.putExtra("points", userPoints)
                startActivity(intent)
                LogUtils.d(TAG, "跳转到积分购买界面")
            }
        } else {
            // 如果没有缓存的用户信息，先获取
            LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
            // Both callbacks dismiss this loading dialog first, so it never outlives the request.
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "获取用户信息成功，积分: ${(userInfo.points ?: 0)}")
                    // A null points value counts as 0, so any requirement above zero sends the
                    // user to the purchase screen.
                    if ((userInfo.points ?: 0) >= requiredPoints.toInt()) {
                        LogUtils.d(TAG, "积分充足，继续下一步操作")
                        showUserAuthorizationDialog()
                    } else {
                        LogUtils.d(TAG, "积分不足")

                        val intent = Intent(
                            this@MFCPhotoSelectionActivity,
                            MFCPointsBuyActivity::class.java
                        )
                        intent.putExtra("points", (userInfo.points ?: 0))
                        startActivity(intent)
                        LogUtils.d(TAG, "跳转到积分购买界面")
                    }
                }
                
                // On failure the server's message is shown and the chain stops; the user has to
                // tap confirm again to retry.
                override fun onError(code: Int, errorMessage: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "获取用户信息失败: $errorMessage")
                    ToastUtil.show(this@MFCPhotoSelectionActivity, errorMessage)
                }
            })
        }
    }
    
    private fun loadSelectedImage() {
        if (selectedImagePath.isNotEmpty()) {
            val normalizedPath = normalizeImagePath(selectedImagePath)
            val uri = if (normalizedPath.startsWith("/")) Uri.parse("file://$normalizedPath") else Uri.parse(normalizedPath)
            
            LogUtils.d(TAG, "加载图片，路径: $normalizedPath, URI: $uri")
            
            // 使用高清晰度加载方法
            loadImageWithHighQuality(uri.toString())
        } else if (selectedImageUri != null) {

            // 使用高清晰度加载方法
            loadImageWithHighQuality(selectedImageUri.toString())
        } else {
            ToastUtil.show(this, "图片加载失败")
        }
    }
    
    /**
     * 使用高清晰度设置加载图片
     */
    private fun loadImageWithHighQuality(imageUrl: String) {
        try {
            // 计算合适的目标尺寸
            val density = resources.displayMetrics.density
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            // 根据屏幕密度调整目标尺寸
            val targetWidth = when {
                density >= 3.0f -> (screenWidth * 2.5f).toInt()
                density >= 2.0f -> (screenWidth * 2.0f).toInt()
                density >= 1.5f -> (screenWidth * 1.5f).toInt()
                else -> (screenWidth * 1.0f).toInt()
            }
            
            val targetHeight = when {
                density >= 3.0f -> (screenHeight * 2.5f).toInt()
                density >= 2.0f -> (screenHeight * 2.0f).toInt()
                density >= 1.5f -> (screenHeight * 1.5f).toInt()
                else -> (screenHeight * 1.0f).toInt()
            }
            
            // 使用GlideUtil的高清晰度方法加载
            loadImageWithGlideOptimization(imageUrl, targetWidth, targetHeight)
            
        } catch (e: Exception) {
            // 失败时使用默认方法
            GlideUtil.load(this, imageUrl, binding.ivSelectedPhoto)
        }
    }

    /**
     * 使用Glide优化设置加载图片
     */
    private fun loadImageWithGlideOptimization(imageUrl: String, targetWidth: Int, targetHeight: Int) {
        try {
            // 尝试使用反射调用GlideUtil的高清晰度方法
            val glideUtilClass = GlideUtil::class.java
            val method = glideUtilClass.getDeclaredMethod(
                "loadWithHighQuality",
                Context::class.java,
                String::class.java,
                ImageView::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            method.invoke(null, this, imageUrl, binding.ivSelectedPhoto, targetWidth, targetHeight)
        } catch (e: Exception) {
            // 失败时使用标准Glide加载，但优化配置
            loadImageWithStandardGlide(imageUrl)
        }
    }
    
    /**
     * 使用标准Glide加载，优化配置
     */
    private fun loadImageWithStandardGlide(imageUrl: String) {
        try {
            // 使用反射加载Glide
            val glideClass = Class.forName("com.bumptech.glide.Glide")
            val requestManagerClass = Class.forName("com.bumptech.glide.RequestManager")
            val requestBuilderClass = Class.forName("com.bumptech.glide.request.RequestBuilder")
            
            // 获取Glide实例
            val withMethod = glideClass.getMethod("with", Context::class.java)
            val glideInstance = withMethod.invoke(null, this)
            
            // 加载图片
            val loadMethod = requestManagerClass.getMethod("load", String::class.java)
            val requestBuilder = loadMethod.invoke(glideInstance, imageUrl)
            
            // 设置尺寸
            val imageWidth = 1080
            val imageHeight = 1920
            val overrideMethod = requestBuilderClass.getMethod("override", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            val resizedRequest = overrideMethod.invoke(requestBuilder, imageWidth, imageHeight)
            
            // 设置质量
            val encodeQualityMethod = requestBuilderClass.getMethod("encodeQuality", Int::class.javaPrimitiveType)
            val qualityRequest = encodeQualityMethod.invoke(resizedRequest, 100)
            
            // 设置目标视图
            val intoMethod = requestBuilderClass.getMethod("into", ImageView::class.java)
            intoMethod.invoke(qualityRequest, binding.ivSelectedPhoto)
            
            LogUtils.d(TAG, "使用标准Glide加载，已优化配置")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准Glide加载失败: ${e.message}")
            // 最后的备用方案
            GlideUtil.load(this, imageUrl, binding.ivSelectedPhoto)
        }
    }
    
    /**
     * 在开始制作前检测人脸
     */
    private fun detectFaceBeforeCreation() {
        LogUtils.d(TAG, "=== 开始制作前检测 ===")
        LogUtils.d(TAG, "图片路径: $selectedImagePath")
        LogUtils.d(TAG, "模板类型: $templateType")
        
        // 每次启动检测都重置网络状态，确保使用最新网络状态
        resetNetworkState()
        
        // 检查是否需要处理URI为文件路径
        val processedImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }
        
        LogUtils.d(TAG, "最终使用的图片路径: $processedImagePath")
        
        preCheckManager.startPreCheck(processedImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "检测通过，开始制作流程")
                startCreationProcess()
            }
            
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "检测失败: $errorType, $message")
                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        showStorageFullDialog()
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        showNetworkErrorDialog()
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        showImageTooSmallDialog()
                    }
                    else -> {
                        // 其他错误类型暂不处理
                    }
                }
            }
        })
    }

    
    /**
     * 重置网络状态，确保使用最新网络状态
     */
    private fun resetNetworkState() {
        try {
            LogUtils.d(TAG, "重置网络状态，确保使用最新网络状态")
            // 创建新的预检查管理器实例，确保使用最新的网络状态
            preCheckManager = CreationPreCheckManager(this)
            LogUtils.d(TAG, "网络状态重置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "重置网络状态失败: ${e.message}")
        }
    }
    
    /**
     * 处理图片URI为文件路径
     */
    private fun processImageUriToFilePath(imageUri: String): String {
        LogUtils.d(TAG, "=== 开始处理content:// URI为文件路径 ===")
        LogUtils.d(TAG, "输入URI: $imageUri")
        
        // Early `return`s inside the try still pass through `finally`, so the end marker is logged
        // on every route.
        return try {
            val uri = Uri.parse(imageUri)
            
            // 首先尝试通过MediaStore获取文件路径
            val filePath = permissionManager.getImagePath(this, uri)
            LogUtils.d(TAG, "通过MediaStore获取的路径: $filePath")
            
            if (!filePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "MediaStore获取路径成功: $filePath")
                return filePath
            }
            
            // 如果MediaStore无法获取路径，使用鸿蒙系统图片处理
            LogUtils.d(TAG, "MediaStore无法获取路径，使用鸿蒙系统图片处理")
            LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
            
            val result = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)
            
            if (result.success) {
                LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${result.message}")
                
                // 优先检查是否有处理后的图片路径
                val processedPath = result.compressedPath
                if (processedPath != null) {
                    LogUtils.d(TAG, "使用处理后的图片: $processedPath")
                    return processedPath
                }
                
                // 如果没有处理后的图片，复制到私有目录
                LogUtils.d(TAG, "使用原始图片，复制到私有目录")
                // Copies the processor's finalUri when it supplies one, otherwise the URI that
                // came in.
                val copiedPath = copyImageToPrivateDir(result.finalUri ?: uri)
                if (copiedPath == null) {
                    LogUtils.e(TAG, "复制文件失败，返回原始URI")
                    return imageUri
                }
                LogUtils.d(TAG, "复制文件成功: $copiedPath")
                copiedPath
            } else {
                LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${result.message}")
                
                // 失败时复制文件作为备用方案
                LogUtils.d(TAG, "回退到复制文件方式")
                val copiedPath = copyImageToPrivateDir(uri)
                if (copiedPath == null) {
                    LogUtils.e(TAG, "复制文件也失败，返回原始URI")
                    return imageUri
                }
                LogUtils.d(TAG, "复制文件成功: $copiedPath")
                copiedPath
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理content:// URI失败: ${e.message}")
            imageUri
        } finally {
            LogUtils.d(TAG, "=== 处理content:// URI结束 ===")
        }
    }
    
    /**
     * 显示无人脸检测错误对话框
     */
    private fun showNoFaceDetectedDialog() {
        LogUtils.d(TAG, "显示未检测到人脸的错误对话框")
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NO_FACE_DETECTED,
            { },
            { 
                // 跳转到相册 - 调用相册选择功能
                openGallery()
            },
            { 
                // 跳转到拍照 - 调用相机功能
                openCamera()
            }
        )
    }
    
    /**
     * 显示存储空间不足错误对话框
     */
    private fun showStorageFullDialog() {
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.STORAGE_FULL,
            { },
            { 
                // 跳转系统设置
                preCheckManager.openStorageSettings()
            },
            { 
                // 重试检测
                detectFaceBeforeCreation()
            }
        )
    }
    
    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
            { },
            { 
                // 跳转系统设置
                preCheckManager.openNetworkSettings()
            },
            { 
                // 重试检测
                detectFaceBeforeCreation()
            }
        )
    }
    
    /**
     * 显示图片过小错误对话框
     */
    private fun showImageTooSmallDialog() {
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL,
            { 
                // 重新找一张人像
                openGallery()
            },
            { 
                // 重新找一张人像
                openGallery()
            },
            { 
                // 拍新照片
                openCamera()
            }
        )
    }
    
    /**
     * 打开相机
     */
    private fun openCamera() {
        // 友盟埋点：拍照
        UmengEventTracker.trackProcessClick(this, "camera", templateId)
        
        if (!permissionManager.hasCameraPermission(this)) {
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        handleTakePhoto()
                    } else {
                        ToastUtil.show(this@MFCPhotoSelectionActivity, "需要相机权限才能拍照")
                    }
                }
                
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(this@MFCPhotoSelectionActivity, "需要相机权限才能拍照")
                }
            })
        } else {
            handleTakePhoto()
        }
    }
    
    /**
     * 打开相册
     */
    private fun openGallery() {
        // 友盟埋点：相册
        UmengEventTracker.trackProcessClick(this, "album", templateId)
        
        if (!permissionManager.hasStoragePermission(this)) {
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        handleChooseFromAlbum()
                    }
                }
                
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                }
            })
        } else {
            handleChooseFromAlbum()
        }
    }
    
    /**
     * 开始制作流程
     */
    private fun startCreationProcess() {
        if (isDualFaceMode) {
            // 双人脸模式：上传图片到人脸库并返回模板详情页
            uploadImageToFaceLibraryAndReturn()
        } else {
            // 单人脸模式：执行制作流程
            startSingleFaceCreation()
        }
    }
    
    /**
     * 上传图片到人脸库并返回模板详情页
     */
    private fun uploadImageToFaceLibraryAndReturn() {
        LogUtils.d(TAG, "=== 双人脸模式：上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $selectedImagePath")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        
        if (selectedImagePath.isEmpty()) {
            LogUtils.e(TAG, "本地图片路径为空，无法上传")
            ToastUtil.show(this, "图片路径无效，无法上传")
            return
        }
        
        // 检查是否需要处理URI为文件路径
        val processedImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }
        
        LogUtils.d(TAG, "最终使用的图片路径: $processedImagePath")
        
        val file = File(processedImagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $processedImagePath")
            ToastUtil.show(this, "图片文件不存在")
            return
        }
        
        // 检查faceNum，如果是0则跳过上传到人脸库，直接使用本地路径
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接返回模板详情页")
            returnToTemplateDetailWithLocalPath(processedImagePath)
            return
        }
        
        // 上传图片到人脸库
        val imageUri = Uri.fromFile(file)
        LoadingDialogUtils.show(this, "正在上传图片到人脸库...")
        
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
            
            // parseImageUrl shows a dialog or toast only for a non-success code; an empty result
            // after a success code with bad data, or after text that is neither JSON nor a URL,
            // ends here with only a log line.
            override fun onSuccess(imageUrl: String) {
                LogUtils.d(TAG, "图片上传到人脸库成功: $imageUrl")
                LoadingDialogUtils.dismiss()
                
                // 解析上传接口返回的实际图片URL
                val actualImageUrl = parseImageUrl(imageUrl)
                
                // 检查解析结果是否有效
                if (actualImageUrl.isNotEmpty()) {
                    LogUtils.d(TAG, "解析到的图片URL: $actualImageUrl")
                    // 添加图片到人脸库
                    addImageToFaceLibraryAndReturn(actualImageUrl)
                } else {
                    // 错误已在parseImageUrl中处理
                    LogUtils.e(TAG, "无法解析图片URL，错误信息已在parseImageUrl中处理")
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@MFCPhotoSelectionActivity, "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 单人脸模式：执行制作流程
     */
    private fun startSingleFaceCreation() {
        LogUtils.d(TAG, "=== 单人脸模式：开始制作流程 ===")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        
        if (selectedImagePath.isEmpty()) {
            ToastUtil.show(this, "图片路径无效，无法开始制作")
            return
        }
        
        // 检查是否需要处理URI为文件路径
        val processedImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }
        
        LogUtils.d(TAG, "最终使用的图片路径: $processedImagePath")
        
        val file = File(processedImagePath)
        if (!file.exists()) {
            ToastUtil.show(this, "图片文件不存在")
            return
        }
        
        // 检查faceNum，如果是0则跳过上传到人脸库，直接使用本地路径
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            navigateToCreationProgress(processedImagePath)
            return
        }
        
        // 上传图片到人脸接口
        val imageUri = Uri.fromFile(file)
        LoadingDialogUtils.show(this, "正在上传图片...")
        
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
            
            override fun onSuccess(imageUrl: String) {
                LoadingDialogUtils.dismiss()
                
                // 解析上传接口返回的实际图片URL
                val actualImageUrl = parseImageUrl(imageUrl)
                
                // 检查解析结果是否有效
                if (actualImageUrl.isNotEmpty()) {
                    // 添加图片到人脸库
                    addImageToFaceLibraryAndStartCreation(actualImageUrl)
                } else {

                    // 错误已在parseImageUrl中处理
                    LogUtils.e(TAG, "无法解析图片URL，错误信息已在parseImageUrl中处理")
                }
            }

            override fun onFailure(error: String) {
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@MFCPhotoSelectionActivity, "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 添加图片到人脸库并开始制作
     */
    private fun addImageToFaceLibraryAndStartCreation(imageUrl: String) {
        proceedWithAddToFaceLibraryAndStartCreation(imageUrl)
    }
    
    /**
     * 执行添加图片到人脸库的实际逻辑
     */
    private fun proceedWithAddToFaceLibraryAndStartCreation(imageUrl: String) {
        // 检查imageUrl是否是错误信息而不是正常的URL
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL，可能是错误信息: $imageUrl")
            LoadingDialogUtils.dismiss()
            showImageValidationErrorDialog("图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.show(this, "添加到人脸库中...")
        
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(result: Boolean?) {
                if (result == true) {
                    // 友盟埋点：添加到人脸库成功
                    UmengEventTracker.trackProcessClick(this@MFCPhotoSelectionActivity, "face_add", templateId)
                    
                    LoadingDialogUtils.dismiss()

                    // 单人脸模式也需要获取faceId，然后统一使用人脸库模式
                    getFaceIdAndStartCreation(imageUrl)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@MFCPhotoSelectionActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, error: String) {
                LoadingDialogUtils.dismiss()
                
                // 检查是否是未检测到人脸的错误
                if (isFaceDetectionError(error)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@MFCPhotoSelectionActivity, "图片添加到人脸库失败: $error")
                }
            }
        })
    }
    
    /**
     * 获取人脸信息并开始制作（单人脸模式也统一使用人脸库模式）
     */
    private fun getFaceIdAndStartCreation(imageUrl: String) {
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        LoadingDialogUtils.show(this, "正在获取人脸信息...")
        
        // 通过getUserImgList方法获取用户的人脸库列表，匹配URL获取对应的faceId
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(result: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${result?.size ?: 0}张人脸")
                LoadingDialogUtils.dismiss()
                
                if (result != null && result.isNotEmpty()) {
                    // 查找匹配的图片URL
                    val matchedFace = result.find { it.url == imageUrl }
                    if (matchedFace != null) {
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${matchedFace.id}, URL: ${matchedFace.url}")
                        startCreationWithFaceId(matchedFace.id!!, imageUrl)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")
                        startCreationWithFace(imageUrl)
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空，使用URL开始制作")
                    startCreationWithFace(imageUrl)
                }
            }
            
            override fun onError(code: Int, error: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $error")
                LoadingDialogUtils.dismiss()
                
                LogUtils.w(TAG, "使用兼容模式：直接使用URL开始制作")
                startCreationWithFace(imageUrl)
            }
        })
    }
    
    /**
     * 使用人脸ID开始制作流程（单人脸模式）
     */
    private fun startCreationWithFaceId(faceId: Long, imageUrl: String) {
        LogUtils.d(TAG, "=== 单人脸模式：使用人脸ID开始制作 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        
        // 导航到制作进度页面，使用人脸ID
        navigateToCreationProgressWithFaceId(faceId, imageUrl)
    }
    
    /**
     * 使用人脸URL开始制作流程（兼容模式）
     */
    private fun startCreationWithFace(imageUrl: String) {
        LogUtils.d(TAG, "=== 单人脸模式：使用兼容模式开始制作 ===")
        LogUtils.d(TAG, "使用的人脸URL: $imageUrl")
        
        // 导航到制作进度页面
        navigateToCreationProgress(imageUrl)
    }
    
    /**
     * 导航到制作进度页面（带人脸ID）
     */
    private fun navigateToCreationProgressWithFaceId(faceId: Long, imageUrl: String) {
        LogUtils.d(TAG, "跳转到制作进度页面（带人脸ID）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸ID: $faceId")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        LogUtils.d(TAG, "模板类型: $templateType")
        // 模板类型为1或2时使用人脸库模式
        val isUsingFaceLibrary = templateType == TYPE_VIDEO || templateType == TYPE_MULTI_IMAGE
        LogUtils.d(TAG, "设置使用人脸库标志: $isUsingFaceLibrary")
        // 检查是否为审核模式，审核模式使用MFCCreationProgressVestActivity
        val viewType = PayPopManager.getInstance().viewType
        val isAuditMode = viewType == 0
        LogUtils.d(TAG, "是否审核模式: $isAuditMode")
        
        val activityClass = if (isAuditMode) {
            MFCCreationProgressVestActivity::class.java
        } else {
            MFCCreationProgressActivity::class.java
        }
        
        val intent = Intent(this, activityClass).apply {
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("processing_image_url", imageUrl)
            putExtra("local_image_path", selectedImagePath)
            putExtra("template_type", templateType)
            putExtra("face_num", faceNum)
            putExtra("make_time", makeTime)
            putExtra("template_cover_url", templateCoverUrl)
            if (templateVideoUrl.isNotEmpty()) {
                putExtra("template_video_url", templateVideoUrl)
            }
            putExtra("is_using_face_library", isUsingFaceLibrary)
            putExtra("face_id", faceId.toString())
            putExtra("template_points", templatePoints)
            putExtra("is_free_template", isFreeTemplate)
        }
        
        startActivity(intent)
        finish()
    }
    
    /**
     * 导航到制作进度页面（兼容模式）
     */
    private fun navigateToCreationProgress(imageUrl: String) {
        LogUtils.d(TAG, "跳转到制作进度页面（兼容模式）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        LogUtils.d(TAG, "模板类型: $templateType")
        
        // 模板类型为1或2时使用人脸库模式
        val isUsingFaceLibrary = templateType == TYPE_VIDEO || templateType == TYPE_MULTI_IMAGE
        LogUtils.d(TAG, "设置使用人脸库标志: $isUsingFaceLibrary")
        
        // 检查是否为审核模式，审核模式使用MFCCreationProgressVestActivity
        val viewType = PayPopManager.getInstance().viewType
        val isAuditMode = viewType == 0
        LogUtils.d(TAG, "是否审核模式: $isAuditMode")
        
        val activityClass = if (isAuditMode) {
            MFCCreationProgressVestActivity::class.java
        } else {
            MFCCreationProgressActivity::class.java
        }
        
        val intent = Intent(this, activityClass).apply {
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("processing_image_url", imageUrl)
            putExtra("local_image_path", selectedImagePath)
            putExtra("template_type", templateType)
            putExtra("face_num", faceNum)
            putExtra("make_time", makeTime)
            putExtra("template_cover_url", templateCoverUrl)
            if (templateVideoUrl.isNotEmpty()) {
                putExtra("template_video_url", templateVideoUrl)
            }
            putExtra("is_using_face_library", isUsingFaceLibrary)
            putExtra("template_points", templatePoints)
            putExtra("is_free_template", isFreeTemplate)
        }
        
        startActivity(intent)
        finish()
    }
    
    /**
     * 解析上传接口返回的实际图片URL
     */
    private fun parseImageUrl(response: String): String {
        try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")

            val jsonObject = JSONObject(response)
            
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查响应码是否为成功（0或200表示成功）
            if (code == 0 || code == 200) {
                LogUtils.d(TAG, "服务器返回成功，code: $code")
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    LogUtils.d(TAG, "提取到有效的图片URL: $data")
                    return data
                } else {
                    LogUtils.e(TAG, "成功响应但data字段无效: $data")
                    return ""
                }
            } else {
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                // 根据错误码显示对应的弹窗
                showErrorDialogByCode(code, msg)
                return "" // 返回空字符串，表示解析失败，不继续制作流程
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            // 如果JSON解析失败，检查是否是有效的URL
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return response
            } else {
                LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
                return ""
            }
        }
    }
    
    /**
     * 从URI获取图片路径
     * @param uri 图片URI
     * @return 图片路径，失败返回空字符串
     */
    private fun getImagePathFromUri(uri: Uri): String {

        LogUtils.d(TAG, "=== 开始从URI获取图片路径 ===")
        LogUtils.d(TAG, "输入URI: $uri")
        LogUtils.d(TAG, "URI scheme: ${uri.scheme}")
        LogUtils.d(TAG, "URI authority: ${uri.authority}")
        LogUtils.d(TAG, "URI path: ${uri.path}")

        // MIUI系统强制复制到私有目录
        if (SystemDetectionUtils.isMIUI()) {
            LogUtils.d(TAG, "检测到MIUI系统，强制复制到私有目录")
            val copiedPath = copyImageToPrivateDir(uri) ?: ""
            LogUtils.d(TAG, "MIUI复制后的路径: $copiedPath")
            LogUtils.d(TAG, "=== 从URI获取图片路径结束（MIUI） ===")
            return copiedPath
        }

        // 非MIUI系统：先尝试获取路径，失败则复制到私有目录
        val filePath = permissionManager.getImagePath(this, uri)
        LogUtils.d(TAG, "通过MediaStore获取的路径: $filePath")
        
        val finalPath = if (filePath.isNullOrEmpty()) {
            LogUtils.d(TAG, "无法通过MediaStore获取路径，尝试复制文件")
            val copiedPath = copyImageToPrivateDir(uri) ?: ""
            LogUtils.d(TAG, "复制后的路径: $copiedPath")
            copiedPath
        } else {
            filePath
        }
        
        LogUtils.d(TAG, "最终返回的图片路径: $finalPath")
        LogUtils.d(TAG, "=== 从URI获取图片路径结束 ===")
        
        return finalPath
    }
    
    /**
     * 复制图片到私有目录（MediaStore失败时的备用方案）
     */
    private fun copyImageToPrivateDir(uri: Uri): String? {
        return try {
            LogUtils.d(TAG, "=== 开始复制图片到私有目录 ===")
            LogUtils.d(TAG, "输入URI: $uri")
            LogUtils.d(TAG, "URI scheme: ${uri.scheme}")
            LogUtils.d(TAG, "URI authority: ${uri.authority}")
            LogUtils.d(TAG, "URI path: ${uri.path}")
            
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法打开输入流")
                return null
            }
            LogUtils.d(TAG, "成功打开输入流")

            // 创建临时文件名
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "IMG_$timestamp.jpg"
            val privateDir = getExternalFilesDir("Images")
            // getExternalFilesDir returns null when shared storage is unavailable. The stream is
            // closed here by hand because the `use` block below has not been entered yet.
            if (privateDir == null) {
                LogUtils.e(TAG, "无法获取私有目录")
                inputStream.close()
                return null
            }
            
            // 确保目录存在
            if (!privateDir.exists()) {
                val created = privateDir.mkdirs()
                LogUtils.d(TAG, "创建目录: $created")
            }
            
            LogUtils.d(TAG, "私有目录路径: ${privateDir.absolutePath}")
            LogUtils.d(TAG, "目录是否存在: ${privateDir.exists()}")

            val tempFile = File(privateDir, fileName)
            LogUtils.d(TAG, "目标文件路径: ${tempFile.absolutePath}")
            
            // 复制文件
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val bytesCopied = input.copyTo(output)
                    LogUtils.d(TAG, "复制了 $bytesCopied 字节")
                }
            }
            
            if (tempFile.exists()) {
                LogUtils.d(TAG, "图片复制成功: ${tempFile.absolutePath}")
                LogUtils.d(TAG, "文件大小: ${tempFile.length()} bytes")
                LogUtils.d(TAG, "文件是否可读: ${tempFile.canRead()}")
                LogUtils.d(TAG, "=== 复制图片到私有目录成功 ===")
                tempFile.absolutePath
            } else {
                LogUtils.e(TAG, "文件复制后不存在")
                LogUtils.e(TAG, "目标目录是否存在: ${privateDir.exists()}")
                LogUtils.e(TAG, "目标目录内容: ${privateDir.listFiles()?.joinToString()}")
                LogUtils.d(TAG, "=== 复制图片到私有目录失败 ===")
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "复制图片失败: ${e.message}")
            e.printStackTrace()
            LogUtils.d(TAG, "=== 复制图片到私有目录异常 ===")
            null
        }
    }
    
    /**
     * 显示拍照、相册、开始制作的选择对话框
     */
    private fun showPhotoSelectionDialog() {
        LogUtils.d(TAG, "显示图片选择对话框")
        
        // 检查是否为审核模式（viewType=0），如果是则使用第3种照片样式，否则使用第1种
        val viewType = PayPopManager.getInstance().viewType
        val photoStyle = if (viewType == 0) PhotoSelectionDialog.STYLE_VEST else PhotoSelectionDialog.STYLE_NORMAL
        
        photoSelectionDialog = PhotoSelectionDialog(this, photoStyle)
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d(TAG, "用户选择拍照")
                
                // 友盟埋点：拍照
                UmengEventTracker.trackProcessClick(this@MFCPhotoSelectionActivity, "camera", templateId)
                
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
                LogUtils.d(TAG, "用户选择从相册选择")
                
                // 友盟埋点：相册
                UmengEventTracker.trackProcessClick(this@MFCPhotoSelectionActivity, "album", templateId)
                
                handleChooseFromAlbum()
            }
            
            override fun onRequestCameraPermission() {
                LogUtils.d(TAG, "请求相机权限")
                permissionManager.requestCameraPermission(this@MFCPhotoSelectionActivity, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            handleTakePhoto()
                        }
                    }
                })
            }
            
            override fun onRequestStoragePermission() {
                LogUtils.d(TAG, "请求存储权限")
                permissionManager.requestStoragePermission(this@MFCPhotoSelectionActivity, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            handleChooseFromAlbum()
                        }
                    }
                })
            }
        })
        
        photoSelectionDialog?.show()
    }
    
    /**
     * 显示图片验证错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d(TAG, "显示图片验证失败的错误对话框: $message")
        
        // 根据错误信息确定错误类型
        val errorType = when {
            // 分辨率错误
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            // 文件大小错误
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            // 其他图片验证错误
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // 分辨率过小需要显示相册选择和去拍照，其他类型只需要确认按钮
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // These actions call handleChooseFromAlbum and handleTakePhoto directly, so unlike
            // openGallery and openCamera there is no tracking event or permission check on this
            // route.
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                    handleChooseFromAlbum()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                    handleTakePhoto()
                }
                
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
            })
        } else {
            // 其他类型只需要确认按钮
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击确认按钮")
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "onSecondaryActionClick - 不应该被调用")
                }
                
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
            })
        }
    }
    
    /**
     * Stores the temp file in currentPhotoFile before launching, so onActivityResult can find the
     * photo. A null file is stored as well, and the later camera result then reports that the
     * photo failed. Any exception while building or launching the intent ends in the same failure
     * toast.
     */
    internal fun handleTakePhoto() {

        LogUtils.d(TAG, "=== 开始处理拍照 ===")
        
        try {
            // 使用XPermissionManager创建临时文件
            val tempFile = permissionManager.createImageFile(this)
            this.currentPhotoFile = tempFile
            
            LogUtils.d(TAG, "创建临时文件: ${tempFile?.absolutePath}")
            
            if (tempFile == null) {
                LogUtils.e(TAG, "创建临时文件失败")
                ToastUtil.show(this, "创建临时文件失败")
                return
            }
            
            // 使用XPermissionManager打开相机
            val cameraIntent = permissionManager.openCamera(this, tempFile)
            LogUtils.d(TAG, "相机Intent: $cameraIntent")
            
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "打开相机成功，等待用户拍照")
            } else {
                LogUtils.e(TAG, "相机Intent为空")
                ToastUtil.show(this, "打开相机失败")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相机失败: ${e.message}")
            ToastUtil.show(this, "打开相机失败")
        }
        
        LogUtils.d(TAG, "=== 处理拍照结束 ===")
    }
    
    /**
     * The pick result arrives in onActivityResult under REQUEST_PICK_IMAGE; a null intent or any
     * exception gives the failure toast.
     */
    internal fun handleChooseFromAlbum() {

        LogUtils.d(TAG, "=== 开始处理相册选择 ===")
        
        try {
            // 使用XPermissionManager打开相册
            val galleryIntent = permissionManager.openGallery(this)
            LogUtils.d(TAG, "相册Intent: $galleryIntent")
            
            if (galleryIntent != null) {
                startActivityForResult(galleryIntent, XPermissionManager.REQUEST_PICK_IMAGE)
                LogUtils.d(TAG, "打开相册成功，等待用户选择图片")
            } else {
                LogUtils.e(TAG, "相册Intent为空")
                ToastUtil.show(this, "打开相册失败")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }

        LogUtils.d(TAG, "=== 处理相册选择结束 ===")
    }
    
    /**
     * Only RESULT_OK is handled; a cancel just logs. Both branches replace selectedImageUri and
     * selectedImagePath and redraw the preview. A processing failure instead produces the
     * diagnostic report and a validation dialog built from the processor's message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    // 拍照结果
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    var photoFile = currentPhotoFile
                    if (photoFile != null && photoFile.exists()) {
                        var photoFilePath = photoFile.absolutePath
                        
                        LogUtils.d(TAG, "照片路径: $photoFilePath")
                        LogUtils.d(TAG, "照片大小: ${photoFile.length()} bytes")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        // 统一使用鸿蒙系统图片处理
                        LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
                        val sourceUri = Uri.fromFile(File(photoFilePath))
                        val result = HarmonyOSImageProcessor.processHarmonyOSImage(this@MFCPhotoSelectionActivity, sourceUri)
                        
                        // The processor's own message decides the dialog type, so a message
                        // containing "尺寸过小" leads to the album-or-camera dialog.
                        if (!result.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${result.message}")
                            // 生成OPPO R11s专用诊断报告
                            generateOPPOR11sDiagnosticReport(null, photoFilePath)
                            showImageValidationErrorDialog(result.message)
                            return
                        }
                        
                        val compressedPath = result.compressedPath
                        if (compressedPath != null) {
                            photoFilePath = compressedPath
                            LogUtils.d(TAG, "使用处理后的图片: $photoFilePath")
                            
                            // 规范化图片路径
                            val normalizedPath = normalizeImagePath(photoFilePath)
                            LogUtils.d(TAG, "规范化后的路径: $normalizedPath")
                            
                            photoFile = File(normalizedPath)
                        } else {
                            LogUtils.d(TAG, "使用原始图片")
                        }
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${result.message}")
                        
                        // URI and path come from the same File here, so the two always agree after
                        // a camera shot.
                        selectedImageUri = Uri.fromFile(photoFile)
                        selectedImagePath = normalizeImagePath(photoFile.absolutePath)
                        LogUtils.d(TAG, "拍照后设置 selectedImagePath: $selectedImagePath")
                        loadSelectedImage()
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        ToastUtil.show(this, "拍照失败")
                    }
                }
                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    // 相册选择结果
                    LogUtils.d(TAG, "=== 相册选择完成 ===")
                    data?.data?.let { originalUri ->
                        LogUtils.d(TAG, "图片URI: $originalUri")
                        
                        // MIUI系统：直接复制图片到私有目录，跳过鸿蒙处理
                        if (SystemDetectionUtils.isMIUI()) {
                            LogUtils.d(TAG, "检测到MIUI系统，直接复制图片到私有目录，跳过鸿蒙处理")
                            val copiedPath = copyImageToPrivateDir(originalUri)
                            if (copiedPath != null && copiedPath.isNotEmpty()) {
                                LogUtils.d(TAG, "MIUI: 复制成功，图片路径: $copiedPath")
                                
                                // 直接设置图片路径和URI
                                this.selectedImageUri = Uri.fromFile(File(copiedPath))
                                this.selectedImagePath = copiedPath
                                LogUtils.d(TAG, "相册选择后设置 selectedImagePath: $copiedPath")
                                
                                // 加载图片
                                loadSelectedImage()
                            } else {
                                LogUtils.e(TAG, "MIUI: 复制失败")
                                ToastUtil.show(this, "图片加载失败，请重试")
                            }
                            return
                        }
                        
                        // 统一使用鸿蒙系统图片处理
                        LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
                        
                        val result = HarmonyOSImageProcessor.processHarmonyOSImage(this@MFCPhotoSelectionActivity, originalUri)
                        
                        if (result.success) {
                            val compressedImagePath = result.compressedPath
                            val processedUri = result.finalUri ?: originalUri
                            
                            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${result.message}")
                            if (compressedImagePath != null) {
                                LogUtils.d(TAG, "使用处理后的图片: $compressedImagePath")
                            } else {
                                LogUtils.d(TAG, "使用原始图片")
                            }
                            
                            // 有处理后的图片时规范化路径，否则复制图片到应用私有目录
                            val copiedImagePath = if (compressedImagePath != null) {
                                normalizeImagePath(compressedImagePath)
                            } else {
                                copyImageToPrivateDir(originalUri)
                            }
                            
                            LogUtils.d(TAG, "复制后的图片路径: $copiedImagePath")
                            LogUtils.d(TAG, "=== 相册选择完成结束 ===")
                            LogUtils.d(TAG, "最终设置的图片路径: $copiedImagePath")
                            
                            this.selectedImageUri = processedUri
                            this.selectedImagePath = copiedImagePath ?: ""
                            LogUtils.d(TAG, "相册选择后设置 selectedImagePath: $selectedImagePath")
                            loadSelectedImage()
                        } else {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${result.message}")
                            // 生成OPPO R11s专用诊断报告
                            generateOPPOR11sDiagnosticReport(originalUri, null)
                            showImageValidationErrorDialog(result.message)
                            return
                        }
                        
                    } ?: run {
                        LogUtils.w(TAG, "选择图片失败")
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
            }
        } else {
            LogUtils.w(TAG, "用户取消了操作")
        }
    }
    
    /**
     * Uses the same close event ids as the back button, so the system back gesture is counted the
     * same way.
     */
    override fun onBackPressed() {
        val closePageId = if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
            "close_photo_confirm"
        } else {
            "close_album"
        }
        UmengEventTracker.trackProcessClick(this, closePageId, templateId)
        super.onBackPressed()
    }
    
    /**
     * Runs after every resume, the first one included. The 200 ms delay is posted on the main
     * looper, and the isFinishing/isDestroyed guard skips the check if the screen has already
     * gone.
     */
    override fun onResume() {
        super.onResume()
        
        // 检查是否有待处理的弹窗（从会员界面返回后）
        LogUtils.d(TAG, "onResume - 检查是否有待处理的弹窗")
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200L)
    }
    
    /**
     * Dismisses the shared loading dialog in case an upload or lookup was still running, then
     * drops the photo dialog reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        LoadingDialogUtils.dismiss()
        
        // 清理照片选择对话框
        photoSelectionDialog?.dismiss()
        photoSelectionDialog = null
    }
    
    /**
     * 双人脸模式：返回模板详情页并传递图片路径
     */
    private fun returnToTemplateDetailWithFace(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：返回模板详情页 ===")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "使用的人脸URL: $imageUrl")
        
        val intent = Intent().apply {
            putExtra("selected_image_path", selectedImagePath)
            putExtra(MFCPhotoSelectionActivity.EXTRA_CURRENT_SELECTED_SIDE, currentSelectedSide)
            putExtra(MFCPhotoSelectionActivity.EXTRA_IS_DUAL_FACE_MODE, true)
            putExtra("face_url", imageUrl) // 传递人脸URL
            putExtra("from_photo_selection", true) // 标记来自照片选择页面的返回
        }
        
        setResult(RESULT_OK, intent)
        finish()
        
        LogUtils.d(TAG, "=== 双人脸模式：返回模板详情页完成 ===")
    }
    
    /**
     * 双人脸模式：使用本地路径返回模板详情页（faceNum=0时）
     */
    private fun returnToTemplateDetailWithLocalPath(localImagePath: String) {
        LogUtils.d(TAG, "=== 双人脸模式：使用本地路径返回模板详情页 ===")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        LogUtils.d(TAG, "选择的图片路径: $localImagePath")
        LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库")
        
        val intent = Intent().apply {
            putExtra("selected_image_path", localImagePath)
            putExtra(MFCPhotoSelectionActivity.EXTRA_CURRENT_SELECTED_SIDE, currentSelectedSide)
            putExtra(MFCPhotoSelectionActivity.EXTRA_IS_DUAL_FACE_MODE, true)
            putExtra("face_url", localImagePath) // 使用本地路径作为faceUrl
            putExtra("from_photo_selection", true) // 标记来自照片选择页面的返回
            putExtra("skip_face_library", true) // 标记跳过了人脸库上传
        }
        
        setResult(RESULT_OK, intent)
        finish()
        
        LogUtils.d(TAG, "=== 双人脸模式：使用本地路径返回模板详情页完成 ===")
    }

    /**
     * 双人脸模式：添加图片到人脸库并返回模板详情页
     */
    private fun addImageToFaceLibraryAndReturn(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        
        proceedWithAddToFaceLibraryAndReturn(imageUrl)
    }
    
    /**
     * 双人脸模式：执行添加图片到人脸库的实际逻辑
     */
    private fun proceedWithAddToFaceLibraryAndReturn(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：执行添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        
        // 检查imageUrl是否是错误信息而不是正常的URL
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL，可能是错误信息: $imageUrl")
            LoadingDialogUtils.dismiss()
            showImageValidationErrorDialog("图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.show(this, "添加到人脸库中...")
        
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(result: Boolean?) {
                LogUtils.d(TAG, "图片添加到人脸库成功: $result")
                if (result == true) {
                    // 友盟埋点：添加到人脸库成功
                    UmengEventTracker.trackProcessClick(this@MFCPhotoSelectionActivity, "face_add", templateId)
                    
                    LogUtils.d(TAG, "图片已成功添加到人脸库，准备返回模板详情页")
                    LoadingDialogUtils.dismiss()
                    
                    // 返回模板详情页并传递人脸URL
                    returnToTemplateDetailWithFace(imageUrl)
                } else {
                    LogUtils.e(TAG, "图片添加到人脸库失败")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@MFCPhotoSelectionActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, error: String) {
                LogUtils.e(TAG, "图片添加到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
                
                // 检查是否是未检测到人脸的错误
                if (isFaceDetectionError(error)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@MFCPhotoSelectionActivity, "图片添加到人脸库失败: $error")
                }
            }
        })
    }
    
    /**
     * 检查图片URL是否有效
     */
    private fun isValidImageUrl(imageUrl: String): Boolean {

        // 检查是否包含错误信息
        if (imageUrl.contains("code") && imageUrl.contains("msg") && imageUrl.contains("data")) {

            LogUtils.w(TAG, "检测到错误信息格式的URL: $imageUrl")
            return false
        }
        
        // 检查是否包含常见的错误代码
        if (imageUrl.contains("1008007004") || imageUrl.contains("1008007001") || 
            imageUrl.contains("违规")) {

            LogUtils.w(TAG, "检测到错误代码的URL: $imageUrl")
            return false
        }
        
        // 检查是否是有效的URL格式
        return imageUrl.startsWith("http://") || imageUrl.startsWith("https://") || imageUrl.startsWith("file://")
    }
    
    /**
     * 检查错误信息是否与人脸检测相关
     */
    private fun isFaceDetectionError(error: String): Boolean {
        return error.contains("未检测到人脸") ||
                error.contains("人脸检测失败") ||
                error.contains("no face") ||
                error.contains("face not found") ||
                error.contains("1008007001") ||
                error.contains("照片未检测到人脸")
    }
    
    /**
     * 根据错误码显示对应的弹窗
     * @param code 错误码
     * @param msg 错误信息
     */
    private fun showErrorDialogByCode(code: Int, msg: String) {
        LogUtils.d(TAG, "显示错误弹窗 - code: $code, msg: $msg")
        
        when (code) {
            FaceErrorHandler.ErrorCode.NO_FACE_DETECTED -> {
                // 未检测到人脸
                showNoFaceDetectedDialog()
            }
            FaceErrorHandler.ErrorCode.IMAGE_VIOLATION -> {
                // 照片违规
                showPhotoViolationDialog()
            }
            else -> {
                // 其他错误，显示通用错误提示
                LogUtils.d(TAG, "未匹配到弹窗类型，显示Toast: $msg")
                ToastUtil.show(this, msg)
            }
        }
    }
    
    /**
     * 显示照片违规错误对话框
     */
    private fun showPhotoViolationDialog() {
        LogUtils.d(TAG, "显示照片违规错误对话框")
        ErrorDialog.show(
            this,
            ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
            "您所选择的照片涉嫌违规，请重新选择一张后重试",
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    // 跳转到相册
                    openGallery()
                }
                
                override fun onSecondaryActionClick() {
                    // 跳转到拍照
                    openCamera()
                }
                
                override fun onCloseClick() {
                    // 关闭弹窗，不执行任何操作
                }
            }
        )
    }
    
    /**
     * 生成OPPO R11s诊断报告
     */
    private fun generateOPPOR11sDiagnosticReport(imageUri: Uri?, imagePath: String?) {
        try {
            val diagnosticReport = OPPOR11sDiagnosticUtils.generateDiagnosticReport(this, imageUri, imagePath)
            
            LogUtils.d(TAG, "=== OPPO R11s 诊断报告 ===")
            LogUtils.d(TAG, diagnosticReport)
            LogUtils.d(TAG, "=== 诊断报告结束 ===")
            
            // 同时输出到控制台
            println("=== OPPO R11s 诊断报告 ===")
            println(diagnosticReport)
            println("=== 诊断报告结束 ===")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "生成诊断报告失败: ${e.message}")
        }
    }
    
    /**
     * 规范化图片路径
     */
    private fun normalizeImagePath(path: String): String {
        return ImagePathAdapter.normalizeImagePath(path) ?: path
    }
    
    /**
     * 显示用户授权对话框
     */
    internal fun showUserAuthorizationDialog() {
        AuthorizationDialogUtils.showAuthorizationDialog(
            this,
            {
                proceedWithCreation()
            },
            {
                ToastUtil.show(this, "您已拒绝授权，无法继续制作")
            },
            {
                // 关闭弹窗也算是同意
                proceedWithCreation()
            }
        )
    }
    
    /**
     * 执行实际的制作流程
     */
    private fun proceedWithCreation() {
        LogUtils.d(TAG, "用户已同意授权，开始执行制作流程")
        
        when (templateType) {
            TYPE_VIDEO, TYPE_MULTI_IMAGE -> {
                detectFaceBeforeCreation()
            }
            else -> {
                startCreationProcess()
            }
        }
    }
}
