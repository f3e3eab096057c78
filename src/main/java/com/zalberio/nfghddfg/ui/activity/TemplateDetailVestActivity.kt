package com.zalberio.nfghddfg.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.OnPermissionCallback
import com.miberen.mmps.ad.AdServiceFactory
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import java.io.File
import java.util.ArrayList
import org.json.JSONObject

/**
 * 模板详情页面 - Vest样式
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {

    /**
     * Intent extra keys for opening this screen. onCreate reads only EXTRA_TEMPLATE_ID and
     * EXTRA_TEMPLATE_TITLE, so a caller must use these exact strings; the template type is worked
     * out from the server detail and not from the intent.
     */
    companion object {
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_TEMPLATE_TYPE = "template_type"

        /**
         * Request code for MFCPhotoSelectionActivity. onActivityResult tests it before the camera
         * and gallery codes and returns, so it must stay different from
         * XPermissionManager.REQUEST_TAKE_PHOTO and REQUEST_PICK_IMAGE, or a photo result would be
         * read as a face-selection result.
         */
        const val REQUEST_PHOTO_SELECTION = 1001
        
        // 模板类型常量
        const val TYPE_VIDEO = 1

        /**
         * These are local display types, not the server's type field. Server type 2 maps to
         * TYPE_VIDEO (1), type 1 with moduleType 2 maps to TYPE_MULTI_IMAGE (2), and every other
         * combination, including type 3 and null, maps to TYPE_SINGLE_IMAGE (3); see
         * loadTemplateDetail and getOptimizedTemplateType.
         */
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
        private const val TAG = "TemplateDetailVestActivity"
    }
    
    
    // 拍照相关
    private var currentPhotoFile: File? = null

    // 新增人脸检测标志
    private var isJustAddedNewFace = false

    /** 是否正在跳转到制作进度页面（防重复跳转） */
    private var isNavigatingToCreationProgress: Boolean = false
    
    // 照片选择弹窗
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    /**
     * Filled in the video's onPrepared callback and 0 until then. While it is 0,
     * restoreVideoPlayerLayout resets the player to MATCH_PARENT instead of recomputing the
     * aspect-based height.
     */
    private var savedVideoHeight: Int = 0

    // 保存视频原始尺寸
    private var savedVideoWidth: Int = 0

    // 模板数据
    private var templateType: Int = TYPE_SINGLE_IMAGE

    // 状态变量
    private var templateId: String = ""    //这个是模板的id

    /** 模板标题 */
    private var templateTitle: String = "作品名称"
    /**
     * Null until getModuleInfo succeeds, and it stays null on a request error or an invalid id.
     * Almost every branch reads it with ?., so a missing detail falls back to defaults such as
     * faceNum 0, points 0 and the single-image route.
     */
    var templateDetail: SzkjModuleRespAPPVO?=null //这个是模板的整体详情

    // Repository实例
    private val publicRepository = PublicRepository()

    private val faceLibraryManager = FaceLibraryManager.getInstance()


    // 人脸库列表
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    /**
     * The single-face selection. onFaceSelected, autoSelectFirstFace and
     * autoSelectFirstFaceInGallery set it. A non-empty value sends the start click through
     * checkMembershipPermission and becomes the only img id in single-face mode; an id that does
     * not parse as Long is dropped there.
     */
    private var selectedFaceId: String = ""

    /** 人脸库选中的人脸URL */
    private var selectedFaceUrl: String = ""
    
    // 权限管理器（只用于权限相关功能）
    private val permissionManager = XPermissionManager.getInstance()

    /** 制作前置检测管理器 */
    private val preCheckManager = CreationPreCheckManager(this)
    /**
     * Names the slot that the next library pick fills. selectSide only ever assigns "left" or
     * "right", and the field starts as "left", so it is never empty. Because of that,
     * onFaceSelected and autoSelectFirstFaceInGallery always also write into a slot, even for
     * single-face templates. The "single" value used by handleSingleFaceModeResult is only a
     * method argument and is never stored here.
     */
    var selectedSide = "left" // left 或 right

    // API相关变量
    private var leftFaceUrl: String = ""

    /** 双人脸模式：右边人脸URL */
    private var rightFaceUrl: String = ""
    /**
     * Left slot id as a string. It holds either a server id or a "temp_<millis>" placeholder from
     * fillNewFaceToSelectedSide. Any non-empty value counts as filled for the button and routing
     * checks; only values that parse as Long reach img_ids.
     */
    var leftFaceId = "" // 左边头像选择的人脸ID

    /** 双人脸模式：右边人脸ID */
    var rightFaceId: String = ""



    /**
     * Inflates the generated view binding for this screen's layout; every view access in this
     * class goes through that binding.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailVestBinding {
        return ActivityTemplateDetailVestBinding.inflate(inflater)
    }

    /**
     * The id and title are read before initView, because initView shows templateTitle and installs
     * click listeners that report templateId. The detail load and the user-info preload then run
     * asynchronously, and both may show the shared loading dialog at the same time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes "", which loadTemplateDetail rejects through toLongOrNull without
        // sending a request; the title falls back to the default placeholder name.
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"

        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化(Vest模式) ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化结束 ===")

        initView()
        loadTemplateDetail()
        preloadUserInfo()
    }

    /**
     * Sets the title from the intent and wires the back, favorite and start buttons. The face
     * areas are wired later, once the template detail has arrived.
     */
    override fun initView() {
        // 设置标题
        binding.tvTitle.setText(templateTitle)

        // 设置点击事件
        ClickUtils.setOnClickListener(binding.ivBack) {
            UmengEventTracker.trackProcessClick(this, "close_detail", templateId)
            finish()
        }
        
        // 收藏按钮
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // The favorite state is read from the loaded detail. Before the detail arrives it
            // counts as not favorited, so a tap at that point always sends an add request.
            val currentIsFavorite = templateDetail?.isSelected() ?: false
            val newFavoriteState = !currentIsFavorite
            
            // 添加详细日志
            LogUtils.d("TemplateDetailVestActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailVestActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailVestActivity", "当前收藏状态: $currentIsFavorite")
            LogUtils.d("TemplateDetailVestActivity", "新收藏状态: $newFavoriteState")
            LogUtils.d("TemplateDetailVestActivity", "=== 收藏状态切换结束 ===")
            
            // 友盟埋点：收藏/取消收藏
            val source = intent.getStringExtra("source") ?: ""
            val eventName = if (newFavoriteState) "love_add" else "love_del" // 收藏用love_add，取消收藏用love_del
            // Picks the analytics bucket from the source extra: a source containing "Video" in any
            // letter case goes to the video tracker, and anything else, including a missing extra,
            // goes to the photo tracker. The process event below is sent in both cases.
            if (source.contains("Video", ignoreCase = true)) {
                UmengEventTracker.trackVideoClick(this, eventName, templateId)
            } else {
                UmengEventTracker.trackPhotoClick(this, eventName, templateId)
            }
            // After the analytics events, the icon is flipped at once, before the add or remove
            // request is sent. Each callback is given currentIsFavorite, the state from before the
            // tap. A template id that is not numeric is sent as 0L.
            UmengEventTracker.trackProcessClick(this, eventName, templateId)
            
            // 立即切换UI状态，提供视觉反馈
            updateFavoriteIcon(binding.ivFavorite, newFavoriteState)
            
            // 根据新的收藏状态调用对应API
            if (newFavoriteState) {
                // 添加到收藏
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, TemplateDetailVestFavoriteAddCallback(this, currentIsFavorite))
            } else {
                // 从收藏中移除
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, TemplateDetailVestFavoriteRemoveCallback(this, currentIsFavorite))
            }
        }

        // 开始创作按钮
        ClickUtils.setOnClickListener(binding.btnStartCreate) {
            handleStartCreateClick()
        }

    }
    
    /**
     * 预加载用户信息（使用UserInfoManager管理）
     */
    private fun preloadUserInfo() {
        // Only when UserInfoManager has no cached user info does this show a loading dialog and
        // start a fetch. The dialog is not dismissed in this method. checkUserPointsAndProceed
        // later uses the same cache and fetches again itself if it is still empty.
        LogUtils.d("TemplateDetailVestActivity", "预加载用户信息")
        
        val userInfoManager = com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
        
        // 如果未缓存才主动加载
        if (!userInfoManager.hasCachedUserInfo()) {
            // 显示加载对话框，等待加载完成
            com.zalberio.nfghddfg.utils.LoadingDialogUtils.show(
                this,
                "正在获取用户信息..."
            )
            userInfoManager.getUserInfo(TemplateDetailVestPreloadUserInfoCallback())
        }
    }

    /**
     * 加载模板详细信息
     */
    private fun loadTemplateDetail() {
        // Only positive numeric ids are requested. For "", "abc" or "0" it logs and returns, which
        // leaves templateDetail null, no preview, and the start button in its layout default
        // state.
        val templateIdLong = templateId.toLongOrNull()
        if (templateIdLong != null && templateIdLong > 0) {
            LogUtils.d("TemplateDetailVestActivity", "开始加载模板详细信息，ID: $templateIdLong")
            
            // 显示加载状态
            LoadingDialogUtils.show(this, "正在加载模板详情...")
            
            // On success the detail is stored, templateType is derived, a page event is sent and
            // the UI is bound, in that order. The event id depends on templateType, and the
            // binding methods read templateDetail, so the assignment must come first.
            publicRepository.getModuleInfo(templateIdLong, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    
                    // 保存模板详细信息
                    templateDetail = data

                    // 根据API返回的type和moduleType字段设置templateType
                    data?.let { apiData ->
                        templateType = when {
                            // Mapping examples: type 2 gives TYPE_VIDEO; type 1 with moduleType 2
                            // gives TYPE_MULTI_IMAGE; type 1 with moduleType 1 or null, type 3, or
                            // a null type gives TYPE_SINGLE_IMAGE.
                            apiData.type == 2L -> TYPE_VIDEO
                            apiData.type == 1L -> {
                                // type为1时，根据moduleType判断
                                when (apiData.moduleType) {
                                    2L -> TYPE_MULTI_IMAGE
                                    else -> TYPE_SINGLE_IMAGE // 默认单图
                                }
                            }
                            else -> TYPE_SINGLE_IMAGE  // 默认单图
                        }
                        LogUtils.d("TemplateDetailVestActivity", "根据API数据设置templateType: $templateType")
                    }

                    // 模板类型已完成设置，发送友盟统计事件
                    val faceCount = data?.faceNum ?: 0L
                    // Event choice: a multi-image template wins even when faceNum is 2; otherwise
                    // faceNum 2 or more gives detail_2 and faceNum 0, 1 or null gives detail_1.
                    // When data is null, templateType keeps its earlier value (single image at
                    // start) and faceCount is 0, so detail_1 is sent.
                    val eventId = when {
                        templateType == TYPE_MULTI_IMAGE -> "detail_1_collect" // 多图模板
                        faceCount > 1L -> "detail_2" // 需要2张及以上人脸模板
                        else -> "detail_1" // 需要1张人脸模板
                    }
                    UmengEventTracker.trackProcessPage(this@TemplateDetailVestActivity, eventId, templateId)

                    // 绑定数据到UI
                    data?.let { bindTemplateDataToUI(it) }
                }
                
                // The loading dialog is dismissed on both paths. On error nothing is bound, so the
                // preview, points and face areas keep their layout defaults; the user only sees a
                // toast.
                override fun onError(code: Int, errorMsg: String?) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailVestActivity", "加载模板详细信息失败: code=$code, errorMsg=$errorMsg")
                    ToastUtil.show(
                        this@TemplateDetailVestActivity,
                        "加载失败，请稍后重试"
                    )
                }
            })
        } else {
            LogUtils.e("TemplateDetailVestActivity", "无效的模板ID: $templateId")
        }
    }

    /**
     * 绑定模板数据到UI
     */
    private fun bindTemplateDataToUI(template: SzkjModuleRespAPPVO) {
        // A null server name falls back to the intent title. setupContent runs before
        // setupFaceGallery, so any visibility that the preview step gives the left/right picker is
        // then overridden by setupFaceGallery: hidden for type 3 or faceNum 0, shown for faceNum
        // above 1.
        binding.tvTitle.setText(template.name ?: templateTitle)
        
        // 设置收藏按钮状态
        updateFavoriteIcon(binding.ivFavorite, template.isSelected())
        
        // 设置积分显示
        setupPointsDisplay(template)
        
        // 显示模板内容
        setupContent()
        
        // 设置人脸图片展示
        setupFaceGallery(template)
    }


    /**
     * 设置视频模板布局
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏图片显示区域
        binding.bannerGallery.visibility = View.GONE
        // Only the VideoView stays visible here; the banner and the single image are hidden before
        // the source is set.
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放区域
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频播放器
        val videoUrl = findBestVideoUrl(template)
        // The url is empty when neither the main url nor any child url contains a known video
        // extension. In that case the loading dialog is not shown and the method falls back to the
        // image layouts further down.
        if (videoUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置视频URL: $videoUrl")

            // 显示视频加载提示
            LoadingDialogUtils.show(this, "正在加载视频...")

            // Everything from setting the source to the final start is inside one try, so a
            // failing setVideoURI or setVideoPath shows a toast with the exception message instead
            // of crashing the screen.
            try {
                // 检查是否为网络URL
                val isValidUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d(TAG, "视频URL类型: ${if (isValidUrl) "网络URL" else "本地文件"}")

                if (isValidUrl) {
                    // 网络视频URL
                    binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                    LogUtils.d(TAG, "设置网络视频URL: $videoUrl")
                } else {
                    // 本地文件路径
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d(TAG, "设置本地视频路径: $videoUrl")
                }

                LogUtils.d(TAG, "VideoView不支持setVideoScalingMode，使用布局控制避免变形")

                // In onPrepared the loading dialog opened above is closed; the error listener also
                // closes it. The player is set to loop, and the real video size is saved for
                // onResume and used at once to resize the view.
                binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    // 设置循环播放
                    mediaPlayer.isLooping = true
                    LogUtils.d(TAG, "视频准备完成，设置循环播放")

                    // 获取视频原始尺寸
                    val videoWidth = mediaPlayer.videoWidth
                    val videoHeight = mediaPlayer.videoHeight
                    LogUtils.d(TAG, "视频尺寸: ${videoWidth}x${videoHeight}")

                    // 保存尺寸到成员变量
                    savedVideoWidth = videoWidth
                    savedVideoHeight = videoHeight

                    // 调整VideoView尺寸以避免变形
                    adjustVideoPlayerLayout(videoWidth, videoHeight)

                    // 确保Activity仍然可见时才开始播放
                    if (!isFinishing && !isDestroyed) {
                        // Prepare finishes asynchronously, so playback is started only if the
                        // activity is not finishing or destroyed by then.
                        binding.videoPlayer.start()
                        LogUtils.d(TAG, "视频开始播放")
                    }
                }

                // 监听播放完成事件，确保循环播放
                binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                    LogUtils.d(TAG, "视频播放完成，重新开始播放")
                    // 确保Activity仍然可见时才重新播放
                    if (!isFinishing && !isDestroyed) {
                        // The completion callback restarts playback as a second guard next to
                        // isLooping, again only while the activity is alive.
                        mediaPlayer.start()
                    }
                }

                // 监听播放错误
                binding.videoPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                    // The text mapped from the MediaPlayer error code only goes to the log; the
                    // user sees only the loading dialog closing.
                    val errorMsg = when (what) {
                        android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                        android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                        android.media.MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                        android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                        else -> "视频播放错误"
                    }
                    LogUtils.e(TAG, "错误详情: $errorMsg")

                    // 尝试重新播放
                    if (!isFinishing && !isDestroyed) {
                        // Makes one restart attempt on the same player; a further failure is only
                        // logged.
                        try {
                            mediaPlayer.start()
                            LogUtils.d(TAG, "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "重新播放失败: ${e.message}")
                        }
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and does not call the completion listener.
                    true
                }

                // 确保Activity仍然可见时才开始播放
                if (!isFinishing && !isDestroyed) {
                    // Calling start right after setting the source is allowed: VideoView keeps the
                    // request and plays once prepared. onPrepared calls start again, which has no
                    // further effect on a playing view.
                    binding.videoPlayer.start()
                    LogUtils.d(TAG, "视频开始播放")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "设置视频失败: ${e.message}")
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            LogUtils.w(TAG, "未找到可播放的视频文件")
            // 视频设置失败时检查是否有其他内容可显示
            LogUtils.d(TAG, "视频设置失败，尝试设置其他内容")

            // 检查是否有多图内容
            when {
                // Fallback when no video url exists: type 1 with moduleType 2 gets the banner, and
                // everything else gets the single image. Both layout methods hide the VideoView
                // again; the picker visibility is then set once more by the faceNum check below.
                hasMultiImageContent(template) -> {
                    setupMultiImageTemplate(template)
                }
                else -> {
                    setupSingleImageTemplate(template)
                }
            }
        }

        // 设置性别选择区域显示逻辑
        val faceNum = template.faceNum ?: 0L
        LogUtils.d(TAG, "视频模板人脸数量: $faceNum")

        // faceNum above 1 (for example 2) shows the left/right picker and wires it through
        // setupGenderSelection, which also resets the selection to the left slot. A faceNum of 0,
        // 1 or null hides it.
        if (faceNum > 1) {
            // 多个人脸：显示性别选择区域
            LogUtils.d(TAG, "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            // 只有一个人脸：隐藏性别选择区域
            LogUtils.d(TAG, "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 设置多图模板布局
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 1. 隐藏视频播放区域
        binding.videoPlayer.visibility = View.GONE

        // 显示多图Banner
        binding.bannerGallery.visibility = View.VISIBLE
        // The banner is the only visible preview here; the multi-image path does not change the
        // left/right picker.
        binding.ivSingleImage.visibility = View.GONE

        // 收集所有图片URL
        val imageUrls = ArrayList<String>()

        // 特殊处理：集合类型模板只显示子集图片
        LogUtils.d(TAG, "=== 设置多图内容 ===")
        // These locals shadow the templateType field and hold the raw server values, not the
        // mapped display constant.
        val templateType = template.type
        val moduleType = template.moduleType
        LogUtils.d(TAG, "模板类型: $templateType, 模块类型: $moduleType")

        // 检查子集数量
        val moduleList = template.moduleList
        val childrenCount = moduleList?.size ?: 0
        LogUtils.d(TAG, "子集数量: $childrenCount")

        // 集合类型特殊处理：type=1 且 moduleType=2 表示集合类型
        if (templateType == 1L && moduleType == 2L) {
            // Collection template (type 1, moduleType 2): one image per child, with url preferred
            // over cover, and children with neither are skipped. The parent's own cover and url
            // are left out.
            LogUtils.d(TAG, "检测到集合类型模板，只显示子集图片")

            // 遍历子集中的所有图片
            moduleList?.forEachIndexed { childIndex, child ->
                LogUtils.d(TAG, "处理子集[$childIndex]: ${child.name}, ID: ${child.id}")

                // 获取子集的图片URL（只从子集获取）
                val childImageUrl: String? = when {
                    !child.url.isNullOrEmpty() -> child.url
                    !child.cover.isNullOrEmpty() -> child.cover
                    else -> null
                }

                if (childImageUrl != null) {
                    imageUrls.add(childImageUrl)
                    LogUtils.d(TAG, "添加子集图片[$childIndex]: $childImageUrl")
                } else {
                    LogUtils.w(TAG, "子集[$childIndex]没有可用的图片")
                }
            }
        } else {
            // Any other template that reaches here: parent cover, parent url, then each child's
            // cover and url, in that order. A parent with both fields and two children with both
            // fields gives 6 images, and duplicate urls are kept.
            LogUtils.d(TAG, "非集合类型模板，使用原有逻辑")

            // 添加封面图
            if (!template.cover.isNullOrEmpty()) {
                imageUrls.add(template.cover!!)
            }

            // 添加主图片
            if (!template.url.isNullOrEmpty()) {
                imageUrls.add(template.url!!)
            }

            // 添加子集中的所有图片（封面图和主图）
            moduleList?.forEach { child ->
                if (!child.cover.isNullOrEmpty()) {
                    imageUrls.add(child.cover!!)
                }
                if (!child.url.isNullOrEmpty()) {
                    imageUrls.add(child.url!!)
                }
            }
        }

        LogUtils.d(TAG, "最终图片列表数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            LogUtils.d(TAG, "图片[$index]: $url")
        }

        // 设置Banner
        if (imageUrls.isNotEmpty()) {
            LogUtils.d(TAG, "设置多图Banner，图片数量: ${imageUrls.size}")

            // 显示图片加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建适配器
            val bannerAdapter = BannerStringAdapter(imageUrls) { _, _ -> }

            // The adapter built above gets a click callback that ignores both of its arguments, so
            // tapping a banner page does nothing. The gallery effect and rounding are applied
            // before start, so the first page already uses them.
            binding.bannerGallery.setAdapter(bannerAdapter)
            binding.bannerGallery.isAutoLoop(true)

            // 设置画廊效果：半径32，间距12，缩放0.9
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)

            // 设置圆角
            binding.bannerGallery.setBannerRound(10f)
            binding.bannerGallery.start()

            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
                // The dialog is closed on a fixed 1000 ms timer, not when the images finish
                // loading, so it can close before or after they appear. The delay is posted to the
                // banner view.
                LoadingDialogUtils.dismiss()
                LogUtils.d(TAG, "多图加载完成，隐藏加载提示")
            }, 1000)  // 延迟1秒隐藏，给图片加载时间

            LogUtils.d(TAG, "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d(TAG, "设置圆角: 10f")

            LogUtils.d(TAG, "Banner设置完成，图片数量: ${imageUrls.size}")
        } else {
            // With no images the banner stays visible but empty, and no loading dialog was shown.
            LogUtils.w(TAG, "多图模板没有可用的图片")
        }
    }

    /**
     * 设置单图模板布局
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放区域
        binding.videoPlayer.visibility = View.GONE

        // 显示单图显示区域
        binding.bannerGallery.visibility = View.GONE
        // Only the single ImageView stays visible; the video and banner are hidden.
        binding.ivSingleImage.visibility = View.VISIBLE

        // 获取图片URL（优先使用cover，然后使用url）
        val imageUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""

        // The url prefers a non-empty cover, then url as it is, then "". With cover "" and url
        // null it ends up empty, and the method only logs before moving on to the picker check.
        if (imageUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置单图URL: $imageUrl")

            // 显示图片加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 使用Glide加载图片
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)

            // 延迟隐藏加载提示
            binding.ivSingleImage.postDelayed({
                // Like the banner, the dialog is closed on a fixed 1000 ms timer, independent of
                // whether Glide has finished.
                LoadingDialogUtils.dismiss()
                LogUtils.d(TAG, "单图加载完成，隐藏加载提示")
            }, 1000)  // 延迟1秒隐藏，给图片加载时间
        } else {
            LogUtils.d(TAG, "单图模板没有可用的图片")
        }

        // 设置性别选择区域显示逻辑
        // 根据faceNum判断：faceNum > 1 表示有多个人脸，显示性别选择区域
        val faceNum = template.faceNum ?: 0L
        LogUtils.d(TAG, "人脸数量: $faceNum")

        // Same faceNum rule as the video path: above 1 shows and wires the left/right picker,
        // otherwise it is hidden.
        if (faceNum > 1) {
            // 多个人脸：显示性别选择区域
            LogUtils.d(TAG, "显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            // 只有一个人脸：隐藏性别选择区域
            LogUtils.d(TAG, "隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 检查模板是否有视频内容
     */
    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        // Starts as false, so an exception counts as no video. The test is a case-insensitive
        // substring match on the main url and then on each child url, and the server type field is
        // not consulted. For example, a type 1 template whose url contains ".mp4" still gets the
        // video layout from setupContent.
        var hasVideo = false
        try {
            // 检查主模板URL是否是视频
            val isMainTemplateVideo =
                template.url?.contains(".mp4", ignoreCase = true) == true ||
                        template.url?.contains(".webm", ignoreCase = true) == true ||
                        template.url?.contains(".avi", ignoreCase = true) == true ||
                        template.url?.contains(".mov", ignoreCase = true) == true ||
                        template.url?.contains(".mkv", ignoreCase = true) == true

            // 检查子模块URL是否有视频
            val isAnyModuleVideo = template.moduleList?.any { module ->
                module.url?.contains(".mp4", ignoreCase = true) == true ||
                        module.url?.contains(".webm", ignoreCase = true) == true ||
                        module.url?.contains(".avi", ignoreCase = true) == true ||
                        module.url?.contains(".mov", ignoreCase = true) == true ||
                        module.url?.contains(".mkv", ignoreCase = true) == true
            } ?: false

            val result = isMainTemplateVideo || isAnyModuleVideo

            LogUtils.d(TAG, "视频内容检查: 主视频=$isMainTemplateVideo, 子模块视频=$isAnyModuleVideo, 总计=$result")
            hasVideo = result
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
        }
        return hasVideo
    }
    /**
     * A null type or moduleType counts as 1, so only type 1 with moduleType 2 returns true. Type 1
     * with any other moduleType, types 2 and 3, unknown types and exceptions all return false, and
     * each case is logged.
     */
    private fun hasMultiImageContent(template: SzkjModuleRespAPPVO): Boolean {
        return try {
            val templateType = template.type ?: 1L
            val moduleType = template.moduleType ?: 1L

            when (templateType) {
                1L -> {
                    when (moduleType) {
                        2L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为多图模板(moduleType=2)，返回true")
                            true
                        }
                        1L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为单图模板(moduleType=1)，返回false")
                            false
                        }
                        else -> {
                            LogUtils.d("TemplateDetailVestActivity", "未知的moduleType: ${moduleType}，按单图处理")
                            false
                        }
                    }
                }
                2L -> {
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                3L -> {
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知的模板类型(type): ${templateType}，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }

    /**
     * Url-based video detection is checked first, then the type fields for multi-image, and single
     * image is the default. The start button state is refreshed even when there is no detail, so
     * it always matches the current faceNum and slot ids.
     */
    private fun setupContent() {
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailVestActivity", "=== 根据API数据设置内容 ===")
            LogUtils.d("TemplateDetailVestActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailVestActivity", "模板类型(moduleType): ${template.moduleType}")
            
            when {
                hasVideoContent(template) -> {
                    LogUtils.d("TemplateDetailVestActivity", "检测到视频内容，优先设置视频内容")
                    setupVideoTemplate(template)
                }
                hasMultiImageContent(template) -> {
                    LogUtils.d("TemplateDetailVestActivity", "检测到多图内容，设置多图内容")
                    setupMultiImageTemplate(template)
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "没有视频和多图内容，设置单图封面内容")
                    setupSingleImageTemplate(template)
                }
            }
            
            LogUtils.d("TemplateDetailVestActivity", "=== 内容设置完成 ===")
            // Unit makes the let result non-null, so the run fallback fires only when
            // templateDetail itself is null.
            Unit
        } ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，无法设置内容")
        }
        updateStartButtonState()
    }

    /**
     * Decides the face area from faceNum. Type 3 or a faceNum of 0 or null hides both areas. A
     * faceNum of 2 or more shows only the left/right picker and loads no library here; onResume
     * loads it when templateDetail is already set. A faceNum of 1 shows the library row and loads
     * it now.
     */
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        val faceNum = template.faceNum ?: 0L
        
        // 玩法模板不需要人脸
        if (template.type == 3L || faceNum <= 0L) {
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.GONE
            return
        }
        
        if (faceNum > 1L) {
            // 多人脸上传：显示左右侧选择
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.VISIBLE
        } else {
            // 单人脸上传：显示选人界面
            binding.layoutFaceGallery.visibility = View.VISIBLE
            binding.layoutGenderSelection.visibility = View.GONE
            loadFaceLibrary()
        }
    }

    /**
     * On success faceList is replaced wholesale (a null or empty response leaves it empty) and the
     * face area is rebuilt from it. On error the old list is kept and the area is still rebuilt.
     * Type 3 templates return early and hide the row.
     */
    private fun loadFaceLibrary() {
        val templateDetail = this.templateDetail
        
        // 玩法模板不需要人脸，跳过加载
        if (templateDetail?.type == 3L) {
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        LogUtils.d("TemplateDetailVestActivity", "开始加载人脸库数据")

        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库数据加载成功，数量: ${faceList.size}")
                
                // 检查人脸库是否有内容并设置UI
                checkFaceLibraryStatusAndSetup()
                
                // 如果刚添加了新人脸且是双人脸模式，尝试自动填充到选中格子
                LogUtils.d("TemplateDetailVestActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d("TemplateDetailVestActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d("TemplateDetailVestActivity", "faceNum: ${this@TemplateDetailVestActivity.templateDetail?.faceNum}")
                
                val shouldAutoFill = isJustAddedNewFace && (this@TemplateDetailVestActivity.templateDetail?.faceNum ?: 0L) > 1L
                LogUtils.d("TemplateDetailVestActivity", "条件判断: $shouldAutoFill")
                
                // The auto-fill applies only after a new face was added and only when faceNum is
                // above 1. isJustAddedNewFace is not cleared in this method; onResume and
                // addImageToFaceLibraryAndFill reset it.
                if (isJustAddedNewFace && (this@TemplateDetailVestActivity.templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailVestActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                    return
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${this@TemplateDetailVestActivity.templateDetail?.faceNum}")
                }
                LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                // 即使加载失败，也要根据人脸库状态设置UI
                checkFaceLibraryStatusAndSetup()
            }
        })
    }

    /**
     * Installs a FaceGalleryAdapter over a copy of faceList, so later changes to faceList do not
     * reach it. setupDualFaceMode and setupSingleFaceMode refresh only a FaceAdapter, so while
     * this adapter is installed they call back here and rebuild it, which also resets the
     * highlight.
     */
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d("TemplateDetailVestActivity", "设置人脸库RecyclerView")

        // 设置水平滚动布局
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvFaceGallery.layoutManager = layoutManager

        // 设置适配器
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { face ->
            onFaceSelected(face)
        }
        binding.rvFaceGallery.adapter = adapter

        // 设置拍照按钮点击事件
        setupCameraButtonClickListener()

        // 调整RecyclerView宽度并设置拍照按钮
        adjustRecyclerViewWidth()

        // 根据人脸数量决定是否自动选中第一个人脸
        if (faceList.isNotEmpty()) {
            val templateDetail = this.templateDetail
            val faceNum = templateDetail?.faceNum ?: 0L

            // faceNum 0 or 1 auto-selects the first face. For 2 or more the call depends on
            // isJustAddedNewFace, and autoSelectFirstFace itself only selects when faceNum is at
            // most 1.
            if (faceNum <= 1L) {
                // 单人脸模式：自动选中第一个人脸
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                // 双人脸模式：不自动选中，但如果是刚添加了新人脸，自动选中第一个
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            }
        }
    }

    /**
     * Called when a FaceGalleryAdapter item is tapped. It stores the id (a null id becomes "") and
     * the url, refreshes the highlight, and then, because selectedSide is always set, also writes
     * the pick into that slot through setSelectedSideFace, which schedules a switch to the other
     * side.
     */
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d("TemplateDetailVestActivity", "用户选择了人脸: $face")

        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""

        LogUtils.d("TemplateDetailVestActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸URL: $selectedFaceUrl")

        // 更新选中状态
        updateFaceSelectionUI()

        // 如果有选中的侧，设置人脸图片
        if (selectedSide.isNotEmpty()) {
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        updateStartButtonState()
    }

    /**
     * The points badge is hidden when points is null, 0 or negative, or when the template is free.
     * Example: points 30 on a paid template shows "30".
     */
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        val points = template.points ?: 0L
        val isFree = template.isFree()

        // 如果是免费模板或积分为0，隐藏积分显示
        if (points <= 0L || isFree) {
            binding.layoutPoints.visibility = View.GONE
        } else {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = points.toString()
        }
    }

    /**
     * Maps the boolean to the filled or outlined collect icon. Its internal visibility lets other
     * classes in the module that hold this activity call it.
     */
    internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }

    /**
     * Updates the local isSelect only after the server call succeeds, then sets the icon and shows
     * a toast. A non-numeric id returns without sending a request.
     */
    private fun toggleFavorite() {
        val templateIdLong = templateId.toLongOrNull() ?: return
        val isCurrentlyFavorite = templateDetail?.isSelected() == true

        if (isCurrentlyFavorite) {
            // 取消收藏
            publicRepository.removeFavorite(templateIdLong, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    templateDetail?.apply {
                        isSelect = 0L
                        updateFavoriteIcon(binding.ivFavorite, false)
                        ToastUtil.show(this@TemplateDetailVestActivity, "已取消收藏")
                    }
                }

                override fun onError(code: Int, errorMsg: String?) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        } else {
            // 添加收藏
            publicRepository.addFavorite(templateIdLong, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    templateDetail?.apply {
                        isSelect = 1L
                        updateFavoriteIcon(binding.ivFavorite, true)
                        ToastUtil.show(this@TemplateDetailVestActivity, "收藏成功")
                    }
                }

                override fun onError(code: Int, errorMsg: String?) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        }
    }
    
    /**
     * 处理开始制作按钮点击
     */
    private fun handleStartCreateClick() {
        // Entry point of the start button. Every path either reaches proceedWithCreationFlow or
        // stops at a pay decision.
        LogUtils.d(TAG, "=== 开始制作按钮点击 ===")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板名称: ${templateDetail?.name}")

        // 审核模式（viewType=0），优先播放激励视频，再进入制作流程
        if (PayPopManager.getInstance().getViewType() == 0) {
            if (ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                LogUtils.d(TAG, "审核模式，先播放激励视频，完成后进入制作流程")
                AdServiceFactory.getAdService().showRewardVideoAd(this) {
                    LogUtils.d(TAG, "激励视频播放完成且关闭，进入审核制作流程")
                    proceedWithCreationFlow()
                }
                LogUtils.d(TAG, "=== 开始制作按钮点击结束（审核模式） ===")
                return
            }
        }
        
        // 友盟事件埋点：制作按钮点击
        UmengEventTracker.trackProcessClick(this, "make", templateId)

        // 按来源页面（PlayFragment/WorkFragment）分发事件
        val source = intent.getStringExtra("source").orEmpty()
        // Source routing: a source containing PlayFragment or WorkFragment, in any letter case,
        // sends one more make event to its own tracker; any other source sends only the process
        // event above.
        if (source.contains("PlayFragment", ignoreCase = true)) {
            UmengEventTracker.trackMoreClick(this, "make", templateId)
        } else if (source.contains("WorkFragment", ignoreCase = true)) {
            UmengEventTracker.trackGalleryClick(this, "make", templateId)
        }
        
        // 日志：模板类型
        LogUtils.d(TAG, "模板类型: $templateType")
        LogUtils.d(TAG, "模板积分: ${templateDetail?.points}")
        LogUtils.d(TAG, "选中的人脸ID: $selectedFaceId")
        LogUtils.d(TAG, "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d(TAG, "是否有人脸: ${selectedFaceId.isNotEmpty()}")
        
        // 根据是否选中人脸来决定流程
        if (selectedFaceId.isNotEmpty()) {
            // 有人脸：检查会员权限
            LogUtils.d(TAG, "有人脸，检查会员权限")
            // A chosen single face goes through the membership, points and pay checks. With no
            // single-face selection the flow goes on directly; a paid template still meets the
            // points check inside proceedWithCreationFlow, and a dual template with both slots
            // filled can still navigate.
            checkMembershipPermission()
        } else {
            // 没有人脸：直接进入制作流程
            LogUtils.d(TAG, "没有人脸，直接进入选择图片流程")
            proceedWithCreationFlow()
        }
        
        LogUtils.d(TAG, "=== 开始制作按钮点击结束 ===")
    }
    
    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission() {
        LogUtils.d(TAG, "=== 检查会员权限 ===")
        
        // 免费模板直接进入制作流程，跳过所有会员和激励视频流程
        if (templateDetail?.isFree() == true) {
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }
        
        // 检查是否是会员
        if (UserInfoManager.getInstance().isActiveMember()) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            proceedWithCreationFlow()
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")
            
            // 检查模板积分
            val templateIntegral = templateDetail?.points ?: 0L
            
            // 模板积分大于0时直接进入制作流程
            if (templateIntegral > 0) {
                LogUtils.d(TAG, "模板需要积分: $templateIntegral，检查用户积分")
                proceedWithCreationFlow()
            } else {
                LogUtils.d(TAG, "模板积分为0，走会员模式")
                
                // 审核模式下禁用激励视频，只触发会员/挽留流程
                if (PayPopManager.getInstance().getViewType() == 0) {
                    // With viewType 0 the popup is shown without a retention callback (the last
                    // argument is null), so no reward-video step can follow it.
                    LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                    PayPopTriggerManager.triggerPayPop(this, "before", { config ->
                        if (config != null) {
                            LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
                            // necessarily == 1 stops the flow here and the user stays on this
                            // screen. Any other value, or no config, continues to
                            // proceedWithCreationFlow.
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
                    }, true, true, null)
                } else {
                    // 将模板积分写入 Intent
                    intent.putExtra("template_points", templateDetail?.points ?: 0L)
                    
                    // 触发前置付费弹窗
                    PayPopTriggerManager.triggerPayPop(this, "before", { config ->
                        if (config != null) {
                            // In this branch the points were first written onto this activity's
                            // own intent as template_points, where later readers of getIntent can
                            // find them. The popup call also passes a retention-close callback
                            // that goes to checkAndShowRewardedVideoAfterRetention. necessarily ==
                            // 1 ends the flow and any other value continues.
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
                    }, true, true, { config ->
                        // 挽留弹窗关闭检查是否需要显示奖励视频弹窗
                        checkAndShowRewardedVideoAfterRetention(config)
                    })
                }
            }
        }
        
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }
    
    /**
     * 挽留弹窗关闭后检查是否需要显示奖励视频弹窗
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        // Called when the retention popup closes. The isOppoChannel branch and the general check
        // at the end both continue unless config.necessarily is 1. A free template continues
        // whatever the config says.
        LogUtils.d(TAG, "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d(TAG, "config: $config")
        LogUtils.d(TAG, "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        
        // OPPO 渠道不显示奖励视频弹窗
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            if (config != null && config.necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }
        // 免费模板直接进入制作流程，不显示激励视频弹窗
        if (templateDetail?.isFree() == true) {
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
        
        val viewType = PayPopManager.getInstance().getViewType()
        LogUtils.d(TAG, "viewType: $viewType")
        if (viewType == 0) {
            LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (config != null && config.necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }
        
        // 不显示激励视频弹窗，按硬卡配置判断
        LogUtils.d(TAG, "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")
        if (config != null && config.necessarily == 1) {
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
        
        LogUtils.d(TAG, "=== 挽留弹窗关闭检查结束 ===")
    }


    
    /**
     * 继续制作流程
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d("TemplateDetailVestActivity", "=== 继续制作流程 ===")
        
        // 取消支付弹窗的延迟任务
        LogUtils.d("TemplateDetailVestActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        // Pending PayPopTriggerManager tasks are cancelled first, so a delayed popup scheduled by
        // the checks above does not fire after the flow has moved on.
        PayPopTriggerManager.cancelPendingTasks()
        
        // 1. 检查积分消耗（最优先）
        if (templateDetail != null) {
            // Points come first: any template with points above 0 (for example 20) goes through
            // checkUserPointsAndProceed. Once the balance is enough, that method rejoins the same
            // routing through proceedWithCreation.
            val points = templateDetail?.points ?: 0L
            if (points > 0L) {
                LogUtils.d("TemplateDetailVestActivity", "模板需要积分: ${points}，检查用户积分")
                checkUserPointsAndProceed(points)
                return
            }
            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
        }
        
        // 2. 检查模板类型：玩法模板（玩法模板）直接显示拍摄照片弹窗
        if (templateDetail?.type==3L){
            // Type 3 templates never use library faces and always ask for a new photo.
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，直接显示照片选择弹窗")
            openCameraDialog()
            return
        }
        
        // 3. 双人脸模板逻辑
        if ((templateDetail?.faceNum ?: 0L)>1L) {
            // 双人脸模板是否左右人脸全部上传
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                // Dual mode needs both slot ids to be non-empty; temp_ placeholder ids also count.
                // If either is empty the photo dialog collects another image.
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        } else {
            // 4. 单人脸模板逻辑
            if (selectedFaceId.isNotEmpty()) {
                // Single mode navigates only when a library face is chosen; otherwise the photo
                // dialog collects a new image.
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：已选择人脸，直接跳转到制作界面")
            navigateToCreationProgressWithFace()
        } else {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：未选择人脸，显示照片选择弹窗")
            openCameraDialog()
            }
        }
    }
    
    /**
     * 检查用户积分并处理制作流程
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val currentPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailVestActivity", "从缓存获取用户积分: $currentPoints")
            
            if (currentPoints >= requiredPoints.toInt()) {
                LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 跳转到积分购买界面
                    val intent = Intent(this, MFCPointsBuyActivity::class.java)
                    // The balance is passed to MFCPointsBuyActivity, and no result is awaited, so
                    // after buying the user has to tap start again.
                    intent.putExtra("points", currentPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本下显示提示
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d("TemplateDetailVestActivity", "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            
            // 异步获取用户信息
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                    // All UI work is wrapped in runOnUiThread, so the dialog, the toast and
                    // navigation run on the main thread whichever thread delivers the callback.
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        LogUtils.d("TemplateDetailVestActivity", "获取用户信息成功")
                        
                        val currentPoints = userInfoManager.getPoints()
                        LogUtils.d("TemplateDetailVestActivity", "获取到用户积分: $currentPoints")
                        
                        if (currentPoints >= requiredPoints) {
                            LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                            proceedWithCreation()
                        } else {
                            LogUtils.d("TemplateDetailVestActivity", "积分不足")
                            // 检查是否为免费版本
                            if (!Const.isFree) {
                                // 跳转到积分购买界面
                                val intent = Intent(this@TemplateDetailVestActivity, MFCPointsBuyActivity::class.java)
                                intent.putExtra("points", currentPoints)
                                startActivity(intent)
                                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                            } else {
                                // 免费版本下显示提示
                                ToastUtil.show(this@TemplateDetailVestActivity, "免费版本暂不支持积分功能")
                                LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                            }
                        }
                    }
                }
                
                override fun onError(code: Int, error: String) {
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        LogUtils.e("TemplateDetailVestActivity", "获取用户信息失败: $error")
                        ToastUtil.show(this@TemplateDetailVestActivity, "获取用户信息失败，请重试")
                    }
                }
            })
        }
    }
    
    /**
     * 继续制作操作
     */
    internal fun proceedWithCreation() {
        // 检查模板类型：玩法模板（玩法模板）直接显示拍摄照片弹窗
        if (templateDetail?.type==3L){
            // Same routing as steps 2 to 4 of proceedWithCreationFlow without the points check, so
            // calling it after a passed points check does not loop back into that check.
            openCameraDialog()
            return
        }
        
        // 双人脸模板逻辑
        if ((templateDetail?.faceNum ?: 0L)>1L) {
            // 双人脸模板是否左右人脸全部上传
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        } else {
            // 单人脸模板逻辑
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        }
    }
    /**
     * Replaces any open PhotoSelectionDialog with a new one in STYLE_VEST; every template type
     * maps to the same style. It routes the dialog's four callbacks: take photo and pick from
     * album each log an analytics event and run the permission-checked action, and the two
     * explicit permission requests resume the same actions once granted.
     */
    internal fun openCameraDialog() {
        LogUtils.d("TemplateDetailVestActivity", "=== 打开照片选择弹窗 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${templateDetail?.type}")
        
        // 关闭之前的弹窗（如果有的话）
        photoSelectionDialog?.dismiss()
        
        // 根据模板类型选择弹窗样式（各类型目前都使用样式3）
        val dialogStyle = when (templateDetail?.type) {
            1L -> PhotoSelectionDialog.STYLE_VEST
            2L -> PhotoSelectionDialog.STYLE_VEST
            else -> PhotoSelectionDialog.STYLE_VEST
        }
        
        LogUtils.d("TemplateDetailVestActivity", "弹窗样式: $dialogStyle")
        
        // 创建并显示新的弹窗
        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle)
        
        // 设置回调
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择拍照，开始拍照")
                // 统计拍照选择
                UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "camera", templateId)
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择开始制作，打开相册")
                // 统计相册选择
                UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "album", templateId)
                handleStartCreate()
            }
            
            override fun onRequestCameraPermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求相机权限")
                // The named callback classes hold the activity and call back into handleTakePhoto
                // or handleStartCreateWithPermission only when every requested permission is
                // granted.
                permissionManager.requestCameraPermission(this@TemplateDetailVestActivity, CameraPermissionCallback(this@TemplateDetailVestActivity))
            }
            
            override fun onRequestStoragePermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求存储权限")
                permissionManager.requestStoragePermission(this@TemplateDetailVestActivity, StoragePermissionCallback(this@TemplateDetailVestActivity))
            }
        })
        
        // 显示弹窗
        photoSelectionDialog?.show()
    }
    
    /**
     * 相机权限回调类
     */
    private class CameraPermissionCallback(private val activity: TemplateDetailVestActivity) : OnPermissionCallback {
        /**
         * A partial grant (allGranted false) does nothing. A denial shows a toast, whose text
         * differs when the system will not ask again.
         */
        override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
            if (allGranted) {
                LogUtils.d("TemplateDetailVestActivity", "相机权限获取成功，开始拍照")
                activity.handleTakePhoto()
            }
        }
        
        override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
            if (doNotAskAgain) {
                LogUtils.e("TemplateDetailVestActivity", "相机权限被拒绝且不再询问")
                ToastUtil.show(activity, "相机权限被拒绝，请在设置中手动开启")
            } else {
                LogUtils.e("TemplateDetailVestActivity", "相机权限被拒绝")
                ToastUtil.show(activity, "需要相机权限才能拍照")
            }
        }
    }
    
    /**
     * 存储权限回调类
     */
    private class StoragePermissionCallback(private val activity: TemplateDetailVestActivity) : OnPermissionCallback {
        /**
         * Mirrors the camera callback for storage: a full grant opens the gallery directly, a
         * partial grant does nothing, and a denial shows a toast.
         */
        override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                            if (allGranted) {
                LogUtils.d("TemplateDetailVestActivity", "存儲權限獲取成功，開始選擇圖片")
                activity.handleStartCreateWithPermission()
            }
        }
        
        override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
            if (doNotAskAgain) {
                LogUtils.e("TemplateDetailVestActivity", "存儲權限被拒絕且不再詢問")
                ToastUtil.show(activity, "存儲權限被拒絕，請在設置中手動開啟")
            } else {
                LogUtils.e("TemplateDetailVestActivity", "存儲權限被拒絕")
                ToastUtil.show(activity, "需要存儲權限才能選擇圖片")
            }
        }
    }
    
    /**
     * 处理开始制作操作
     */
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理相册选择 ===")
        
        // 检查权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有存储权限，请求权限")
            // 使用hjq权限框架请求存储权限
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    if (allGranted) {
                        handleStartCreateWithPermission()
                    }
                }
                
                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有存储权限，直接打开相册")
            handleStartCreateWithPermission()
        }
        LogUtils.d("TemplateDetailVestActivity", "=== 处理相册选择流程结束 ===")
    }
    
    /**
     * 在有权限的情况下处理开始制作操作
     */
    private fun handleStartCreateWithPermission() {
        // Launches the picker intent from XPermissionManager.openGallery with REQUEST_PICK_IMAGE;
        // the picked image comes back in onActivityResult. Any exception while launching becomes a
        // toast.
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行相册选择")
            // 使用权限管理器打开相册
            val intent = permissionManager.openGallery(this)
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            LogUtils.d("TemplateDetailVestActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }
    
    /**
     * 处理拍照操作
     */
    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有相机权限，请求权限")
            // 使用hjq权限框架请求相机权限
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    if (allGranted) {
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
                
                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        LogUtils.d("TemplateDetailVestActivity", "=== 处理拍照流程结束 ===")
    }
    
    /**
     * 在相机权限已授予的情况下处理拍照操作
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailVestActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            
            // isHarmonyOS2 chooses the launcher; the isHarmonyOS result is only logged.
            val isHarmony2 = XPermissionManager.isHarmonyOS2()
            val isHarmony = XPermissionManager.isHarmonyOS()
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: $isHarmony, 鸿蒙2.0: $isHarmony2")
            
            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            // currentPhotoFile is created before the camera starts, because onActivityResult reads
            // the photo from this file and not from the returned intent. An exception while
            // creating it ends in the catch with a toast.
            LogUtils.d("TemplateDetailVestActivity", "照片文件: ${currentPhotoFile?.absolutePath}")
            
            if (isHarmony2) {
                // 鸿蒙2.0专用拍照方式
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准方式
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailVestActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 鸿蒙2.0拍照：优先使用系统相机，失败时改用第三方相机
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用鸿蒙2.0专用拍照方法")
            // currentPhotoFile!! relies on handleTakePhotoWithPermission having just set it; a
            // null there throws into the catch and shows a toast.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动成功")
                return
            }
            LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
            // Fallback: a plain IMAGE_CAPTURE intent with a FileProvider uri under the
            // "<package>.fileprovider" authority, which has to match the provider declared in the
            // manifest. Read and write grants let the camera app write into the file.
            val fallbackIntent = Intent("android.media.action.IMAGE_CAPTURE")
            fallbackIntent.putExtra("output", FileProvider.getUriForFile(this, "$packageName.fileprovider", currentPhotoFile!!))
            fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fallbackIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(fallbackIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0第三方相机启动成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    
    /**
     * 处理标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // A null intent from openCamera means no camera could be launched. Unlike the
            // isHarmonyOS2 path there is no fallback, only a toast.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理从相册选择图片
     */
    private fun handlePickFromGallery() {
        // Same gallery launch as handleStartCreateWithPermission, but every denial shows a toast;
        // showNoFaceDetectedDialog's main action calls it.
        LogUtils.d(TAG, "打开相册")
        
        // 先检查存储权限
        if (permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "存储权限已获取，直接打开相册")
            try {
                val intent = permissionManager.openGallery(this)
                startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开相册失败: ${e.message}")
                ToastUtil.show(this, "打开相册失败")
            }
        } else {
            // 请求存储权限
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        try {
                            val intent = permissionManager.openGallery(this@TemplateDetailVestActivity)
                            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "打开相册失败: ${e.message}")
                            ToastUtil.show(this@TemplateDetailVestActivity, "打开相册失败")
                        }
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "需要存储权限才能选择图片")
                }
            })
        }
    }
    
    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are handled in order: the photo-selection result, then any dual-face result,
        // then camera and gallery by request code. Non-OK results only log.
        super.onActivityResult(requestCode, resultCode, data)

        LogUtils.d(TAG, "=== onActivityResult ===")
        LogUtils.d(TAG, "requestCode: $requestCode")
        LogUtils.d(TAG, "resultCode: $resultCode")
        LogUtils.d(TAG, "data: $data")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // 处理PhotoSelectionActivity返回的换脸结果 - 优先处理
        if (requestCode == REQUEST_PHOTO_SELECTION && resultCode == Activity.RESULT_OK && data != null) {
            // The photo-selection result is handled first and returns, so it never reaches the
            // camera and gallery branches; the is_dual_face_mode extra picks the handler.
            LogUtils.d(TAG, "=== 收到PhotoSelectionActivity返回结果 ===")

            // 检查是否是双人脸模式的结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d(TAG, "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d(TAG, "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
            }
            return
        }

        // 处理双人脸模式的返回结果（其他情况）
        if (resultCode == Activity.RESULT_OK && data?.getBooleanExtra("is_dual_face_mode", false) == true) {
            // Any other OK result that carries is_dual_face_mode true is also treated as a
            // dual-face result, before the request code is looked at.
            LogUtils.d(TAG, "=== 处理双人脸模式返回结果 ===")
            handleDualFaceModeResult(data)
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    // Camera result: the photo is read from currentPhotoFile, because with
                    // EXTRA_OUTPUT the returned intent usually has no data.
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        val imagePath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $imagePath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        // OPPO X Find系统 - 图片验证
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // The photo must pass OPPOXFindImageValidator and then
                        // HarmonyOSImageProcessor; a failure at either step opens the validation
                        // dialog instead of going on to photo selection.
                        val imageValidationResult = OPPOXFindImageValidator.validateImageFile(this, imagePath)
                        if (!imageValidationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${imageValidationResult.message}")
                            showImageValidationErrorDialog(imageValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(imagePath)))
                        if (harmonyResult.success) {
                            // The processor may supply a compressed path and a final uri. Only the
                            // uri moves on, falling back to the original file uri; the path is
                            // only logged.
                            val finalImagePath = harmonyResult.compressedPath ?: imagePath
                            val finalImageUri = harmonyResult.finalUri ?: Uri.fromFile(File(imagePath))
                            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                            LogUtils.d(TAG, "最终图片路径: $finalImagePath")
                            LogUtils.d(TAG, "最终图片URI: $finalImageUri")
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                        }
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                        if (currentPhotoFile != null) {
                            LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        
                        // 鸿蒙2.0系统特殊处理
                        if (XPermissionManager.isHarmonyOS2()) {
                            // When the file is missing, only isHarmonyOS2 devices get a search for
                            // a recent JPEG_ photo; other devices get a toast.
                            LogUtils.d(TAG, "鸿蒙2.0系统，尝试查找照片文件")
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this, "拍照失败，照片文件不存在")
                        }
                    }
                }

                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    // Gallery result. The returned uri, not a file path, drives validation and
                    // navigation.
                    LogUtils.d(TAG, "=== 相册选择完成 ===")

                    // 获取选择的图片URI
                    val imageUri = data?.data
                    if (imageUri != null) {
                        // 根据系统类型获取图片路径
                        val imagePath = if (SystemDetectionUtils.isMIUI()) {
                            // MIUI系统：复制图片到私有目录，获取应用私有路径
                            LogUtils.d(TAG, "检测到MIUI系统，复制图片到私有目录")
                            // isMIUI devices get a copy of the image in app storage, and other
                            // devices get a path resolved from the uri. Either way imagePath is
                            // only logged; validation and navigation use imageUri.
                            ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                        } else {
                            // 其他系统：使用传统方法获取路径
                            permissionManager.getImagePath(this, imageUri)
                        }

                        LogUtils.d(TAG, "图片URI: $imageUri")
                        LogUtils.d(TAG, "图片路径: $imagePath")
                        LogUtils.d(TAG, "=== 相册选择完成结束 ===")

                        // OPPO X Find系统 - 图片验证
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // The gallery branch validates through the uri, while the camera branch
                        // validates through the file path.
                        val imageValidationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                        if (!imageValidationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${imageValidationResult.message}")
                            showImageValidationErrorDialog(imageValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                        if (harmonyResult.success) {
                            // A successful result may still carry no finalUri, in which case the
                            // picked uri itself is sent on.
                            val finalImageUri = harmonyResult.finalUri ?: imageUri
                            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                            if (harmonyResult.compressedPath != null) {
                                LogUtils.d(TAG, "使用压缩后的图片: ${harmonyResult.compressedPath}")
                            } else {
                                LogUtils.d(TAG, "使用原始图片")
                            }
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.e(TAG, "图片验证失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                        }
                    } else {
                        LogUtils.w(TAG, "相册选择失败，图片URI为空")
                        ToastUtil.show(this, "相册选择失败，请重试")
                    }
                }
            }
        } else {
            when (resultCode) {
                // RESULT_CANCELED from a closed camera or picker changes no state;
                // currentPhotoFile keeps pointing at the created, possibly empty, file.
                RESULT_CANCELED -> {
                    LogUtils.d(TAG, "用户取消了操作")
                }
                else -> {
                    LogUtils.w(TAG, "操作失败，resultCode: $resultCode")
                }
            }
        }
    }

    /**
     * 解析上传接口返回的图片URL，失败时返回空字符串
     */
    private fun parseImageUrl(response: String): String {
        try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            val jsonObject = JSONObject(response)
            // A missing code reads as -1, so a body without a code is rejected even when its data
            // looks valid.
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")

            if (code != 0 && code != 200) {
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                return ""
            }

            LogUtils.d(TAG, "服务器返回成功，code: $code")
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d(TAG, "提取到有效的图片URL: $data")
                return data
            }
            LogUtils.e(TAG, "成功响应但data字段无效: $data")
            return ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            // 响应不是JSON时，检查其本身是否为URL
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return response
            }
            LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
            return ""
        }
    }

    /**
     * 排除含错误码或违规提示的内容，并要求以 http、https 或 file 协议开头
     */
    private fun isValidImageUrl(url: String): Boolean {
        return !url.contains("1008007004") &&
            !url.contains("1008007001") &&
            !url.contains("违规") &&
            (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
    }

    /**
     * Uploads nothing itself; it works from a url that already exists. It sets isJustAddedNewFace,
     * waits 1000 ms, reloads faceList, waits another 500 ms and then looks the url up in faceList,
     * so the fill happens about 1.5 s plus request time later. A left or right side fills that
     * slot through fillNewFaceToSelectedSide; any other side, such as "single", rebuilds the
     * FaceGalleryAdapter and selects the found face. The flag is reset whether or not the url is
     * found.
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        LogUtils.d(TAG, "=== 开始处理新人脸填充 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "选中边: $selectedSide")

        // 设置标志位，标记刚刚添加了新人脸
        isJustAddedNewFace = true
        LogUtils.d(TAG, "设置标志位: isJustAddedNewFace=true")

        // 延迟后刷新人脸库并自动处理填充切换
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d(TAG, "延迟结束，开始刷新人脸库并处理填充切换")
            loadFaceLibraryWithCallback {
                LogUtils.d(TAG, "人脸库刷新完成回调")

                // 延迟执行
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d(TAG, "延迟结束，开始查找新添加的人脸")

                    // 在人脸库中查找刚添加的图片
                    val newFaceData = faceList.find { it.url == imageUrl }
                    // The lookup uses exact url equality, so the library must return the same
                    // string the selection page gave back; otherwise only the else branch's
                    // logging runs.
                    if (newFaceData != null) {
                        LogUtils.d(TAG, "成功找到新添加的人脸，自动填充对应边")
                        LogUtils.d(TAG, "图片索引: ${faceList.indexOf(newFaceData)}")
                        LogUtils.d(TAG, "图片URL: ${newFaceData.url}")
                        LogUtils.d(TAG, "模板ID: ${templateDetail?.id}")
                        // 根据之前点击的哪一边自动应用对应的人脸
                        if (selectedSide == "left") {
                            LogUtils.i("fillOnly", "查看哪里的问题")
                            // 左边点击，只填充左边
                            fillNewFaceToSelectedSide(imageUrl, "left")
                            LogUtils.d(TAG, "已自动填充新人脸到左边")
                        } else if (selectedSide == "right") {
                            LogUtils.i("swapAndFillReverse", "查看哪里的问题")

                            // 右边点击，只填充右边
                            fillNewFaceToSelectedSide(imageUrl, "right")
                            LogUtils.d(TAG, "已自动填充新人脸到右边")

                        } else {
                            setupFaceGalleryRecyclerView()
                            onFaceSelected(newFaceData)
                        }

                        // 重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "人脸自动填充完成，重置标志位")
                    } else {
                        LogUtils.e(TAG, "未找到新添加的人脸，无法自动填充")
                        LogUtils.e(TAG, "图片URL: $imageUrl")
                        LogUtils.e(TAG, "人脸库大小: ${faceList.size}")

                        // 重置标志位，避免影响后续操作
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "重置标志位，避免后续操作受影响")

                        // 添加更详细的调试信息
                        LogUtils.d(TAG, "当前人脸库中的所有图片:")
                        faceList.forEachIndexed { index, face ->
                            LogUtils.d(TAG, "  [$index] ${face.url}")
                        }

                        // 查找相似的图片
                        val similarFace = faceList.find { it.url?.contains(imageUrl.substringAfterLast("/")) == true }
                        if (similarFace != null) {
                            LogUtils.w(TAG, "找到相似的图片: ${similarFace.url}")
                        } else {
                            LogUtils.w(TAG, "未找到相似的图片，可能接口返回数据有问题")
                        }
                    }
                }, 500) // 再延迟500ms
            }
        }, 1000) // 延迟1秒
    }

    /**
     * 加载人脸库列表并执行回调
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Same replace-on-success as loadFaceLibrary, but no view is rebuilt. onComplete runs on
        // both success and error, so the chained delays in addImageToFaceLibraryAndFill always go
        // on.
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库刷新成功，数量: ${faceList.size}")
                
                // 执行完成回调
                onComplete()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                
                // 即使失败也要执行回调，避免界面卡住
                onComplete()
            }
        })
    }

    /**
     * 处理上传完成后的逻辑判断
     * @param imageUrl 上传图片的URL
     * @param selectedSide 当前选中的格子
     */
    internal fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        // Entry point for module code outside this class. It fills the given side, then
        // autoSelectFirstFaceInGallery writes faceList[0] into whichever side the selectedSide
        // field names, and finally a switch to the other side is scheduled with up to 3 tries. The
        // not-found branch differs only in that fillNewFaceToSelectedSide falls back to a temp_
        // id.
        LogUtils.d("TemplateDetailVestActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 直接在本地查找新添加的人脸
        val newFace = faceList.find { it.url == imageUrl }
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")

            // 填充到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            // 自动选中画廊中的第一个人脸
            autoSelectFirstFaceInGallery()

            // 自动切换到另一个格子
            val nextSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "自动切换到另一个格子: $nextSide")
            // 最多尝试3次
            scheduleSideSwitch(nextSide, maxAttempts = 3)
            
            LogUtils.d("TemplateDetailVestActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据，使用备用方案")
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }
            val nextSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "备用方案：自动切换到另一个格子: $nextSide")
            scheduleSideSwitch(nextSide, maxAttempts = 3)
            LogUtils.d("TemplateDetailVestActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中的格子
     * @param imageUrl 新人脸图片URL
     * @param selectedSide 当前选中的格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        // Looks the url up in faceList: a match gives the real id and no match gives
        // "temp_<millis>". In both cases the large and small avatars load the image and the "+"
        // text is hidden. A side other than left or right changes nothing but still refreshes the
        // button.
        LogUtils.d("TemplateDetailVestActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 直接从人脸库列表中找到新添加的人脸
        val newFace = faceList.find { face ->
            face.url == imageUrl
        }
        
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")
            
            if (selectedSide == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                
                // 更新左侧头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                
                binding.textView1.visibility = android.view.View.GONE
                binding.ivMaleAvatarSmall.visibility = android.view.View.VISIBLE
                
                // 更新小头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                
                // 更新右侧头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                
                binding.textView2.visibility = android.view.View.GONE
                binding.ivFemaleAvatarSmall.visibility = android.view.View.VISIBLE
                
                // 更新小头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailVestActivity", "人脸库列表内容:")
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailVestActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            // 备用方案：直接使用图片URL填充
            LogUtils.d("TemplateDetailVestActivity", "尝试使用图片URL直接填充作为备用方案")
            if (selectedSide == "left") {
                // A temp_ id is non-empty, so the slot counts as filled for
                // updateStartButtonState; performNavigateToCreationProgressWithFace keeps only ids
                // that parse as Long.
                leftFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                leftFaceUrl = imageUrl
                
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                binding.textView1.visibility = android.view.View.GONE
                binding.ivMaleAvatarSmall.visibility = android.view.View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                rightFaceUrl = imageUrl
                
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                binding.textView2.visibility = android.view.View.GONE
                binding.ivFemaleAvatarSmall.visibility = android.view.View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        }
    }

    /**
     * 鸿蒙2.0专用：处理照片文件查找
     */
    private fun handleHarmony2PhotoSearch() {
        // Searches for a photo with the JPEG_ prefix through HarmonyOSCompatUtils and adopts it as
        // currentPhotoFile. It checks the file with OPPOImageValidationUtils and OPPOErrorHandler,
        // a different validator and dialog than the normal camera branch, then processes and
        // navigates like that branch.
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始鸿蒙2.0照片文件查找")
            
            // 鸿蒙2.0专用查找
            val photoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
            if (photoFile != null) {
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0找到照片文件，继续处理")
                
                // 更新当前照片文件引用
                currentPhotoFile = photoFile
                
                // 继续原有的处理流程
                LogUtils.d("TemplateDetailVestActivity", "=== 鸿蒙2.0照片文件处理 ===")
                
                // OPPO图片验证
                val validationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, photoFile.absolutePath)
                if (!validationResult.isValid) {
                    LogUtils.e("TemplateDetailVestActivity", "OPPO图片验证失败: ${validationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, validationResult.message)
                    return
                }
                
                // 鸿蒙2.0图片处理
                val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(photoFile))
                if (harmonyResult.success) {
                    LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                    navigateToPhotoSelection(harmonyResult.finalUri ?: Uri.fromFile(photoFile))
                } else {
                    LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
                }
                
            } else {
                LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0未找到照片文件")
                ToastUtil.show(this, "未找到照片文件，请重试拍照")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }

    /**
     * 跳转到照片选择页面
     */
    private fun navigateToPhotoSelection(imageUri: android.net.Uri) {
        // Sends the image and the template facts to MFCPhotoSelectionActivity and waits for its
        // result. For faceNum above 1 it also sends the current side and both slot ids, and the
        // side comes back as current_selected_side in handleDualFaceModeResult.
        LogUtils.d("TemplateDetailVestActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")

        // 优化模板类型判断：使用多重判断逻辑
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")

        // 获取视频URL（如果是视频模板）
        val videoUrl = if (optimizedTemplateType == TYPE_VIDEO) {
            // A video url is sent only when the type field maps to TYPE_VIDEO (server type 2); the
            // url-based video detection used for the preview does not affect this.
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }

        LogUtils.d("TemplateDetailVestActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")

        val intent = Intent(this, MFCPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化的模板类型
            putExtra("face_num", templateDetail?.faceNum ?: 0L) // 添加人脸数量参数
            // 模板封面、制作时间、积分和免费标识
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            putExtra("template_points", templateDetail?.points ?: 0L)
            putExtra("is_free_template", templateDetail?.isFree() ?: false)
            // 视频模板的videoUrl
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            // 双人脸模式标识
            val faceNum = templateDetail?.faceNum
            if (faceNum != null && faceNum > 1L) {
                putExtra("is_dual_face_mode", true)
                putExtra("current_selected_side", selectedSide)
                putExtra("left_face_id", leftFaceId)
                putExtra("right_face_id", rightFaceId)
            }
        }
        // The result comes back under REQUEST_PHOTO_SELECTION and is handled first in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_PHOTO_SELECTION)
    }

    // 处理单人脸模式的返回结果
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d("TemplateDetailVestActivity", "=== 处理单人脸模式返回结果 ===")
        val imagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailVestActivity", "选择的图片路径: $imagePath")
        LogUtils.d("TemplateDetailVestActivity", "人脸URL: $faceUrl")
        
        // Only face_url matters here; selected_image_path is just logged. Passing "single" makes
        // addImageToFaceLibraryAndFill take its branch that rebuilds the gallery and selects the
        // face.
        if (faceUrl.isNotEmpty()) {
            // 单人脸模式的处理逻辑
            LogUtils.d("TemplateDetailVestActivity", "单人脸模式：设置标志位")
            isJustAddedNewFace = true
            
            // 添加到人脸库并刷新，单人脸模式不需要格子选择
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailVestActivity", "单人脸模式返回结果数据不完整")
        }
    }

    // ================= 处理双人脸模式返回结果 =================

    /**
     * 处理双人脸模式返回的结果
     *
     * @param data 返回的Intent数据
     */
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val selectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailVestActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailVestActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailVestActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "人脸URL: $faceUrl")

        // Both face_url and current_selected_side are required. The side returned in the result,
        // not the selectedSide field, decides which slot is filled.
        if (faceUrl.isNotEmpty() && selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailVestActivity", "设置前的isJustAddedNewFace: ${isJustAddedNewFace}")
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailVestActivity", "设置后的isJustAddedNewFace: ${isJustAddedNewFace}")
            LogUtils.d("TemplateDetailVestActivity", "=== 标志位设置完成 ===")

            // 调用现有的添加图片到人脸库方法
            addImageToFaceLibraryAndFill(faceUrl, selectedSide)
        } else {
            LogUtils.e("TemplateDetailVestActivity", "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d("TemplateDetailVestActivity", "显示图片验证失败的错误对话框")

        // 根据消息内容判断错误类型
        val errorType = when {
            // Only a message containing the too-small-dimensions text gets IMAGE_TOO_SMALL, with
            // gallery and camera retry buttons. Every other message, including the listed size
            // ones, becomes IMAGE_VALIDATION_ERROR, which shows the message itself and whose
            // secondary action reopens the photo dialog.
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小错误
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击关闭按钮")
                }

                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户选择相册选择")
                    // 重新尝试相册选择
                    handleStartCreate()
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户选择去拍照")
                    // 重新尝试拍照
                    handleTakePhoto()
                }
            })
        } else {
            // 其他图片验证错误，显示具体消息
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击关闭按钮")
                }

                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击确认按钮")
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击重试按钮")
                    // 重新尝试相机拍照
                    openCameraDialog()
                }
            })
        }
    }

    /**
     * 显示未检测到人脸的错误对话框
     */
    private fun showNoFaceDetectedDialog() {
        // The main action opens the gallery through handlePickFromGallery, the secondary action
        // opens the camera, and close does nothing.
        ErrorDialog.show(this, ErrorDialog.ErrorType.NO_FACE_DETECTED, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                // 关闭按钮点击事件
            }

            override fun onMainActionClick() {
                // 相册选择按钮点击事件
                handlePickFromGallery()
            }

            override fun onSecondaryActionClick() {
                // 去拍照按钮点击事件
                handleTakePhoto()
            }
        })
    }

    // ================= 制作前置检测方法 =================

    /**
     * 直接跳转到制作界面（静默检测，使用选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        LogUtils.d("TemplateDetailVestActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailVestActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailVestActivity", "右边人脸ID: $rightFaceId")

        // 执行预检测
        preCheckManager.startPreCheck(
            "",
            0,
            object : CreationPreCheckManager.PreCheckCallback {
                // The pre-check runs with an empty path and 0. Storage-full and network errors
                // stop with a toast; too-small-image and no-face errors still navigate; other
                // error types are dropped silently, which leaves the user on this screen.
                override fun onPreCheckSuccess() {
                    // 检测通过，直接跳转
                    performNavigateToCreationProgressWithFace()
                }

                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("TemplateDetailVestActivity", "检测失败: $errorType, $message")
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            // 存储空间不足
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            // 网络错误 - 使用Toast
                            showNetworkErrorDialog()
                        }
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            // 仅提示但不阻止制作 - 直接跳转
                            performNavigateToCreationProgressWithFace()
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 仅提示但不阻止制作 - 直接跳转
                            performNavigateToCreationProgressWithFace()
                        }
                        else -> {
                            // 静默处理其他错误
                        }
                    }
                }
            }
        )
    }

    /**
     * 执行跳转到制作进度页面（使用选中的人脸）
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防重复跳转：如果已经在跳转到制作中界面，忽略重复请求
        if (isNavigatingToCreationProgress) {
            // isNavigatingToCreationProgress blocks a second launch until onResume clears it, so a
            // double tap or two pre-check callbacks open the creation page only once.
            LogUtils.w("TemplateDetailVestActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        isNavigatingToCreationProgress = true

        // 核心联动逻辑：使用模板详情中的 faceNum
        val actualFaceNum = templateDetail?.faceNum ?: 0L
        var imgIds = ArrayList<Long>()

        // Dual mode collects the slot ids that parse as Long, left then right; for example left
        // "12" and right "temp_…" give [12]. Single mode gives [selectedFaceId] or an empty list.
        if (actualFaceNum > 1) {
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d("TemplateDetailVestActivity", "双人脸模式，imgIds: $imgIds")
        } else {
            // 单人脸模式：使用选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailVestActivity", "单人脸模式，imgIds: $imgIds")
        }

        // 优化模板类型传递
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")

        // 确定最终使用的图片URL（使用选中的人脸URL）
        val processingImageUrl = if (actualFaceNum > 1) {
            // 双人脸模式：使用左边人脸
            when {
                // In dual mode processing_image_url prefers the left url, then the right, then the
                // single selection; the full pair is sent only as img_ids.
                leftFaceUrl.isNotEmpty() -> leftFaceUrl
                rightFaceUrl.isNotEmpty() -> rightFaceUrl
                else -> selectedFaceUrl
            }
        } else {
            // 单人脸模式：使用选中的人脸
            selectedFaceUrl
        }

        LogUtils.d("TemplateDetailVestActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: $actualFaceNum")
        LogUtils.d("TemplateDetailVestActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "最终使用的图片URL: $processingImageUrl")
        LogUtils.d("TemplateDetailVestActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailVestActivity", "=== 制作参数准备结束 ===")

        // 处理视频URL（对于视频类型）
        var videoUrl = ""

        // As in navigateToPhotoSelection, only server type 2 sends a template video url.
        if (optimizedTemplateType == TYPE_VIDEO) {
            // 视频类型：使用findBestVideoUrl方法获取真正的视频地址
            videoUrl = findBestVideoUrl(templateDetail)
        }
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $optimizedTemplateType, 视频URL: $videoUrl")

        // 创建Intent并传递数据
        val intent = Intent(this, MFCCreationProgressVestActivity::class.java).apply {
            // is_using_face_library is always true on this path. face_id is sent even in dual
            // mode, where it holds the last single selection or "".
            putExtra("processing_image_url", processingImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            putExtra("is_using_face_library", true)
            putExtra("face_num", actualFaceNum)
            putExtra("face_id", selectedFaceId)
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            putExtra("img_ids", imgIds.toLongArray())

            // 传递模板封面、视频、时间等信息
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            // Missing timing and points values are sent as 0L, and a missing detail counts as not
            // free.
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)

            // 💎 传递钻石相关参数给制作页面
            val pointsValue = templateDetail?.points ?: 0L
            putExtra("template_points", pointsValue)
            putExtra("is_free_template", templateDetail?.isFree() ?: false)
        }

        startActivity(intent)
    }

    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        LogUtils.d("TemplateDetailVestActivity", "显示存储空间不足的错误对话框")
        ToastUtil.show(this@TemplateDetailVestActivity, "存储空间不足，请清理后再试")
    }

    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d("TemplateDetailVestActivity", "显示网络错误对话框")
        ToastUtil.show(this@TemplateDetailVestActivity, "网络连接失败，请检查网络")
    }

    /**
     * 优化模板类型传递
     *
     * @return 优化后的模板类型
     */
    private fun getOptimizedTemplateType(): Int {
        // Gives the same result as the mapping in loadTemplateDetail: type 1 with moduleType 2 is
        // multi-image, type 2 is video, and everything else, type 3 included, is single image;
        // type 3 is only logged separately. With no detail it returns the templateType field.
        return templateDetail?.let { detail ->
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射 ===")
            LogUtils.d("TemplateDetailVestActivity", "原始type: ${detail.type}")
            LogUtils.d("TemplateDetailVestActivity", "原始moduleType: ${detail.moduleType}")

            val optimizedType = when (detail.type) {
                1L -> when (detail.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 模板类型 -> 单图模式")
                        TYPE_SINGLE_IMAGE  // 单图模式
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 合集类型 -> 多图模式")
                        TYPE_MULTI_IMAGE  // 多图模式
                    }
                    else -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        TYPE_SINGLE_IMAGE  // 默认为单图模式
                    }
                }
                2L -> {
                    LogUtils.d("TemplateDetailVestActivity", "视频类型 -> 视频模式")
                    TYPE_VIDEO  // 视频模式
                }
                3L -> {
                    LogUtils.d("TemplateDetailVestActivity", "玩法类型 -> 玩法模式")
                    TYPE_SINGLE_IMAGE  // 玩法模式
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知类型 -> 默认单图模式")
                    TYPE_SINGLE_IMAGE  // 默认为单图模式
                }
            }

            LogUtils.d("TemplateDetailVestActivity", "优化后的类型: $optimizedType")
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射结束 ===")

            optimizedType
        } ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，使用原始templateType: $templateType")
            templateType // 如果templateDetail为空，使用原始值
        }
    }

    // ================= 工具方法 =================
    /**
     * 判断URL是否为视频地址
     * @param url 需要判断的URL
     * @return Boolean true表示是视频地址，false表示不是
     */
    private fun isVideoUrl(url: String): Boolean {
        // Case-insensitive substring test for five extensions, so "clip.MP4" matches and so does a
        // name with ".mov" anywhere in it.
        return url.contains(".mp4", ignoreCase = true) ||
            url.contains(".webm", ignoreCase = true) ||
            url.contains(".avi", ignoreCase = true) ||
            url.contains(".mov", ignoreCase = true) ||
            url.contains(".mkv", ignoreCase = true)
    }
    
    /**
     * 查找最佳的视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // Checks the main url first, then children in list order, and the first match wins.
        // Returns "" for a null template, when nothing matches, or on an exception.
        if (template == null) return ""
        try {
            // 首先检查主模块的URL
            val url = template.url
            if (url != null && isVideoUrl(url)) {
                LogUtils.d(TAG, "找到主视频URL: $url")
                return url
            }
            
            // 然后检查子模块的URL
            template.moduleList?.forEach { subModule ->
                val subUrl = subModule.url
                if (subUrl != null && isVideoUrl(subUrl)) {
                    LogUtils.d(TAG, "找到子模块视频URL: $subUrl")
                    return subUrl
                }
            }
            
            LogUtils.w(TAG, "未找到视频URL")
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
        }
        return ""
    }
    
    override fun onResume() {
        super.onResume()
        // The navigation guard is cleared first, so coming back from the creation page allows a
        // new start.
        LogUtils.d(TAG, "onResume - 恢复视频播放")
        
        // 重置导航标志，允许正常导航功能
        isNavigatingToCreationProgress = false
        
        // 检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            // 200 ms later, if the activity is still alive, PayPopTriggerManager may show a dialog
            // that was queued while a membership screen was open.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 视频类型特殊处理
        templateDetail?.let { template ->
            if (template.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                // Playback is resumed only for server type 2 with the player visible; this is
                // keyed on the type field, not on url detection. The layout is re-applied from the
                // saved video size.
                LogUtils.d(TAG, "检测到视频类型，恢复视频播放")
                resumeVideoPlayback()
                
                // 确保视频播放器布局正确
                restoreVideoPlayerLayout()
            }
        }
        
        // 检查是否双人脸模板，需要刷新人脸库数据
        templateDetail?.let { template ->
            if ((template.faceNum ?: 0L) > 1L) { // 双人脸模板
                // Dual-face templates reload the library on every resume. After a new face the
                // reload is delayed 1000 ms, and the flag is cleared right after the reload is
                // started.
                LogUtils.d(TAG, "双人脸模板，检查是否需要刷新人脸库")
                // 如果标志位被设置，说明刚添加了新人脸，需要延迟刷新人脸库
                if (isJustAddedNewFace) {
                    LogUtils.d(TAG, "刚添加了新人脸，延迟3秒后刷新人脸库")
                    LogUtils.d(TAG, "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                    
                    // 延迟刷新人脸库
                    Handler(Looper.getMainLooper()).postDelayed({
                        LogUtils.d(TAG, "延迟结束，开始刷新人脸库")
                        LogUtils.d(TAG, "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                        loadFaceLibrary()
                        // 刷新完成后重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "标志位已重置: $isJustAddedNewFace")
                    }, 1000) // 延迟1秒
                } else {
                    LogUtils.d(TAG, "刷新人脸库列表")
                    // 刷新人脸库列表
                    loadFaceLibrary()
                }
            }
        }
        
        LogUtils.d(TAG, "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "恢复选中状态: $selectedSide")
            // selectedSide is never empty, so this always re-selects a side and replays its short
            // scale animation, even when the picker is hidden.
            selectSide(selectedSide)
        }
        
        // 确保RecyclerView宽度正确
        adjustRecyclerViewWidth()
    }
    
    /**
     * Mirrors onResume: only a type 2 template with a visible player is paused.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d(TAG, "onPause - 暂停视频播放")
        
        // 视频类型特殊处理
        templateDetail?.let { template ->
            if (template.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d(TAG, "检测到视频类型，暂停视频播放")
                pauseVideoPlayback()
            }
        }
    }
    
    /**
     * Stops playback and dismisses the photo dialog after super.onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放视频播放器资源
        binding.videoPlayer.stopPlayback()
        
        // 清理照片选择弹窗
        photoSelectionDialog?.dismiss()
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        // A failed start rebuilds the whole video setup from templateDetail, which shows the
        // loading dialog again and resets the listeners.
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d(TAG, "尝试恢复视频播放")
                binding.videoPlayer.start()
                LogUtils.d(TAG, "视频播放已恢复")
            } else {
                LogUtils.d(TAG, "视频正在播放，无需恢复")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放失败: ${e.message}")
            
            // 如果恢复失败，尝试重新加载视频
            templateDetail?.let { setupVideoTemplate(it) }
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        // Pauses only a playing view; any exception is only logged.
        try {
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d(TAG, "暂停视频播放")
                binding.videoPlayer.pause()
            } else {
                LogUtils.d(TAG, "视频未在播放，无需暂停")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "暂停视频播放失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局到原始状态
     */
    private fun restoreVideoPlayerLayout() {
        // With a saved size it re-applies the aspect-based layout. Without one (never prepared) it
        // resets the height to MATCH_PARENT and the top margin to 0. The cast expects a
        // ConstraintLayout parent; any other parent throws into the catch.
        try {
            if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                LogUtils.d(TAG, "恢复视频播放器布局，尺寸: ${savedVideoWidth}x${savedVideoHeight}")
                
                // 重新应用优化的布局
                adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
            } else {
                // 如果没有保存的尺寸，恢复到默认的全屏布局
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                layoutParams.topMargin = 0
                binding.videoPlayer.layoutParams = layoutParams
                
                LogUtils.d(TAG, "视频播放器布局已恢复到默认状态")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        try {
            // 检查视频尺寸是否有效
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w(TAG, "视频尺寸无效，使用默认布局")
                return
            }
            
            // A ratio above 1.2 counts as landscape: height is min(screenWidth / ratio, 80% of
            // screen height), centered with a top margin. Example: a 1920x1080 video on a
            // 1080x2340 screen gives ratio 1.78, ideal 607, cap 1872, height 607 and top margin
            // (2340-607)/2 = 866. A 1080x1920 video (ratio 0.56) gets the full 2340 and margin 0.
            val aspectRatio = videoWidth.toFloat() / videoHeight
            LogUtils.d(TAG, "视频宽高比: $aspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            LogUtils.d(TAG, "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 计算目标高度
            val targetVideoHeight = if (aspectRatio > 1.2f) {
                // 横版视频，调整到合适位置
                LogUtils.d(TAG, "检测到横版视频，调整布局")
                // 为横版视频找到一个合适的显示高度
                val idealHeight = (screenWidth / aspectRatio).toInt()
                val maxHeight = (screenHeight * 0.8f).toInt() // 最多占屏幕高度的80%
                minOf(idealHeight, maxHeight)
            } else {
                // 竖版视频或近似正方形视频，使用全屏高度
                LogUtils.d(TAG, "检测到竖版视频，使用全屏高度")
                screenHeight
            }
            
            LogUtils.d(TAG, "目标视频播放器高度: $targetVideoHeight")
            
            // 安全地设置布局参数
            try {
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = targetVideoHeight
                
                // 横版视频时调整位置
                if (aspectRatio > 1.2f) {
                    // 计算上边距，让视频居中显示
                    val topMargin = (screenHeight - targetVideoHeight) / 2
                    layoutParams.topMargin = topMargin
                    LogUtils.d(TAG, "横版视频居中显示，上边距: $topMargin")
                } else {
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
     * 检查人脸库状态并设置显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        // Both dual checks lead to setupDualFaceMode and only the log differs. A faceNum of 0, 1
        // or null goes to setupSingleFaceMode.
        LogUtils.d(TAG, "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d(TAG, "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d(TAG, "当前人脸库数量: ${faceList.size}")
        
        // 如果是双人脸模板，无论人脸库是否为空，都设置为双人脸模式
        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            // 双人脸模板但人脸库为空，可能是数据同步问题，保持双人脸模式
            LogUtils.w(TAG, "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w(TAG, "保持双人脸模式，不切换到单人脸模式")
            setupDualFaceMode()
            return
        }
        
        // 设置显示模式
        if (templateDetail?.faceNum ?: 0L > 1L) {
            // 双人脸模板
            LogUtils.d(TAG, "双人脸模板，人脸库有数据，设置双人脸模式")
            setupDualFaceMode()
        } else {
            // 单人脸模板
            LogUtils.d(TAG, "单人脸模板，设置单人脸模式")
            setupSingleFaceMode()
        }
    }
    
    /**
     * 设置双人脸模式
     */
    private fun setupDualFaceMode() {
        LogUtils.d(TAG, "=== 设置双人脸模式 ===")
        
        // With a FaceAdapter already installed, the list is only refreshed. Otherwise
        // setupFaceGalleryRecyclerView installs a FaceGalleryAdapter. An empty list goes to
        // setupDualFaceModeEmpty, which installs a FaceAdapter.
        if (faceList.isNotEmpty()) {
            // 有人脸库，显示人脸画廊
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 只更新适配器，不重新创建RecyclerView
            val adapter = binding.rvFaceGallery.adapter
            // FaceAdapter.updateFaceList highlights its first item when nothing is highlighted,
            // but only inside the adapter; the slots and selectedFaceId are unchanged.
            if (adapter is FaceAdapter) {
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中人脸
                // 只有在刚添加了新人脸时才自动选中第一个人脸
                if (isJustAddedNewFace && templateDetail?.faceNum ?: 0L > 1L) {
                    LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 适配器尚未设置，初始化人脸画廊列表
                setupFaceGalleryRecyclerView()
            }
        } else {
            // 无人脸库，显示空状态
            LogUtils.d(TAG, "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
        }
    }

    /**
     * 设置单人脸模式
     */
    private fun setupSingleFaceMode() {
        LogUtils.d(TAG, "=== 设置单人脸模式 ===")
        
        // A FaceAdapter that is already present is only refreshed. Otherwise a FaceGalleryAdapter
        // is built and, for faceNum at most 1, the first face is selected once more after the next
        // layout pass through post. An empty list gets an empty-row FaceAdapter with only the
        // camera button.
        if (faceList.isNotEmpty()) {
            // 人脸库有数据
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查是否有现有的Adapter
            val currentAdapter = binding.rvFaceGallery.adapter
            
            if (currentAdapter is FaceAdapter) {
                // 如果已经有了FaceAdapter（左右头像模式），更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 左右头像选择模式：只有在刚添加新人脸时才自动选中第一个人脸
                if (isJustAddedNewFace) {
                    // 检查faceNum，只有双人脸模式（faceNum > 1）才自动选中
                    val faceNum = templateDetail?.faceNum ?: 0L
                    if (faceNum > 1L) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 单行布局模式：使用FaceAdapter
                setupFaceGalleryRecyclerView()
                
                // 对于单个人脸模式，在setupFaceGalleryRecyclerView完成后自动选中第一个人脸
                if (faceList.isNotEmpty()) {
                    // 检查faceNum，只有单人脸模式才自动选中（faceNum <= 1）
                    val faceNum = templateDetail?.faceNum ?: 0L
                    if (faceNum <= 1L) {
                        LogUtils.d(TAG, "单人脸模式设置完成，自动选中第一个人脸")
                        binding.rvFaceGallery.post {
                            autoSelectFirstFace()
                        }
                    }
                }
            }
        } else {
            // 人脸库为空，只显示相机按钮（单行布局，更新视图）
            LogUtils.d(TAG, "人脸库为空，只显示相机按钮")
            setupSingleRowFaceGallery()
        }
    }

    
    /**
     * 设置双人脸模式
     * 不检查isJustAddedNewFace标志
     */
    private fun setupDualFaceModeEmpty() {
        // Used only when faceList is empty; it shows the face row so the camera button can be
        // reached even with no saved faces.
        LogUtils.d(TAG, "=== 设置双人脸模式（人脸库为空） ===")
        
        // 显示人脸库布局
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 使用单独的方法处理双人脸左右头像选择
        setupDualRowFaceGallery()
    }
    
    /**
     * 设置双行人脸库（用于左右头像选择）
     */
    private fun setupDualRowFaceGallery() {
        // setupGenderSelection resets the selection to the left slot. An empty FaceAdapter is
        // installed whose picks go to setSelectedSideFace. Its only caller passes an empty
        // faceList, so the update block below does not run from it.
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")

        // 设置性别选择区域（左右人脸选择）
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置RecyclerView为水平布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        
        // 创建FaceAdapter，显示人脸库（双人脸模式也显示人脸库）
        val faceAdapter = FaceAdapter(
            ArrayList(),
            { faceId, faceUrl ->
                LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
                setSelectedSideFace(faceId, faceUrl)
            }
        )
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，更新FaceAdapter
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            // 双人脸模式：不自动选中，等待用户手动选择
            // 调整RecyclerView宽度
            adjustRecyclerViewWidth()
        }
        
        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }
    
    /**
     * 设置单行人脸库（只显示相机按钮，一行人脸和一个相机按钮）
     * 注意：此方法会更新视图，可以在setupSingleFaceMode中调用
     */
    private fun setupSingleRowFaceGallery() {
        // Reached with an empty faceList from setupSingleFaceMode, so only the camera button and
        // an empty FaceAdapter appear. Picks from that adapter go to setSelectedSideFace rather
        // than onFaceSelected, so they do not set selectedFaceId.
        LogUtils.d(TAG, "=== 设置单行人脸库（只显示相机按钮） ===")
        
        // 设置RecyclerView为水平布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        
        // 创建FaceAdapter，显示人脸库
        val faceAdapter = FaceAdapter(
            ArrayList(),
            { faceId, faceUrl ->
                LogUtils.d(TAG, "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
                setSelectedSideFace(faceId, faceUrl)
            }
        )
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，更新FaceAdapter
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            // 调整RecyclerView宽度
                            adjustRecyclerViewWidth()
                            // 根据isJustAddedNewFace标志决定是否自动选中第一个人脸
            if (isJustAddedNewFace) {
                // 检查faceNum，只有双人脸模式（faceNum > 1）才自动选中
                val faceNum = templateDetail?.faceNum ?: 0L
                if (faceNum > 1L) {
                    LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
        
        LogUtils.d(TAG, "=== 单行人脸库设置完成 ===")
    }

    /**
     * 设置性别选择区域
     */
    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        // Wires both avatars to selectSide. When faceURL holds at least two comma-separated
        // entries, it shows the first two as the left and right previews and stores them in
        // leftFaceUrl and rightFaceUrl, leaving the ids untouched; for example "a,b,c" gives left
        // a and right b. It always ends by selecting the left slot.
        LogUtils.d(TAG, "=== 开始设置性别选择区域 ===")
        LogUtils.d(TAG, "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")
        
        ClickUtils.setOnClickListener(binding.ivMaleAvatar) {
            LogUtils.d(TAG, "选择左边头像")
            selectSide("left")
        }

        ClickUtils.setOnClickListener(binding.ivFemaleAvatar) {
            LogUtils.d(TAG, "选择右边头像")
            selectSide("right")
        }
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()

        // 设置左右人脸图片URL
        template?.faceURL?.let { faceUrl ->
            if (faceUrl.isNotEmpty()) {
                LogUtils.d(TAG, "设置左右头像选择URL: $faceUrl")
                val faces = faceUrl.split(",")
                if (faces.size >= 2) {
                    leftFaceUrl = faces[0]  // 左边人脸
                    rightFaceUrl = faces[1] // 右边人脸

                    // 加载左右人脸图片
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w(TAG, "人脸图片URL为空")
            }
        } ?: run {
            LogUtils.w(TAG, "模板数据为空，无法设置左右头像")
        }

        // 默认选中左边（左边高亮）
        selectSide("left")
    }
    
    /**
     * 选择头像（左边或右边）
     */
    internal fun selectSide(side: String) {
        // Sets selectedSide unconditionally, logs whether that slot is still empty and animates
        // the avatar. No other view state changes, so the chosen slot is shown only through the
        // animation.
        LogUtils.d(TAG, "=== 选择头像 ===")
        LogUtils.d(TAG, "切换前选中边: $selectedSide")
        LogUtils.d(TAG, "切换后选中边: $side")
        
        selectedSide = side
        
        if (side == "left") {
            LogUtils.d(TAG, "左边头像框设置为选中状态")
            // 左边头像框设置为选中状态
            if (leftFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d(TAG, "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            LogUtils.d(TAG, "右边头像框设置为选中状态")
            // 右边头像框设置为选中状态
            if (rightFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d(TAG, "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }
        
        // 为选中的头像框添加选择动画
        addSelectionAnimation(side)
        
        LogUtils.d(TAG, "=== 选择头像完成 ===")
    }
    
    /**
     * 显示当前选择提示
     */
    private fun showCurrentSelectionHint(side: String) {
        // The hint text is built and only logged; no toast or view shows it.
        val sideText = if (side == "left") "左边" else "右边"
        val hintText = "当前选中${sideText}头像，请从人脸库选择人脸"
        
        LogUtils.d(TAG, "显示当前选择提示: $hintText")
    }
    
    /**
     * 添加选择动画
     */
    private fun addSelectionAnimation(side: String) {
        try {
            // Scales the avatar to 105% over 150 ms and back to 100% over another 150 ms.
            val targetView = if (side == "left") binding.ivMaleAvatar else binding.ivFemaleAvatar
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()
            
            LogUtils.d(TAG, "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e(TAG, "添加选择动画失败: ${e.message}")
        }
    }
    
    // 设置选中头像的人脸图片
    // 这是核心的数据设置函数，负责更新UI显示和内部状态
    // 参数：faceId - 人脸记录的唯一标识ID，faceUrl - 人脸图片的URL地址
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        // Fills the slot named by selectedSide and then schedules a switch to the other slot, so
        // successive picks go left, right, left. Each pick overwrites whatever the current slot
        // held. A value other than left or right changes nothing except the button refresh.
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d(TAG, "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // 步骤1：根据当前选中的边，更新对应的数据存储和UI显示
        // selectedSide是重要的状态变量，决定了更新哪一边的内容
        when (selectedSide) {
            "left" -> {
                // 设置左边头像：既要更新数据存储，也要更新UI显示
                leftFaceId = faceId
                leftFaceUrl = faceUrl  // 保存URL用于后续判断
                // 使用Glide加载图片
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatar)
                // 同步更新小图标，保持显示一致性
                binding.textView1.visibility = View.GONE  // 隐藏"+"文字
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE  // 显示小图标
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
                LogUtils.d(TAG, "左边人脸设置完成，自动切换到右边选择")
                // 延迟切换到右边
                scheduleSideSwitch("right", maxAttempts = 3)
            }
            "right" -> {
                rightFaceId = faceId
                rightFaceUrl = faceUrl  // 保存URL用于后续判断
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatar)
                // 同步更新小图标
                binding.textView2.visibility = View.GONE  // 隐藏"+"文字
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE  // 显示小图标
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
                LogUtils.d(TAG, "右边人脸设置完成，自动切换到左边选择")
                scheduleSideSwitch("left", maxAttempts = 3)
            }
        }
        
        LogUtils.d(TAG, "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        // 步骤2：更新按钮状态，确保按钮的启用/禁用状态正确
        LogUtils.d(TAG, "开始更新按钮状态...")
        updateStartButtonState()
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片完成 ===")
    }
    
    /**
     * 调度格子切换
     * 延迟200ms后执行格子切换任务
     * @param targetSide 目标格子（"left" 或 "right"）
     * @param maxAttempts 最大尝试次数
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        LogUtils.d(TAG, "=== 调度格子切换 ===")
        LogUtils.d(TAG, "目标边: $targetSide")
        LogUtils.d(TAG, "最大尝试次数: $maxAttempts")
        
        // The first attempt runs after 200 ms. selectSide assigns selectedSide before the
        // comparison, so the comparison holds on the first run. Overlapping schedules, such as the
        // one from handlePostUploadLogic and the one from setSelectedSideFace, run independently,
        // and the last one to run decides the slot.
        var attempts = 0
        val switchRunnable = object : Runnable {
            override fun run() {
                attempts++
                LogUtils.d(TAG, "第${attempts}次切换尝试，目标格子：$targetSide")
                selectSide(targetSide)
                // 切换成功则提示，否则重试直至达到最大尝试次数
                if (selectedSide == targetSide) {
                    showSideSwitchHint(targetSide)
                } else if (attempts < maxAttempts) {
                    binding.root.postDelayed(this, 200L)
                } else {
                    showManualSwitchHint(targetSide)
                }
            }
        }
        
        binding.root.postDelayed(switchRunnable, 200L)
    }
    
    /**
     * 显示自动切换提示
     * @param targetSide 目标格子，"left" 或 "right"
     */
    fun showSideSwitchHint(targetSide: String) {
        val message = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }
    
    /**
     * 记录自动切换提示
     * @param targetSide 目标格子
     */
    private fun updateSideSwitchHint(targetSide: String) {
        LogUtils.d(TAG, "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }
    
    /**
     * 显示手动切换提示
     * 当自动切换失败时，提示用户手动点击相应的格子
     * @param targetSide 目标格子，"left" 或 "right"
     */
    fun showManualSwitchHint(targetSide: String) {
        val message = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        
        // 记录日志，便于调试
        LogUtils.w(TAG, "自动切换失败，提示用户手动操作")
    }
    
    private fun setupCameraButtonClickListener() {
        // 拍照按钮
        ClickUtils.setOnClickListener(binding.ivCamera) {
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCameraDialog()
        }
    }
    
    /**
     * 调整RecyclerView宽度，避免与拍照按钮一起超出容器宽度
     */
    private fun adjustRecyclerViewWidth() {
        // Uses two posts: the first waits until the camera button and container are measured and
        // sets WRAP_CONTENT, and the second reads the resulting list width. Example: container
        // 1000, camera 120, list 950 gives 1074, which is over 1000, so the list is capped at
        // 1000-120-4 = 876.
        binding.rvFaceGallery.post {
            try {
                val cameraButtonWidth = binding.ivCamera.width
                val containerWidth = binding.layoutFaceGallery.width
                
                // 更新RecyclerView的LayoutParams
                val layoutParams = binding.rvFaceGallery.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // 延迟执行，确保布局完成后再调整
                binding.rvFaceGallery.post {
                    val recyclerViewWidth = binding.rvFaceGallery.width
                    val totalWidth = cameraButtonWidth + recyclerViewWidth + 4 // 加上间距
                    
                    if (totalWidth > containerWidth) {
                        // 如果总宽度超出容器，限制RecyclerView宽度
                        val maxRecyclerWidth = containerWidth - cameraButtonWidth - 4
                        layoutParams.width = maxRecyclerWidth
                        binding.rvFaceGallery.layoutParams = layoutParams
                        
                        LogUtils.d(TAG, "调整RecyclerView宽度: $maxRecyclerWidth")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "调整RecyclerView宽度失败: ${e.message}")
            }
        }
    }

    
    /**
     * 更新人脸选择UI状态
     * 高亮显示选中的人脸，取消其他人脸的高亮
     */
    private fun updateFaceSelectionUI() {
        // Pushes selectedFaceId to whichever of the two adapter types is installed; any other
        // adapter, or none, is left as it is.
        LogUtils.d(TAG, "更新人脸选择UI")
        
        // 根据当前显示的适配器类型进行更新
        when {
            binding.rvFaceGallery.adapter is FaceGalleryAdapter -> {
                (binding.rvFaceGallery.adapter as FaceGalleryAdapter).updateSelection(selectedFaceId)
            }
            binding.rvFaceGallery.adapter is FaceAdapter -> {
                (binding.rvFaceGallery.adapter as FaceAdapter).updateSelection(selectedFaceId)
            }
        }
    }
    
    /**
     * Refreshes only a FaceAdapter; a FaceGalleryAdapter keeps its own copy of the list.
     */
    private fun updateFaceGallery() {
        LogUtils.d(TAG, "更新人脸库显示，数量: ${faceList.size}")
        
        if (faceList.isEmpty()) {
            LogUtils.d(TAG, "人脸库为空，显示空状态")
        } else {
            // 更新适配器数据
            LogUtils.d(TAG, "更新人脸库列表")
            
            // 根据当前显示的适配器类型进行更新
            when {
                binding.rvFaceGallery.adapter is FaceAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceAdapter).updateFaceList(faceList)
                }
            }
            
            // 延迟调整RecyclerView宽度，确保布局完成
            adjustRecyclerViewWidth()
        }
    }
    
    /**
     * 切换到另一个格子
     * 如果当前选中左边，则切换到右边；如果当前选中右边，则切换到左边
     * @param currentSide 当前选中的格子，"left" 或 "right"
     */
    private fun switchToOtherSide(currentSide: String) {
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d(TAG, "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }
    
    /**
     * 添加新人脸到人脸库并自动填充到对应格子
     * 
     * 流程：
     * 1. 检查本地图片文件是否存在
     * 2. 上传图片到服务器，获取网络URL地址
     * 3. 将网络URL加入人脸库并填充到记录的格子位置
     * 
     * @param imagePath 本地图片路径
     * @param side 选中的格子位置，"left" 表示左边，"right" 表示右边
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, side: String) {
        // Upload path for a local file: it checks that the file exists, uploads it with type
        // "face", shows progress in the loading dialog and turns the response into a url with
        // parseImageUrl. An empty url or a failed upload only logs, after the dialog is closed.
        LogUtils.d(TAG, "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "选中边: $side")
        
        // 步骤1：验证图片文件是否存在
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            return
        }
        
        // 步骤2：将本地图片上传到服务器
        val imageUri = Uri.fromFile(imageFile)
        
        // 显示加载中提示
        LoadingDialogUtils.show(this, "正在添加人脸...")
        
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传到人脸库成功: $response")
                LoadingDialogUtils.dismiss()
                
                // 解析上传响应，获取服务器返回的网络URL地址
                val imageUrl = parseImageUrl(response)
                
                if (imageUrl.isNotEmpty()) {
                    // 步骤3：将网络URL加入人脸库，然后填充到之前选中的格子
                    addImageToFaceLibraryAndFill(imageUrl, side)
                } else {
                    LogUtils.e(TAG, "无法解析图片URL")
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
            }
        })
    }
    
    /**
     * 自动选中一张默认人脸
     * 只有单人脸模式才自动选中第一张人脸，双人脸模式不自动选中
     */
    private fun autoSelectFirstFace() {
        // Acts only when faceNum is 0 or 1 and the list is not empty: it takes faceList[0],
        // highlights it in whichever adapter is installed and refreshes the button. For faceNum
        // above 1 it only logs, so dual-mode callers get no selection from it.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            // 单人脸模式：自动选中第一个人脸
            val firstFace = faceList[0]
            selectedFaceId = firstFace.id?.toString() ?: ""
            selectedFaceUrl = firstFace.url ?: ""
            
            // 更新适配器显示
            when {
                binding.rvFaceGallery.adapter is FaceGalleryAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceGalleryAdapter).updateSelection(selectedFaceId)
                }
                binding.rvFaceGallery.adapter is FaceAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceAdapter).updateSelection(selectedFaceId)
                }
            }
            
            LogUtils.d(TAG, "单人脸模式，自动选中第一个人脸: $selectedFaceId, $selectedFaceUrl")
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            // 双人脸模式：不自动选中，等待用户手动选择
            LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
        }
    }

    /**
     * 更新开始制作按钮状态
     * 根据人脸数量和选中情况启用/禁用按钮
     *
     * 逻辑规则：
     * 1. 单人脸模式（faceNum == 1）：始终启用，允许用户直接开始制作
     * 2. 双人脸模式（faceNum > 1）：
     *    - 需要同时选择左边和右边的人脸
     *    - 两边都选中时启用，否则禁用
     * 3. 无人脸模式：正常启用
     */
    private fun updateStartButtonState() {
        // faceNum above 1 enables the button only when both slot ids are non-empty, temp_ ids
        // included. A faceNum of 1, 0 or null always enables it. Example: left "5" and right ""
        // gives a disabled button at alpha 0.6.
        val faceNum = templateDetail?.faceNum ?: 0L

        LogUtils.d(TAG, "=== 更新开始制作按钮状态 ===")
        LogUtils.d(TAG, "模板人脸数量: $faceNum")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")
        
        when {
            // 双人脸模式：需要同时选择左边和右边的人脸
            faceNum > 1 -> {
                // 检查左右两边是否都已选择人脸
                val bothSidesSelected = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(bothSidesSelected)
                LogUtils.d(TAG, "双人脸模式，按钮状态: ${if (bothSidesSelected) "启用" else "禁用"}")
                LogUtils.d(TAG, "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            // 单人脸模式：始终启用，允许快速制作
            faceNum == 1L -> {
                updateButtonAppearance(true)
                LogUtils.d(TAG, "单人脸模式，按钮状态: 始终启用")
            }
            // 无人脸模式：正常启用
            else -> {
                updateButtonAppearance(true)
                LogUtils.d(TAG, "无人脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d(TAG, "=== 按钮状态更新完成 ===")
    }

    /**
     * The label depends only on viewType 0, isHuaweiChannel and ad availability, not on isEnabled,
     * so both branches set the same text. The ad label goes with the reward-ad path in
     * handleStartCreateClick.
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        if (isEnabled) {
            // 按钮可用
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
            
            // 设置按钮文字
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel()) {
                if (VestConfig.isHuaweiAdAvailable()) {
                    binding.tvStartCreate.text = "看广告免费制作"
                } else {
                    binding.tvStartCreate.text = "立即制作"
                }
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        } else {
            // 按钮不可用
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
            
            // 设置按钮文字
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel()) {
                if (VestConfig.isHuaweiAdAvailable()) {
                    binding.tvStartCreate.text = "看广告免费制作"
                } else {
                    binding.tvStartCreate.text = "立即制作"
                }
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        }
    }
    
    /**
     * 自动将最新添加的人脸填充到当前选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        // Treats the last element of faceList as the newest face. An empty list or an empty url
        // returns without any change.
        LogUtils.d(TAG, "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "人脸库数量: ${faceList.size}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")

        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动填充")
            return
        }

        // 获取最新添加的人脸（列表的最后一个元素）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }

        // 检查当前选中边的人脸是否为空
        val currentSideFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSideFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl

        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")

        // 当前选中边已有人脸
        if (currentSideFaceId.isNotEmpty() && currentSideFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
            // When the slot already holds this url nothing is written, but the code still goes on
            // to autoSelectFirstFaceInGallery below.
            if (currentSideFaceUrl == latestFaceUrl) {
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不返回，继续执行自动切换逻辑
            } else {
                // 有人脸且不是最新的，正常填充最新人脸到当前选中边
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

                if (selectedSide == "left") {
                    // 填充到左边格子
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    // Only the small avatar is reloaded here, unlike fillNewFaceToSelectedSide,
                    // which also sets the large avatar and hides the "+" text.
                    GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    // 填充到右边格子
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }

                updateStartButtonState()
            }
        } else {
            // 当前选中边为空，正常填充
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

            if (selectedSide == "left") {
                // 填充到左边格子
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                // 填充到右边格子
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }

            updateStartButtonState()
        }

        // 自动选择人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()

        LogUtils.d(TAG, "=== 自动填充完成 ===")
    }
    
    /**
     * 自动选择人脸库中的第一个人脸
     */
    private fun autoSelectFirstFaceInGallery() {
        // Sets selectedFaceId and selectedFaceUrl to faceList[0], and skips everything when that
        // url is empty. It then highlights the face and, because selectedSide is never empty,
        // writes it into the current slot through setSelectedSideFace, which schedules a side
        // switch. updateStartButtonState runs once more at the end.
        LogUtils.d(TAG, "=== 自动选择人脸库中的第一个人脸 ===")

        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动选择")
            return
        }

        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""

        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")

        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }

        // 设置选中的人脸信息
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl

        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")

        // 更新UI显示
        updateFaceSelectionUI()
        
        // 同时设置到当前选中的头像（左/右边）
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 更新开始按钮状态
        updateStartButtonState()

        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }

    // 人脸适配器
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit // faceId, faceUrl
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        /**
         * The highlight id kept inside the adapter, separate from the activity's selectedFaceId.
         * updateSelection, taps and updateFaceList's first-item default all set it.
         */
        private var selectedFaceId: String = ""

        /**
         * Redraws every row, because the old and new highlighted positions are not tracked.
         */
        fun updateSelection(faceId: String) {
            selectedFaceId = faceId
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        /**
         * Loads each face as a circle; an empty url only logs. The highlight needs a non-empty id
         * equal to selectedFaceId.
         */
        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            val face = faceList[position]

            val faceUrl = face.url ?: ""
            val faceId = face.id?.toString() ?: ""

            if (faceUrl.isNotEmpty()) {
                GlideUtil.loadCircle(holder.itemView.context, faceUrl, holder.ivFace)
                LogUtils.d(TAG, "加载圆角人脸图片[$position]: $faceUrl")
            } else {
                LogUtils.w(TAG, "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态
            if (faceId.isNotEmpty() && faceId == selectedFaceId) {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // 点击事件
            ClickUtils.setOnClickListener(holder.itemView) {
                // The listener captures this bind's faceId and faceUrl. It highlights the row
                // inside the adapter first and then reports the pick to the activity.
                LogUtils.d(TAG, "选择人脸[$position]: ${face.url ?: "未命名"}")
                selectedFaceId = faceId
                notifyDataSetChanged()
                onFaceSelected(faceId, faceUrl)
            }
        }

        override fun getItemCount(): Int = faceList.size

        // 更新人脸库数据
        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // The adapter's own list is cleared and refilled, so passing the activity's faceList
            // copies its contents in. If nothing is highlighted yet, the first face is
            // highlighted, but only inside the adapter.
            faceList.clear()
            faceList.addAll(newFaceList)
            notifyDataSetChanged()
            LogUtils.d(TAG, "更新人脸库列表，数量: ${newFaceList.size}")
            
            // 如果新列表不为空且当前没有选中项，自动选中第一个
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d(TAG, "FaceAdapter自动选中第一个人脸: $firstFaceId")
                notifyDataSetChanged()
            }
        }

        /**
         * Looks up iv_face and faceContainer once per holder, so item_face_avatar_simple must
         * contain both ids.
         */
        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }
}
