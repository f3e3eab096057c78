package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RewardedVideoDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import android.widget.LinearLayout
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.hjq.permissions.OnPermissionCallback
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOImageValidationUtils
import android.widget.ImageView
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Every view access goes through binding, which getViewBinding below inflates from the generated
 * layout binding. The fields that follow hold the page's selection state and are read and written
 * from click handlers, repository callbacks and delayed posts.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    companion object {
        private const val TAG = "TemplateDetailActivity"
        /**
         * onCreate reads EXTRA_TEMPLATE_ID first and KEY_TEMPLATE_ID second. launch writes only
         * KEY_TEMPLATE_ID, and KEY_TEMPLATE_ID_NEW holds the same text, so writing either of those
         * two constants sets the same extra.
         */
        private const val EXTRA_TEMPLATE_ID = "template_id"
        private const val EXTRA_TEMPLATE_TITLE = "template_title"

        // 希望接收模板 ID 的 Intent Key
        const val KEY_TEMPLATE_ID = "servers_codes"

        // 兼容旧代码保持不变
        const val KEY_TEMPLATE_ID_NEW = "servers_codes"

        /**
         * Written by launch as a boolean. The free decisions in this class come from
         * templateDetail.isFree(), not from this extra.
         */
        const val KEY_IS_FREE = "is_free"

        private const val KEY_PREVIEW_TYPE = "PREVIEW_TYPE"

        // --- 核心：外部调用的对外跳转方法 ---
        // 参数名明确为 templateId，专注于处理模板业务
        fun launch(context: Context, templateId: String?, isFree: Boolean = false) {
            // A null templateId is sent as an empty string, which loadTemplateDetail rejects, so
            // the page then opens with no template data. No task flags are added, so context
            // should be an Activity; starting an activity from another kind of Context requires
            // FLAG_ACTIVITY_NEW_TASK.
            val intent = Intent(context, TemplateDetailActivity::class.java).apply {
                // 对外投喂 Intent Extra 时，无条件使用标准的 KEY_TEMPLATE_ID
                putExtra(KEY_TEMPLATE_ID, templateId ?: "")
                putExtra(KEY_IS_FREE, isFree)
            }
            context.startActivity(intent)
        }

        /**
         * These page-level codes do not match the API's type field: API type 2 (video) maps to
         * TEMPLATE_TYPE_VIDEO = 1, and API type 1 with moduleType 2 maps to
         * TEMPLATE_TYPE_MULTI_IMAGE = 2. Compare templateType and getOptimizedTemplateType()
         * results with these constants, and templateDetail.type only with the raw API numbers.
         */
        const val TEMPLATE_TYPE_SINGLE_IMAGE = 3     // 单图模式

        const val TEMPLATE_TYPE_MULTI_IMAGE = 2      // 多图模式

        const val TEMPLATE_TYPE_VIDEO = 1            // 视频模式
    }

    /**
     * Kept as the raw intent string. Each use converts it with toLongOrNull, so loading rejects
     * non-numeric ids and the favorite calls send 0 for them.
     */
    private var templateId: String = ""
    /**
     * The title view switches to templateDetail.name once data loads. This field keeps the intent
     * value, or this default, and it is what navigateToPhotoSelection and
     * performNavigateToCreationProgressWithFace pass on as template_title.
     */
    private var templateTitle: String = "作品名称"
    /**
     * Stays null until getModuleInfo succeeds with data. Every reader uses safe calls, so taps
     * before then see faceNum 0, points 0 and a template that is not free.
     */
    internal var templateDetail: SzkjModuleRespAPPVO? = null

    // 模板类型：1=视频合集, 2=多图交换合集
    private var templateType: Int = TEMPLATE_TYPE_SINGLE_IMAGE  // 默认类型
    private val publicRepository = PublicRepository()
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    /**
     * The single-face choice. onFaceSelected and autoSelectFirstFaceInGallery set it, and
     * handleStartCreateClick treats a non-empty value as "has a face". It is also sent as face_id
     * and, when faceNum is 1 or less, parsed into img_ids.
     */
    private var selectedFaceId: String = ""  // 当前选中的人脸ID
    private var selectedFaceUrl: String = ""  // 当前选中的人脸URL（用于UI显示）
    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Replaced with a new dialog on each openCameraDialog call.
     */
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    /**
     * Created just before a camera is launched and read back in onActivityResult for
     * REQUEST_TAKE_PHOTO, which looks for the photo through this file. handleHarmony2PhotoSearch
     * may replace it with a file it finds.
     */
    private var currentPhotoFile: File? = null

    /**
     * The slot of a two-face template that receives the next library tap, "left" or "right".
     * setSelectedSideFace and autoFillLatestFaceToSelectedSide act only on those two exact
     * strings, while selectSide draws any other value as the right slot.
     */
    internal var selectedSide: String = "left" // 默认选择左侧，"left" 或 "right"
    /**
     * leftFaceUrl and rightFaceUrl first receive the template's own preview avatars from
     * setupGenderSelection and are overwritten when a face is chosen. A non-empty URL therefore
     * does not by itself mean the user picked a face; the id fields below mark a slot as filled.
     */
    private var leftFaceUrl: String = ""   // 左侧人脸URL（临时选中状态）
    private var rightFaceUrl: String = ""  // 右侧人脸URL（临时选中状态）
    // 多图模板：左右单侧轮播ID
    internal var leftFaceId: String = ""   // 当前轮播选中的左脸ID
    /**
     * leftFaceId and rightFaceId mark the two slots as filled. updateStartButtonState enables the
     * button for faceNum > 1 only when both are non-empty, and proceedWithCreationFlow skips the
     * photo dialog under the same condition. Either may hold a "temp_" placeholder written by
     * fillNewFaceToSelectedSide.
     */
    internal var rightFaceId: String = ""  // 当前轮播选中的右脸ID
    // 预检查管理器
    private val preCheckManager = CreationPreCheckManager(this)

    // 创作跳转防护：记录是否已执行跳转，防止重复操作
    private var isNavigatingToCreationProgress = false
    /**
     * isNavigatingToCreationProgress, above, blocks a second start of the progress screen until
     * onResume clears it. isJustAddedNewFace is set when a face comes back from the photo
     * selection screen and tells the library reload and gallery setup methods to auto-fill or
     * auto-select. onResume and addImageToFaceLibraryAndFill clear it after their delayed reloads.
     */
    private var isJustAddedNewFace = false

    // 激励视频奖励机制相关变量
    private var rewardedVideoDialog: RewardedVideoDialog? = null
    private var hasWatchedRewardedVideoInThisSession: Boolean = false  // 本次是否已观看激励视频

    // 保存视频尺寸
    private var savedVideoWidth: Int = 0
    /**
     * Recorded in the prepared listener of setupVideoContent. onResume re-applies
     * adjustVideoPlayerLayout with them, and while either is still 0 it calls
     * restoreVideoPlayerLayout instead.
     */
    private var savedVideoHeight: Int = 0

    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailWeibaoBinding {
        return ActivityTemplateDetailWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传入的模板信息
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: intent.getStringExtra(KEY_TEMPLATE_ID) ?: ""
        // The id line above prefers "template_id", falls back to KEY_TEMPLATE_ID and then to an
        // empty string; launch writes only the fallback key, so launch(ctx, "123") still yields
        // templateId "123". launch never writes the title extra, so launched pages show the
        // default title until the template name arrives.
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"

        LogUtils.d(TAG, "=== 模板详情页面初始化 ===")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        
        // 记录系统信息
        SystemDetectionUtils.logSystemInfo(this)
        
        // initView runs before any data exists, so its click handlers must cope with a null
        // templateDetail. loadTemplateDetail and preloadUserInfo then start two independent
        // requests, and each dismisses the loading dialog when it finishes.
        LogUtils.d(TAG, "=== 模板详情页面初始化结束 ===")

        // 初始化UI
        initView()

        // 获取模板详细信息
        loadTemplateDetail()

        // 预加载用户信息
        preloadUserInfo()
    }

    /**
     * 预加载用户信息
     */
    private fun preloadUserInfo() {
        // Only warms the user cache, and nothing waits for it. If it fails or is still running
        // when the user taps start, checkUserPointsAndProceed finds no cache and fetches the user
        // info again itself.
        LogUtils.d(TAG, "预加载用户信息")

        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否已有缓存的用户信息
        if (!userInfoManager.hasCachedUserInfo()) {
            LogUtils.d(TAG, "没有缓存的用户信息，开始预加载")
            // 如果没有缓存，显示加载状态并获取用户信息
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "预加载用户信息成功")
                }

                override fun onError(code: Int, message: String) {
                    // 预加载失败不是致命错误，记录日志即可
                    LoadingDialogUtils.dismiss()
                    LogUtils.w(TAG, "预加载用户信息失败: $message")
                }
            })
        } else {
            LogUtils.d(TAG, "已有缓存的用户信息，无需预加载")
        }
    }

    /**
     * 加载模板详细信息
     */
    private fun loadTemplateDetail() {
        // Blank, non-numeric, zero and negative ids stop here before any request: "", "abc", "0"
        // and "-5" all return, leaving templateDetail null with no media and no face gallery.
        val templateIdLong = templateId.toLongOrNull()
        if (templateIdLong == null || templateIdLong <= 0) {
            LogUtils.e(TAG, "无效的模板ID: $templateId")
            return
        }

        LogUtils.d(TAG, "开始加载模板详细信息，ID: $templateIdLong")
        LoadingDialogUtils.show(this, "正在加载模板详情...")

        // On success the result is stored even when it is null, the display type and analytics are
        // derived, and only non-null data goes on to build the UI. templateType therefore keeps
        // its default when data is null.
        publicRepository.getModuleInfo(templateIdLong, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
            override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                LoadingDialogUtils.dismiss()
                templateDetail = data

                // 从API数据中获取模板类型
                data?.let { template ->
                    // type=2 为视频模板，type=1 且 moduleType=2 为多图轮播合集
                    templateType = when {
                        // Worked cases: type 2 gives TEMPLATE_TYPE_VIDEO (1); type 1 with
                        // moduleType 2 gives MULTI (2); type 1 with a null moduleType counts it as
                        // 0, which is below 1, giving SINGLE (3); type 3 or any other value falls
                        // to the default SINGLE.
                        template.type == 2L -> TEMPLATE_TYPE_VIDEO  // 视频模板
                        template.type == 1L && template.moduleType == 2L -> TEMPLATE_TYPE_MULTI_IMAGE  // 轮播合集（type=1, moduleType=2）
                        template.type == 1L && (template.moduleType ?: 0L) < 1L -> TEMPLATE_TYPE_SINGLE_IMAGE
                        else -> TEMPLATE_TYPE_SINGLE_IMAGE  // 默认类型
                    }
                    LogUtils.d(TAG, "根据API数据设置templateType: $templateType")
                }

                // 根据模板类型和人脸数量上报页面展示事件
                val faceNumValue = data?.faceNum ?: 0L
                // The multi-image check comes first, so a collection template with faceNum 2 still
                // reports "detail_1_collect". A null faceNum counts as 0 and gives "detail_1".
                val pageId = when {
                    templateType == TEMPLATE_TYPE_MULTI_IMAGE -> "detail_1_collect"  // 多图模板 = 轮播合集
                    faceNumValue > 1 -> "detail_2"            // 多人脸模板
                    else -> "detail_1"                         // 单人脸模板
                }
                UmengEventTracker.trackProcessPage(this@TemplateDetailActivity, pageId, templateId)
                LogUtils.d(TAG, "已上报模板详情页页面展示事件: $pageId, moduleId: $templateId, faceNum: $faceNumValue")

                // 根据来源上报点击事件
                val sourceActivity = intent.getStringExtra("source") ?: ""
                // The "source" extra is matched as a case-insensitive substring, so any value
                // containing "PlayFragment" counts. A missing source sends no click event, and
                // WorkFragment and FavoriteActivity both report as gallery clicks.
                when {
                    sourceActivity.contains("PlayFragment", ignoreCase = true) -> {
                        UmengEventTracker.trackMoreClick(this@TemplateDetailActivity, pageId, templateId)
                    }
                    sourceActivity.contains("WorkFragment", ignoreCase = true) -> {
                        UmengEventTracker.trackGalleryClick(this@TemplateDetailActivity, pageId, templateId)
                    }
                    sourceActivity.contains("FavoriteActivity", ignoreCase = true) -> {
                        UmengEventTracker.trackGalleryClick(this@TemplateDetailActivity, pageId, templateId)
                    }
                }

                LogUtils.d(TAG, "=== 模板详细信息获取成功 ===")
                data?.let { template ->
                    // 输出子集模板信息（如果有）
                    val moduleList = template.moduleList
                    if (moduleList != null) {
                        LogUtils.d(TAG, "模板合集子集数量: ${moduleList.size}")
                        moduleList.take(moduleList.size).forEachIndexed { index, subTemplate ->
                            LogUtils.d(TAG, "子集[$index]: ${subTemplate.name}, ID: ${subTemplate.id}, URL: ${subTemplate.url}")
                        }
                    }

                    // The order below matters. bindTemplateDataToUI picks the media view by type
                    // and moduleType, and setupContent then picks again by URL extension, so its
                    // choice is the one left on screen. When faceNum is above 0 and type is not 3,
                    // setupFaceGallery inside the bind has already called loadFaceLibrary. The
                    // call below then issues a second request, and the gallery is rebuilt by
                    // whichever response arrives last.
                    LogUtils.d(TAG, "=== 模板详细信息获取成功结束 ===")

                    // 绑定数据到UI
                    bindTemplateDataToUI(template)

                    // 初始化内容
                    setupContent()

                    // 加载人脸库
                    loadFaceLibrary()
                } ?: run {
                    LogUtils.w(TAG, "模板详细信息为空")
                }
            }

            // A failed load only clears the spinner and logs. Nothing retries, and templateDetail
            // stays null.
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                LogUtils.e(TAG, "获取模板详细信息失败: $errorMsg")
            }
        })
    }

    /**
     * 绑定模板数据到UI
     */
    private fun bindTemplateDataToUI(templateDetail: SzkjModuleRespAPPVO) {
        // 设置标题
        binding.tvTitle.text = templateDetail.name ?: templateTitle

        // 设置收藏按钮状态
        updateFavoriteIcon(binding.ivFavorite, templateDetail.isSelected())

        // 设置积分显示
        setupPointsDisplay(templateDetail)

        // 根据模板类型和模块类型决定显示内容
        val templateTypeValue = templateDetail.type ?: 1L  // 模板分类
        // Missing values default to 1, so a template with neither type nor moduleType is shown as
        // a single image. Type 1 with moduleType 3, and type 3 with any moduleType, also end in
        // the else branch.
        val moduleTypeValue = templateDetail.moduleType ?: 1L  // 模块分类

        when {
            // 视频类型（type=2），显示视频播放器
            templateTypeValue == 2L -> {
                setupVideoTemplate(templateDetail)
            }
            // 多图轮播合集（moduleType=2且type=1），显示多图轮播
            templateTypeValue == 1L && moduleTypeValue == 2L -> {
                setupMultiImageTemplate(templateDetail)
            }
            // 单图类型（type=1, moduleType=1），显示单张图片
            templateTypeValue == 1L && moduleTypeValue == 1L -> {
                setupSingleImageTemplate(templateDetail)
            }
            // 默认显示单图
            else -> {
                setupSingleImageTemplate(templateDetail)
            }
        }

        // 设置人脸选择区域
        setupFaceGallery(templateDetail)
    }

    /**
     * 配置视频模板显示
     */
    private fun setupVideoTemplate(templateDetail: SzkjModuleRespAPPVO) {
        // 隐藏轮播和单张图片
        binding.bannerGallery.visibility = View.GONE
        // Sets up the video view directly from template.url. setupContent runs right after this
        // and installs its own source and listeners; because VideoView keeps only one listener of
        // each kind, its listeners replace these.
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放器
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频URL并循环播放
        val videoUrl = templateDetail.url
        if (videoUrl != null) {
            if (videoUrl.isNotEmpty()) {
                binding.videoPlayer.setVideoPath(videoUrl)
                binding.videoPlayer.setOnPreparedListener { mp ->
                    // 循环播放
                    mp.isLooping = true
                }
                binding.videoPlayer.setOnCompletionListener { mp ->
                    // 播放完成后重新开始（备用，确保循环播放）
                    mp.start()
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener; the handler only restarts the
                // player.
                binding.videoPlayer.setOnErrorListener { mp, _, _ ->
                    // 播放错误时尝试重新播放
                    mp.start()
                    true
                }
                binding.videoPlayer.start()
            }
        } else {
            // Only a null URL is logged. An empty string skips playback silently and leaves the
            // empty player visible.
            LogUtils.w(TAG, "模板没有视频URL")
        }

        // 根据人脸数量决定是否显示性别选择区域
        val faceNum = templateDetail.faceNum ?: 0L
        // Templates with two or more faces get the left/right slot area. Its setup also installs
        // the slot click handlers and selects the left slot.
        LogUtils.d(TAG, "视频模板人脸数量: $faceNum")

        // 人脸数量 > 1 时显示性别选择区域
        if (faceNum > 1) {
            LogUtils.d(TAG, "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(templateDetail)
        } else {
            LogUtils.d(TAG, "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    /**
     * 获取选中的人脸ID
     */
    fun getSelectedFaceId(): String = selectedFaceId
    
    // 设置商品链接
    private fun setupProductLink(template: SzkjModuleRespAPPVO) {
        // TODO: 处理商品链接列表
    }
    
    // 设置下载功能
    private fun setupDownload(template: SzkjModuleRespAPPVO) {
        // TODO: 处理下载逻辑
    }
    
    // 设置制作数量限制
    private fun setMakeNumberLimit(template: SzkjModuleRespAPPVO) {
        // TODO: 处理制作数量限制逻辑
    }
    
    // 检查模板是否免费
    private fun checkTemplateIsFree(template: SzkjModuleRespAPPVO) {
        // TODO: 处理模板是否免费的检查逻辑
    }
    
    
    
    
    // 设置积分消耗显示
    private fun setupPaymentDisplay(template: SzkjModuleRespAPPVO) {
        // TODO: 处理积分消耗和跳转选择
    }
    
    // 设置按钮真实样式
    private fun setupButtonRealStyle(template: SzkjModuleRespAPPVO, faceList: MutableList<SzkjUserImgRespAPPVO?>?) {
        // Shows and sets up the slot area when faceNum exceeds 1. For 0, 1 or null it changes
        // nothing, so the area keeps whatever visibility it already had.
        if ((template.faceNum ?: 0) > 1) {
            // 显示性别选择：左右选择（复用现有实现）
            binding.layoutGenderSelection.visibility = android.view.View.VISIBLE
            setupGenderSelection(template)
        }
    }
    
    /**
     * Builds the banner list in this order: template cover, template url, then for each child its
     * cover, or its url when the cover is null or empty. Example: cover "a", url "b" and children
     * [{cover "c"}, {cover "", url "d"}] give [a, b, c, d]. Blank strings are skipped throughout,
     * and the slot area is always hidden for this layout.
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和单图
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.ivSingleImage.visibility = android.view.View.GONE
        
        // 显示banner区域
        // The banner is made visible before the list is built, so it stays visible even when no
        // image is found.
        binding.bannerGallery.visibility = android.view.View.VISIBLE
        
        val images = mutableListOf<String>()
        
        LogUtils.d(TAG, "=== 多图模板设置开始 ===")
        LogUtils.d(TAG, "模板名称: ${template.name}")
        LogUtils.d(TAG, "模板封面: ${template.cover}")
        LogUtils.d(TAG, "模板详情图: ${template.url}")
        LogUtils.d(TAG, "子集数量: ${template.moduleList?.size ?: 0}")
        
        // 添加封面图（如果存在）
        template.cover?.takeIf { it.isNotEmpty() }?.let { cover ->
            images.add(cover)
            LogUtils.d(TAG, "添加封面图: $cover")
        }
        
        // 添加详情图
        template.url?.takeIf { it.isNotEmpty() }?.let { url ->
            images.add(url)
            LogUtils.d(TAG, "添加详情图: $url")
        }
        
        // 添加moduleList中的图片
        template.moduleList?.forEachIndexed { index, module ->
            LogUtils.d(TAG, "处理子集[$index]: ${module.name}")
            LogUtils.d(TAG, "子集[$index]封面: ${module.cover}")
            LogUtils.d(TAG, "子集[$index]详情图: ${module.url}")
            
            // 优先使用module的cover字段，如果没有则使用url字段
            module.cover?.takeIf { it.isNotEmpty() }?.let { cover ->
                images.add(cover)
                LogUtils.d(TAG, "添加子集[$index]封面图: $cover")
            }
            if (module.cover.isNullOrEmpty() && !module.url.isNullOrEmpty()) {
                val url = module.url
                // The assertion cannot fail because isNullOrEmpty ruled out null in the condition
                // above.
                images.add(url!!)
                LogUtils.d(TAG, "添加子集[$index]详情图: $url")
            }
        }
        
        LogUtils.d(TAG, "最终图片列表数量: ${images.size}")
        images.forEachIndexed { index, imageUrl ->
            LogUtils.d(TAG, "图片[$index]: $imageUrl")
        }
        
        // With no images the banner stays visible but gets no adapter and no start call here.
        if (images.isNotEmpty()) {
            // 使用 BannerStringAdapter
            val bannerStringAdapter = BannerStringAdapter(images, MultiImageTemplateBannerClick)
            
            // 配置BannerGallery
            binding.bannerGallery.apply {
                adapter = bannerStringAdapter
                isAutoLoop(true)
                
                // 设置画廊效果
                setBannerGalleryEffect(
                    32,    // 相邻页面露出的宽度（dp）
                    12,    // 页面之间的间距（dp）
                    0.9f  // 缩放比例
                )
                
                // 设置圆角
                setBannerRound(10f)
                
              
                
                start()
                
                LogUtils.d(TAG, "设置画廊效果: 半径32, 间距12, 缩放0.9")
                LogUtils.d(TAG, "设置圆角: 10f")
            }
            
            LogUtils.d(TAG, "Banner设置完成，图片数量: ${images.size}")
        } else {
            LogUtils.w(TAG, "多图模板没有可用的图片")
        }
        
        // 隐藏性别选择
        binding.layoutGenderSelection.visibility = android.view.View.GONE
        
        LogUtils.d(TAG, "=== 多图模板设置完成 ===")
    }
    
    /**
     * Shows the cover, or the url when the cover is null or empty. The slot area appears only when
     * faceNum is above 1; the face gallery is left to setupFaceGallery.
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和多图
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.bannerGallery.visibility = android.view.View.GONE
        
        // 显示单图
        binding.ivSingleImage.visibility = android.view.View.VISIBLE
        
        // 优先使用封面图，如果没有则使用详情图
        val imageUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""
        // Examples: cover "" and url "u" load "u". Cover null and url null give "", so nothing is
        // loaded and the image view keeps what it held.
        if (imageUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置单图URL: $imageUrl")
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
        } else {
            LogUtils.d(TAG, "单图模板没有可用的图片")
        }
        
        // 根据模板的人脸数量决定是否显示性别选择
        val faceCount = template.faceNum ?: 0L
        LogUtils.d(TAG, "人脸数量: $faceCount")
        
        if (faceCount > 1) {
            LogUtils.d(TAG, "显示性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = android.view.View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d(TAG, "隐藏性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = android.view.View.GONE
        }
        
        // 单图模板不在此处设置人脸库
    }
    
    /**
     * Hides the gallery for type 3 and for faceNum exactly 0. A null faceNum is not equal to 0L,
     * so it passes that check, counts as 0 below and gets the camera-only row. Any positive
     * faceNum requests the library instead.
     */
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "设置人脸库，人脸数量: ${template.faceNum}")
        
        // 玩法模板（type = 3）不需要人脸库相关功能
        if (template.type == 3L || template.faceNum == 0L) {
            LogUtils.d(TAG, "玩法模板，隐藏人脸库")
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            return
        }
        
        // 显示人脸库容器
        binding.layoutFaceGallery.visibility = android.view.View.VISIBLE
        
        // 根据人脸数量决定显示方式
        val faceCount = template.faceNum ?: 0L
        if (faceCount > 0) {
            // 有人脸数据时，直接加载人脸库，不显示上传按钮
            loadFaceLibrary()
        } else {
            // 没有人脸数据时，显示上传按钮
            LogUtils.d(TAG, "没有人脸数据，只显示相机按钮")
            setupSingleRowFaceGallery()
        }
    }
    
    /**
     * Fetches the user's saved faces into faceList and rebuilds the gallery from them through
     * checkFaceLibraryStatusAndSetup. The method returns at once and the work happens in the
     * callback. isJustAddedNewFace is only read here, never cleared.
     */
    private fun loadFaceLibrary() {
        // 玩法模板不需要人脸库功能
        if (templateDetail?.type == 3L) {
            LogUtils.d(TAG, "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            return
        }
        
        LogUtils.d(TAG, "开始加载人脸库数据")
        // 获取用户真实的人脸库数据
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // The list is cleared before copying, so a successful empty or null response
                // leaves faceList empty. The error callback below does not touch faceList, so on
                // failure the gallery is rebuilt from whatever the previous load left.
                faceList.clear()
                
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                
                LogUtils.d(TAG, "人脸库数据加载成功，数量: ${faceList.size}")
                
                // 检查人脸库状态并设置UI
                checkFaceLibraryStatusAndSetup()
                
                // 如果是刚添加了新人脸，自动填充到选中的格子
                // 同时检查人脸数量 > 1（双人模式）才需要自动填充
                LogUtils.d(TAG, "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d(TAG, "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d(TAG, "faceNum: ${templateDetail?.faceNum}")
                val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1
                LogUtils.d(TAG, "条件判断: $shouldAutoFill")
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1) {
                    // 双人模式下新增人脸后，自动填充到选中的格子
                    LogUtils.d(TAG, "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    // In a two-face template the newest library face goes into the active slot.
                    // The return only skips the closing log line.
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d(TAG, "=== 自动填充检查完成（loadFaceLibrary） ===")
                    return
                } else {
                    LogUtils.d(TAG, "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                }
                LogUtils.d(TAG, "=== 自动填充检查完成（loadFaceLibrary） ===")
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 人脸库加载失败时，同样检查人脸库状态并设置UI
                checkFaceLibraryStatusAndSetup()
            }
        })
    }
    
    /**
     * Installs a FaceGalleryAdapter whose taps go to onFaceSelected, wires the camera button and
     * fixes the list width. The adapter receives a copy made by toMutableList, so later changes to
     * faceList do not reach it; callers that change the list must call this again or update the
     * adapter themselves.
     */
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d(TAG, "设置人脸库RecyclerView")
        
        // 设置水平滚动的RecyclerView
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvFaceGallery.layoutManager = layoutManager
        
        // 创建适配器
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { face ->
            onFaceSelected(face)
        }
        binding.rvFaceGallery.adapter = adapter
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 调整RecyclerView宽度
        adjustRecyclerViewWidth()
        
        // 检查是否需要自动选中第一个人脸
        if (faceList.isNotEmpty()) {
            // 单人脸模板：自动选中第一个
            // 双人脸模板：只有用户新添加人脸时才自动选中，避免覆盖用户的手动选择
            val faceNum = templateDetail?.faceNum ?: 0L
            // One-face templates (faceNum 0, 1 or null) select the first face at once. Two-face
            // templates do so only when a face was just added, so an earlier manual choice is not
            // replaced on every reload.
            if (faceNum <= 1) {
                LogUtils.d(TAG, "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else if (isJustAddedNewFace) {
                // 双人脸模式：只有刚添加了新人脸时才自动选中
                LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
    }
    
    /**
     * Handles a tap from FaceGalleryAdapter. A null id and a null URL both become "", the pair is
     * stored as the current single choice, the highlight is updated in whichever adapter is
     * installed, and the button is re-evaluated.
     */
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d(TAG, "用户选择了人脸: $face")
        
        // 保存用户选择的人脸ID和URL
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""
        
        LogUtils.d(TAG, "选中的人脸ID: $selectedFaceId")
        LogUtils.d(TAG, "选中的人脸URL: $selectedFaceUrl")
        
        // 更新UI显示选中状态
        updateFaceSelectionUI()
        
        // 更新选中格子的人脸
        if (selectedSide.isNotEmpty()) {
            // selectedSide starts as "left" and selectSide never empties it in this class. This
            // branch therefore normally runs for one-face templates too, copying the choice into a
            // slot and scheduling a slot switch.
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
    }
    
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        // 设置积分显示
        val points = template.points ?: 0L
        // Points above 0 show the badge with the number, and 0 or null hides it. The button text
        // is the same either way.
        if (points > 0) {
            binding.layoutPoints.visibility = android.view.View.VISIBLE
            binding.tvPoints.text = points.toString()
            binding.tvStartCreate.text = "开始制作"
        } else {
            binding.layoutPoints.visibility = android.view.View.GONE
            binding.tvStartCreate.text = "开始制作"
        }
    }

    
    /**
     * 设置相机按钮的点击事件
     */
    private fun setupCameraButtonClickListener() {
        // 只为相机按钮设置点击事件，不为整个区域设置点击事件
        ClickUtils.setOnClickListener(binding.ivCamera) {
            // Every gallery and slot setup path installs this handler, so the camera button works
            // whichever layout was built last. A tap is tracked as "camera" and opens the photo
            // dialog.
            UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "camera", templateId)
            openCameraDialog()
        }
    }

    /**
     * Caps the face list width so that the camera button, a 4 px gap, a 24 px margin and the list
     * fit in the gallery row. It uses two posts: the first runs after layout to read the camera
     * and row widths and reset the list to WRAP_CONTENT, and the second runs after that relayout
     * to measure the list's natural width. The gap and margin are raw pixels, not dp.
     */
    private fun adjustRecyclerViewWidth() {
        binding.rvFaceGallery.post {
            try {
                // 获取ivCamera的实际宽度
                val ivCameraWidth = binding.ivCamera.width

                // 获取父容器的实际宽度
                val parentWidth = binding.layoutFaceGallery.width

                // 重置宽度以便重新测量
                val layoutParams = binding.rvFaceGallery.layoutParams
                // Resetting to WRAP_CONTENT before measuring lets the list grow back when faces
                // were added since the last cap. The inner post edits this same layoutParams
                // object again.
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams

                // 延迟执行，让布局重新渲染后再测量
                binding.rvFaceGallery.post {
                    try {
                        // 测量RecyclerView的实际内容宽度
                        val recyclerViewMeasuredWidth = binding.rvFaceGallery.width

                        // 元素之间的间距
                        val spacing = 4

                        // 计算实际需要的总宽度（ivCamera + spacing + RecyclerView的实际内容宽度 + margin）
                        val totalScale = 24

                        // Example: a row of 1000 px, a camera of 120 px and a list of 900 px need
                        // 120 + 4 + 900 + 24 = 1048 px, which exceeds 1000, so the list is capped
                        // at 1000 - 120 - 4 - 24 = 852 px. A 500 px list needs only 648 px and
                        // keeps WRAP_CONTENT. A cap of 0 or less is never applied.
                        val actualRequiredWidth = ivCameraWidth + spacing + recyclerViewMeasuredWidth + totalScale

                        // 判断：如果实际需要的宽度超过父容器的宽度
                        if (actualRequiredWidth > parentWidth) {
                            // 截短RecyclerView的宽度
                            val maxRecyclerViewWidth = parentWidth - ivCameraWidth - spacing - totalScale

                            if (maxRecyclerViewWidth > 0) {
                                layoutParams.width = maxRecyclerViewWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                        } else {
                            // 即使空间足够，也检查是否需要调整宽度，确保不会超出布局右侧
                            val maxAllowedWidth = parentWidth - ivCameraWidth - spacing - totalScale
                            // 如果计算出的最大允许宽度小于当前宽度，说明有空间但需要留出margin
                            if (maxAllowedWidth > 0 && maxAllowedWidth < recyclerViewMeasuredWidth) {
                                layoutParams.width = maxAllowedWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                            // 如果已经是WRAP_CONTENT就不需要调整
                        }
                    } catch (e: Exception) {
                        LogUtils.e("TemplateDetailActivity", "调整RecyclerView宽度时出错: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "调整RecyclerView宽度时出错: ${e.message}")
            }
        }
    }

    /**
     * Only one adapter type is installed at a time, so one of the two safe casts yields null and
     * its call is skipped.
     */
    private fun updateFaceSelectionUI() {
        val faceGalleryAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
        faceGalleryAdapter?.updateSelection(selectedFaceId)
        val faceAdapter = binding.rvFaceGallery.adapter as? FaceAdapter
        faceAdapter?.updateSelection(selectedFaceId)
    }

    /**
     * Runs from onCreate before the template loads, so the title is the intent value and each
     * handler reads templateDetail at tap time rather than capturing it.
     */
    override fun initView() {
        with(binding) {
            tvTitle.text = templateTitle
        }

        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // 埋点：点击关闭按钮返回（流程）
            UmengEventTracker.trackProcessClick(this, "close_detail", templateId)
            finish()
        }

        // 收藏按钮
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // 切换收藏状态
            val currentFavoriteStatus = templateDetail?.isSelected() ?: false
            // The new state is the opposite of templateDetail.isSelected(), and an unloaded
            // template counts as not favorited. The icon is switched before the request, and the
            // previous state is handed to the add or remove callback.
            val newFavoriteStatus = !currentFavoriteStatus
            val templateId = this.templateId

            // 详细日志
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailActivity", "当前收藏状态: $currentFavoriteStatus")
            LogUtils.d("TemplateDetailActivity", "新收藏状态: $newFavoriteStatus")
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换结束 ===")

            // 获取来源页面
            val source = intent.getStringExtra("source") ?: ""

            // 区分埋点：点击收藏图标
            when {
                // Any source containing "Video" (case-insensitive) reports a video click, and all
                // others report a photo click; both also report a process click. The event name
                // follows the state before the tap, so an already favorited template sends
                // "love_del".
                source.contains("Video", ignoreCase = true) -> {
                    UmengEventTracker.trackVideoClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                    UmengEventTracker.trackProcessClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                }
                else -> {
                    UmengEventTracker.trackPhotoClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                    UmengEventTracker.trackProcessClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                }
            }

            // 更新UI状态
            val favoriteIcon = binding.ivFavorite
            updateFavoriteIcon(favoriteIcon, newFavoriteStatus)

            // 调用API更新收藏状态
            if (newFavoriteStatus) {
                // 添加收藏
                publicRepository.addFavorite(
                    templateId.toLongOrNull() ?: 0L,
                    FavoriteAddCallback(this@TemplateDetailActivity, currentFavoriteStatus)
                )
            } else {
                // 取消收藏
                publicRepository.removeFavorite(
                    templateId.toLongOrNull() ?: 0L,
                    FavoriteRemoveCallback(this@TemplateDetailActivity, currentFavoriteStatus)
                )
            }
        }

        // 开始制作按钮
        ClickUtils.setOnClickListener(binding.btnStartCreate) {
            handleStartCreateClick()
        }

    }

    /**
     * 处理开始制作按钮点击
     */
    private fun handleStartCreateClick() {
        // Tracks the click, then decides by selectedFaceId alone. With a face it goes through
        // checkMembershipPermission; with none it calls proceedWithCreationFlow directly.
        LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击 ===")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
        
        // 埋点：点击开始
        UmengEventTracker.trackProcessClick(this, "make", templateId)
        // 根据来源补充更具体的流程点击
        val source = intent.getStringExtra("source") ?: ""
        if (source.contains("PlayFragment", ignoreCase = true)) {
            // 来源为PlayFragment：上报更多流程点击
            UmengEventTracker.trackMoreClick(this, "make", templateId)
        } else if (source.contains("WorkFragment", ignoreCase = true)) {
            // 来源为WorkFragment：上报图库流程点击
            UmengEventTracker.trackGalleryClick(this, "make", templateId)
        }
        
        // 输出模板信息
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "模板积分: ${templateDetail?.points}")
        LogUtils.d("TemplateDetailActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 检查是否有人脸
        val hasFace = selectedFaceId.isNotEmpty()
        LogUtils.d("TemplateDetailActivity", "是否有人脸: $hasFace")
        
        if (hasFace) {
            // 有人脸，检查会员权限
            LogUtils.d("TemplateDetailActivity", "有人脸，检查会员权限")
            checkMembershipPermission()
        } else {
            // 没有人脸，直接进入选择图片流程
            LogUtils.d("TemplateDetailActivity", "没有人脸，直接进入选择图片流程")
            proceedWithCreationFlow()
        }
        LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击结束 ===")
    }
    
    /**
     * 检查会员权限
     *
     * 1. 免费模板或会员：直接开始制作
     * 2. 非会员且模板需要积分：继续制作流程
     * 3. 非会员且模板积分为0：触发"before"付费弹窗，硬卡模式下不继续制作；
     *    非审核模式下，挽留弹窗后检查是否展示激励视频
     */
    private fun checkMembershipPermission() {
        // Decision order: a free template continues; an active member continues; a non-member
        // continues when the template costs points, and proceedWithCreationFlow then checks the
        // balance; only a non-member on a 0-point template sees the "before" pay popup. In every
        // branch that reaches proceedWithCreationFlow, a points cost is still checked there.
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限 ===")
        
        // 检查模板是否免费，如果免费则跳过所有会员和激励视频流程，直接进入制作流程
        val isFree = templateDetail?.isFree() ?: false
        if (isFree) {
            LogUtils.d("TemplateDetailActivity", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }
        
        if (UserInfoManager.getInstance().isActiveMember()) {
            // 会员：直接进入制作
            LogUtils.d("TemplateDetailActivity", "用户已经是会员，直接开始制作")
            proceedWithCreationFlow()
        } else {
            // 非会员，检查模板积分要求
            val templatePoints = templateDetail?.points ?: 0L
            LogUtils.d("TemplateDetailActivity", "用户不是会员，检查模板积分要求")
            if (templatePoints > 0) {
                // 模板需要积分，继续制作流程
                LogUtils.d("TemplateDetailActivity", "模板需要积分: $templatePoints，检查用户积分")
                proceedWithCreationFlow()
            } else {
                // 模板积分为0，走会员模式
                LogUtils.d("TemplateDetailActivity", "模板积分为0，走会员模式")
                
                // 检查是否为审核模式（viewType = 0），禁用激励视频
                val isAuditMode = PayPopManager.getInstance().viewType == 0
                
                // Both branches pass the same onConfigLoaded logic: a null config continues,
                // necessarily == 1 stops as a hard block, and any other value continues. They
                // differ only in onRetentionDialogClosed, which is null in audit mode (viewType 0)
                // and a callback into checkAndShowRewardedVideoAfterRetention otherwise.
                if (isAuditMode) {
                    // 审核模式：禁用激励视频，只走会员/挽留流程
                    LogUtils.d("TemplateDetailActivity", "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                    PayPopTriggerManager.triggerPayPop(
                        context = this,
                        triggerType = "before",
                        onConfigLoaded = { payPopConfig ->
                            if (payPopConfig != null) {
                                // 检测到付费弹窗配置或挽留弹窗关闭
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                // 必须弹窗（necessarily=1）时为硬卡模式，不继续制作流程
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                // 没有弹窗配置，继续制作流程
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        },
                        isFromTemplateDetail = true,
                        showRetentionDialog = true,
                        onRetentionDialogClosed = null // 禁用激励视频：只走会员/挽留流程
                    )
                } else {
                    // 正常模式：走激励视频挽留流程
                    PayPopTriggerManager.triggerPayPop(
                        context = this,
                        triggerType = "before",
                        onConfigLoaded = { payPopConfig ->
                            if (payPopConfig != null) {
                                // 检测到付费弹窗配置或挽留弹窗关闭
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                // 必须弹窗（necessarily=1）时为硬卡模式，不继续制作流程
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                // 没有弹窗配置，继续制作流程
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        },
                        isFromTemplateDetail = true,
                        showRetentionDialog = true,
                        // 挽留弹窗之后检查并展示激励视频
                        onRetentionDialogClosed = { rewardedConfig ->
                            checkAndShowRewardedVideoAfterRetention(rewardedConfig)
                        }
                    )
                }
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限结束 ===")
    }

    // 相机权限回调
    private inner class CameraPermissionCallback(private val activity: TemplateDetailActivity) : OnPermissionCallback {
        /**
         * Continues to handleTakePhoto only when every requested permission was granted; partial
         * grants and denials only log. handleTakePhoto checks the permission again before opening
         * the camera.
         */
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
            LogUtils.d("TemplateDetailActivity", "User granted camera permission")
            if (allGranted) {
                // 权限获取成功，继续拍照流程
                activity.handleTakePhoto()
            }
        }

        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            LogUtils.w("TemplateDetailActivity", "User denied camera permission: $permissions, doNotAskAgain=$doNotAskAgain")
        }
    }

    // 存储权限回调
    private inner class StoragePermissionCallback(private val activity: TemplateDetailActivity) : OnPermissionCallback {
        /**
         * Continues to handleStartCreate only on a full grant. handleStartCreate checks storage
         * permission again before opening the gallery.
         */
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
            LogUtils.d("TemplateDetailActivity", "User granted storage permission")
            if (allGranted) {
                // 权限获取成功，继续开始制作流程
                activity.handleStartCreate()
            }
        }

        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            LogUtils.w("TemplateDetailActivity", "User denied storage permission: $permissions, doNotAskAgain=$doNotAskAgain")
        }
    }

    /**
     * 挽留弹窗关闭后，判断是否继续制作流程
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        // Runs when the retention dialog closes outside audit mode. Each branch applies the same
        // hard-block test: a config with necessarily == 1 stops, and a null config or any other
        // value calls proceedWithCreationFlow. Free templates skip the test, except in the channel
        // branch handled first, where the test applies to them too.
        LogUtils.d("TemplateDetailActivity", "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d("TemplateDetailActivity", "config: $config")
        LogUtils.d("TemplateDetailActivity", "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        LogUtils.d("TemplateDetailActivity", "hasWatchedRewardedVideoInThisSession: $hasWatchedRewardedVideoInThisSession")

        // OPPO渠道禁用激励视频弹窗，直接走硬卡流程判断
        if (ChannelUtils.isOppoChannel) {
            LogUtils.d("TemplateDetailActivity", "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")

            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        val isFreeTemplate = templateDetail?.isFree() ?: false
        if (isFreeTemplate) {
            LogUtils.d("TemplateDetailActivity", "免费模板，不显示激励视频弹窗，直接进入制作流程")
            // 免费模板直接进入制作流程，不显示激励视频弹窗
            proceedWithCreationFlow()
            return
        } else {
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
        }
        return

        val viewType = PayPopManager.getInstance().getViewType()
        LogUtils.d("TemplateDetailActivity", "viewType: $viewType")

        if (viewType == 0) {
            LogUtils.d("TemplateDetailActivity", "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            // 审核模式禁用激励视频
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        } else {
            LogUtils.d("TemplateDetailActivity", "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")

            // 如果是硬卡样式的，不再继续制作流程;否则继续制作流程
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 挽留弹窗关闭检查结束 ===")
    }

    /**
     * 继续制作流程
     */
    private fun proceedWithCreationFlow() {
        // Shared continuation after the membership steps, and the direct path when no face is
        // chosen. Order: cancel pending pay-popup tasks, send any template with points > 0 to the
        // points check, open the photo dialog for type 3, then route by face count.
        LogUtils.d("TemplateDetailActivity", "=== 继续制作流程 ===")

        // 取消PayPopTriggerManager的延迟任务
        LogUtils.d("TemplateDetailActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        PayPopTriggerManager.cancelPendingTasks()

        // 检查是否需要积分
        if (templateDetail?.points?.let { it > 0 } == true) {
            LogUtils.d("TemplateDetailActivity", "模板需要积分: ${templateDetail?.points}，检查用户积分")
            // A points cost takes precedence over everything else, including for members and free
            // templates that reach this point. checkUserPointsAndProceed resumes through
            // proceedWithCreation once the balance is enough.
            checkUserPointsAndProceed(templateDetail?.points ?: 0)
            return
        } else if (templateDetail != null) {
            LogUtils.d("TemplateDetailActivity", "模板积分为0，走会员模式")
        }

        // Type 3 templates skip face routing and always open the photo dialog, which uses
        // STYLE_FACE for them.
        if (templateDetail?.type == 3L) {
            LogUtils.d("TemplateDetailActivity", "玩法模板，直接显示照片选择弹窗")
            openCameraDialog()
            return
        }

        // 检查是否需要选择人脸
        val faceNum = templateDetail?.faceNum ?: 0L
        // Example: faceNum 2 with leftFaceId "12" and rightFaceId "" opens the photo dialog, and
        // with both set it goes to the pre-check. For faceNum 0, 1 or null only selectedFaceId
        // matters.
        if (faceNum > 1) {
            // 需要多人脸合成
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                // 选择了左右人脸，直接跳转到制作界面
                LogUtils.d("TemplateDetailActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                // 没有选择左右人脸，显示照片选择弹窗
                LogUtils.d("TemplateDetailActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        } else {
            // 单人脸合成
            if (selectedFaceId.isNotEmpty()) {
                // 已选择人脸，直接跳转到制作界面
                LogUtils.d("TemplateDetailActivity", "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                // 没有选择人脸，显示照片选择弹窗
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        }
    }

    /**
     * 检查用户积分并继续流程
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        // Compares the required points with the cached balance. Enough points continue through
        // proceedWithCreation; too few open QZPointsBuyActivity, or show only a toast when
        // Const.isFree is set. Without a cache it shows a spinner and hands the check to
        // CheckUserPointsCallback. Nothing here deducts points; the cost is passed on as
        // template_points.
        LogUtils.d("TemplateDetailActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailActivity", "模板需要积分: $requiredPoints")

        val userInfoManager = UserInfoManager.getInstance()

        // 检查缓存中是否有用户积分信息
        if (userInfoManager.hasCachedUserInfo()) {
            val cachedPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailActivity", "从缓存获取用户积分: $cachedPoints")

            // requiredPoints is narrowed with toInt, which keeps only its low 32 bits. Example: 50
            // required with 30 cached fails, while 50 cached passes because the test is >=.
            if (cachedPoints >= requiredPoints.toInt()) {
                // 积分充足，继续下一步操作
                LogUtils.d("TemplateDetailActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                // 积分不足，积分购买界面
                LogUtils.d("TemplateDetailActivity", "积分不足")
                // 免费版本处理积分不足的逻辑
                if (!Const.isFree) {
                    // 跳转到积分购买界面
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    // The buy screen receives the cached balance under "points".
                    intent.putExtra("points", cachedPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本只显示提示，不跳转到购买界面
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存，需要调用API获取用户信息
            LogUtils.d("TemplateDetailActivity", "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            // The spinner shown above is not dismissed in this method.
            userInfoManager.getUserInfo(CheckUserPointsCallback(requiredPoints,  this))
        }
    }

    /**
     * 继续创作流程
     */
    internal fun proceedWithCreation() {
        // Face routing once the points test has passed. It follows the same rules as the end of
        // proceedWithCreationFlow, without cancelling pay-popup tasks or checking points again.
        if (templateDetail?.type == 3L) {
            openCameraDialog()
            return
        }
        // 检查模板是否需要人脸合成
        val templateFaceNum: Long = templateDetail?.faceNum ?: 0
        if (templateFaceNum > 1) {
            // 多人脸合成，检查是否已选择左右人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        } else {
            // 单人脸合成或无需人脸合成
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        }
    }

    /**
     * 打开照片选择弹窗
     */
    internal fun openCameraDialog() {
        // Shows the photo source dialog. Types 1 and 2 get STYLE_NORMAL, while type 3, unknown
        // types and an unloaded template get STYLE_FACE. The listener maps the dialog's choices to
        // the camera flow, the gallery flow and the two permission requests.
        LogUtils.d(TAG, "=== 打开照片选择弹窗 ===")
        var style = PhotoSelectionDialog.STYLE_FACE
        LogUtils.d(TAG, "模板类型: ${templateDetail?.type}")
        // 根据模板类型调整弹窗样式
        when (templateDetail?.type) {
            1L, 2L -> {
                style = PhotoSelectionDialog.STYLE_NORMAL
            }
            else -> {
                style = PhotoSelectionDialog.STYLE_FACE
            }
        }
        LogUtils.d(TAG, "弹窗样式: $style")
        // A new dialog is built on every call and the field is overwritten. This method does not
        // dismiss a dialog created by an earlier call.
        photoSelectionDialog = PhotoSelectionDialog(this, style)
        photoSelectionDialog!!.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d(TAG, "用户选择拍照，开始拍照")
                // 统计拍照点击
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailActivity, "camera", templateId
                )
                handleTakePhoto()
            }

            override fun onStartCreate() {
                LogUtils.d(TAG, "用户选择开始制作，打开相册")
                // 统计相册点击
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailActivity, "album", templateId
                )
                handleStartCreate()
            }

            override fun onRequestCameraPermission() {
                LogUtils.d(TAG, "请求相机权限")
                // XPermission相机权限请求
                permissionManager.requestCameraPermission(this@TemplateDetailActivity, CameraPermissionCallback(this@TemplateDetailActivity))
            }

            override fun onRequestStoragePermission() {
                LogUtils.d(TAG, "请求存储权限")
                // XPermission存储权限请求
                permissionManager.requestStoragePermission(this@TemplateDetailActivity, StoragePermissionCallback(this@TemplateDetailActivity))
            }
        })
        photoSelectionDialog?.show()
    }

    /**
     * 检查模板是否包含视频内容
     */
    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        // True when the main url or any child url contains one of five video extensions anywhere,
        // ignoring case. Because this is a substring test, a path ending "clip.MOV" matches and so
        // does "a.mp4.jpg"; a URL with no extension never matches, whatever the template type.
        return try {
            // 检查主视频URL
            val hasMainVideo =
                template.url?.contains(".mp4", true) == true ||
                        template.url?.contains(".webm", true) == true ||
                        template.url?.contains(".avi", true) == true ||
                        template.url?.contains(".mov", true) == true ||
                        template.url?.contains(".mkv", true) == true

            // 检查子模块是否有视频
            val hasChildVideo =
                template.moduleList?.any {
                    it.url?.contains(".mp4", true) == true ||
                            it.url?.contains(".webm", true) == true ||
                            it.url?.contains(".avi", true) == true ||
                            it.url?.contains(".mov", true) == true ||
                            it.url?.contains(".mkv", true) == true
                } ?: false

            val result = hasMainVideo || hasChildVideo

            LogUtils.d(
                TAG,
                "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasChildVideo, 总计=$result"
            )
            result
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
            false
        }
    }

    /**
     * 查找最佳的视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // Returns the main url when it looks like a video, otherwise the first child url that
        // does, otherwise an empty string; a null template also gives an empty string. The early
        // returns inside try leave the function directly.
        if (template == null) return ""
        return try {
            // 优先使用主视频URL
            val mainUrl = template.url
            if (mainUrl != null && isVideoUrl(mainUrl)) {
                LogUtils.d(TAG, "找到主视频URL: $mainUrl")
                return mainUrl
            }

            // 如果主模块没有视频，查找子模块中的视频
            val childModules = template.moduleList
            if (childModules != null) {
                for (child in childModules) {
                    val url = child.url
                    if (url != null && isVideoUrl(url)) {
                        LogUtils.d(TAG, "找到子模块视频URL: $url")
                        return url
                    }
                }
            }

            LogUtils.w(TAG, "未找到视频URL")
            ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
            ""
        }
    }

    
    /**
     * Inside the class an unqualified TAG resolves to this instance property rather than to the
     * companion constant; both hold the same text.
     */
    private val TAG = "TemplateDetailActivity"
    
    /**
 * 恢复视频播放器布局到默认状态
 */
private fun restoreVideoPlayerLayout() {
    // Puts the player back at full parent height with no top margin. The cast assumes a
    // ConstraintLayout parent; any other parent throws ClassCastException, which is caught and
    // only logged.
    try {
        val layoutParams = binding.videoPlayer.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        
        // 恢复为填充父容器的默认布局
        layoutParams.height = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT
        layoutParams.topMargin = 0 // 移除顶部边距
        
        binding.videoPlayer.layoutParams = layoutParams
        
        LogUtils.d(TAG, "视频播放器布局已恢复到默认状态")
    } catch (e: Exception) {
        LogUtils.e(TAG, "恢复视频播放器布局失败: ${e.message}")
    }
}

/**
 * 调整视频播放器大小和位置，适应横竖版视频
 */
private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
    try {
        // MediaPlayer reports zero sizes when it has no video track or the size is not yet known.
        // Zero or negative sizes leave the current layout untouched.
        if (videoWidth <= 0 || videoHeight <= 0) {
            LogUtils.w(TAG, "视频尺寸无效，使用默认布局")
            return
        }
        
        val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
        LogUtils.d(TAG, "视频宽高比: $videoAspectRatio")
        
        // 获取屏幕尺寸
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        LogUtils.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}")
        
        // 计算目标尺寸
        var targetHeight = screenHeight
        
        // 判断是否为横版视频（宽高比 > 1.2 认为是横版）
        val isHorizontalVideo = videoAspectRatio > 1.2f
        
        if (isHorizontalVideo) {
            // 横版视频：适当缩小高度，让视频居中显示
            LogUtils.d(TAG, "检测到横版视频，调整布局")
            
            // 计算合适的高度（最多占屏幕高度的80%）
            val maxHeight = (screenWidth / videoAspectRatio).toInt()
            // Wide videos, with a ratio above 1.2, get a height that fits the screen width, capped
            // at 80% of the screen height, and are centred with a top margin. Example: 1920x1080
            // on a 1080x2340 screen gives a ratio of 1.78, 1080 / 1.78 ≈ 607, min(607, 1872) = 607
            // and a top margin of (2340 - 607) / 2 = 866. A 1:1 video (ratio 1.0) counts as
            // upright and gets the full screen height.
            targetHeight = kotlin.math.min(maxHeight, (screenHeight * 0.8f).toInt())
        } else {
            // 竖版视频：使用全屏高度
            LogUtils.d(TAG, "检测到竖版视频，使用全屏高度")
        }
        
        LogUtils.d(TAG, "目标视频播放器高度: $targetHeight")
        
        // 设置视频播放器的布局参数
        try {
            val layoutParams = binding.videoPlayer.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            layoutParams.height = targetHeight
            
            if (isHorizontalVideo) {
                // 横版视频居中显示
                layoutParams.topMargin = (screenHeight - targetHeight) / 2
                LogUtils.d(TAG, "横版视频居中显示，上边距: ${layoutParams.topMargin}")
            } else {
                // 竖版视频从顶部开始
                layoutParams.topMargin = 0
            }
            
            binding.videoPlayer.layoutParams = layoutParams
            LogUtils.d(TAG, "视频播放器布局调整完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "调整视频播放器布局参数失败: ${e.message}")
            LogUtils.d(TAG, "使用默认视频播放器布局")
        }
        
    } catch (e: Exception) {
        LogUtils.e(TAG, "调整视频播放器布局失败: ${e.message}")
    }
}

/**
 * 检查文件路径是否为视频文件
 */
private fun isVideoUrl(url: String): Boolean {
    // Uses the same five-extension substring test as hasVideoContent, so both agree on which URLs
    // count as video.
    return url.contains(".mp4", ignoreCase = true) || 
           url.contains(".webm", ignoreCase = true) || 
           url.contains(".avi", ignoreCase = true) || 
           url.contains(".mov", ignoreCase = true) || 
           url.contains(".mkv", ignoreCase = true)
}
    
    /**
 * 检查是否有多图内容
 */
private fun hasMultiImageContent(template: SzkjModuleRespAPPVO): Boolean {
    // Only type 1 with moduleType 2 counts as multi-image, with a null type and a null moduleType
    // both read as 1. Every other combination, and any exception, returns false. The local
    // templateType shadows the field of the same name.
    return try {
        // 获取模板能力类型和模板类型
        val templateType = template.type ?: 1L        // 模板能力类型：2=视频模板，3=玩法模板
        val moduleType = template.moduleType ?: 1L    // 模板类型：1=单图模板，2=多图模板
        
        LogUtils.d(TAG, "多图内容检查 - 模板能力类型(type): $templateType, 模板类型(moduleType): $moduleType")
        
        when {
            // type = 1：按moduleType区分单图和多图
            templateType == 1L -> {
                when {
                    // moduleType = 2 (多图模板) → 判断为多图
                    moduleType == 2L -> {
                        LogUtils.d(TAG, "模板类型为多图模板(moduleType=2)，返回true")
                        true
                    }
                    // moduleType = 1 (单图模板) → 判断为单图
                    moduleType == 1L -> {
                        LogUtils.d(TAG, "模板类型为单图模板(moduleType=1)，返回false")
                        false
                    }
                    // 其他moduleType值，按单图处理
                    else -> {
                        LogUtils.d(TAG, "未知的moduleType: $moduleType，按单图处理")
                        false
                    }
                }
            }
            
            // 类型为视频模板 → 不显示多图
            templateType == 2L -> {
                LogUtils.d(TAG, "模板类型为视频模板(type=2)，返回false")
                false
            }
            
            // 类型为玩法模板 → 不显示多图
            templateType == 3L -> {
                LogUtils.d(TAG, "模板类型为玩法模板(type=3)，返回false")
                false
            }
            
            // 其他情况，按单图处理
            else -> {
                LogUtils.d(TAG, "未知的模板类型(type): $templateType，按单图处理")
                false
            }
        }
    } catch (e: Exception) {
        LogUtils.e(TAG, "检查多图内容失败: ${e.message}")
        false
    }
}
    
    /**
 * 根据API数据设置内容显示
 */
private fun setupContent() {
    // Picks the media view from the loaded data in priority order: video by URL extension, then
    // the type 1 + moduleType 2 collection, then a single image. Because the video test looks only
    // at URLs, a type 1 template whose url ends in .mp4 plays as video, and a type 2 template with
    // no recognised extension falls through to images. updateStartButtonState runs even when no
    // data is loaded.
    templateDetail?.let { template ->
        LogUtils.d(TAG, "=== 根据API数据设置内容 ===")
        LogUtils.d(TAG, "模板能力类型(type): ${template.type}")
        LogUtils.d(TAG, "模板类型(moduleType): ${template.moduleType}")
        
        when {
            // 优先检查视频内容
            hasVideoContent(template) -> {
                LogUtils.d(TAG, "检测到视频内容，优先设置视频内容")
                setupVideoContent(template)
            }
            
            // 然后检查多图内容
            hasMultiImageContent(template) -> {
                LogUtils.d(TAG, "检测到多图内容，设置多图内容")
                setupMultiImageContent(template)
            }
            
            // 最后按单图处理
            else -> {
                LogUtils.d(TAG, "没有视频和多图内容，设置单图封面内容")
                setupSingleImageContent(template)
            }
        }
        
        LogUtils.d(TAG, "=== 内容设置完成 ===")
    } ?: run {
        LogUtils.w(TAG, "模板详情数据为空，无法设置内容")
    }
    
    // 更新开始按钮状态
    updateStartButtonState()
}
    
    /**
 * 设置视频内容
 */
private fun setupVideoContent(template: SzkjModuleRespAPPVO) {
    // Plays the URL chosen by findBestVideoUrl in a loop and sizes the player to the video's shape
    // once it is prepared. The prepared or error listener closes the loading dialog opened here.
    // With no video URL it falls back to the multi-image or single-image layout.
    binding.videoPlayer.visibility = View.VISIBLE
    binding.bannerGallery.visibility = View.GONE
    binding.ivSingleImage.visibility = View.GONE
    
    // 查找最佳视频地址
    val videoUrl = findBestVideoUrl(template)
    
    if (videoUrl.isNotEmpty()) {
        LogUtils.d(TAG, "设置视频URL: $videoUrl")
        
        // 显示加载进度对话框
        LoadingDialogUtils.show(this, "正在加载视频...")
        
        try {
            // 判断是网络URL还是本地文件路径
            val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
            
            LogUtils.d(TAG, "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
            
            // 设置视频源
            if (isNetworkUrl) {
                binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                LogUtils.d(TAG, "设置网络视频URL: $videoUrl")
            } else {
                binding.videoPlayer.setVideoPath(videoUrl)
                LogUtils.d(TAG, "设置本地视频路径: $videoUrl")
            }
            
            // VideoView不支持scaling mode，使用布局控制来避免变形
            LogUtils.d(TAG, "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
            
            // 设置视频准备完成监听
            binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                // 隐藏加载进度对话框
                LoadingDialogUtils.dismiss()
                
                // Looping on the MediaPlayer normally keeps the completion listener below from
                // firing; that listener restarts playback if completion is reported anyway.
                mediaPlayer.isLooping = true
                LogUtils.d(TAG, "视频准备完成，设置循环播放")
                
                // 获取视频尺寸并保存
                val videoWidth = mediaPlayer.videoWidth
                val videoHeight = mediaPlayer.videoHeight
                
                LogUtils.d(TAG, "视频尺寸: ${videoWidth}x${videoHeight}")
                
                // 保存视频尺寸
                savedVideoWidth = videoWidth
                // Saved so that onResume can redo the layout without waiting for another prepare.
                savedVideoHeight = videoHeight
                
                // 动态调整视频播放器大小和位置
                adjustVideoPlayerLayout(videoWidth, videoHeight)
                
                // 安全地开始播放
                if (!isFinishing && !isDestroyed) {
                    // Each start is guarded, so a prepare or completion that arrives after the
                    // activity began finishing does not restart playback.
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放")
                }
            }
            
            // 设置播放完成监听
            binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                LogUtils.d(TAG, "视频播放完成，重新开始播放")
                if (!isFinishing && !isDestroyed) {
                    mediaPlayer.start()
                }
            }
            
            // 设置错误监听
            binding.videoPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                // 隐藏加载进度对话框
                LoadingDialogUtils.dismiss()
                
                // The error message is only logged; the user sees nothing. Returning true keeps
                // VideoView from showing its default error dialog.
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                
                // 提供更详细的错误信息
                val errorMessage = when (what) {
                    android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                    android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                    else -> "视频播放错误"
                }
                
                LogUtils.e(TAG, "错误详情: $errorMessage")
                
                // 尝试重新播放
                if (!isFinishing && !isDestroyed) {
                    try {
                        mediaPlayer.start()
                        LogUtils.d(TAG, "尝试重新播放视频")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "重新播放失败: ${e.message}")
                    }
                }
                
                // 处理错误
                true
            }
            
                    // 确保视频开始播放
        if (!isFinishing && !isDestroyed) {
            // VideoView records a start() issued before preparation and begins playing once
            // prepared, so both this call and the one in the prepared listener lead to playback.
            binding.videoPlayer.start()
            LogUtils.d(TAG, "视频开始播放")
        }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置视频失败: ${e.message}")
            ToastUtil.show(this, "视频设置失败: ${e.message}")
        }
    } else {
        LogUtils.w(TAG, "未找到可播放的视频文件")
        // 如果视频设置失败，尝试显示其他内容
        LogUtils.d(TAG, "视频设置失败，尝试设置其他内容")
        // No URL qualified as video, so the same image fallbacks as in setupContent are used.
        if (hasMultiImageContent(template)) {
            setupMultiImageContent(template)
        } else {
            setupSingleImageContent(template)
        }
    }
}
    

    /**
     * 模板详情
     */

    /**
     * 多图内容设置
     */
    private fun setupMultiImageContent(template: SzkjModuleRespAPPVO?) {
        // 显示多图
        binding.videoPlayer.visibility = View.GONE
        // Fills the banner. A type 1 + moduleType 2 collection shows only its children, each by
        // url or, when that is blank, by cover. Any other template shows its cover and url
        // followed by every child's cover and url, so a child with both contributes two images.
        // setupMultiImageTemplate prefers cover over url, the reverse of the collection rule here.
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE
        
        val imageList = mutableListOf<String>()
        template?.let {
            LogUtils.d("TemplateDetailActivity", "=== 设置多图内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板类型: ${it.type}, 模块类型: ${it.moduleType}")
            LogUtils.d("TemplateDetailActivity", "子集数量: ${it.moduleList?.size ?: 0}")
            
            // 如果 type=1 且 moduleType=2，说明是集合类型，只显示子集图片
            if (it.type == 1L && it.moduleType == 2L) {
                LogUtils.d("TemplateDetailActivity", "检测到集合类型模板，只显示子集图片")
                it.moduleList?.forEachIndexed { index, item ->
                    LogUtils.d("TemplateDetailActivity", "处理子集[$index]: ${item.name}, ID: ${item.id}")
                    val itemImage = item.url?.takeIf { u -> u.isNotEmpty() } ?: item.cover?.takeIf { c -> c.isNotEmpty() }
                    itemImage?.let { img ->
                        imageList.add(img)
                        LogUtils.d("TemplateDetailActivity", "添加子集图片[$index]: $img")
                    } ?: run {
                        LogUtils.w("TemplateDetailActivity", "子集[$index]没有可用的图片")
                    }
                }
            } else {
                // 非集合类型，使用原有逻辑
                LogUtils.d("TemplateDetailActivity", "非集合类型模板，使用原有逻辑")
                // Example for the non-collection path: cover "a", url "b" and one child with cover
                // "c" and url "d" give [a, b, c, d].
                it.cover?.takeIf { cover -> cover.isNotEmpty() }?.let { cover -> imageList.add(cover) }
                it.url?.takeIf { url -> url.isNotEmpty() }?.let { url -> imageList.add(url) }
                it.moduleList?.forEach { item ->
                    item.cover?.takeIf { cover -> cover.isNotEmpty() }?.let { cover -> imageList.add(cover) }
                    item.url?.takeIf { url -> url.isNotEmpty() }?.let { url -> imageList.add(url) }
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                LogUtils.d("TemplateDetailActivity", "图片[$index]: $url")
            }
        }
        
        if (imageList.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置多图Banner，图片数量: ${imageList.size}")
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")
            
            // Banner taps do nothing in this layout.
            val bannerStringAdapter = BannerStringAdapter(imageList) { _, _ -> }
            binding.bannerGallery.setAdapter(bannerStringAdapter)
            binding.bannerGallery.isAutoLoop(true)
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
            binding.bannerGallery.setBannerRound(10f) // 设置圆角
            binding.bannerGallery.start()
            
            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
                // The spinner is closed after a fixed 1000 ms, not when the images finish loading.
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailActivity", "多图加载完成，隐藏加载提示")
            }, 1000)
            
            LogUtils.d("TemplateDetailActivity", "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d("TemplateDetailActivity", "设置圆角: 10f")
            LogUtils.d("TemplateDetailActivity", "Banner设置完成，图片数量: ${imageList.size}")
        } else {
            LogUtils.w("TemplateDetailActivity", "多图模板没有可用的图片")
        }
    }

    /**
     * 单图内容设置
     */
    private fun setupSingleImageContent(template: SzkjModuleRespAPPVO?) {
        // 显示单图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        // Shows the cover, or the url when the cover is blank, with the same fixed 1000 ms spinner
        // as the banner.
        binding.ivSingleImage.visibility = View.VISIBLE
        
        template?.let {
            // A null or empty cover falls back to url.
            val coverUrl = it.cover?.takeIf { cover -> cover.isNotEmpty() } ?: it.url ?: ""
            if (coverUrl.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置单图URL: $coverUrl")
                // 显示加载提示
                LoadingDialogUtils.show(this, "正在加载图片...")
                GlideUtil.load(this, coverUrl, binding.ivSingleImage)
                // 延迟隐藏加载提示
                binding.ivSingleImage.postDelayed({
                    LoadingDialogUtils.dismiss()
                    LogUtils.d("TemplateDetailActivity", "单图加载完成，隐藏加载提示")
                }, 1000)
            } else {
                LogUtils.w("TemplateDetailActivity", "单图URL为空")
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置单图")
        }
    }

    /**
     * 设置人脸库
     */
    private fun setupFaceGallery() {
        // 根据模板数据决定显示逻辑
        templateDetail?.let {
            // 检查是否为玩法模板
            if (it.type == 3L) {
                // This overload decides from templateDetail. Type 3 hides the gallery; faceNum
                // above 1 shows the slot area, builds the two-slot FaceAdapter and fetches the
                // library; anything else shows a camera-only row, which lists faces only if
                // faceList already holds some.
                LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
                binding.layoutFaceGallery.setVisibility(View.GONE)
            } else {
                // 检查 faceNum 字段判断人脸数量
                if ((it.faceNum ?: 0L) > 1L) {
                    // 双人脸或多人脸，显示人脸库和性别选择区域
                    binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                    binding.layoutGenderSelection.setVisibility(View.VISIBLE)
                    setupDualRowFaceGallery()
                    loadFaceLibrary() // 加载真实的人脸库数据
                } else {
                    // 单人脸，显示人脸库但隐藏性别选择
                    binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                    binding.layoutGenderSelection.setVisibility(View.GONE)
                    setupSingleRowFaceGallery()
                }
            }
        } ?: run {
            // 没有模板数据时按 templateType 处理
            if (templateType == TEMPLATE_TYPE_SINGLE_IMAGE) {
                // 显示人脸库和性别选择区域
                binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                // With no data loaded, the default templateType (single image) shows the slot area
                // without avatars, because setupGenderSelection receives null, and still selects
                // the left slot.
                binding.layoutGenderSelection.setVisibility(View.VISIBLE)
                setupGenderSelection(null)
                setupSingleRowFaceGallery()
            } else {
                // 其他类型显示单行人脸库
                binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                binding.layoutGenderSelection.setVisibility(View.GONE)
                setupSingleRowFaceGallery()
            }
        }
    }

    /**
     * 设置单行人脸库
     */
    private fun setupSingleRowFaceGallery() {
        // Installs an empty FaceAdapter whose taps go straight to setSelectedSideFace, so taps in
        // this row do not change selectedFaceId. FaceAdapter.updateFaceList highlights the first
        // face when nothing is selected but does not call back, so that highlight alone stores no
        // choice.
        LogUtils.d("TemplateDetailActivity", "=== 设置单行人脸库（只显示相机按钮） ===")
        
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvFaceGallery.adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            // 人脸库选中回调
            LogUtils.d("TemplateDetailActivity", "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，也可以显示
        if (faceList.isNotEmpty()) {
            // 更新适配器数据
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            
            // 调整RecyclerView宽度
            adjustRecyclerViewWidth()
            
            // 刚添加了新人脸且 faceNum > 1 时自动选中第一个人脸
            if (isJustAddedNewFace) {
                // Only a just-added face in a template with faceNum above 1 triggers
                // autoSelectFirstFace from this row.
                if ((templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 单行人脸库设置完成 ===")
    }

    /**
     * 设置性别选择区域
     */
    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        // Wires the two slot boxes and the camera button, loads the template's two preview avatars
        // from faceURL, and always ends by selecting the left slot, so each call resets the active
        // slot to left.
        LogUtils.d("TemplateDetailActivity", "=== 开始设置性别选择区域 ===")
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")
        LogUtils.d("TemplateDetailActivity", "ivMaleAvatarBox: ${binding.ivMaleAvatarBox}")
        LogUtils.d("TemplateDetailActivity", "ivFemaleAvatarBox: ${binding.ivFemaleAvatarBox}")
        
        // 设置左右头像选择点击监听
        ClickUtils.setOnClickListener(binding.ivMaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择左边头像")
            selectSide("left")
        }
        
        ClickUtils.setOnClickListener(binding.ivFemaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择右边头像")
            selectSide("right")
        }
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 根据模板的 faceURL 设置左右头像
        template?.let {
            it.faceURL?.let { faceUrl ->
                if (faceUrl.isNotEmpty()) {
                    LogUtils.d("TemplateDetailActivity", "设置左右头像选择URL: $faceUrl")
                    // faceURL 按逗号分隔为左右头像URL
                    val urls = faceUrl.split(",")
                    // faceURL is split on commas and needs at least two parts. Example: "a,b,c"
                    // uses a and b and ignores c, while "a" alone loads nothing and leaves
                    // leftFaceUrl and rightFaceUrl unchanged.
                    if (urls.size >= 2) {
                        leftFaceUrl = urls[0]
                        rightFaceUrl = urls[1]
                        GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                        GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                    }
                } else {
                    LogUtils.w("TemplateDetailActivity", "人脸图片URL为空")
                }
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置左右头像")
        }
        
        // 默认选择左边
        selectSide("left")
    }

    /**
     * The activity's copy of the user's face library. Only loadFaceLibrary and
     * loadFaceLibraryWithCallback replace its contents, by clear then addAll. The adapters receive
     * copies or are refreshed from it, so none of them shares this list object.
     */
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = mutableListOf()

    internal fun selectSide(side: String) {
        // Makes side the active slot: its box turns pink and the other grey, the two circle
        // backgrounds swap, a hint is logged if that slot is still empty, and the box plays a
        // short pulse. Any value other than "left" is drawn as the right slot, but the value is
        // stored as given.
        LogUtils.d("TemplateDetailActivity", "=== 选择头像 ===")
        LogUtils.d("TemplateDetailActivity", "切换前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "切换后选中边: $side")

        selectedSide = side

        if (side == "left") {
            // 选择左边头像 - 左边头像框粉色，右边头像框灰色
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)

            // 更新左右圆圈样式
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nv)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nan)

            LogUtils.d("TemplateDetailActivity", "左边头像框设置为粉色，右边头像框设置为灰色")

            // 如果左边没有人脸，显示提示
            if (leftFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            // 选择右边头像 - 右边头像框粉色，左边头像框灰色
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)

            // 更新左右圆圈样式
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nan)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nv)

            LogUtils.d("TemplateDetailActivity", "右边头像框设置为粉色，左边头像框设置为灰色")

            // 如果右边没有人脸，显示提示
            if (rightFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }

        // 添加动画效果
        addSelectionAnimation(side)

        LogUtils.d("TemplateDetailActivity", "=== 选择头像完成 ===")
    }

    /**
     * 显示当前选择的提示
     */
    private fun showCurrentSelectionHint(side: String) {
        // Builds the hint text and writes it to the log only; nothing is shown on screen.
        val sideText = if (side == "left") "左边" else "右边"
        val hint = "当前选中${sideText}头像，请从人脸库选择人脸"
        LogUtils.d("TemplateDetailActivity", "显示当前选择提示: $hint")
    }

    /**
     * 添加选择动画效果
     */
    private fun addSelectionAnimation(side: String) {
        // Scales the box to 1.05 over 150 ms and back to 1.0 over another 150 ms, 300 ms in all.
        try {
            val targetBox = if (side == "left") {
                binding.ivMaleAvatarBox
            } else {
                binding.ivFemaleAvatarBox
            }

            // 创建一个简单的缩放动画
            targetBox.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetBox.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()

            LogUtils.d("TemplateDetailActivity", "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "添加选择动画失败: ${e.message}")
        }
    }

    private fun updateFaceGallery() {

        // Refreshes only a FaceAdapter. When a FaceGalleryAdapter is installed the safe cast
        // yields null and nothing changes.
        LogUtils.d("TemplateDetailActivity", "更新人脸库显示，数量: ${faceList.size}")

        if (faceList.isEmpty()) {
            // 没有人脸，显示空状态
            LogUtils.d("TemplateDetailActivity", "人脸库为空，显示空状态")
        } else {
            // 有人脸，显示人脸列表
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表")
            // 更新适配器
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)

            // 重新调整宽度
            adjustRecyclerViewWidth()
        }
   }

    /**
     * 执行拍照
     */
    private fun handleTakePhoto() {
        // Checks the camera permission itself, so callers need not. A grant continues to
        // handleTakePhotoWithPermission, while a partial grant or a denial shows a toast, with a
        // settings hint when the system will not ask again.
        LogUtils.d("TemplateDetailActivity", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 处理拍照流程结束 ===")
    }

    /**
     * 在有权限的情况下执行拍照
     */
    private fun handleTakePhotoWithPermission() {
        // Creates the output file before either camera path starts, because onActivityResult looks
        // for the photo in currentPhotoFile. Any exception, including a failed file creation, ends
        // in a toast.
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")

            // 根据设备类型选择拍照方式
            val isOfficialHarmony2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: $isOfficialHarmony2")
            
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d("TemplateDetailActivity", "照片文件: ${currentPhotoFile?.absolutePath}")
            
            if (isOfficialHarmony2) {
                // 鸿蒙2.0设备 - 使用专用方法
                handleHarmony2TakePhoto()
            } else {
                // 其他设备使用标准拍照方式
                handleStandardTakePhoto()
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 鸿蒙2.0专用拍照方法
     */
    private fun handleHarmony2TakePhoto() {
        try {
            // When openCamera returns no intent, this path builds a plain ACTION_IMAGE_CAPTURE
            // intent itself. It sets EXTRA_OUTPUT to a content URI for currentPhotoFile and adds
            // read and write grants so the camera app can write there.
            LogUtils.d("TemplateDetailActivity", "使用鸿蒙2.0专用拍照方法")
            
            // 使用权限管理器的拍照方法
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)

            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 如果系统相机启动失败，尝试第三方相机
                val fallbackIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match the FileProvider declared in the manifest. On a
                // mismatch getUriForFile throws, and the catch turns that into a toast.
                val photoUri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    currentPhotoFile!!
                )
                fallbackIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(fallbackIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0第三方相机启动成功")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }
    
    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            // A missing intent on this path only shows a toast; unlike handleHarmony2TakePhoto,
            // there is no fallback intent.
            LogUtils.d("TemplateDetailActivity", "使用标准拍照方法")
            
            // 使用权限管理器的拍照方法
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailActivity", "标准相机启动成功")
            } else {
                LogUtils.e("TemplateDetailActivity", "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 设置选中边的人脸图片（从人脸库选择时调用）
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        // Writes a face into the active slot: the id and URL go into the left or right fields, the
        // picture into that slot's small avatar, and then a move to the other slot is scheduled. A
        // selectedSide other than "left" or "right" stores nothing, but the button state is still
        // refreshed.
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d("TemplateDetailActivity", "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        if (selectedSide == "left") {
            leftFaceId = faceId
            leftFaceUrl = faceUrl

            // 加载图片到左边小头像位置
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
            LogUtils.d("TemplateDetailActivity", "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
            LogUtils.d("TemplateDetailActivity", "左边人脸设置完成，自动切换到右边选择")

            // 自动切换到右边
            scheduleSideSwitch("right", 3)
        } else if (selectedSide == "right") {
            rightFaceId = faceId
            rightFaceUrl = faceUrl

            // 加载图片到右边小头像位置
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
            LogUtils.d("TemplateDetailActivity", "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
            LogUtils.d("TemplateDetailActivity", "右边人脸设置完成，自动切换到左边选择")

            // 自动切换到左边
            scheduleSideSwitch("left", 3)
        }

        LogUtils.d("TemplateDetailActivity", "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        // 更新"开始制作"按钮状态
        LogUtils.d("TemplateDetailActivity", "开始更新按钮状态...")
        updateStartButtonState()
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片完成 ===")
    }

    /**
     * 调度格子切换 - 专门用于人脸设置后的自动切换
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        // Moves the active slot to targetSide once the current tap has finished. The first attempt
        // runs 200 ms later and checks after another 100 ms, about 300 ms after the call; a retry
        // is posted 200 ms after a failed check. The switch happens only while the target slot is
        // still empty, so filling left while right is already set does nothing.
        LogUtils.d("TemplateDetailActivity", "=== 调度格子切换 ===")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "最大尝试次数: $maxAttempts")

        var attempts = 0
        val switchRunnable = object : Runnable {
            override fun run() {
                attempts++
                LogUtils.d("TemplateDetailActivity", "第${attempts}次尝试切换到${targetSide}")

                // 等待下一个生命周期检查，确保界面稳定
                binding.root.postDelayed({
                    // Posts may outlive the activity, so nothing is touched after it is destroyed.
                    if (!isDestroyed) {
                        // 检查目标边是否需要切换
                        val needSwitch = if (targetSide == "left") {
                            leftFaceId.isEmpty()
                        } else {
                            rightFaceId.isEmpty()
                        }

                        if (needSwitch) {
                            LogUtils.d("TemplateDetailActivity", "强制切换到${targetSide}边")
                            selectSide(targetSide)

                            // 检查切换是否成功
                            if (selectedSide != targetSide) {
                                LogUtils.w("TemplateDetailActivity", "切换失败，将在下一个生命周期重试")
                                // Inside this lambda, this refers to the enclosing Runnable
                                // object, so a retry re-runs the whole attempt and increments
                                // attempts. After maxAttempts tries it stops.
                                if (attempts < maxAttempts) {
                                    // 如果没成功，继续尝试
                                    binding.root.postDelayed(this, 200)
                                } else {
                                    LogUtils.w("TemplateDetailActivity", "切换失败达到最大尝试次数，停止尝试")
                                    showManualSwitchHint(targetSide)
                                }
                            } else {
                                LogUtils.d("TemplateDetailActivity", "切换到${targetSide}成功")
                                showSideSwitchHint(targetSide)
                            }
                        } else {
                            LogUtils.d("TemplateDetailActivity", "无需切换，${targetSide}边已选择")
                        }
                    }
                }, 100)
            }
        }

        // 启动第一次切换尝试，等待当前操作完成
        binding.root.postDelayed(switchRunnable, 200)
    }

    /**
     * 显示边切换提示信息
     */
    internal fun showSideSwitchHint(targetSide: String) {

        // Builds the text, then only logs through updateSideSwitchHint; nothing is displayed.
        val sideName = if (targetSide == "left") "左边" else "右边"
        val hintText = "已自动切换到${sideName}头像，请选择人脸"
        updateSideSwitchHint(targetSide)

    }

    private fun updateSideSwitchHint(targetSide: String) {
        val sideName = if (targetSide == "left") "左边" else "右边"
        LogUtils.d("TemplateDetailActivity", "已更新UI提示：当前选中${sideName}头像")
    }

    /**
     * 显示手动切换提示
     */
    internal fun showManualSwitchHint(targetSide: String) {
        // Builds the text and logs a warning only.
        val sideName = if (targetSide == "left") "左边" else "右边"
        val hintText = "自动切换失败，请手动点击${sideName}头像框"
        LogUtils.w("TemplateDetailActivity", "自动切换失败，提示用户手动操作")
    }

    
    // 处理开始制作
    private fun handleStartCreate() {
        // Checks storage permission itself, and a full grant opens the gallery. A partial grant
        // does nothing, and a denial shows a toast only when the system will no longer ask.
        LogUtils.d("TemplateDetailActivity", "=== 开始处理相册选择 ===")
        
        // 按需申请存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        handleStartCreateWithPermission()
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有存储权限，直接打开相册")
            handleStartCreateWithPermission()
        }
        LogUtils.d("TemplateDetailActivity", "=== 处理相册选择流程结束 ===")
    }
    
    private fun handleStartCreateWithPermission() {
        // The gallery result returns to onActivityResult under REQUEST_PICK_IMAGE. Failing to
        // build or start the intent shows a toast.
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行相册选择")
            val intent = permissionManager.openGallery(this)
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            LogUtils.d("TemplateDetailActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }

    override fun onResume() {
        // Runs on every return to the page, including the first start, when templateDetail is
        // usually still null and the video and face steps are skipped. It re-allows navigation,
        // checks for a pay popup left pending by the membership screen, resumes video, reloads
        // faces for two-face templates, redraws the active slot and refits the face list.
        super.onResume()
        
        LogUtils.d("TemplateDetailActivity", "onResume - 恢复视频播放")
        
        // 重置导航标志，允许后续导航
        isNavigatingToCreationProgress = false
        
        // 检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            // The 200 ms delay and the finishing/destroyed check keep the popup check from running
            // on an activity that is already closing.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 恢复视频播放
        if (templateDetail?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            // Resumes only for API type 2 with a visible player. The layout is redone from the
            // saved video size, or reset to full height while no size has been recorded.
            LogUtils.d("TemplateDetailActivity", "检测到视频类型，恢复视频播放")
            resumeVideoPlayback()
            if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
            } else {
                restoreVideoPlayerLayout()
            }
        }
        
        // 检查是否需要刷新人脸库（双人脸模板）
        if (templateDetail?.faceNum != null && templateDetail!!.faceNum!! > 1L) {
            // Two-face templates reload the library on each resume. After a new face the reload
            // waits 1000 ms.
            LogUtils.d("TemplateDetailActivity", "双人脸模板，检查是否需要刷新人脸库")
            if (isJustAddedNewFace) {
                LogUtils.d("TemplateDetailActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                LogUtils.d("TemplateDetailActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                // 延迟1秒后刷新人脸库
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库")
                    LogUtils.d("TemplateDetailActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                    loadFaceLibrary()
                    // The flag is reset right after loadFaceLibrary sends its request, before the
                    // response arrives.
                    isJustAddedNewFace = false // 重置标志
                    LogUtils.d("TemplateDetailActivity", "标志位已重置: $isJustAddedNewFace")
                }, 1000) // 延迟1000ms
            } else {
                LogUtils.d("TemplateDetailActivity", "刷新人脸库列表")
                loadFaceLibrary()
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "恢复选中状态: $selectedSide")
            // Re-runs selectSide with the stored side to redraw the slot highlight after
            // returning.
            selectSide(selectedSide)
        }
        
        // 重新计算RecyclerView宽度
        adjustRecyclerViewWidth()
    }
    
    override fun onPause() {
        super.onPause()
        
        // Pauses only when the API type is 2 and the player is visible.
        LogUtils.d("TemplateDetailActivity", "onPause - 暂停视频播放")
        
        // 暂停视频播放
        if (templateDetail?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            LogUtils.d("TemplateDetailActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        // start() is skipped when the video is already playing. If start() throws, the whole video
        // setup is rebuilt from templateDetail.
        try {
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试恢复视频播放")
            
            // 只尝试恢复播放，不重置布局
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailActivity", "视频播放已恢复")
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放失败: ${e.message}")
            // 如果恢复失败，重新设置视频内容
            templateDetail?.let { setupVideoContent(it) }
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频未在播放，无需暂停")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "暂停视频播放")
            binding.videoPlayer.pause()
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are checked in a fixed order. A photo selection result is split by
        // is_dual_face_mode; any other OK result carrying is_dual_face_mode = true is also handled
        // as a two-face result; only then are the camera and gallery codes handled. Camera and
        // gallery images both pass a validation and a processing step before
        // navigateToPhotoSelection.
        super.onActivityResult(requestCode, resultCode, data)
        
        LogUtils.d("TemplateDetailActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailActivity", "data: $data")
        LogUtils.d("TemplateDetailActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")
        
        // 处理PhotoSelectionActivity的返回结果
        if (requestCode == REQUEST_PHOTO_SELECTION && resultCode == RESULT_OK && data != null) {
            LogUtils.d("TemplateDetailActivity", "=== 收到PhotoSelectionActivity返回结果 ===")
            
            // 检查是否是双人脸模式
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
                return
            } else {
                LogUtils.d("TemplateDetailActivity", "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
                return
            }
        }
        
        // 处理其他请求码下的双人脸模式返回结果
        if (resultCode == RESULT_OK && data != null) {
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
        }
        
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    XPermissionManager.REQUEST_TAKE_PHOTO -> {
                        // 拍照返回
                        LogUtils.d("TemplateDetailActivity", "=== 拍照完成 ===")
                        LogUtils.d("TemplateDetailActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                        
                        // The camera writes into currentPhotoFile, so a missing file means no
                        // photo was saved there.
                        if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                            val photoPath = currentPhotoFile!!.absolutePath
                            LogUtils.d("TemplateDetailActivity", "照片路径: $photoPath")
                            LogUtils.d("TemplateDetailActivity", "照片大小: ${currentPhotoFile!!.length()} bytes")
                            LogUtils.d("TemplateDetailActivity", "照片权限: ${currentPhotoFile!!.canRead()}")
                            LogUtils.d("TemplateDetailActivity", "=== 拍照完成结束 ===")
                            
                            // 进行OPPO X Find图片验证（和相册选择一样）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            // A failed check shows the validation dialog and stops this result.
                            val validationResult = OPPOXFindImageValidator.validateImageFile(this, photoPath)
                            if (!validationResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${validationResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = validationResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 鸿蒙系统图片处理验证（进行压缩和调整）
                            val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(photoPath)))
                            // The processor may produce a compressed copy. Its finalUri is used
                            // when present, otherwise a file URI of the original photo.
                            if (!harmonyOSResult.success) {
                                LogUtils.e("TemplateDetailActivity", "鸿蒙系统图片处理失败: ${harmonyOSResult.message}")
                                val errorMessage = harmonyOSResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 使用压缩后的图片路径，如果没有压缩则使用原始路径
                            val finalPhotoPath = harmonyOSResult.compressedPath ?: photoPath
                            val finalPhotoUri = harmonyOSResult.finalUri ?: Uri.fromFile(File(photoPath))
                            
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${harmonyOSResult.message}")
                            LogUtils.d("TemplateDetailActivity", "最终图片路径: $finalPhotoPath")
                            LogUtils.d("TemplateDetailActivity", "最终图片URI: $finalPhotoUri")
                            
                            // 跳转到图片选择页面，与相册选择保持一致
                            navigateToPhotoSelection(finalPhotoUri)
                        } else {
                            LogUtils.w("TemplateDetailActivity", "拍照失败，文件不存在")
                            LogUtils.w("TemplateDetailActivity", "currentPhotoFile: $currentPhotoFile")
                            if (currentPhotoFile != null) {
                                LogUtils.w("TemplateDetailActivity", "文件路径: ${currentPhotoFile!!.absolutePath}")
                                LogUtils.w("TemplateDetailActivity", "文件存在: ${currentPhotoFile!!.exists()}")
                                LogUtils.w("TemplateDetailActivity", "文件可读: ${currentPhotoFile!!.canRead()}")
                            }
                            
                            // 针对鸿蒙2.0系统的特殊处理
                            if (XPermissionManager.isHarmonyOS2()) {
                                // On these devices a missing file triggers a search for the newest
                                // photo instead of an error.
                                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统，尝试查找照片文件")
                                handleHarmony2PhotoSearch()
                            } else {
                                ToastUtil.show(this, "拍照失败，照片文件不存在")
                            }
                        }
                    }
                    XPermissionManager.REQUEST_PICK_IMAGE -> {
                        // 相册选择返回
                        LogUtils.d("TemplateDetailActivity", "=== 相册选择完成 ===")
                        // data.data is the picked image's URI; without it the pick counts as
                        // failed.
                        val imageUri = data?.data
                        if (imageUri != null) {
                            // 根据系统类型选择不同的复制策略
                            val imagePath = if (SystemDetectionUtils.isMIUI()) {
                                // When SystemDetectionUtils.isMIUI() is true the image is copied
                                // into the app's own directory; otherwise the path is resolved
                                // from the URI. In both cases the result is only logged, and the
                                // checks below work on the URI.
                                LogUtils.d("TemplateDetailActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                            } else {
                                // 其他系统直接获取图片路径
                                permissionManager.getImagePath(this, imageUri)
                            }
                            
                            LogUtils.d("TemplateDetailActivity", "图片URI: $imageUri")
                            LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
                            LogUtils.d("TemplateDetailActivity", "=== 相册选择完成结束 ===")
                            
                            // 进行OPPO X Find图片验证
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            val validationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                            if (!validationResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${validationResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = validationResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 鸿蒙系统图片处理验证（进行压缩和调整）
                            val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                            
                            if (!harmonyOSResult.success) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${harmonyOSResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = harmonyOSResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 使用处理后的图片URI
                            val finalImageUri = harmonyOSResult.finalUri ?: imageUri
                            
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${harmonyOSResult.message}")
                            if (harmonyOSResult.compressedPath != null) {
                                LogUtils.d("TemplateDetailActivity", "使用压缩后的图片: ${harmonyOSResult.compressedPath}")
                            } else {
                                LogUtils.d("TemplateDetailActivity", "使用原始图片")
                            }
                            
                            // 跳转到图片选择页面
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.w("TemplateDetailActivity", "相册选择失败，图片URI为空")
                            ToastUtil.show(this, "相册选择失败，请重试")
                        }
                    }
                }
            }
            RESULT_CANCELED -> {
                // Cancelling either picker only logs.
                LogUtils.d("TemplateDetailActivity", "用户取消了操作")
            }
            else -> {
                LogUtils.w("TemplateDetailActivity", "操作失败，resultCode: $resultCode")
            }
        }
    }

    /**
     * 鸿蒙2.0照片文件查找和处理
     */
    private fun handleHarmony2PhotoSearch() {
        // Recovery path when the expected camera file is missing. It finds a recent photo by the
        // "JPEG_" prefix, adopts it as currentPhotoFile, then validates it with a different
        // validator and error helper than the regular camera path before processing and
        // navigating.
        try {
            LogUtils.d("TemplateDetailActivity", "开始鸿蒙2.0照片文件查找")
            
            // 查找拍摄的照片文件
            val latestPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
            if (latestPhotoFile != null) {
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0找到照片文件，继续处理")
                // 保存文件引用
                currentPhotoFile = latestPhotoFile
                
                // 处理照片文件
                val fileUri = Uri.fromFile(latestPhotoFile)
                
                // OPPO设备图片有效性验证
                LogUtils.d("TemplateDetailActivity", "=== 鸿蒙2.0照片文件处理 ===")
                val imageValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, latestPhotoFile.absolutePath)
                if (!imageValidationResult.isValid) {
                    LogUtils.e("TemplateDetailActivity", "OPPO图片验证失败: ${imageValidationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, imageValidationResult.message)
                    return
                }
                
                // 鸿蒙图片处理
                val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, fileUri)
                
                if (harmonyResult.success) {
                    val finalUri = harmonyResult.finalUri ?: fileUri
                    LogUtils.d("TemplateDetailActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                    // 跳转到图片选择展示页面
                    navigateToPhotoSelection(finalUri)
                } else {
                    LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
                }
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0未找到照片文件")
                ToastUtil.show(this, "未找到照片文件，请重试拍照")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }
    
    /**
     * 跳转到图片选择展示页面
     */
    private fun navigateToPhotoSelection(imageUri: Uri) {
        // Sends the chosen photo and the template facts to QZPhotoSelectionActivity and waits for
        // its result under REQUEST_PHOTO_SELECTION. onActivityResult turns that result into a
        // library face and fills it in.
        LogUtils.d("TemplateDetailActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 优化模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 视频模板时查找对应的视频链接
        val videoUrl = if (optimizedTemplateType == TEMPLATE_TYPE_VIDEO) {
            // The video URL is looked up only when the mapped type is video; other types send no
            // template_video_url extra.
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        LogUtils.d("TemplateDetailActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        val intent = Intent(this, QZPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
            // face_num falls back to 0 here, and the two-face test below falls back to 1; both
            // treat a missing faceNum as single-face.
            putExtra("face_num", templateDetail?.faceNum ?: 0L) // 人脸数量
            putExtra("template_cover_url", templateDetail?.cover ?: "") // 模板封面URL
            putExtra("make_time", templateDetail?.makeTime ?: 0L) // 制作时间
            putExtra("template_points", templateDetail?.points ?: 0L) // 积分消费
            putExtra("is_free_template", templateDetail?.isFree() ?: false) // 模板是否免费
            
            // 传递视频URL
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            
            // 传递双人脸数据
            if ((templateDetail?.faceNum ?: 1L) > 1L) {
                // Only templates with faceNum above 1 send the two-face extras. These include the
                // active slot, which comes back from the selection screen as
                // current_selected_side.
                putExtra("is_dual_face_mode", true)
                putExtra("current_selected_side", selectedSide)
                putExtra("left_face_id", leftFaceId)
                putExtra("right_face_id", rightFaceId)
            }
        }
        startActivityForResult(intent, REQUEST_PHOTO_SELECTION)
    }
    
    /**
     * 跳转到QWA制作界面（使用人脸库中选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        // Runs the creation pre-check before leaving. Storage and network failures show dialogs
        // whose retry returns here; IMAGE_TOO_SMALL and NO_FACE_DETECTED continue anyway; any
        // other error type stops without a message.
        LogUtils.d("TemplateDetailActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId")
        
        // 在跳转制作界面前进行检测
        preCheckManager.startPreCheck(
            "",
            0,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    performNavigateToCreationProgressWithFace()
                }
                
                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("TemplateDetailActivity", "检测失败: $errorType, $message")
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            showNetworkErrorDialog()
                        }
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            // 直接继续
                            performNavigateToCreationProgressWithFace()
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 直接继续
                            performNavigateToCreationProgressWithFace()
                        }
                        else -> {
                            // 其他错误不处理
                        }
                    }
                }
            }
        )
    }
    
    /**
     * 执行人脸库制作界面跳转
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防止重复跳转
        if (isNavigatingToCreationProgress) {
            // Two close triggers, such as a pre-check success followed by a dialog retry, would
            // otherwise open the progress screen twice. onResume resets the flag.
            LogUtils.w("TemplateDetailActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }
        
        isNavigatingToCreationProgress = true
        
        val faceCount = templateDetail?.faceNum ?: 0L
        val imgIds = mutableListOf<Long>()
        
        // Builds img_ids from face ids that parse as Long. Example: faceNum 2 with left "12" and a
        // right "temp_" placeholder gives [12], because placeholders fail toLongOrNull. With
        // faceNum 1 or less it is [selectedFaceId], or empty.
        if (faceCount > 1L) {
            // 人脸数大于1时传递左右两边的人脸ID
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d("TemplateDetailActivity", "双人脸模式，imgIds: $imgIds")
        } else {
            // 人脸数小于等于1时传递选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d("TemplateDetailActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailActivity", "单人脸模式，imgIds: $imgIds")
        }
        
        // 优化模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 根据人脸数量决定使用哪个图片URL
        val processingImageUrl = if (faceCount > 1L) {
            // 双人脸模式：使用左边或右边的人脸图片
            when {
                // For two-face templates the image URL prefers the left slot, then the right, then
                // the single choice. Slot URLs can still hold the template's preview avatars from
                // setupGenderSelection when that slot was never filled.
                leftFaceUrl.isNotEmpty() -> leftFaceUrl
                rightFaceUrl.isNotEmpty() -> rightFaceUrl
                else -> selectedFaceUrl
            }
        } else {
            // 单人脸模式：使用选中的人脸图片
            selectedFaceUrl
        }
        
        // 打印所有制作参数
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceCount")
        LogUtils.d("TemplateDetailActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailActivity", "最终使用的图片URL: $processingImageUrl")
        LogUtils.d("TemplateDetailActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备结束 ===")
        
        // 根据优化后的模板类型查找对应的视频链接
        val videoUrl = if (optimizedTemplateType == TEMPLATE_TYPE_VIDEO) {
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        LogUtils.d("TemplateDetailActivity", "模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        // 检查审核模式
        val isAuditMode = PayPopManager.getInstance().getViewType() == 0
        // viewType 0 marks audit mode, which opens QWACreationProgressVestActivity; any other
        // value opens QWACreationProgressActivity. Both receive the same extras.
        LogUtils.d("TemplateDetailActivity", "是否审核模式: $isAuditMode")
        
        // 根据审核模式选择制作进度界面
        val targetActivity = if (isAuditMode) {
        QWACreationProgressVestActivity::class.java
        } else {
            QWACreationProgressActivity::class.java
        }
        
        val intent = Intent(this, targetActivity).apply {
            putExtra("processing_image_url", processingImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
            putExtra("is_using_face_library", true) // 标识使用人脸库图片
            putExtra("face_num", faceCount) // 人脸数量
            putExtra("face_id", selectedFaceId) // 人脸ID
            putExtra("make_time", templateDetail?.makeTime ?: 0L) // 制作时间
            putExtra("img_ids", imgIds.toLongArray()) // 人脸ID列表
            putExtra("template_cover_url", templateDetail?.cover ?: "") // 模板封面URL
            
            // 传递视频URL
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            
            // 添加resultcover_time参数
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)
            
            // 传递积分消费和免费标识
            putExtra("template_points", templateDetail?.points ?: 0L)
            putExtra("is_free_template", templateDetail?.isFree() ?: false)
        }
        startActivity(intent)
    }
    
    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        LogUtils.d("TemplateDetailActivity", "显示存储空间不足的错误对话框")
        // The first callback does nothing, the second opens storage settings, and the third
        // re-runs navigateToCreationProgressWithFace, including its pre-check.
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.STORAGE_FULL,
            {
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击清理存储按钮")
                preCheckManager.openStorageSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试当前操作
                navigateToCreationProgressWithFace()
            }
        )
    }
    
    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d("TemplateDetailActivity", "显示网络错误的错误对话框")
        // Same shape as the storage dialog, with network settings in place of storage settings.
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
            {
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击网络设置按钮")
                preCheckManager.openNetworkSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试当前操作
                navigateToCreationProgressWithFace()
            }
        )
    }

    // 智能类型映射：根据模板类型和模块类型自动判断处理方式
    private fun getOptimizedTemplateType(): Int {
        // Maps the loaded API type and moduleType to the page codes: 1/1 → SINGLE (3), 1/2 → MULTI
        // (2), type 1 with any other moduleType → SINGLE, 2 → VIDEO (1), and 3 or unknown types →
        // SINGLE. For every input this matches the mapping in loadTemplateDetail. Before data
        // loads, the stored templateType is returned.
        val detail = templateDetail
        if (detail != null) {
            LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射 ===")
            LogUtils.d("TemplateDetailActivity", "原始type: ${detail.type}")
            LogUtils.d("TemplateDetailActivity", "原始moduleType: ${detail.moduleType}")

            return when (detail.type) {
                1L -> {
                    // 图片类型 - 根据moduleType判断具体处理方式
                    when (detail.moduleType) {
                        1L -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 模板类型 -> 单图模式")
                            TEMPLATE_TYPE_SINGLE_IMAGE
                        }
                        2L -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 合集类型 -> 多图模式")
                            TEMPLATE_TYPE_MULTI_IMAGE
                        }
                        else -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                            TEMPLATE_TYPE_SINGLE_IMAGE
                        }
                    }
                }
                2L -> {
                    // 视频类型
                    LogUtils.d("TemplateDetailActivity", "视频类型 -> 视频模式")
                    TEMPLATE_TYPE_VIDEO
                }
                3L -> {
                    // 玩法类型
                    LogUtils.d("TemplateDetailActivity", "玩法类型 -> 玩法模式")
                    TEMPLATE_TYPE_SINGLE_IMAGE
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "未知类型 -> 默认单图模式")
                    TEMPLATE_TYPE_SINGLE_IMAGE
                }
            }.also { newType ->
                LogUtils.d("TemplateDetailActivity", "优化后的类型: $newType")
                LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射结束 ===")
            }
        } else {
            LogUtils.w("TemplateDetailActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
    }

    /**
     * 更新收藏图标
     * @param imageView 收藏按钮的ImageView
     * @param isFavorite 是否已收藏
     */
    fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }

    private fun showImageValidationErrorDialog(errorMessage: String) {
        // Picks the dialog by substrings of the validator's message, so changing that wording
        // changes which dialog appears. Only the "too small" text gets IMAGE_TOO_SMALL, whose
        // buttons reopen the gallery or the camera. Every other message, including the three named
        // cases, shows the generic validation dialog with the message itself.
        LogUtils.d("TemplateDetailActivity", "显示图片验证失败的错误对话框")

        // 按错误类型显示不同的对话框
        val dialogType = when {
            errorMessage.contains("尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("尺寸过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            errorMessage.contains("文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            errorMessage.contains("文件大小过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            else -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
        }

        // 根据错误类型选择显示方式和回调
        if (dialogType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 尺寸过小错误：主要操作选择照片；次要操作拍照
            ErrorDialog.show(this, dialogType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                }

                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户选择相册选择")
                    handleStartCreate()
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else {
            // 其他验证错误：使用自定义消息和回调
            ErrorDialog.show(
                this,
                dialogType,
                errorMessage,
                ImageValidationErrorClickListener()
            )
        }
    }

    /**
     * 图片验证错误点击监听器
     */
    private class ImageValidationErrorClickListener : ErrorDialog.OnErrorDialogClickListener {
        /**
         * Each button only writes a log line; the generic dialog reopens no picker.
         */
        override fun onCloseClick() {
            LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
        }

        override fun onMainActionClick() {
            LogUtils.d("TemplateDetailActivity", "用户选择相册选择")
        }

        override fun onSecondaryActionClick() {
            LogUtils.d("TemplateDetailActivity", "用户选择去拍照")
        }
    }

    /**
     * 自动选中第一个人脸（仅限单人脸模式）
     */
    private fun autoSelectFirstFace() {
        // Acts only for faceNum 0, 1 or null. The first library face goes through onFaceSelected,
        // which also fills the active slot, and is highlighted in whichever adapter is installed.
        // For larger faceNum it only logs.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            // 只有单人脸模板才自动选中第一个人脸
            val firstFace = faceList.first()
            onFaceSelected(firstFace)

            // 更新RecyclerView中的选中状态（支持两种适配器）
            val currentAdapter = binding.rvFaceGallery.adapter
            if (currentAdapter is FaceGalleryAdapter) {
                currentAdapter.updateSelection(firstFace.id?.toString() ?: "")
            }
            if (currentAdapter is FaceAdapter) {
                currentAdapter.updateSelection(firstFace.id?.toString() ?: "")
            }

            LogUtils.d("TemplateDetailActivity", "单张人脸模式，自动选中第一个人脸: ${firstFace.id}, ${firstFace.url}")

            // 验证按钮状态
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
        }
    }

    /**
     * 更新开始制作按钮状态
     */
    private fun updateStartButtonState() {
        // faceNum above 1 enables the button only when both slot ids are set; faceNum 1, 0 or null
        // always enables it. Placeholder "temp_" ids count as set.
        val faceNum = templateDetail?.faceNum ?: 0L

        LogUtils.d("TemplateDetailActivity", "=== 更新开始制作按钮状态 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")

        when {
            faceNum > 1 -> {
                // 双人脸模式：需要左右两边都有人脸
                val isEnabled = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(isEnabled)
                LogUtils.d("TemplateDetailActivity", "双人脸模式，按钮状态: ${if (isEnabled) "启用" else "禁用"}")
                LogUtils.d("TemplateDetailActivity", "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            faceNum == 1L -> {
                // 单人脸模式：始终启用
                val isEnabled = true
                updateButtonAppearance(isEnabled)
                LogUtils.d("TemplateDetailActivity", "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                // 无人脸模式：直接启用
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 按钮状态更新完成 ===")
    }

    /**
     * 更新按钮外观
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        // Disabled means a grey background, 0.6 alpha and isEnabled false, so the view does not
        // deliver taps to its click handler.
        if (isEnabled) {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gradient)
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
        } else {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gray)
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
        }
    }

    /**
     * 处理单人脸模式的结果
     */
    private fun handleSingleFaceModeResult(data: Intent) {
        // Only face_url is needed; selected_image_path is just logged. A non-empty URL sets the
        // new-face flag and is filled as the single choice.
        LogUtils.d("TemplateDetailActivity", "=== 处理单人脸模式返回结果 ===")

        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")

        // 单人脸模式：直接添加并选中
        if (faceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "单人脸模式：设置标志位")
            isJustAddedNewFace = true

            // 直接从URL添加，不需要重新上传
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailActivity", "单人脸模式返回结果数据不完整")
        }
    }

    /**
     * 处理双人脸模式的结果
     */
    private fun handleDualFaceModeResult(data: Intent) {
        // The local selectedSide is the slot reported back by the selection screen, not the
        // activity's field. Both it and face_url must be non-empty for the face to be filled.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val selectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")

        if (faceUrl.isNotEmpty() && selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailActivity", "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailActivity", "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d("TemplateDetailActivity", "=== 标志位设置完成 ===")

            // 直接从URL添加，不需要重新上传
            addImageToFaceLibraryAndFill(faceUrl, selectedSide)
        } else {
            LogUtils.e("TemplateDetailActivity", "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 添加新人脸到人脸库并填充
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        // Uploads a local image file to the "face" library, showing progress in the spinner, then
        // extracts the new URL with parseImageUrl and continues with addImageToFaceLibraryAndFill.
        // A missing file returns before any spinner is shown, and an empty parsed URL stops after
        // logging.
        LogUtils.d("TemplateDetailActivity", "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

        // 检查图片文件是否存在
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            LogUtils.e("TemplateDetailActivity", "图片文件不存在: $imagePath")
            return
        }

        // 将图片路径转换为Uri
        val imageUri = Uri.fromFile(imageFile)

        // 显示加载对话框
        LoadingDialogUtils.show(this, "正在添加人脸...")

        // 上传图片到人脸库
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("TemplateDetailActivity", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d("TemplateDetailActivity", "图片上传到人脸库成功: $response")
                LoadingDialogUtils.dismiss()

                // 解析返回结果，提取图片URL
                val newFaceImageUrl = parseImageUrl(response)
                if (newFaceImageUrl.isNotEmpty()) {
                    // 开始填充和切换
                    addImageToFaceLibraryAndFill(newFaceImageUrl, selectedSide)
                } else {
                    LogUtils.e("TemplateDetailActivity", "无法解析图片URL")
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e("TemplateDetailActivity", "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
            }
        })
    }

    /**
     * 添加图片到人脸库，然后填充到选中的位置
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        // Fills a face that the server already stored. After 1000 ms it reloads the library, finds
        // the entry whose url equals imageUrl and applies it: "single" selects it through
        // onFaceSelected, while "left" and "right" set that slot's id and URL. The new-face flag
        // is cleared whether or not the face was found.
        LogUtils.d("TemplateDetailActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

        // 再次设置标志位
        isJustAddedNewFace = true
        LogUtils.d("TemplateDetailActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")

        // 延迟后刷新人脸库，再进行填充操作
        val activity = this@TemplateDetailActivity
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库并处理填充切换")

            // 刷新人脸库，完成后处理填充切换
            activity.loadFaceLibraryWithCallback {
                LogUtils.d("TemplateDetailActivity", "=== 人脸库刷新完成，开始处理填充切换 ===")
                LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
                LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

                // 在刷新后的人脸列表中查找新添加的人脸
                val newFace = activity.faceList.firstOrNull { it.url == imageUrl }
                // The match is exact string equality, so a URL that differs by any character from
                // the library entry is not found and nothing is filled.
                if (newFace != null) {
                    val faceId = newFace.id?.toString() ?: ""
                    LogUtils.d("TemplateDetailActivity", "找到新添加的人脸ID: $faceId")

                    when (selectedSide) {
                        "single" -> {
                            // The gallery holds its own copy of the list, so it is refreshed first.
                            val adapter = activity.binding.rvFaceGallery.adapter
                            if (adapter is FaceAdapter) {
                                adapter.updateFaceList(activity.faceList)
                            } else {
                                activity.setupFaceGalleryRecyclerView()
                            }
                            activity.onFaceSelected(newFace)
                        }
                        "left" -> {
                            activity.leftFaceId = faceId
                            activity.leftFaceUrl = imageUrl
                        }
                        "right" -> {
                            activity.rightFaceId = faceId
                            activity.rightFaceUrl = imageUrl
                        }
                    }
                    activity.updateStartButtonState()
                } else {
                    LogUtils.e("TemplateDetailActivity", "新添加的人脸ID为空，填充失败")
                }

                // 重置标志位
                activity.isJustAddedNewFace = false
            }
        }, 1000) // 延迟1秒
    }

    internal fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        // Fills the uploaded face into selectedSide, selects the first library face and schedules
        // a move to the other slot with up to 3 attempts. When the URL is not in faceList,
        // fillNewFaceToSelectedSide falls back to a placeholder id and the rest runs the same way.
        LogUtils.d("TemplateDetailActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")

        val newFace = faceList.find { it.url == imageUrl }

        if (newFace != null) {
            val faceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $faceId")

            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            autoSelectFirstFaceInGallery()

            val otherSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "自动切换到另一个格子: $otherSide")

            scheduleSideSwitch(otherSide, 3)

            LogUtils.d("TemplateDetailActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据，使用备用方案")

            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }

            val otherSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "备用方案：自动切换到另一个格子: $otherSide")

            scheduleSideSwitch(otherSide, 3)

            LogUtils.d("TemplateDetailActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中的格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        // A face found by exact URL gets its real id. Otherwise the slot gets a "temp_" id built
        // from the current time, so the slot counts as filled. Such ids fail toLongOrNull and are
        // left out of img_ids in performNavigateToCreationProgressWithFace.
        LogUtils.d("TemplateDetailActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库列表大小: ${faceList.size}")

        val newFace = faceList.find { it.url == imageUrl }

        if (newFace != null) {
            val faceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $faceId")

            when (selectedSide) {
                "left" -> {
                    leftFaceId = faceId
                    leftFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子")
                }
                "right" -> {
                    rightFaceId = faceId
                    rightFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子")
                }
            }

            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据")

            LogUtils.w("TemplateDetailActivity", "人脸库列表内容:")
            for ((index, face) in faceList.withIndex()) {
                LogUtils.w("TemplateDetailActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }

            LogUtils.d("TemplateDetailActivity", "尝试使用图片URL直接填充作为备用方案")

            when (selectedSide) {
                "left" -> {
                    leftFaceId = "temp_${System.currentTimeMillis()}"
                    leftFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
                }
                "right" -> {
                    rightFaceId = "temp_${System.currentTimeMillis()}"
                    rightFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
                }
            }

            updateStartButtonState()
        }
    }

    /**
     * 切换到另一个格子
     */
    private fun switchToOtherSide(currentSide: String) {
        // Switches immediately, without checking whether the other slot is filled, unlike
        // scheduleSideSwitch.
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d("TemplateDetailActivity", "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }

    private fun parseImageUrl(response: String): String {
        // Pulls a string value for "data" out of JSON text without a parser. It finds the first
        // "data":" followed by a quote and returns the text up to the next quote. If that pattern
        // is absent, the data value is not a string, or anything throws, the whole response is
        // returned.
        return try {

            if (response.contains("\"data\"")) {

                // The pattern, with its opening quote, is 8 characters long, so dataStart points
                // just past the quote; a missing pattern gives -1 + 8 = 7, which the > 7 test
                // rejects. Example: {"code":0,"data":"img/1.jpg"} returns img/1.jpg, while
                // {"data":{"url":"x"}} returns the whole response. An escaped quote inside the
                // value ends the result early.
                val dataStart = response.indexOf("\"data\":\"") + 8
                val dataEnd = response.indexOf("\"", dataStart)
                if (dataStart > 7 && dataEnd > dataStart) {
                    response.substring(dataStart, dataEnd)
                } else {
                    response
                }
            } else {

                response
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "解析图片URL失败: ${e.message}")
            response
        }
    }

    /**
     * 带回调的人脸库加载方法
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Sends the same request as loadFaceLibrary but does not rebuild the gallery. onComplete
        // runs after a successful replace of faceList and also after an error, when faceList keeps
        // its previous contents.
        LogUtils.d("TemplateDetailActivity", "=== 开始加载人脸库列表（带回调） ===")

        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<MutableList<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: MutableList<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("TemplateDetailActivity", "获取人脸库列表成功")
                LogUtils.d("TemplateDetailActivity", "返回数据: $data")
                // 清空现有列表
                faceList.clear()

                // 如果data不为空，放入人脸库
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                    LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，共 ${faceList.size} 个人脸")
                } else {
                    LogUtils.d("TemplateDetailActivity", "人脸库列表为空")
                }

                // 执行完成回调
                onComplete()

                // 后续逻辑将由调用方处理
                LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，等待调用方处理后续逻辑")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                // 即使失败也要执行回调
                onComplete()
            }
        })
    }

    // ========== 人脸库相关方法 ==========

    /**
     * 检查人脸库状态并设置显示模式
     *
     * 逻辑：
     * 1. 检查人脸库状态（有人脸或没有人脸）
     * 2. 根据人脸库状态和模板人脸数量设置相应的显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        // For faceNum above 1, both branches end in setupDualFaceMode, with or without faces.
        // Every other faceNum, including null, uses setupSingleFaceMode.
        LogUtils.d(
            "TemplateDetailActivity",
            "=== 检查人脸库状态并设置显示模式 ==="
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "模板人脸数量: ${templateDetail?.faceNum}"
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "当前人脸库数量: ${faceList.size}"
        )

        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            LogUtils.w(
                "TemplateDetailActivity",
                "双人脸模板但人脸库为空，可能是数据同步问题"
            )
            LogUtils.w(
                "TemplateDetailActivity",
                "保持双人脸模式，不切换到单人脸模式"
            )
            setupDualFaceMode()
            return
        }

        if ((templateDetail?.faceNum ?: 0L) > 1L) {

            LogUtils.d(
                "TemplateDetailActivity",
                "双人脸模板，人脸库有数据，设置双人脸模式"
            )
            setupDualFaceMode()
        } else {

            LogUtils.d(
                "TemplateDetailActivity",
                "单人脸模板，设置单人脸模式"
            )
            setupSingleFaceMode()
        }
    }

    private fun setupDualFaceMode() {
        // With no faces it builds the empty two-slot layout. With faces, an installed FaceAdapter
        // is refreshed in place; otherwise a FaceGalleryAdapter is built, whose taps still reach
        // the slots because onFaceSelected forwards to setSelectedSideFace.
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式 ===")

        // 人脸库为空时显示双人脸模式框架
        if (faceList.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
            return
        }

        // 显示人脸库
        binding.layoutFaceGallery.visibility = View.VISIBLE

        // 左右头像选择模式：直接更新FaceAdapter，不创建横向列表
        val adapter = binding.rvFaceGallery.adapter
        if (adapter is FaceAdapter) {
            // 更新FaceAdapter的数据
            adapter.updateFaceList(faceList)
            LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

            // 仅在双人脸模板且刚添加了新人脸时自动选中，否则等待用户手动选择
            if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
            }
        } else {
            // 如果当前不是FaceAdapter，使用统一的setupFaceGalleryRecyclerView方法
            setupFaceGalleryRecyclerView()
        }
    }

    private fun setupSingleFaceMode() {
        // With faces it refreshes an installed FaceAdapter or builds a FaceGalleryAdapter; with
        // none it shows the camera-only row.
        LogUtils.d("TemplateDetailActivity", "=== 设置单人脸模式 ===")

        if (faceList.isNotEmpty()) {

            binding.layoutFaceGallery.visibility = View.VISIBLE

            // 左右头像选择模式：直接更新FaceAdapter，不创建横向列表
            val adapter = binding.rvFaceGallery.adapter
            if (adapter is FaceAdapter) {
                // 更新FaceAdapter的数据
                adapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

                // 仅在双人脸模板且刚添加了新人脸时自动选中，否则等待用户手动选择
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果当前不是FaceAdapter，使用统一的setupFaceGalleryRecyclerView方法
                setupFaceGalleryRecyclerView()

                // 只有单人脸模板才自动选中第一个人脸
                // 双人脸模板应该让用户手动选择，不自动填充
                if (!faceList.isEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
                    LogUtils.d("TemplateDetailActivity", "单人脸模式设置完成，自动选中第一个人脸")
                    // Posted so that the selection runs after the new adapter has been laid out.
                    binding.rvFaceGallery.post {
                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            LogUtils.d("TemplateDetailActivity", "人脸库为空，只显示相机按钮")
            setupSingleRowFaceGallery()
        }
    }

    private fun setupDualFaceModeEmpty() {
        // Shows the gallery area and builds the two-slot layout even when there is nothing to list
        // yet, so the camera button and the slots are usable.
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式（人脸库为空） ===")
        
        // 显示人脸库区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 创建双行列表
        setupDualRowFaceGallery()
    }

    /**
     * 设置双行人脸库
     */
    private fun setupDualRowFaceGallery() {
        // Sets up the slot area, which resets the active slot to left, then installs a FaceAdapter
        // whose taps write into the active slot through setSelectedSideFace. The list is filled
        // from faceList when faces are already loaded.
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")
        
        // 设置性别选择布局（左右头像）
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置人脸库为共用模式
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建共用的人脸库适配器
        val faceAdapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            
            // 根据当前选中的左右头像设置对应的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置人脸库相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 如果已有人脸数据，立即更新
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            adjustRecyclerViewWidth() // 调整RecyclerView宽度
        }
        
        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }

    /**
     * 自动填充最新添加的人脸到当前选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        // Fills the newest face into the active slot, taking the last element of faceList as the
        // newest. It skips the write when the slot already holds that URL. It then selects the
        // first gallery face and, if the active slot is filled and the other is empty, schedules a
        // switch to the other slot with up to 2 attempts.
        LogUtils.d(TAG, "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "人脸库数量: ${faceList.size}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        
        // 检查是否有新添加的人脸
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动填充")
            return
        }
        
        // 获取最新添加的人脸（假设最后一个是最新的）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""
        
        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")
        
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }
        
        // 获取当前选中边已有的人脸
        val currentSideFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSideFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl
        
        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
        
        if (currentSideFaceId.isNotEmpty() && currentSideFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
            
            // 如果当前选中边的人脸就是最新添加的，跳过重复填充
            if (currentSideFaceUrl == latestFaceUrl) {
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 继续执行自动切换逻辑，不返回
            } else {
                // 开始自动填充
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")
                if (selectedSide == "left") {
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }
                
                // 更新开始按钮状态
                updateStartButtonState()
            }
        } else {
            // 当前选中边为空，直接填充最新人脸
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        }
        
        // 最新人脸填充完成后，默认选择人脸库里的第一个人脸
        autoSelectFirstFaceInGallery()
        
        LogUtils.d(TAG, "格子切换已在 setSelectedSideFace 中处理，跳过重复切换")
        
        // 如果当前边已填充完成且另一边为空，自动切换到另一边
        val currentSideFaceIdAfterFill = if (selectedSide == "left") leftFaceId else rightFaceId
        if (currentSideFaceIdAfterFill.isNotEmpty()) {
            val otherSide = if (selectedSide == "left") "right" else "left"
            val otherSideFaceId = if (otherSide == "left") leftFaceId else rightFaceId
            
            if (otherSideFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前边已填充完成，自动切换到下一个边: $otherSide")
                scheduleSideSwitch(otherSide, 2) // 最多尝试2次
            }
        }
        
        LogUtils.d(TAG, "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     */
    private fun autoSelectFirstFaceInGallery() {
        // Makes the first library face the single choice, highlights it, writes it into the active
        // slot (which also schedules a slot switch) and refreshes the button. A first face with a
        // blank URL is not selected.
        LogUtils.d(TAG, "=== 自动选择人脸库中的第一个人脸 ===")
        
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动选择")
            return
        }
        
        // 获取第一个人脸
        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""
        
        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")
        
        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }
        
        // 自动选择第一个人脸
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl
        
        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$selectedFaceId, URL=$selectedFaceUrl")
        
        // 更新人脸库UI
        updateFaceSelectionUI()
        
        // 根据当前左右头像的选择，设置对应头像的人脸
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
        
        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }
    
    // ==================== 人脸库适配器 ====================
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit // (faceId, faceUrl)
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {
        /**
         * FaceAdapter keeps its own list and its own selected id, separate from the activity's
         * selectedFaceId. updateSelection syncs the id from outside, and a tap sets it before
         * calling back with (id, url). Every change redraws all rows with notifyDataSetChanged.
         */
        private var selectedFaceId: String = ""

        fun updateSelection(faceId: String) {
            selectedFaceId = faceId
            notifyDataSetChanged()
        }

        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            val face = faceList[position]
            val url = face.url ?: ""
            // A null id becomes "", and the highlight test below requires a non-empty id, so such
            // a face is never drawn as selected.
            val id = face.id?.toString() ?: ""
            
                            // 使用圆角图片加载
                if (url.isNotEmpty()) {
                    GlideUtil.loadCircle(holder.itemView.context, url, holder.ivFace)
                    LogUtils.d("TemplateDetailActivity", "加载圆角人脸图片[$position]: $url")
            } else {
                                        LogUtils.w("TemplateDetailActivity", "人脸图片URL为空，位置: $position")
            }
            
            // 设置选中状态
            if (id.isNotEmpty() && id == selectedFaceId) {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }
            
            // The listener captures this row's face and position at bind time; rebinding after
            // notifyDataSetChanged installs a fresh listener.
            ClickUtils.setOnClickListener(holder.itemView) {
                LogUtils.d("TemplateDetailActivity", "选择人脸[$position]: ${face.url ?: "未命名"}")
                selectedFaceId = id
                notifyDataSetChanged()
                onFaceSelected(id, url)
            }
        }

        override fun getItemCount() = faceList.size

        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // Copies the given faces into the adapter's own list, so the caller's list can change
            // later without affecting the display. When nothing is selected, the first face is
            // highlighted without calling onFaceSelected. Example: a first id of 5 and no
            // selection highlights 5 while the activity's slot ids stay empty.
            faceList.clear()
            faceList.addAll(newFaceList)
            notifyDataSetChanged()
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表，数量: ${newFaceList.size}")
            
            // 如果人脸库不为空且没有选中任何人脸，自动选中第一个
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                // A first face with a null id leaves the selection empty, so the next update tries
                // again.
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d("TemplateDetailActivity", "FaceAdapter自动选中第一个人脸: $firstFaceId")
                notifyDataSetChanged()
            }
        }
    }
}
