/*
 * Lets the user confirm or replace one photo for a template, then carries it through the pay,
 * points, authorization and face checks before creation starts. onCreate reads the template extras
 * and turns the incoming URI into a local path, onActivityResult swaps in camera or gallery
 * results, and every later step reads the shared selectedImageUri and selectedImagePath fields.
 * Pressing start runs checkTemplateRequirementsAndProceed, which may pass membership, pay pop-up
 * and points checks, then showUserAuthorizationDialog, an optional pre-check for video and
 * multi-image templates, and finally startCreationProcess. Single-face mode uploads the image,
 * adds it to the face library and opens a progress screen. Dual-face mode uploads and adds it,
 * then hands it back to the caller through setResult.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ImageView
import com.zalberio.nfghddfg.databinding.ActivityPhotoSelectionWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RewardedVideoDialog
import com.zalberio.nfghddfg.vest.weibao.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOR11sDiagnosticUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QZPhotoSelectionActivity : BaseActivity<ActivityPhotoSelectionWeibaoBinding>() {

    /**
     * Inflates the layout holding the title, back button, change-image and start buttons and the
     * photo view used below.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityPhotoSelectionWeibaoBinding {
        return ActivityPhotoSelectionWeibaoBinding.inflate(inflater)
    }
    val TAG = "PhotoSelectionActivity"
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String = ""
    private var templateId: String = ""
    private var templateTitle: String = ""
    /**
     * Defaults to TYPE_SINGLE_IMAGE (3). Only TYPE_VIDEO and TYPE_MULTI_IMAGE turn on the
     * pre-check in proceedWithCreation and the is_using_face_library flag sent to the progress
     * screen.
     */
    private var templateType: Int = 3
    /**
     * Number of faces the template uses. Zero skips membership and pay checks in
     * checkTemplateRequirementsAndProceed and also skips the upload to the face library, so the
     * local path is passed on instead.
     */
    private var faceNum: Long = 0
    private var templateCoverUrl: String = ""
    private var templateVideoUrl: String = ""
    /**
     * Not read here except to be forwarded unchanged to the progress screen.
     */
    private var makeTime: Long = 0
    /**
     * Points cost. Above zero, non-members go to the points check instead of the pay pop-up, and
     * proceedWithCreationFlow always compares it with the user's balance.
     */
    private var templatePoints: Long = 0
    /**
     * Free templates skip membership and pay pop-up checks. They still leave through
     * proceedWithCreationFlow, so a free template with templatePoints above zero still has its
     * points checked.
     */
    private var isFreeTemplate: Boolean = false
    
    /**
     * In dual-face mode the flow ends by returning a result to the caller instead of opening the
     * progress screen. currentSelectedSide is copied unchanged into that result.
     */
    private var isDualFaceMode: Boolean = false
    private var currentSelectedSide: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""
    
    /**
     * File the camera writes into. It is kept in a field because onActivityResult has to read the
     * same file after the camera returns.
     */
    private var currentPhotoFile: File? = null
    private val publicRepository = PublicRepository()
    /**
     * Declared var because resetNetworkState swaps in a fresh instance before every pre-check. The
     * error dialogs and settings shortcuts then use whichever instance is current.
     */
    private var preCheckManager = CreationPreCheckManager(this)
    private val permissionManager = XPermissionManager.getInstance()

    /**
     * A new dialog is built on each showPhotoSelectionDialog call and only the latest is held
     * here, which is the one onDestroy dismisses.
     */
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var rewardedVideoDialog: RewardedVideoDialog? = null

    private var hasWatchedRewardedVideoInThisSession = false

    /**
     * Extra keys read in onCreate. The navigate methods and result intents write several of the
     * same key strings as literals, so renaming a constant here does not change them.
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
         * Fallback for templateType when the launching intent carries no type.
         */
        const val TYPE_SINGLE_IMAGE = 3
    }

    /**
     * Reads every template extra before any view work, because initView needs templateTitle and
     * loadSelectedImage needs the resolved path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageUriString = intent.getStringExtra(EXTRA_IMAGE_URI)
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        // A missing title falls back to a fixed placeholder text rather than an empty string.
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"
        templateType = intent.getIntExtra(EXTRA_TEMPLATE_TYPE, TYPE_SINGLE_IMAGE)
        faceNum = intent.getLongExtra(EXTRA_FACE_NUM, 0)
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        templateVideoUrl = intent.getStringExtra(EXTRA_TEMPLATE_VIDEO_URL) ?: ""
        makeTime = intent.getLongExtra(EXTRA_MAKE_TIME, 0)
        templatePoints = intent.getLongExtra(EXTRA_TEMPLATE_POINTS, 0)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)
        
        isDualFaceMode = intent.getBooleanExtra(EXTRA_IS_DUAL_FACE_MODE, false)
        currentSelectedSide = intent.getStringExtra(EXTRA_CURRENT_SELECTED_SIDE) ?: ""
        leftFaceId = intent.getStringExtra(EXTRA_LEFT_FACE_ID) ?: ""
        rightFaceId = intent.getStringExtra(EXTRA_RIGHT_FACE_ID) ?: ""


        // Turns the incoming URI into a local path. getImagePathFromUri already copies when it
        // finds no path, so this copy is a further attempt. If that fails too, a toast is shown
        // but the URI is kept, so loadSelectedImage can still display it.
        if (imageUriString != null) {
            selectedImageUri = Uri.parse(imageUriString)


            selectedImagePath = normalizeImagePath(getImagePathFromUri(selectedImageUri!!))

            if (selectedImagePath.isEmpty()) {
                val copiedPath = copyImageToPrivateDir(selectedImageUri!!)
                if (copiedPath != null) {
                    selectedImagePath = normalizeImagePath(copiedPath)

                } else {

                    ToastUtil.show(this, "图片处理失败，请重新选择")
                }
            }
        }

        // Runs whenever a URI exists but no path came out, including right after the block above
        // failed. One more copy is tried before the views are set up.
        if (selectedImagePath.isEmpty() && selectedImageUri != null) {
            val copiedPath = copyImageToPrivateDir(selectedImageUri!!)
            if (copiedPath != null) {
                selectedImagePath = normalizeImagePath(copiedPath)
            }
        }

        // The title and listeners are bound before the image is loaded. The tracked page name is
        // chosen afterwards from whether both the URI and the path ended up set.
        initView()
        setupListeners()
        loadSelectedImage()

        if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
            UmengEventTracker.trackProcessPage(this, "photo_confirm", templateId)
        } else {
            UmengEventTracker.trackProcessPage(this, "album", templateId)
        }
    }

    /**
     * Shows templateTitle, so it has to run after onCreate has read the extras.
     */
    override fun initView() {
        binding.tvTitle.text = templateTitle
    }

    /**
     * Wires the three buttons. Each guard checks both selectedImageUri and selectedImagePath, so a
     * URI whose path could not be resolved counts as no image.
     */
    private fun setupListeners() {

        // Tracks a close event named after whether an image was ready, the same rule onBackPressed
        // uses, then leaves without a result.
        ClickUtils.setOnClickListener(binding.ivBack) {
            val eventName = if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
                "close_photo_confirm"
            } else {
                "close_album"
            }
            UmengEventTracker.trackProcessClick(this, eventName, templateId)
            finish()
        }

        ClickUtils.setOnClickListener(binding.btnChangeImage) {
            UmengEventTracker.trackProcessClick(this, "photo_confirm_change", templateId)
            showPhotoSelectionDialog()
        }

        // Start goes on only with both URI and path set; otherwise it asks the user to pick an
        // image first.
        ClickUtils.setOnClickListener(binding.btnStartCreate) {
            if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
                UmengEventTracker.trackProcessClick(this, "confirm", templateId)


                checkTemplateRequirementsAndProceed()
            } else {
                ToastUtil.show(this, "请先选择图片")
            }
        }
    }
    
    /**
     * 检查模板要求并继续制作流程
     */
    private fun checkTemplateRequirementsAndProceed() {
        LogUtils.d(TAG, "=== 检查模板积分要求 ===")
        LogUtils.d(TAG, "模板积分: $templatePoints")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        
        // faceNum is the only input here. For example, faceNum 2 leads to
        // checkMembershipPermission. faceNum 0 skips membership and pay checks and goes straight
        // to proceedWithCreationFlow, where only the points check remains.
        val hasFace = faceNum > 0
        LogUtils.d(TAG, "是否有人脸: $hasFace")
        
        if (hasFace) {

            LogUtils.d(TAG, "有人脸，检查会员权限")

            checkMembershipPermission()
        } else {
            LogUtils.d(TAG, "没有人脸，直接进入制作流程")
            proceedWithCreationFlow()
        }
    }
    
    /**
     * 检查会员权限：
     * - 会员 -> 直接继续后续制作流程
     * - 非会员 -> 按模板积分和付费弹窗结果决定是否继续
     */
    private fun checkMembershipPermission() {
        LogUtils.d(TAG, "=== 检查会员权限 ===")

        // A free template leaves here before any membership or pay logic.
        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        val userInfoManager = UserInfoManager.getInstance()
        // Active members skip both the points check and the pay pop-up and go straight to
        // authorization, even when templatePoints is above zero.
        if (userInfoManager.isActiveMember()) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            showUserAuthorizationDialog()
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")
            

            // Non-members on a points template see no pay pop-up. proceedWithCreationFlow sends
            // them on to the points check.
            if (templatePoints > 0) {
                LogUtils.d(TAG, "模板需要积分: $templatePoints，直接检查积分")
                proceedWithCreationFlow()
            } else {

                LogUtils.d(TAG, "模板积分为0，走会员模式")
                LogUtils.d(TAG, "未观看激励视频，走原来的流程（跳转会员界面）")
                
                // Zero-point templates for non-members. When isOppoChannel is true, the pay pop-up
                // is triggered and its two callbacks alone decide whether creation continues.
                if (ChannelUtils.isOppoChannel) {
                    LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走会员流程")
                    // Both lambdas apply one rule. A config with necessarily == 1 ends the flow
                    // here and nothing further is shown. Any other value, or a null config,
                    // continues to proceedWithCreationFlow.
                    PayPopTriggerManager.triggerPayPop(
                        this,
                        "before",
                        { config ->
                            if (config != null) {
                                LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                                if (config.necessarily == 1) {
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

                            LogUtils.d(TAG, "挽留弹窗关闭，已观看过激励视频，直接判断硬卡")
                            if (config != null && config.necessarily == 1) {

                                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                            } else {

                                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        }
                    )
                } else {
                    LogUtils.d(TAG, "未观看激励视频，走原来的流程（跳转会员界面）")
                    // viewType 0 is treated as review mode: no pop-up at all, and the flow goes
                    // straight on.
                    if (PayPopManager.getInstance().viewType == 0) {
                        LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频")
                        proceedWithCreationFlow()
                    } else {
                        // The result callback matches the branch above. The last callback hands
                        // the config to checkAndShowRewardedVideoAfterRetention instead.
                        PayPopTriggerManager.triggerPayPop(
                            this,
                            "before",
                            { config ->
                                if (config != null) {
                                    LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                                    if (config.necessarily == 1) {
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
                                checkAndShowRewardedVideoAfterRetention(config)
                            }
                        )
                    }
                }
            }
        }
        
        // This is logged as soon as the branches have started. The pay pop-up callbacks may still
        // run later, so this line does not mark the end of the check.
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }
    

    /**
     * Decides what happens once the retention dialog closes. None of its branches opens a video
     * dialog. A free template goes straight on; otherwise necessarily == 1 stops the flow and
     * anything else, including a null config, calls proceedWithCreationFlow.
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        LogUtils.d(TAG, "挽留弹窗关闭，检查是否显示激励视频弹窗")

        if (ChannelUtils.isOppoChannel) {
            LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            if (config != null && config.necessarily == 1) {

                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {

                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }
        

        if (isFreeTemplate) {
            LogUtils.d(TAG, "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        if (config != null && config.necessarily == 1) {

            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {

            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
        return

        if (PayPopManager.getInstance().viewType == 0) {
            LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (config != null && config.necessarily == 1) {

                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {

                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        if (config != null && config.necessarily == 1) {

            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {

            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
    }


    /**
     * Shared exit of the gating chain. With templatePoints 50 it calls
     * checkUserPointsAndProceed(50) and stops there; with 0 it opens the authorization dialog
     * directly.
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d(TAG, "=== 继续制作流程 ===")

        if (templatePoints > 0) {
            LogUtils.d(TAG, "模板需要积分: $templatePoints，检查用户积分")
            checkUserPointsAndProceed(templatePoints)
            return
        }
        
        LogUtils.d(TAG, "模板积分为0，走会员模式")
        
        showUserAuthorizationDialog()
    }


    /**
     * Compares the user's points with the cost. It uses the cache when UserInfoManager holds one,
     * otherwise it fetches behind a loading dialog. Example: 30 points against a cost of 50 opens
     * QZPointsBuyActivity with 30 in the points extra. 50 or more continues to authorization.
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")
            
            // Equal counts pass: 50 >= 50 is enough.
            val hasEnoughPoints = userPoints >= requiredPoints.toInt()
            
            if (hasEnoughPoints) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")

                showUserAuthorizationDialog()
            } else {
                LogUtils.d(TAG, "积分不足")
                
                // This screen is not finished, so returning from the purchase screen lands back
                // here. Nothing in this method resumes the flow afterwards.
                val intent = Intent(this, QZPointsBuyActivity::class.java)
                intent.putExtra("points", userPoints)

                startActivity(intent)

                LogUtils.d(TAG, "跳转到积分购买界面")
            }
        } else {

            LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    // The balance is read back through UserInfoManager.getPoints() rather than
                    // from userInfo, so it depends on the fetch having updated that manager's
                    // state.
                    val userPoints = UserInfoManager.getInstance().getPoints()
                    LogUtils.d(TAG, "获取到用户积分: $userPoints")
                    if (userPoints >= requiredPoints.toInt()) {
                        showUserAuthorizationDialog()
                    } else {
                        val intent = Intent(this@QZPhotoSelectionActivity, QZPointsBuyActivity::class.java)
                        intent.putExtra("points", userPoints)
                        startActivity(intent)
                    }
                }

                // On failure the loading dialog is closed and only a toast appears; the flow stops
                // until start is pressed again.
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@QZPhotoSelectionActivity, "获取用户信息失败")
                }
            })
        }
    }


    private fun loadSelectedImage() {
        if (selectedImagePath.isNotEmpty()) {
            val normalizedPath = normalizeImagePath(selectedImagePath)


            val uri = if (normalizedPath.startsWith("/")) {
                Uri.parse("file://$normalizedPath")
            } else {
                Uri.parse(normalizedPath)
            }
            
            LogUtils.d(TAG, "加载图片，路径: $normalizedPath, URI: $uri")
            val imageUrl = uri.toString()

            loadImageWithHighQuality(imageUrl)
        } else if (selectedImageUri != null) {
            val imageUrl = selectedImageUri.toString()

            loadImageWithHighQuality(imageUrl)
        } else {
            ToastUtil.show(this, "图片加载失败")
        }
    }


    /**
     * Sizes the decode target from screen pixels scaled by density bucket, then tries the richer
     * loaders in turn, each falling back to a simpler one on any Exception.
     */
    private fun loadImageWithHighQuality(imageUrl: String) {
        try {


            val density = resources.displayMetrics.density
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            

            // Example: a 1080x2340 screen at density 2.75 falls in the 2.0 bucket and gives
            // 2160x4680. At density 3.0 it would be 2700x5850. Below 1.5 the screen size is used
            // unchanged.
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
            

            loadImageWithGlideOptimization(imageUrl, targetWidth, targetHeight)
            
        } catch (e: Exception) {

            // Reached only if reading display metrics or doing the size arithmetic throws, since
            // both helpers catch their own errors.
            GlideUtil.load(this, imageUrl, binding.ivSelectedPhoto)
        }
    }


    /**
     * Looks up, by reflection, a GlideUtil method named loadWithHighQuality taking Context,
     * String, ImageView and two primitive ints. Kotlin's Int::class.java is the primitive int
     * type. Any failure to find or call it drops to loadImageWithStandardGlide.
     */
    private fun loadImageWithGlideOptimization(imageUrl: String, targetWidth: Int, targetHeight: Int) {
        try {

            val glideMethod = GlideUtil::class.java.getDeclaredMethod(
                "loadWithHighQuality",
                Context::class.java,
                String::class.java,
                ImageView::class.java,
                Int::class.java,
                Int::class.java
            )

            // A null receiver only works for a static method. An instance method makes invoke
            // throw, which also ends in the fallback.
            glideMethod.invoke(null, this, imageUrl, binding.ivSelectedPhoto, targetWidth, targetHeight)
            
        } catch (e: Exception) {

            loadImageWithStandardGlide(imageUrl)
        }
    }


    /**
     * Builds a Glide request by reflection: with(context), load(url), override(1080, 1920),
     * encodeQuality(100), into(view). The size here is fixed and ignores the computed targets. A
     * missing class or method, or any other exception, ends in the plain GlideUtil.load.
     */
    private fun loadImageWithStandardGlide(imageUrl: String) {
        try {


            val glideClass = Class.forName("com.bumptech.glide.Glide")
            val requestManagerClass = Class.forName("com.bumptech.glide.RequestManager")
            val requestBuilderClass = Class.forName("com.bumptech.glide.request.RequestBuilder")
            
            val requestManager = glideClass.getMethod("with", Context::class.java).invoke(null, this)
            val requestBuilder = requestManagerClass.getMethod("load", String::class.java).invoke(requestManager, imageUrl)
            val optimizedBuilder = requestBuilderClass.getMethod("override", Int::class.java, Int::class.java).invoke(requestBuilder, 1080, 1920)
            val finalBuilder = requestBuilderClass.getMethod("encodeQuality", Int::class.java).invoke(optimizedBuilder, 100)
            requestBuilderClass.getMethod("into", ImageView::class.java).invoke(finalBuilder, binding.ivSelectedPhoto)
            
            LogUtils.d(TAG, "使用标准Glide加载，已优化配置")
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准Glide加载失败: ${e.message}")

            GlideUtil.load(this, imageUrl, binding.ivSelectedPhoto)
        }
    }

    private fun detectFaceBeforeCreation() {
        LogUtils.d(TAG, "=== 开始制作前检测 ===")
        LogUtils.d(TAG, "图片路径: $selectedImagePath")
        LogUtils.d(TAG, "模板类型: $templateType")





        // Has to run before startPreCheck so the check and the dialogs below share the same new
        // manager.
        resetNetworkState()


        val finalImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }

        LogUtils.d(TAG, "最终使用的图片路径: $finalImagePath")

        preCheckManager.startPreCheck(finalImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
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

                    }
                }
            }
        })
    }


    /**
     * Replaces preCheckManager with a new instance built on this activity. If construction throws,
     * the old instance stays in place and the failure is only logged.
     */
    private fun resetNetworkState() {
        try {
            LogUtils.d(TAG, "重置网络状态，确保使用最新网络状态")


            preCheckManager = CreationPreCheckManager(this)
            
            LogUtils.d(TAG, "网络状态重置完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "重置网络状态失败: ${e.message}")
        }
    }


    private fun processImageUriToFilePath(uriString: String): String {



        LogUtils.d(TAG, "=== 开始处理content:// URI为文件路径 ===")
        LogUtils.d(TAG, "输入URI: $uriString")
        
        try {

            val uri = Uri.parse(uriString)
            val filePath = permissionManager.getImagePath(this, uri)
            
            LogUtils.d(TAG, "通过MediaStore获取的路径: $filePath")
            

            if (!filePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "MediaStore获取路径成功: $filePath")
                return filePath
            }
            

            LogUtils.d(TAG, "MediaStore无法获取路径，使用鸿蒙系统图片处理")
            LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
            
            val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)
            // On a failed processing result the copy is taken from the original uri.
            if (!harmonyResult.success) {
                LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                

                LogUtils.d(TAG, "回退到复制文件方式")
                val copiedPath = copyImageToPrivateDir(uri)
                if (copiedPath != null) {
                    LogUtils.d(TAG, "复制文件成功: $copiedPath")
                    return copiedPath
                } else {
                    LogUtils.e(TAG, "复制文件也失败，返回原始URI")
                    return uriString
                }
            }
            
            // A successful result may have no compressed path. Then finalUri is copied, or the
            // original uri when finalUri is null.
            val processedImagePath = harmonyResult.compressedPath
            val processedUri = harmonyResult.finalUri ?: uri
            
            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
            

            if (processedImagePath != null) {
                LogUtils.d(TAG, "使用处理后的图片: $processedImagePath")
                return processedImagePath
            } else {

                LogUtils.d(TAG, "使用原始图片，复制到私有目录")
                val copiedPath = copyImageToPrivateDir(processedUri)
                if (copiedPath != null) {
                    LogUtils.d(TAG, "复制文件成功: $copiedPath")
                    return copiedPath
                } else {
                    LogUtils.e(TAG, "复制文件失败，返回原始URI")
                    return uriString
                }
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理content:// URI失败: ${e.message}")
            return uriString
        } finally {
            // The finally block only logs, so the values returned above are unaffected.
            LogUtils.d(TAG, "=== 处理content:// URI结束 ===")
        }
    }


    /**
     * Also reached when the upload response or the face-library call reports a missing face. The
     * lambdas go to showErrorDialog in its order: the first does nothing, the second starts the
     * gallery flow and the third the camera flow. Both flows pass the permission checks in
     * openGallery and openCamera.
     */
    private fun showNoFaceDetectedDialog() {
        LogUtils.d(TAG, "显示未检测到人脸的错误对话框")
        
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NO_FACE_DETECTED,
            {
            },
            {
                openGallery()
            },
            {
                openCamera()
            }
        )
    }


    /**
     * The second action opens storage settings. The third reruns detectFaceBeforeCreation, which
     * builds a new manager and repeats the whole pre-check.
     */
    private fun showStorageFullDialog() {
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.STORAGE_FULL,
            {
            },
            {
                preCheckManager.openStorageSettings()
            },
            {
                detectFaceBeforeCreation()
            }
        )
    }


    /**
     * The second action opens network settings. The third repeats the full pre-check with a new
     * manager.
     */
    private fun showNetworkErrorDialog() {
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
            {
            },
            {
                preCheckManager.openNetworkSettings()
            },
            {
                detectFaceBeforeCreation()
            }
        )
    }


    /**
     * The first and second callbacks both open the gallery flow; the third opens the camera.
     */
    private fun showImageTooSmallDialog() {

        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL,
            {
                openGallery()
            },
            {
                openGallery()
            },
            {
                openCamera()
            }
        )
    }


    /**
     * Tracks a camera click, then opens the camera only when the permission is already held or is
     * granted in full. A partial grant or a denial shows a toast and stops.
     */
    private fun openCamera() {
        UmengEventTracker.trackProcessClick(this, "camera", templateId)

        if (!permissionManager.hasCameraPermission(this)) {
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        handleTakePhoto()
                    } else {
                        ToastUtil.show(this@QZPhotoSelectionActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(this@QZPhotoSelectionActivity, "需要相机权限才能拍照")
                }
            })
        } else {
            handleTakePhoto()
        }
    }


    /**
     * Same shape as openCamera, but a denial or partial grant ends here with no message.
     */
    private fun openGallery() {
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
     * Last common step. isDualFaceMode, taken from the launching intent, picks which of the two
     * endings the flow takes.
     */
    private fun startCreationProcess() {

        if (isDualFaceMode) {
            uploadImageToFaceLibraryAndReturn()
        } else {
            startSingleFaceCreation()
        }
    }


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

        val finalImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }
        
        LogUtils.d(TAG, "最终使用的图片路径: $finalImagePath")
        

        val file = File(finalImagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $finalImagePath")
            ToastUtil.show(this, "图片文件不存在")
            return
        }
        


        // With faceNum 0 nothing is uploaded, and the result carries the local path in place of a
        // face URL.
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接返回模板详情页")
            returnToTemplateDetailWithLocalPath(finalImagePath)
            return
        }


        val imageUri = Uri.fromFile(file)


        LoadingDialogUtils.show(this, "正在上传图片到人脸库...")

        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传到人脸库成功: $response")
                LoadingDialogUtils.dismiss()


                val imageUrl = parseImageUrl(response)
                if (imageUrl.isNotEmpty()) {
                    LogUtils.d(TAG, "解析到的图片URL: $imageUrl")

                    addImageToFaceLibraryAndReturn(imageUrl)
                } else {
                    LogUtils.e(TAG, "无法解析图片URL，错误信息已在parseImageUrl中处理")
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@QZPhotoSelectionActivity, "图片上传失败: $error")
            }

            // Progress rewrites the loading text in place; for example, 40 shows the upload
            // message ending in 40%.
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")

                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
        })
    }


    /**
     * Single-face ending, with the same guards as the dual-face upload. faceNum 0 sends the local
     * path to the progress screen as the image URL. Otherwise upload, face-library add and face id
     * lookup follow in that order.
     */
    private fun startSingleFaceCreation() {
        LogUtils.d(TAG, "=== 单人脸模式：开始制作流程 ===")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        

        if (selectedImagePath.isEmpty()) {
            ToastUtil.show(this, "图片路径无效，无法开始制作")
            return
        }

        val finalImagePath = if (selectedImagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            processImageUriToFilePath(selectedImagePath)
        } else {
            selectedImagePath
        }
        
        LogUtils.d(TAG, "最终使用的图片路径: $finalImagePath")
        

        val file = File(finalImagePath)
        if (!file.exists()) {
            ToastUtil.show(this, "图片文件不存在")
            return
        }
        

        // Here the path itself goes out as processing_image_url, and no face_id is sent.
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            navigateToCreationProgress(finalImagePath)
            return
        }


        val imageUri = Uri.fromFile(file)


        LoadingDialogUtils.show(this, "正在上传图片...")

        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onSuccess(response: String) {
                // The loading dialog is closed before parsing so it does not stay over any error
                // dialog that parseImageUrl opens.
                LoadingDialogUtils.dismiss()



                val imageUrl = parseImageUrl(response)
                if (imageUrl.isNotEmpty()) {

                    addImageToFaceLibraryAndStartCreation(imageUrl)
                } else {
                    LogUtils.e(TAG, "无法解析图片URL，错误信息已在parseImageUrl中处理")
                }
            }

            override fun onFailure(error: String) {
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@QZPhotoSelectionActivity, "图片上传失败: $error")
            }

            override fun onProgress(progress: Int) {

                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
        })
    }


    private fun addImageToFaceLibraryAndStartCreation(imageUrl: String) {



        proceedWithAddToFaceLibraryAndStartCreation(imageUrl)
    }




    /**
     * Rejects anything isValidImageUrl refuses before contacting the server, then adds the URL
     * through addUserImg, passing the same URL as both arguments. Only a true result moves on.
     * false shows a toast, and an error whose text looks like a face-detection failure reopens the
     * no-face dialog.
     */
    private fun proceedWithAddToFaceLibraryAndStartCreation(imageUrl: String) {


        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL，可能是错误信息: $imageUrl")
            LoadingDialogUtils.dismiss()

            

            showImageValidationErrorDialog("图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.show(this, "添加到人脸库中...")
        


        // The loading dialog is shown again here because the upload callback closed the previous
        // one.
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                if (data == true) {
                    UmengEventTracker.trackProcessClick(
                        this@QZPhotoSelectionActivity,
                        "face_add",
                        templateId
                    )
                    LoadingDialogUtils.dismiss()

                    getFaceIdAndStartCreation(imageUrl)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@QZPhotoSelectionActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                

                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@QZPhotoSelectionActivity, "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }


    /**
     * Looks up the uploaded URL in the user's image list to obtain its id. A match opens the
     * progress screen with face_id. No match, a null or empty list, or a request error all fall
     * back to the URL-only navigation.
     */
    private fun getFaceIdAndStartCreation(imageUrl: String) {
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        LoadingDialogUtils.show(this, "正在获取人脸信息...")
        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
                LoadingDialogUtils.dismiss()
                
                if (data != null && data.isNotEmpty()) {

                    // Exact string equality: the list entry must carry exactly the URL that was
                    // added, with no normalisation.
                    val matchingFace = data.find { it.url == imageUrl }
                    
                    if (matchingFace != null) {
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${matchingFace.id}, URL: ${matchingFace.url}")
                        

                        startCreationWithFaceId(matchingFace.id!!, imageUrl)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")

                        startCreationWithFace(imageUrl)
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空，使用URL开始制作")

                    startCreationWithFace(imageUrl)
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                LoadingDialogUtils.dismiss()
                



                LogUtils.w(TAG, "使用兼容模式：直接使用URL开始制作")
                startCreationWithFace(imageUrl)
            }
        })
    }


    private fun startCreationWithFaceId(faceId: Long, imageUrl: String) {
        LogUtils.d(TAG, "=== 单人脸模式：使用人脸ID开始制作 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        

        navigateToCreationProgressWithFaceId(faceId, imageUrl)
    }
    

    private fun startCreationWithFace(imageUrl: String) {
        LogUtils.d(TAG, "=== 单人脸模式：使用兼容模式开始制作 ===")
        LogUtils.d(TAG, "使用的人脸URL: $imageUrl")
        





        navigateToCreationProgress(imageUrl)
    }
    

    /**
     * Chooses the progress screen from PayPopManager viewType: 0 opens
     * QWACreationProgressVestActivity, anything else QWACreationProgressActivity.
     * is_using_face_library is true only for TYPE_VIDEO and TYPE_MULTI_IMAGE templates.
     */
    private fun navigateToCreationProgressWithFaceId(faceId: Long, imageUrl: String) {
        LogUtils.d(TAG, "跳转到制作进度页面（带人脸ID）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸ID: $faceId")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        LogUtils.d(TAG, "模板类型: $templateType")

        val useFaceLibrary = templateType == TYPE_VIDEO || templateType == TYPE_MULTI_IMAGE
        LogUtils.d(TAG, "设置使用人脸库标志: $useFaceLibrary")


        val isAuditMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d(TAG, "是否审核模式: $isAuditMode")

        val targetActivity = if (isAuditMode) {
            QWACreationProgressVestActivity::class.java
        } else {
            QWACreationProgressActivity::class.java
        }
        
        val intent = Intent(this, targetActivity).apply {
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("processing_image_url", imageUrl)
            // local_image_path is the stored selectedImagePath, which can still differ from the
            // converted path that was uploaded.
            putExtra("local_image_path", selectedImagePath)
            putExtra("template_type", templateType)
            putExtra("face_num", faceNum)
            putExtra("make_time", makeTime)
            putExtra("template_cover_url", templateCoverUrl)
            if (templateVideoUrl.isNotEmpty()) {
                putExtra("template_video_url", templateVideoUrl)
            }
            putExtra("is_using_face_library", useFaceLibrary)
            // face_id goes as a String; for example, 12345L becomes "12345".
            putExtra("face_id", faceId.toString())
            putExtra("template_points", templatePoints)
            putExtra("is_free_template", isFreeTemplate)
        }



        startActivity(intent)
        // finish removes this screen, so going back from the progress screen skips it.
        finish()
    }


    /**
     * Same extras as the face-id variant minus face_id. imageUrl is a remote URL after an upload,
     * or a local file path when faceNum is 0.
     */
    private fun navigateToCreationProgress(imageUrl: String) {
        LogUtils.d(TAG, "跳转到制作进度页面（兼容模式）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸URL: $imageUrl")
        LogUtils.d(TAG, "模板类型: $templateType")

        val useFaceLibrary = templateType == TYPE_VIDEO || templateType == TYPE_MULTI_IMAGE
        LogUtils.d(TAG, "设置使用人脸库标志: $useFaceLibrary")


        val isAuditMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d(TAG, "是否审核模式: $isAuditMode")

        val targetActivity = if (isAuditMode) {
            QWACreationProgressVestActivity::class.java
        } else {
            QWACreationProgressActivity::class.java
        }
        
        val intent = Intent(this, targetActivity).apply {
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
            putExtra("is_using_face_library", useFaceLibrary)
            putExtra("template_points", templatePoints)
            putExtra("is_free_template", isFreeTemplate)
        }



        startActivity(intent)
        finish()
    }


    /**
     * Expects a JSON body with code, msg and data. Code 0 or 200 with an http URL in data returns
     * that URL. A success with empty or rejected data returns an empty string without any dialog.
     * Any other code opens a dialog through showErrorDialogByCode and returns empty. Callers treat
     * an empty result as already handled.
     */
    private fun parseImageUrl(response: String): String {
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            
            val jsonObject = JSONObject(response)
            // Missing fields fall back to -1 and empty strings. A body without code is therefore
            // treated as an error and shown through showErrorDialogByCode(-1, msg).
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            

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

                showErrorDialogByCode(code, msg)
                return ""
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            

            // A body that is not JSON, such as a bare URL string, is returned as it is when
            // isValidImageUrl accepts it.
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return response
            }
            

            LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
            return ""
        }
    }

    /**
     * Returns a usable local path or an empty string. When SystemDetectionUtils.isMIUI() is true,
     * it copies the image into app storage without trying getImagePath. Otherwise it takes
     * getImagePath's result and copies only when that is null or empty.
     */
    private fun getImagePathFromUri(uri: Uri): String {
        LogUtils.d(TAG, "=== 开始从URI获取图片路径 ===")
        LogUtils.d(TAG, "输入URI: $uri")
        LogUtils.d(TAG, "URI scheme: ${uri.scheme}")
        LogUtils.d(TAG, "URI authority: ${uri.authority}")
        LogUtils.d(TAG, "URI path: ${uri.path}")


        if (SystemDetectionUtils.isMIUI()) {
            LogUtils.d(TAG, "检测到MIUI系统，强制复制到私有目录")
            val imagePath = copyImageToPrivateDir(uri) ?: ""
            LogUtils.d(TAG, "MIUI复制后的路径: $imagePath")
            LogUtils.d(TAG, "=== 从URI获取图片路径结束（MIUI） ===")
            return imagePath
        }
        

        var imagePath = permissionManager.getImagePath(this, uri)
        LogUtils.d(TAG, "通过MediaStore获取的路径: $imagePath")
        
        if (imagePath.isNullOrEmpty()) {
            LogUtils.d(TAG, "无法通过MediaStore获取路径，尝试复制文件")
            val copiedPath = copyImageToPrivateDir(uri) ?: ""
            LogUtils.d(TAG, "复制后的路径: $copiedPath")
            imagePath = copiedPath
        }
        
        LogUtils.d(TAG, "最终返回的图片路径: $imagePath")
        LogUtils.d(TAG, "=== 从URI获取图片路径结束 ===")
        return imagePath
    }


    /**
     * Copies the stream behind uri into the app's external Images folder as IMG_<timestamp>.jpg
     * and returns the absolute path. It returns null when the stream cannot be opened, the folder
     * is unavailable, the file is missing afterwards, or any exception occurs.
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
            

            // One-second resolution: two copies within the same second get the same name, and the
            // later replaces the earlier. The .jpg suffix is fixed whatever the source format.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "IMG_${timeStamp}.jpg"
            

            // getExternalFilesDir returns null when shared storage is unavailable. The stream is
            // closed by hand here because it has not yet reached the use block below.
            val privateDir = getExternalFilesDir("Images")
            if (privateDir == null) {
                LogUtils.e(TAG, "无法获取私有目录")
                inputStream.close()
                return null
            }
            

            if (!privateDir.exists()) {
                val created = privateDir.mkdirs()
                LogUtils.d(TAG, "创建目录: $created")
            }
            
            LogUtils.d(TAG, "私有目录路径: ${privateDir.absolutePath}")
            LogUtils.d(TAG, "目录是否存在: ${privateDir.exists()}")
            
            val file = File(privateDir, fileName)
            LogUtils.d(TAG, "目标文件路径: ${file.absolutePath}")
            

            // use closes both streams even when copyTo throws; the exception then lands in the
            // outer catch and yields null.
            inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val bytesCopied = input.copyTo(output)
                    LogUtils.d(TAG, "复制了 $bytesCopied 字节")
                }
            }
            
            if (file.exists()) {
                LogUtils.d(TAG, "图片复制成功: ${file.absolutePath}")
                LogUtils.d(TAG, "文件大小: ${file.length()} bytes")
                LogUtils.d(TAG, "文件是否可读: ${file.canRead()}")
                LogUtils.d(TAG, "=== 复制图片到私有目录成功 ===")
                file.absolutePath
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
     * Builds a new dialog on each call, styled STYLE_VEST when viewType is 0 and STYLE_NORMAL
     * otherwise.
     */
    private fun showPhotoSelectionDialog() {
        LogUtils.d(TAG, "显示图片选择对话框")
        

        val photoStyle = if (PayPopManager.getInstance().viewType == 0) PhotoSelectionDialog.STYLE_VEST else PhotoSelectionDialog.STYLE_NORMAL
        

        photoSelectionDialog = PhotoSelectionDialog(this, photoStyle)
        
        // onTakePhoto and onStartCreate call handleTakePhoto and handleChooseFromAlbum directly.
        // The two permission callbacks ask for the permission first and call the same handlers
        // only when everything is granted.
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d(TAG, "用户选择拍照")
                UmengEventTracker.trackProcessClick(this@QZPhotoSelectionActivity, "camera", templateId)
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
                LogUtils.d(TAG, "用户选择从相册选择")
                UmengEventTracker.trackProcessClick(this@QZPhotoSelectionActivity, "album", templateId)
                handleChooseFromAlbum()
            }
            
            override fun onRequestCameraPermission() {
                LogUtils.d(TAG, "请求相机权限")
                permissionManager.requestCameraPermission(this@QZPhotoSelectionActivity, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            handleTakePhoto()
                        } else {
                            ToastUtil.show(this@QZPhotoSelectionActivity, "需要相机权限才能拍照")
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        ToastUtil.show(this@QZPhotoSelectionActivity, "需要相机权限才能拍照")
                    }
                })
            }
            
            override fun onRequestStoragePermission() {
                LogUtils.d(TAG, "请求存储权限")
                permissionManager.requestStoragePermission(this@QZPhotoSelectionActivity, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            handleChooseFromAlbum()
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        ToastUtil.show(this@QZPhotoSelectionActivity, "需要存储权限才能选择图片")
                    }
                })
            }
        })
        
        photoSelectionDialog?.show()
    }


    /**
     * Maps message text to a dialog type. Only a message containing 尺寸过小 gets IMAGE_TOO_SMALL.
     * Every other message, including the fixed text sent by the face-library steps, becomes
     * IMAGE_VALIDATION_ERROR.
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d(TAG, "显示图片验证失败的错误对话框: $message")
        

        val errorType = when {
            message.contains("尺寸过小") -> {

                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            message.contains("尺寸过大") -> {

                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            message.contains("文件大小过小") -> {

                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            message.contains("文件大小过大") -> {

                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            else -> {

                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
        }
        


        // The IMAGE_TOO_SMALL dialog offers album and camera and goes to the handlers directly.
        // The other dialog shows the message, and its actions only log.
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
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
     * Creates the target file first, because the camera writes into it and onActivityResult reads
     * it back through currentPhotoFile. A null file or null intent ends with a toast. No
     * permission check happens here; callers do that first.
     */
    fun handleTakePhoto() {
        LogUtils.d(TAG, "=== 开始处理拍照 ===")
        
        try {
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d(TAG, "创建临时文件: ${currentPhotoFile?.absolutePath}")
            
            if (currentPhotoFile == null) {
                LogUtils.e(TAG, "创建临时文件失败")
                ToastUtil.show(this, "创建临时文件失败")
                return
            }
            
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            LogUtils.d(TAG, "相机Intent: $cameraIntent")
            
            if (cameraIntent != null) {
                // The request code ties the result to the REQUEST_TAKE_PHOTO branch of
                // onActivityResult.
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
     * Asks permissionManager for a gallery intent and starts it under REQUEST_PICK_IMAGE. A null
     * intent or an exception ends with a toast.
     */
    fun handleChooseFromAlbum() {
        LogUtils.d(TAG, "=== 开始处理相册选择 ===")
        
        try {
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
     * Both branches act only on RESULT_OK; a cancel just logs and keeps the previous image. Each
     * branch either updates selectedImageUri and selectedImagePath and calls loadSelectedImage, or
     * shows an error and leaves the old selection in place.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    // Declared var because a compressed result replaces the file that feeds the
                    // new URI and path.
                    var photoFile = currentPhotoFile
                    if (photoFile != null && photoFile.exists()) {
                        val originalImagePath = photoFile.absolutePath
                        LogUtils.d(TAG, "照片路径: $originalImagePath")
                        LogUtils.d(TAG, "照片大小: ${photoFile.length()} bytes")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        


                        LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
                        val processImageUri = Uri.fromFile(File(originalImagePath))
                        // The shot goes through HarmonyOSImageProcessor. A failure writes a
                        // diagnostic report and shows the validation dialog with the processor's
                        // message.
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, processImageUri)
                        
                        if (!harmonyResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            

                            generateOPPOR11sDiagnosticReport(null, originalImagePath)
                            

                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        // With no compressed path, the original file is kept and only its path is
                        // normalized below.
                        val processedImagePath = harmonyResult.compressedPath ?: originalImagePath
                        
                        if (harmonyResult.compressedPath != null) {
                            LogUtils.d(TAG, "使用处理后的图片: $processedImagePath")


                            val normalizedPath = normalizeImagePath(processedImagePath)
                            LogUtils.d(TAG, "规范化后的路径: $normalizedPath")


                            photoFile = File(normalizedPath)
                        } else {

                            LogUtils.d(TAG, "使用原始图片")
                        }
                        
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        

                        selectedImageUri = Uri.fromFile(photoFile)
                        val originalPath = photoFile.absolutePath
                        selectedImagePath = normalizeImagePath(originalPath)
                        LogUtils.d(TAG, "拍照后设置 selectedImagePath: $selectedImagePath")
                        loadSelectedImage()
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        ToastUtil.show(this, "拍照失败")
                    }
                }
                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    LogUtils.d(TAG, "=== 相册选择完成 ===")
                    val selectedUri = data?.data
                    if (selectedUri != null) {
                        LogUtils.d(TAG, "图片URI: $selectedUri")


                        // When SystemDetectionUtils.isMIUI() is true, the pick is only copied and
                        // the processor is skipped. The copied path is stored without passing
                        // through normalizeImagePath.
                        if (SystemDetectionUtils.isMIUI()) {
                            LogUtils.d(TAG, "检测到MIUI系统，直接复制图片到私有目录，跳过鸿蒙处理")
                            val copiedPath = copyImageToPrivateDir(selectedUri)
                            if (!copiedPath.isNullOrEmpty()) {
                                LogUtils.d(TAG, "MIUI: 复制成功，图片路径: $copiedPath")
                                selectedImageUri = Uri.fromFile(File(copiedPath))
                                selectedImagePath = copiedPath
                                LogUtils.d(TAG, "相册选择后设置 selectedImagePath: $copiedPath")
                                loadSelectedImage()
                            } else {
                                LogUtils.e(TAG, "MIUI: 复制失败")
                                ToastUtil.show(this, "图片加载失败，请重试")
                            }
                            return
                        }


                        LogUtils.d(TAG, "=== 开始鸿蒙系统图片处理 ===")
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, selectedUri)
                        
                        if (!harmonyResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            

                            generateOPPOR11sDiagnosticReport(selectedUri, null)
                            

                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        val processedImagePath = harmonyResult.compressedPath
                        val processedUri = harmonyResult.finalUri ?: selectedUri
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        // This local val shadows the field of the same name, which is why the
                        // assignments below go through this.
                        val selectedImagePath = if (processedImagePath != null) {
                            LogUtils.d(TAG, "使用处理后的图片: $processedImagePath")

                            normalizeImagePath(processedImagePath)
                        } else {

                            LogUtils.d(TAG, "使用原始图片")

                            // Null when the copy fails. The field then becomes empty, and
                            // loadSelectedImage falls back to processedUri.
                            copyImageToPrivateDir(selectedUri)
                        }
                        
                        LogUtils.d(TAG, "复制后的图片路径: $selectedImagePath")

                        LogUtils.d(TAG, "=== 相册选择完成结束 ===")
                        LogUtils.d(TAG, "最终设置的图片路径: $selectedImagePath")
                        

                        // The stored URI is the processor's finalUri whenever it supplied one, so
                        // it may not be the item the user picked.
                        this.selectedImageUri = processedUri
                        this.selectedImagePath = selectedImagePath ?: ""
                        LogUtils.d(TAG, "相册选择后设置 selectedImagePath: ${this.selectedImagePath}")
                        

                        loadSelectedImage()
                    } else {
                        LogUtils.w(TAG, "选择图片失败")
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
                else -> {

                }
            }
        } else {
            LogUtils.w(TAG, "用户取消了操作")

        }
    }

    /**
     * Every resume, including the first, asks PayPopTriggerManager for a pending dialog.
     */
    override fun onResume() {
        super.onResume()


        LogUtils.d(TAG, "onResume - 检查是否有待处理的弹窗")



        Handler(Looper.getMainLooper()).postDelayed({


            // The 200 ms delay leaves time for the activity to start finishing. This guard then
            // skips the check so nothing is shown on a screen that is going away.
            if (!isFinishing && !isDestroyed) {



                LogUtils.d(TAG, "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200)
    }
    
    /**
     * Tracks the same close event as the back arrow, chosen from whether an image was ready,
     * before leaving.
     */
    override fun onBackPressed() {
        val eventName = if (selectedImageUri != null && selectedImagePath.isNotEmpty()) {
            "close_photo_confirm"
        } else {
            "close_album"
        }
        UmengEventTracker.trackProcessClick(this, eventName, templateId)
        super.onBackPressed()
    }

    /**
     * Closes the shared loading dialog and the held photo dialog so neither outlives this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        
        LoadingDialogUtils.dismiss()
        photoSelectionDialog?.dismiss()
        photoSelectionDialog = null
    }

    /**
     * Result for the dual-face path after a successful face-library add. It carries the stored
     * selectedImagePath, the side from the intent and the dual-face flags.
     */
    private fun returnToTemplateDetailWithFace(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：返回模板详情页 ===")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "使用的人脸URL: $imageUrl")
        
        val resultIntent = Intent().apply {
            putExtra("selected_image_path", selectedImagePath)
            putExtra("current_selected_side", currentSelectedSide)
            putExtra("is_dual_face_mode", true)
            putExtra("face_url", imageUrl) // 使用成功添加到人脸库的URL
            putExtra("from_photo_selection", true)
        }
        
        // setResult has to come before finish for the caller to receive the data.
        setResult(RESULT_OK, resultIntent)
        finish()
        
        LogUtils.d(TAG, "=== 双人脸模式：返回模板详情页完成 ===")
    }


    /**
     * Result for the dual-face path when faceNum is 0. Here face_url holds a local path and
     * skip_face_library is set, which separates it from the result after an upload.
     */
    private fun returnToTemplateDetailWithLocalPath(imagePath: String) {
        LogUtils.d(TAG, "=== 双人脸模式：使用本地路径返回模板详情页 ===")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        LogUtils.d(TAG, "选择的图片路径: $imagePath")
        LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库")
        
        val resultIntent = Intent().apply {
            putExtra("selected_image_path", imagePath)
            putExtra("current_selected_side", currentSelectedSide)
            putExtra("is_dual_face_mode", true)
            putExtra("face_url", imagePath) // 使用本地路径作为URL
            putExtra("from_photo_selection", true)
            putExtra("skip_face_library", true) // 标记跳过了人脸库上传
        }
        
        setResult(RESULT_OK, resultIntent)
        finish()
        
        LogUtils.d(TAG, "=== 双人脸模式：使用本地路径返回模板详情页完成 ===")
    }


    private fun addImageToFaceLibraryAndReturn(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        




        proceedWithAddToFaceLibraryAndReturn(imageUrl)
    }


    /**
     * Same URL check, addUserImg call and error handling as the single-face add. On success it
     * returns the URL to the caller instead of looking up a face id.
     */
    private fun proceedWithAddToFaceLibraryAndReturn(imageUrl: String) {
        LogUtils.d(TAG, "=== 双人脸模式：执行添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "当前选中边: $currentSelectedSide")
        

        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL，可能是错误信息: $imageUrl")
            LoadingDialogUtils.dismiss()

            

            showImageValidationErrorDialog("图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.show(this, "添加到人脸库中...")


        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "图片添加到人脸库成功: $data")
                
                if (data == true) {
                    UmengEventTracker.trackProcessClick(
                        this@QZPhotoSelectionActivity,
                        "face_add",
                        templateId
                    )
                    LogUtils.d(TAG, "图片已成功添加到人脸库，准备返回模板详情页")
                    LoadingDialogUtils.dismiss()

                    returnToTemplateDetailWithFace(imageUrl)
                } else {
                    LogUtils.e(TAG, "图片添加到人脸库失败")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@QZPhotoSelectionActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "图片添加到人脸库失败: $errorMsg")
                LoadingDialogUtils.dismiss()
                

                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@QZPhotoSelectionActivity, "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }


    private fun isValidImageUrl(url: String): Boolean {

        // Substring test: a genuine URL whose path contains all three words, such as a data folder
        // holding a file named msgcode, is rejected too.
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        

        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        

        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }


    /**
     * Case-sensitive substring match against fixed phrases and one code. For example, "No face"
     * with a capital N does not match.
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001") ||
               errorMsg.contains("照片未检测到人脸")
    }
    

    /**
     * Only the two FaceErrorHandler codes get dialogs: the violation code opens the
     * photo-violation dialog and the no-face code opens the no-face dialog. Every other code just
     * toasts msg, which is empty when the body had none.
     */
    private fun showErrorDialogByCode(code: Int, msg: String) {
        LogUtils.d(TAG, "显示错误弹窗 - code: $code, msg: $msg")
        
        when (code) {
            FaceErrorHandler.ErrorCode.IMAGE_VIOLATION -> {

                showPhotoViolationDialog()
            }
            FaceErrorHandler.ErrorCode.NO_FACE_DETECTED -> {

                showNoFaceDetectedDialog()
            }
            else -> {

                LogUtils.d(TAG, "未匹配到弹窗类型，显示Toast: $msg")
                ToastUtil.show(this, msg)
            }
        }
    }


    /**
     * The main action starts the gallery flow and the secondary action the camera flow, each
     * through its permission check; closing does nothing.
     */
    private fun showPhotoViolationDialog() {
        LogUtils.d(TAG, "显示照片违规错误对话框")
        ErrorDialog.show(
            this,
            ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR,
            "您所选择的照片涉嫌违规，请重新选择一张后重试",
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {

                    openGallery()
                }
                override fun onSecondaryActionClick() {

                    openCamera()
                }
                override fun onCloseClick() {

                }
            }
        )
    }
    

    /**
     * Writes the report to both LogUtils and standard output. An exception while building it is
     * logged and swallowed, so the caller still goes on to show its error dialog.
     */
    private fun generateOPPOR11sDiagnosticReport(imageUri: Uri?, imagePath: String?) {
        try {
            val report = OPPOR11sDiagnosticUtils.generateDiagnosticReport(this, imageUri, imagePath)
            LogUtils.d(TAG, "=== OPPO R11s 诊断报告 ===")
            LogUtils.d(TAG, report)
            LogUtils.d(TAG, "=== 诊断报告结束 ===")
            

            println("=== OPPO R11s 诊断报告 ===")
            println(report)
            println("=== 诊断报告结束 ===")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "生成诊断报告失败: ${e.message}")
        }
    }



    /**
     * Returns the adapter's result, or the input unchanged when the adapter gives null.
     */
    private fun normalizeImagePath(path: String): String {

        return ImagePathAdapter.normalizeImagePath(path) ?: path
    }



    /**
     * Last gate before creation. Of the three callbacks, the first and third call
     * proceedWithCreation; the second shows a refusal toast and stops.
     */
    fun showUserAuthorizationDialog() {
        AuthorizationDialogUtils.showAuthorizationDialog(
            this,
            {

                proceedWithCreation()
            },
            {

                ToastUtil.show(this, "您已拒绝授权，无法继续制作")
            },
            {

                proceedWithCreation()
            }
        )
    }
    

    /**
     * Only video and multi-image templates get the pre-check. All others, including the default
     * TYPE_SINGLE_IMAGE, go straight to startCreationProcess.
     */
    private fun proceedWithCreation() {
        LogUtils.d(TAG, "用户已同意授权，开始执行制作流程")

        if (templateType == TYPE_VIDEO || templateType == TYPE_MULTI_IMAGE) {
            detectFaceBeforeCreation()
        } else {

            startCreationProcess()
        }
    }




}
