package com.zalberio.nfghddfg.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.ui.dialog.RewardedVideoDialog
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File

/**
 * Template detail page. It loads one template by the id in the intent, picks a video, multi-image
 * or single-image layout from the API fields, and reports page and source events.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    private var currentPhotoFile: File? = null
    private var hasWatchedRewardedVideoInThisSession = false
    private var isNavigatingToCreationProgress = false
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var rewardedVideoDialog: RewardedVideoDialog? = null
    private var savedVideoHeight = 0
    private var savedVideoWidth = 0
    /**
     * Defaults to 3, the single-image page code, until the detail response sets it.
     */
    private var templateType = 3
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private val publicRepository = PublicRepository()
    private var isJustAddedNewFace = false
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId = ""
    private var selectedFaceUrl = ""
    private val permissionManager = XPermissionManager.getInstance()
    private val preCheckManager = CreationPreCheckManager(this)
    /**
     * Starts on the left side.
     */
    internal var selectedSide = "left"
    private var leftFaceUrl = ""
    private var rightFaceUrl = ""
    internal var leftFaceId = ""
    internal var rightFaceId = ""

    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailBinding {
        return ActivityTemplateDetailBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes an empty string, which loadTemplateDetail rejects.
        templateId = intent.getStringExtra("template_id") ?: ""
        templateTitle = intent.getStringExtra("template_title") ?: "作品名称"
        LogUtils.d("TemplateDetailActivity", "=== 模板详情页面初始化 ===")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailActivity", "=== 模板详情页面初始化结束 ===")
        this.initView()
        this.loadTemplateDetail()
        // The user info preload runs alongside the template request and does not wait for it.
        preloadUserInfo()
    }

    /**
     * 预加载用户信息
     */
    private fun preloadUserInfo() {
        LogUtils.d("TemplateDetailActivity", "预加载用户信息")

        val userInfoManager = UserInfoManager.getInstance()
        // The loader shown here is dismissed on both success and error. A failed preload only logs
        // and does not block the page.
        if (!userInfoManager.hasCachedUserInfo()) {
            LogUtils.d("TemplateDetailActivity", "没有缓存的用户信息，开始预加载")
            // This loader and the one in loadTemplateDetail are both shown from onCreate.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.system.SystemUserInfo) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d("TemplateDetailActivity", "用户信息预加载成功")
                }

                override fun onError(errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailActivity", "用户信息预加载失败: $errorMsg")
                    // 预加载失败不影响用户操作，只记录日志
                }
            })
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
        // An empty, non-numeric, zero or negative id sends no request. The page stays unbound and
        // only the error is logged.
        if (moduleId != null && moduleId > 0) {
            LogUtils.d("TemplateDetailActivity", "开始加载模板详细信息，ID: $moduleId")
            LoadingDialogUtils.show(this, "正在加载模板详情...")

            // 使用PublicRepository获取模板详细信息
            publicRepository.getModuleInfo(moduleId, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                override fun onSuccess(template: SzkjModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    this@TemplateDetailActivity.templateDetail = template

                    // 根据API返回的data字段来确定模板类型
                    template?.let {
                        // Maps the API fields to the page code: type 2 becomes 1 (video), type 1
                        // with moduleType 2 becomes 2 (multi-image), and everything else becomes
                        // 3. This must stay in step with the branch choice in
                        // bindTemplateDataToUI.
                        templateType = when {
                            it.type == 2L -> 1  // 视频模板
                            it.type == 1L && it.moduleType == 2L -> 2  // 多图模板
                            it.type == 1L && it.moduleType == 1L -> 3  // 单图模板
                            else -> 3  // 默认单图模板
                        }
                        LogUtils.d("TemplateDetailActivity", "根据API数据设置templateType: $templateType")
                    }

                    // 确定页面名称 - 根据模板类型选择正确的事件代码
                    val faceNum = template?.faceNum ?: 0L
                    // The multi-image check comes first, so a multi-image template with faceNum 3
                    // still reports "detail_1_collect". If the template is null, templateType
                    // keeps its earlier value and faceNum is 0, so the page name is "detail_1" and
                    // the event is still sent.
                    val pageName = when {
                        // 多图模板 -> detail_1_collect
                        templateType == 2 -> "detail_1_collect"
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
                    // Only the first matching source is reported. An empty or unrecognized source
                    // sends no click event. The check runs on every successful detail load, not at
                    // launch.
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
                    // A null template still dismisses the loader and sends the page event, but it
                    // binds no UI and never loads the face library.
                    if (template != null) {
                        template.moduleList?.let { moduleList ->
                            LogUtils.d("TemplateDetailActivity", "模板合集子集数量: ${moduleList.size}")
                            moduleList.forEachIndexed { index, subModule ->
                                LogUtils.d("TemplateDetailActivity", "子集[$index]: ${subModule.name}, ID: ${subModule.id}, URL: ${subModule.url}")
                            }
                        }
                        LogUtils.d("TemplateDetailActivity", "=== 模板详细信息获取成功结束 ===")

                        // Binding runs before setupContent and loadFaceLibrary, and only inside
                        // the non-null branch. Neither of those calls is reached when the detail
                        // is missing.
                        bindTemplateDataToUI(template)

                        // 设置页面内容
                        this@TemplateDetailActivity.setupContent()

                        // 加载人脸库
                        this@TemplateDetailActivity.loadFaceLibrary()
                    } else {
                        LogUtils.w("TemplateDetailActivity", "模板详细信息为空")
                    }
                }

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
        // The server name takes precedence, and the title passed in the intent is only the
        // fallback.
        binding.tvTitle.text = template.name ?: templateTitle

        val favoriteIcon = binding.ivFavorite
        updateFavoriteIcon(favoriteIcon, template.isSelected)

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
            // Unknown type combinations fall back to the single-image layout.
            setupSingleImageTemplate(template)
        }

        setupFaceGallery(template)
    }

    /**
     * 设置视频模板
     */
    private fun setupVideoTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏Banner画廊和单图显示
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放器
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频路径
        template.url?.let { videoUrl ->
            if (videoUrl.isNotEmpty()) {
                // An empty URL leaves the player visible but with no source set.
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
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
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

        // Gender selection appears only for two or more faces. A null faceNum counts as 0 and
        // hides it.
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

        LogUtils.d("TemplateDetailActivity", "=== 多图模板设置开始 ===")
        LogUtils.d("TemplateDetailActivity", "模板名称: ${template.name}")
        LogUtils.d("TemplateDetailActivity", "模板封面: ${template.cover}")
        LogUtils.d("TemplateDetailActivity", "模板详情图: ${template.url}")
        LogUtils.d("TemplateDetailActivity", "子集数量: ${template.moduleList?.size ?: 0}")

        // 添加模板本身的封面图和详情图
        template.cover?.let { cover ->
            if (cover.isNotEmpty()) {
                // Image order is the template cover, then its detail image, then one image per
                // sub-template. For example, a cover, a url and two sub-items (one with a cover,
                // one with only a url) gives 4 images.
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
            val bannerAdapter = BannerStringAdapter(imageUrls) { holder, data ->
                val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_banner_content)
                Glide.with(holder.itemView.context)
                    .load(data)
                    .placeholder(R.drawable.default_placeholder)
                    .error(R.drawable.default_placeholder)
                    .into(imageView)
            }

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
    

}
