package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.widget.LinearLayout
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

// Template detail screen: sizing the face gallery, favorite toggling,
// and the start-creation and membership checks.
// Members used here but declared elsewhere in the class:
//   private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO)
//   private fun proceedWithCreationFlow()
//   internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean)
//   class FaceAdapter : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {
    var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateType: Int = 3

    private var templateId: String = ""
    /**
     * This placeholder title is shown by initView unless templateTitle is set before it runs.
     */
    private var templateTitle: String = "作品名称"
    private val publicRepository = PublicRepository()
    private var selectedFaceId: String = ""


    private fun adjustRecyclerViewWidth() {
        // Widths read before layout are 0, so measuring waits for a post. The camera and parent
        // widths are taken here and reused in the nested post.
        binding.rvFaceGallery.post {
            try {
                // 获取ivCamera的实际宽度
                val ivCameraWidth = binding.ivCamera.width

                // 获取父容器的实际宽度
                val parentWidth = binding.layoutFaceGallery.width

                // 重置宽度以便重新测量
                val layoutParams = binding.rvFaceGallery.layoutParams
                // Reset to WRAP_CONTENT first so the nested post measures the content width rather
                // than a width clamped on an earlier pass.
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams

                // 延迟执行，让布局重新渲染后再测量
                binding.rvFaceGallery.post {
                    try {
                        // 测量RecyclerView的实际内容宽度
                        val recyclerViewMeasuredWidth = binding.rvFaceGallery.width

                        // 元素之间的间距
                        val spacing = 4

                        // 计算实际需要的总宽度（ivCamera + spacing + RecyclerView的实际内容宽度 + margin）
                        val totalScale = 24

                        // The required width is the camera width plus 4 of spacing, the measured
                        // content width and 24 of margin, all added as raw pixels. For example 120
                        // + 4 + 500 + 24 = 648 in a parent of 600 gives a clamped width of 600 -
                        // 120 - 4 - 24 = 452.
                        val actualRequiredWidth = ivCameraWidth + spacing + recyclerViewMeasuredWidth + totalScale

                        // 判断：如果实际需要的宽度超过父容器的宽度
                        if (actualRequiredWidth > parentWidth) {
                            // 截短RecyclerView的宽度
                            val maxRecyclerViewWidth = parentWidth - ivCameraWidth - spacing - totalScale

                            // If the parent is too narrow to leave any room, the width stays
                            // WRAP_CONTENT.
                            if (maxRecyclerViewWidth > 0) {
                                layoutParams.width = maxRecyclerViewWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                        } else {
                            // 即使空间足够，也检查是否需要调整宽度，确保不会超出布局右侧
                            val maxAllowedWidth = parentWidth - ivCameraWidth - spacing - totalScale
                            // 如果计算出的最大允许宽度小于当前宽度，说明有空间但需要留出margin
                            if (maxAllowedWidth > 0 && maxAllowedWidth < recyclerViewMeasuredWidth) {
                                // This clamps even when the sum fits, but only when the content is
                                // wider than the room left after the margin.
                                layoutParams.width = maxAllowedWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                            // 如果已经是WRAP_CONTENT就不需要调整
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

    private fun updateFaceSelectionUI() {
        val faceAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
        faceAdapter?.updateSelection(selectedFaceId)
        // The gallery may hold either adapter type. The safe casts mean only the matching one is
        // updated, and neither is updated if the adapter is something else or null.
        val facedapter = binding.rvFaceGallery.adapter as? FaceAdapter
        facedapter?.updateSelection(selectedFaceId)
    }

    override fun initView() {
        with(binding) {
            tvTitle.text = templateTitle
        }

        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // 埋点：点击关闭按钮返回（流程）
            UmengEventTracker.trackProcessClick(this, "close_detail", templateId)
            // The close event is tracked before finish() so it is reported while the activity is
            // still alive.
            finish()
        }

        // 收藏按钮
        ClickUtils.setOnClickListener(binding.ivFavorite) {
            // 切换收藏状态
            val currentFavoriteStatus = templateDetail?.isSelected ?: false
            val newFavoriteStatus = !currentFavoriteStatus
            // This local copy shadows the property, and the listeners and tracking below use the
            // value captured at click time.
            val templateId = this.templateId

            // 详细日志
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换 ===")
            LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
            LogUtils.d("TemplateDetailActivity", "模板名称: ${templateDetail?.name}")
            LogUtils.d("TemplateDetailActivity", "当前收藏状态: $currentFavoriteStatus")
            LogUtils.d("TemplateDetailActivity", "新收藏状态: $newFavoriteStatus")
            LogUtils.d("TemplateDetailActivity", "=== 收藏状态切换结束 ===")

            // 获取来源页面
            val source = intent.getStringExtra("source") ?: ""

            // 区分埋点：点击收藏图标
            when {
                // This is a case-insensitive substring match. A missing "source" extra becomes ""
                // and is tracked as a photo click. The process click is reported in both branches.
                source.contains("Video", ignoreCase = true) -> {
                    // The event name follows the state before the toggle, so "love_del" means the
                    // template was a favorite when tapped.
                    UmengEventTracker.trackVideoClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                    UmengEventTracker.trackProcessClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                }
                else -> {
                    UmengEventTracker.trackPhotoClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                    UmengEventTracker.trackProcessClick(this, if (currentFavoriteStatus) "love_del" else "love_add", templateId)
                }
            }

            // 更新UI状态
            val favoriteIcon = binding.ivFavorite
            // The icon changes before the request. On failure it is reverted to the state read at
            // click time.
            updateFavoriteIcon(favoriteIcon, newFavoriteStatus)

            // 调用API更新收藏状态
            if (newFavoriteStatus) {
                // 添加收藏
                publicRepository.addFavorite(
                    templateId.toLongOrNull() ?: 0L,
                    object : BaseRepository.OnResponseListener<Boolean>() {
                        override fun onFail(errorMessage: String) {
                            // The revert is posted to the main thread whatever thread the callback
                            // arrives on.
                            runOnUiThread {
                                // 恢复UI状态
                                updateFavoriteIcon(favoriteIcon, currentFavoriteStatus)
                            }
                        }

                        override fun onSuccess(response: Boolean?) {
                        }
                    }
                )
            } else {
                // 取消收藏
                publicRepository.removeFavorite(
                    templateId.toLongOrNull() ?: 0L,
                    object : BaseRepository.OnResponseListener<Boolean>() {
                        override fun onFail(errorMessage: String) {
                            runOnUiThread {
                                // 恢复UI状态
                                updateFavoriteIcon(favoriteIcon, currentFavoriteStatus)
                            }
                        }

                        override fun onSuccess(response: Boolean?) {
                        }
                    }
                )
            }
        }

        // 开始制作按钮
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
        
        // 埋点：点击开始
        UmengEventTracker.trackProcessClick(this, "make", templateId)
        // 根据来源补充更具体的流程点击
        val source = intent.getStringExtra("source") ?: ""
        // PlayFragment is checked first, so a source containing both names reports only the
        // more-click. Any other source reports only "make".
        if (source.contains("PlayFragment", ignoreCase = true)) {
            // 来源为PlayFragment：上报更多流程点击
            UmengEventTracker.trackMoreClick(this, "make", templateId)
        } else if (source.contains("WorkFragment", ignoreCase = true)) {
            // 来源为WorkFragment：上报图库流程点击
            UmengEventTracker.trackGalleryClick(this, "make", templateId)
        }
        
        // 输出模板信息
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "模板积分: ${templateDetail?.points}")
        LogUtils.d("TemplateDetailActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 检查是否有人脸
        val hasFace = selectedFaceId.isNotEmpty()
        LogUtils.d("TemplateDetailActivity", "是否有人脸: $hasFace")
        
        // With no selected face, the free, membership and pay pop-up checks are all skipped.
        if (hasFace) {
            // 有人脸，检查会员权限
            LogUtils.d("TemplateDetailActivity", "有人脸，检查会员权限")
            checkMembershipPermission()
        } else {
            // 没有人脸，直接进入选择图片流程
            LogUtils.d("TemplateDetailActivity", "没有人脸，直接进入选择图片流程")
            proceedWithCreationFlow()
        }
        LogUtils.d("TemplateDetailActivity", "=== 开始制作按钮点击结束 ===")
    }
    
    /**
     * 检查会员权限
     *
     * 1. 免费模板或会员：直接开始制作
     * 2. 非会员且模板需要积分：继续制作流程
     * 3. 非会员且模板积分为0：触发"before"付费弹窗，硬卡模式下不继续制作；
     *    非审核模式下，挽留弹窗后检查是否展示激励视频
     */
    private fun checkMembershipPermission() {
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限 ===")
        
        // 检查模板是否免费，如果免费则跳过所有会员和激励视频流程，直接进入制作流程
        val isFree = templateDetail?.isFree ?: false
        // Free takes precedence over membership. A null templateDetail counts as not free and as
        // costing 0 points, so it reaches the pay pop-up.
        if (isFree) {
            LogUtils.d("TemplateDetailActivity", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }
        
        if (UserInfoManager.getInstance().isActiveMember) {
            // 会员：直接进入制作
            LogUtils.d("TemplateDetailActivity", "用户已经是会员，直接开始制作")
            proceedWithCreationFlow()
        } else {
            // 非会员，检查模板积分要求
            val templatePoints = templateDetail?.points ?: 0L
            LogUtils.d("TemplateDetailActivity", "用户不是会员，检查模板积分要求")
            // A positive point cost goes straight to creation without triggering a pay pop-up
            // here.
            if (templatePoints > 0) {
                // 模板需要积分，继续制作流程
                LogUtils.d("TemplateDetailActivity", "模板需要积分: $templatePoints，检查用户积分")
                proceedWithCreationFlow()
            } else {
                // 模板积分为0，走会员模式
                LogUtils.d("TemplateDetailActivity", "模板积分为0，走会员模式")
                
                // 检查是否为审核模式（viewType = 0），禁用激励视频
                val isAuditMode = PayPopManager.getInstance().viewType == 0
                
                // Both branches trigger the "before" pop-up with the same close handling. They
                // differ only in whether onPayPopConfigLoaded is set, so keep the two
                // onPayPopClosed blocks in sync.
                if (isAuditMode) {
                    // 审核模式：禁用激励视频，只走会员/挽留流程
                    LogUtils.d("TemplateDetailActivity", "审核模式（viewType=0），禁用激励视频，仅走会员/挽留流程")
                    // Passing null for onPayPopConfigLoaded is what keeps the rewarded video out
                    // of this path.
                    PayPopTriggerManager.triggerPayPop(
                        activity = this,
                        triggerType = "before",
                        onPayPopClosed = { payPopConfig ->
                            if (payPopConfig != null) {
                                // 检测到付费弹窗配置或挽留弹窗关闭
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                // 必须弹窗（necessarily=1）时为硬卡模式，不继续制作流程
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                // 没有弹窗配置，继续制作流程
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        },
                        needShowToast = true,
                        showDialog = true,
                        onPayPopConfigLoaded = null // 禁用激励视频：只走会员/挽留流程
                    )
                } else {
                    // 正常模式：走激励视频挽留流程
                    PayPopTriggerManager.triggerPayPop(
                        activity = this,
                        triggerType = "before",
                        onPayPopClosed = { payPopConfig ->
                            if (payPopConfig != null) {
                                // 检测到付费弹窗配置或挽留弹窗关闭
                                LogUtils.d("TemplateDetailActivity", "检测到付费弹窗配置或挽留弹窗关闭")
                                // 必须弹窗（necessarily=1）时为硬卡模式，不继续制作流程
                                if (payPopConfig.necessarily == 1) {
                                    LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                                } else {
                                    LogUtils.d("TemplateDetailActivity", "非硬卡模式，继续制作流程")
                                    proceedWithCreationFlow()
                                }
                            } else {
                                // 没有弹窗配置，继续制作流程
                                LogUtils.d("TemplateDetailActivity", "无需显示付费弹窗，继续制作流程")
                                proceedWithCreationFlow()
                            }
                        },
                        needShowToast = true,
                        showDialog = true,
                        // 挽留弹窗之后检查并展示激励视频
                        onPayPopConfigLoaded = { rewardedConfig ->
                            checkAndShowRewardedVideoAfterRetention(rewardedConfig)
                        }
                    )
                }
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 检查会员权限结束 ===")
    }
}
