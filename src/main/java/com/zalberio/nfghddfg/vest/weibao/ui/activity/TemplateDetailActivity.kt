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

/**
 * Shows one template by id, as a video, an image carousel or a single image depending on the API
 * type fields, along with its face selection area.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    companion object {
        private const val TAG = "TemplateDetailActivity"
        private const val EXTRA_TEMPLATE_ID = "template_id"
        private const val EXTRA_TEMPLATE_TITLE = "template_title"
    }

    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    internal var templateDetail: SzkjModuleRespAPPVO? = null

    // 模板类型：1=视频合集, 2=多图交换合集
    private var templateType: Int = 3  // 默认类型
    private val publicRepository = PublicRepository()
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId: String = ""  // 当前选中的人脸ID
    private var selectedFaceUrl: String = ""  // 当前选中的人脸URL（用于UI显示）
    private val permissionManager = XPermissionManager.getInstance()
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var currentPhotoFile: File? = null

    /**
     * Holds only "left" or "right" and starts on the left side.
     */
    internal var selectedSide: String = "left" // 默认选择左侧，"left" 或 "right"
    private var leftFaceUrl: String = ""   // 左侧人脸URL（临时选中状态）
    private var rightFaceUrl: String = ""  // 右侧人脸URL（临时选中状态）
    // 多图模板：左右单侧轮播ID
    internal var leftFaceId: String = ""   // 当前轮播选中的左脸ID
    internal var rightFaceId: String = ""  // 当前轮播选中的右脸ID
    // 预检查管理器
    private val preCheckManager = CreationPreCheckManager(this)

    // 创作跳转防护：记录是否已执行跳转，防止重复操作
    private var isNavigatingToCreationProgress = false
    private var isJustAddedNewFace = false

    // 激励视频奖励机制相关变量
    private var rewardedVideoDialog: RewardedVideoDialog? = null
    private var hasWatchedRewardedVideoInThisSession: Boolean = false  // 本次是否已观看激励视频

    // 保存视频尺寸
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0

    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailWeibaoBinding {
        return ActivityTemplateDetailWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传入的模板信息
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"

        LogUtils.d(TAG, "=== 模板详情页面初始化 ===")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        
        // 记录系统信息
        SystemDetectionUtils.logSystemInfo(this)
        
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
        LogUtils.d(TAG, "预加载用户信息")

        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否已有缓存的用户信息
        if (!userInfoManager.hasCachedUserInfo()) {
            LogUtils.d(TAG, "没有缓存的用户信息，开始预加载")
            // 如果没有缓存，显示加载状态并获取用户信息
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO?) {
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
        // A non-numeric, zero or negative id returns before any request or loading dialog. The
        // screen then never binds data or loads the face library.
        val templateIdLong = templateId.toLongOrNull()
        if (templateIdLong == null || templateIdLong <= 0) {
            LogUtils.e(TAG, "无效的模板ID: $templateId")
            return
        }

        LogUtils.d(TAG, "开始加载模板详细信息，ID: $templateIdLong")
        LoadingDialogUtils.show(this, "正在加载模板详情...")

        publicRepository.getModuleInfo(templateIdLong, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
            override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                // The dialog is dismissed before anything else in both callbacks, so it cannot
                // stay on screen whichever path is taken.
                LoadingDialogUtils.dismiss()
                templateDetail = data

                // 从API数据中获取模板类型
                data?.let { template ->
                    // type=2 为视频模板，type=1 且 moduleType=2 为多图轮播合集
                    templateType = when {
                        template.type == 2L -> 1  // 视频模板
                        template.type == 1L && template.moduleType == 2L -> 2  // 轮播合集（type=1, moduleType=2）
                        template.type == 1L && (template.moduleType ?: 0L) < 1L -> 3
                        else -> 3  // 默认类型
                    }
                    LogUtils.d(TAG, "根据API数据设置templateType: $templateType")
                }

                // 根据模板类型和人脸数量上报页面展示事件
                val faceNumValue = data?.faceNum ?: 0L
                // The carousel check comes first, so it wins over face count. A carousel with
                // faceNum 3 reports "detail_1_collect", not "detail_2". A null faceNum counts as 0
                // and falls through to "detail_1".
                val pageId = when {
                    templateType == 2 -> "detail_1_collect"  // 多图模板 = 轮播合集
                    faceNumValue > 1 -> "detail_2"            // 多人脸模板
                    else -> "detail_1"                         // 单人脸模板
                }
                UmengEventTracker.trackProcessPage(this@TemplateDetailActivity, pageId, templateId)
                LogUtils.d(TAG, "已上报模板详情页页面展示事件: $pageId, moduleId: $templateId, faceNum: $faceNumValue")

                // 根据来源上报点击事件
                val sourceActivity = intent.getStringExtra("source") ?: ""
                // Matches by case-insensitive substring, and only the first matching branch fires.
                // WorkFragment and FavoriteActivity both report a gallery click. A missing or
                // unknown source reports no click event.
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
                        // take(size) keeps every entry, so the whole sub-template list is logged.
                        moduleList.take(moduleList.size).forEachIndexed { index, subTemplate ->
                            LogUtils.d(TAG, "子集[$index]: ${subTemplate.name}, ID: ${subTemplate.id}, URL: ${subTemplate.url}")
                        }
                    }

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
        updateFavoriteIcon(binding.ivFavorite, templateDetail.isSelected)

        // 设置积分显示
        setupPointsDisplay(templateDetail)

        // 根据模板类型和模块类型决定显示内容
        val templateTypeValue = templateDetail.type ?: 1L  // 模板分类
        // Null type and null moduleType both default to 1, so a template missing either field
        // renders as a single image.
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
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频播放器
        binding.videoPlayer.visibility = View.VISIBLE

        // 设置视频URL并循环播放
        val videoUrl = templateDetail.url
        // A null URL is logged, but an empty URL is skipped silently. Either way the player stays
        // visible with nothing loaded.
        if (videoUrl != null) {
            if (videoUrl.isNotEmpty()) {
                binding.videoPlayer.setVideoPath(videoUrl)
                // Looping can only be set on the MediaPlayer once it is prepared, which is why it
                // is set here and not on the view.
                binding.videoPlayer.setOnPreparedListener { mp ->
                    // 循环播放
                    mp.isLooping = true
                }
                binding.videoPlayer.setOnCompletionListener { mp ->
                    // 播放完成后重新开始（备用，确保循环播放）
                    mp.start()
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not fire the completion listener for this failure.
                binding.videoPlayer.setOnErrorListener { mp, _, _ ->
                    // 播放错误时尝试重新播放
                    mp.start()
                    true
                }
                binding.videoPlayer.start()
            }
        } else {
            LogUtils.w(TAG, "模板没有视频URL")
        }

        // 根据人脸数量决定是否显示性别选择区域
        val faceNum = templateDetail.faceNum ?: 0L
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

}
