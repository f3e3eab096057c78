package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    companion object

    protected var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateType: Int = 3
    private var templateId: String = ""

    // 仓库
    private val publicRepository = PublicRepository()
    private var selectedFaceId: String = "" // 当前选中的人脸ID

    /**
     * 切换收藏状态
     */
    private fun toggleFavorite() {
        // Returns without a request when templateId is not a whole number, including the empty
        // default, so nothing is shown to the user.
        val id = templateId.toLongOrNull() ?: return

        // The direction follows the locally held flag. It changes only in onSuccess, so a failed
        // request leaves both the flag and the icon as they were.
        if (templateDetail?.isSelected == true) {
            // 已收藏，执行取消收藏
            publicRepository.removeFavorite(id, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    // If templateDetail is null when the reply arrives, the icon update and the
                    // toast are skipped along with the flag.
                    templateDetail?.apply {
                        select = 0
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
                        select = 1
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
        LogUtils.d("TemplateDetailVestActivity", "=== 开始制作按钮点击 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板名称: ${templateDetail?.name}")
        
        UmengEventTracker.trackProcessClick(this, "make", templateId)
        
        // 从Intent获取来源并发送对应埋点
        val fromSource = intent.getStringExtra("source") ?: ""
        // Matching is a case-insensitive substring test on the "source" extra. If neither name
        // matches, or the extra is missing, only the process click is tracked.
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
        LogUtils.d("TemplateDetailVestActivity", "是否有人脸: $hasFaces")
        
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
        LogUtils.d("TemplateDetailVestActivity", "=== 检查会员权限 ===")
        
        // The free check runs before the membership check, so free templates never touch
        // UserInfoManager or the pay popup.
        if (templateDetail?.isFree == true) {
            LogUtils.d("TemplateDetailVestActivity", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        // 首先检查用户是否已经是会员
        val userInfoManager = UserInfoManager.getInstance()
        if (userInfoManager.isActiveMember) {
            LogUtils.d("TemplateDetailVestActivity", "用户已经是会员，直接开始制作")
            proceedWithCreationFlow()
            LogUtils.d("TemplateDetailVestActivity", "=== 检查会员权限结束 ===")
            return
        }
        
        LogUtils.d("TemplateDetailVestActivity", "用户不是会员，检查模板积分要求")
        
        // 获取模板积分要求
        val templatePoints = templateDetail?.points ?: 0L
        
        // 如果模板需要积分，直接进入制作流程
        if (templatePoints > 0) {
            LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $templatePoints，检查用户积分")
            proceedWithCreationFlow()
        } else {
            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
            // check payPop配置
            if (com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().getViewType() == 0) {
                // viewType=0 审核模式：走普通会员/挽留弹窗流程，禁用激励视频
                LogUtils.d("TemplateDetailVestActivity", "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "before",
                    { config ->
                        if (config != null) {
                            LogUtils.d("TemplateDetailVestActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                            // Only necessarily == 1 stops the flow. Any other value, or a null
                            // config, continues to creation.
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
        LogUtils.d("TemplateDetailVestActivity", "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")

        LogUtils.d("TemplateDetailVestActivity", "config: $config")
        LogUtils.d("TemplateDetailVestActivity", "templateDetail?.isFree(): ${templateDetail?.isFree}")

        // OPPO渠道直接判断，不显示激励视频
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d("TemplateDetailVestActivity", "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            // A null config makes this comparison false, so no config is treated as not hard-gated
            // and creation continues.
            if (config?.necessarily == 1) {
                LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        // 判断是否显示激励视频：免费模板不显示
        val shouldShowRewardedVideo = templateDetail?.isFree != true
        if (!shouldShowRewardedVideo) {
            LogUtils.d("TemplateDetailVestActivity", "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        if (config?.necessarily == 1) {
            LogUtils.d("TemplateDetailVestActivity", "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d("TemplateDetailVestActivity", "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }

        // viewType is read again here instead of being passed in. The caller only wires this
        // method up when viewType was not 0 at trigger time.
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

}
