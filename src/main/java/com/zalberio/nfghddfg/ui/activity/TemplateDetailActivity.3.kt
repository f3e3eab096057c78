package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.miberen.mmps.ad.AdServiceFactory

/**
 * 模板详情页面 - 显示模板详细信息
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    private val publicRepository = PublicRepository()
    private var templateId = ""
    private var templateTitle = "作品名称"
    private var templateType = 3 // 模板类型（来自模板对象）
    /**
     * Null until a template is set. Every read uses a safe call and falls back to false, 0 or
     * null.
     */
    private var templateDetail: SzkjModuleRespAPPVO? = null // 当前模板对象
    /**
     * An empty string means no face is selected.
     */
    private var selectedFaceId = "" // 选中的面孔ID
    
    /**
     * 初始化视图
     */
    override fun initView() {
        binding.tvTitle.text = templateTitle
        
        ClickUtils.setOnClickListener(binding.ivBack) {
            UmengEventTracker.trackProcessClick(this, "close_detail", templateId)
            finish()
        }
        
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // 点击收藏后翻转当前选中状态
            val currentSelected = templateDetail?.isSelected ?: false
            // The icon flips right away, before the request returns; the model flag changes only
            // on success, and a failed request puts the icon back.
            val newSelected = !currentSelected
            
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailActivity", "当前收藏状态: $currentSelected")
            LogUtils.d("TemplateDetailActivity", "新收藏状态: $newSelected")
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换结束 ===")

            // 友盟埋点：收藏点击
            val source = intent.getStringExtra("source") ?: ""
            // Chosen from the state before the click, so un-favouriting a selected template
            // reports love_del.
            val act = if (currentSelected) "love_del" else "love_add"
            when {
                // The match ignores case; any source without "Video", including a missing one, is
                // tracked as a photo click.
                source.contains("Video", true) -> UmengEventTracker.trackVideoClick(this, act, templateId)
                else -> UmengEventTracker.trackPhotoClick(this, act, templateId)
            }
            UmengEventTracker.trackProcessClick(this, act, templateId)
            updateFavoriteIcon(binding.ivFavorite, newSelected)
            if (!currentSelected) {
                // An empty or non-numeric templateId is sent as 0.
                publicRepository.addFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Any> {
                    override fun onSuccess(data: Any?) {
                        // Sets the value captured at click time rather than toggling again, so a
                        // late callback cannot invert a newer state.
                        templateDetail?.isSelected = !currentSelected
                    }

                    override fun onError(msg: String?) {
                        // 请求失败时恢复原收藏图标
                        updateFavoriteIcon(binding.ivFavorite, currentSelected)
                    }
                })
            } else {
                publicRepository.removeFavorite(templateId.toLongOrNull() ?: 0L, object : BaseRepository.OnResponseListener<Any> {
                    override fun onSuccess(data: Any?) {
                        templateDetail?.isSelected = !currentSelected
                    }

                    override fun onError(msg: String?) {
                        // 请求失败时恢复原收藏图标
                        updateFavoriteIcon(binding.ivFavorite, currentSelected)
                    }
                })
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
            // Returning here keeps the normal flow below from also running while the ad is
            // pending.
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
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限 ===")
        
        // 免费模板的预览功能（免费）
        if (templateDetail?.isFree == true) {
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
                // Missing points count as 0, which sends a non-member into the popup flow rather
                // than straight to creation.
                val templatePoints = templateDetail?.points ?: 0L
                // A non-member with a positive points cost goes on to creation with no popup here.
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
                        // The last argument is null, so no rewarded video follows the retention
                        // popup in review mode.
                        PayPopTriggerManager.triggerPayPop(this, "before", { payPopConfig ->
                            if (payPopConfig != null) {
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                // necessarily == 1 is a hard gate, and creation stops after the
                                // popup. Any other value lets the user continue.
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
                        // Unlike the review branch, this call also supplies a callback for when
                        // the retention popup closes. template_points is written onto this
                        // activity's own intent just before it.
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

}
