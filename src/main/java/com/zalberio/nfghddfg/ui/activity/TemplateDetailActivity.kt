/*
 * Shows one template's preview (looping video, image carousel or single image) and takes the user
 * from picking faces to starting creation. loadTemplateDetail fetches the template; its success
 * callback stores templateDetail, binds the preview and face area, and loads the user's face
 * library into faceList, which the adapters copy. Face picks land in selectedFaceId or in the
 * left/right slot named by selectedSide, and updateStartButtonState reads those fields. The start
 * tap passes the ad, membership, pay-pop and points gates, then either opens the photo dialog
 * (camera or gallery, validated in onActivityResult) or runs a pre-check before the creation
 * screen.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermissionCallback
import com.miberen.mmps.ad.AdServiceFactory
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.ui.dialog.RewardedVideoDialog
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
import com.zalberio.nfghddfg.utils.PayUtils
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import java.io.File
import kotlin.jvm.internal.Ref

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    /**
     * Set by handleTakePhotoWithPermission just before the camera is launched. onActivityResult
     * reads it back for REQUEST_TAKE_PHOTO, and whether the file exists decides between processing
     * the shot and the fallback search. handleHarmony2PhotoSearch may replace it with a file it
     * finds. Both camera launchers dereference it with !!, so a null from createImageFile throws
     * inside their try blocks and ends in the failure toast.
     */
    private var currentPhotoFile: File? = null
    private var hasWatchedRewardedVideoInThisSession = false

    // 防重复跳转标志
    private var isNavigatingToCreationProgress = false
    /**
     * Rebuilt on every openCameraDialog call. The field always points to the most recently built
     * dialog, and show() is called through it right after it is built.
     */
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var rewardedVideoDialog: RewardedVideoDialog? = null
    /**
     * Width and height reported by the player in onPrepared. onResume re-applies
     * adjustVideoPlayerLayout with them. While either is still 0, because the video never got
     * prepared, onResume restores the MATCH_PARENT layout instead.
     */
    private var savedVideoHeight = 0
    private var savedVideoWidth = 0
    /**
     * Holds one of the TYPE_* constants. It starts as the single-image type and is set from the
     * fetched template in loadTemplateDetail, where it also chooses the analytics page name. While
     * templateDetail is still null, getOptimizedTemplateType returns this value unchanged.
     */
    private var templateType: Int = TYPE_SINGLE_IMAGE
    /**
     * Kept as the string from the intent; API calls convert it with toLongOrNull. An empty or
     * non-numeric value means loadTemplateDetail never sends a request, and the favourite calls
     * fall back to ID 0.
     */
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    /**
     * Null until the module-info request succeeds, and never cleared afterwards. Almost every
     * decision (faceNum, type, moduleType, points, isFree) reads it through safe calls, so before
     * loading those decisions see 0, null or false.
     */
    var templateDetail: SzkjModuleRespAPPVO? = null // 当前模板对象
    private val publicRepository = PublicRepository()
    /**
     * Set to true whenever a face comes back from MFCPhotoSelectionActivity. Library reloads read
     * it to decide on auto-fill or auto-select. Only onResume's delayed refresh, which runs for
     * templates with faceNum > 1, sets it back to false, so for other templates it stays true for
     * the life of the activity once set.
     */
    private var isJustAddedNewFace = false // 标记是否刚添加了新人脸
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    /**
     * The activity's copy of the user's face library, cleared and refilled by each load in
     * loadFaceLibrary and loadFaceLibraryWithCallback. Adapters never share this instance:
     * FaceGalleryAdapter gets a toMutableList snapshot and FaceAdapter copies it into its own
     * list. After every reload the live adapter must therefore be updated explicitly.
     */
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * The single-face selection; empty means nothing is picked. It is written by onFaceSelected
     * and autoSelectFirstFaceInGallery, while picks made through FaceAdapter go to
     * setSelectedSideFace and change only the slot fields. handleStartCreateClick uses a non-empty
     * value to decide whether the membership check runs.
     */
    private var selectedFaceId: String = ""
    private var selectedFaceUrl = ""
    private val permissionManager = XPermissionManager.getInstance()

    // 预检查管理器
    private val preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this)
    /**
     * Names the slot that the next face pick fills, either "left" or "right". It starts as "left"
     * and is changed only by selectSide. setSelectedSideFace and fillNewFaceToSelectedSide match
     * exactly those two strings, so any other value fills neither slot.
     */
    internal var selectedSide = "left"
    
    // 性别选择相关
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""

    /**
     * Slot face IDs, empty while the slot is unfilled. Templates with faceNum > 1 enable the start
     * button and go straight to creation only when both are non-empty. fillNewFaceToSelectedSide
     * may store a "temp_" plus milliseconds value here, which toLongOrNull drops when imgIds is
     * built.
     */
    var leftFaceId = ""
    var rightFaceId = ""

    /**
     * Supplies the inflated layout binding; every view used below is reached through binding.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailBinding {
        return ActivityTemplateDetailBinding.inflate(inflater)
    }

    /**
     * The extras are read before initView because initView writes templateTitle into the title
     * view. loadTemplateDetail and preloadUserInfo both start asynchronous requests, so the
     * preview, the face area and the cached user points all arrive later through callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become "" and the default title; an empty ID later keeps
        // loadTemplateDetail from sending any request.
        templateId = intent.getStringExtra("template_id") ?: ""
        templateTitle = intent.getStringExtra("template_title") ?: "作品名称"
        LogUtils.d("TemplateDetailActivity", "=== 模板详情页面初始化 ===")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailActivity", "=== 模板详情页面初始化结束 ===")
        this.initView()
        this.loadTemplateDetail()
        preloadUserInfo()
    }

    /**
     * 预加载用户信息
     */
    private fun preloadUserInfo() {
        LogUtils.d("TemplateDetailActivity", "预加载用户信息")

        // Fills the user-info cache early so that checkUserPointsAndProceed can later compare
        // points straight from the cache without a loading dialog. With info already cached
        // nothing is requested; otherwise the response goes to
        // TemplateDetailPreloadUserInfoCallback.
        val userInfoManager = UserInfoManager.getInstance()
        if (!userInfoManager.hasCachedUserInfo()) {
            LogUtils.d("TemplateDetailActivity", "没有缓存的用户信息，开始预加载")
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(TemplateDetailPreloadUserInfoCallback())
        } else {
            LogUtils.d("TemplateDetailActivity", "已有缓存的用户信息，无需预加载")
        }
    }

    
    /**
     * 加载模板详细信息
     */
    private fun loadTemplateDetail() {
        // 将字符串ID转换为Long类型
        val moduleId = templateId.toLongOrNull()
        // A missing, non-numeric, zero or negative ID only logs. templateDetail stays null, so the
        // page keeps the intent title with no preview and no face library, and start-flow
        // decisions fall back to their defaults.
        if (moduleId != null && moduleId > 0) {
            LogUtils.d("TemplateDetailActivity", "开始加载模板详细信息，ID: $moduleId")
            LoadingDialogUtils.show(this, "正在加载模板详情...")

            // 使用PublicRepository获取模板详细信息
            publicRepository.getModuleInfo(moduleId, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                // The loading dialog is dismissed first, so it also closes when the template comes
                // back null. The steps below are ordered: templateType must be set before pageName
                // is derived from it, and templateDetail must be stored before the bind methods
                // run, because they read the field as well as the argument.
                override fun onSuccess(template: SzkjModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    this@TemplateDetailActivity.templateDetail = template

                    // 根据API返回的data字段来确定模板类型
                    template?.let {
                        // Derives templateType from type and moduleType. Type 2 gives video
                        // whatever moduleType is, and type 1 with moduleType 2 gives multi-image.
                        // Type 3, a null type, or type 1 with moduleType 3 all fall to the
                        // single-image default.
                        templateType = when {
                            it.type == 2L -> TYPE_VIDEO  // 视频模板
                            it.type == 1L && it.moduleType == 2L -> TYPE_MULTI_IMAGE  // 多图模板
                            it.type == 1L && it.moduleType == 1L -> TYPE_SINGLE_IMAGE  // 单图模板
                            else -> TYPE_SINGLE_IMAGE  // 默认单图模板
                        }
                        LogUtils.d("TemplateDetailActivity", "根据API数据设置templateType: $templateType")
                    }

                    // 确定页面名称 - 根据模板类型选择正确的事件代码
                    val faceNum = template?.faceNum ?: 0L
                    // Multi-image wins over face count. Type 1 with moduleType 2 and faceNum 2
                    // gives "detail_1_collect"; a video with faceNum 2 gives "detail_2"; faceNum
                    // 1, 0 or null gives "detail_1".
                    val pageName = when {
                        // 多图模板 -> detail_1_collect
                        templateType == TYPE_MULTI_IMAGE -> "detail_1_collect"
                        // 多人脸 -> detail_2
                        faceNum > 1 -> "detail_2"
                        // 单人脸 -> detail_1
                        else -> "detail_1"
                    }

                    // 上报模板详情页页面展示事件
                    UmengEventTracker.trackProcessPage(this@TemplateDetailActivity, pageName, templateId)
                    LogUtils.d(
                        "TemplateDetailActivity", "已上报模板详情页页面展示事件: $pageName, moduleId: $templateId, faceNum: $faceNum"
                    )

                    // 上报来源点击事件（根据来源选择不同的事件）
                    val source = intent.getStringExtra("source") ?: ""
                    // Matching is a case-insensitive substring test on the "source" extra, checked
                    // in order. The first match fires one event, and a missing or unmatched source
                    // fires none. Sources from WorkFragment and FavoriteActivity both report a
                    // gallery click.
                    when {
                        source.contains("PlayFragment", ignoreCase = true) -> {
                            // PlayFragment -> 上报更多点击事件
                            UmengEventTracker.trackMoreClick(this@TemplateDetailActivity, pageName, templateId)
                        }
                        source.contains("WorkFragment", ignoreCase = true) -> {
                            // WorkFragment -> 上报画廊点击事件
                            UmengEventTracker.trackGalleryClick(this@TemplateDetailActivity, pageName, templateId)
                        }
                        source.contains("FavoriteActivity", ignoreCase = true) -> {
                            // FavoriteActivity -> 上报画廊点击事件
                            UmengEventTracker.trackGalleryClick(this@TemplateDetailActivity, pageName, templateId)
                        }
                    }

                    LogUtils.d("TemplateDetailActivity", "=== 模板详细信息获取成功 ===")
                    // A null template leaves the page unbound; the loading dialog was already
                    // dismissed above.
                    if (template != null) {
                        template.moduleList?.let { moduleList ->
                            LogUtils.d("TemplateDetailActivity", "模板合集子集数量: ${moduleList.size}")
                            moduleList.forEachIndexed { index, subModule ->
                                LogUtils.d("TemplateDetailActivity", "子集[$index]: ${subModule.name}, ID: ${subModule.id}, URL: ${subModule.url}")
                            }
                        }
                        LogUtils.d("TemplateDetailActivity", "=== 模板详细信息获取成功结束 ===")

                        // bindTemplateDataToUI sets a preview by type, then setupContent picks the
                        // preview again by its own rules, where a video file extension takes
                        // precedence. setupContent's choice is therefore the one left showing.
                        // When faceNum > 0 and type is not 3, setupFaceGallery inside the bind has
                        // already requested the library, so the call below sends a second request.
                        // Each response clears and refills faceList.
                        bindTemplateDataToUI(template)

                        // 设置页面内容
                        this@TemplateDetailActivity.setupContent()

                        // 加载人脸库
                        this@TemplateDetailActivity.loadFaceLibrary()
                    } else {
                        LogUtils.w("TemplateDetailActivity", "模板详细信息为空")
                    }
                }

                // Failure is only logged. There is no retry and no message for the user, and
                // templateDetail stays null.
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailActivity", "获取模板详细信息失败: $errorMsg")
                }
            })
        } else {
            LogUtils.e("TemplateDetailActivity", "无效的模板ID: $templateId")
        }
    }

    /**
     * 将模板数据绑定到UI
     */
    private fun bindTemplateDataToUI(template: SzkjModuleRespAPPVO) {
        // The server name wins; a null name falls back to the title passed in the intent.
        binding.tvTitle.text = template.name ?: templateTitle

        val favoriteIcon = binding.ivFavorite
        updateFavoriteIcon(favoriteIcon, template.isSelected())

        // 设置积分显示
        setupPointsDisplay(template)

        // 根据模板类型设置不同的显示内容
        val templateType = template.type ?: 1L
        val moduleType = template.moduleType ?: 1L

        // 视频
        if (templateType == 2L) {
            setupVideoTemplate(template)
        } else if (templateType == 1L && moduleType == 2L) {
            setupMultiImageTemplate(template)
        } else if (templateType == 1L && moduleType == 1L) {
            setupSingleImageTemplate(template)
        } else {
            setupSingleImageTemplate(template)
        }

        // Decides whether the face library row is shown and may request the library; see
        // setupFaceGallery(template) below.
        setupFaceGallery(template)
    }

    /**
     * 设置视频模板
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏Banner画廊和单图显示
        binding.bannerGallery.visibility = View.GONE
        // Only one preview view is visible at a time; each setup method hides the other two.
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放器
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频路径
        template.url?.let { videoUrl ->
            if (videoUrl.isNotEmpty()) {
                // The URL string goes to setVideoPath unchanged. setupVideoContent later sends
                // http and https URLs through setVideoURI instead.
                binding.videoPlayer.setVideoPath(videoUrl)

                // 设置循环播放
                binding.videoPlayer.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                }

                // 设置播放完成回调
                binding.videoPlayer.setOnCompletionListener { mediaPlayer ->
                    // 重新开始播放
                    mediaPlayer.start()
                }

                // 设置错误回调
                binding.videoPlayer.setOnErrorListener { mp, what, extra ->
                    // 播放出错时的处理
                    mp.start() // 尝试重新播放
                    // Returning true tells VideoView that the error is handled, so its default
                    // error dialog is not shown and the completion listener is not called for this
                    // error.
                    true
                }

                // 开始播放
                binding.videoPlayer.start()
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板没有视频URL")
        }

        // 视频模板也需要检查人脸数量来显示性别选择
        val faceNum = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailActivity", "视频模板人脸数量: $faceNum")

        // Two or more faces show the left/right selection boxes, and setupGenderSelection also
        // resets selectedSide to "left". One face, zero or a null faceNum hides them.
        if (faceNum > 1) {
            LogUtils.d("TemplateDetailActivity", "视频模板显示性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailActivity", "视频模板隐藏性别选择区域（人脸数量: $faceNum）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    /**
     * 设置多图模板
     */
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏单图显示和视频播放器
        binding.ivSingleImage.visibility = View.GONE
        binding.videoPlayer.visibility = View.GONE

        // 显示Banner画廊
        binding.bannerGallery.visibility = View.VISIBLE

        // 准备图片列表 - 包含模板本身的图片和子模板的图片
        val imageUrls = mutableListOf<String>()

        // Images are collected in this order: the template cover, the template url, then for each
        // sub-module its cover, or its url when the cover is null or empty. For example, cover A,
        // url B and sub-modules [cover C, url X] and [no cover, url D] give [A, B, C, D].
        LogUtils.d("TemplateDetailActivity", "=== 多图模板设置开始 ===")
        LogUtils.d("TemplateDetailActivity", "模板名称: ${template.name}")
        LogUtils.d("TemplateDetailActivity", "模板封面: ${template.cover}")
        LogUtils.d("TemplateDetailActivity", "模板详情图: ${template.url}")
        LogUtils.d("TemplateDetailActivity", "子集数量: ${template.moduleList?.size ?: 0}")

        // 添加模板本身的封面图和详情图
        template.cover?.let { cover ->
            if (cover.isNotEmpty()) {
                imageUrls.add(cover)
                LogUtils.d("TemplateDetailActivity", "添加封面图: $cover")
            }
        }
        template.url?.let { detailImage ->
            if (detailImage.isNotEmpty()) {
                imageUrls.add(detailImage)
                LogUtils.d("TemplateDetailActivity", "添加详情图: $detailImage")
            }
        }

        // 添加子模板（子集）的图片
        template.moduleList?.forEachIndexed { index, subTemplate ->
            LogUtils.d("TemplateDetailActivity", "处理子集[$index]: ${subTemplate.name}")
            LogUtils.d("TemplateDetailActivity", "子集[$index]封面: ${subTemplate.cover}")
            LogUtils.d("TemplateDetailActivity", "子集[$index]详情图: ${subTemplate.url}")

            // 优先添加封面图片
            subTemplate.cover?.let { cover ->
                if (cover.isNotEmpty()) {
                    imageUrls.add(cover)
                    LogUtils.d("TemplateDetailActivity", "添加子集[$index]封面图: $cover")
                }
            }
            // 如果没有封面图，添加详情图片
            if (subTemplate.cover.isNullOrEmpty()) {
                subTemplate.url?.let { detailImage ->
                    if (detailImage.isNotEmpty()) {
                        imageUrls.add(detailImage)
                        LogUtils.d("TemplateDetailActivity", "添加子集[$index]详情图: $detailImage")
                    }
                }
            }
        }

        LogUtils.d("TemplateDetailActivity", "最终图片列表数量: ${imageUrls.size}")
        imageUrls.forEachIndexed { index, url ->
            LogUtils.d("TemplateDetailActivity", "图片[$index]: $url")
        }

        // 设置Banner适配器
        if (imageUrls.isNotEmpty()) {
            // With an empty list the banner stays visible but gets no new adapter.
            val bannerAdapter = BannerStringAdapter(imageUrls)

            binding.bannerGallery.setAdapter(bannerAdapter)

            // 设置自动轮播
            binding.bannerGallery.isAutoLoop(true)

            // 设置画廊效果
            // 半径32，间距12，缩放0.9
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)

            // 设置圆角
            binding.bannerGallery.setBannerRound(10f)

            // 开始轮播
            binding.bannerGallery.start()

            LogUtils.d("TemplateDetailActivity", "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d("TemplateDetailActivity", "设置圆角: 10f")
            LogUtils.d("TemplateDetailActivity", "Banner设置完成，图片数量: ${imageUrls.size}")
        } else {
            LogUtils.w("TemplateDetailActivity", "多图模板没有可用的图片")
        }

        // 多图模板不显示性别选择
        binding.layoutGenderSelection.visibility = View.GONE

        LogUtils.d("TemplateDetailActivity", "=== 多图模板设置完成 ===")
    }
    

    
    /**
     * The face-count rule matches setupVideoTemplate: more than one face shows the slot boxes and
     * resets selectedSide through setupGenderSelection.
     */
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频和轮播图，显示单图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        // 设置图片
        val imageUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""
        // cover wins over url unless it is null or empty. With neither, nothing is loaded and the
        // image view keeps whatever it already showed.
        if (imageUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置单图URL: $imageUrl")
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
        } else {
            LogUtils.d("TemplateDetailActivity", "单图模板没有可用的图片")
        }
        
        // 检查是否需要显示性别选择
        val faceCount = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceCount")
        
        if (faceCount > 1) {
            LogUtils.d("TemplateDetailActivity", "显示性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailActivity", "隐藏性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    /**
     * Hides the library row for play templates (type 3) or when faceNum is exactly 0. A null
     * faceNum passes that test because null is not 0L, so the row is shown. Since null then counts
     * as 0 below, only the single-row gallery with the camera button is set up. Any positive
     * faceNum requests the library.
     */
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        LogUtils.d("TemplateDetailActivity", "设置人脸库，人脸数量: ${template.faceNum}")
        
        // 玩法模板(type=3)或人脸数量为0时，不显示人脸库
        if (template.type == 3L || template.faceNum == 0L) {
            LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        // 显示人脸库区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        if ((template.faceNum ?: 0L) > 0) {
            // 有人脸数据时，先加载人脸库
            loadFaceLibrary()
        } else {
            // 没有人脸数据时，直接设置RecyclerView显示相机按钮
            LogUtils.d("TemplateDetailActivity", "没有人脸数据，只显示相机按钮")
        setupSingleRowFaceGallery()
        }
    }
    
    /**
     * Loads the library into faceList and lets checkFaceLibraryStatusAndSetup pick the layout. It
     * then auto-fills the newest face into the current slot when a face was just added to a
     * template with more than one face. It does not clear isJustAddedNewFace, so repeated loads
     * keep auto-filling until onResume resets the flag.
     */
    private fun loadFaceLibrary() {
        // 玩法模板(type=3)跳过人脸库加载
        if (templateDetail?.type == 3L) {
            LogUtils.d("TemplateDetailActivity", "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        LogUtils.d("TemplateDetailActivity", "开始加载人脸库数据")
        
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                    // 先清空并添加新数据
                    faceList.clear()
                    // A null or empty response leaves faceList empty, which steers
                    // checkFaceLibraryStatusAndSetup to its empty-library layouts.
                    if (!data.isNullOrEmpty()) {
                        faceList.addAll(data)
                    }
                    
                    LogUtils.d("TemplateDetailActivity", "人脸库数据加载成功，数量: ${faceList.size}")
                    
                    // 更新人脸库状态
                    checkFaceLibraryStatusAndSetup()
                    
                    // 检查是否需要自动填充（刚添加了新人脸且当前人脸数>1时，自动填充到选中的格子）
                        LogUtils.d("TemplateDetailActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                        LogUtils.d("TemplateDetailActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                        LogUtils.d("TemplateDetailActivity", "faceNum: ${templateDetail?.faceNum}")
                        // isJustAddedNewFace true with faceNum 2 gives true. faceNum 1, or a false
                        // flag, gives false, so single-face templates never auto-fill here.
                        val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1
                        LogUtils.d("TemplateDetailActivity", "条件判断: $shouldAutoFill")
                        
                        if (shouldAutoFill) {
                            LogUtils.d("TemplateDetailActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                            // 调用自动填充方法
                            autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                            // The return only skips the closing log line; nothing else follows in
                            // this callback.
                            return
                        } else {
                            LogUtils.d("TemplateDetailActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                        }
                        LogUtils.d("TemplateDetailActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                    }
                
                // faceList is not cleared on failure, so the layout is rebuilt from whatever the
                // previous load left in it, which may be nothing.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                    // 即使加载失败，也要检查人脸库状态
                    checkFaceLibraryStatusAndSetup()
                }
            })
    }
    
    
    /**
     * Installs a FaceGalleryAdapter, whose clicks go through onFaceSelected; FaceAdapter clicks go
     * straight to setSelectedSideFace instead. This method is reached when the RecyclerView holds
     * anything other than a FaceAdapter, including no adapter at all on the first load.
     */
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d("TemplateDetailActivity", "设置人脸库RecyclerView")
        
        // 使用横向列表布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // toMutableList gives the adapter a snapshot, so later changes to faceList reach it only
        // when this method runs again.
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { selectedFace ->
            onFaceSelected(selectedFace)
        }
        binding.rvFaceGallery.adapter = adapter
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 调整RecyclerView的宽度，确保不会遮住相机按钮
        adjustRecyclerViewWidth()
        
        // 根据人脸数量决定是否自动选中
        if (faceList.isNotEmpty()) {
            val template = templateDetail
            val faceCount = template?.faceNum ?: 0L
            
            // Templates with faceNum 1, 0 or unknown always select the first face. In the other
            // branch autoSelectFirstFace is still called after a new face, but it acts only when
            // faceNum <= 1, so in that branch it only logs.
            if (faceCount <= 1) {
                // 单人脸模式：总是自动选中第一个人脸
                LogUtils.d("TemplateDetailActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
                } else {
                    // 双人脸模式：只有在刚添加了新人脸时才自动选中第一个人脸
                    if (isJustAddedNewFace) {
                        LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            }
        }
    }
    
    /**
     * Click handler for FaceGalleryAdapter. Besides recording the single selection, it writes the
     * face into the slot named by selectedSide, which is never empty after initialisation. A pick
     * therefore also schedules a switch to the other slot through setSelectedSideFace. The button
     * state is refreshed last, after both writes.
     */
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d("TemplateDetailActivity", "用户选择了人脸: $face")
        // A null ID or URL becomes "", which the start flow reads as "no face selected".
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""
        LogUtils.d("TemplateDetailActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailActivity", "选中的人脸URL: $selectedFaceUrl")
        
        // 更新人脸库选中状态
        updateFaceSelectionUI()
        
        // 有选中的格子时，把人脸设置到该格子
        if (selectedSide.isNotEmpty()) {
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        updateStartButtonState()
    }
    
    /**
     * The points badge appears only for a positive cost, and a null cost counts as 0. The button
     * label uses the same three-part condition as the rewarded-ad branch of
     * handleStartCreateClick, so the label matches what the click does.
     */
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        val points = template.points ?: 0L
        val adType = PayPopManager.getInstance().getViewType()
        
        // 设置积分显示
        if (points > 0) {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = points.toString()
        } else {
            binding.layoutPoints.visibility = View.GONE
        }
        
        // 根据 adType 和渠道判断按钮文字
        if (adType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
            // 华为渠道且ADType为0：显示"看广告免费制作"
            binding.tvStartCreate.text = "看广告免费制作"
        } else {
            // 其他情况显示"立即制作"
            binding.tvStartCreate.text = "立即制作"
        }
    }
    
    
    /**
     * Several setup methods call this, and each call installs the same action on ivCamera: an
     * analytics event, then the photo dialog.
     */
    private fun setupCameraButtonClickListener() {
        // 设置相机按钮点击事件
        ClickUtils.setOnClickListener(binding.ivCamera) { _ ->
            // 埋点：进入人脸库-相机
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCameraDialog()
        }
    }
    
    
    /**
     * Sizes the face list so the camera button beside it stays visible. The first post runs after
     * layout: it reads the camera and container widths and switches the list to WRAP_CONTENT. The
     * second post reads the width that wrapping produced and caps it. All widths are in pixels, so
     * the added 4 and 24 are pixels too.
     */
    private fun adjustRecyclerViewWidth() {
        // 在RecyclerView布局完成后调整宽度
        binding.rvFaceGallery.post {
            try {
                // 获取相机按钮的实际宽度
                val cameraWidth = binding.ivCamera.width
                
                // 获取人脸库区域的可用宽度
                val linearWidth = binding.layoutFaceGallery.width
                
                // 获取RecyclerView的布局参数
                val layoutParams = binding.rvFaceGallery.layoutParams
                
                // 设置RecyclerView的宽度为WRAP_CONTENT，让它根据内容自动调整
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // 延迟再次调整，确保布局稳定
                binding.rvFaceGallery.post {
                    try {
                        // 获取RecyclerView调整后的实际宽度
                        val adjustedRecyclerWidth = binding.rvFaceGallery.width
                        
                        // 计算总需要的空间：相机按钮宽度 + 边距
                        val totalNeededWidth = cameraWidth + 4 + 24 // 4是gap，24是总边距
                        
                        // 如果调整后的总宽度超过LinearLayout的可用宽度，则限制RecyclerView宽度
                        if (adjustedRecyclerWidth + totalNeededWidth > linearWidth) {
                            // For example, a container of 1000 and a camera of 120 give a needed
                            // width of 148. A list that wraps to 900 would overflow 1000, so it is
                            // capped to 852. If the container is narrower than the needed width,
                            // the available width is not positive and the list keeps WRAP_CONTENT.
                            val availableRecyclerWidth = linearWidth - totalNeededWidth
                            if (availableRecyclerWidth > 0) {
                                layoutParams.width = availableRecyclerWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                        } else {
                            // 如果还有空间，再次检查是否需要进一步限制宽度
                            // 如果RecyclerView的宽度超过了可用空间，需要限制
                            val availableWidth = linearWidth - totalNeededWidth
                            if (availableWidth > 0 && availableWidth < adjustedRecyclerWidth) {
                                layoutParams.width = availableWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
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
     * Only one cast succeeds, depending on which adapter setup ran last; with no adapter installed
     * both are skipped. The highlight follows selectedFaceId, not the slot IDs.
     */
    private fun updateFaceSelectionUI() {
        // 更新FaceGalleryAdapter的选中状态
        val faceGalleryAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
        faceGalleryAdapter?.updateSelection(selectedFaceId)
        
        // 更新FaceAdapter的选中状态
        val faceAdapter = binding.rvFaceGallery.adapter as? FaceAdapter
        faceAdapter?.updateSelection(selectedFaceId)
    }
    
    /**
     * 初始化视图
     */
    override fun initView() {
        // Shows the intent title at once; bindTemplateDataToUI replaces it with the server name
        // once the template loads.
        binding.tvTitle.text = templateTitle
        
        ClickUtils.setOnClickListener(binding.ivBack) {
            UmengEventTracker.trackProcessClick(this, "close_detail", templateId)
            finish()
        }
        
        // The icon flips before the request completes, so the UI changes at once. This handler
        // does not touch templateDetail itself, and the next tap reads its isSelected() again.
        // Whether a second tap undoes the first therefore depends on what the callbacks do with
        // the response. Both callbacks receive the activity and the state before the tap.
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // 点击收藏后翻转当前选中状态
            val currentSelected = templateDetail?.isSelected() ?: false
            val newSelected = !currentSelected
            
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailActivity", "当前收藏状态: $currentSelected")
            LogUtils.d("TemplateDetailActivity", "新收藏状态: $newSelected")
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换结束 ===")

            // 友盟埋点：收藏点击
            val source = intent.getStringExtra("source") ?: ""
            // Tapping an already-favourited template reports "love_del" and calls removeFavorite.
            // A template that has not loaded counts as not favourited, so the tap adds it.
            val act = if (currentSelected) "love_del" else "love_add"
            when {
                // A source containing "Video" in any case reports a video event. Anything else,
                // including no source, reports a photo event. The process event fires in both
                // cases.
                source.contains("Video", true) -> UmengEventTracker.trackVideoClick(this, act, templateId)
                else -> UmengEventTracker.trackPhotoClick(this, act, templateId)
            }
            UmengEventTracker.trackProcessClick(this, act, templateId)
            updateFavoriteIcon(binding.ivFavorite, newSelected)
            if (!currentSelected) {
                // A non-numeric templateId sends 0.
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, TemplateDetailFavoriteAddCallback(this, currentSelected))
            } else {
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, TemplateDetailFavoriteRemoveCallback(this, currentSelected))
            }
        }
        
        ClickUtils.setOnClickListener(binding.btnStartCreate) {
            handleStartCreateClick()
        }
    }
    
    /**
     * 处理开始制作按钮点击
     */
    private fun handleStartCreateClick() {
        // The rewarded-ad branch is checked first and skips both the analytics events and the
        // membership check below; creation starts only when the ad service calls back. Otherwise
        // the events fire, and the single-face selection decides whether checkMembershipPermission
        // runs before proceedWithCreationFlow.
        LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击 ===")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
        
        // 检查是否需要跳转到审核流程
        if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
            LogUtils.d("TemplateDetailActivity", "审核模式，触发激励视频")
            AdServiceFactory.getAdService().showRewardVideoAd(this) {
                LogUtils.d("TemplateDetailActivity", "激励视频播放完成且关闭，进入审核制作流程")
                proceedWithCreationFlow()
            }
            LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击结束（审核模式） ===")
            return
        }
        
        // 友盟：制作点击
        UmengEventTracker.trackProcessClick(this, "make", templateId)
        val source = intent.getStringExtra("source") ?: ""
        when {
            source.contains("PlayFragment", true) -> UmengEventTracker.trackMoreClick(this, "make", templateId)
            source.contains("WorkFragment", true) -> UmengEventTracker.trackGalleryClick(this, "make", templateId)
        }
        
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "模板积分: ${templateDetail?.points}")
        LogUtils.d("TemplateDetailActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 检查是否已选中人脸
        val requiresFace = selectedFaceId.isNotEmpty()
        LogUtils.d("TemplateDetailActivity", "是否有人脸: $requiresFace")
        
        // The membership gate runs only when selectedFaceId is non-empty. With no single selection
        // the flow goes straight to proceedWithCreationFlow, which still applies the points check
        // before it opens the photo dialog or navigates.
        if (requiresFace) {
            // 有人脸：检查会员权限
            LogUtils.d("TemplateDetailActivity", "有人脸，检查会员权限")
            checkMembershipPermission()
        } else {
            LogUtils.d("TemplateDetailActivity", "没有人脸，直接进入选择图片流程")
            // 无人脸：直接进入制作流程
            proceedWithCreationFlow()
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击结束 ===")
        
    }
    
    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission() {
        // Checks run in this order: a free template, an active member, then a positive points
        // cost; each sends the user straight to proceedWithCreationFlow, where points are checked.
        // Only a paid template with zero cost, for a non-member, reaches the pay pop. That pop
        // also gets a retention callback when viewType is not 0.
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限 ===")
        
        // 免费模板的预览功能（免费）
        if (templateDetail?.isFree() == true) {
            LogUtils.d("TemplateDetailActivity", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            
            proceedWithCreationFlow()
            return
        } else {
            // 检查用户是否已经是会员
            if (UserInfoManager.getInstance().isActiveMember()) {
                LogUtils.d("TemplateDetailActivity", "用户已经是会员，直接开始制作")
                proceedWithCreationFlow()
            } else {
                LogUtils.d("TemplateDetailActivity", "用户不是会员，检查模板积分要求")
                val templatePoints = templateDetail?.points ?: 0L
                if (templatePoints > 0L) {
                    // 模板需要积分，直接进入制作流程
                    LogUtils.d("TemplateDetailActivity", "模板需要积分: $templatePoints，检查用户积分")
                    proceedWithCreationFlow()
                } else {
                    // 模板积分为0，走会员模式/激励视频流程
                    LogUtils.d("TemplateDetailActivity", "模板积分为0，走会员模式")
                    // 会员模式：进入会员/挽留/激励视频流程
                    if (PayPopManager.getInstance().viewType == 0) {
                        // 审核模式（viewType=0）：禁用激励视频，仅走会员/挽留流程
                        LogUtils.d("TemplateDetailActivity", "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                        // In the result callback, a null config continues and a config with
                        // necessarily == 1 stops the flow; any other value continues. This call
                        // passes null as the retention callback.
                        PayPopTriggerManager.triggerPayPop(this, "before", { payPopConfig ->
                            if (payPopConfig != null) {
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        }, true, true, null)
                    } else {
                        // 正常模式（非审核）：沿用会员+挽留+激励视频流程
                        intent.putExtra("template_points", templateDetail?.points ?: 0L)
                        // The result callback follows the same necessarily rule as the branch
                        // above. The last lambda runs when the retention popup closes and hands
                        // its config to checkAndShowRewardedVideoAfterRetention. The template
                        // points were just written into this activity's own intent, where any
                        // later reader of getIntent() can find them.
                        PayPopTriggerManager.triggerPayPop(this, "before", { payPopConfig ->
                            if (payPopConfig != null) {
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        }, true, true, { payPopConfig ->
                            // 挽留弹窗关闭后检查是否展示激励视频
                            checkAndShowRewardedVideoAfterRetention(payPopConfig)
                        })
                    }
                }
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限结束 ===")
    }

    /**
     * TAG is used by the methods below; the methods above pass the same text as a literal.
     */
    companion object {
        private const val TAG = "TemplateDetailActivity"
    }


    /**
     * 挽留弹窗关闭后，根据渠道、模板和硬卡配置决定是否继续制作流程
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        // Decides whether creation continues after the retention popup closes. A free template
        // always continues, except under ChannelUtils.isOppoChannel(), where necessarily is
        // checked first. For every other case only necessarily matters: 1 stops the flow, and any
        // other value, including a null config read as 0, continues.
        LogUtils.d(TAG, "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d(TAG, "config: $config")
        LogUtils.d(TAG, "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        LogUtils.d(TAG, "hasWatchedRewardedVideoInThisSession: $hasWatchedRewardedVideoInThisSession")
        
        // OPPO渠道：激励视频弹窗屏蔽
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            // 直接处理硬卡模式判断
            val necessarily = config?.necessarily ?: 0
            
            if (necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                return
            } else {
                // 非硬卡模式或无配置，继续制作流程
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
                return
            }
        }

        // 免费模板直接进入制作流程
        if (templateDetail?.isFree() == true) {
            LogUtils.d(TAG, "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        val necessarily = config?.necessarily ?: 0
        if (necessarily == 1) {
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }
        return

        val viewType = PayPopManager.getInstance().viewType
        LogUtils.d(TAG, "viewType: $viewType")
        if (viewType == 0) {
            // 审核模式下禁用激励视频
            LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        LogUtils.d(TAG, "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")
        if (necessarily == 1) {
            // 硬卡模式，不继续制作流程
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            // 非硬卡模式或无配置，继续制作流程
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }

        LogUtils.d(TAG, "=== 挽留弹窗关闭检查结束 ===")
    }


    /**
     * 继续制作流程，首先检查积分
     */
    private fun proceedWithCreationFlow() {
        // Cancels PayPopTriggerManager's pending tasks before anything else, so work it has queued
        // does not run once creation continues. A positive cost hands over to
        // checkUserPointsAndProceed, which ends in proceedWithCreation rather than coming back
        // here, so the points check runs only once.
        LogUtils.d(TAG, "=== 继续制作流程 ===")
        LogUtils.d(TAG, "继续制作流程，取消PayPopTriggerManager的延迟任务")
        
        // 取消PayPopTriggerManager的延迟任务
        PayPopTriggerManager.cancelPendingTasks()
        // 首先检查是否需要积分
        templateDetail?.let { template ->
            val points = template.points ?: 0L
            if (points > 0) {
                LogUtils.d(TAG, "模板需要积分: $points，检查用户积分")
                checkUserPointsAndProceed(points)
                return
            } else {
                LogUtils.d(TAG, "模板积分为0，走会员模式")
            }
        }
        
        // Play templates (type 3) always need a new photo. faceNum > 1 needs both slot IDs;
        // otherwise selectedFaceId is needed. For example, faceNum 2 with left "11" and right ""
        // opens the photo dialog, while faceNum 1 with selectedFaceId "7" navigates.
        if (templateDetail?.type == 3L) {
            LogUtils.d(TAG, "玩法模板，直接显示照片选择弹窗")
            openCameraDialog()
            return
        }
        val faceNum = templateDetail?.faceNum ?: 0L

        if (faceNum > 1) {
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                LogUtils.d(TAG, "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d(TAG, "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        } else {
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d(TAG, "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d(TAG, "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCameraDialog()
            }
        }
    }

    /**
     * 检查用户积分并决定下一步操作
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        // Points are enough when currentPoints >= required. Cached info gives an immediate answer.
        // Otherwise a request runs behind a loading dialog, and if it fails, a cache that exists
        // by then is used before giving up. Example: required 30 and current 25 open
        // MFCPointsBuyActivity with points 25 when Const.isFree is false; the free build shows a
        // toast.
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 如果有缓存的用户信息，直接使用缓存积分
        if (userInfoManager.hasCachedUserInfo()) {
            val currentPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $currentPoints")
            
            if (currentPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                LogUtils.d(TAG, "积分不足")
                // 积分不足，根据版本显示不同处理
                if (!Const.isFree) {
                    // 付费版：正常跳转到积分购买界面
                    val intent = Intent(this, MFCPointsBuyActivity::class.java)
                    intent.putExtra("points", currentPoints)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到积分购买界面")
                } else {
                    // 免费版：弹窗提示暂不支持
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                }
            }
            return
        }
        
        // 没有缓存时，显示loading并获取数据
        LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
        LoadingDialogUtils.show(this, "正在获取用户信息...")
        
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                LoadingDialogUtils.dismiss()
                val currentPoints = userInfoManager.getPoints()
                LogUtils.d(TAG, "获取用户信息成功，当前积分: $currentPoints")
                
                if (currentPoints >= requiredPoints) {
                    LogUtils.d(TAG, "积分充足，继续下一步操作")
                    proceedWithCreation()
                } else {
                    LogUtils.d(TAG, "积分不足")
                    // 积分不足，根据版本显示不同处理
                    if (!Const.isFree) {
                        // 付费版：正常跳转到积分购买界面
                        val intent = Intent(this@TemplateDetailActivity, MFCPointsBuyActivity::class.java)
                        intent.putExtra("points", currentPoints)
                        startActivity(intent)
                        LogUtils.d(TAG, "跳转到积分购买界面")
                    } else {
                        // 免费版：弹窗提示暂不支持
                        ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                        LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                    }
                }
            }

            // If the cache is still empty, the user gets only a retry toast and the flow stops.
            override fun onError(code: Int, message: String) {
                LoadingDialogUtils.dismiss()
                LogUtils.e(TAG, "获取用户信息失败: code=$code, message=$message")
                
                // 检查是否有缓存的用户信息
                if (userInfoManager.hasCachedUserInfo()) {
                    LogUtils.d(TAG, "网络请求失败但有缓存用户信息，尝试使用缓存数据")
                    val currentPoints = userInfoManager.getPoints()
                    LogUtils.d(TAG, "使用缓存的用户积分: $currentPoints")
                    
                    if (currentPoints >= requiredPoints) {
                        LogUtils.d(TAG, "积分充足，继续下一步操作")
                        proceedWithCreation()
                    } else {
                        LogUtils.d(TAG, "积分不足")
                        // This toast appears only when the cached points are short. The buy screen
                        // or the free-build toast follows it.
                        ToastUtil.show(this@TemplateDetailActivity, "获取用户信息失败，使用缓存数据")
                        // 积分不足，根据版本显示不同处理
                        if (!Const.isFree) {
                            // 付费版：正常跳转到积分购买界面
                            val intent = Intent(this@TemplateDetailActivity, MFCPointsBuyActivity::class.java)
                            intent.putExtra("points", currentPoints)
                            startActivity(intent)
                            LogUtils.d(TAG, "跳转到积分购买界面")
                        } else {
                            // 免费版：弹窗提示暂不支持
                            ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                            LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                        }
                    }
                } else {
                    // 没有缓存信息，显示错误提示
                    ToastUtil.show(this@TemplateDetailActivity, "获取用户信息失败，请稍后重试")
                }
            }
        })
    }

    /**
     * 继续下一步操作（选择人脸等）
     */
    internal fun proceedWithCreation() {
        // Called once the points check has passed. It routes the same way as the tail of
        // proceedWithCreationFlow, but without the cost check and without cancelling pay-pop
        // tasks.
        if (templateDetail?.type == 3L) {
            openCameraDialog()
            return
        }

        val faceNum = templateDetail?.faceNum ?: 0L

        if (faceNum > 1) {
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        } else {
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCameraDialog()
            }
        }
    }


    /**
     * 打开照片选择弹窗 - 根据模板类型显示不同样式
     */
    fun openCameraDialog() {
        // Each call builds and shows a new dialog. Types 1 and 2 use STYLE_NORMAL; type 3, any
        // other value, and a template not yet loaded use STYLE_FACE. The dialog's four actions map
        // to the camera, the gallery and the two permission requests.
        LogUtils.d(TAG, "=== 打开照片选择弹窗 ===")
        LogUtils.d(TAG, "模板类型: ${templateDetail?.type}")

        // 确定弹窗样式：type为1或2使用样式1，其他使用样式2
        val dialogStyle = when (templateDetail?.type) {
            1L, 2L -> PhotoSelectionDialog.STYLE_NORMAL
            else -> PhotoSelectionDialog.STYLE_FACE
        }

        LogUtils.d(TAG, "弹窗样式: $dialogStyle")

        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle).apply {
            // 设置监听器
            setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
                override fun onTakePhoto() {
                    LogUtils.d(TAG, "用户选择拍照，开始拍照")
                    UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "camera", templateId)
                    // 直接调用拍照逻辑
                    handleTakePhoto()
                }

                override fun onStartCreate() {
                    LogUtils.d(TAG, "用户选择开始制作，打开相册")
                    UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "album", templateId)
                    // 直接调用开始制作逻辑
                    handleStartCreate()
                }

                // Only an all-granted result continues; a partial grant or a denial does nothing
                // here. handleTakePhoto checks the permission again anyway.
                override fun onRequestCameraPermission() {
                    LogUtils.d(TAG, "请求相机权限")
                    permissionManager.requestCameraPermission(this@TemplateDetailActivity, object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // 相机权限全部授予后继续拍照
                            if (allGranted) {
                                handleTakePhoto()
                            }
                        }
                    })
                }

                // The gallery path follows the same all-granted rule.
                override fun onRequestStoragePermission() {
                    LogUtils.d(TAG, "请求存储权限")
                    permissionManager.requestStoragePermission(this@TemplateDetailActivity, object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // 存储权限全部授予后继续打开相册
                            if (allGranted) {
                                handleStartCreate()
                            }
                        }
                    })
                }
            })
        }

        photoSelectionDialog?.show()
    }

    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        return try {
            val hasMainVideo = template.url?.let { url ->
                url.contains(".mp4", ignoreCase = true) || url.contains(".webm", ignoreCase = true) ||
                        url.contains(".avi", ignoreCase = true) || url.contains(".mov", ignoreCase = true) ||
                        url.contains(".mkv", ignoreCase = true)
            } ?: false

            val hasSubModuleVideo = template.moduleList?.any { module ->
                module.url?.let { url ->
                    url.contains(".mp4", ignoreCase = true) || url.contains(".webm", ignoreCase = true) ||
                            url.contains(".avi", ignoreCase = true) || url.contains(".mov", ignoreCase = true) ||
                            url.contains(".mkv", ignoreCase = true)
                } ?: false
            } ?: false

            val hasVideo = hasMainVideo || hasSubModuleVideo
            LogUtils.d(TAG, "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasSubModuleVideo, 总计=$hasVideo")
            hasVideo
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
            false
        }
    }

    /**
     * 查找最佳视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // The return statements inside let and forEach are non-local, so they leave
        // findBestVideoUrl directly with the first hit. The main URL is tried first, then
        // sub-modules in list order. A null template or no match gives "".
        return try {
            template?.let { tmpl ->
                // 主URL优先
                tmpl.url?.let { url ->
                    if (isVideoUrl(url)) {
                        LogUtils.d(TAG, "找到主视频URL: $url")
                        return url
                    }
                }

                // 子模块中的视频
                tmpl.moduleList?.forEach { module ->
                    module.url?.let { url ->
                        if (isVideoUrl(url)) {
                            LogUtils.d(TAG, "找到子模块视频URL: $url")
                            return url
                        }
                    }
                }

                LogUtils.w(TAG, "未找到视频URL")
                ""
            } ?: ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
            ""
        }
    }

    
    /**
     * The preview is chosen in this order: video content (by extension), then multi-image (by type
     * and moduleType), then a single image. A type 1 template whose url ends in .mp4 therefore
     * plays as video here. updateStartButtonState runs even when templateDetail is null.
     */
    private fun setupContent() {
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailActivity", "=== 根据API数据设置内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailActivity", "模板类型(moduleType): ${template.moduleType}")
            
            when {
                hasVideoContent(template) -> {
                    LogUtils.d("TemplateDetailActivity", "检测到视频内容，优先设置视频内容")
                    setupVideoContent(template)
                }
                hasMultiImageContent(template) -> {
                    LogUtils.d("TemplateDetailActivity", "检测到多图内容，设置多图内容")
                    setupMultiImageContent(template)
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "没有视频和多图内容，设置单图封面内容")
                    setupSingleImageContent(template)
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "=== 内容设置完成 ===")
        } ?: LogUtils.w("TemplateDetailActivity", "模板详情数据为空，无法设置内容")
        
        // 更新开始按钮状态
        updateStartButtonState()
    }
    
    /**
     * A loading dialog stays up until onPrepared or onError dismisses it. When no video URL is
     * found, the preview falls back to the carousel or a single image, chosen with
     * hasMultiImageContent.
     */
    private fun setupVideoContent(template: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = View.VISIBLE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE
        
        // 尝试设置视频URL
        val videoUrl = findBestVideoUrl(template)
        
        if (videoUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置视频URL: $videoUrl")
            LoadingDialogUtils.show(this, "正在加载视频...")
            
            try {
                // 判断是网络URL还是本地文件
                val isNetworkUrl = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
                LogUtils.d("TemplateDetailActivity", "视频URL类型: ${if (isNetworkUrl) "网络URL" else "本地文件"}")
                
                // http and https URLs go through setVideoURI with a parsed Uri; anything else is
                // treated as a local file path.
                if (isNetworkUrl) {
                    binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                    LogUtils.d("TemplateDetailActivity", "设置网络视频URL: $videoUrl")
                } else {
                    binding.videoPlayer.setVideoPath(videoUrl)
                    LogUtils.d("TemplateDetailActivity", "设置本地视频路径: $videoUrl")
                }
                
                LogUtils.d("TemplateDetailActivity", "VideoView不支持setVideoScalingMode，使用布局控制避免变形")
                
                // The prepared callback stores the video size for onResume, resizes the view, and
                // starts playback unless the activity is finishing or destroyed.
                binding.videoPlayer.setOnPreparedListener { player ->
                    LoadingDialogUtils.dismiss()
                    player.isLooping = true // 设置循环播放
                    LogUtils.d("TemplateDetailActivity", "视频准备完成，设置循环播放")
                    
                    // 获取视频实际尺寸
                    val videoWidth = player.videoWidth
                    val videoHeight = player.videoHeight
                    LogUtils.d("TemplateDetailActivity", "视频尺寸: ${videoWidth}x${videoHeight}")
                    
                    // 保存视频尺寸信息
                    savedVideoWidth = videoWidth
                    savedVideoHeight = videoHeight
                    
                    // 优化视频播放器布局
                    adjustVideoPlayerLayout(videoWidth, videoHeight)
                    
                    if (!isFinishing && !isDestroyed) {
                        binding.videoPlayer.start()
                        LogUtils.d("TemplateDetailActivity", "视频开始播放")
                    }
                }
                
                binding.videoPlayer.setOnCompletionListener { player ->
                    LogUtils.d("TemplateDetailActivity", "视频播放完成，重新开始播放")
                    // 视频播放完成后，重新开始播放循环
                    if (!isFinishing && !isDestroyed) {
                        player.start()
                    }
                }
                
                // The dialog is dismissed first, so a failed load does not leave the spinner
                // showing. Returning true marks the error as handled, so there is no default
                // dialog and no completion callback.
                binding.videoPlayer.setOnErrorListener { player, what, extra ->
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailActivity", "视频播放错误: what=$what, extra=$extra")
                    LogUtils.e("TemplateDetailActivity", "错误详情: ${when(what) {
                        -1004 -> "视频文件读取失败"
                        -1007 -> "视频文件格式错误"
                        -1010 -> "不支持的视频格式"
                        100 -> "视频服务器连接失败"
                        else -> "视频播放错误"
                    }}")
                    
                    // 尝试重新播放
                    if (!isFinishing && !isDestroyed) {
                        try {
                            player.start()
                            LogUtils.d("TemplateDetailActivity", "尝试重新播放视频")
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailActivity", "重新播放失败: ${e.message}")
                        }
                    }
                    true
                }
                
                // 开始播放
                if (!isFinishing && !isDestroyed) {
                    // Calling VideoView.start() before preparation records the request to play, so
                    // both this call and the one in onPrepared lead to playback once the source is
                    // ready.
                    binding.videoPlayer.start()
                    LogUtils.d("TemplateDetailActivity", "视频开始播放")
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "设置视频失败: ${e.message}")
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到可播放的视频文件")
            // 如果没有视频，尝试设置其他内容
            LogUtils.d("TemplateDetailActivity", "视频设置失败，尝试设置其他内容")
            if (hasMultiImageContent(template)) {
                setupMultiImageContent(template)
            } else {
                setupSingleImageContent(template)
            }
        }
    }
    
    /**
     * 调整视频播放器布局，优化尺寸和比例
     */
    private fun adjustVideoPlayerLayout(videoWidth: Int, videoHeight: Int) {
        // Changes only the height and top margin of the player. A ratio above 1.2 counts as
        // landscape: the height becomes screenWidth / ratio, capped at 80% of the screen height,
        // and the player is centred vertically. Example: a 1920x1080 video (ratio 1.78) on a
        // 1080x2340 screen gives height 607 and top margin 866. A ratio of 1.2 or less takes the
        // full screen height with no margin.
        try {
            // Zero sizes, which MediaPlayer reports when it has no video track or no size yet,
            // leave the layout unchanged.
            if (videoWidth <= 0 || videoHeight <= 0) {
                LogUtils.w("TemplateDetailActivity", "视频尺寸无效，使用默认布局")
                return
            }
            
            // 计算视频宽高比
            val aspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
            LogUtils.d("TemplateDetailActivity", "视频宽高比: $aspectRatio")
            
            // 获取屏幕尺寸
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            LogUtils.d("TemplateDetailActivity", "屏幕尺寸: ${screenWidth}x${screenHeight}")
            
            // 计算目标视频播放器高度
            val targetVideoHeight = when {
                aspectRatio > 1.2f -> {
                    // 横版视频，使用较小的高度
                    val calculatedHeight = (screenWidth / aspectRatio).toInt()
                    val maxHeight = (screenHeight * 0.8f).toInt() // 最多占屏幕80%
                    minOf(calculatedHeight, maxHeight)
                }
                else -> {
                    // 竖版或方形视频，使用全屏高度
                    screenHeight
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "目标视频播放器高度: $targetVideoHeight")
            
            // 只调整高度和上边距，宽度不变
            try {
                // The cast throws if the player's parent is not a ConstraintLayout; the inner
                // catch then keeps the current layout.
                val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = targetVideoHeight
                
                // 横版视频居中显示
                if (aspectRatio > 1.2f) {
                    val topMargin = (screenHeight - targetVideoHeight) / 2
                    layoutParams.topMargin = topMargin
                    LogUtils.d("TemplateDetailActivity", "横版视频居中显示，上边距: $topMargin")
                } else {
                    layoutParams.topMargin = 0
                }
                
                // 应用新的布局参数
                binding.videoPlayer.layoutParams = layoutParams
                
                LogUtils.d("TemplateDetailActivity", "视频播放器布局调整完成")
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "调整视频播放器布局参数失败: ${e.message}")
                // 使用默认布局
                LogUtils.d("TemplateDetailActivity", "使用默认视频播放器布局")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "调整视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 恢复视频播放器布局到默认状态
     */
    private fun restoreVideoPlayerLayout() {
        // Returns the player to full height with no margin. onResume uses this when no video size
        // was ever captured.
        try {
            val layoutParams = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.topMargin = 0
            binding.videoPlayer.layoutParams = layoutParams
            
            LogUtils.d("TemplateDetailActivity", "视频播放器布局已恢复到默认状态")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放器布局失败: ${e.message}")
        }
    }
    
    /**
     * 检查URL是否为视频格式
     */
    private fun isVideoUrl(url: String): Boolean {
        // This is a substring test, not an ending test: ".mp4" anywhere in the URL, in any case,
        // matches.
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
        // Returns true only when type resolves to 1 and moduleType to 2, with null counting as 1.
        // Type null with moduleType 2 gives true; type 1 with moduleType 3 gives false. Any
        // exception gives false.
        return try {
            // 仅当 type=1 且 moduleType=2（多图模板）时返回true
            val templateType = template.type ?: 1L
            val moduleType = template.moduleType ?: 1L

            LogUtils.d("TemplateDetailActivity", "多图内容检查 - 模板能力类型(type): $templateType, 模板类型(moduleType): $moduleType")

            when {
                templateType == 1L -> {
                    if (moduleType == 2L) {
                        LogUtils.d("TemplateDetailActivity", "模板类型为多图模板(moduleType=2)，返回true")
                        true
                    } else if (moduleType == 1L) {
                        LogUtils.d("TemplateDetailActivity", "模板类型为单图模板(moduleType=1)，返回false")
                        false
                    } else {
                        LogUtils.d("TemplateDetailActivity", "未知的moduleType: $moduleType，按单图处理")
                        false
                    }
                }
                templateType == 2L -> {
                    // 视频模板，不支持多图
                    LogUtils.d("TemplateDetailActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                templateType == 3L -> {
                    // 玩法模板，不支持多图
                    LogUtils.d("TemplateDetailActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "未知的模板类型(type): $templateType，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }

    /**
     * 设置多图内容
     */
    private fun setupMultiImageContent(template: SzkjModuleRespAPPVO?) {
        // Builds the carousel list. Collection templates (type exactly 1, moduleType exactly 2)
        // show only sub-module images, preferring url over cover. Other templates add every
        // non-empty cover and url of the template and of each sub-module, so a cover equal to its
        // url appears twice. Type null with moduleType 2 passes hasMultiImageContent but takes the
        // second branch here.
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        val imageList = mutableListOf<String>()

        template?.let { template ->
            LogUtils.d("TemplateDetailActivity", "=== 设置多图内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板类型: ${template.type}, 模块类型: ${template.moduleType}")
            LogUtils.d("TemplateDetailActivity", "子集数量: ${template.moduleList?.size ?: 0}")

            if (template.type == 1L && template.moduleType == 2L) {
                // 集合类型，只显示子集图片
                LogUtils.d("TemplateDetailActivity", "检测到集合类型模板，只显示子集图片")
                template.moduleList?.forEachIndexed { index, module ->
                    LogUtils.d("TemplateDetailActivity", "处理子集[$index]: ${module.name}, ID: ${module.id}")
                    // 优先使用url字段，如果没有则使用cover字段
                    val imageUrl = when {
                        !module.url.isNullOrEmpty() -> module.url
                        !module.cover.isNullOrEmpty() -> module.cover
                        else -> null
                    }
                    if (imageUrl != null) {
                        imageList.add(imageUrl)
                        LogUtils.d("TemplateDetailActivity", "添加子集图片[$index]: $imageUrl")
                    } else {
                        LogUtils.w("TemplateDetailActivity", "子集[$index]没有可用的图片")
                    }
                }
            } else {
                // 非集合类型模板，使用原有逻辑
                LogUtils.d("TemplateDetailActivity", "非集合类型模板，使用原有逻辑")
                template.cover?.takeIf { it.isNotEmpty() }?.let { 
                    imageList.add(it)
                }
                template.url?.takeIf { it.isNotEmpty() }?.let { 
                    imageList.add(it)
                }
                // 添加子集封面
                template.moduleList?.forEach { module: SzkjModuleRespAPPVO ->
                    module.cover?.takeIf { it.isNotEmpty() }?.let { 
                        imageList.add(it)
                    }
                    module.url?.takeIf { it.isNotEmpty() }?.let { 
                        imageList.add(it)
                    }
                }
            }

            LogUtils.d("TemplateDetailActivity", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                LogUtils.d("TemplateDetailActivity", "图片[$index]: $url")
            }
        }

        // The loading dialog closes on a fixed 1000 ms timer, not when the images finish loading.
        // An empty list shows no dialog and leaves the banner visible but empty.
        if (imageList.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置多图Banner，图片数量: ${imageList.size}")

            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建适配器并设置Banner属性
            val adapter = BannerStringAdapter(imageList) { position, imageMedia ->
                LogUtils.d("TemplateDetailActivity", "多图Banner页面创建 ${position + 1}: $imageMedia")
            }

            // 设置适配器
            binding.bannerGallery.adapter = adapter

            // 设置Banner属性
            binding.bannerGallery.isAutoLoop(true) // 自动轮播
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f) // 画廊效果：半径32，间距12，0.9f缩放
            binding.bannerGallery.setBannerRound(10f) // 设置圆角

            // 开始加载
            binding.bannerGallery.start()

            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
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
     * 设置单张内容
     */
    private fun setupSingleImageContent(template: SzkjModuleRespAPPVO?) {
        // Uses the same cover-then-url rule as setupSingleImageTemplate. The loading dialog again
        // closes on a fixed 1000 ms timer rather than when Glide finishes.
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        template?.let {
            // A null or empty cover falls back to url.
            val imageUrl = it.cover?.takeIf { cover -> cover.isNotEmpty() } ?: it.url ?: ""
            if (imageUrl.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置单图URL: $imageUrl")

                // 显示加载提示
                LoadingDialogUtils.show(this, "正在加载图片...")

                GlideUtil.load(this, imageUrl, binding.ivSingleImage)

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
     * 设置人脸库显示
     */
    private fun setupFaceGallery() {
        // 根据推荐脸数量决定显示哪种人脸库
        templateDetail?.let { template ->
            // 判断是否是玩法模板：type=3代表玩法模板
            if (template.type == 3L) {
                // 玩法模板，脸库用不到，直接隐藏
                LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
                binding.layoutFaceGallery.visibility = View.GONE
                return
            } else {
                // 非玩法模板，正常显示人脸库
                if ((template.faceNum ?: 0L) > 1) {
                    // 推荐脸数量大于1，显示双人脸库模式
                    binding.layoutFaceGallery.visibility = View.VISIBLE
                    binding.layoutGenderSelection.visibility = View.VISIBLE
                    // 显示双人脸库：有推荐脸列表和头像选择
                    setupDualRowFaceGallery()
                    
                    // 加载真实的用户人脸库数据
                    loadFaceLibrary()
                } else {
                    // 推荐脸数量为1或0，显示单人脸库模式（只显示相机按钮）
                    binding.layoutFaceGallery.visibility = View.VISIBLE
                    binding.layoutGenderSelection.visibility = View.GONE
                    // 显示单行人脸库：只有相机按钮，没有性别选择
                    setupSingleRowFaceGallery()
                    
                }
            }
        } ?: run {
            // 如果还没加载到模板数据，根据模板类型决定默认显示什么
            if (templateType == TYPE_SINGLE_IMAGE) {
                // Solo单人模式，显示性别选择和单行人脸库
                binding.layoutFaceGallery.visibility = View.VISIBLE
                binding.layoutGenderSelection.visibility = View.VISIBLE
                setupGenderSelection(null) // 设置默认状态（无头像URL）
                setupSingleRowFaceGallery() // 设置单行脸库
            } else {
                // 其他模式，默认显示单人脸库模式
                binding.layoutFaceGallery.visibility = View.VISIBLE
                binding.layoutGenderSelection.visibility = View.GONE
                setupSingleRowFaceGallery()
            }
        }
    }
    
    /**
     * 设置单行人脸库（只显示相机按钮）
     */
    private fun setupSingleRowFaceGallery() {
        // Installs an empty FaceAdapter whose picks go to setSelectedSideFace, so they fill the
        // slot named by selectedSide and leave selectedFaceId unchanged. When faces are already
        // loaded it copies them in, and FaceAdapter.updateFaceList then highlights the first entry
        // on its own.
        LogUtils.d("TemplateDetailActivity", "=== 设置单行人脸库（只显示相机按钮） ===")
        
        
        // 设置人脸库RecyclerView（使用单行布局）
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建人脸库适配器
        val faceAdapter = FaceAdapter(ArrayList()) { faceId: String, faceUrl: String ->
            LogUtils.d("TemplateDetailActivity", "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            
            // 设置为选中的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = faceAdapter
        
        
        // 设置相机按钮点击事件（总是设置，无论是否是Solo模式）
        setupCameraButtonClickListener()
        
        // 如果已有数据，更新列表
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            
            // 动态调整单行模式下的RecyclerView宽度
            adjustRecyclerViewWidth()
            
            // 只有双人脸模式（faceNum > 1）才需要自动选中第一个人脸
            if (isJustAddedNewFace) {
                val faceNum = templateDetail?.faceNum ?: 0L
                if (faceNum > 1) {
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
        // Wires the two boxes, the camera button and the template's preview faces, then selects
        // "left". Every caller therefore resets selectedSide to "left", whatever the user had
        // chosen before.
        LogUtils.d("TemplateDetailActivity", "=== 开始设置性别选择区域 ===")
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")
        LogUtils.d("TemplateDetailActivity", "ivMaleAvatarBox: ${binding.ivMaleAvatarBox}")
        LogUtils.d("TemplateDetailActivity", "ivFemaleAvatarBox: ${binding.ivFemaleAvatarBox}")
        
        // 设置左右头像选择
        ClickUtils.setOnClickListener(binding.ivMaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择左边头像")
            selectSide("left")
        }

        ClickUtils.setOnClickListener(binding.ivFemaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择右边头像")
            selectSide("right")
        }
        
        
        // 设置相机按钮点击事件（总是设置，无论是否是Solo模式）
        setupCameraButtonClickListener()
        
        // 设置左右头像图片
        template?.faceURL?.let { faceImageUrls ->
            if (faceImageUrls.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置左右头像选择URL: $faceImageUrls")
                // faceImageUrls是用逗号分隔的URL，前两个分别对应左右头像
                val urls = faceImageUrls.split(",")
                // faceURL is split on commas and needs at least two parts; extra parts are
                // ignored, and a single URL loads nothing. For example, "a.jpg,b.jpg,c.jpg" shows
                // a.jpg on the left and b.jpg on the right. These URLs are stored as slot URLs
                // even though the slot IDs stay empty.
                if (urls.size >= 2) {
                    leftFaceUrl = urls[0] // 保存左边头像URL
                    rightFaceUrl = urls[1] // 保存右边头像URL
                    
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w("TemplateDetailActivity", "人脸图片URL为空")
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置左右头像")
        }
        
        // 默认选择左边
        selectSide("left")
    }

    /**
     * Retries switching to targetSide until its avatar box is visible. The counter in attemptCount
     * survives reposts of this same instance, so all attempts share one budget.
     */
    private inner class SideSwitchRunnable(
        private val attemptCount: Ref.IntRef,
        private val activity: TemplateDetailActivity,
        private val targetSide: String,
        private val maxAttempts: Int
    ) : Runnable {
        /**
         * Each run adds one to the shared counter before it checks anything. With maxAttempts 3
         * and the first post at 200 ms, runs happen at about 200, 400 and 600 ms. If the box is
         * still not visible on the third run, or an exception happens then, showManualSwitchHint
         * is called instead of reposting.
         */
        override fun run() {
            attemptCount.element += 1
            LogUtils.d("TemplateDetailActivity", "尝试第${attemptCount.element}次切换，目标边: ${targetSide}")

            try {
                // 检查目标边是否存在且可见
                val targetView = if (targetSide == "left") {
                    binding.ivMaleAvatarBox
                } else {
                    binding.ivFemaleAvatarBox
                }

                // This reads the box's own visibility flag; a box whose parent is hidden still
                // reports VISIBLE.
                val targetViewVisible = targetView.visibility == View.VISIBLE
                LogUtils.d("TemplateDetailActivity", "目标边UI可见性: ${targetViewVisible}")

                if (targetViewVisible) {
                    // 目标边UI可见，切换选中边并显示提示
                    activity.selectSide(targetSide)
                    activity.showSideSwitchHint(targetSide)

                    LogUtils.d("TemplateDetailActivity", "成功切换到${targetSide}边")
                } else {
                    // 目标边UI还未准备好，继续尝试
                    if (attemptCount.element < maxAttempts) {
                        LogUtils.d("TemplateDetailActivity", "目标边UI未准备好，${200}ms后进行第${attemptCount.element + 1}次尝试")
                        activity.binding.root.postDelayed(this, 200)
                    } else {
                        // 达到最大尝试次数，显示手动提示
                        LogUtils.w("TemplateDetailActivity", "已达到最大尝试次数${maxAttempts}次，提示用户手动切换")
                        activity.showManualSwitchHint(targetSide)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "切换过程中发生异常: ${e.message}")

                // 如果发生异常，继续尝试一次
                if (attemptCount.element < maxAttempts) {
                    activity.binding.root.postDelayed(this, 200)
                } else {
                    activity.showManualSwitchHint(targetSide)
                }
            }
        }
    }

    /**
     * 选择左边或右边头像框
     */
    internal fun selectSide(side: String) {
        // Records the side, swaps the pink and gray box and circle backgrounds, and plays a short
        // pulse; an empty slot also triggers showCurrentSelectionHint. onResume calls this too, so
        // the highlight is re-applied after returning to the page.
        LogUtils.d("TemplateDetailActivity", "=== 选择头像 ===")
        LogUtils.d("TemplateDetailActivity", "切换前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "切换后选中边: $side")
        selectedSide = side

        if (side == "left") {
            binding.ivMaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_pink)
            binding.ivFemaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_gray)
            binding.textView1.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nv)
            binding.textView2.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nan)
            LogUtils.d("TemplateDetailActivity", "左边头像框设置为粉色，右边头像框设置为灰色")
            if (leftFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            binding.ivMaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_gray)
            binding.ivFemaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_pink)
            binding.textView1.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nan)
            binding.textView2.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nv)
            LogUtils.d("TemplateDetailActivity", "右边头像框设置为粉色，左边头像框设置为灰色")
            if (rightFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }

        addSelectionAnimation(side)
        LogUtils.d("TemplateDetailActivity", "=== 选择头像完成 ===")
    }

    /**
     * 显示当前选择状态的提示
     */
    private fun showCurrentSelectionHint(side: String) {
        val hintText = "当前选中${if (side == "left") "左边" else "右边"}头像，请从人脸库选择人脸"
        LogUtils.d("TemplateDetailActivity", "显示当前选择提示: $hintText")
    }

    /**
     * 添加选择动画效果
     */
    private fun addSelectionAnimation(side: String) {
        // Scales the box to 1.05 over 150 ms and back over 150 ms. Starting a new
        // ViewPropertyAnimator animation on the same properties cancels one still running, so
        // quick repeated selections do not stack.
        try {
            val targetView = if (side == "left") {
                binding.ivMaleAvatarBox
            } else {
                binding.ivFemaleAvatarBox
            }

            // 添加简单的缩放动画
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

            LogUtils.d("TemplateDetailActivity", "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "添加选择动画失败: ${e.message}")
        }
    }

    /**
     * 设置当前选中头像的人脸图片
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        // Writes the face into the slot named by selectedSide, loads its small avatar, then
        // schedules a switch to the other slot, so picks alternate. Example: both slots empty and
        // side "left": pick 11 fills left, and about 200 ms later right is selected; pick 12 fills
        // right and switches back; a third pick overwrites left. Any side other than "left" or
        // "right" writes nothing but still refreshes the button.
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d(
            "TemplateDetailActivity",
            "要设置的人脸ID: $faceId, URL=$faceUrl"
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId"
        )

        when (selectedSide) {
            "left" -> {
                leftFaceId = faceId
                leftFaceUrl = faceUrl
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(
                    "TemplateDetailActivity",
                    "设置左边人脸图片: ID=$faceId, URL=$faceUrl"
                )
                LogUtils.d("TemplateDetailActivity", "左边人脸设置完成，自动切换到右边选择")
                // 设置左边人脸图片，自动切换到右边
                scheduleSideSwitch("right", 3)
            }

            "right" -> {
                rightFaceId = faceId
                rightFaceUrl = faceUrl
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(
                    "TemplateDetailActivity",
                    "设置右边人脸图片: ID=$faceId, URL=$faceUrl"
                )
                LogUtils.d("TemplateDetailActivity", "右边人脸设置完成，自动切换到左边选择")
                // 设置右边人脸图片，自动切换到左边
                scheduleSideSwitch("left", 3)
            }
        }

        LogUtils.d("TemplateDetailActivity", "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        // 检查按钮状态更新
        LogUtils.d("TemplateDetailActivity", "开始更新按钮状态...")
        updateStartButtonState()
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片完成 ===")
    }

    /**
     * 调度切换到另一个格子
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        // Each call gets its own counter, so switches scheduled close together run independently,
        // and whichever runs last decides selectedSide.
        LogUtils.d("TemplateDetailActivity", "=== 调度格子切换 ===")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "最大尝试次数: $maxAttempts")

        // Ref.IntRef is a mutable box, which lets the same runnable instance count its own
        // reposts.
        val attemptCount = Ref.IntRef()
        val switchRunnable = SideSwitchRunnable(attemptCount, this, targetSide, maxAttempts)

        // 先延迟一段时间，然后开始尝试切换
        binding.root.postDelayed(switchRunnable, 200) // 先延迟200ms
    }

    /**
     * 显示切换格子的提示
     */
    internal fun showSideSwitchHint(targetSide: String) {
        val hintText = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }

    /**
     * 更新格子切换提示UI
     */
    private fun updateSideSwitchHint(targetSide: String) {
        LogUtils.d("TemplateDetailActivity", "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }

    /**
     * 显示手动切换提示
     */
    internal fun showManualSwitchHint(targetSide: String) {
        val hintText = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        LogUtils.w("TemplateDetailActivity", "自动切换失败，提示用户手动操作")
    }

    private fun updateFaceGallery() {
        LogUtils.d("TemplateDetailActivity", "更新人脸库显示，数量: ${faceList.size}")

        if (faceList.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "人脸库为空，显示空状态")
        } else {
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表")
            // 更新RecyclerView数据
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)

            // 动态调整RecyclerView宽度
            adjustRecyclerViewWidth()
        }
    }

    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理拍照 ===")

        // A denial with "do not ask again" gets the settings hint. Any other denial, or a partial
        // grant, gets the plain toast.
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

    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            // The file is created and stored in currentPhotoFile before branching on
            // XPermissionManager.isHarmonyOS2(), because onActivityResult reads the picture back
            // from it.
            val harmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d(
                "TemplateDetailActivity",
                "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: ${harmonyOS2}"
            )

            val photoFile = permissionManager.createImageFile(this)
            currentPhotoFile = photoFile
            LogUtils.d("TemplateDetailActivity", "照片文件: ${photoFile?.absolutePath}")

            // 鸿蒙2.0专用处理
            if (harmonyOS2) {
                handleHarmony2TakePhoto()
            } else {
                handleStandardTakePhoto()
            }

        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照处理
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用鸿蒙2.0专用拍照方法")

            // When openCamera returns null, a plain ACTION_IMAGE_CAPTURE intent is built instead.
            // FileProvider.getUriForFile needs a provider registered with the authority
            // "<packageName>.fileprovider" whose paths cover the file; otherwise it throws and the
            // catch shows the toast. The grant flags let the camera app write into the file.
            // Results come back under REQUEST_TAKE_PHOTO.
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 尝试使用第三方相机应用
                val thirdPartyCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    currentPhotoFile!!
                )
                thirdPartyCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                thirdPartyCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                thirdPartyCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(thirdPartyCameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0第三方相机启动成功")
            }

        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照处理
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用标准拍照方法")
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent here is reported to the user, and unlike the branch above there is no
            // fallback intent.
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
     * 处理开始制作操作（检查存储权限后打开相册）
     */
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理相册选择 ===")

        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : com.hjq.permissions.OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    if (all) {
                        // 权限申请成功后直接打开相册
                        handleStartCreateWithPermission()
                    }
                }

                // Only a permanent denial shows a message; other denials end silently.
                override fun onDenied(permissions: List<String>, never: Boolean) {
                    if (never) {
                        ToastUtil.show(this@TemplateDetailActivity,"存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有存储权限，直接打开相册")
            // 已有存储权限，直接打开相册
            handleStartCreateWithPermission()
        }

        LogUtils.d("TemplateDetailActivity", "=== 处理相册选择流程结束 ===")
    }

    /**
     * 执行开始制作操作（在权限检查通过后）
     */
    private fun handleStartCreateWithPermission() {
        // The picked image comes back in onActivityResult under REQUEST_PICK_IMAGE. A failure to
        // start the picker shows a toast.
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行相册选择")
            // 打开系统相册
            val galleryIntent = permissionManager.openGallery(this)
            startActivityForResult(galleryIntent, XPermissionManager.REQUEST_PICK_IMAGE)
            LogUtils.d("TemplateDetailActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("TemplateDetailActivity", "onResume - 恢复视频播放")
        // Cleared on every resume, so returning from the creation screen allows navigating again.
        // performNavigateToCreationProgressWithFace sets it, and nothing else clears it.
        isNavigatingToCreationProgress = false

        // 延迟检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 200 ms after resume, guarded against a finishing or destroyed activity, so
            // PayPopTriggerManager can show a popup that was waiting for the membership screen to
            // close.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                // 检查并显示待处理的弹窗
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 如果是视频类型，恢复播放
        templateDetail?.let {
            // Only type 2 templates are resumed here. The test uses the template's type field,
            // while setupContent chooses video by URL extension.
            if (it.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d("TemplateDetailActivity", "检测到视频类型，恢复视频播放")
                resumeVideoPlayback()
                
                // 恢复视频播放器布局
                if (savedVideoWidth > 0 && savedVideoHeight > 0) {
                    adjustVideoPlayerLayout(savedVideoWidth, savedVideoHeight)
                } else {
                    restoreVideoPlayerLayout()
                }
            }
        }
        
        // 如果是双人脸模板，刷新人脸库
        templateDetail?.let {
            // Android delivers onActivityResult before onResume, so a face just returned by
            // MFCPhotoSelectionActivity has already set isJustAddedNewFace when this runs. For
            // faceNum > 1 the library is then reloaded after 1000 ms, and the flag is cleared as
            // soon as loadFaceLibrary returns; otherwise the library reloads at once. This runs
            // alongside the reload that addImageToFaceLibraryAndFill schedules.
            if ((it.faceNum ?: 0L) > 1L) {
                LogUtils.d("TemplateDetailActivity", "双人脸模板，检查是否需要刷新人脸库")
                // 检查是否刚添加了新人脸
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                    LogUtils.d("TemplateDetailActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                    // 延迟后刷新人脸库
                    Handler(Looper.getMainLooper()).postDelayed({
                        LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库")
                        LogUtils.d("TemplateDetailActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                        loadFaceLibrary()
                        // 重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d("TemplateDetailActivity", "标志位已重置: $isJustAddedNewFace")
                    }, 1000) // 1秒延迟
                } else {
                    LogUtils.d("TemplateDetailActivity", "刷新人脸库列表")
                    // 直接刷新人脸库
                    loadFaceLibrary()
                }
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态UI
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "恢复选中状态: $selectedSide")
            selectSide(selectedSide)
        }
        
        // 确保RecyclerView宽度正确设置
        adjustRecyclerViewWidth()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.d("TemplateDetailActivity", "onPause - 暂停视频播放")
        // 如果是视频类型，暂停播放
        templateDetail?.let {
            // Pauses only a visible player of a type 2 template; resumeVideoPlayback undoes it.
            if (it.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d("TemplateDetailActivity", "检测到视频类型，暂停视频播放")
                pauseVideoPlayback()
            }
        }
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        try {
            // Skips when the video is already playing. An exception from start() rebuilds the
            // whole preview with setupVideoContent.
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试恢复视频播放")
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailActivity", "视频播放已恢复")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放失败: ${e.message}")
            // 如果恢复播放失败，重新设置视频内容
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

    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are handled in this order: the photo-selection result first, then any other OK
        // result carrying is_dual_face_mode, and only then camera and gallery results by
        // requestCode. A camera given EXTRA_OUTPUT commonly returns null data, so the camera
        // branch reads the picture from currentPhotoFile rather than from the intent.
        super.onActivityResult(requestCode, resultCode, data)

        // 打印返回结果信息
        LogUtils.d("TemplateDetailActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailActivity", "data: $data")
        LogUtils.d("TemplateDetailActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // requestCode 1001：PhotoSelectionActivity 返回的结果
        if (requestCode == REQUEST_PHOTO_SELECTION && resultCode == RESULT_OK && data != null) {
            LogUtils.d("TemplateDetailActivity", "=== 收到PhotoSelectionActivity返回结果 ===")

            // 检查是否为双人脸模式的返回结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)

            // navigateToPhotoSelection sends is_dual_face_mode for templates with faceNum > 1, but
            // the extra on the returned intent is what decides here.
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "检测到双人脸模式返回结果")
                // 双人脸模式：处理双人脸创建逻辑
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d("TemplateDetailActivity", "检测到单人脸模式返回结果")
                // 单人脸模式：处理单人脸创建逻辑
                handleSingleFaceModeResult(data)
            }

            return
        }

        // 处理双人脸模式返回结果的另一种情况
        if (resultCode == RESULT_OK && data != null) {
            // 检查是否为双人脸模式的返回结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
        }

        // 检查resultCode
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    XPermissionManager.REQUEST_TAKE_PHOTO -> {
                        LogUtils.d("TemplateDetailActivity", "=== 拍照完成 ===")
                        LogUtils.d("TemplateDetailActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")

                        // 检查照片文件是否存在
                        val file = currentPhotoFile
                        // A shot that exists is processed in this order: OPPOXFindImageValidator,
                        // then HarmonyOSImageProcessor.processHarmonyOSImage; either failure shows
                        // the validation dialog and stops. The processor's finalUri is used when
                        // present, otherwise the original file URI, and the result goes to
                        // navigateToPhotoSelection.
                        if (file != null && file.exists()) {
                            val filePath = file.absolutePath
                            val fileSize = file.length()
                            val fileCanRead = file.canRead()

                            LogUtils.d("TemplateDetailActivity", "照片路径: $filePath")
                            LogUtils.d("TemplateDetailActivity", "照片大小: ${fileSize} bytes")
                            LogUtils.d("TemplateDetailActivity", "照片权限: $fileCanRead")
                            LogUtils.d("TemplateDetailActivity", "=== 拍照完成结束 ===")

                            // 检查拍照返回的图片质量（OPPO X Find过滤）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            val oppoXFindCheckResult = OPPOXFindImageValidator.validateImageFile(this, filePath)
                            if (!oppoXFindCheckResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${oppoXFindCheckResult.message}")
                                // 显示错误弹框
                                showImageValidationErrorDialog(oppoXFindCheckResult.message)
                                return
                            }

                            // 鸿蒙系统图片处理
                            val imageUri = android.net.Uri.fromFile(java.io.File(filePath))
                            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(this@TemplateDetailActivity, imageUri)
                            if (!processResult.success) {
                                LogUtils.e("TemplateDetailActivity", "鸿蒙系统图片处理失败: ${processResult.message}")
                                showImageValidationErrorDialog(processResult.message)
                                return
                            }
                            
                            // 使用处理后的图片路径和URI
                            val finalPath = processResult.compressedPath ?: filePath
                            val finalUri = processResult.finalUri ?: Uri.fromFile(java.io.File(filePath))
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${processResult.message}")
                            LogUtils.d("TemplateDetailActivity", "最终图片路径: $finalPath")
                            LogUtils.d("TemplateDetailActivity", "最终图片URI: $finalUri")

                            // 跳转到照片选择页面
                            navigateToPhotoSelection(finalUri)
                            return
                        }

                        // A missing file ends in a toast. On XPermissionManager.isHarmonyOS2(),
                        // handleHarmony2PhotoSearch is tried first instead.
                        LogUtils.w("TemplateDetailActivity", "拍照失败，文件不存在")
                        LogUtils.w("TemplateDetailActivity", "currentPhotoFile: $currentPhotoFile")

                        // 详细检查拍照失败原因
                        currentPhotoFile?.let { photoFile ->
                            LogUtils.w("TemplateDetailActivity", "文件路径: ${photoFile.absolutePath}")
                            LogUtils.w("TemplateDetailActivity", "文件存在: ${photoFile.exists()}")
                            LogUtils.w("TemplateDetailActivity", "文件可读: ${photoFile.canRead()}")
                        }

                        // 鸿蒙2.0系统尝试查找照片文件
                        if (XPermissionManager.isHarmonyOS2()) {
                            LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统，尝试查找照片文件")
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this,"拍照失败，照片文件不存在")
                        }
                    }
                    XPermissionManager.REQUEST_PICK_IMAGE -> {
                        LogUtils.d("TemplateDetailActivity", "=== 相册选择完成 ===")

                        // A null data Uri shows the retry toast. Otherwise the picked Uri goes
                        // through the same validation and processing as a camera shot, except that
                        // validateImage takes the Uri rather than a path. The path is taken from a
                        // private copy when SystemDetectionUtils.isMIUI(), and from
                        // permissionManager.getImagePath otherwise.
                        val imageUri = data?.data

                        imageUri?.let { originalUri ->
                            // MIUI系统复制图片到私有目录
                            val imagePath = if (SystemDetectionUtils.isMIUI()) {
                                LogUtils.d("TemplateDetailActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this@TemplateDetailActivity, originalUri)
                            } else {
                                permissionManager.getImagePath(this@TemplateDetailActivity, originalUri)
                            }
                            LogUtils.d("TemplateDetailActivity", "图片URI: $originalUri")
                            LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
                            LogUtils.d("TemplateDetailActivity", "=== 相册选择完成结束 ===")

                            // 检查图片质量（OPPO X Find过滤）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            val oppoXFindCheckResult = OPPOXFindImageValidator.validateImage(this@TemplateDetailActivity, originalUri)
                            if (!oppoXFindCheckResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${oppoXFindCheckResult.message}")
                                // 显示错误弹框
                                showImageValidationErrorDialog(oppoXFindCheckResult.message)
                                return
                            }

                            // 鸿蒙系统图片处理
                            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(this@TemplateDetailActivity, originalUri)
                            if (!processResult.success) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${processResult.message}")
                                showImageValidationErrorDialog(processResult.message)
                                return
                            }
                            
                            // 使用处理后的图片URI
                            val finalUri = processResult.finalUri ?: originalUri
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${processResult.message}")
                            if (processResult.compressedPath != null) {
                                LogUtils.d("TemplateDetailActivity", "使用压缩后的图片: ${processResult.compressedPath}")
                            } else {
                                LogUtils.d("TemplateDetailActivity", "使用原始图片")
                            }
                            
                            // 导航到照片选择页面
                            navigateToPhotoSelection(finalUri)
                        } ?: run {
                            // 相册选择失败，imageUri为空
                            LogUtils.w("TemplateDetailActivity", "相册选择失败，图片URI为空")
                            ToastUtil.show(this,"相册选择失败，请重试")
                        }
                    }
                }
            }
            // Cancelled results, including a dismissed camera or picker, are only logged, and
            // currentPhotoFile is left as it was.
            RESULT_CANCELED -> {
                // 用户取消了操作
                LogUtils.d("TemplateDetailActivity", "用户取消了操作")
            }
            else -> {
                // 操作失败
                LogUtils.w("TemplateDetailActivity", "操作失败，resultCode: $resultCode")
            }
        }
    }

    /**
     * 处理鸿蒙2.0照片查找
     */
    private fun handleHarmony2PhotoSearch() {
        // Looks for a photo file by the "JPEG_" name prefix through HarmonyOSCompatUtils and, when
        // one is found, adopts it as currentPhotoFile. This path validates with
        // OPPOImageValidationUtils and reports through OPPOErrorHandler. A processing failure here
        // shows a toast rather than the validation dialog.
        try {
            LogUtils.d("TemplateDetailActivity", "开始鸿蒙2.0照片文件查找")

            val foundPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")

            if (foundPhotoFile != null) {
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0找到照片文件，继续处理")
                currentPhotoFile = foundPhotoFile

                // OPPO验证 + HarmonyOS处理 + 跳转到PhotoSelectionActivity
                LogUtils.d("TemplateDetailActivity", "=== 鸿蒙2.0照片文件处理 ===")

                // OPPO设备图片验证
                val oppoValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, foundPhotoFile.absolutePath)
                if (!oppoValidationResult.isValid) {
                    LogUtils.e("TemplateDetailActivity", "OPPO图片验证失败: ${oppoValidationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, oppoValidationResult.message)
                    return
                }

                // HarmonyOS设备特殊处理
                val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(foundPhotoFile))
                if (harmonyOSResult.success) {
                    // HarmonyOS处理成功，继续处理
                    val finalUri = harmonyOSResult.finalUri ?: Uri.fromFile(foundPhotoFile)
                    LogUtils.d("TemplateDetailActivity", "鸿蒙2.0照片处理成功: ${harmonyOSResult.message}")
                    navigateToPhotoSelection(finalUri)
                } else {
                    // HarmonyOS处理失败
                    LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片处理失败: ${harmonyOSResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyOSResult.message}")
                }
            } else {
                // 未找到照片文件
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
        // Sends the image URI and the template's facts to MFCPhotoSelectionActivity and waits for
        // its result under REQUEST_PHOTO_SELECTION, which onActivityResult handles first. A video
        // URL is sent only for the video type, and only when one is found. Templates with faceNum
        // > 1 also send the dual-mode flag, the current side and both slot IDs.
        LogUtils.d("TemplateDetailActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")

        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        var templateVideoUrl = ""
        if (optimizedTemplateType == TYPE_VIDEO) {
            val bestVideoUrl = findBestVideoUrl(templateDetail)
            if (bestVideoUrl.isNotEmpty()) {
                templateVideoUrl = bestVideoUrl
            }
        }
        LogUtils.d("TemplateDetailActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $templateVideoUrl")

        // 跳转到图片选择展示页面
        val intent = android.content.Intent(this, MFCPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            putExtra("face_num", templateDetail?.faceNum ?: 0L)
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            // 添加模板制作时间
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            // 添加模板积分
            putExtra("template_points", templateDetail?.points ?: 0L)
            // 添加是否为免费模板标识
            putExtra("is_free_template", templateDetail?.isFree() ?: false)
            if (!templateVideoUrl.isNullOrEmpty()) {
                putExtra("template_video_url", templateVideoUrl) // 视频URL传递
            }

            // 双人模板：传递左右人脸的选择状态
            templateDetail?.let { template ->
                val faceNum = template.faceNum ?: 0L
                if (faceNum > 1) {
                    putExtra("is_dual_face_mode", true)
                    putExtra("current_selected_side", selectedSide)
                    putExtra("left_face_id", leftFaceId)
                    putExtra("right_face_id", rightFaceId)
                }
            }
        }
        startActivityForResult(intent, REQUEST_PHOTO_SELECTION)
    }

    /**
     * 跳转到制作界面（使用人脸库，不需要用户拍照）
     * 直接使用选中的人脸ID和URL进行制作
     */
    private fun navigateToCreationProgressWithFace() {
        // Runs CreationPreCheckManager before leaving the page. STORAGE_FULL and NETWORK_ERROR
        // open dialogs whose retry calls this method again. IMAGE_TOO_SMALL and NO_FACE_DETECTED
        // continue anyway, and any other error type ends the flow without a message.
        LogUtils.d("TemplateDetailActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId")

        // 先进行检测
        preCheckManager.startPreCheck("", 0, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                // 检测通过，执行跳转
                performNavigateToCreationProgressWithFace()
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("TemplateDetailActivity", "检测失败: $errorType, $message")
                when (errorType) {
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> showStorageFullDialog()
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> showNetworkErrorDialog()
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // 图片过小，但继续流程，不阻断
                        performNavigateToCreationProgressWithFace()
                    }
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        // 未检测到人脸，但可以继续使用人脸库的图片
                        performNavigateToCreationProgressWithFace()
                    }
                    else -> {
                        // 其他错误不处理
                    }
                }
            }
        })
    }

    /**
     * 执行跳转到制作界面（使用人脸库）
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 检查是否已经在跳转中，防止重复跳转
        if (isNavigatingToCreationProgress) {
            // The guard is reset only in onResume, so after the first successful start every
            // further attempt on this page is ignored until the page resumes.
            LogUtils.w("TemplateDetailActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        isNavigatingToCreationProgress = true

        // 获取人脸数量
        val faceNum = templateDetail?.faceNum ?: 0L

        // 构建imgIds数组（转换为Long类型）
        val imgIdsList = mutableListOf<Long>()

        // imgIds keeps only numeric IDs, in left-then-right order in dual mode. Left "15" with
        // right "temp_123" gives [15]; faceNum 1 with selectedFaceId "7" gives [7]; nothing
        // selected gives an empty array.
        if (faceNum > 1) {
            // 双人模式：传入左右人脸ID
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
            }
            LogUtils.d("TemplateDetailActivity", "双人脸模式，imgIds: $imgIdsList")
        } else {
            // 单人脸模式：只传入选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
                LogUtils.d("TemplateDetailActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailActivity", "单人脸模式，imgIds: $imgIdsList")
        }

        // 添加类型优化逻辑
        val optimizedTemplateType = getOptimizedTemplateType()
        // The video type also gets the best video URL below. The fallback image URL prefers the
        // left slot, then the right, then the single selection. The left URL may be a template
        // preview image set by setupGenderSelection even when no face was placed there.
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")

        // 确定使用哪个图片URL作为兜底图片
        val optimizedImageUrl = if (faceNum > 1) {
            // 双人模式：优先左边人脸URL，其次右边人脸URL，最后选中的人脸URL
            if (leftFaceUrl.isNotEmpty()) {
                leftFaceUrl
            } else if (rightFaceUrl.isNotEmpty()) {
                rightFaceUrl
            } else {
                selectedFaceUrl
            }
        } else {
            // 单人模式：使用选中的人脸URL作为兜底图片
            selectedFaceUrl
        }

        // 详细的参数日志（包含两张图片信息）
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailActivity", "最终使用的图片URL: $optimizedImageUrl")
        LogUtils.d("TemplateDetailActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备结束 ===")

        var templateVideoUrl = ""
        if (optimizedTemplateType == TYPE_VIDEO) {
            val bestVideoUrl = findBestVideoUrl(templateDetail)
            if (bestVideoUrl.isNotEmpty()) {
                templateVideoUrl = bestVideoUrl
            }
        }
        LogUtils.d("TemplateDetailActivity", "模板类型: $optimizedTemplateType, 视频URL: $templateVideoUrl")

        // 根据是否审核模式跳转到相应的创作界面
        val isReviewMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("TemplateDetailActivity", "是否审核模式: $isReviewMode")
        // viewType 0 chooses MFCCreationProgressVestActivity and any other value chooses
        // MFCCreationProgressActivity; both receive the same extras.
        val intent = if (isReviewMode) {
            // 审核模式：跳转到Vest版本
            Intent(this, MFCCreationProgressVestActivity::class.java)
        } else {
            // 正常模式：跳转到普通版本
            Intent(this, MFCCreationProgressActivity::class.java)
        }
        intent.apply {
            // 使用优化后的图片URL作为处理图片
            putExtra("processing_image_url", optimizedImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            // 标记使用人脸库
            putExtra("is_using_face_library", true)
            // 传入人脸信息
            putExtra("face_num", faceNum)
            // face_id carries the single selection even for dual templates; the slot faces travel
            // in img_ids.
            putExtra("face_id", selectedFaceId)  // 选中的人脸ID
            // 传入制作时间
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            // 传入imgIds数组（Long类型）
            putExtra("img_ids", imgIdsList.toLongArray())
            // 模板封面地址
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            if (!templateVideoUrl.isNullOrEmpty()) {
                putExtra("template_video_url", templateVideoUrl) // 添加视频URL参数
            }
            // 添加视频ResultTime参数
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)
            // 传入模板积分
            putExtra("template_points", templateDetail?.points ?: 0L)
            // 传入是否为免费模板标识
            putExtra("is_free_template", templateDetail?.isFree() ?: false)
        }
        // Started without waiting for a result; returning to this page runs onResume, which clears
        // the navigation guard.
        startActivity(intent)
    }

    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        // The three lambdas are, in order: close, the dialog's action button (storage settings),
        // and retry. Retry runs the whole pre-check again.
        LogUtils.d("TemplateDetailActivity", "显示存储空间不足的错误对话框")
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.STORAGE_FULL,
            {
                LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                // 关闭对话框时无需额外处理
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击清理存储按钮")
                preCheckManager.openStorageSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试时再次进行检测并尝试跳转
                navigateToCreationProgressWithFace()
            }
        )
    }

    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d("TemplateDetailActivity", "显示网络错误的错误对话框")
        // Same shape as the storage dialog, except that the action button opens network settings.
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
            {
                LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                // 关闭对话框时无需额外处理
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击网络设置按钮")
                preCheckManager.openNetworkSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试时再次进行检测并尝试跳转
                navigateToCreationProgressWithFace()
            }
        )
    }

    private fun showImageValidationErrorDialog(message: String) {
        // Only a message containing the first substring gets IMAGE_TOO_SMALL and a dialog offering
        // gallery or camera. Every other message, including the three listed, maps to
        // IMAGE_VALIDATION_ERROR and a dialog that shows the message and whose buttons only log.
        LogUtils.d("TemplateDetailActivity", "显示图片验证失败的错误对话框")
        
        val errorType = when {
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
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
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击去重新选择按钮")
                }
                
                override fun onSecondaryActionClick() {
                }
            })
        }
    }
    
    private fun getOptimizedTemplateType(): Int {
        // Without a template, the templateType field is returned as it is. Otherwise type 2 maps
        // to video, and type 1 with moduleType 2 maps to multi-image. Type 1 with any other
        // moduleType, type 3, null and unknown types all map to single image; for example, type 1
        // with moduleType null gives single image.
        val detail = templateDetail ?: run {
            LogUtils.w("TemplateDetailActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射 ===")
        LogUtils.d("TemplateDetailActivity", "原始type: ${detail.type}")
        LogUtils.d("TemplateDetailActivity", "原始moduleType: ${detail.moduleType}")
        
        // 结果：1 = 视频模式，2 = 多图模式，3 = 单图/玩法模式
        val optimizedType = when (detail.type) {
            1L -> {
                when (detail.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 模板类型 -> 单图模式")
                        TYPE_SINGLE_IMAGE
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 合集类型 -> 多图模式")
                        TYPE_MULTI_IMAGE
                    }
                    else -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        TYPE_SINGLE_IMAGE
                    }
                }
            }
            3L -> {
                LogUtils.d("TemplateDetailActivity", "玩法类型 -> 玩法模式")
                TYPE_SINGLE_IMAGE
            }
            2L -> {
                LogUtils.d("TemplateDetailActivity", "视频类型 -> 视频模式")
                TYPE_VIDEO
            }
            else -> {
                LogUtils.d("TemplateDetailActivity", "未知类型 -> 默认单图模式")
                TYPE_SINGLE_IMAGE
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "优化后的类型: $optimizedType")
        LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射结束 ===")
        return optimizedType
    }
    
    /**
     * Changes only the icon, never the stored favourite state.
     */
    internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }
    
    private fun autoSelectFirstFace() {
        // Acts only for faceNum 1, 0 or unknown. onFaceSelected also writes the face into the slot
        // named by selectedSide and schedules a side switch. The two casts then re-highlight the
        // face in whichever adapter is installed.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            val firstFace = faceList.first()
            onFaceSelected(firstFace)
            (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(firstFace.id?.toString() ?: "")
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(firstFace.id?.toString() ?: "")
            LogUtils.d("TemplateDetailActivity", "单张人脸模式，自动选中第一个人脸: ${firstFace.id}, ${firstFace.url}")
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
        }
    }
    
    private fun updateStartButtonState() {
        // Only templates with more than one face can disable the button, and they need both slot
        // IDs; a "temp_" ID counts as filled. Example: faceNum 2 with left "11" and right "" gives
        // a gray, disabled button at 60% alpha. faceNum 1, 0 or unknown is always enabled.
        val faceNum = templateDetail?.faceNum ?: 0L
        LogUtils.d("TemplateDetailActivity", "=== 更新开始制作按钮状态 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")
        when {
            faceNum > 1L -> {
                val hasLeftFace = leftFaceId.isNotEmpty()
                val hasRightFace = rightFaceId.isNotEmpty()
                val enabled = hasLeftFace && hasRightFace
                updateButtonAppearance(enabled)
                LogUtils.d("TemplateDetailActivity", "双人脸模式，按钮状态: ${if (enabled) "启用" else "禁用"}")
                LogUtils.d("TemplateDetailActivity", "左边有人脸: $hasLeftFace, 右边有人脸: $hasRightFace")
            }
            faceNum == 1L -> {
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 按钮状态更新完成 ===")
    }
    
    private fun updateButtonAppearance(isEnabled: Boolean) {
        // Both branches choose the label by the same rewarded-ad condition, so only the
        // background, alpha and isEnabled change with the state. A disabled view receives no
        // clicks.
        if (isEnabled) {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gradient)
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                binding.tvStartCreate.text = "看广告免费制作"
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        } else {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gray)
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                binding.tvStartCreate.text = "看广告免费制作"
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        }
    }
    
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d("TemplateDetailActivity", "=== 处理单人脸模式返回结果 ===")
        
        // An empty face_url means the result is ignored. A non-empty one sets the flag and starts
        // the library reload with the side "single", which fillNewFaceToSelectedSide matches to
        // neither slot.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")
        
        if (faceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "单人脸模式：设置标志位")
            isJustAddedNewFace = true
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailActivity", "单人脸模式返回结果数据不完整")
        }
    }
    
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val currentSelectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $currentSelectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")
        
        // Both face_url and current_selected_side must be present. The side named in the result,
        // not the activity's selectedSide, decides which slot receives the face.
        if (faceUrl.isNotEmpty() && currentSelectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailActivity", "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailActivity", "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d("TemplateDetailActivity", "=== 标志位设置完成 ===")
            addImageToFaceLibraryAndFill(faceUrl, currentSelectedSide)
        } else {
            LogUtils.e("TemplateDetailActivity", "双人脸模式返回结果数据不完整")
        }
    }
    
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        
        val file = File(imagePath)
        if (!file.exists()) {
            LogUtils.e("TemplateDetailActivity", "图片文件不存在: $imagePath")
            return
        }
        
        val uri = Uri.fromFile(file)
        
        LoadingDialogUtils.show(this, "正在添加人脸...")
        ImageUploadManager.uploadImage(
            this,
            uri,
            "face",
            object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("TemplateDetailActivity", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d("TemplateDetailActivity", "图片上传到人脸库成功: $response")
                LoadingDialogUtils.dismiss()
                
                val imageUrl = parseImageUrl(response)
                if (imageUrl.isNotEmpty()) {
                    addImageToFaceLibraryAndFill(imageUrl, selectedSide)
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
     * 将新人脸添加到人脸库并自动填充到选中的格子
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        // Sets isJustAddedNewFace again and waits 1000 ms before reloading the library with
        // loadFaceLibraryWithCallback, whose callback runs on success and failure alike. For
        // "single", the gallery adapter is refreshed before handlePostUploadLogic runs.
        LogUtils.d("TemplateDetailActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        
        // 设置标志位，表示刚添加了新人脸
        isJustAddedNewFace = true
        LogUtils.d("TemplateDetailActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")
        
        // 延迟1秒后执行
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库并处理填充切换")
            
            // 刷新人脸库列表，并传入回调处理结果
            loadFaceLibraryWithCallback {
                // The gallery holds its own copy of the list, so a single-face gallery is
                // refreshed first.
                if (selectedSide == "single") {
                    val adapter = binding.rvFaceGallery.adapter
                    if (adapter is FaceAdapter) {
                        adapter.updateFaceList(faceList)
                    } else {
                        setupFaceGalleryRecyclerView()
                    }
                }
                // 人脸库加载完成后处理后续逻辑
                handlePostUploadLogic(imageUrl, selectedSide)
            }
        }, 1000L)
    }
    
    /**
     * 处理上传完成后的后续逻辑
     */
    internal fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        // Both branches fill the slot through fillNewFaceToSelectedSide, which repeats the URL
        // lookup and falls back to a temporary ID. Both then call autoSelectFirstFaceInGallery and
        // schedule a switch to the opposite side. autoSelectFirstFaceInGallery writes faceList's
        // first entry into whichever slot selectedSide names at that moment. For "single" the
        // target side is "left", because only "left" maps to "right".
        LogUtils.d("TemplateDetailActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")
        
        // 从刷新后的人脸库中找到新添加的人脸
        val newFace = faceList.firstOrNull { it.url == imageUrl }
        
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $newFaceId")
            
            // 直接填充到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 自动选中人脸库中的第一个人脸
            autoSelectFirstFaceInGallery()
            
            // 切换到另一个格子，让用户可以选择填入新人脸
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "自动切换到另一个格子: $targetSide")
            
            // 使用统一的切换方法
            scheduleSideSwitch(targetSide, 3)
            
            LogUtils.d("TemplateDetailActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据，使用备用方案")
            // 备用方案：直接使用图片URL填充
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 如果人脸库有数据，自动选中第一个人脸
            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }
            
            // 备用方案也切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "备用方案：自动切换到另一个格子: $targetSide")
            
            // 使用统一的切换方法
            scheduleSideSwitch(targetSide, 3)
            
            LogUtils.d("TemplateDetailActivity", "=== 备用方案处理完成 ===")
        }
    }

    
    /**
     * 直接将新人脸填充到选中的格子
     * 从人脸库中找到对应的新添加人脸并填充，找不到时使用临时ID
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        // Finds the face by an exact URL match. When found, the slot takes its ID, or "" for a
        // null ID. When not found, the slot takes "temp_" plus the current time in milliseconds,
        // which keeps the start button enabled but is dropped from imgIds. Sides other than "left"
        // and "right" fill nothing.
        LogUtils.d("TemplateDetailActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 根据图片URL从人脸库中找到对应的新人脸
        val newFace = faceList.firstOrNull { it.url == imageUrl }
        
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $newFaceId")
            
            if (selectedSide == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子")
            }
            
            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailActivity", "人脸库列表内容:")
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试使用图片URL直接填充作为备用方案")
            
            // 备用方案：直接使用图片URL填充
            if (selectedSide == "left") {
                leftFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                leftFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                rightFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            updateStartButtonState()
        }
    }
    
        /**
     * 切换到另一个格子
     * 当当前格子已填充新人脸时，自动切换到另一个格子
     */
    private fun switchToOtherSide(currentSide: String?) {
        val targetSide = if (currentSide == "left") "right" else "left"
        LogUtils.d("TemplateDetailActivity", "切换到另一个格子: $targetSide")
        
        // 使用与普通点击相同的逻辑来切换格子
        selectSide(targetSide)
    }
    
    /**
     * 从响应中解析图片URL
     */
    private fun parseImageUrl(response: String): String {
        return try {
            // 简单解析 "data" 字段的字符串值
            if (response.contains("\"data\"")) {
                val startIndex = response.indexOf("\"data\":\"") + 8
                val endIndex = response.indexOf("\"", startIndex)
                if (startIndex > 7 && endIndex > startIndex) {
                    response.substring(startIndex, endIndex)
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
     * 加载人脸库列表（带回调）
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Unlike loadFaceLibrary, it skips the type 3 check, the layout update and the auto-fill,
        // leaving all of that to the caller's onComplete. onComplete also runs after failures,
        // when faceList still holds the previous entries.
        LogUtils.d("TemplateDetailActivity", "=== 开始加载人脸库列表（带回调） ===")
        
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("TemplateDetailActivity", "获取人脸库列表成功")
                LogUtils.d("TemplateDetailActivity", "返回数据: $data")
                
                // 清空并更新人脸库列表
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                    LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，共 ${faceList.size} 个人脸")
                } else {
                    LogUtils.d("TemplateDetailActivity", "人脸库列表为空")
                }
                
                // 执行回调
                onComplete()
                
                // 这里不切换界面模式，由调用方处理后续逻辑
                LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，等待调用方处理后续逻辑")
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                // 即使失败也执行回调
                onComplete()
            }
        })
    }
    
    /**
     * 检查人脸库状态并设置显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        // Templates with more than one face always get the two-slot mode, whether or not the
        // library is empty; the first two branches make the same call. All other templates get
        // single-face mode.
        LogUtils.d("TemplateDetailActivity", "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")
        
        // 检查双人脸模板的人脸库状态
        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w("TemplateDetailActivity", "保持双人脸模式，不切换到单人脸模式")
            
            // 即使人脸库为空，也要保持双人脸模式，让用户可以在双人脸框架中操作
            setupDualFaceMode()
        } else if ((templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模板，人脸库有数据，设置双人脸模式")
            setupDualFaceMode()
        } else {
            LogUtils.d("TemplateDetailActivity", "单人脸模板，设置单人脸模式")
            setupSingleFaceMode()
        }
    }
    
    /**
     * 设置双人脸模式
     */
    private fun setupDualFaceMode() {
        // Which adapter is live decides the path. A FaceAdapter is updated in place; anything
        // else, including no adapter yet, is replaced by a FaceGalleryAdapter through
        // setupFaceGalleryRecyclerView. An empty library builds the slot boxes with an empty
        // FaceAdapter instead.
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式 ===")
        
        // 显示人脸库
        if (faceList.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查RecyclerView的adapter类型，决定如何更新
            val currentAdapter = binding.rvFaceGallery.adapter
            if (currentAdapter is FaceAdapter) {
                // 如果是FaceAdapter，直接更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中新添加的人脸
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果adapter类型不匹配，需要重新设置
                setupFaceGalleryRecyclerView()
            }
        } else {
            LogUtils.d("TemplateDetailActivity", "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
        }
    }
    
    /**
     * 设置单人脸模式
     */
    private fun setupSingleFaceMode() {
        // Mirrors setupDualFaceMode for a non-empty library. setupFaceGalleryRecyclerView already
        // selects the first face for faceNum <= 1, and the posted call runs autoSelectFirstFace a
        // second time on a later main-thread message. An empty library falls back to the
        // camera-only row.
        LogUtils.d("TemplateDetailActivity", "=== 设置单人脸模式 ===")
        
        // 只有当有可用人脸时才显示人脸库横向布局
        if (faceList.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查RecyclerView的adapter类型，决定如何更新
            val currentAdapter = binding.rvFaceGallery.adapter
            if (currentAdapter is FaceAdapter) {
                // 如果是FaceAdapter，直接更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中新添加的人脸
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果adapter类型不匹配，需要重新设置
                setupFaceGalleryRecyclerView()
                
                // 单人脸模板且人脸库有数据时，自动选中第一个人脸
                if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
                    LogUtils.d("TemplateDetailActivity", "单人脸模式设置完成，自动选中第一个人脸")
                    
                    // 在RecyclerView设置完成后执行
                    binding.rvFaceGallery.post {
                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            LogUtils.d("TemplateDetailActivity", "人脸库为空，只显示相机按钮")
            // 设置单行相机按钮模式
            setupSingleRowFaceGallery()
        }
    }

    /**
     * Used only when faceList is empty, so the two-slot layout is built with no faces copied in.
     */
    private fun setupDualFaceModeEmpty() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式（人脸库为空） ===")

        // 显示人脸选择区域
        binding.layoutFaceGallery.visibility = View.VISIBLE

        // 初始化双行RV
        setupDualRowFaceGallery()
    }

    /**
     * 设置双行人脸库
     */
    private fun setupDualRowFaceGallery() {
        // setupGenderSelection resets selectedSide to "left" before the new FaceAdapter is
        // installed. Picks in this adapter fill slots through setSelectedSideFace and leave
        // selectedFaceId untouched.
        LogUtils.d("TemplateDetailActivity", "=== 设置双行人脸库（左右头像选择） ===")

        // 设置性别选择（左右头像）
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        setupGenderSelection(templateDetail)
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")

        // 设置人脸库RV
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val faceAdapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d("TemplateDetailActivity", "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = faceAdapter

        // 设置相机按钮点击事件
        setupCameraButtonClickListener()

        // 复用已加载的人脸数据，避免重复加载
        if (faceList.isNotEmpty()) {
            // 复用人脸库选项
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            adapter?.updateFaceList(faceList)

            // 在适配器更新后动态调整宽度
            adjustRecyclerViewWidth()
        }

        LogUtils.d("TemplateDetailActivity", "=== 双行人脸库设置完成 ===")
    }

    /**
     * 自动填充最新人脸到选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        // Treats the last entry of faceList as the newest face, and writes nothing when the
        // current slot already shows that URL. Next, autoSelectFirstFaceInGallery writes
        // faceList's first entry into the slot that selectedSide names and schedules a switch. If
        // the current slot is then filled and the other is empty, one more switch is scheduled
        // with a budget of 2.
        LogUtils.d("TemplateDetailActivity", "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸库数量: ${faceList.size}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")

        if (faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "人脸库为空，无法自动填充")
            return
        }

        // 获取最新添加的人脸（人脸库中的最后一个）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d("TemplateDetailActivity", "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        if (latestFaceUrl.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "最新人脸URL为空，无法填充")
            return
        }

        // Example: with side "right" and the right slot already showing the latest URL, needFill
        // becomes false, so only the gallery selection and the switching run.
        val currentSelectedFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSelectedFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl
        LogUtils.d("TemplateDetailActivity", "当前选中边的人脸: ID=$currentSelectedFaceId, URL=$currentSelectedFaceUrl")

        var needFill = true
        // 检查当前选中边是否已有人脸，如果有则进行智能填充逻辑
        if (currentSelectedFaceId.isNotEmpty() && currentSelectedFaceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "当前选中边已有的人脸: ID=$currentSelectedFaceId, URL=$currentSelectedFaceUrl")

            // 检查是否需要自动填充最新人脸
            if (currentSelectedFaceUrl == latestFaceUrl) {
                LogUtils.d("TemplateDetailActivity", "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不直接返回，继续执行自动切换逻辑
                needFill = false
            }
        }

        if (needFill) {
            // 执行填充逻辑 - 将最新人脸填充到选中的图片格
            LogUtils.d("TemplateDetailActivity", "开始填充最新人脸到选中格子: $selectedSide")
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                // 设置上部分左图的图片
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                // 设置上部分右图的图片
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "最新人脸已自动填充到右边格子")
            }

            // 更新开始按钮状态
            updateStartButtonState()
        }

        // 无论当前边是否有人脸，都要执行自动切换逻辑
        // 自动选中人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()
        // 注意：格子切换已经在setSelectedSideFace方法中处理，这里不需要重复调用
        LogUtils.d("TemplateDetailActivity", "格子切换已在 setSelectedSideFace 中处理，跳过重复切换")

        // 检查是否需要自动切换到下一个边（当前边已填充但目标边为空）
        val currentFilled = if (selectedSide == "left") leftFaceId else rightFaceId
        // selectedSide has not changed yet at this point, because every scheduled switch runs at
        // least 200 ms later.
        val nextSide = if (selectedSide == "left") "right" else "left"
        val nextFilled = if (nextSide == "left") leftFaceId else rightFaceId

        if (currentFilled.isNotEmpty() && nextFilled.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "当前边已填充完成，自动切换到下一个边: $nextSide")
            scheduleSideSwitch(nextSide, 2)
        }

        LogUtils.d("TemplateDetailActivity", "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     */
    private fun autoSelectFirstFaceInGallery() {
        // Sets the single selection to the first library entry and highlights it. Because
        // selectedSide is always set, it also writes that face into the current slot through
        // setSelectedSideFace, which schedules a switch. A first entry without a URL stops the
        // method early and leaves the selection unchanged.
        LogUtils.d("TemplateDetailActivity", "=== 自动选择人脸库中的第一个人脸 ===")

        if (faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "人脸库为空，无法自动选择")
            return
        }

        // 获取第一个人脸信息
        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""
        
        LogUtils.d("TemplateDetailActivity", "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")
        
        if (firstFaceUrl.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "第一个人脸URL为空，无法选择")
            return
        }
        
        // 设置选中的人脸
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl
        
        LogUtils.d("TemplateDetailActivity", "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")
        
        // 更新人脸选择状态的UI
        updateFaceSelectionUI()
        
        // 如果是左右头像模式，设置当前生效的人脸图片
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
        
        LogUtils.d("TemplateDetailActivity", "=== 自动选择第一个人脸完成 ===")
    }
    
    // FaceAdapter for displaying the face gallery
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        /**
         * This highlight state belongs to the adapter alone; the activity pushes its
         * selectedFaceId in through updateSelection.
         */
        private var selectedFaceId: String = ""

        /**
         * notifyDataSetChanged rebinds every row, which also replaces every row's click listener.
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

        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            // The click listener captures the face bound at this moment; updateFaceList rebinds
            // every row, so no captured face outlives a list change. Only a non-empty ID equal to
            // selectedFaceId is highlighted, so faces without an ID are never highlighted.
            val face = faceList[position]
            val faceUrl = face.url ?: ""
            val faceId = face.id?.toString() ?: ""

            // 加载图片 - 使用GlideUtil加载圆角图片
            if (faceUrl.isNotEmpty()) {
                GlideUtil.loadCircle(holder.itemView.context, faceUrl, holder.ivFace)
                LogUtils.d("TemplateDetailActivity", "加载圆角人脸图片[$position]: $faceUrl")
            } else {
                LogUtils.w("TemplateDetailActivity", "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态

            if (faceId.isNotEmpty() && faceId == selectedFaceId) {
                // 选中状态 - 使用选中背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                // 普通状态 - 使用普通背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // Updates the local highlight first, then reports the ID and URL strings, each "" when
            // null, to the owner.
            ClickUtils.setOnClickListener(holder.itemView) {
                LogUtils.d("TemplateDetailActivity", "选择人脸[$position]: ${face.url ?: "未命名"}")
                selectedFaceId = faceId
                notifyDataSetChanged()
                onFaceSelected(faceId, faceUrl)
            }
        }

        override fun getItemCount(): Int {
            return faceList.size
        }

        /**
         * Copies into the adapter's own list, so the argument must not be that same list instance,
         * or clear() would empty it before addAll runs.
         */
        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            this.faceList.clear()
            this.faceList.addAll(newFaceList)
            notifyDataSetChanged()

            LogUtils.d("TemplateDetailActivity", "更新人脸库列表，数量: ${newFaceList.size}")

            // 自动选中第一个人脸
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d("TemplateDetailActivity", "FaceAdapter自动选中第一个人脸: $firstFaceId")
                notifyDataSetChanged()
            }
        }

        /**
         * Views are looked up once per holder, so the item layout must contain both IDs.
         */
        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }
}
