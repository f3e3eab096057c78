/*
 * Shows one template's detail and leads the user into creation. onCreate reads the id and title
 * from the intent and fetches the module info. The response, kept as templateDetail, decides the
 * media shown (video, image banner or single image), the favorite icon, the points badge and the
 * face area (none, a one-face gallery, or left/right slots). The start button runs free, member,
 * pay-pop and points checks, then sends the chosen face ids to the progress screen or opens the
 * photo dialog. Picked or shot images are validated and sent to the photo selection screen, whose
 * result reloads the face library and fills a slot.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File
import android.net.Uri
import android.view.View
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import android.content.Intent
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.hjq.permissions.OnPermissionCallback
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import org.json.JSONObject
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import androidx.constraintlayout.widget.ConstraintLayout
import android.view.ViewGroup
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R

/**
 * 模板详情页面Vest专属版本
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    
    /**
     * Intent keys and render kinds shared with other screens. The TYPE_* values are what
     * getOptimizedTemplateType returns and what goes out as "template_type". They are not the
     * server's numbering: server type 2 maps to TYPE_VIDEO (1), and server type 1 with moduleType
     * 2 maps to TYPE_MULTI_IMAGE (2).
     */
    companion object {
        /**
         * Key of the template id, read in onCreate. loadTemplateDetail needs it to parse as a
         * positive Long.
         */
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        
        // 模板类型常量
        const val TYPE_VIDEO = 1       // 视频模板
        const val TYPE_MULTI_IMAGE = 2 // 多图模板
        const val TYPE_SINGLE_IMAGE = 3 // 单图模板
        
        /** 图片选择请求码 */
        const val REQUEST_PHOTO_SELECTION = 1001

        /**
         * Tag used by the FaceAdapter logs and by the later half of this class.
         */
        private const val TAG = "TemplateDetailVestActivity"

        /**
         * Length of each half of the avatar pulse in addSelectionAnimation: 150 ms up to 1.05
         * scale and 150 ms back, 300 ms in total.
         */
        private const val ANIMATION_DURATION = 150L
    }

    /** 是否刚添加了新脸部 */
    private var isJustAddedNewFace = false

    /** 是否正在导航到制作进度页面 */
    private var isNavigatingToCreationProgress = false

    /** 模板类型: 1=视频, 2=多图, 3=单图 */
    private var templateType = TYPE_SINGLE_IMAGE

    /** 模板ID */
    private var templateId: String = ""

    /** 模板标题 */
    private var templateTitle: String = "作品名称"
    
    /** Public仓库 */
    private val publicRepository = PublicRepository()

    /** 脸部库管理器 */
    private val faceLibraryManager = FaceLibraryManager.getInstance()

    /** 脸部列表 */
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()

    /** 当前选中的脸部ID */
    private var selectedFaceId: String = ""

    /** 当前选中的脸部URL */
    private var selectedFaceUrl: String = ""

    /** 权限管理器 */
    private val permissionManager = XPermissionManager.getInstance()

    /** 照片选择弹窗 */
    private var photoSelectionDialog: PhotoSelectionDialog? = null

    /** 当前照片文件 */
    private var currentPhotoFile: File? = null
    
    /** 前置检查管理器 */
    private val preCheckManager = CreationPreCheckManager(this)
    
    /** 当前选中的一侧：left或right */
    internal var selectedSide = "left"
    
    /** 左侧选中的脸部图片URL */
    private var leftFaceUrl: String = ""
    /** 右侧选中的脸部图片URL */
    private var rightFaceUrl: String = ""
    
    /**
     * Video width captured in onPrepared. It stays 0 until a video has prepared, and
     * restoreVideoPlayerLayout reads 0 as "no size known" and falls back to a full-height player.
     */
    private var savedVideoWidth: Int = 0
    /**
     * Height counterpart of savedVideoWidth. restoreVideoPlayerLayout needs both values above 0
     * before it reuses them.
     */
    private var savedVideoHeight: Int = 0

    /**
     * Supplies the inflated binding to BaseActivity. Every binding.* access in this class goes
     * through the object returned here.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailVestWeibaoBinding {
        return ActivityTemplateDetailVestWeibaoBinding.inflate(inflater)
    }
    
    /**
     * Startup order matters. The extras are read first because initView writes templateTitle into
     * the header. The template fetch and the user-info preload then run asynchronously, so nothing
     * here can rely on templateDetail yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传入参数
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        // With no title extra, the default text stays in the header until the fetched module name
        // replaces it in bindTemplateDataToUI.
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化(Vest模式) ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        
        // 输出系统信息
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化结束 ===")
        
        // Listeners are installed before any data arrives. A favorite click made before the fetch
        // returns sees templateDetail as null and treats the template as not favorited.
        initView()
        // Starts the asynchronous module fetch. Its success callback sets templateDetail and
        // builds the media and face areas.
        loadTemplateDetail()
        // Warms the user cache that later reads (isActiveMember, cached points) depend on.
        preloadUserInfo()
    }
    
    /**
     * Only wires static controls. Media, points and face areas are built later by
     * bindTemplateDataToUI once the template has loaded.
     */
    override fun initView() {
        // 设置标题
        binding.tvTitle.text = templateTitle

        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // The close event is reported before finish(), so it is sent even though the screen
            // goes away right after.
            UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "close_detail", templateId)
            finish()
        }

        // 收藏按钮
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // A null templateDetail counts as "not favorited", so a click before the fetch
            // completes always attempts an add.
            val currentSelected = templateDetail?.isSelected() ?: false
            val newSelected = !currentSelected
            
            // 输出收藏状态切换日志
            LogUtils.d("TemplateDetailVestActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailVestActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailVestActivity", "当前收藏状态: $currentSelected")
            LogUtils.d("TemplateDetailVestActivity", "新收藏状态: $newSelected")
            LogUtils.d("TemplateDetailVestActivity", "=== 收藏状态切换结束 ===")
            
            // 从 Intent 获取来源参数，判断是否为视频模板
            val source = intent.getStringExtra("source") ?: ""
            // The event name follows the state before the click: "love_add" when the template was
            // not favorited, "love_del" when it was.
            val action = if (!currentSelected) "love_add" else "love_del"
            
            // 根据来源参数判断是视频还是照片，并协议上报
            if (source.contains("Video", ignoreCase = true)) {
                // The "source" extra picks the tracker. Any source containing "video" in any
                // letter case is reported as a video click; every other value, including a missing
                // extra, is reported as a photo click.
                UmengEventTracker.trackVideoClick(this@TemplateDetailVestActivity, action, templateId)
            } else {
                UmengEventTracker.trackPhotoClick(this@TemplateDetailVestActivity, action, templateId)
            }
            
            // 流程页面点击事件上报
            UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, action, templateId)
            
            // The icon flips before the request goes out. Each onError below restores the icon
            // from currentSelected, so a failed call leaves the icon as it was.
            updateFavoriteIcon(binding.ivFavorite, newSelected)

            // 调用API接口更新收藏状态
            if (!currentSelected) {
                // 当前未收藏，调用添加收藏接口
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                    // The confirmed state is written back to templateDetail so later clicks start
                    // from it. If templateDetail is still null nothing is stored, and the next
                    // click tries to add again.
                    override fun onSuccess(data: Int?) {
                        LogUtils.d("TemplateDetailVestActivity", "收藏成功")
                        // Marks the template as favorited for the next toggle and for any later
                        // read through isSelected().
                        templateDetail?.isSelect = 1L
                    }
                    
                    // Only the icon is reverted; templateDetail is left as it was before the
                    // click. A null message falls back to a fixed toast text.
                    override fun onError(code: Int, msg: String?) {
                        LogUtils.e("TemplateDetailVestActivity", "收藏失败 - code: $code, msg: $msg")
                        // 收藏失败，恢复图标状态
                        updateFavoriteIcon(binding.ivFavorite, currentSelected)
                        ToastUtil.show(this@TemplateDetailVestActivity, msg ?: "收藏失败")
                    }
                })
            } else {
                // 当前已收藏，调用删除收藏接口
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                    // Records the removal on templateDetail. Like the add path, this is skipped
                    // while templateDetail is null.
                    override fun onSuccess(data: Int?) {
                        LogUtils.d("TemplateDetailVestActivity", "取消收藏成功")
                        templateDetail?.isSelect = 0L
                    }
                    
                    // Reverts the icon to "favorited", since currentSelected was true on this
                    // branch.
                    override fun onError(code: Int, msg: String?) {
                        LogUtils.e("TemplateDetailVestActivity", "取消收藏失败 - code: $code, msg: $msg")
                        // 取消收藏失败，恢复图标状态
                        updateFavoriteIcon(binding.ivFavorite, currentSelected)
                        ToastUtil.show(this@TemplateDetailVestActivity, msg ?: "取消收藏失败")
                    }
                })
            }
        }
        
        // 开始创作按钮
        ClickUtils.setOnClickListener(binding.btnStartCreate) {
            // All start-button logic, including the member, pay-pop and points gates, lives in
            // handleStartCreateClick.
            handleStartCreateClick()
        }
    }
    
    /**
     * 预加载用户信息
     */
    private fun preloadUserInfo() {
        // Fetches the user only when nothing is cached. The result is not used here; the call
        // fills the cache that checkUserPointsAndProceed and isActiveMember read later.
        LogUtils.d("TemplateDetailVestActivity", "预加载用户信息")
        
        val userInfoManager = UserInfoManager.getInstance()
        // With cached info no loader is shown and no request is made.
        if (!userInfoManager.hasCachedUserInfo()) {
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            
            // Both callbacks only dismiss the loader and log. A failure is silent to the user,
            // because checkUserPointsAndProceed fetches again when the cache is still empty.
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d("TemplateDetailVestActivity", "用户信息预加载成功")
                }
                
                override fun onError(code: Int, msg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.w("TemplateDetailVestActivity", "用户信息预加载失败: code=$code, msg=$msg")
                }
            })
        }
    }
    
    /**
     * 加载模板详情信息
     */
    private fun loadTemplateDetail() {
        // A missing, non-numeric, zero or negative id (for example "", "abc" or "0") skips the
        // request. Only a log line is written, and the page keeps the intent title with no media.
        val id = templateId.toLongOrNull()
        // The check is id > 0, so "0" counts as invalid even though it parses.
        if (id != null && id > 0) {
            LogUtils.d("TemplateDetailVestActivity", "开始加载模板详细信息，ID: $id")
            
            // The loader stays up until one of the two callbacks below dismisses it.
            LoadingDialogUtils.show(this, "正在加载模板详情...")
            
            // Success fills templateDetail and builds the UI; failure leaves templateDetail null,
            // so later start-button checks see a template with no points, no faces and no type.
            publicRepository.getModuleInfo(id, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    
                    // templateDetail is stored before templateType and the UI are set, because
                    // setupContent and the face setup read the field rather than the callback
                    // parameter.
                    templateDetail = data

                    // 根据API返回的数据设置正确的templateType
                    data?.let { template ->
                        templateType = when {
                            // The mapping matches getOptimizedTemplateType except for its logging.
                            // Type 2 → TYPE_VIDEO; type 1 with moduleType 2 → TYPE_MULTI_IMAGE;
                            // type 1 with any other moduleType, type 3 and unknown types →
                            // TYPE_SINGLE_IMAGE. A null response leaves templateType at its
                            // default.
                            template.type == 2L -> TYPE_VIDEO
                            template.type == 1L -> {
                                if (template.moduleType == 2L) {
                                    TYPE_MULTI_IMAGE
                                } else {
                                    TYPE_SINGLE_IMAGE
                                }
                            }
                            else -> TYPE_SINGLE_IMAGE
                        }
                        LogUtils.d("TemplateDetailVestActivity", "根据API数据设置templateType: $templateType")
                    }

                    // A null response or null faceNum counts as 0 faces for the page event.
                    val faceNum = data?.faceNum ?: 0L
                    // A multi-image template always reports "detail_1_collect". Otherwise faceNum
                    // 2 or more gives "detail_2", and 0 or 1 gives "detail_1"; for example type 1,
                    // moduleType 1 and faceNum 2 reports "detail_2".
                    val eventId = if (templateType == TYPE_MULTI_IMAGE) {
                        "detail_1_collect"
                    } else if (faceNum > 1L) {
                        "detail_2"
                    } else {
                        "detail_1"
                    }
                    // The page event is sent even when data is null, using "detail_1" in that
                    // case.
                    UmengEventTracker.trackProcessPage(this@TemplateDetailVestActivity, eventId, templateId)

                    // 在数据加载完成后调用UI绑定方法
                    data?.let { template ->
                        bindTemplateDataToUI(template)
                    }
                }
                
                // On failure templateDetail stays null and only a toast is shown. The start button
                // remains wired, and its flow then runs with no template data.
                override fun onError(code: Int, errorMsg: String?) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailVestActivity", "加载模板详细信息失败: code=$code, errorMsg=$errorMsg")
                    ToastUtil.show(this@TemplateDetailVestActivity, "加载失败，请稍后重试")
                }
            })
        } else {
            // No toast on this path; the invalid id is only logged.
            LogUtils.e("TemplateDetailVestActivity", "无效的模板ID: $templateId")
        }
    }
    
    /**
     * 将模板数据绑定到UI
     */
    private fun bindTemplateDataToUI(template: SzkjModuleRespAPPVO) {
        // 设置模板标题
        binding.tvTitle.text = template.name ?: templateTitle

        // 设置收藏状态
        updateFavoriteIcon(binding.ivFavorite, template.isSelected())

        // 设置积分显示
        setupPointsDisplay(template)
        
        // 设置内容区域
        setupContent()
        
        // 设置脸部相册
        setupFaceGallery(template)
    }
    


    /**
     * 设置视频模板显示
     * 处理架构：
     * - 先尝试播放视频
     * - 如果没有可播放的视频，根据内容显示多图或单图
     * - 播放视频时隐藏图片控件
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 显示视频控件，隐藏其他媒体控件
        binding.bannerGallery.visibility = View.GONE
        // All three media views share one area, so each setup method sets all three visibilities
        // itself. Whichever setup runs last decides what is visible.
        binding.ivSingleImage.visibility = View.GONE
        binding.videoPlayer.visibility = View.VISIBLE

        // 从视频列表中选择最佳视频
        val videoUrl = findBestVideoUrl(template)
        // findBestVideoUrl applies the same extension test as hasVideoContent, so when
        // setupContent chose this method the URL is normally non-empty. The else branch is the
        // fallback to images.
        if (videoUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置视频URL: $videoUrl")
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载视频...")
            
            try {
                // 判断是网络URL还是本地路径
                val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d("TemplateDetailVestActivity", "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
                
                // Network URLs are parsed into a Uri first; local paths are handed over unchanged.
                if (isNetworkUrl) {
                    // 网络视频URL - 使用Uri方式
                    val uri = Uri.parse(videoUrl)
                    binding.videoPlayer.setVideoURI(uri)
                    LogUtils.d("TemplateDetailVestActivity", "设置网络视频URL: $videoUrl")
                } else {
                    // 本地文件路径 - 使用路径方式
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d("TemplateDetailVestActivity", "设置本地视频路径: $videoUrl")
                }
                
                // 注意：VideoView不支持setVideoScalingMode，需要使用其他方式
                LogUtils.d("TemplateDetailVestActivity", "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
                
                // 设置循环播放
                binding.videoPlayer.setOnPreparedListener { mp ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    
                    // Looping is set on the MediaPlayer handed to onPrepared. The completion
                    // listener below restarts playback as well.
                    mp.isLooping = true
                    LogUtils.d("TemplateDetailVestActivity", "视频准备完成，设置循环播放")
                    
                    // 获取视频尺寸并保存
                    val videoWidth = mp.videoWidth
                    val videoHeight = mp.videoHeight
                    LogUtils.d("TemplateDetailVestActivity", "视频尺寸: ${videoWidth}x${videoHeight}")
                    
                    // 保存视频尺寸信息
                    savedVideoWidth = videoWidth
                    savedVideoHeight = videoHeight
                    
                    // 调整视频播放器布局
                    adjustVideoPlayerLayout(videoWidth, videoHeight)
                    
                    // 开始播放（检查Activity状态）
                    if (!this.isFinishing && !this.isDestroyed) {
                        // The start is skipped when the activity is finishing or destroyed, which
                        // keeps a late prepare from playing on a closed screen.
                        binding.videoPlayer.start()
                        LogUtils.d("TemplateDetailVestActivity", "视频开始播放")
                    }
                }

                // 设置播放完成监听器
                binding.videoPlayer.setOnCompletionListener { mp ->
                    LogUtils.d("TemplateDetailVestActivity", "视频播放完成，重新开始播放")
                    // 重新开始播放（检查Activity状态）
                    if (!this.isFinishing && !this.isDestroyed) {
                        // Restart after completion is guarded the same way, so nothing restarts
                        // once the activity is finishing.
                        mp.start()
                    }
                }
                
                // 设置错误监听器
                binding.videoPlayer.setOnErrorListener { mp, what, extra ->
                    // 隐藏加载提示
                    LoadingDialogUtils.dismiss()
                    
                    // The loader is dismissed first, because a failed prepare never reaches
                    // onPrepared, which would otherwise close it.
                    LogUtils.e("TemplateDetailVestActivity", "视频播放错误: what=$what, extra=$extra")
                    LogUtils.e("TemplateDetailVestActivity", "错误详情: ${when(what) {
                        android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败"
                        android.media.MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                        android.media.MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败"
                        android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                        else -> "视频播放错误"
                    }}")
                    
                    // 尝试重新播放
                    if (!this.isFinishing && !this.isDestroyed) {
                        // One restart attempt per error callback. An exception from start() is
                        // logged and swallowed so the error handler still returns normally.
                        try {
                            mp.start()
                            LogUtils.d("TemplateDetailVestActivity", "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailVestActivity", "重新播放失败: ${e.message}")
                        }
                    }
                    // Returning true marks the error as handled, so VideoView does not show its
                    // own error dialog on top of this screen.
                    true
                }
                
                // 开始播放视频（检查Activity状态）
                if (!this.isFinishing && !this.isDestroyed) {
                    // Playback is requested right after the source is set. The onPrepared listener
                    // also calls start(), so the request is made both here and once preparation
                    // finishes.
                    binding.videoPlayer.start()
                    LogUtils.d("TemplateDetailVestActivity", "视频开始播放")
                }
                
            } catch (e: Exception) {
                // Any exception while configuring the player is logged and its message shown as a
                // toast. The player stays visible, and the loader shown above is not dismissed on
                // this path.
                LogUtils.e("TemplateDetailVestActivity", "设置视频失败: ${e.message}")
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            // With no video URL the method falls back to the image layouts, which hide the player
            // again.
            LogUtils.w("TemplateDetailVestActivity", "未找到可播放的视频文件")
            LogUtils.d("TemplateDetailVestActivity", "视频设置失败，尝试设置其他内容")
            // 没有可播放的视频时，根据内容类型显示相应的内容
            if (hasMultiImageContent(template)) {
                // The fallback uses the same multi-image rule as setupContent: type 1 (or null)
                // with moduleType 2.
                setupMultiImageTemplate(template)
            } else {
                setupSingleImageTemplate(template)
            }
        }
        
        // 处理性别选择区域
        val faceNum = template.faceNum ?: 0L
        // The gender area runs after the media setup whether or not a video was found.
        // bindTemplateDataToUI later calls setupFaceGallery, which sets the area's visibility
        // again and has the final say, for example hiding it for type 3.
        LogUtils.d("TemplateDetailVestActivity", "视频模板人脸数量: $faceNum")
        // More than one face shows the left/right slots; 0, 1 or a null faceNum hides them.
        if (faceNum > 1) {
            LogUtils.d("TemplateDetailVestActivity", "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    /**
     * 设置多图模板显示
     * 当type=1且moduleType=2时，只显示子集的图片
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器，显示Banner轮播
        binding.videoPlayer.visibility = View.GONE
        // The banner replaces both the player and the single image view.
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE
        
        // 收集多图链接
        val imageUrls = mutableListOf<String>()

        // Collection templates (type 1 with moduleType 2) show only their children; every other
        // template mixes its own images with the children's.
        LogUtils.d("TemplateDetailVestActivity", "=== 设置多图内容 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${template.type}, 模块类型: ${template.moduleType}")
        LogUtils.d("TemplateDetailVestActivity", "子集数量: ${template.moduleList?.size ?: 0}")

        // 检查是否是 type=1 且 moduleType=2 的情况（集合类型的模板）
        if (template.type == 1L && template.moduleType == 2L) {
            // Each child adds at most one picture here.
            LogUtils.d("TemplateDetailVestActivity", "检测到集合类型模板，只显示子集图片")

            // 只从 moduleList（子集）获取图片
            template.moduleList?.forEachIndexed { index, item ->
                LogUtils.d("TemplateDetailVestActivity", "处理子集[$index]: ${item.name}, ID: ${item.id}")

                // 优先使用 url，如果没有则使用 cover
                val imageUrl = when {
                    // A child's url wins over its cover. A child with url "" and cover "c.png"
                    // adds "c.png"; a child with neither adds nothing and is only logged.
                    !item.url.isNullOrEmpty() -> item.url
                    !item.cover.isNullOrEmpty() -> item.cover
                    else -> null
                }

                // Children with no usable picture are skipped, so the banner can have fewer slides
                // than moduleList has entries.
                if (imageUrl != null) {
                    imageUrls.add(imageUrl)
                    LogUtils.d("TemplateDetailVestActivity", "添加子集图片[$index]: $imageUrl")
                } else {
                    LogUtils.w("TemplateDetailVestActivity", "子集[$index]没有可用的图片")
                }
            }
        } else {
            // 其他类型：使用原有逻辑
            LogUtils.d("TemplateDetailVestActivity", "非集合类型模板，使用原有逻辑")

            // 添加主封面图
            template.cover?.let { if (it.isNotEmpty()) imageUrls.add(it) }
            // Non-collection order is: template cover, template url, then each child's cover
            // followed by its url. Empty strings are skipped but duplicates are not, so a cover
            // equal to the url gives two identical slides.
            template.url?.let { if (it.isNotEmpty()) imageUrls.add(it) }

            // 添加子集图片
            template.moduleList?.forEach { item ->
                item.cover?.let { if (it.isNotEmpty()) imageUrls.add(it) }
                // A child may add two entries here (cover and url), unlike the collection branch
                // above.
                item.url?.let { if (it.isNotEmpty()) imageUrls.add(it) }
            }
        }

        LogUtils.d("TemplateDetailVestActivity", "最终图片列表数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            LogUtils.d("TemplateDetailVestActivity", "图片[$index]: $url")
        }
        
        // With no pictures the banner is left visible but without an adapter, and no loader is
        // shown.
        if (imageUrls.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置多图Banner，图片数量: ${imageUrls.size}")

            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建BannerStringAdapter
            val bannerAdapter = BannerStringAdapter(imageUrls) { currentIndex, _ ->
                LogUtils.d("TemplateDetailVestActivity", "多图轮播切换到第${currentIndex}张图片")
            }

            // 设置Banner适配器和画廊效果
            binding.bannerGallery.setAdapter(bannerAdapter)
            // The banner auto-rotates through the collected URLs and loops back to the first.
            binding.bannerGallery.isAutoLoop(true)  // 启用自动轮播

            // 设置画廊效果 - 多图画廊效果
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
            // The gallery and rounding values are fixed; they are the same figures written to the
            // log lines below.
            binding.bannerGallery.setBannerRound(10f)

            // 启动轮播
            binding.bannerGallery.start()

            // 延迟后隐藏加载提示
            binding.bannerGallery.postDelayed({
                // The loader closes after a fixed 1000 ms, not when the images finish loading, so
                // slow images may still be loading once it disappears.
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailVestActivity", "多图加载完成，隐藏加载提示")
            }, 1000)

            LogUtils.d("TemplateDetailVestActivity", "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d("TemplateDetailVestActivity", "设置圆角: 10f")
            
            LogUtils.d("TemplateDetailVestActivity", "Banner设置完成，图片数量: ${imageUrls.size}")
        } else {
            // An empty list only produces a warning; the banner stays visible with nothing in it.
            LogUtils.w("TemplateDetailVestActivity", "多图模板没有可用的图片")
        }
    }
    
    /**
     * 设置单图模板显示
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和Banner，显示单图ImageView
        binding.videoPlayer.visibility = View.GONE
        // The single image replaces both the player and the banner.
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        // 优先使用cover，如果没有则使用url
        val imageUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""
        
        // A non-empty cover wins, then url, then "". Cover "" with url "u.png" gives "u.png";
        // cover null with url null gives "", and nothing is loaded.
        if (imageUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "设置单图URL: $imageUrl")
            
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")
            
            // GlideUtil fetches the picture asynchronously into the view.
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
            
            // 延迟后隐藏加载提示
            binding.ivSingleImage.postDelayed({
                // As with the banner, the loader is closed on a 1000 ms timer and not on load
                // completion.
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailVestActivity", "单图加载完成，隐藏加载提示")
            }, 1000) // 给一些加载时间
        } else {
            LogUtils.d("TemplateDetailVestActivity", "单图模板没有可用的图片")
        }
        
        // 处理性别选择区域
        val faceNum = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: $faceNum")
        // Same rule as the video path: more than one face shows the left/right slots and calls
        // setupGenderSelection, which also selects the left slot.
        if (faceNum > 1) {
            LogUtils.d("TemplateDetailVestActivity", "显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * Looks for a known video extension anywhere in the template url or any child url, ignoring
     * case. "a.MP4?sig=1" matches, and so does a name that merely contains ".mov" before another
     * extension.
     */
    private fun hasVideoContent(templateDetail: SzkjModuleRespAPPVO): Boolean {
        // Any exception during the check counts as "no video", which sends setupContent on to the
        // image checks.
        return try {
            // 检查主视频URL
            val hasMainVideo = !templateDetail.url.isNullOrEmpty() &&
                    (templateDetail.url!!.contains(".mp4", ignoreCase = true) ||
                            templateDetail.url!!.contains(".webm", ignoreCase = true) ||
                            templateDetail.url!!.contains(".avi", ignoreCase = true) ||
                            templateDetail.url!!.contains(".mov", ignoreCase = true) ||
                            templateDetail.url!!.contains(".mkv", ignoreCase = true))

            // 检查子模块中的视频（处理可能的空指针）
            val hasSubModuleVideo = templateDetail.moduleList?.any { module ->
                !module.url.isNullOrEmpty() &&
                        (module.url!!.contains(".mp4", ignoreCase = true) ||
                                module.url!!.contains(".webm", ignoreCase = true) ||
                                module.url!!.contains(".avi", ignoreCase = true) ||
                                module.url!!.contains(".mov", ignoreCase = true) ||
                                module.url!!.contains(".mkv", ignoreCase = true))
            } ?: false

            // One video URL, main or child, is enough for setupContent to choose the video layout.
            val result = hasMainVideo || hasSubModuleVideo

            LogUtils.d("TemplateDetailVestActivity", "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasSubModuleVideo, 总计=$result")
            result
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查视频内容失败: ${e.message}")
            false
        }
    }

    /**
     * 检查是否有多图内容
     */
    private fun hasMultiImageContent(templateDetail: SzkjModuleRespAPPVO): Boolean {
        // Decides from the type fields only, not from the URLs. A null type or moduleType is read
        // as 1, so type null with moduleType 2 counts as multi-image, and type 1 with moduleType
        // null does not.
        return try {
            // 使用type字段来判断模板能力类型
            val templateType = templateDetail.type ?: 1L
            val moduleType = templateDetail.moduleType ?: 1L

            // Only the type 1 / moduleType 2 combination returns true; video (2), type 3 and
            // unknown types all return false.
            when (templateType) {
                1L -> { // 图片模板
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
                            LogUtils.d("TemplateDetailVestActivity", "未知的moduleType: $moduleType，按单图处理")
                            false
                        }
                    }
                }
                2L -> { // 视频模板
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                3L -> { // 玩法模板
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知的模板类型(type): $templateType，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }

    /**
     * 根据API数据动态设置不同类型的展示内容
     */
    private fun setupContent() {
        // Content decides the layout, not the type field. A type 1 template whose url ends in
        // ".mp4" plays as video, because the video check runs first.
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailVestActivity", "=== 根据API数据设置内容 ===")

            // 打印关键字段用于调试
            LogUtils.d("TemplateDetailVestActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailVestActivity", "模板类型(moduleType): ${template.moduleType}")

            // Priority order is video, then multi-image, then single image.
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
        } ?: run {
            // With no template the media views keep their layout defaults; only the button state
            // update below still runs.
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，无法设置内容")
        }

        // 更新开始按钮状态
        updateStartButtonState()
    }

    /**
     * 设置人脸库相关内容
     * 规则：faceNum > 1显示双人脸，faceNum = 1显示单人脸，faceNum <= 0不显示人脸区域
     * 玩法模板（type = 3）不显示人脸库和性别选择
     */
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        // A null faceNum counts as 0, which hides both face areas.
        val faceNum = template.faceNum ?: 0L

        // type = 3 表示玩法模板，不显示人脸库和性别选择
        if (template.type == 3L) {
            // Type 3 hides both the gallery and the slots, whatever faceNum is. Returning here
            // also skips loadFaceLibrary.
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.GONE
            return
        }

        when {
            // Zero or negative face counts need no face input, so both areas are hidden.
            faceNum <= 0L -> {
                binding.layoutFaceGallery.visibility = View.GONE
                binding.layoutGenderSelection.visibility = View.GONE
            }
            // Two or more faces show only the left/right slots here. The face library for this
            // case is loaded from onResume, which checks faceNum > 1.
            faceNum > 1L -> {
                binding.layoutFaceGallery.visibility = View.GONE
                binding.layoutGenderSelection.visibility = View.VISIBLE
            }
            else -> {
                // Exactly one face shows the library gallery and hides the slots.
                binding.layoutFaceGallery.visibility = View.VISIBLE
                binding.layoutGenderSelection.visibility = View.GONE
                // The single-face gallery is filled asynchronously; its adapter is chosen in
                // checkFaceLibraryStatusAndSetup once the list returns.
                loadFaceLibrary()
            }
        }
    }

    /**
     * 加载人脸库数据
     */
    private fun loadFaceLibrary() {
        // 检查是否是玩法模板，如果是则不显示人脸库
        templateDetail?.let { template ->
            if (template.type == 3L) {
                // onResume calls this method directly, so the type 3 guard is repeated here rather
                // than relying on setupFaceGallery.
                LogUtils.d("TemplateDetailVestActivity", "玩法模板，跳过人脸库加载")
                binding.layoutFaceGallery.visibility = View.GONE
                return
            }
        }

        LogUtils.d("TemplateDetailVestActivity", "开始加载人脸库数据")

        // On success the list is replaced and the face UI rebuilt; on error the old faceList is
        // kept and the UI rebuilt from it.
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // 更新人脸库数据
                faceList.clear()
                // A null or empty response leaves faceList empty, which later shows only the
                // camera button (single) or the empty slot layout (dual).
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库数据加载成功，数量: ${faceList.size}")

                // 检查人脸库状态并设置
                checkFaceLibraryStatusAndSetup()

                // 在人脸库加载完成后，检查是否需要自动填充
                LogUtils.d("TemplateDetailVestActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d("TemplateDetailVestActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d("TemplateDetailVestActivity", "faceNum: ${templateDetail?.faceNum}")

                // 只有刚添加新人脸且为双人脸模板时才自动填充
                val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L
                LogUtils.d("TemplateDetailVestActivity", "条件判断: $shouldAutoFill")

                // Auto-fill runs only when a face was just added and the template needs two or
                // more faces. Single-face templates get their selection from autoSelectFirstFace
                // instead.
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailVestActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                }
            }

            // Failure still rebuilds the face area from whatever faceList already held, so a
            // failed refresh never clears faces already shown.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                // 即使加载失败，也要检查状态
                checkFaceLibraryStatusAndSetup()
            }
        })
    }

    /**
     * 设置人脸库RecyclerView
     */
    private fun setupFaceGalleryRecyclerView() {
        // Builds the gallery with FaceGalleryAdapter, which reports selections through
        // onFaceSelected. The slot builders further down use FaceAdapter, which calls
        // setSelectedSideFace instead.
        LogUtils.d("TemplateDetailVestActivity", "设置人脸库RecyclerView")

        // 设置水平布局
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The gallery scrolls horizontally, one row.
        binding.rvFaceGallery.layoutManager = layoutManager

        // 创建适配器
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { face ->
            onFaceSelected(face)
        }
        // The adapter receives a copy of faceList, so later changes to faceList reach it only when
        // the gallery is rebuilt.
        binding.rvFaceGallery.adapter = adapter

        // 设置相机按钮点击事件
        setupCameraButtonClickListener()

        // 调整RecyclerView宽度
        adjustRecyclerViewWidth()

        // 选中第一个人脸
        if (faceList.isNotEmpty()) {
            // 检查模板类型：单人脸模板自动选中，双人脸模板只有刚添加新人脸时才自动选中
            val faceNum = templateDetail?.faceNum ?: 0L
            // Templates with 0 or 1 faces always preselect; templates with more faces preselect
            // only right after a new face was added.
            if (faceNum <= 1) {
                // 单人脸模板：自动选中第一个人脸
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                // 双人脸模板：只有刚添加新人脸时才自动选中第一个
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，不自动选中，等待用户手动选择")
                    // 不自动选中，让用户手动选择
                }
            }
        }
    }

    /**
     * 人脸被选中
     */
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        // Called from FaceGalleryAdapter clicks. It records the face, updates highlighting, pushes
        // the face into the current slot and refreshes the button.
        LogUtils.d("TemplateDetailVestActivity", "用户选择了人脸: $face")

        // 1. 更新选中人脸数据
        selectedFaceId = face.id?.toString() ?: ""
        // A null id becomes "", which handleStartCreateClick later treats as "no face chosen".
        selectedFaceUrl = face.url ?: ""
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸URL: $selectedFaceUrl")

        // 2. 更新选中状态UI
        updateFaceSelectionUI()

        // 3. 如果当前有选中的格子，将选中的人脸数据填入到该格子中
        if (selectedSide.isNotEmpty()) {
            // selectedSide starts as "left", so this also runs for single-face templates.
            // setSelectedSideFace then stores the face in the left slot and schedules a switch to
            // the right one.
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 4. 更新开始按钮状态
        updateStartButtonState()
    }

    /**
     * The badge needs more than 0 points and a non-free template. Points 20 with isFree() true
     * hides it; points 20 with isFree() false shows "20"; points null hides it.
     */
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        // Null points count as 0.
        val hasPoints = (template.points ?: 0L) > 0L && !template.isFree()
        if (hasPoints) {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = "${template.points}"
        } else {
            binding.layoutPoints.visibility = View.GONE
        }
    }

    /**
     * Sets one of two mipmap icons; it changes no other state. Both the favorite click path and
     * bindTemplateDataToUI use it.
     */
    internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect_un)
        }
    }

    /**
     * 切换收藏状态
     */
    private fun toggleFavorite() {
        val id = templateId.toLongOrNull() ?: return

        if (templateDetail?.isSelected() == true) {
            // 已收藏，执行取消收藏
            publicRepository.removeFavorite(id, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    templateDetail?.apply {
                        isSelect = 0L
                        updateFavoriteIcon(binding.ivFavorite, false)
                        ToastUtil.show(this@TemplateDetailVestActivity, "已取消收藏")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        } else {
            // 未收藏，执行收藏
            publicRepository.addFavorite(id, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    templateDetail?.apply {
                        isSelect = 1L
                        updateFavoriteIcon(binding.ivFavorite, true)
                        ToastUtil.show(this@TemplateDetailVestActivity, "收藏成功")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        }
    }

    /**
     * 处理开始制作按钮点击
     */
    private fun handleStartCreateClick() {
        // Entry for the start button: reports tracking, then branches on whether a face is already
        // chosen.
        LogUtils.d("TemplateDetailVestActivity", "=== 开始制作按钮点击 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板名称: ${templateDetail?.name}")
        
        // "make" is always sent to the process tracker; the source-specific events below are sent
        // in addition.
        UmengEventTracker.trackProcessClick(this, "make", templateId)
        
        // 从Intent获取来源并发送对应埋点
        val fromSource = intent.getStringExtra("source") ?: ""
        // Only sources containing "PlayFragment" or "WorkFragment" (case ignored) send an extra
        // event; any other source sends none.
        when {
            fromSource.contains("PlayFragment", true) -> {
                UmengEventTracker.trackMoreClick(this, "make", templateId)
            }
            fromSource.contains("WorkFragment", true) -> {
                UmengEventTracker.trackGalleryClick(this, "make", templateId)
            }
        }
        
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailVestActivity", "模板积分: ${templateDetail?.points}")
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")

        // 根据模板是否有人脸来决定直接启动制作还是先选择图片
        val hasFaces = selectedFaceId.isNotEmpty()
        // hasFaces means selectedFaceId is non-empty, not that the template uses faces. In dual
        // mode a face clicked in FaceAdapter fills a slot without touching selectedFaceId.
        LogUtils.d("TemplateDetailVestActivity", "是否有人脸: $hasFaces")
        
        // With a chosen face the member and pay-pop gates apply first. Without one,
        // proceedWithCreationFlow runs directly, which still applies the points check and then
        // opens the photo dialog.
        if (hasFaces) {
            LogUtils.d("TemplateDetailVestActivity", "有人脸，检查会员权限")
            // 有人脸，需要先检查用户是否是会员
            checkMembershipPermission()
        } else {
            LogUtils.d("TemplateDetailVestActivity", "没有人脸，直接进入选择图片流程")
            // 没有人脸，先进入选择图片页面
            proceedWithCreationFlow()
        }
        
        LogUtils.d("TemplateDetailVestActivity", "=== 开始制作按钮点击结束 ===")
    }

    /**
     * 检查用户是否是会员，并根据积分决定后续流程
     */
    private fun checkMembershipPermission() {
        // Gates run in order: free template, active member, points-priced template, then the pay
        // pop. The first three go straight to proceedWithCreationFlow.
        LogUtils.d("TemplateDetailVestActivity", "=== 检查会员权限 ===")
        
        // Free templates skip every paid gate. isFree() == true is false when templateDetail is
        // null, so a missing template goes on to the checks below.
        if (templateDetail?.isFree() == true) {
            LogUtils.d("TemplateDetailVestActivity", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        // 首先检查用户是否已经是会员
        val userInfoManager = UserInfoManager.getInstance()
        // Members skip the pay pop. Points-priced templates are still checked inside
        // proceedWithCreationFlow.
        if (userInfoManager.isActiveMember()) {
            LogUtils.d("TemplateDetailVestActivity", "用户已经是会员，直接开始制作")
            proceedWithCreationFlow()
            LogUtils.d("TemplateDetailVestActivity", "=== 检查会员权限结束 ===")
            return
        }
        
        // Only non-members reach the points or pay-pop branches.
        LogUtils.d("TemplateDetailVestActivity", "用户不是会员，检查模板积分要求")
        
        // 获取模板积分要求
        val templatePoints = templateDetail?.points ?: 0L
        
        // 如果模板需要积分，直接进入制作流程
        if (templatePoints > 0) {
            // Points-priced templates skip the pay pop here; checkUserPointsAndProceed inside
            // proceedWithCreationFlow decides whether the user can pay.
            LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $templatePoints，检查用户积分")
            proceedWithCreationFlow()
        } else {
            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
            // check payPop配置
            if (com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().getViewType() == 0) {
                // viewType=0 审核模式：走普通会员/挽留弹窗流程，禁用激励视频
                LogUtils.d("TemplateDetailVestActivity", "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                // Both viewType branches pass the same "before" decision callback. Only the other
                // branch adds an after-close callback, which routes to
                // checkAndShowRewardedVideoAfterRetention; here that argument is null. Decision
                // rule: a null config continues, necessarily == 1 stops, any other value
                // continues.
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "before",
                    { config ->
                        if (config != null) {
                            // A non-null config still continues unless necessarily is exactly 1;
                            // for example necessarily 0 or null proceeds.
                            LogUtils.d("TemplateDetailVestActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                            // necessarily == 1 ends the flow here; the user stays on the detail
                            // page.
                            if (config.necessarily == 1) {
                                LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
                            } else {
                                LogUtils.d("TemplateDetailVestActivity", "非硬卡模式，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        } else {
                            // A null config means no pop is needed, and creation continues at
                            // once.
                            LogUtils.d("TemplateDetailVestActivity", "无需显示付费弹窗，继续制作流程")
                            proceedWithCreationFlow()
                        }
                    },
                    true,
                    true,
                    null
                )
            } else {
                // 非审核模式：走普通会员/挽留流程，挽留弹窗关闭后检查激励视频
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "before",
                    { config ->
                        if (config != null) {
                            LogUtils.d("TemplateDetailVestActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                            if (config.necessarily == 1) {
                                LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
                            } else {
                                LogUtils.d("TemplateDetailVestActivity", "非硬卡模式，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        } else {
                            LogUtils.d("TemplateDetailVestActivity", "无需显示付费弹窗，继续制作流程")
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

        LogUtils.d("TemplateDetailVestActivity", "=== 检查会员权限结束 ===")
    }
    
    /**
     * 挽留弹窗关闭后，检查是否显示激励视频弹窗
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        // Runs after the retention pop closes in the non-zero viewType branch. Each path ends in
        // the same necessarily rule unless the template is free.
        LogUtils.d("TemplateDetailVestActivity", "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")

        LogUtils.d("TemplateDetailVestActivity", "config: $config")
        LogUtils.d("TemplateDetailVestActivity", "templateDetail?.isFree(): ${templateDetail?.isFree()}")

        // OPPO渠道直接判断，不显示激励视频
        if (ChannelUtils.isOppoChannel) {
            // On the OPPO channel the necessarily rule is applied at once, and this method returns
            // before the free-template check.
            LogUtils.d("TemplateDetailVestActivity", "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            // A null config counts as "not 1", so creation continues.
            if (config?.necessarily == 1) {
                LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        // 判断是否显示激励视频：免费模板不显示
        val shouldShowRewardedVideo = templateDetail?.isFree() != true
        // Free templates continue unconditionally; isFree() != true is true when templateDetail is
        // null.
        if (!shouldShowRewardedVideo) {
            LogUtils.d("TemplateDetailVestActivity", "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        // For paid templates the decision is the same necessarily rule used in
        // checkMembershipPermission.
        if (config?.necessarily == 1) {
            LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
        return

        val viewType = PayPopManager.getInstance().getViewType()
        LogUtils.d("TemplateDetailVestActivity", "viewType: $viewType")
        if (viewType == 0) {
            LogUtils.d("TemplateDetailVestActivity", "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (config?.necessarily == 1) {
                LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        LogUtils.d("TemplateDetailVestActivity", "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")

        if (config?.necessarily == 1) {
            LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }

        LogUtils.d("TemplateDetailVestActivity", "=== 挽留弹窗关闭检查结束 ===")
    }

    /**
     * Null until loadTemplateDetail succeeds. Nearly every method reads it with safe calls and
     * treats a missing field as 0, false or "".
     */
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * Id of the face in the left slot. "" means empty; the fallback fill stores "temp_<millis>",
     * which counts as filled for the button but is dropped when ids are converted to Long.
     */
    internal var leftFaceId: String = ""
    /**
     * Right-slot counterpart of leftFaceId; the same empty and placeholder rules apply.
     */
    internal var rightFaceId: String = ""

    /**
     * 继续制作流程 - 检查积分或进入制作
     */
    private fun proceedWithCreationFlow() {
        // Continues after the gates: cancels delayed pay-pop work, checks points, then picks
        // between the progress screen and the photo dialog.
        LogUtils.d("TemplateDetailVestActivity", "=== 继续制作流程 ===")

        // 取消PayPopTriggerManager的延迟任务
        LogUtils.d("TemplateDetailVestActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        // Cancels before anything else so delayed pay-pop work from the earlier check no longer
        // runs once creation proceeds.
        PayPopTriggerManager.cancelPendingTasks()

        // 检查模板积分
        templateDetail?.let { template ->
            val requiredPoints = template.points ?: 0L
            // A price above 0 hands the flow to checkUserPointsAndProceed, which ends in
            // proceedWithCreation. The return skips the branching below because that method
            // repeats it.
            if (requiredPoints > 0) {
                LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints，检查用户积分")
                // The flow continues asynchronously from there when user info has to be fetched.
                checkUserPointsAndProceed(requiredPoints)
                return
            }

            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
        }

        // 🔧 检查是否是玩法模板，如果是，直接显示照片选择弹窗
        if (templateDetail?.type == 3L) {
            // Type 3 templates always go through the photo dialog, even when faces are selected.
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，直接显示照片选择弹窗")
            openCameraDialog()
            return
        }

        // 🚀 根据faceNum和选择的人脸ID决定流程
        val faceNum = templateDetail?.faceNum ?: 0L
        // More than one face needs both slot ids non-empty. For example left "7" with right ""
        // opens the dialog instead of navigating.
        if (faceNum > 1) {
            // 双人脸模式：检查是否已选择人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        } else {
            // 单人脸模式：检查是否已选择人脸
            if (selectedFaceId.isNotEmpty()) {
                // Single-face mode, including a faceNum of 0 or null, navigates whenever
                // selectedFaceId is set.
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        }
    }

    /**
     * 检查用户积分并决定是否继续制作流程
     * @param requiredPoints 模板所需积分
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        // Compares the user's points with the price, from the cache when present or from a fresh
        // request otherwise. Enough points resumes proceedWithCreation; too few opens the points
        // shop, or shows a toast when Const.isFree is true.
        LogUtils.d("TemplateDetailVestActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints")

        // Same manager preloadUserInfo filled, so a successful preload makes this a synchronous
        // check.
        val userInfoManager = UserInfoManager.getInstance()

        // 首先检查缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            // Cached balance, compared below against the price narrowed to Int.
            val userPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailVestActivity", "从缓存获取用户积分: $userPoints")

            // Equal counts as enough: balance 30 with price 30 continues; balance 25 with price 30
            // opens the shop carrying "points" = 25.
            if (userPoints >= requiredPoints.toInt()) {
                // 积分充足，继续制作流程
                LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                // 积分不足，显示积分购买界面
                LogUtils.d("TemplateDetailVestActivity", "积分不足")

                // The shop opens only when Const.isFree is false; otherwise a toast explains that
                // points are not available.
                if (!Const.isFree) {
                    // The shop is started without a result, so nothing here resumes creation after
                    // a purchase; the user has to press start again.
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本暂不支持积分购买
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存的用户信息，需要请求
            LogUtils.d("TemplateDetailVestActivity", "没有缓存的用户信息，开始获取")
            // The loader covers the network round trip and is dismissed in both callbacks.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            // Used only when there is no cache. The success branch repeats the cached comparison
            // with the fresh balance.
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                    // The loader is dismissed before the UI work is posted.
                    LoadingDialogUtils.dismiss()
                    // The comparison and any navigation are posted to the main thread, because the
                    // thread the callback arrives on is not shown here.
                    runOnUiThread {
                        // A null balance counts as 0, so any positive price leads to the shop or
                        // the toast.
                        val userPoints = userInfo.points ?: 0
                        LogUtils.d("TemplateDetailVestActivity", "从接口获取用户积分: $userPoints")

                        // Compares against the Long price directly; the rule matches the cached
                        // path, so equal still counts as enough.
                        if (userPoints >= requiredPoints) {
                            // 积分充足，继续制作流程
                            LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                            proceedWithCreation()
                        } else {
                            // 积分不足，显示积分购买界面
                            LogUtils.d("TemplateDetailVestActivity", "积分不足，${if (Const.isFree) "暂不支持积分购买" else "跳转到积分购买界面"}")

                            if (!Const.isFree) {
                                val intent = Intent(this@TemplateDetailVestActivity, QZPointsBuyActivity::class.java)
                                intent.putExtra("points", userPoints)
                                startActivity(intent)
                                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                            } else {
                                // 免费版本暂不支持积分购买
                                ToastUtil.show(this@TemplateDetailVestActivity, "免费版本暂不支持积分功能")
                                LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                            }
                        }
                    }
                }

                // Failure ends the flow with a toast that includes the error text; the user must
                // press start again.
                override fun onError(code: Int, error: String) {
                    LoadingDialogUtils.dismiss()
                    runOnUiThread {
                        LogUtils.e("TemplateDetailVestActivity", "获取用户信息失败: $error")
                        ToastUtil.show(this@TemplateDetailVestActivity, "获取用户信息失败: $error")
                    }
                }
            })
        }
    }

    /**
     * 继续制作流程
     */
    internal fun proceedWithCreation() {
        // 🔧 检查是否是玩法模板，如果是，直接显示照片选择弹窗
        if (templateDetail?.type == 3L) {
            // Same routing as the end of proceedWithCreationFlow, without the pay-pop cancel and
            // points check: type 3 always opens the dialog.
            openCameraDialog()
            return
        }

        // 🚀 根据faceNum和选择的人脸ID决定流程
        val faceNum = templateDetail?.faceNum ?: 0L
        // Dual templates need both slot ids; single templates need selectedFaceId. Otherwise the
        // photo dialog opens.
        if (faceNum > 1) {
            // 双人脸模式：检查是否已选择人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        } else {
            // 单人脸模式：检查是否已选择人脸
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
        // Replaces any open dialog with a new one and routes its four callbacks to the camera,
        // gallery and permission handlers.
        LogUtils.d("TemplateDetailVestActivity", "=== 打开照片选择弹窗 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${templateDetail?.type}")

        // 🔧 如果已经有弹窗在显示，先关闭它
        photoSelectionDialog?.dismiss()

        // 根据模板类型选择弹窗样式，目前各类型均使用样式3
        val dialogStyle = when (templateDetail?.type) {
            // Every type maps to STYLE_VEST, so the style does not change with the template type.
            1L -> PhotoSelectionDialog.STYLE_VEST
            2L -> PhotoSelectionDialog.STYLE_VEST
            else -> PhotoSelectionDialog.STYLE_VEST
        }
        LogUtils.d("TemplateDetailVestActivity", "弹窗样式: $dialogStyle")
        // A new dialog is built on each call; the previous instance was dismissed just before.
        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle)

        // Camera and album choices go through permission checks first. The two permission
        // callbacks request directly and continue only when everything was granted.
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            // Reports "camera" before the permission check, so the event is counted even if
            // permission is then denied.
            override fun onTakePhoto() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择拍照，开始拍照")
                // 上报拍照点击事件
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailVestActivity,
                    "camera",
                    templateId
                )
                handleTakePhoto()
            }

            // Despite its name this callback opens the album path, reported as "album".
            override fun onStartCreate() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择开始制作，打开相册")
                // 上报开始制作点击事件
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailVestActivity,
                    "album",
                    templateId
                )

                // 🔧 选择开始制作时，一律进入选择照片模式
                handleStartCreate()
            }

            // Requests the camera permission directly. Success skips the check in handleTakePhoto
            // and starts capture at once.
            override fun onRequestCameraPermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求相机权限")
                permissionManager.requestCameraPermission(this@TemplateDetailVestActivity,
                    object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            // A partial grant (allGranted false) does nothing and shows no
                            // message.
                            if (allGranted) {
                                handleTakePhotoWithPermission()
                            }
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            // A toast appears only when the user chose not to be asked again; a
                            // plain denial is silent.
                            if (doNotAskAgain) {
                                ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                            }
                        }
                    })
            }

            // Storage counterpart of onRequestCameraPermission; success opens the gallery
            // directly.
            override fun onRequestStoragePermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求存储权限")
                permissionManager.requestStoragePermission(this@TemplateDetailVestActivity,
                    object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            if (allGranted) {
                                handleStartCreateWithPermission()
                            }
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            if (doNotAskAgain) {
                                ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                            }
                        }
                    })
            }
        })

        // The dialog shown is the newly built instance, the same one onDestroy dismisses.
        photoSelectionDialog?.show()
    }

    /**
     * 处理开始制作（选择照片）- 包含权限检查
     */
    private fun handleStartCreate() {
        // Opens the gallery once storage permission is present, requesting it first if needed.
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理相册选择 ===")

        // 首先检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有存储权限，请求权限")
            // The gallery opens only after a full grant; a partial grant silently does nothing.
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // allGranted false falls through with no message.
                    if (allGranted) {
                        // 权限获取成功，继续相册选择流程
                        handleStartCreateWithPermission()
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有存储权限，直接打开相册")
            // 已有权限，直接进行相册选择
            handleStartCreateWithPermission()
        }

        // Logged right after the request is made, before the user answers the permission prompt.
        LogUtils.d("TemplateDetailVestActivity", "=== 处理相册选择流程结束 ===")
    }

    /**
     * 处理开始制作（选择照片）- 权限已获取
     */
    private fun handleStartCreateWithPermission() {
        // The picked image comes back in onActivityResult under REQUEST_PICK_IMAGE. A failure to
        // build or launch the gallery intent is turned into a toast.
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行相册选择")

            // 打开相册选择照片
            val intent = permissionManager.openGallery(this)
            // The request code must match the REQUEST_PICK_IMAGE branch in onActivityResult for
            // the image to be processed.
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)

            LogUtils.d("TemplateDetailVestActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }

    /**
     * 处理拍照 - 包含权限检查
     */
    private fun handleTakePhoto() {
        // Camera counterpart of handleStartCreate. Unlike it, every refusal, partial or full,
        // shows a toast.
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理拍照 ===")

        // 首先检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有相机权限，请求权限")
            // Capture starts only after a full grant.
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant shows the "camera permission needed" toast.
                    if (allGranted) {
                        // 权限获取成功，继续拍照流程
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }

                // The message wording depends on whether the user chose not to be asked again.
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有相机权限，直接拍照")
            // 已有权限，直接进行拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d("TemplateDetailVestActivity", "=== 处理拍照流程结束 ===")
    }

    /**
     * 处理拍照 - 权限已获取
     */
    private fun handleTakePhotoWithPermission() {
        // Creates the output file first, because both capture paths pass it to the camera and
        // onActivityResult later checks that it exists.
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailVestActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            // Read once here and used to pick the capture path below.
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: $isHarmonyOS2")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            // A failure in createImageFile throws into the catch below, so neither capture path
            // runs without a file.
            LogUtils.d("TemplateDetailVestActivity", "照片文件: ${currentPhotoFile?.absolutePath}")

            // 🔧 针对鸿蒙2.0的特殊处理
            if (isHarmonyOS2) {
                // The Harmony 2 path has a fallback intent when the manager returns none; the
                // standard path does not.
                handleHarmony2TakePhoto()
            } else {
                // 标准拍照流程
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailVestActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照处理
     */
    private fun handleHarmony2TakePhoto() {
        // Tries the manager's camera intent first, then a plain ACTION_IMAGE_CAPTURE intent aimed
        // at the same file.
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用鸿蒙2.0专用拍照方法")

            // 通过权限管理器获取相机Intent
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent means the manager could not build one, and the fallback below is used.
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                // The fallback writes to the same file, so onActivityResult handles both paths
                // identically.
                LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 尝试第三方相机
                val thirdPartyIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match a FileProvider declared with this name; getUriForFile
                // throws when the file lies outside its configured paths, and that exception lands
                // in the catch below.
                val photoUri = androidx.core.content.FileProvider.getUriForFile(
                    this, "${packageName}.fileprovider", currentPhotoFile!!
                )
                // EXTRA_OUTPUT makes the camera write the full picture into currentPhotoFile
                // instead of returning a thumbnail in the result data.
                thirdPartyIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
                // The grants let the camera app write through the content Uri.
                thirdPartyIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                thirdPartyIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Uses REQUEST_TAKE_PHOTO, so the result goes to the same branch as the manager's
                // intent.
                startActivityForResult(thirdPartyIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            // Any failure ends with a toast; there is no further fallback.
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }


    /**
     * 处理标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        // Single attempt through the permission manager; no fallback intent is built on this path.
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用标准拍照方法")
            // currentPhotoFile was just created by handleTakePhotoWithPermission.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailVestActivity", "标准相机启动成功")
            } else {
                // A null intent only produces a toast.
                LogUtils.e("TemplateDetailVestActivity", "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 打开相册
     */
    private fun handlePickFromGallery() {
        LogUtils.d("TemplateDetailVestActivity", "打开相册")
        val context = this
        if (permissionManager.hasStoragePermission(context)) {
            LogUtils.d("TemplateDetailVestActivity", "存储权限已获取，直接打开相册")
            try {
                val intent = permissionManager.openGallery(context)
                startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
                ToastUtil.show(context, "打开相册失败")
            }
        } else {
            permissionManager.requestStoragePermission(context, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        try {
                            val intent = permissionManager.openGallery(context)
                            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
                            ToastUtil.show(context, "打开相册失败")
                        }
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(context, "需要存储权限才能选择图片")
                }
            })
        }
    }

    /**
     * Handles returns from the photo selection screen, the camera and the gallery. The order of
     * checks matters, because the dual-face flag is honored on any request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Calling super first keeps the base class's result handling in place before this method
        // returns early.
        super.onActivityResult(requestCode, resultCode, data)
        
        LogUtils.d("TemplateDetailVestActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailVestActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailVestActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailVestActivity", "data: $data")
        LogUtils.d("TemplateDetailVestActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // 检查是否是从PhotoSelectionActivity返回的结果
        if (requestCode == REQUEST_PHOTO_SELECTION && resultCode == RESULT_OK && data != null) {
            // Only a successful result with data counts; a cancelled photo selection falls through
            // to the generic checks below.
            LogUtils.d("TemplateDetailVestActivity", "=== 收到PhotoSelectionActivity返回结果 ===")

            // The flag set in navigateToPhotoSelection for faceNum > 1 comes back here and picks
            // the result handler.
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailVestActivity", "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d("TemplateDetailVestActivity", "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
            }
            // Returning stops the camera and gallery branches from also running on this result.
            return
        }

        // Non-OK codes are only logged; no state is changed.
        if (resultCode == RESULT_OK) {
            // 处理双人脸模式的返回结果
            if (data?.getBooleanExtra("is_dual_face_mode", false) == true) {
                // Any OK result carrying the dual-face flag is treated as a photo selection
                // result, whatever its request code.
                LogUtils.d("TemplateDetailVestActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
            
            // The request codes come from XPermissionManager and match the ones used to launch the
            // camera and the gallery.
            when (requestCode) {
                // The camera wrote to currentPhotoFile through EXTRA_OUTPUT, so the result data is
                // ignored and only the file is checked.
                XPermissionManager.REQUEST_TAKE_PHOTO -> { // 拍照
                    LogUtils.d("TemplateDetailVestActivity", "=== 拍照完成 ===")
                    LogUtils.d("TemplateDetailVestActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    // 检查照片文件是否存在
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        // The file must exist; when it does not, the else branch below tries a
                        // search on Harmony 2 or shows a toast.
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d("TemplateDetailVestActivity", "照片路径: $photoPath")
                        LogUtils.d("TemplateDetailVestActivity", "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d("TemplateDetailVestActivity", "照片权限: ${currentPhotoFile!!.canRead()}")
                        
                        LogUtils.d("TemplateDetailVestActivity", "=== 拍照完成结束 ===")
                        
                        // OPPO X Find图片验证
                        LogUtils.d("TemplateDetailVestActivity", "=== 开始OPPO X Find图片验证 ===")
                        // Validation runs on the file path. A failure shows the error dialog and
                        // stops before any processing.
                        val oppoValidationResult = OPPOXFindImageValidator.validateImageFile(this, photoPath)
                        // An invalid result stops the flow; nothing is forwarded to the selection
                        // screen.
                        if (!oppoValidationResult.isValid) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${oppoValidationResult.message}")
                            showImageValidationErrorDialog(oppoValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val photoUri = Uri.fromFile(File(photoPath))
                        // Processing may produce a compressed copy and a new Uri; a failed result
                        // is shown through the same error dialog.
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, photoUri)
                        
                        if (!harmonyResult.success) {
                            LogUtils.e("TemplateDetailVestActivity", "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        // compressedPath feeds only the log; the navigation uses finalPhotoUri.
                        val finalPhotoPath = harmonyResult.compressedPath ?: photoPath
                        // Without a processed Uri the original file Uri is sent on.
                        val finalPhotoUri = harmonyResult.finalUri ?: Uri.fromFile(File(photoPath))
                        
                        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        LogUtils.d("TemplateDetailVestActivity", "最终图片路径: $finalPhotoPath")
                        LogUtils.d("TemplateDetailVestActivity", "最终图片URI: $finalPhotoUri")
                        
                        // 跳转到编辑页面
                        navigateToPhotoSelection(finalPhotoUri)
                    } else {
                        // A missing file usually means the capture did not save. Harmony 2 gets a
                        // search by file-name prefix; other systems get a toast.
                        LogUtils.w("TemplateDetailVestActivity", "拍照失败，文件不存在")
                        LogUtils.w("TemplateDetailVestActivity", "currentPhotoFile: $currentPhotoFile")
                        if (currentPhotoFile != null) {
                            LogUtils.w("TemplateDetailVestActivity", "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w("TemplateDetailVestActivity", "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w("TemplateDetailVestActivity", "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        
                        // 针对鸿蒙2.0系统，尝试查找照片文件
                        if (XPermissionManager.isHarmonyOS2()) {
                            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统，尝试查找照片文件")
                            // The search replaces currentPhotoFile when it finds a file and
                            // continues the same validation path.
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this, "拍照失败，照片文件不存在")
                        }
                    }
                }
                
                // The gallery returns a content Uri in data.data; a null Uri ends with a toast.
                XPermissionManager.REQUEST_PICK_IMAGE -> { // 相册
                    LogUtils.d("TemplateDetailVestActivity", "=== 相册选择完成 ===")
                    // The picked image's Uri; a null data or data.data ends the branch with the
                    // toast below.
                    var imageUri = data?.data
                    if (imageUri != null) {
                        // 获取图片路径
                        val imagePath = when {
                            // On MIUI the picture is copied into private storage. The resulting
                            // path, like the non-MIUI path, is only logged; validation and
                            // processing below use imageUri.
                            SystemDetectionUtils.isMIUI() -> {
                                // MIUI系统需要复制图片到私有目录
                                LogUtils.d("TemplateDetailVestActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                            }
                            else -> {
                                // 其他系统直接使用XPermissionManager获取路径
                                permissionManager.getImagePath(this, imageUri)
                            }
                        }
                        
                        // Both the Uri and the resolved path go to the log, which helps compare
                        // MIUI copies with the source.
                        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
                        LogUtils.d("TemplateDetailVestActivity", "图片路径: $imagePath")
                        LogUtils.d("TemplateDetailVestActivity", "=== 相册选择完成结束 ===")
                        
                        // OPPO X Find图片验证
                        LogUtils.d("TemplateDetailVestActivity", "=== 开始OPPO X Find图片验证 ===")
                        // Gallery images are validated from the Uri, camera images from the file
                        // path; failure handling is the same.
                        val validationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                        if (!validationResult.isValid) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${validationResult.message}")
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                        
                        // A failed processing result uses the same error dialog as a failed
                        // validation.
                        if (!harmonyResult.success) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        // Falls back to the original gallery Uri when processing returns no new
                        // Uri.
                        val processedImageUri = harmonyResult.finalUri ?: imageUri
                        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        if (harmonyResult.compressedPath != null) {
                            LogUtils.d("TemplateDetailVestActivity", "使用压缩后的图片: ${harmonyResult.compressedPath}")
                        } else {
                            LogUtils.d("TemplateDetailVestActivity", "使用原始图片")
                        }
                        
                        // The selection screen's answer returns under REQUEST_PHOTO_SELECTION,
                        // handled at the top of this method.
                        navigateToPhotoSelection(processedImageUri)
                    } else {
                        // A null Uri shows a retry toast; the dialog is not reopened.
                        LogUtils.w("TemplateDetailVestActivity", "相册选择失败，图片URI为空")
                        ToastUtil.show(this, "相册选择失败，请重试")
                    }
                }
                
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel from any launched screen is only logged.
            LogUtils.d("TemplateDetailVestActivity", "用户取消了操作")
        } else {
            // Any other result code is only logged.
            LogUtils.w("TemplateDetailVestActivity", "操作失败，resultCode: $resultCode")
        }
    }
    

    /**
     * 解析图片URL响应
     */
    private fun parseImageUrl(response: String): String {
        return try {
            LogUtils.d("TemplateDetailVestActivity", "开始解析图片URL，响应: $response")
            
            // 尝试解析JSON响应
            val jsonObject = JSONObject(response)
            
            // 检查code字段
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("TemplateDetailVestActivity", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 只有0和200视为成功
            if (code != 0 && code != 200) {
                LogUtils.e("TemplateDetailVestActivity", "服务器返回错误，code: $code, msg: $msg")
                return ""
            }
            LogUtils.d("TemplateDetailVestActivity", "服务器返回成功，code: $code")
            
            // 检查data字段是否包含有效的图片URL
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d("TemplateDetailVestActivity", "提取到有效的图片URL: $data")
                return data
            }
            
            // 如果data字段无效，返回空字符串
            LogUtils.e("TemplateDetailVestActivity", "成功响应但data字段无效: $data")
            return ""
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "解析图片URL失败: ${e.message}")
            
            // 如果JSON解析失败，检查响应是否直接是URL
            if (isValidImageUrl(response)) {
                LogUtils.d("TemplateDetailVestActivity", "JSON解析失败，但响应是有效URL: $response")
                return response
            }
            
            LogUtils.e("TemplateDetailVestActivity", "JSON解析失败且响应不是有效URL: $response")
            return ""
        }
    }
    
    /**
     * 检查URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        return when {
            // 检查是否包含错误代码
            url.contains("1008007004") -> false
            url.contains("1008007001") -> false
            // 检查是否包含中文错误信息
            url.contains("违规") -> false
            // 检查URL格式
            url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") -> true
            else -> false
        }
    }
    
    /**
     * 添加图片到人脸库并填充到选中边
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        // Does no upload itself. It marks a new face, waits 1000 ms, reloads the library and then
        // auto-fills the newest face into the slot named by the selectedSide field; the side
        // parameter only appears in the logs. Because onActivityResult runs before onResume,
        // onResume also sees the flag and, for dual templates, schedules its own reload.
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        
        // 设置标志位，表示刚刚添加了新人脸
        isJustAddedNewFace = true
        // The flag is what lets loadFaceLibrary and the gallery setup methods auto-select and
        // auto-fill; onResume clears it after its own delayed reload.
        LogUtils.d("TemplateDetailVestActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")
        
        // 延迟后刷新人脸库并处理填充切换
        Handler(Looper.getMainLooper()).postDelayed({
            // The delay runs on the main looper, so the callback below may touch views directly.
            LogUtils.d("TemplateDetailVestActivity", "延迟结束，开始刷新人脸库并处理填充切换")
            // 重新加载人脸列表并执行填充切换
            loadFaceLibraryWithCallback {
                LogUtils.d("TemplateDetailVestActivity", "=== 人脸库刷新完成回调开始 ===")
                // 找到新添加的人脸
                val newFaceIndex = if (faceList.isNotEmpty()) faceList.size - 1 else -1
                // Only whether the list is empty matters; the index is the last position or -1.
                LogUtils.d("TemplateDetailVestActivity", "找到新添加的人脸索引: $newFaceIndex")
                
                // An empty library (or a failed reload, which keeps the old list) with no faces
                // skips the fill.
                if (newFaceIndex != -1) {
                    LogUtils.d("TemplateDetailVestActivity", "切换到新添加的人脸")
                    // 执行填充切换
                    LogUtils.d("TemplateDetailVestActivity", "开始执行人脸填充切换")
                    // Fills the newest entry, the last in faceList, into the current slot, then
                    // selects the first entry as well.
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailVestActivity", "人脸填充切换调用完成")
                } else {
                    LogUtils.w("TemplateDetailVestActivity", "未找到新添加的人脸")
                }
                LogUtils.d("TemplateDetailVestActivity", "=== 人脸库刷新完成回调结束 ===")
            }
        }, 1000) // 延迟1秒
    }
    
    

    /**
     * 刷新人脸库（带回调）
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Same request as loadFaceLibrary, but no face UI is rebuilt; the caller's block runs
        // after either outcome.
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // Cleared only on success, so an error keeps the previous list for the callback.
                faceList.clear()
                data?.takeIf { it.isNotEmpty() }?.let {
                    faceList.addAll(it)             
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库刷新成功，数量: ${faceList.size}")
                // Called whether or not the response had items.
                onComplete()
            }
            
            // The callback still runs on error, so callers must handle an unchanged or empty
            // faceList themselves.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                // Runs the caller's block with faceList as it was before the request.
                onComplete()
            }
        })
    }

    /**
     * 处理上传完成后的逻辑
     */
    fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        // Places an uploaded image into the given slot, selects the first library face and then
        // schedules a switch to the other slot. The two branches differ only in whether the URL
        // was already in faceList.
        LogUtils.d("TemplateDetailVestActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 通过URL找到新添加的人脸ID
        val newFaceData = faceList.find { it.url == imageUrl }
        // An exact URL match is needed; a URL with different query parameters counts as not found.
        if (newFaceData != null) {
            // The found id only feeds the log; fillNewFaceToSelectedSide repeats the lookup
            // itself.
            val newFaceId = newFaceData.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")

            // 1. 直接填充新人脸到当前选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            // 2. 然后自动选择第一张人脸
            autoSelectFirstFaceInGallery()

            // 3. 自动切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            // Any side other than "left" switches to "left"; "left" switches to "right".
            LogUtils.d("TemplateDetailVestActivity", "自动切换到另一个格子: $targetSide")
            
            // 使用公共的自动切换方法
            scheduleSideSwitch(targetSide, maxAttempts = 3)

            LogUtils.d("TemplateDetailVestActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            // The fallback still fills the slot; fillNewFaceToSelectedSide then stores a "temp_"
            // placeholder id.
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据，使用备用方案")
            
            // 备用方案：直接填充图片到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 人脸库不为空时自动选择第一张人脸
            if (faceList.isNotEmpty()) {
                // autoSelectFirstFaceInGallery returns early on an empty list, and this guard
                // skips it in that case.
                autoSelectFirstFaceInGallery()
            }
            
            // 自动切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "备用方案：自动切换到另一个格子: $targetSide")
            
            // 使用公共的自动切换方法
            scheduleSideSwitch(targetSide, maxAttempts = 3)
            
            LogUtils.d("TemplateDetailVestActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        // Writes the image into the named slot: id, URL, the large avatar, the small avatar, and
        // hiding the "+" label. Only "left" and "right" are handled; any other side changes
        // nothing but still refreshes the button.
        LogUtils.d("TemplateDetailVestActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 通过URL找到新添加的人脸ID
        val newFaceData = faceList.find { it.url == imageUrl }
        // With a match the slot gets the library id, which later converts to Long for img_ids.
        if (newFaceData != null) {
            val newFaceId = newFaceData.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")
            
            // Left fills ivMaleAvatar and ivMaleAvatarSmall; right fills the female pair.
            if (selectedSide == "left") {
                // A null id on the matched face stores "", leaving the slot counted as empty by
                // the button check.
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                
                // 用新图片显示左边格子的头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView1.visibility = View.GONE
                // The small avatar is made visible before loading, so the image appears in place
                // of the hidden label.
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                
                // 用新图片显示右边格子的头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView2.visibility = View.GONE
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子")
            }
            
            // The button enables once both slots have ids.
            updateStartButtonState()
        } else {
            // Dumps the whole list so a URL mismatch can be compared entry by entry.
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailVestActivity", "人脸库列表内容:")
            
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailVestActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            // 尝试使用图片URL直接填充
            LogUtils.d("TemplateDetailVestActivity", "尝试使用图片URL直接填充作为备用方案")
            
            // Without a match the slot gets a placeholder id of the form "temp_<millis>", for
            // example "temp_1712345678901".
            if (selectedSide == "left") {
                // The placeholder is non-empty, so updateStartButtonState counts the slot as
                // filled; performNavigateToCreationProgressWithFace drops it because toLongOrNull
                // returns null.
                leftFaceId = "temp_${System.currentTimeMillis()}" // 使用临时ID
            leftFaceUrl = imageUrl

                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView1.visibility = View.GONE
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 使用临时ID
                rightFaceUrl = imageUrl

                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView2.visibility = View.GONE
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            updateStartButtonState()
        }
    }

    /**
     * 鸿蒙2.0照片文件查找
     */
    private fun handleHarmony2PhotoSearch() {
        // Fallback when the expected camera file is missing on Harmony 2: searches by the "JPEG_"
        // prefix, then runs validation and processing before navigating.
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始鸿蒙2.0照片文件查找")
            
            // 使用鸿蒙2.0兼容工具查找照片文件
            val harmonyPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
                    // No match ends with a toast asking the user to shoot again.
                    if (harmonyPhotoFile != null) {
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0找到照片文件，继续处理")
            
            // The found file replaces currentPhotoFile, so later reads point at the real picture.
            currentPhotoFile = harmonyPhotoFile // 设置为成员变量
            
            LogUtils.d("TemplateDetailVestActivity", "=== 鸿蒙2.0照片文件处理 ===")
            
            // OPPO图片验证
            val oppoValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(
                this, 
                harmonyPhotoFile.absolutePath
            )
            
            // This path validates through OPPOImageValidationUtils and reports through
            // OPPOErrorHandler, not through showImageValidationErrorDialog.
            if (!oppoValidationResult.isValid) {
                LogUtils.e("TemplateDetailVestActivity", "OPPO图片验证失败: ${oppoValidationResult.message}")
                // The error UI comes from OPPOErrorHandler, so the retry buttons of
                // showImageValidationErrorDialog are not offered here.
                OPPOErrorHandler.showOPPOImageValidationError(this, oppoValidationResult.message)
                return
            }
            
            // 使用鸿蒙OS图片处理系统
            val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(harmonyPhotoFile))
            
            // Only a successful processing result navigates; failure shows a toast with the
            // message.
            if (harmonyResult.success) {
                // 使用处理后的文件
                val finalUri = harmonyResult.finalUri ?: Uri.fromFile(harmonyPhotoFile)
                
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                
                // 直接跳转到图片选择展示页面
                navigateToPhotoSelection(finalUri)
            } else {
                LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
            }
        } else {
            // Both a missing file and a thrown exception end in a toast.
            LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0未找到照片文件")
            
        // Asks the user to capture again; currentPhotoFile is left as it was.
        ToastUtil.show(this, "未找到照片文件，请重试拍照")

        }
            
        } catch (e: Exception) {
            // Exceptions from the search, validation or processing are caught together here.
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }

    /**
     * 跳转到图片选择展示页面
     */
    private fun navigateToPhotoSelection(imageUri: Uri) {
        // Hands the picture and the template facts to the selection screen and waits for its
        // result under REQUEST_PHOTO_SELECTION.
        LogUtils.d("TemplateDetailVestActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 获取优化后的模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        // The type is recomputed from templateDetail when present and falls back to templateType
        // when it is null.
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 获取视频URL（如果是视频模板）
        val videoUrl = if (optimizedTemplateType == TYPE_VIDEO) {
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        // The video URL is empty unless the mapped type is TYPE_VIDEO.
        LogUtils.d("TemplateDetailVestActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        // The Uri travels as a string; the receiving screen must parse it back.
        val intent = Intent(this, QZPhotoSelectionActivity::class.java)
        intent.putExtra("image_uri", imageUri.toString())
        intent.putExtra("template_id", templateId)
        intent.putExtra("template_title", templateTitle)
        intent.putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
        // A missing template sends 0 faces, which the selection screen receives as single-face.
        intent.putExtra("face_num", templateDetail?.faceNum ?: 0L)
        
        // 传递模板相关信息，用于预览页面显示
        intent.putExtra("template_cover_url", templateDetail?.cover ?: "")
        // makeTime, the price and the free flag are forwarded for the preview; missing values
        // become 0, 0 and false.
        intent.putExtra("make_time", templateDetail?.makeTime ?: 0L)
        intent.putExtra("template_points", templateDetail?.points ?: 0L)
        // Forwards the free flag; a missing template sends false.
        intent.putExtra("is_free_template", templateDetail?.isFree() ?: false)
        
        // 传递视频路径（如果是视频模板）
        if (videoUrl.isNotEmpty()) {
            // The extra is omitted rather than sent empty when no video was found.
            intent.putExtra("template_video_url", videoUrl)
        }
        
        // 传递双人模板的按格子存储信息
        if (templateDetail?.faceNum != null && templateDetail!!.faceNum!! > 1) {
            // These extras go only for faceNum > 1. The flag comes back in the result and steers
            // onActivityResult to handleDualFaceModeResult.
            intent.putExtra("is_dual_face_mode", true)
            intent.putExtra("current_selected_side", selectedSide)
            intent.putExtra("left_face_id", leftFaceId)
            intent.putExtra("right_face_id", rightFaceId)
        }
        
        // Started for a result; the answer is read at the top of onActivityResult.
        startActivityForResult(intent, REQUEST_PHOTO_SELECTION)
    }

    /**
     * A single-face result needs only face_url; selected_image_path is logged but not used.
     */
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d(TAG, "=== 处理单人脸模式返回结果 ===")

        // Logged only; the face URL below is what continues the flow.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "人脸URL: $faceUrl")

        // Without a face URL nothing changes apart from an error log.
        if (faceUrl.isNotEmpty()) {
            // 设置标志位，表示这是刚添加的新人脸
            LogUtils.d(TAG, "单人脸模式：设置标志位")
            // addImageToFaceLibraryAndFill sets the same flag again; "single" is passed as the
            // side but that method only logs it.
            isJustAddedNewFace = true

            // 将图片添加到人脸库并填充当前切片
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e(TAG, "单人脸模式返回结果数据不完整")
        }
    }

    /**
     * A dual result needs both face_url and current_selected_side; the side echoes the
     * selectedSide sent in navigateToPhotoSelection.
     */
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val currentSide = data.getStringExtra(
            "current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d(TAG, "双人脸模式返回结果：")
        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "当前选中边: $currentSide")
        LogUtils.d(TAG, "人脸URL: $faceUrl")

        // Either value missing stops the flow with an error log.
        if (faceUrl.isNotEmpty() && currentSide.isNotEmpty()) {
            // 设置标志位，表示这是刚添加的新人脸
            LogUtils.d(TAG, "=== 设置标志位 ===")
            LogUtils.d(TAG, "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            // Set before the fill so that onResume, which runs after this result, sees the flag
            // and schedules its own reload.
            isJustAddedNewFace = true
            LogUtils.d(TAG, "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d(TAG, "=== 标志位设置完成 ===")

            // 将图片添加到人脸库并填充对应的切片
            addImageToFaceLibraryAndFill(faceUrl, currentSide)
        } else {
            LogUtils.e(TAG, "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 根据类型显示错误提示对话框
     */
    private fun showImageValidationErrorDialog( message: String) {
        // Maps the validation message to a dialog type by substring, then shows either the
        // choose-again dialog or a generic dialog with retry.
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        // Only "尺寸过小" selects IMAGE_TOO_SMALL; the three other listed phrases and any other text
        // map to IMAGE_VALIDATION_ERROR. A message such as "图片尺寸过小" gets the album/camera choice.
        val errorType = when {
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        // IMAGE_TOO_SMALL uses the overload without the message text and offers album or camera
        // directly.
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 使用带回调的方法，因为需要用户选择
            ErrorDialog.show(
                this,
                errorType,
                object : ErrorDialog.OnErrorDialogClickListener {
                    // The main action reopens the album through the storage-checked path.
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 自动打开相册选择
                        handleStartCreate()
                    }

                    // The secondary action goes through the camera-permission check before
                    // capture.
                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 自动打开相机拍照
                        handleTakePhoto()
                    }

                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }
                }
            )
        } else {
            // Generic errors show the message itself; only the secondary button does anything.
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击确认按钮")
                    // 确认按钮，不需要特殊处理
                }

                // Retry reopens the whole photo dialog rather than a specific source.
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户点击重试按钮")
                    // 重试按钮，自动打开选择方式
                    openCameraDialog()
                }

                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                    // 关闭按钮，不需要特殊处理
                }
            })
        }
    }

    /**
     * 显示没有检测到人脸对话框
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialog.show(
            this,
            ErrorDialog.ErrorType.NO_FACE_DETECTED,
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    // 重新选择 - 打开相册重新选择
                    handlePickFromGallery()
                }

                override fun onSecondaryActionClick() {
                    // 直接拍照 - 打开相机拍照
                    handleTakePhoto()
                }

                override fun onCloseClick() {
                    // 关闭对话框，不执行任何操作
                }
            }
        )
    }

    /**
     * 直接跳转到制作界面（使用选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        // Runs the pre-check before navigating. Success navigates, and so do IMAGE_TOO_SMALL and
        // NO_FACE_DETECTED; storage and network failures show toasts; other error types stop with
        // no message.
        LogUtils.d(TAG, "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId")

        // 执行数据验证
        preCheckManager.startPreCheck("", 0,
            object : CreationPreCheckManager.PreCheckCallback {
                // The guarded navigation is the only route to the progress screen from here.
                override fun onPreCheckSuccess() {
                    performNavigateToCreationProgressWithFace()
                }

                // Called with the failure type and message; the type alone chooses the reaction
                // below.
                override fun onPreCheckFailed(
                    errorType: CreationPreCheckManager.ErrorType,
                    message: String
                ) {
                    LogUtils.e(TAG,"检测失败: $errorType, $message")
                    // Only the two listed toast cases tell the user anything; unlisted types fall
                    // to the silent else branch.
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            showNetworkErrorDialog()
                        }
                        // These two failures do not block navigation here.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            performNavigateToCreationProgressWithFace()
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            performNavigateToCreationProgressWithFace()
                        }
                    else -> {
                        // 其他错误类型，不需要跳转
                    }
                    }
                }
            })
    }

    /**
     * 执行跳转到制作界面（使用选中的人脸）
     * 防重复跳转机制：如果已经在跳转过程中，直接返回
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防重复跳转机制：检查是否已经在跳转过程中
        if (isNavigatingToCreationProgress) {
            // The flag stays true after startActivity and is reset only in onResume, so repeated
            // calls before returning to this screen are ignored.
            LogUtils.w(TAG, "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        // 设置跳转标志位，防止重复跳转
        isNavigatingToCreationProgress = true

        // Null faceNum counts as single-face for the id list and the image choice.
        val faceNum = templateDetail?.faceNum ?: 0L

        // 获取人脸ID列表
        val imgIds = mutableListOf<Long>()

        // 根据模式设置不同的 imgIds
        if (faceNum > 1L) {
            // 双人脸模式，imgIds 为左右切片对应的 faceId
            if (leftFaceId.isNotEmpty()) {
                // Left comes first, then right. Ids that are not numeric are skipped, so left "12"
                // with right "temp_1700" gives [12].
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            // The right id is appended after the left one, preserving left-then-right order.
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d(TAG, "双人脸模式，imgIds: $imgIds")
        } else {
            // 单人脸模式，imgIds 为选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                // Single mode sends at most one id; "" leaves the array empty.
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d(TAG, "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                // An empty array is still sent; the extra is always present.
                LogUtils.d(TAG, "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d(TAG, "单人脸模式，imgIds: $imgIds")
        }

        // 获取优化后的模板类型
        val templateType = getOptimizedTemplateType()
        // The mapped type decides both the template_type extra and whether a video URL is looked
        // up.
        LogUtils.d(TAG, "优化后的模板类型: $templateType")

        // 获取图片URL，根据人脸数量选择合适的URL
        val imageUrl = if (faceNum > 1L) {
            // 双人脸模式：优先使用左边的图片，其次使用右边的图片
            if (leftFaceUrl.isNotEmpty()) {
                // Left wins, then right, then the selected face. setupGenderSelection fills these
                // URLs from the template's own faceURL, so they can hold template pictures even
                // before the user picks a face.
                leftFaceUrl
            } else if (rightFaceUrl.isNotEmpty()) {
                rightFaceUrl
            } else {
                // 如果左边和右边都为空，使用选中的人脸图片
                selectedFaceUrl
            }
        } else {
            // 单人脸模式，使用选中的人脸图片
            selectedFaceUrl
        }

        // The logs record all three URL candidates next to the final choice.
        LogUtils.d(TAG, "=== 制作参数准备 ===")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        LogUtils.d(TAG, "左边人脸URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸URL: $selectedFaceUrl")
        LogUtils.d(TAG, "最终使用的图片URL: $imageUrl")
        LogUtils.d(TAG, "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d(TAG, "=== 制作参数准备结束 ===")

        // 如果是视频类型（templateType=1），需要获取视频URL
        var videoUrl = ""
        // Only TYPE_VIDEO, mapped from server type 2, looks up a video URL.
        if (templateType == TYPE_VIDEO) {
            // Same lookup as the player: main url first, then the children in list order.
            videoUrl = findBestVideoUrl(templateDetail)
        }

        LogUtils.d(TAG, "模板类型: $templateType, 视频URL: $videoUrl")

        // 直接跳转到制作中页面
        val progressIntent = Intent(this, QWACreationProgressVestActivity::class.java)
        // processing_image_url is the URL chosen above; for dual templates the second face travels
        // only through img_ids.
        progressIntent.putExtra("processing_image_url", imageUrl)
        progressIntent.putExtra("template_id", templateId)
        progressIntent.putExtra("template_title", templateTitle)
        progressIntent.putExtra("template_type", templateType)
        // Always true on this path, which starts from faces already in the library.
        progressIntent.putExtra("is_using_face_library", true)
        progressIntent.putExtra("face_num", faceNum)
        // Sent as selectedFaceId even in dual mode, where it may be empty or the first library
        // face.
        progressIntent.putExtra("face_id", selectedFaceId)
        // A missing makeTime is sent as 0.
        progressIntent.putExtra(
            "make_time", templateDetail?.makeTime ?: 0L
        )

        // 传递 imgIds 数组
        progressIntent.putExtra(
            "img_ids", imgIds.toLongArray()
        )

        // 传递封面图片URL和视频URL
        progressIntent.putExtra(
            "template_cover_url", templateDetail?.cover ?: ""
        )
        // The extra is omitted when empty, matching navigateToPhotoSelection.
        if (videoUrl.isNotEmpty()) {
            progressIntent.putExtra(
                "template_video_url", videoUrl
            )
        }

        // resultcoverTime defaults to 0 when missing.
        progressIntent.putExtra(
            "resultcover_time",
            templateDetail?.resultcoverTime ?: 0L
        )
        progressIntent.putExtra(
            "template_points", templateDetail?.points ?: 0L
        )
        // A missing template sends false.
        progressIntent.putExtra("is_free_template", templateDetail?.isFree() ?: false)

        // Started without a result; the navigation flag is cleared when this screen resumes.
        startActivity(progressIntent)
    }

    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        // Despite the name, only a toast is shown.
        LogUtils.d(TAG, "显示存储空间不足的错误对话框")

        // 使用 ToastUtil 显示提示
        ToastUtil.show(this, "存储空间不足，请清理后再试")
    }

    /**
     * Also toast-only; no dialog is built.
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d(TAG, "显示网络错误对话框")

        // 使用 ToastUtil 显示提示
        ToastUtil.show(this, "网络连接失败，请检查网络")
    }

    // 模板详情页面Activity

    // 根据模板详情里的 type 和 moduleType 映射渲染类型：1=视频,2=多图,其余为3
    private fun getOptimizedTemplateType(): Int {
        // Without templateDetail the stored templateType is returned, which is TYPE_SINGLE_IMAGE
        // unless a fetch already set it.
        val template = templateDetail ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
        LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射 ===")
        LogUtils.d("TemplateDetailVestActivity", "原始type: ${template.type}")
        LogUtils.d("TemplateDetailVestActivity", "原始moduleType: ${template.moduleType}")
        // Example: type 1 with moduleType 2 returns TYPE_MULTI_IMAGE (2); type 2 returns
        // TYPE_VIDEO (1); type 1 with moduleType 1, type 3 and unknown types return
        // TYPE_SINGLE_IMAGE (3).
        return when (template.type) {
            1L -> {
                // 图片类型：根据moduleType判断
                when (template.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 模板类型 -> 单图模式")
                        TYPE_SINGLE_IMAGE
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 合集类型 -> 多图模式")
                        TYPE_MULTI_IMAGE
                    }
                    else -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        TYPE_SINGLE_IMAGE
                    }
                }
            }
            // Server video type 2 becomes render type 1.
            2L -> {
                LogUtils.d("TemplateDetailVestActivity", "视频类型 -> 视频模式")
                TYPE_VIDEO
            }
            // Type 3 has no render kind of its own and is sent as single image.
            3L -> {
                LogUtils.d("TemplateDetailVestActivity", "玩法类型 -> 玩法模式")
                TYPE_SINGLE_IMAGE
            }
            else -> {
                LogUtils.d("TemplateDetailVestActivity", "未知类型 -> 默认单图模式")
                TYPE_SINGLE_IMAGE
            }
        }.also { optimizedType ->
            LogUtils.d("TemplateDetailVestActivity", "优化后的类型: $optimizedType")
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射结束 ===")
        }
    }

    /**
     * Substring test, case ignored: "clip.MP4" and "x.mov?t=1" match, while "mp4" without the dot
     * does not.
     */
    private fun isVideoUrl(url: String): Boolean {
        // The same five extensions as hasVideoContent, so the two checks agree on every URL.
        return url.contains(".mp4", ignoreCase = true)
                || url.contains(".webm", ignoreCase = true)
                || url.contains(".avi", ignoreCase = true)
                || url.contains(".mov", ignoreCase = true)
                || url.contains(".mkv", ignoreCase = true)
    }

    /**
     * 查找最佳视频URL
     * 优先从主URL查找，其次从子模块列表查找
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // A null template, as from navigateToPhotoSelection before the fetch, gives "".
        if (template == null) return ""

        // Any exception returns "", which callers treat as "no video".
        try {
            // 1. 检查主URL
            template.url?.let { url ->
                if (isVideoUrl(url)) {
                    LogUtils.d("TemplateDetailVestActivity", "找到主视频URL: $url")
                    // let and forEach are inline, so this return leaves findBestVideoUrl directly.
                    return url
                }
            }

            // 2. 检查子模块列表
            template.moduleList?.forEach { subModule: SzkjModuleRespAPPVO ->
                subModule.url?.let { url ->
                    if (isVideoUrl(url)) {
                        LogUtils.d("TemplateDetailVestActivity", "找到子模块视频URL: $url")
                        // The first matching child in list order wins; later children are not
                        // examined.
                        return url
                    }
                }
            }

            // 3. 如果都没找到，记录日志
            LogUtils.w("TemplateDetailVestActivity", "未找到视频URL")
            // No match returns "", which setupVideoTemplate treats as the image fallback.
            return ""
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "查找视频URL失败: ${e.message}")
            return ""
        }
    }
    
    /**
     * Each resume clears the navigation guard, checks for a pending pay pop after 200 ms, resumes
     * video, reloads the face library for dual templates, restores the selected slot and
     * re-measures the gallery.
     */
    override fun onResume() {
        // super runs first so the base class resumes before any view work below.
        super.onResume()
        // The video, library and slot steps below each check templateDetail, so a resume before
        // the fetch completes does little.
        LogUtils.d("TemplateDetailVestActivity", "onResume - 恢复视频播放")
        
        // 重置跳转标志
        isNavigatingToCreationProgress = false
        
        // 延迟检查是否有待处理的弹窗（从会员界面返回后）
        Handler(Looper.getMainLooper()).postDelayed({
            // The delayed check is skipped when the activity is already closing.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailVestActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                // Runs 200 ms after resume; the manager decides whether a dialog is still pending.
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 恢复视频播放
        val template = templateDetail
        // Resumes only for server type 2 with the player visible; a type 2 template that fell back
        // to images is left alone.
        if (template != null && template.type == 2L && binding.videoPlayer.visibility == android.view.View.VISIBLE) {
            LogUtils.d("TemplateDetailVestActivity", "检测到视频类型，恢复视频播放")
            // A failed resume rebuilds the whole player through setupVideoTemplate.
            resumeVideoPlayback()
            
            // 恢复视频播放器布局
            restoreVideoPlayerLayout()
        }
        
        // 检查是否需要刷新人脸库
        val templateForResume = templateDetail
        // Only dual-face templates reload the library here; single-face templates are loaded once
        // from setupFaceGallery.
        if (templateForResume != null && (templateForResume.faceNum ?: 0L) > 1) {
            LogUtils.d("TemplateDetailVestActivity", "双人脸模板，检查是否需要刷新人脸库")
            
            // 如果刚刚添加了新人脸，延迟1秒后刷新人脸库
            if (isJustAddedNewFace) {
                LogUtils.d("TemplateDetailVestActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                LogUtils.d("TemplateDetailVestActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                // After a new face, the reload waits 1000 ms and the flag is cleared right after
                // the reload request is made.
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d("TemplateDetailVestActivity", "延迟结束，开始刷新人脸库")
                    LogUtils.d("TemplateDetailVestActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                    // loadFaceLibrary reads isJustAddedNewFace when its response arrives, and the
                    // flag is cleared on the next line.
                    loadFaceLibrary()
                    // 重置标志，避免重复刷新
                    isJustAddedNewFace = false
                    LogUtils.d("TemplateDetailVestActivity", "标志位已重置: $isJustAddedNewFace")
                }, 1000) // 延迟1秒
            } else {
                LogUtils.d("TemplateDetailVestActivity", "刷新人脸库列表")
                // Without a new face the reload starts at once.
                loadFaceLibrary()
            }
        }
        
        // On the new-face path the flag is still true here, because the reset runs only after the
        // 1000 ms delay.
        LogUtils.d("TemplateDetailVestActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "恢复选中状态: $selectedSide")
            // selectedSide starts as "left", so this runs on every resume and replays the pulse on
            // the chosen avatar, even when the slots are hidden.
            selectSide(selectedSide)
        }
        
        // 调整RecyclerView宽度
        adjustRecyclerViewWidth()
    }
    
    /**
     * Pauses under the same conditions that onResume uses to resume.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d("TemplateDetailVestActivity", "onPause - 暂停视频播放")
        
        // 暂停视频播放
        val template = templateDetail
        // A type 2 template showing images is not touched.
        if (template != null && template.type == 2L && binding.videoPlayer.visibility == android.view.View.VISIBLE) {
            LogUtils.d("TemplateDetailVestActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }
    
    /**
     * Playback and the dialog are released after super.onDestroy.
     */
    override fun onDestroy() {
        // super runs before the player and dialog are released.
        super.onDestroy()
        // 释放视频播放器资源
        binding.videoPlayer.stopPlayback()
        // 关闭弹窗
        photoSelectionDialog?.dismiss()
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        // Starts playback only when the player is idle. If start() throws, the player is rebuilt,
        // which shows the loading dialog again.
        try {
            // 检查视频是否已经在播放
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailVestActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailVestActivity", "尝试恢复视频播放")
            
            // 尝试继续播放
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailVestActivity", "视频播放已恢复")
            
        } catch (e: Exception) {
            // The rebuild reruns setupVideoTemplate for the same template, including its listeners
            // and gender setup.
            LogUtils.e("TemplateDetailVestActivity", "恢复视频播放失败: ${e.message}")
            // 如果继续播放失败，尝试重新加载视频
            templateDetail?.let { setupVideoTemplate(it) }
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        // Pauses only a playing video; exceptions are logged and ignored.
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailVestActivity", "视频未在播放，无需暂停")
                return
            }
            
            LogUtils.d("TemplateDetailVestActivity", "暂停视频播放")
            // pause keeps the position, so resumeVideoPlayback continues from the same spot.
            binding.videoPlayer.pause()
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "暂停视频播放失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局
     */
    private fun restoreVideoPlayerLayout() {
        // Re-applies the saved size, or a full-height layout when no video has prepared yet.
        try {
            // 检查是否有保存的原始尺寸
            if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                // Both saved values are above 0, so the same layout maths as the first prepare is
                // used.
                LogUtils.d("TemplateDetailVestActivity", "恢复视频播放器布局，尺寸: ${savedVideoWidth}x${savedVideoHeight}")
                
                // 重新调整视频播放器布局
                adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
            } else {
                // 如果没有保存的尺寸，使用默认的完整布局
                val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                // The cast assumes a ConstraintLayout parent; a ClassCastException lands in the
                // catch below.
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.topMargin = 0
                binding.videoPlayer.layoutParams = params
                LogUtils.d("TemplateDetailVestActivity", "视频播放器布局已恢复到默认状态")
            }
            
        } catch (e: Exception) {
            // Layout failures are logged only; the player keeps its previous parameters.
            LogUtils.e("TemplateDetailVestActivity", "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 根据视频尺寸调整视频播放器布局
     */
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        // Sizes the player from the video's aspect ratio. Landscape clips are shortened and
        // centred vertically; others use the screen height.
        try {
            // A zero or negative size, which MediaPlayer can report before the first frame, leaves
            // the layout unchanged.
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w("TemplateDetailVestActivity", "视频尺寸无效，使用默认布局")
                return
            }
            
            // 计算视频宽高比
            val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
            // Examples: 1920×1080 gives about 1.78 (landscape); 1080×1920 gives 0.5625 (portrait);
            // 1200×1000 gives 1.2, which is not above the threshold and counts as portrait.
            LogUtils.d("TemplateDetailVestActivity", "视频宽高比: $videoAspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            // Uses the display metrics of the whole screen, not the parent view's size.
            val screenHeight = resources.displayMetrics.heightPixels
            LogUtils.d("TemplateDetailVestActivity", "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 根据视频宽高比调整布局
            val targetHeight = if (videoAspectRatio > 1.2f) {
                // 横版视频：调整高度
                LogUtils.d("TemplateDetailVestActivity", "检测到横版视频，调整布局")
                // Width over ratio: a 1080 px wide screen with ratio 1.78 gives 607 px.
                val maxHeightByAspect = (screenWidth / videoAspectRatio).toInt()
                // Cap at 80% of screen height, for example 1872 px on a 2340 px screen.
                val maxHeightByScreen = (screenHeight * 0.8f).toInt() // 最多占屏幕80%高度
                // The smaller of the two wins: min(607, 1872) = 607 px.
                minOf(maxHeightByAspect, maxHeightByScreen)
            } else {
                // 竖版视频：使用全屏高度
                LogUtils.d("TemplateDetailVestActivity", "检测到竖版视频，使用全屏高度")
                // Ratios of 1.2 or less fill the screen height, for example 2340 px.
                screenHeight
            }
            
            LogUtils.d("TemplateDetailVestActivity", "目标视频播放器高度: $targetHeight")
            
            // 应用新的布局参数
            try {
                // A non-ConstraintLayout parent makes the cast throw, which the inner catch logs
                // while leaving the old size.
                val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                // Written before the margin is chosen; both apply together when the params are set
                // back on the view.
                params.height = targetHeight
                
                if (videoAspectRatio > 1.2f) {
                    // 横版视频居中显示
                    params.topMargin = (screenHeight - targetHeight) / 2
                    // The top margin centres the player: (2340 − 607) / 2 = 866 px in the
                    // landscape example.
                    LogUtils.d("TemplateDetailVestActivity", "横版视频居中显示，上边距: ${params.topMargin}")
                } else {
                    // 竖版视频填充整个屏幕
                    params.topMargin = 0
                }
                
                // Re-assigning the params makes the view take the new height and margin.
                binding.videoPlayer.layoutParams = params
                LogUtils.d("TemplateDetailVestActivity", "视频播放器布局调整完成")
                
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailVestActivity", "调整视频播放器布局参数失败: ${e.message}")
                // 如果调整失败，使用默认布局
                LogUtils.d("TemplateDetailVestActivity", "使用默认视频播放器布局")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "调整视频播放器布局失败: ${e.message}")
        }
    }

    /**
     * 检查人脸库状态并设置相应的显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        // Picks the dual or single face layout from faceNum; an empty library does not change the
        // mode.
        LogUtils.d("TemplateDetailVestActivity", "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 检查是否是双人脸模板但人脸库为空
        if ((templateDetail?.faceNum ?: 0L) > 1 && faceList.isEmpty()) {
            // Dual mode is kept on an empty library, and setupDualFaceMode then shows the empty
            // slot layout.
            LogUtils.w("TemplateDetailVestActivity", "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w("TemplateDetailVestActivity", "保持双人脸模式，不切换到单人脸模式")
            // 保持双人脸模式，等待人脸库数据加载
            setupDualFaceMode()
        } else if ((templateDetail?.faceNum ?: 0L) > 1) {
            LogUtils.d("TemplateDetailVestActivity", "双人脸模板，人脸库有数据，设置双人脸模式")
            // Same call as the empty case; the list size decides inside setupDualFaceMode.
            setupDualFaceMode()
        } else {
            LogUtils.d("TemplateDetailVestActivity", "单人脸模板，设置单人脸模式")
            // faceNum 0, 1 or null all use the single layout.
            setupSingleFaceMode()
        }
    }
    private val TAG = "TemplateDetailVestActivity"

    /**
     * Shows the gallery for dual templates. An existing FaceAdapter gets the new list; otherwise
     * the gallery is built from scratch. An empty library gets the slot layout with an empty list.
     */
    private fun setupDualFaceMode() {

        LogUtils.d(TAG, "=== 设置双人脸模式 ===")
        
        // With faces the gallery area is always made visible.
        if (faceList.isNotEmpty()) {
            // 有用户人脸，显示人脸选择器
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 如果已经有适配器，更新数据
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            // When the installed adapter is not a FaceAdapter (for example the FaceGalleryAdapter
            // set by setupFaceGalleryRecyclerView) the cast gives null and the gallery is rebuilt.
            if (adapter != null) {
                // FaceAdapter.updateFaceList also highlights the first face internally when
                // nothing is highlighted yet.
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

                // 仅在双人脸模板刚添加了新人脸时自动选中第一个人脸，否则让用户手动选择
                if (isJustAddedNewFace) {
                    // autoSelectFirstFace itself only acts when faceNum ≤ 1, so on this dual path
                    // it only logs.
                    val requiredFaceCount = templateDetail?.faceNum ?: 0L
                    if (requiredFaceCount > 1) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {

                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {

                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // setupFaceGalleryRecyclerView installs a FaceGalleryAdapter, so the next call
                // here rebuilds again rather than updating.
                setupFaceGalleryRecyclerView()
            }
        } else {
            LogUtils.d(TAG, "双人脸模板但人脸库为空，显示双人脸模式框架")
            // The empty case builds the slots and an empty FaceAdapter.
            setupDualFaceModeEmpty()
        }
    }
    /**
     * Single-template counterpart of setupDualFaceMode. When the gallery is built fresh it also
     * posts one more first-face selection after layout.
     */
    private fun setupSingleFaceMode() {

        LogUtils.d(TAG, "=== 设置单人脸模式 ===")
        
        // A non-empty library shows the gallery; an empty one falls through to the camera-only row
        // below.
        if (faceList.isNotEmpty()) {
            // 有用户人脸，显示人脸选择器
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 如果已经有适配器，更新数据
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            // Same FaceAdapter update path as the dual layout, including the internal first-face
            // highlight.
            if (adapter != null) {
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 仅在双人脸模板刚添加了新人脸时自动选中第一个人脸，否则让用户手动选择
                if (isJustAddedNewFace) {
                    val requiredFaceCount = templateDetail?.faceNum ?: 0L
                    if (requiredFaceCount > 1) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {

                // setupFaceGalleryRecyclerView already auto-selects for faceNum ≤ 1; the posted
                // call below repeats the selection after the list has laid out.
                setupFaceGalleryRecyclerView()
                // 对于单人脸模板，如果有人脸，自动选中第一个人脸
                if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1) {

                    LogUtils.d(TAG, "单人脸模式设置完成，自动选中第一个人脸")
                    // Posting waits until the RecyclerView has been laid out, so the highlight
                    // lands on bound rows.
                    binding.rvFaceGallery.post {

                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            LogUtils.d(TAG, "人脸库为空，只显示相机按钮")
            // An empty single library shows only the camera entry, through an empty FaceAdapter.
            setupSingleRowFaceGallery()
        }
    }
    /**
     * Dual layout with no library faces: the slots and the camera button still appear.
     */
    private fun setupDualFaceModeEmpty() {
        LogUtils.d(TAG, "=== 设置双人脸模式（人脸库为空） ===")

        // 显示人脸选择区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 设置双行布局，但人脸库为空
        setupDualRowFaceGallery()
    }
    /**
     * Wires the slots through setupGenderSelection, which loads the template's sample avatars and
     * selects left, then installs a FaceAdapter whose clicks go straight to setSelectedSideFace.
     */
    private fun setupDualRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")
        
        // 设置左右头像选择区域
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        // Called with templateDetail, which may be null; the method then only wires clicks and
        // selects the left slot.
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置人脸列表
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(

            this, 
            LinearLayoutManager.HORIZONTAL, 
            false
        )
        
        // Clicks fill the current slot without changing selectedFaceId, so handleStartCreateClick
        // can still see no chosen face.
        val adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            // 根据当前选中的位置更新对应的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        // Replaces any previous adapter, including a FaceGalleryAdapter.
        binding.rvFaceGallery.adapter = adapter

        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        
        // 更新人脸数据
        if (faceList.isNotEmpty()) {
            // Only a non-empty list is pushed and the width re-measured; the adapter starts empty.
            adapter.updateFaceList(faceList)
            // 调整列表宽度
            adjustRecyclerViewWidth()
        }
        

        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }
    /**
     * Camera-first row for an empty library. If faces are present by the time this runs, they are
     * added to the same FaceAdapter.
     */
    private fun setupSingleRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置单行人脸库（只显示相机按钮） ===")

        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this, 
            LinearLayoutManager.HORIZONTAL, 
            false
        )
        
        // Clicks go to setSelectedSideFace, which for "left" or "right" fills a slot and schedules
        // the switch to the other one.
        val adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = adapter

        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        
        // 更新人脸数据
        if (faceList.isNotEmpty()) {
            // Skipped when empty, which is the usual case here because this runs for an empty
            // library.
            adapter.updateFaceList(faceList)
            // 调整列表宽度
            adjustRecyclerViewWidth()
            // 对于双人脸模板，如果有人脸，根据是否刚添加新人脸来决定是否自动选中
            if (isJustAddedNewFace) {
                // autoSelectFirstFace only acts for faceNum ≤ 1, so for dual templates this branch
                // only logs.
                val requiredFaceCount = templateDetail?.faceNum ?: 0L
                if (requiredFaceCount > 1) {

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
     * Wires both avatars to selectSide, installs the camera click, loads the template's two sample
     * faces and selects the left slot.
     */
    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        LogUtils.d(TAG, "=== 开始设置性别选择区域 ===")
        LogUtils.d(TAG, "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")

        // 设置左右头像点击事件
        ClickUtils.setOnClickListener(binding.ivMaleAvatar) {
            // Tapping an avatar only changes the active slot; the face comes from the next library
            // click.
            LogUtils.d(TAG, "选择左边头像")
            selectSide("left")
        }
        ClickUtils.setOnClickListener(binding.ivFemaleAvatar) {
            // The right avatar activates "right", which the fill methods store into rightFaceId
            // and rightFaceUrl.
            LogUtils.d(TAG, "选择右边头像")
            selectSide("right")
        }
        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        // 加载左右头像URL
        val faceURL = template?.faceURL
        // A null template or a null faceURL only logs a warning.
        if (faceURL != null) {
            if (faceURL.isNotEmpty()) {
                LogUtils.d(TAG, "设置左右头像选择URL: $faceURL")
                // Comma-separated: "a.png,b.png" sets left to "a.png" and right to "b.png";
                // "a.png,b.png,c.png" uses the first two; a single URL changes nothing.
                val faceUrls = faceURL.split(",")
                // Fewer than two parts leaves both slot URLs and avatars unchanged.
                if (faceUrls.size >= 2) {
                    // Only URLs are set here, not ids, so the start button stays disabled until
                    // the user fills both slots.
                    leftFaceUrl = faceUrls[0]
                    rightFaceUrl = faceUrls[1]
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w(TAG, "人脸图片URL为空")
            }
        } else {
            LogUtils.w(TAG, "模板数据为空，无法设置左右头像")
        }

        // 默认选择左边
        selectSide("left")
    }
    /**
     * Any value other than "left" is handled by the right-side branch, so "single" would log and
     * animate as right.
     */
    internal fun selectSide(side: String) {
        LogUtils.d(TAG, "=== 选择头像 ===")
        LogUtils.d(TAG, "切换前选中边: $selectedSide")
        LogUtils.d(TAG, "切换后选中边: $side")
        
        // Stored before the checks, so setSelectedSideFace and the auto-fill methods immediately
        // target this slot.
        selectedSide = side
        
        // 更新选中状态
        if (side == "left") {

            // No view state changes for selection; only the hint log and the pulse mark the slot.
            LogUtils.d(TAG, "左边头像框设置为选中状态")
            
            // 检查当前选中的位置是否已经选中了人脸
            if (leftFaceId.isEmpty()) {
                // An empty slot only produces a log line through showCurrentSelectionHint.
                LogUtils.d(TAG, "当前选择左边头像，请从人脸库选择一个人脸")
                // 显示提示信息，告诉用户当前选中了哪个位置
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d(TAG, "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {

            // Same check as the left branch, but against rightFaceId.
            LogUtils.d(TAG, "右边头像框设置为选中状态")
            
            // 检查当前选中的位置是否已经选中了人脸
            if (rightFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择右边头像，请从人脸库选择一个人脸")
                // 显示提示信息，告诉用户当前选中了哪个位置
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d(TAG, "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }
        
        // 添加触摸反馈动画
        addSelectionAnimation(side)

        LogUtils.d(TAG, "=== 选择头像完成 ===")
    }
    
    /**
     * 显示当前选中提示
     */
    private fun showCurrentSelectionHint(side: String) {
        // Builds the hint text; it is written to the log only.
        val sideText = if (side == "left") "左边" else "右边"
        val hintMessage = "当前选中${sideText}头像，请从人脸库选择人脸"
        
        // The message is not shown on screen.
        LogUtils.d(TAG, "显示当前选择提示: $hintMessage")
    }

    
    /**
     * 添加头像选择动画
     */
    private fun addSelectionAnimation(side: String) {
        // Pulses the chosen avatar: scale to 1.05 over ANIMATION_DURATION, then back to 1.0 over
        // the same time.
        try {
            // Any side other than "left" animates the right avatar.
            val targetView = if (side == "left") binding.ivMaleAvatar else binding.ivFemaleAvatar
            
            // 添加缩放动画
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction {
                    // The shrink starts in withEndAction, so the two halves run one after the
                    // other rather than at once.
                    targetView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(ANIMATION_DURATION)
                        .start()
                }
                .start()
            
            LogUtils.d(TAG, "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e(TAG, "添加选择动画失败: ${e.message}")
        }
    }
    
    /**
     * 设置选中的头像为人脸图片
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        // Stores a face in the active slot, draws it on both avatars, schedules a switch to the
        // other slot after 200 ms and refreshes the button. A side other than "left" or "right"
        // changes nothing but the button state.
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d(TAG, "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // The choice reads the selectedSide field, not a parameter, so callers must set the slot
        // first.
        if (selectedSide == "left") {
            // 左边格子选择人脸
            leftFaceId = faceId
            // The URL is stored alongside the id; performNavigateToCreationProgressWithFace
            // prefers this URL as the processing image.
            leftFaceUrl = faceUrl
            
            // 更新UI显示 - 设置大头像为人脸图片
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatar)
            
            // 隐藏"请选择头像"提示，显示小头像
            binding.textView1.visibility = View.GONE
            // Hiding the label and showing the small avatar replaces the empty-slot look.
            binding.ivMaleAvatarSmall.visibility = View.VISIBLE
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
            
            LogUtils.d(TAG, "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
            
            // 选中人脸后，自动切换到另一边进行选择
            LogUtils.d(TAG, "左边人脸设置完成，自动切换到右边选择")
            // After filling left, the right slot becomes active after 200 ms. The switch only
            // calls selectSide, so it does not fill anything or bounce back.
            scheduleSideSwitch("right", 3) // 最多尝试3次切换到右边
        } else if (selectedSide == "right") {
            // 右边格子选择人脸
            rightFaceId = faceId
            // The right slot keeps its own URL, used when the left URL is empty.
            rightFaceUrl = faceUrl
            
            // 更新UI显示 - 设置大头像为人脸图片
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatar)
            
            // 隐藏"请选择头像"提示，显示小头像
            binding.textView2.visibility = View.GONE
            binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
            
            LogUtils.d(TAG, "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
            
            // 选中人脸后，自动切换到另一边进行选择
            LogUtils.d(TAG, "右边人脸设置完成，自动切换到左边选择")
            // Filling right moves the active slot back to left after the delay.
            scheduleSideSwitch("left", 3) // 最多尝试3次切换到左边
        }
        
        LogUtils.d(TAG, "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // 更新开始按钮状态
        LogUtils.d(TAG, "开始更新按钮状态...")
        // Both slots filled enables the button for dual templates.
        updateStartButtonState()
        
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片完成 ===")
    }
    
    /**
     * 调度格子切换
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        // Posts one delayed runnable on the root view. With a single post the counter reaches 1,
        // so the slot is selected; the manual hint branch is only reached if the same runnable is
        // run more than maxAttempts times.
        LogUtils.d(TAG, "=== 调度格子切换 ===")
        LogUtils.d(TAG, "目标边: $targetSide")
        LogUtils.d(TAG, "最大尝试次数: $maxAttempts")
        // The counter is captured by the runnable, so it lives as long as that runnable.
        var attempt = 0
        
        // Posted once below; nothing in this method reposts it.
        val switchRunnable = object : Runnable {
            override fun run() {
                // The counter sits outside run() so it keeps counting if this same runnable runs
                // again; up to maxAttempts runs select the side and refresh the hint, and any run
                // after that shows the manual hint instead.
                attempt++
                LogUtils.d(TAG, "尝试切换到${targetSide}格子，第${attempt}次")
                
                // One run with maxAttempts 3 always takes this branch.
                if (attempt <= maxAttempts) {
                    // 尝试切换
                    LogUtils.d(TAG, "执行格子切换: $targetSide")
                    LogUtils.d(TAG, "调用updateSideSwitchHint显示提示")
                    // selectSide plays the pulse on the new slot and logs whether it is still
                    // empty.
                    selectSide(targetSide)
                    updateSideSwitchHint(targetSide)
                    LogUtils.d(TAG, "成功切换到${targetSide}格子，用户可手动选择人脸")
                } else {
                    // 达到最大尝试次数，显示手动点击提示
                    LogUtils.w(TAG, "自动切换失败，显示手动点击提示")
                    // The manual hint only writes a log line.
                    showManualSwitchHint(targetSide)
                }
            }
        }
        
        // 延迟执行，给用户时间看到选中效果
        binding.root.postDelayed(switchRunnable, 200L)
    }
    
    /**
     * 显示格子切换提示
     */
    internal fun showSideSwitchHint(targetSide: String) {
        // Delegates to updateSideSwitchHint, which only logs.
        val hintText = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }
    
    /**
     * 更新格子切换提示UI
     */
    private fun updateSideSwitchHint(targetSide: String) {
        // Log only; no view changes.
        LogUtils.d(TAG, "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }
    
    /**
     * 显示手动点击提示
     */
    internal fun showManualSwitchHint(targetSide: String) {
        // Log only; the built text is not displayed.
        val hintText = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        LogUtils.w(TAG, "自动切换失败，提示用户手动操作")
    }
    
    /**
     * 设置相机按钮点击事件
     */
    private fun setupCameraButtonClickListener() {
        // Installed from several setup paths; each tap reports "camera" and opens the photo
        // dialog.
        ClickUtils.setOnClickListener(binding.ivCamera) {
            // The event is sent before the dialog opens.
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCameraDialog()
        }
    }
    
    /**
     * 动态调整RecyclerView的宽度，确保不压缩相机按钮
     */
    private fun adjustRecyclerViewWidth() {
        // Caps the gallery width so the camera button keeps its room. The measurement waits for
        // layout with post; the content width is read in a second post after switching to
        // wrap_content.
        binding.rvFaceGallery.post {
            try {
                // Widths are 0 until layout, which is why the work runs inside post.
                val cameraWidth = binding.ivCamera.width
                val totalWidth = binding.layoutFaceGallery.width
                // Room left for the gap between the list and the camera button, in pixels.
                val margin = 4 // 4px边距
                
                // 计算可用的RecyclerView宽度
                val availableWidth = totalWidth - cameraWidth - margin
                
                // 先设置为wrap_content获取内容实际宽度
                val layoutParams = binding.rvFaceGallery.layoutParams
                // wrap_content lets the next layout pass report the width the faces need.
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // The second post reads the width produced by the wrap_content layout.
                binding.rvFaceGallery.post {
                    val contentWidth = binding.rvFaceGallery.width
                    // Example: total 1000 px, camera 120 px, gap 4 px gives 876 px; content 950 px
                    // is capped to 876, while content 600 px keeps wrap_content.
                    if (contentWidth > availableWidth) {
                        // 内容宽度超过可用宽度，需要压缩
                        layoutParams.width = availableWidth
                        binding.rvFaceGallery.layoutParams = layoutParams
                        LogUtils.d(TAG, "调整RecyclerView宽度: $availableWidth")
                    }
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "调整RecyclerView宽度失败: ${e.message}")
            }
        }
    }
    
    /**
     * 更新人脸选择UI状态
     */
    private fun updateFaceSelectionUI() {
        // Pushes selectedFaceId to whichever adapter type is installed; the cast that does not
        // match is skipped.
        LogUtils.d(TAG, "更新人脸选择UI")
        
        // 更新RecyclerView的选中状态
        (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(selectedFaceId)
        (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(selectedFaceId)
    }
    
    /**
     * 更新人脸库显示
     */
    private fun updateFaceGallery() {
        LogUtils.d(TAG, "更新人脸库显示，数量: ${faceList.size}")
        
        // 根据人脸库状态控制UI显示
        if (faceList.isEmpty()) {
            LogUtils.d(TAG, "人脸库为空，显示空状态")
        } else {
            // 更新人脸库列表
            LogUtils.d(TAG, "更新人脸库列表")
            binding.rvFaceGallery.adapter?.let { adapter ->
                if (adapter is FaceAdapter) {
                    adapter.updateFaceList(faceList)
                }
            }
            adjustRecyclerViewWidth()
        }
    }
    
    /**
     * 切换到另一个格子进行选择
     */
    private fun switchToOtherSide(currentSide: String) {
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d(TAG, "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }
    
    
    /**
     * 智能添加新人脸到人脸库并填充到指定格子
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        LogUtils.d(TAG, "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "选中边: $selectedSide")
        
        val file = java.io.File(imagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            return
        }
        
        // 转换为Uri
        val uri = android.net.Uri.fromFile(file)
        
        // 显示加载提示
        LoadingDialogUtils.show(this, "正在添加人脸...")
        
        // 异步上传图片到人脸库
        ImageUploadManager.uploadImage(
            this,
            uri,
            "face", // 上传到人脸库
            object : ImageUploadManager.UploadCallback {
                override fun onProgress(progress: Int) {
                    LogUtils.d(TAG, "上传进度: $progress%")
                    LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
                }
                
                override fun onSuccess(response: String) {
                    LogUtils.d(TAG, "图片上传到人脸库成功: $response")
                    LoadingDialogUtils.dismiss()
                    
                    // 解析返回的URL
                    val imageUrl = parseImageUrl(response)
                    if (imageUrl.isNotEmpty()) {
                        // 上传成功后，添加到人脸库并填充到指定格子
                        addImageToFaceLibraryAndFill(imageUrl, selectedSide)
                    } else {
                        LogUtils.e(TAG, "无法解析图片URL")
                    }
                }
                
                override fun onFailure(error: String) {
                    LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                    LoadingDialogUtils.dismiss()
                }
            }
        )
    }
    
    
    /**
     * 自动选中第一个人脸（仅单张人脸模式）
     */
    private fun autoSelectFirstFace() {
        // Acts only for faceNum ≤ 1 (null counts as 0). It records the first face as chosen and
        // highlights it, without filling any slot; for more faces it only logs.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1) {
            // 单张人脸模式，自动选中第一个
        val firstFace = faceList[0]
        // The first list entry becomes the chosen face; a null id stores "", which
        // handleStartCreateClick treats as no face.
        selectedFaceId = firstFace.id?.toString() ?: ""
        selectedFaceUrl = firstFace.url ?: ""
        
        (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(selectedFaceId)
        (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(selectedFaceId)
        
            LogUtils.d(TAG, "单张人脸模式，自动选中第一个人脸: $selectedFaceId, $selectedFaceUrl")
        // The button is refreshed only on the single-face path; the dual path changes no state.
        updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1) {
            // 双人脸模式，不自动选中，等待用户手动选择
            LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
        }
    }

    /**
     * 更新开始制作按钮的状态
     * 根据人脸数量和选择情况更新按钮状态
     */
    private fun updateStartButtonState() {
        // Dual templates need both slot ids; every other count, including 0 or null, enables the
        // button.
        val faceCount = templateDetail?.faceNum ?: 0L

        LogUtils.d(TAG, "=== 更新开始制作按钮状态 ===")
        LogUtils.d(TAG, "模板人脸数量: $faceCount")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")

        when {
            // Example: faceNum 2 with left "5" and right "" disables the button and sets alpha
            // 0.6.
            faceCount > 1 -> {
                // 多人脸模板：需要左右都有人脸才能启用
                val shouldEnable = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(shouldEnable)
                LogUtils.d(TAG, "双人脸模式，按钮状态: ${if (shouldEnable) "启用" else "禁用"}")
                LogUtils.d(TAG, "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            // Single-face templates stay enabled even with no face chosen; the start flow then
            // opens the photo dialog.
            faceCount == 1L -> {
                // 单人脸模板：始终启用
                updateButtonAppearance(true)
                LogUtils.d(TAG, "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                // 无脸模板
                updateButtonAppearance(true)
                LogUtils.d(TAG, "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d(TAG, "=== 按钮状态更新完成 ===")
    }

    /**
     * 更新按钮外观
     * 根据按钮状态更新按钮的外观
     * @param isEnabled 是否启用按钮
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        // Enabled and fully opaque, or disabled and dimmed to 0.6.
        if (isEnabled) {
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
        } else {
            binding.btnStartCreate.isEnabled = false
            // Disabled buttons ignore clicks, so the start flow cannot run until both dual slots
            // hold ids.
            binding.btnStartCreate.alpha = 0.6f
        }
    }

    /**
     * 自动填充最新的人脸到当前选中的格子
     * 当前选中格子已是最新人脸时不重复填充
     */
    private fun autoFillLatestFaceToSelectedSide() {
        // Fills the active slot with the last library entry unless that slot already holds the
        // same URL, then calls autoSelectFirstFaceInGallery. Only the small avatar is drawn here;
        // the large avatar and the "+" label are left as they are.
        LogUtils.d(TAG, "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "人脸库数量: ${faceList.size}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")

        // An empty library stops before any slot changes.
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动填充")
            return
        }

        // 获取最新添加的人脸（人脸库中的最后一个）
        val latestFace = faceList.last()
        // The last list entry is treated as the newest face.
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        // A newest face with no URL stops the fill, and the first-face selection below is skipped
        // as well.
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }

        // 检查当前选中边是否已经有人脸
        val currentFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        // URL and id of the active slot, compared below to decide whether to refill.
        val currentFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl

        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentFaceId, URL=$currentFaceUrl")

        // A slot counts as filled only when both id and URL are non-empty; a URL from
        // setupGenderSelection alone does not count.
        if (currentFaceId.isNotEmpty() && currentFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentFaceId, URL=$currentFaceUrl")
            // Same URL means no refill; the method still goes on to the first-face selection.
            if (currentFaceUrl == latestFaceUrl) {
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不直接返回，继续执行自动切换逻辑
            } else {
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

                // 同时更新faceId和faceUrl
                if (selectedSide == "left") {
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    // The small avatar shows the newest face.
                    GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }

                // 更新按钮状态
                updateStartButtonState()
            }
        } else {
            // Empty slot: fill with the newest face.
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

            // 同时更新faceId和faceUrl
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }

            // 更新按钮状态
            updateStartButtonState()
        }

        // 自动选择人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()

        LogUtils.d(TAG, "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     * 无论选中哪个格子，都设置第一个人脸为选中状态
     */
    private fun autoSelectFirstFaceInGallery() {
        // Selects the first library face, updates the highlight, pushes it into the active slot
        // through setSelectedSideFace (which schedules the slot switch), then refreshes the
        // button.
        LogUtils.d(TAG, "=== 自动选择人脸库中的第一个人脸 ===")

        // Empty list: nothing changes.
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动选择")
            return
        }

        // 获取人脸库中的第一个人脸
        val firstFace = faceList.first()
        // A null id becomes "", which the slot then stores as empty.
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""

        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")

        // A first face without a URL stops before any state changes.
        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }

        // 设置当前选中的人脸信息
        selectedFaceId = firstFaceId
        // Both selected fields are set before the adapters and slots read them.
        selectedFaceUrl = firstFaceUrl

        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")

        // 更新人脸库UI，显示选中状态
        updateFaceSelectionUI()

        // 如果处于左右头像选择模式，还需要设置选中头像的人脸图片
        if (selectedSide.isNotEmpty()) {
            // selectedSide always holds a value here ("left" by default), so this call runs on
            // every successful selection.
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 更新开始制作按钮状态
        updateStartButtonState()

        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }

    /**
     * 人脸适配器
     * 用于显示用户的可用人脸列表，供用户选择
     */
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        /**
         * 当前选中的人脸ID
         * 存储用户当前选择的人脸ID，用于界面高亮显示
         */
        private var selectedFaceId: String = ""

        /**
         * 更新人脸选择状态
         * 设置选中的人脸ID并刷新界面
         * @param faceId 要选中的人脸ID
         */
        fun updateSelection(faceId: String) {
            // Changes only the highlight; the Activity's own selection fields are not touched.
            selectedFaceId = faceId
            // The whole list is rebound so the previous highlight is cleared as well.
            notifyDataSetChanged()
        }

        /**
         * 创建ViewHolder
         * 加载人脸项布局并返回ViewHolder
         * @param parent 父容器
         * @param viewType 视图类型
         * @return 创建的FaceViewHolder
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            // Each row uses the small avatar layout, which holds iv_face and faceContainer.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        /**
         * 绑定ViewHolder
         * 设置人脸图片显示和点击事件处理
         * @param holder FaceViewHolder实例
         * @param position 数据位置
         */
        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            // Rows bind straight from the adapter's own list, which updateFaceList replaces.
            val face = faceList[position]
            val imageUrl = face.url ?: ""
            // A null id maps to "", which is never drawn as selected.
            val faceId = face.id?.toString() ?: ""

            // An empty URL leaves whatever image the recycled view already showed.
            if (imageUrl.isNotEmpty()) {
                // 加载圆角人脸图片
                GlideUtil.loadCircle(holder.itemView.context, imageUrl, holder.ivFace)
                LogUtils.d(TAG, "加载圆角人脸图片[$position]: $imageUrl")
            } else {
                LogUtils.w(TAG, "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态的背景叠加效果
            if (faceId.isNotEmpty() && faceId == selectedFaceId) {
                // 选中状态：应用选中背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                // 未选中状态：应用普通背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // 设置点击事件
            ClickUtils.setOnClickListener(holder.itemView) {
                // The click captures the face and id from bind time, which stay valid because
                // every list change rebinds all rows.
                LogUtils.d(TAG, "选择人脸[$position]: ${face.url ?: "未命名"}")

                // 更新选中状态
                selectedFaceId = faceId
                // The highlight moves before the Activity is told, so it shows even if the
                // callback does nothing.
                notifyDataSetChanged()

                // 通知Activity人脸被选中
                onFaceSelected(faceId, imageUrl)
            }
        }

        /**
         * 获取项目数量
         * 返回人脸列表的总数量
         * @return 人脸列表的数量
         */
        override fun getItemCount(): Int = faceList.size

        /**
         * 更新人脸列表
         * 替换当前人脸列表并刷新界面
         * @param newFaceList 新的人脸列表
         */
        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // The adapter keeps its own list; the incoming list is copied in, so later changes to
            // the caller's list do not reach it.
            faceList.clear()
            faceList.addAll(newFaceList)
            // The full rebind redraws every row with the new data.
            notifyDataSetChanged()
            LogUtils.d(TAG, "更新人脸库列表，数量: ${newFaceList.size}")

            // 自动选中第一个人脸，确保FaceAdapter内部状态与外部状态同步
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                // When nothing is highlighted, the first face gets the highlight inside the
                // adapter only. The Activity's selectedFaceId and slots are unchanged, so the
                // highlight can show a face the Activity has not recorded.
                selectedFaceId = newFaceList[0].id?.toString() ?: ""
                LogUtils.d(TAG, "FaceAdapter自动选中第一个人脸: $selectedFaceId")
                // 重要：内部状态更新后，立即刷新UI以显示选中效果
                notifyDataSetChanged()
            }
        }

        /**
         * 人脸项目ViewHolder
         * 用于持有单个人脸项的UI组件引用
         */
        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * 人脸图片ImageView
             * 显示人脸图片
             */
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)

            /**
             * 人脸容器View
             * 用于显示选中状态的背景叠加效果
             */
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }
}
