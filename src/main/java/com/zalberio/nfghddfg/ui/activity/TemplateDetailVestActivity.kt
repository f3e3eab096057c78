package com.zalberio.nfghddfg.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File
import java.util.ArrayList

/**
 * 模板详情页面 - Vest样式
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {

    companion object {
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_TEMPLATE_TITLE = "template_title"
        const val EXTRA_TEMPLATE_TYPE = "template_type"

        const val REQUEST_PHOTO_SELECTION = 1001
        
        // 模板类型常量
        const val TYPE_VIDEO = 1

        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    private var currentPhotoFile: File? = null
    private var isJustAddedNewFace: Boolean = false
    private var isNavigatingToCreationProgress: Boolean = false
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var savedVideoHeight: Int = 0
    private var savedVideoWidth: Int = 0

    // 模板数据
    private var templateType: Int = TYPE_SINGLE_IMAGE
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    /**
     * Stays null until getModuleInfo succeeds with data.
     */
    var templateDetail: SzkjModuleRespAPPVO? = null

    // Repository实例
    private val publicRepository = PublicRepository()

    private val faceLibraryManager = FaceLibraryManager.getInstance()
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    private val permissionManager = XPermissionManager.getInstance()
    private val preCheckManager = CreationPreCheckManager(this)

    // Vest样式相关变量
    var selectedSide = "left" // left 或 right

    // API相关变量
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    /**
     * Public so code outside this method set can read and assign it, like selectedSide.
     */
    var leftFaceId: String = "" // 左侧人脸ID
    var rightFaceId: String = ""  // 右侧人脸ID



    override fun getViewBinding(inflater: LayoutInflater): ActivityTemplateDetailVestBinding {
        return ActivityTemplateDetailVestBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to an empty id, which loadTemplateDetail rejects, and to the
        // default title.
        templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID) ?: ""
        templateTitle = intent.getStringExtra(EXTRA_TEMPLATE_TITLE) ?: "作品名称"

        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化(Vest模式) ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        SystemDetectionUtils.logSystemInfo(this)
        LogUtils.d("TemplateDetailVestActivity", "=== 模板详情页面初始化结束 ===")

        // initView runs first so the intent title and click listeners are in place before the
        // detail request returns. bindTemplateDataToUI later replaces the title.
        initView()
        loadTemplateDetail()
        preloadUserInfo()
    }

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
            // Falls back to false while the detail has not loaded yet, so the first tap before
            // loading always tries to add a favorite.
            val currentIsFavorite = templateDetail?.isSelected ?: false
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
            // The event name follows the state being requested, not the current one.
            val eventName = if (newFavoriteState) "love_add" else "love_del" // 收藏用love_add，取消收藏用love_del
            // Any source containing "Video" in any letter case counts as a video event, and
            // everything else counts as a photo event. The process event below is sent in both
            // cases.
            if (source.contains("Video", ignoreCase = true)) {
                UmengEventTracker.trackVideoClick(this, eventName, templateId)
            } else {
                UmengEventTracker.trackPhotoClick(this, eventName, templateId)
            }
            UmengEventTracker.trackProcessClick(this, eventName, templateId)
            
            // 立即切换UI状态，提供视觉反馈
            updateFavoriteIcon(binding.ivFavorite, newFavoriteState)
            
            // 根据新的收藏状态调用对应API
            if (newFavoriteState) {
                // 添加到收藏
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Any?> {
                    // isSelected changes only after the server confirms, so the next tap reads the
                    // confirmed state, not the optimistic icon.
                    override fun onSuccess(data: Any?) {
                        // 收藏成功，更新模板数据和UI，并刷新"我喜欢的"列表
                        templateDetail?.isSelected = newFavoriteState
                        updateFavoriteIcon(binding.ivFavorite, newFavoriteState)
                        // 通知"全部"列表和"我喜欢的"列表刷新
                        MovementData.markWorksDataAsStale()
                    }
                    
                    // Reverts the optimistic icon to the state captured before the tap.
                    override fun onError(code: Int, errorMsg: String?) {
                        // 收藏失败，恢复UI状态
                        updateFavoriteIcon(binding.ivFavorite, currentIsFavorite)
                        // 只有在非401错误时才显示Toast
                        if (code != 401) {
                            // A 401 produces no toast here.
                            ToastUtil.show(this@TemplateDetailVestActivity, R.string.favorite_add_failed)
                        }
                    }
                })
            } else {
                // 从收藏中移除
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Any?> {
                    override fun onSuccess(data: Any?) {
                        // 移除收藏成功，更新模板数据和UI，并刷新"全部"列表和"我喜欢的"列表
                        templateDetail?.isSelected = newFavoriteState
                        updateFavoriteIcon(binding.ivFavorite, newFavoriteState)
                        // 通知"我喜欢的"列表和"全部"列表刷新
                        MovementData.markFavoriteDataAsStale()
                        // Removing marks both the favorite and works lists stale, while adding
                        // marks only the works list.
                        MovementData.markWorksDataAsStale()
                    }
                    
                    override fun onError(code: Int, errorMsg: String?) {
                        // 移除收藏失败，恢复UI状态
                        updateFavoriteIcon(binding.ivFavorite, currentIsFavorite)
                        // 只有在非401错误时才显示Toast
                        if (code != 401) {
                            ToastUtil.show(this@TemplateDetailVestActivity, R.string.favorite_remove_failed)
                        }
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
     * 预加载用户信息（使用UserInfoManager管理）
     */
    private fun preloadUserInfo() {
        LogUtils.d("TemplateDetailVestActivity", "预加载用户信息")
        
        val userInfoManager = com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
        
        // 如果未缓存才主动加载
        if (!userInfoManager.hasCachedUserInfo()) {
            // 显示加载对话框，等待加载完成
            com.zalberio.nfghddfg.utils.LoadingDialogUtils.show(
                this,
                "正在获取用户信息..."
            )
            // The request is only made when nothing is cached. Both callbacks dismiss the loading
            // dialog shown above.
            userInfoManager.getUserInfo(object : com.zalberio.nfghddfg.utils.UserInfoManager.UserInfoCallback {
                override fun onSuccess(
                    userInfo: com.zalberio.nfghddfg.model.UserInfoRespAPPVO?,
                    requestCount: Int,
                    successCount: Int,
                    failureCount: Int
                ) {
                    // 预加载场景：不弹出Toast提示，只记录详细日志
                    if (failureCount > 0) {
                        // A result with some failed requests still reaches onSuccess and is only
                        // logged.
                        LogUtils.d("TemplateDetailVestActivity", "用户信息预加载部分成功，详细统计：请求${requestCount}次，成功${successCount}次，失败${failureCount}次")
                    } else {
                        LogUtils.d("TemplateDetailVestActivity", "用户信息预加载成功")
                    }
                    com.zalberio.nfghddfg.utils.LoadingDialogUtils.dismiss()
                }
                
                override fun onError(code: Int, errorMsg: String?) {
                    // 预加载场景：只记录错误日志，不弹出Toast提示
                    LogUtils.w("TemplateDetailVestActivity", "预加载用户信息失败: code=$code, errorMsg=$errorMsg")
                    com.zalberio.nfghddfg.utils.LoadingDialogUtils.dismiss()
                }
            })
        }
    }

    /**
     * 加载模板详细信息
     */
    private fun loadTemplateDetail() {
        val templateIdLong = templateId.toLongOrNull()
        // Only positive numeric ids are requested. Otherwise the failure is only logged, no dialog
        // is shown, and templateDetail stays null.
        if (templateIdLong != null && templateIdLong > 0) {
            LogUtils.d("TemplateDetailVestActivity", "开始加载模板详细信息，ID: $templateIdLong")
            
            // 显示加载状态
            LoadingDialogUtils.show(this, "正在加载模板详情...")
            
            publicRepository.getModuleInfo(templateIdLong, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
                override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                    // Dismissed first so the dialog closes even when data is null.
                    LoadingDialogUtils.dismiss()
                    
                    // 保存模板详细信息
                    templateDetail = data

                    // 根据API返回的type和moduleType字段设置templateType
                    data?.let { apiData ->
                        templateType = when {
                            // The API codes differ from the local constants. API type 2 becomes
                            // TYPE_VIDEO (1), and API type 1 with moduleType 2 becomes
                            // TYPE_MULTI_IMAGE (2). Any other combination, including null fields,
                            // becomes TYPE_SINGLE_IMAGE. For example, type 1 with moduleType null
                            // gives single image.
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
                    // Multi-image is checked before face count, so a multi-image template with
                    // faceNum 3 still reports "detail_1_collect". A null faceNum counts as 0 and
                    // gives "detail_1".
                    val eventId = when {
                        templateType == TYPE_MULTI_IMAGE -> "detail_1_collect" // 多图模板
                        faceCount > 1L -> "detail_2" // 需要2张及以上人脸模板
                        else -> "detail_1" // 需要1张人脸模板
                    }
                    // Sent even when data is null. In that case templateType keeps its earlier
                    // value, which defaults to single image.
                    UmengEventTracker.trackProcessPage(this@TemplateDetailVestActivity, eventId, templateId)

                    // 绑定数据到UI
                    data?.let { bindTemplateDataToUI(it) }
                }
                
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
        // A null template name keeps the title taken from the intent.
        binding.tvTitle.setText(template.name ?: templateTitle)
        
        // 设置收藏按钮状态
        updateFavoriteIcon(binding.ivFavorite, template.isSelected)
        
        // 设置积分显示
        setupPointsDisplay(template)
        
        // 显示模板内容
        setupContent()
        
        // 设置人脸图片展示
        setupFaceGallery(template)
    }

}
