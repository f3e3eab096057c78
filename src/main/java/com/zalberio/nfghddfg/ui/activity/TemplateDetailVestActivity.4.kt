package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.miberen.mmps.ad.AdServiceFactory

/**
 * 模板详情马甲页面Activity
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    
    companion object {
        
        // TAG用于日志
        private const val TAG = "TemplateDetailVestActivity"
    }
    
    private var templateId: String = ""
    private var templateType: Int = 3
    private var selectedFaceId: String = ""
    var templateDetail: SzkjModuleRespAPPVO? = null
    
    /**
     * 处理开始制作按钮点击
     */
    private fun handleStartCreateClick() {
        LogUtils.d(TAG, "=== 开始制作按钮点击 ===")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板名称: ${templateDetail?.name}")

        // 审核模式（viewType=0），优先播放激励视频，再进入制作流程
        if (PayPopManager.getInstance().getViewType() == 0) {
            // Only a Huawei channel with Huawei ads available takes the reward-video path when
            // viewType is 0. Any other channel with viewType 0 falls through to the tracking and
            // face checks below.
            if (ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                LogUtils.d(TAG, "审核模式，先播放激励视频，完成后进入制作流程")
                // In this path the creation flow starts only from the ad callback. The return
                // below keeps the rest of this method from also starting it.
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
        // The match is a case-insensitive substring test. A missing "source" extra becomes "" and
        // matches neither branch, so only the process-click event is sent.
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
            // With a selected face, access goes through the free, member, points and pay-popup
            // checks. With no face, the flow starts without any of them.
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
            // The free check runs before the membership check, so a non-member never sees a pay
            // popup for a free template.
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
                // Any positive points value starts the creation flow directly. A null detail or
                // null points counts as 0 and goes to the pay-popup branch instead.
                LogUtils.d(TAG, "模板需要积分: $templateIntegral，检查用户积分")
                proceedWithCreationFlow()
            } else {
                LogUtils.d(TAG, "模板积分为0，走会员模式")
                
                // 审核模式下禁用激励视频，只触发会员/挽留流程
                if (PayPopManager.getInstance().getViewType() == 0) {
                    LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                    // The last argument is null here, so closing a retention popup in viewType 0
                    // never reaches checkAndShowRewardedVideoAfterRetention. necessarily == 1
                    // stops the flow; any other value, or a null config, continues it.
                    PayPopTriggerManager.triggerPayPop(this, "before", { config ->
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
                    }, true, true, null)
                } else {
                    // 将模板积分写入 Intent
                    intent.putExtra("template_points", templateDetail?.points ?: 0L)
                    
                    // 触发前置付费弹窗
                    PayPopTriggerManager.triggerPayPop(this, "before", { config ->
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
        // This is reached only as the retention-close callback of the pay popup opened when
        // viewType is not 0 in checkMembershipPermission.
        LogUtils.d(TAG, "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d(TAG, "config: $config")
        LogUtils.d(TAG, "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        
        // OPPO 渠道不显示奖励视频弹窗
        if (ChannelUtils.isOppoChannel()) {
            // OPPO is checked before the free-template test, so on OPPO the necessarily == 1 rule
            // decides even for a free template.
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
    
}
