package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppInteractionRespAPPVO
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

/**
 * 模板详情页面Vest专属版本
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    
    companion object {
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_TEMPLATE_TYPE = "template_type"
        
        // 模板类型常量
        const val TYPE_VIDEO = 1       // 视频模板
        const val TYPE_MULTI_IMAGE = 2 // 多图模板
        const val TYPE_SINGLE_IMAGE = 3 // 单图模板
        
        /** 图片选择请求码 */
        const val REQUEST_PHOTO_SELECTION = 1001
    }
    
    /** 模板详情信息 */
    private var templateDetail: SzkjModuleRespAPPVO? = null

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
    private var selectedSide = "left"
    
    /** 左侧选中的脸部图片URL */
    private var leftFaceUrl: String = ""
    /** 右侧选中的脸部图片URL */
    private var rightFaceUrl: String = ""
    
    /** 左侧脸部ID */
    private var leftFaceId: String = ""
    /** 右侧脸部ID */
    private var rightFaceId: String = ""
    
    private var savedVideoWidth: Int = 0
    private var savedVideoHeight: Int = 0

    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailVestWeibaoBinding {
        return ActivityTemplateDetailVestWeibaoBinding.inflate(inflater)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传入参数
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        // The fallback title is shown only until the detail loads; bindTemplateDataToUI replaces
        // it with template.name when that is non-null.
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化(Vest模式) ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        
        // 输出系统信息
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化结束 ===")
        
        // initView runs first so the title and click listeners exist before the asynchronous
        // detail load can call bindTemplateDataToUI.
        initView()
        loadTemplateDetail()
        preloadUserInfo()
    }
    
    override fun initView() {
        // 设置标题
        binding.tvTitle.text = templateTitle

        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // The close event is reported before finish so it carries the current templateId.
            UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "close_detail", templateId)
            finish()
        }

        // 收藏按钮
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // Until the template detail has loaded, templateDetail is null and the template counts
            // as not favourited, so the first tap always sends an add request.
            val currentSelected = templateDetail?.isSelected ?: false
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
            // The action follows the state before the tap: unfavourited sends "love_add",
            // favourited sends "love_del".
            val action = if (!currentSelected) "love_add" else "love_del"
            
            // 根据来源参数判断是视频还是照片，并协议上报
            if (source.contains("Video", ignoreCase = true)) {
                UmengEventTracker.trackVideoClick(this@TemplateDetailVestActivity, action, templateId)
            } else {
                UmengEventTracker.trackPhotoClick(this@TemplateDetailVestActivity, action, templateId)
            }
            
            // 流程页面点击事件上报
            UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, action, templateId)
            
            // The icon flips before the request returns; each onError sets it back to
            // currentSelected, so a failed call leaves the icon showing the state before the tap.
            updateFavoriteIcon(binding.ivFavorite, newSelected)

            // 调用API接口更新收藏状态
            if (!currentSelected) {
                // 当前未收藏，调用添加收藏接口
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<SzkjAppInteractionRespAPPVO> {
                    override fun onSuccess(data: SzkjAppInteractionRespAPPVO?) {
                        LogUtils.d("TemplateDetailVestActivity", "收藏成功")
                    }
                    
                    override fun onError(code: Int, msg: String?) {
                        LogUtils.e("TemplateDetailVestActivity", "收藏失败 - code: $code, msg: $msg")
                        // 收藏失败，恢复图标状态
                        updateFavoriteIcon(binding.ivFavorite, currentSelected)
                        // A null server message falls back to the local failure text.
                        ToastUtil.show(this@TemplateDetailVestActivity, msg ?: "收藏失败")
                    }
                })
            } else {
                // 当前已收藏，调用删除收藏接口
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Void> {
                    override fun onSuccess(data: Void?) {
                        LogUtils.d("TemplateDetailVestActivity", "取消收藏成功")
                    }
                    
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
            handleStartCreateClick()
        }
    }
    
    /**
     * 预加载用户信息
     */
    private fun preloadUserInfo() {
        LogUtils.d("TemplateDetailVestActivity", "预加载用户信息")
        
        val userInfoManager = UserInfoManager.getInstance()
        // The loading dialog is shown only when no user info is cached; with cached info no
        // request is made.
        if (!userInfoManager.hasCachedUserInfo()) {
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.LoginBeforeAppVO) {
                    LogUtils.d("TemplateDetailVestActivity", "用户信息预加载成功")
                }
                
                override fun onError(code: Int, msg: String?) {
                    // On failure the dialog is dismissed so the page stays usable without user
                    // info.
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
        // A templateId that does not parse as a Long, or that is 0 or negative, skips the request,
        // so no loading dialog is shown and templateType stays TYPE_SINGLE_IMAGE.
        val id = templateId.toLongOrNull()
        if (id != null && id > 0) {
            LogUtils.d("TemplateDetailVestActivity", "开始加载模板详细信息，ID: $id")
            
            LoadingDialogUtils.show(this, "正在加载模板详情...")
            
            publicRepository.getModuleInfo(id, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    
                    // This is assigned even when data is null, which clears any earlier detail.
                    templateDetail = data

                    // 根据API返回的数据设置正确的templateType
                    data?.let { template ->
                        templateType = when {
                            // The API codes differ from the local constants: API type 2 becomes
                            // TYPE_VIDEO (1), and API type 1 becomes TYPE_MULTI_IMAGE (2) only
                            // when moduleType is 2.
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

                    // A missing faceNum counts as 0, which selects "detail_1" unless the template
                    // is multi-image.
                    val faceNum = data?.faceNum ?: 0L
                    // Multi-image wins over faceNum: a multi-image template with faceNum 3 still
                    // reports "detail_1_collect", while a single-image template with faceNum 2
                    // reports "detail_2".
                    val eventId = if (templateType == TYPE_MULTI_IMAGE) {
                        "detail_1_collect"
                    } else if (faceNum > 1L) {
                        "detail_2"
                    } else {
                        "detail_1"
                    }
                    // The page event is reported even when data is null; templateType then keeps
                    // its previous value.
                    UmengEventTracker.trackProcessPage(this@TemplateDetailVestActivity, eventId, templateId)

                    // 在数据加载完成后调用UI绑定方法
                    data?.let { template ->
                        bindTemplateDataToUI(template)
                    }
                }
                
                override fun onError(code: Int, errorMsg: String?) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("TemplateDetailVestActivity", "加载模板详细信息失败: code=$code, errorMsg=$errorMsg")
                    ToastUtil.show(this@TemplateDetailVestActivity, "加载失败，请稍后重试")
                }
            })
        } else {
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
        updateFavoriteIcon(binding.ivFavorite, template.isSelected)

        // 设置积分显示
        setupPointsDisplay(template)
        
        // 设置内容区域
        setupContent()
        
        // 设置脸部相册
        setupFaceGallery(template)
    }
    
}
