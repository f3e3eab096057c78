package com.zalberio.nfghddfg.ui.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityCreationResultBinding
import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.model.PayPopGoodsVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.payment.AlipayUtil
import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.payment.WechatPayUtil
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.ui.dialog.LoadingDialog
import com.zalberio.nfghddfg.ui.dialog.MembershipPopupDialog
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSVideoSaver
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 创作结果页面
 */
class MFCCreationResultActivity : BaseActivity<ActivityCreationResultBinding>() {

    /**
     * Defaults to single-image mode until onCreate reads EXTRA_RESULT_TYPE. setupContent,
     * performSaveContent and handleShareContent all branch on it. Any value other than the three
     * RESULT_TYPE constants is displayed and saved as a single image, while sharing sends it down
     * the image path, where it resolves to an empty URL and falls back to
     * tryAlternativeImageSource.
     */
    private var resultType: Int = RESULT_TYPE_SINGLE
    /**
     * Filled from EXTRA_RESULT_ID; inside this class it is only written to the log during
     * onCreate.
     */
    private var resultId: String = ""
    private var resultTitle: String = "作品名称" // 默认标题
    /**
     * Holds image URLs, local file paths or a video location, in the order the caller supplied
     * them. Index 0 drives the single image, the first shared image and the membership popup
     * background, and findVideoUrl scans the whole list for the video. An absent extra leaves the
     * list empty, and every reader checks for that before indexing.
     */
    private var resultImages: List<String> = emptyList()
    /**
     * Read only by finishAndClearStack, which finishes straight back to the caller when this is
     * true and otherwise relaunches a template detail page.
     */
    private var fromWorkFragment: Boolean = false // 是否从作品集合页面过来的

    // 视频播放相关
    private var videoRetryCount = 0
    /**
     * Retry budget for the video error listener. videoRetryCount only ever grows, so the three
     * reloads are shared across the whole life of the page: errors one to three each schedule a
     * reload one second later, and the fourth and every later error show a message toast instead.
     */
    private val maxVideoRetries = 3

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 模板封面URL（用于图片下载分享）
    private var templateCoverUrl: String = ""
    
    // 结果上盖时间
    private var resultcoverTime: Long = 0L
    
    // 保存上一个支付商品配置（用于重试）
    private var lastPaymentGoods: PayPopGoodsVO? = null

    // 是否为积分制作的作品
    private var isPointsCreated: Boolean = false

    // 是否为观看激励视频免费制作
    private var isFreeCreated: Boolean = false
    
    // 是否为免费模板
    private var isFreeTemplate: Boolean = false

    /**
     * Used by startAlipayPayment, startWechatPayment and handleRetentionPurchase to create orders.
     * The first createOrder argument is the pay type in that call's own numbering (1 for Alipay, 0
     * for WeChat), not the PAYMENT_METHOD constants of the companion object.
     */
    private val publicRepository = PublicRepository()

    // 防抖动相关变量
    private var lastShareTime = 0L
    /**
     * Worked example: an accepted share click at 10000 ms stores lastShareTime = 10000; a click at
     * 11500 ms gives a gap of 1500, below 2000, and is rejected with a toast; a click at 12000 ms
     * passes. Only accepted clicks move lastShareTime, so rejected clicks do not extend the wait.
     */
    private val shareClickInterval = 2000L // 2秒防抖动间隔
    /**
     * Set in handleShareContent and cleared only by enableShareButton, so each share path, whether
     * it succeeds or fails, has to end in enableShareButton; otherwise every later click only gets
     * the "in progress" toast.
     */
    private var isSharing = false // 分享状态标志

    // 加载对话框
    private var currentLoadingDialog: LoadingDialog? = null

    // 会员弹窗实例
    internal var membershipDialog: MembershipPopupDialog? = null
    
    // 结果上盖弹窗配置（用于重新显示）
    private var resultCoverConfig: SzkjGoodsPayPopRespVO? = null
    
    // 系统返回键控制
    private var isBackButtonDisabled = false

    // 支付超时检测相关
    private var paymentTimeoutRunnable: Runnable? = null
    /**
     * Bound to the main looper so the timeout runnable runs on the UI thread and can open the
     * error dialog directly; startPaymentTimeoutCheck and cancelPaymentTimeoutCheck post and
     * remove through this single handler.
     */
    private val paymentTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * One minute in milliseconds; the log in startPaymentTimeoutCheck divides it by 1000 and
     * prints 60.
     */
    private val PAYMENT_TIMEOUT_DURATION = 60000L // 60秒超时（1分钟）
    /**
     * Cleared whenever a new timeout check starts and set by every payment result; the timeout
     * runnable shows its error only while this is still false at the moment it fires. It is
     * public, so payment callback objects built around this activity can set it.
     */
    var hasReceivedAnyPaymentCallback = false // 是否收到任何支付回调
    /**
     * Keeps one WeChat payment from being handled twice by the payment callback and the EventBus
     * event. It is reset to false before each WeChat or retention order; once true, SUCCESS and
     * FAILED events only log, while a CANCEL event sets it itself and still shows its dialog.
     */
    var hasReceivedPaymentCallback = false // 是否已处理过微信支付回调（防止同一次支付处理两次）
    /**
     * -1 means no direct payment has started yet; startDirectPayment stores a PAYMENT_METHOD
     * constant here and retryLastPayment refuses to retry while it is still -1. Payments started
     * through handleRetentionPurchase do not update it, so a retry after one of them repeats the
     * last direct payment, if there was one.
     */
    private var lastPaymentMethod = -1 // 保存上一次支付方式（用于重试）

    /**
     * 微信支付结果事件处理（用于确认支付结果，作为回调的补充）
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        // With sticky delivery, an event posted before this activity registered is delivered as
        // soon as onCreate registers it, and onResume also pulls the sticky event by hand.
        // Removing it right after logging means whichever of the two paths runs first consumes it
        // and the other finds nothing.
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}"
        )
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "当前状态: hasReceivedPaymentCallback=$hasReceivedPaymentCallback, hasReceivedAnyPaymentCallback=$hasReceivedAnyPaymentCallback"
        )
        
        // 移除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)
        
        // Every handled branch first marks that a result arrived and cancels the 60-second
        // timeout, so the timeout dialog cannot follow a real result. A result string other than
        // the three handled here changes no state and leaves the timeout armed.
        when (event.result) {
            "SUCCESS" -> {
                hasReceivedAnyPaymentCallback = true
                cancelPaymentTimeoutCheck()
                
                // 只有在回调未处理时才处理 EventBus 事件（回调是主要来源）
                if (!hasReceivedPaymentCallback) {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "微信支付成功（通过 EventBus 确认，回调未处理）")
                    // The activity may already be finishing when a sticky event is delivered, so
                    // the toast and the follow-up that dismisses the membership dialog run only
                    // while it is still alive; the flags and the timeout are updated either way.
                    if (!isFinishing && !isDestroyed) {
                        ToastUtil.show(this@MFCCreationResultActivity, "支付成功！")
                        // Re-enables save and share at once and dismisses the membership dialog
                        // about one second later, after a user info refresh.
                        refreshUserInfoAndCloseDialog()
                    }
                } else {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "微信支付成功（已通过回调处理）")
                }
            }
            "FAILED" -> {
                hasReceivedAnyPaymentCallback = true
                cancelPaymentTimeoutCheck()
                
                // 只有在回调未处理时才处理 EventBus 事件（回调是主要来源）
                if (!hasReceivedPaymentCallback) {
                    com.zalberio.nfghddfg.utils.LogUtils.e("CreationResultActivity", "微信支付失败（通过 EventBus 确认，回调未处理）: ${event.errorCode} - ${event.errorMessage}")
                    if (!isFinishing && !isDestroyed) {
                        showPaymentErrorDialog("微信支付失败: ${event.errorMessage}")
                    }
                } else {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "微信支付失败（已通过回调处理）")
                    // 如果回调已处理，不需要再次显示错误弹窗
                }
            }
            "CANCEL" -> {
                hasReceivedAnyPaymentCallback = true
                // Unlike SUCCESS and FAILED, CANCEL does not defer to the callback: it marks the
                // payment as handled itself and shows the cancel dialog even when the callback has
                // already reacted.
                hasReceivedPaymentCallback = true // 标记为已处理，防止后续回调再次处理
                cancelPaymentTimeoutCheck()
                com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "微信支付取消（通过 EventBus 确认）")
                if (!isFinishing && !isDestroyed) {
                    showPaymentErrorDialog("支付已取消")
                }
            }
        }
    }

    /**
     * The RESULT_TYPE values select the display, save and share paths. The EXTRA keys are what the
     * launching screen puts into the intent; onCreate reads each of them once, so a new extra
     * needs both a constant here and a read there.
     */
    companion object {
        const val RESULT_TYPE_VIDEO = 1
        const val RESULT_TYPE_MULTI = 2
        const val RESULT_TYPE_SINGLE = 3

        const val EXTRA_RESULT_TYPE = "result_type"
        const val EXTRA_RESULT_ID = "result_id"
        const val EXTRA_RESULT_TITLE = "result_title"
        const val EXTRA_RESULT_IMAGES = "result_images"
        const val EXTRA_FROM_WORK_FRAGMENT = "from_work_fragment"
        const val EXTRA_TEMPLATE_COVER_URL = "EXTRA_TEMPLATE_COVER_URL"
        const val EXTRA_RESULTCOVER_TIME = "EXTRA_RESULTCOVER_TIME"
        const val EXTRA_IS_POINTS_CREATED = "is_points_created"
        const val EXTRA_IS_FREE_CREATED = "is_free_created"
        const val EXTRA_IS_FREE_TEMPLATE = "is_free_template"

        // 支付方式常量
        const val PAYMENT_METHOD_ALIPAY = 1
        /**
         * Internal codes for the chosen payment method, stored in lastPaymentMethod and switched
         * on by startDirectPayment. They differ from the pay type sent to createOrder, where
         * WeChat is 0 and Alipay is 1, so the two numberings must not be mixed.
         */
        const val PAYMENT_METHOD_WECHAT = 2
    }

    /**
     * Inflates the layout binding; every view this class touches, from tvTitle to videoContainer,
     * is reached through the resulting binding.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationResultBinding {
        return ActivityCreationResultBinding.inflate(inflater)
    }

    override fun initView() {
        // onCreate calls this after reading the extras, so the title shown is the intent's title
        // or the fallback string, never the field's initial value.
        binding.tvTitle.text = resultTitle

        // 返回按钮 - 点击返回按钮直接回到模版详情页面
        ClickUtils.setOnClickListener(binding.ivBack) {
            // Finishes directly without consulting isBackButtonDisabled, which only onBackPressed
            // checks. The close event is tracked first with the template_id extra, or with an
            // empty id when the extra is missing.
            LogUtils.d("CreationResultActivity", "点击返回按钮，直接回到模版详情页面")
            
            // 统计结果页点击X（关闭/返回）
            val templateId = intent.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(this, "result_page_close", templateId)
            
            // 直接关闭当前页面，回到模版详情页面
            finish()
        }

        // 分享按钮
        ClickUtils.setOnClickListener(binding.btnShare) {
            // 防抖动检查
            if (isSharing) {
                // isSharing is checked before the time gap, so while a share is running every
                // click gets this toast and lastShareTime stays unchanged.
                ToastUtil.show(this, "分享操作正在进行中，请稍候...")
                return@setOnClickListener
            }

            // 检查点击间隔
            val currentTime = System.currentTimeMillis()
            // The gap is measured from the last accepted click, not from when the previous share
            // finished.
            if (currentTime - lastShareTime < shareClickInterval) {
                ToastUtil.show(this, "点击太快了，请稍候...")
                return@setOnClickListener
            }
            
            lastShareTime = currentTime
            
            // 统计点击分享
            val templateId = intent.getStringExtra("template_id") ?: ""
            // The template_id extra is read on each click rather than cached; a missing extra is
            // tracked as an empty id.
            UmengEventTracker.trackProcessClick(this, "result_page_share", templateId)
            
            // 检查viewType，viewType=0表示审核模式
            val viewType = PayPopManager.getInstance().getViewType()
            // viewType 0 is the review mode read from PayPopManager. If any of the three free
            // flags is set or review mode is on, the share happens at once; otherwise
            // PayPopTriggerManager.triggerPayPop gets the "resultsave" position and two callback
            // objects wrapping this activity, one for after the popup and one for when it closes,
            // and what follows is left to them.
            val isAuditMode = viewType == 0
            
            // 如果是积分制作、观看激励视频免费制作或免费模板，或者viewType为0（审核模式），不再弹窗，直接分享
            if (isPointsCreated || isFreeCreated || isFreeTemplate || isAuditMode) {
                if (isPointsCreated || isFreeCreated || isFreeTemplate) {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "积分制作、观看激励视频免费制作或免费模板的作品，跳过付费弹窗，直接分享")
                }
                if (isAuditMode) {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "审核模式（viewType=0），跳过付费弹窗，直接分享")
                }
                // handleShareContent takes care of the storage permission and keeps the share
                // button locked until the share ends.
                handleShareContent()
            } else {
                // 触发分享付费弹窗
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "resultsave",
                    ShareAfterPopupCallback(this),
                    true,
                    false,
                    ShareAfterCloseCallback(this)
                )
            }
        }

        // 保存按钮
        ClickUtils.setOnClickListener(binding.btnSave) {
            // 统计点击保存
            val templateId = intent.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(this, "result_page_save", templateId)
            
            // 检查viewType，viewType=0表示审核模式
            val viewType = PayPopManager.getInstance().getViewType()
            // Same gate as for sharing: review mode or any free flag saves at once, otherwise the
            // "resultsave" pay popup is triggered with the save callbacks. Save clicks have no
            // time-gap check; handleSaveContent disables the button instead.
            val isAuditMode = viewType == 0
            
            // 如果是积分制作、观看激励视频免费制作或免费模板，或者viewType为0（审核模式），不再弹窗，直接保存
            if (isPointsCreated || isFreeCreated || isFreeTemplate || isAuditMode) {
                if (isPointsCreated || isFreeCreated || isFreeTemplate) {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "积分制作、观看激励视频免费制作或免费模板的作品，跳过付费弹窗，直接保存")
                }
                if (isAuditMode) {
                    com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "审核模式（viewType=0），跳过付费弹窗，直接保存")
                }
                handleSaveContent()
            } else {
                // 触发保存付费弹窗
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "resultsave",
                    SaveAfterPopupCallback(this),
                    true,
                    false,
                    SaveAfterCloseCallback(this)
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every extra has a fallback: single image type, empty id, the default title, an empty
        // image list, false flags and a cover time of 0, so the page opens even from an intent
        // that carries none of them.
        resultType = intent.getIntExtra(EXTRA_RESULT_TYPE, RESULT_TYPE_SINGLE)
        resultId = intent.getStringExtra(EXTRA_RESULT_ID) ?: ""
        resultTitle = intent.getStringExtra(EXTRA_RESULT_TITLE) ?: "作品名称"
        resultImages = intent.getStringArrayListExtra(EXTRA_RESULT_IMAGES) ?: arrayListOf()
        fromWorkFragment = intent.getBooleanExtra(EXTRA_FROM_WORK_FRAGMENT, false)
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0L)
        isPointsCreated = intent.getBooleanExtra(EXTRA_IS_POINTS_CREATED, false)
        isFreeCreated = intent.getBooleanExtra(EXTRA_IS_FREE_CREATED, false)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)

        // 打印传递的参数
        LogUtils.d("CreationResultActivity", "=== 结果页面初始化 ===")
        LogUtils.d("CreationResultActivity", "结果类型: $resultType")
        LogUtils.d("CreationResultActivity", "结果ID: $resultId")
        LogUtils.d("CreationResultActivity", "结果标题: $resultTitle")
        LogUtils.d("CreationResultActivity", "结果图片数量: ${resultImages.size}")
        LogUtils.d("CreationResultActivity", "模板封面URL: $templateCoverUrl")
        LogUtils.d("CreationResultActivity", "结果上盖时间: $resultcoverTime")
        LogUtils.d("CreationResultActivity", "是否为积分制作: $isPointsCreated")
        LogUtils.d("CreationResultActivity", "是否为观看激励视频免费制作: $isFreeCreated")
        LogUtils.d("CreationResultActivity", "模板是否免费: $isFreeTemplate")
        LogUtils.d("CreationResultActivity", "=== 结果页面初始化结束 ===")

        // 统计进入结果页
        val templateId = intent.getStringExtra("template_id") ?: ""
        // Page-view tracking uses the template_id extra, which is not among the companion's
        // constants and is read by its literal key here, in the click handlers and in the popup
        // code.
        UmengEventTracker.trackProcessPage(this, "result_page", templateId)

        // 注册EventBus（用于接收支付结果事件）
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard avoids registering twice. Because the subscriber is sticky, a
            // pending WeChat result event is delivered to onWeChatPaymentResult on registration;
            // onDestroy unregisters.
            EventBus.getDefault().register(this)
            com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "已注册 EventBus")
        }

        // initView and setupContent both read the fields set above, so they must stay after the
        // extras are read.
        initView()
        setupContent()

        // 检查是否需要触发结果上盖付费弹窗（积分制作、观看激励视频免费制作或免费模板的作品跳过）
        if (!isPointsCreated && !isFreeCreated && !isFreeTemplate) {
            // 根据结果上盖时间设置延迟触发
            val delayMillis = if (resultcoverTime > 0) resultcoverTime * 1000 else 0L

            // The cover time is in seconds. Example: resultcoverTime = 3 gives a 3000 ms delay; 0
            // or a negative value gives 0, which still posts the check to run after onCreate
            // returns rather than inline.
            LogUtils.d("CreationResultActivity", "结果上盖弹窗时机: ${resultcoverTime}s, delayMs=$delayMillis")
            LogUtils.d("CreationResultActivity", "准备触发结果上盖弹窗")
            
            // 在触发结果上盖弹窗检查时禁用保存和分享按钮（仅非会员时禁用）
            disableSaveAndShareButtons()
            // For non-members the buttons stay disabled until something calls
            // enableSaveAndShareButtons, such as the exit dialog, the hard-card check, a
            // successful payment or onResume in review mode. Active members keep their buttons
            // because disableSaveAndShareButtons returns early for them.
            LogUtils.d("CreationResultActivity", "已禁用保存和分享按钮，等待结果上盖弹窗检查")

            // The runnable rechecks that the activity is alive, since the delay may outlast it; if
            // it is gone, the buttons are restored and no popup is triggered. Otherwise
            // PayPopTriggerManager.triggerResultCoverPopup receives an OnCreateResultPopupCallback
            // wrapping this activity.
            binding.root.postDelayed({
                if (isFinishing || isDestroyed) {
                    LogUtils.w("CreationResultActivity", "Activity已销毁，取消结果上盖弹窗触发")
                    // 如果Activity已销毁，恢复按钮状态
                    enableSaveAndShareButtons()
                    return@postDelayed
                }
                LogUtils.d("CreationResultActivity", "开始触发结果上盖弹窗检查")
                // 直接调用结果上盖触发方法，而不是通用的付费弹窗防护
                PayPopTriggerManager.triggerResultCoverPopup(this, OnCreateResultPopupCallback(this))
            }, delayMillis)
        } else {
            // 积分制作、观看激励视频免费制作或免费模板的作品，跳过结果上盖弹窗和会员流程
            if (isPointsCreated) {
                LogUtils.d("CreationResultActivity", "积分制作的作品，跳过结果上盖弹窗和会员流程")
            }
            if (isFreeCreated) {
                LogUtils.d("CreationResultActivity", "观看激励视频免费制作的作品，跳过结果上盖弹窗和会员流程")

                // 检查并清除免费制作标记（只有在累计观看激励视频次数达到3次时才清除）
                val sharedPrefs = com.zalberio.nfghddfg.utils.SharedPreferencesManager.getInstance()
                // The reward counter only counts for the day it was saved on, compared as yyyyMMdd
                // strings. Example: a saved date equal to today with count 3 clears
                // free_creation_allowed; the same count saved on an earlier day is read as 0 and
                // the flag is kept.
                val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(java.util.Date())
                val savedDate = sharedPrefs.getString("ad_free_rewarded_date", "")
                val dailyCount = if (savedDate == today) {
                    sharedPrefs.getInt("ad_free_rewarded_count", 0)
                } else {
                    0
                }
                // The threshold is inclusive: a count of exactly 3 already clears the flag, a
                // count of 2 keeps it.
                if (dailyCount >= 3) {
                    sharedPrefs.saveBoolean("free_creation_allowed", false)
                    LogUtils.d("CreationResultActivity", "累计观看激励视频次数达到3次，清除免费制作标记")
                } else {
                    LogUtils.d("CreationResultActivity", "累计观看激励视频次数未达3次（$dailyCount），保留免费制作标记")
                }
            }
            if (isFreeTemplate) {
                LogUtils.d("CreationResultActivity", "免费模板，跳过结果上盖弹窗和会员流程")
            }
        }
    }

    private fun setupContent() {
        // Unknown type values take the else branch and render as a single image.
        when (resultType) {
            RESULT_TYPE_SINGLE -> setupSingleImageContent()
            RESULT_TYPE_MULTI -> setupMultiImageContent()
            RESULT_TYPE_VIDEO -> setupVideoContent()
            else -> setupSingleImageContent()
        }
    }

    /**
     * 单图内容
     */
    private fun setupSingleImageContent() {
        // 隐藏多图Banner和视频容器
        binding.bannerGallery.visibility = View.GONE
        // The banner and the video view are hidden so that only the single image view is left
        // showing.
        binding.videoView.visibility = View.GONE

        // 显示单图容器
        binding.ivSingleImage.visibility = View.VISIBLE

        // An empty list passes an empty string to GlideUtil.load rather than skipping the call.
        val imageUrl = if (resultImages.isNotEmpty()) {
            resultImages[0]
        } else {
            ""
        }

        GlideUtil.load(this, imageUrl, binding.ivSingleImage)
    }

    /**
     * 多图内容
     */
    private fun setupMultiImageContent() {
        // 隐藏视频容器和单图容器
        binding.videoView.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        // An empty list is replaced by a one-item list holding an empty string, so the banner
        // still gets one page instead of an empty adapter.
        val imageList = if (resultImages.isNotEmpty()) {
            resultImages
        } else {
            listOf("")
        }

        // The adapter's click callback receives the URL and position and ignores both.
        val adapter = BannerStringAdapter(imageList) { imageUrl, _ ->
            // Banner点击事件
        }

        // The banner loops on its own with a gallery effect and rounded corners, and start()
        // begins the automatic paging once the adapter is set.
        binding.bannerGallery.apply {
            setAdapter(adapter)
            isAutoLoop(true)
            // 应用画廊效果
            setBannerGalleryEffect(32, 12, 0.9f)
            // 设置圆角
            setBannerRound(10f)
            start()
        }
    }

    /**
     * 视频内容
     */
    private fun setupVideoContent() {
        // 隐藏单图和多图容器
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE

        // 显示视频容器
        binding.videoContainer.visibility = View.VISIBLE

        // findVideoUrl picks the entry by extension, by the word "video" or by "opus". An empty
        // result skips playback, logs every entry through showVideoDebugInfo and then shows a
        // toast.
        val videoUrl = findVideoUrl()
        if (videoUrl.isNotEmpty()) {
            // 判断是网络视频还是本地视频
            val isNetworkVideo = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")

            if (!isNetworkVideo && !isVideoAccessible(videoUrl)) {
                return
            }

            try {
                if (isNetworkVideo) {
                    // 网络视频：使用URI方式设置
                    binding.videoView.setVideoURI(android.net.Uri.parse(videoUrl))
                } else {
                    // 本地视频：使用路径方式设置
                    binding.videoView.setVideoPath(videoUrl)
                }

                // Playback loops once prepared; the alive check keeps a finishing activity from
                // starting its player.
                binding.videoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true // 设置循环播放
                    // 确保在Activity可见状态下开始播放
                    if (!isFinishing && !isDestroyed) {
                        binding.videoView.start()
                    }
                }

                // A completion restarts the same VideoView from the beginning while the activity
                // is alive.
                binding.videoView.setOnCompletionListener {
                    // 播放完成处理
                    if (!isFinishing && !isDestroyed) {
                        it.start()
                    }
                }

                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener. Example: the first three
                // errors each re-set the same source and start it one second later; the fourth
                // only shows a toast.
                binding.videoView.setOnErrorListener { mediaPlayer, what, extra ->
                    videoRetryCount++

                    if (videoRetryCount <= maxVideoRetries) {
                        // The retry rebuilds the source the same way as the first attempt, as a
                        // URI for network and a path for local files, and exceptions during the
                        // retry are dropped without a toast.
                        binding.videoView.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                try {
                                    if (isNetworkVideo) {
                                        binding.videoView.setVideoURI(android.net.Uri.parse(videoUrl))
                                    } else {
                                        binding.videoView.setVideoPath(videoUrl)
                                    }
                                    binding.videoView.start()
                                } catch (e: Exception) {
                                    // 忽略异常
                                }
                            }
                        }, 1000)
                    } else {
                        // The what code from the player picks the toast text; any code not listed
                        // here gets the generic retry message.
                        val errorMessage = when (what) {
                            -1004 -> "视频文件读取失败，请检查网络连接"
                            -1007 -> "视频文件格式错误"
                            -1010 -> "不支持的视频格式"
                            100 -> "视频服务器连接失败，请检查网络"
                            else -> "视频播放失败，请稍后重试"
                        }
                        ToastUtil.show(this, errorMessage)
                    }
                    true
                }

                // 确保在Activity可见状态下开始播放
                if (!isFinishing && !isDestroyed) {
                    // VideoView accepts start() before it is prepared and begins playing once
                    // preparation ends, so this call and the prepared listener's start aim at the
                    // same state.
                    binding.videoView.start()
                }
            } catch (e: Exception) {
                // Exceptions while setting the source or listeners, such as a malformed URI, end
                // here, and the exception text is shown to the user.
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            // 显示调试信息
            showVideoDebugInfo()
            ToastUtil.show(this, "视频文件不可用")
        }
    }

    /**
     * 显示视频调试信息
     */
    private fun showVideoDebugInfo() {
        // Logging only; it changes no state. The first matching branch wins, so order decides the
        // label: "x/video/a.jpg" is labelled as possibly video because the "video" check comes
        // before .jpg, and "a.mp4.png" is labelled MP4.
        resultImages.forEachIndexed { index, url ->
            LogUtils.d("CreationResultActivity", "图片[$index]: $url")

            // 检查每个URL的类型
            when {
                url.contains(".mp4", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 检测到MP4视频"
                )

                url.contains(".webm", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 检测到WebM视频"
                )

                url.contains(".avi", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 检测到AVI视频"
                )

                url.contains(".mov", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 检测到MOV视频"
                )

                url.contains(".mkv", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 检测到MKV视频"
                )

                url.contains("video", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 可能包含视频"
                )

                url.contains("mp4", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity",
                    "  -> 可能包含MP4"
                )

                url.contains(".jpg", ignoreCase = true) || url.contains(
                    ".jpeg",
                    ignoreCase = true
                ) -> LogUtils.d(
                    "CreationResultActivity", "  -> 检测到JPEG图片"
                )

                url.contains(".png", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity", "  -> 检测到PNG图片"
                )

                url.contains(".gif", ignoreCase = true) -> LogUtils.d(
                    "CreationResultActivity", "  -> 检测到GIF图片"
                )

                else -> LogUtils.d("CreationResultActivity", "  -> 未知文件类型")
            }
        }
        LogUtils.d("CreationResultActivity", "=== 视频调试信息结束 ===")
    }

    /**
     * 检查本地视频文件是否存在
     */
    private fun isVideoAccessible(videoUrl: String): Boolean {
        // 视频文件存在本地，检查本地文件是否存在
        try {
            // Checks only that the file exists, not that it can be read. A SecurityException or
            // any other failure while checking is logged and counts as missing.
            val file = java.io.File(videoUrl)
            val exists = file.exists()
            LogUtils.d(
                "CreationResultActivity",
                "本地视频文件检查: $videoUrl, 存在: $exists"
            )
            return exists
        } catch (e: Exception) {
            LogUtils.e(
                "CreationResultActivity",
                "本地视频文件检查失败: $videoUrl, 错误: ${e.message}"
            )
            return false
        }
    }

    /**
     * 查找视频URL - 支持多种视频格式
     */
    private fun findVideoUrl(): String {
        // 优先查找真正的视频文件（排除图片格式）
        LogUtils.d("CreationResultActivity", "开始查找视频文件，图片列表: $resultImages")

        // 查找常见的视频格式
        val videoExtensions =
            listOf(
                ".mp4", ".webm", ".avi",
                ".mov", ".mkv"
            )
        // Three passes in priority order. First, an entry ending in a video extension: for
        // ["a.jpg", "clip.MP4"] this returns "clip.MP4" because the comparison is lowercased. A
        // URL with a query, like "x.mp4?t=1", fails endsWith and falls to the later passes.
        for (url in resultImages) {
            val lowerUrl = url.lowercase()
            if (videoExtensions.any { lowerUrl.endsWith(it) }) {
                LogUtils.d("CreationResultActivity", "找到视频文件: $url")
                return url
            }
        }

        // 查找包含video关键字但不是图片格式的URL
        for (url in resultImages) {
            if (url.contains("video", ignoreCase = true)) {
                // 排除图片格式
                val isImage =
                    listOf(".jpg", ".jpeg", ".png", ".gif", ".webp").any {
                        url.lowercase().endsWith(it)
                    }
                if (!isImage) {
                    LogUtils.d("CreationResultActivity", "找到可能的视频文件: $url")
                    return url
                }
            }
        }

        // 查找opus格式（音频文件）
        for (url in resultImages) {
            // Third pass: the first entry containing "opus" anywhere is returned. With no match in
            // all three passes the result is an empty string, which every caller checks before
            // using it.
            if (url.contains("opus", ignoreCase = true)) {
                LogUtils.d("CreationResultActivity", "找到opus视频文件: $url")
                return url
            }
        }

        LogUtils.w("CreationResultActivity", "未找到视频文件")
        return ""
    }

    /**
     * 处理保存内容
     */
    internal fun handleSaveContent() {
        // 禁用保存按钮，防止重复点击
        binding.btnSave.isEnabled = false
        // The save button is disabled before the permission check, and every exit, granted or
        // refused, success or failure, ends in enableSaveButton; saveSingleImage,
        // saveMultipleImages and saveVideo each call it when they finish.
        binding.btnSave.alpha = 0.5f

        // 检查权限
        val hasPermission = permissionManager.hasStoragePermission(this)
        LogUtils.d("CreationResultActivity", "保存权限检查结果: $hasPermission")

        if (hasPermission) {
            LogUtils.d("CreationResultActivity", "权限检查通过，开始保存内容")
            performSaveContent()
        } else {
            LogUtils.w("CreationResultActivity", "权限检查失败，请求存储权限")
            // The request is asynchronous: performSaveContent runs only if every requested
            // permission was granted, and a partial grant or a denial re-enables the button
            // without saving.
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d("CreationResultActivity", "存储权限获取成功，开始保存内容")
                        performSaveContent()
                    } else {
                        com.zalberio.nfghddfg.utils.LogUtils.w("CreationResultActivity", "部分权限获取失败")
                        ToastUtil.show(
                            this@MFCCreationResultActivity,
                            "需要存储权限才能保存文件"
                        )
                        // 重新启用保存按钮
                        enableSaveButton()
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    com.zalberio.nfghddfg.utils.LogUtils.w(
                        "CreationResultActivity",
                        "存储权限请求被拒绝: doNotAskAgain=$doNotAskAgain"
                    )
                    // doNotAskAgain only changes the wording, pointing the user to the system
                    // settings.
                    if (doNotAskAgain) {
                        ToastUtil.show(
                            this@MFCCreationResultActivity,
                            "需要存储权限才能保存文件，请在设置中开启"
                        )
                    } else {
                        ToastUtil.show(this@MFCCreationResultActivity, "需要存储权限才能保存文件")
                    }
                    // 重新启用保存按钮
                    enableSaveButton()
                }
            })
        }
    }

    /**
     * 启用保存按钮
     */
    internal fun enableSaveButton() {
        // Its internal visibility lets other classes in the same module re-enable the button.
        binding.btnSave.isEnabled = true
        binding.btnSave.alpha = 1.0f
    }

    /**
     * 执行保存内容操作
     */
    private fun performSaveContent() {
        // Mirrors setupContent: the same type decides how the result is written to the gallery,
        // with unknown types saved as a single image.
        when (resultType) {
            RESULT_TYPE_SINGLE -> saveSingleImage()
            RESULT_TYPE_MULTI -> saveMultipleImages()
            RESULT_TYPE_VIDEO -> saveVideo()
            else -> saveSingleImage()
        }
    }

    /**
     * 保存单张图片
     */
    private fun saveSingleImage() {
        // Guards the resultImages[0] access below; the button is re-enabled because
        // handleSaveContent disabled it.
        if (resultImages.isEmpty()) {
            ToastUtil.show(this, "没有可保存的图片")
            enableSaveButton()
            return
        }

        val imageUrl = resultImages[0]
        LogUtils.d("CreationResultActivity", "开始保存单张图片: $imageUrl")

        // 开始保存图片
        ToastUtil.show(this, "正在保存图片...")

        // Glide delivers both callbacks on the main thread, so the bitmap is encoded and written
        // from the UI thread and the button can be touched directly. Network URLs and local paths
        // both load through Glide.
        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The name carries the current time in milliseconds so repeated saves do not
                    // collide; the gallery entry is a JPEG.
                    val fileName = "HyShow_${System.currentTimeMillis()}.jpg"
                    val success = saveBitmapToGallery(resource, fileName)

                    if (success) {
                        ToastUtil.show(this@MFCCreationResultActivity, "图片已保存到相册")
                    } else {
                        ToastUtil.show(this@MFCCreationResultActivity, "图片保存失败")
                    }
                    enableSaveButton()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // 图片加载失败
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "图片加载失败"
                    )
                    ToastUtil.show(this@MFCCreationResultActivity, "图片加载失败")
                    enableSaveButton()
                }
            })
    }

    /**
     * 保存多张图片
     */
    private fun saveMultipleImages() {
        if (resultImages.isEmpty()) {
            ToastUtil.show(this, "没有可保存的图片")
            enableSaveButton()
            return
        }

        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "开始保存多张图片，数量: ${resultImages.size}"
        )
        ToastUtil.show(this, "正在保存${resultImages.size}张图片...")

        // The counters are plain local variables because every callback runs on the main thread.
        // Example with 3 images where the first fails to load and the other two save:
        // completedCount reaches 3 in onResourceReady with successCount 2, so the "some failed to
        // save" toast appears; if the failure is the last callback, the "some failed to load"
        // toast appears instead.
        var successCount = 0
        val totalCount = resultImages.size
        var completedCount = 0

        resultImages.forEachIndexed { index, imageUrl ->
            Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The 1-based index is added to the name because several images can finish
                        // within the same millisecond.
                        val fileName =
                            "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"
                        val success = saveBitmapToGallery(resource, fileName)
                        if (success) {
                            successCount++
                        }

                        if (++completedCount == totalCount) {
                            if (successCount == totalCount) {
                                ToastUtil.show(
                                    this@MFCCreationResultActivity,
                                    "所有图片已保存到相册"
                                )
                            } else {
                                ToastUtil.show(
                                    this@MFCCreationResultActivity,
                                    "部分图片保存失败"
                                )
                            }
                            enableSaveButton()
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        com.zalberio.nfghddfg.utils.LogUtils.e(
                            "CreationResultActivity",
                            "第${index + 1}张图片加载失败"
                        )

                        // Load failures count toward completion but never toward success;
                        // whichever callback comes last decides which summary toast is shown and
                        // re-enables the button.
                        if (++completedCount == totalCount) {
                            ToastUtil.show(
                                this@MFCCreationResultActivity,
                                "部分图片加载失败"
                            )
                            enableSaveButton()
                        }
                    }
                })
        }
    }

    /**
     * 保存视频
     */
    private fun saveVideo() {
        // findVideoUrl is run again here instead of reusing what setupVideoContent found; an empty
        // result ends the save before any thread starts.
        val videoUrl = findVideoUrl()
        if (videoUrl.isEmpty()) {
            ToastUtil.show(this, "没有可保存的视频")
            enableSaveButton()
            return
        }

        LogUtils.d("CreationResultActivity", "开始保存视频: $videoUrl")

        // 开始保存视频
        ToastUtil.show(this, "正在保存视频...")

        // 在后台线程下载和保存视频
        Thread {
            // downloadAndSaveVideo does blocking network and file work, so it runs on a new thread
            // and only the toast and the button update are posted back with runOnUiThread.
            try {
                val fileName = "HyShow_${System.currentTimeMillis()}.mp4"
                val success = downloadAndSaveVideo(videoUrl, fileName)

                runOnUiThread {
                    if (success) {
                        ToastUtil.show(this@MFCCreationResultActivity, "视频已保存到相册")
                    } else {
                        ToastUtil.show(this@MFCCreationResultActivity, "视频保存失败")
                    }
                    enableSaveButton()
                }
            } catch (e: Exception) {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "保存视频失败: ${e.message}"
                )
                runOnUiThread {
                    ToastUtil.show(this@MFCCreationResultActivity, "视频保存失败: ${e.message}")
                    enableSaveButton()
                }
            }
        }.start()
    }

    /**
     * 保存Bitmap到相册 - 使用MediaStore API
     */
    internal fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        // Order matters: the isMIUI() check runs first and the isOPPODevice() check second, both
        // delegating to OPPOCompatibilityUtils.saveImageEnhanced and logging a diagnostic report
        // when it fails; only other devices reach the MediaStore path below. The result is true
        // only when the image was stored, and any exception ends in false after a diagnostic log.
        return try {
            // MIUI系统特殊处理 - 优先使用增强的图片保存方法
            if (com.zalberio.nfghddfg.utils.SystemDetectionUtils.isMIUI()) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "检测到MIUI系统，使用增强图片保存方法"
                )
                val success = OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
                if (!success) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "MIUI增强图片保存失败，开始诊断..."
                    )
                    val diagnostic = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "通用媒体保存诊断报告:\n$diagnostic"
                    )
                }
                return success
            }

            // OPPO设备特殊处理 - 优先使用增强的图片保存方法
            if (com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.isOPPODevice()) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "检测到OPPO设备，使用增强图片保存方法"
                )
                val success =
                    com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.saveImageEnhanced(
                        this,
                        bitmap,
                        fileName
                    )
                if (!success) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO增强图片保存失败，开始诊断..."
                    )
                    val diagnostic =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.diagnoseMediaSave(
                            this
                        )
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "通用媒体保存诊断报告:\n$diagnostic"
                    )
                }
                return success
            }

            // 标准保存方法
            // 创建ContentValues
            val contentValues = android.content.ContentValues().apply {
                // On Android 10 and later the entry goes into a subfolder of Pictures and is
                // marked IS_PENDING = 1, which hides it from other apps until the flag is cleared
                // after the write; on older versions neither column is set and the system picks
                // the location.
                put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                // Android 10+ 需要设置IS_PENDING标志
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(
                        android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_PICTURES + "/HyShow"
                    )
                    put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
                }
            }

            // 插入到MediaStore
            val uri = contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            // A null URI from insert means no row was created, so nothing needs deleting and false
            // is returned.
            uri?.let { it ->
                com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "URI创建成功: $it")
                val outputStream = contentResolver.openOutputStream(it)
                // use closes the stream whether compress succeeds or throws.
                outputStream?.use { stream ->
                    val success = bitmap.compress(
                        android.graphics.Bitmap.CompressFormat.JPEG,
                        100,
                        stream
                    )
                    // JPEG at quality 100. On success the pending flag is cleared through an
                    // update so the image appears in the gallery; on failure the half-created row
                    // is deleted so no empty entry is left, and a failure of that delete is only
                    // logged.
                    if (success) {
                        // 清除IS_PENDING标志
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            contentValues.clear()
                            contentValues.put(
                                android.provider.MediaStore.Images.Media.IS_PENDING,
                                0
                            )
                            contentResolver.update(it, contentValues, null, null)
                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "图片已发布"
                            )
                        }
                        com.zalberio.nfghddfg.utils.LogUtils.d(
                            "CreationResultActivity",
                            "图片保存成功: $fileName"
                        )
                        true
                    } else {
                        com.zalberio.nfghddfg.utils.LogUtils.e(
                            "CreationResultActivity",
                            "图片压缩失败"
                        )
                        // 删除失败的URI
                        try {
                            contentResolver.delete(it, null, null)
                        } catch (e: Exception) {
                            com.zalberio.nfghddfg.utils.LogUtils.w(
                                "CreationResultActivity",
                                "删除失败的URI时出错: ${e.message}"
                            )
                        }
                        false
                    }
                } ?: run {
                    // A null stream from openOutputStream also leaves an inserted row, which is
                    // deleted the same way before returning false.
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "无法打开输出流，可能是权限问题"
                    )
                    // 删除失败的URI
                    try {
                        contentResolver.delete(it, null, null)
                    } catch (e: Exception) {
                        com.zalberio.nfghddfg.utils.LogUtils.w(
                            "CreationResultActivity",
                            "删除失败的URI时出错: ${e.message}"
                        )
                    }
                    false
                }
            } ?: run {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "无法创建URI，可能是权限问题"
                )
                false
            }
        } catch (e: Exception) {
            // Any exception from the three paths lands here, including one thrown by the vendor
            // helpers, and false is returned after the diagnostic report.
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "保存图片失败: ${e.message}"
            )
            e.printStackTrace()

            // 保存失败诊断
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "图片保存失败，开始诊断..."
            )
            val diagnostic = OPPOCompatibilityUtils.diagnoseMediaSave(this)
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "通用媒体保存诊断报告:\n$diagnostic"
            )

            false
        }
    }

    /**
     * 下载并保存视频
     */
    private fun downloadAndSaveVideo(videoUrl: String, fileName: String): Boolean {
        // Runs on the worker thread started by saveVideo or handleVideoShare and returns whether
        // the video was saved. Devices that isOPPODevice() reports take the saveVideoEnhanced path
        // and never reach the connection code below; any exception anywhere returns false.
        return try {
            if (videoUrl.isEmpty()) {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "视频URL为空"
                )
                return false
            }

            // OPPO设备特殊处理
            if (com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.isOPPODevice()) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "检测到OPPO设备，使用增强保存方法"
                )
                val success = OPPOCompatibilityUtils.saveVideoEnhanced(this, videoUrl, fileName)
                if (!success) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO增强保存失败，开始诊断..."
                    )
                    val diagnostic =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.diagnoseMediaSave(
                            this
                        )
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "通用媒体保存诊断报告:\n$diagnostic"
                    )

                    // 测试下载能力
                    val downloadTest =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.testVideoDownload(
                            this,
                            videoUrl
                        )
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO下载测试:\n$downloadTest"
                    )
                }
                return success
            }

            // 标准保存方法
            // 创建URL连接 - 用于下载视频文件
            val urlObj = if (videoUrl.startsWith("/")) java.io.File(videoUrl).toURI().toURL() else java.net.URL(videoUrl)
            val conn = urlObj.openConnection()
            // Both limits are 30 seconds, one for opening the connection and one for each read.
            conn.connectTimeout = 30000 // 设置连接超时30秒
            conn.readTimeout = 30000 // 设置读取超时30秒

            // 设置请求头，模拟浏览器访问
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"
            )
            // The headers accept any content type and ask for no compression, so the bytes read
            // are the file as the server stores it.
            conn.setRequestProperty("Accept", "*/*") // 接受所有类型文件
            conn.setRequestProperty("Accept-Encoding", "identity") // 不压缩，保持原始文件
            conn.setRequestProperty("Connection", "keep-alive") // 保持连接活跃

            // 尝试连接并检查响应状态
            try {
                // Only HTTP connections get a status check, and only 200 passes: a 404 or a 206
                // returns false after disconnecting. A file: connection skips the check.
                // Connection errors are logged here and return false without the vendor
                // diagnostics.
                conn.connect() // 建立HTTP连接
                // 如果是HTTP连接，检查响应码
                if (conn is java.net.HttpURLConnection) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "Response Code: ${conn.responseCode}"
                    )
                    if (conn.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                        com.zalberio.nfghddfg.utils.LogUtils.e(
                            "CreationResultActivity",
                            "HTTP响应码异常: ${conn.responseCode}"
                        )
                        conn.disconnect()
                        return false
                    }
                }
            } catch (e: Exception) {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "连接建立失败: ${e.message}"
                )
                (conn as? java.net.HttpURLConnection)?.disconnect()
                return false
            }

            // 使用HarmonyOS兼容的视频保存方法
            val success = HarmonyOSVideoSaver.saveVideo(this, videoUrl, fileName, conn)

            // The already connected URLConnection is handed to HarmonyOSVideoSaver.saveVideo
            // together with the file name, and its boolean result becomes this method's result. On
            // failure, devices that isOPPODevice() reports additionally log a diagnosis, a save
            // test and a download test.
            if (success) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "视频保存成功"
                )
            } else {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "视频保存失败"
                )

                // OPPO设备诊断和测试
                if (com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.isOPPODevice()) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO设备视频保存失败，开始诊断..."
                    )

                    // 媒体保存诊断
                    val diagnostic =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.diagnoseMediaSave(
                            this
                        )
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "通用媒体保存诊断报告:\n$diagnostic"
                    )

                    // 视频保存测试
                    val saveTest =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.testVideoSave(this)
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO测试结果:\n$saveTest"
                    )

                    // 下载能力测试
                    val downloadTest =
                        com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.testVideoDownload(
                            this,
                            videoUrl
                        )
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "OPPO下载测试:\n$downloadTest"
                    )
                }
            }

            success
        } catch (e: Exception) {
            // The exception path prints the stack trace and, on the same devices, logs the
            // diagnosis and the download test before returning false.
            e.printStackTrace()
            // OPPO设备出错时进行诊断和下载测试
            if (com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.isOPPODevice()) {
                val diagnostic =
                    com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.diagnoseMediaSave(
                        this
                    )
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "通用媒体保存诊断报告:\n$diagnostic"
                )

                val downloadTest =
                    com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils.testVideoDownload(
                        this,
                        videoUrl
                    )
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "OPPO下载测试:\n$downloadTest"
                )
            }
            false
        }
    }

    /**
     * 处理分享内容
     */
    internal fun handleShareContent() {
        // 禁用分享按钮，防止重复点击
        isSharing = true
        // Marks the share as running and dims the button before the permission check. Each path
        // below ends in enableShareButton, either right after the chooser opens or on failure, and
        // that call clears isSharing again.
        binding.btnShare.isEnabled = false
        binding.btnShare.alpha = 0.5f

        com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "=== 开始处理分享内容 ===")
        com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "结果类型: $resultType")
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "结果图片数量: ${resultImages.size}"
        )
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "结果图片列表: $resultImages"
        )
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "模板封面URL: $templateCoverUrl"
        )

        // 检查权限
        val hasPermission = permissionManager.hasStoragePermission(this)
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "分享权限检查结果: $hasPermission"
        )

        if (hasPermission) {
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "权限检查通过，继续分享流程"
            )
            // Video results are first saved to the device and shared as a file; every other type
            // goes through the image path.
            if (resultType == RESULT_TYPE_VIDEO) {
                // 视频分享：直接分享本地视频文件
                handleVideoShare()
            } else {
                // 图片分享
                handleImageShare()
            }
        } else {
            com.zalberio.nfghddfg.utils.LogUtils.w(
                "CreationResultActivity",
                "权限检查失败，请求存储权限"
            )
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "存储权限请求成功，继续分享流程"
                    )
                    if (resultType == RESULT_TYPE_VIDEO) {
                        // 视频分享：直接分享本地视频文件
                        handleVideoShare()
                    } else {
                        // 图片分享
                        handleImageShare()
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    com.zalberio.nfghddfg.utils.LogUtils.w(
                        "CreationResultActivity",
                        "存储权限请求被拒绝: doNotAskAgain=$doNotAskAgain"
                    )
                    if (doNotAskAgain) {
                        ToastUtil.show(
                            this@MFCCreationResultActivity,
                            "需要存储权限才能分享，请在设置中开启"
                        )
                    } else {
                        ToastUtil.show(this@MFCCreationResultActivity, "需要存储权限才能分享")
                    }
                    // 重新启用分享按钮
                    enableShareButton()
                }
            })
        }
    }

    /**
     * 处理视频分享
     */
    private fun handleVideoShare() {
        // 获取视频URL
        val videoUrl = findVideoUrl()
        // The video is located the same way as for saving; an empty result releases the share
        // button at once.
        if (videoUrl.isEmpty()) {
            LogUtils.e("CreationResultActivity", "没有可分享的视频")
            ToastUtil.show(this, "没有可分享的视频")
            enableShareButton()
            return
        }

        LogUtils.d("CreationResultActivity", "开始处理视频分享，视频URL: $videoUrl")

        // 显示loading提示
        showShareLoading(true)

        // 禁用返回键，防止用户退出
        disableBackButton()

        // 先保存视频到相册，然后分享本地视频文件
        Thread {
            try {
                // The name gets its own prefix and timestamp, and shareLocalVideoFile later looks
                // for exactly this name in the public Movies directory, so the share works only
                // when the saver wrote the file there under this name.
                val fileName = "HyShow_Share_${System.currentTimeMillis()}.mp4"
                val success = downloadAndSaveVideo(videoUrl, fileName)

                // On success the loading dialog is hidden before the chooser opens, and the back
                // button stays disabled until shareLocalVideoFile re-enables it; on failure both
                // the back and the share buttons are released here.
                runOnUiThread {
                    if (success) {
                        LogUtils.d("CreationResultActivity", "视频保存成功，开始分享本地视频文件")
                        // 隐藏loading
                        showShareLoading(false)
                        // 分享本地保存的视频文件
                        shareLocalVideoFile(fileName)
                    } else {
                        LogUtils.e("CreationResultActivity", "视频保存失败")
                        // 隐藏loading
                        showShareLoading(false)
                        // 启用返回键
                        enableBackButton()
                        ToastUtil.show(this@MFCCreationResultActivity, "视频保存失败，无法分享")
                        enableShareButton()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "保存视频失败: ${e.message}")
                runOnUiThread {
                    // 隐藏loading
                    showShareLoading(false)
                    // 启用返回键
                    enableBackButton()
                    ToastUtil.show(this@MFCCreationResultActivity, "视频保存失败: ${e.message}")
                    enableShareButton()
                }
            }
        }.start()
    }

    /**
     * 处理图片分享
     */
    private fun handleImageShare() {
        // Only the single and multi types pick a URL, and both take the first entry; other types
        // and an empty list give an empty string and fall through to tryAlternativeImageSource.
        val imageUrl = when (resultType) {
            RESULT_TYPE_MULTI -> if (resultImages.isNotEmpty()) resultImages[0] else ""
            RESULT_TYPE_SINGLE -> if (resultImages.isNotEmpty()) resultImages[0] else ""
            else -> ""
        }

        com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "选择的图片URL: $imageUrl")
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "图片类型: ${if (imageUrl.startsWith("/")) "本地文件" else "网络图片"}"
        )

        if (imageUrl.isNotEmpty()) {
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "准备分享图片: $imageUrl"
            )
            // 检查是否为本地路径
            if (imageUrl.startsWith("/")) {
                // 作品集合页面的图片，直接使用本地路径
                val file = File(imageUrl)
                // A path starting with "/" is shared straight from disk when the file exists; any
                // other string is downloaded through Glide and written to the cache first.
                if (file.exists()) {
                    shareImageFile(file)
                } else {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "本地文件不存在: $imageUrl"
                    )
                    ToastUtil.show(this@MFCCreationResultActivity, "图片文件不存在")
                    enableShareButton()
                }
            } else {
                // 从制作流程来的图片，需要下载
                downloadAndShareImage(imageUrl)
            }
        } else {
            com.zalberio.nfghddfg.utils.LogUtils.w(
                "CreationResultActivity",
                "没有可分享的图片，尝试其他策略"
            )
            // 尝试使用其他方式获取图片
            tryAlternativeImageSource()
        }
    }

    /**
     * 尝试使用其他方式获取图片
     */
    private fun tryAlternativeImageSource() {
        // 策略1: 尝试使用模板封面图
        if (templateCoverUrl.isNotEmpty()) {
            // Tried in order: the template cover URL, then the first non-empty entry of
            // resultImages. Example: with an empty cover and resultImages ["", "b.jpg"], "b.jpg"
            // is shared. When both fail, the share button is released with a toast.
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "使用模板封面图作为备选: $templateCoverUrl"
            )
            downloadAndShareImage(templateCoverUrl)
            return
        }

        // 策略2: 尝试使用结果图片列表中的任何图片
        if (resultImages.isNotEmpty()) {
            val anyImage = resultImages.firstOrNull { it.isNotEmpty() }
            if (anyImage != null && anyImage.isNotEmpty()) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "使用结果图片列表中的图片: $anyImage"
                )
                downloadAndShareImage(anyImage)
                return
            }
        }

        // 所有策略都失败
        com.zalberio.nfghddfg.utils.LogUtils.e("CreationResultActivity", "所有图片获取策略都失败")
        ToastUtil.show(this@MFCCreationResultActivity, "无法获取可分享的图片")
        enableShareButton()
    }

    /**
     * 获取视频的第一帧
     */
    private fun getVideoFirstFrame(): String {
        // Looks up the video the same way as the other video paths and returns the saved frame's
        // absolute path, or an empty string when there is no video or no frame.
        val videoUrl = findVideoUrl()
        if (videoUrl.isNotEmpty()) {
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "找到视频文件，尝试获取第一帧: $videoUrl"
            )
            return extractVideoFirstFrame(videoUrl)
        }
        return ""
    }

    /**
     * 提取视频第一帧
     */
    private fun extractVideoFirstFrame(videoPath: String): String {
        return try {
            // MediaMetadataRetriever reads the given path directly, and frameAtTime may be null.
            // The retriever is released before the frame is written; a null frame, a failed write
            // or an exception release the share button and return an empty string.
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoPath)

            // 获取视频帧
            val frameBitmap = retriever.frameAtTime

            retriever.release()

            if (frameBitmap != null) {
                // 保存帧为图片文件
                val frameFile = saveBitmapToFile(frameBitmap)
                if (frameFile != null) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "成功提取视频第一帧: ${frameFile.absolutePath}"
                    )
                    return frameFile.absolutePath
                }
            }

            com.zalberio.nfghddfg.utils.LogUtils.w(
                "CreationResultActivity",
                "无法提取视频第一帧"
            )
            enableShareButton()
            ""
        } catch (e: Exception) {
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "提取视频第一帧失败: ${e.message}"
            )
            enableShareButton()
            ""
        }
    }

    /**
     * 下载图片并分享
     */
    private fun downloadAndShareImage(imageUrl: String) {
        // Glide loads the URL with a 30-second timeout; the loaded bitmap is written to the cache
        // and shared, and every failure, whether of the load, the write or an exception, releases
        // the share button.
        ToastUtil.show(this@MFCCreationResultActivity, "正在准备分享...")

        Glide.with(this@MFCCreationResultActivity)
            .asBitmap()
            .load(imageUrl)
            .timeout(30000) // 设置30秒超时
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    try {
                        // 将Bitmap保存到本地文件
                        val imageFile = saveBitmapToFile(resource)
                        if (imageFile != null) {
                            shareImageFile(imageFile)
                        } else {
                            ToastUtil.show(this@MFCCreationResultActivity, "图片保存失败")
                            enableShareButton()
                        }
                    } catch (e: Exception) {
                        com.zalberio.nfghddfg.utils.LogUtils.e(
                            "CreationResultActivity",
                            "处理图片失败: ${e.message}"
                        )
                        ToastUtil.show(this@MFCCreationResultActivity, "图片处理失败")
                        enableShareButton()
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "图片下载失败: $imageUrl"
                    )
                    ToastUtil.show(this@MFCCreationResultActivity, "图片下载失败，请检查网络连接")
                    // 重新启用分享按钮
                    enableShareButton()
                }
            })
    }

    /**
     * 将Bitmap保存到本地文件
     */
    private fun saveBitmapToFile(bitmap: Bitmap): File? {
        // The file goes to the app's cache directory under a name with second resolution, so two
        // shares in the same second produce the same name and the later write replaces the earlier
        // file. Any exception gives null, which the callers treat as a failed save.
        return try {
            // 生成文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "share_image_$timeStamp.jpg"
            val file = File(cacheDir, fileName)

            // 保存图片
            val outputStream = FileOutputStream(file)
            // JPEG quality 90 here, against 100 for the gallery copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            outputStream.flush()
            outputStream.close()

            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "图片保存成功: ${file.absolutePath}"
            )
            file
        } catch (e: Exception) {
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "保存图片失败: ${e.message}"
            )
            null
        }
    }

    /**
     * 分享图片文件
     */
    private fun shareImageFile(imageFile: File) {
        try {
            // FileProvider.getUriForFile needs a provider declared under the authority packageName
            // + ".fileprovider" whose paths cover the file's directory; otherwise it throws
            // IllegalArgumentException, which the catch below turns into a toast.
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI.
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "image/*"
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.app_name) + " - 使用HyShow制作"
                )
                putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        this@MFCCreationResultActivity,
                        "${packageName}.fileprovider",
                        imageFile
                    )
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The share button is released as soon as the chooser is launched, not when the chosen
            // app finishes, so another share can start while the first is still open.
            startActivity(Intent.createChooser(shareIntent, "分享到"))
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "分享Intent创建成功，分享流程完成"
            )
            // 分享完成后重新启用按钮
            enableShareButton()
        } catch (e: Exception) {
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "创建分享Intent失败: ${e.message}"
            )
            ToastUtil.show(this@MFCCreationResultActivity, "分享失败: ${e.message}")
            enableShareButton()
        }
    }

    /**
     * 分享本地视频文件
     */
    private fun shareLocalVideoFile(fileName: String) {
        try {
            // 获取保存的视频文件路径
            val videoFile = getSavedVideoFile(fileName)
            // The file must exist under the given name in the public Movies directory. Either
            // outcome, and any exception, re-enables both the share button and the back button
            // that handleVideoShare disabled.
            if (videoFile != null && videoFile.exists()) {
                LogUtils.d("CreationResultActivity", "开始分享本地视频文件: ${videoFile.absolutePath}")

                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "video/*"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.app_name) + " - 使用HyShow制作的视频"
                    )
                    putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@MFCCreationResultActivity,
                            "${packageName}.fileprovider",
                            videoFile
                        )
                    )
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                startActivity(Intent.createChooser(shareIntent, "分享视频到"))
                LogUtils.d("CreationResultActivity", "视频分享Intent创建成功，分享流程完成")
                // 分享完成后重新启用按钮和返回键
                enableShareButton()
                enableBackButton()
            } else {
                LogUtils.e("CreationResultActivity", "本地视频文件不存在: $fileName")
                ToastUtil.show(
                    this@MFCCreationResultActivity,
                    "视频文件不存在，无法分享"
                )
                enableShareButton()
                enableBackButton()
            }
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "创建视频分享Intent失败: ${e.message}")
            ToastUtil.show(this@MFCCreationResultActivity, "视频分享失败: ${e.message}")
            enableShareButton()
            enableBackButton()
        }
    }

    /**
     * 获取保存的视频文件
     */
    private fun getSavedVideoFile(fileName: String): File? {
        // Looks only in the shared Movies directory and returns null, not an exception, when the
        // file is missing or the lookup fails.
        return try {
            // 从公共Movies目录获取文件
            val moviesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            val videoFile = File(moviesDir, fileName)

            if (videoFile.exists()) {
                LogUtils.d("CreationResultActivity", "找到保存的视频文件: ${videoFile.absolutePath}")
                videoFile
            } else {
                LogUtils.w("CreationResultActivity", "视频文件不存在: ${videoFile.absolutePath}")
                null
            }
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "获取保存的视频文件失败: ${e.message}")
            null
        }
    }


    /**
     * 显示分享loading
     */
    private fun showShareLoading(show: Boolean) {
        // Posting through runOnUiThread lets it be called from any thread; on the main thread the
        // block runs at once.
        runOnUiThread {
            if (show) {
                // 显示loading对话框
                showLoadingDialog("正在准备视频分享...")
            } else {
                // 隐藏loading对话框
                hideLoadingDialog()
            }
        }
    }

    /**
     * 显示loading对话框
     */
    private fun showLoadingDialog(message: String) {
        // The created dialog is kept in currentLoadingDialog so hideLoadingDialog can dismiss the
        // same instance; a failure to show is only logged and leaves the field as it was.
        try {
            // 使用LoadingDialog显示分享loading
            currentLoadingDialog = LoadingDialog.show(this, message, false, false)
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "显示loading对话框失败: ${e.message}")
        }
    }

    /**
     * 隐藏loading对话框
     */
    private fun hideLoadingDialog() {
        try {
            // Dismissing and then clearing the reference makes a second call do nothing.
            currentLoadingDialog?.dismiss()
            currentLoadingDialog = null
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "隐藏loading对话框失败: ${e.message}")
        }
    }

    /**
     * 禁用返回键
     */
    private fun disableBackButton() {
        LogUtils.d("CreationResultActivity", "禁用系统返回键")
        // Only onBackPressed consults this flag; the toolbar back icon finishes the page
        // regardless.
        isBackButtonDisabled = true
    }

    /**
     * 启用返回键
     */
    internal fun enableBackButton() {
        LogUtils.d("CreationResultActivity", "启用系统返回键")
        isBackButtonDisabled = false
    }

    /**
     * 启用分享按钮
     */
    private fun enableShareButton() {
        // Clears isSharing together with the button state, which is what lets the next share click
        // pass the guard in initView.
        binding.btnShare.isEnabled = true
        binding.btnShare.alpha = 1.0f
        isSharing = false
    }

    /**
     * 禁用保存和分享按钮
     * 仅当用户非会员时禁用
     */
    private fun disableSaveAndShareButtons() {
        // 检查用户是否是会员
        if (UserInfoManager.getInstance().isActiveMember()) {
            // Active members are never locked out; the check uses UserInfoManager's answer at the
            // moment this runs.
            LogUtils.d("CreationResultActivity", "用户是会员，不需要禁用保存和分享按钮")
            return
        }
        
        LogUtils.d("CreationResultActivity", "禁用保存和分享按钮")
        binding.btnSave.isEnabled = false
        binding.btnSave.alpha = 0.5f
        binding.btnShare.isEnabled = false
        binding.btnShare.alpha = 0.5f
    }

    /**
     * 启用保存和分享按钮
     * 在结果上盖弹窗逻辑完成后调用
     */
    fun enableSaveAndShareButtons() {
        // Unconditional, and calling it twice has the same effect as once. It does not touch
        // isSharing, so a share in progress stays guarded even though its button looks enabled
        // again.
        LogUtils.d("CreationResultActivity", "恢复保存和分享按钮状态")
        binding.btnSave.isEnabled = true
        binding.btnSave.alpha = 1.0f
        binding.btnShare.isEnabled = true
        binding.btnShare.alpha = 1.0f
    }

    /**
     * 处理返回按钮
     * - 从作品集合页面来的：直接返回到作品集合页面
     * - 从制作流程来的：直接回到模版详情页面
     */
    private fun finishAndClearStack() {
        // From the works list the page simply finishes. Otherwise the detail class is chosen by
        // review mode, and CLEAR_TOP with SINGLE_TOP removes the activities above an existing
        // instance of it and delivers the intent to that instance instead of creating a new one; a
        // failure to start it still finishes this page.
        if (fromWorkFragment) {
            // 从作品集合页面来的，直接返回
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "从作品集合页面来的，直接返回"
            )
            finish()
        } else {
            // 从制作流程来的，直接回到模版详情页面
            com.zalberio.nfghddfg.utils.LogUtils.d(
                "CreationResultActivity",
                "从制作流程来的，直接回到模版详情页面"
            )

            try {
                // 审核模式（viewType=0）回到马甲详情页，否则回到模版详情页
                val detailClass = if (PayPopManager.getInstance().getViewType() == 0) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                val detailIntent = Intent(this, detailClass)
                detailIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(detailIntent)
                finish()
            } catch (e: Exception) {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "返回模板详情页面失败: ${e.message}"
                )
                finish()
            }
        }

        // Logged on both branches after finish has been requested; the page is not destroyed yet
        // at this point.
        com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "已返回上一页面")
    }

    /**
     * 页面可见时重新启动视频播放
     * 处理从后台返回前台的情况
     */
    override fun onResume() {
        // Runs each time the page returns to the foreground, for instance after the payment app,
        // so it re-checks the WeChat sticky event, looks for a pending popup, refreshes
        // membership, resumes the video and, in review mode, re-enables save and share.
        super.onResume()
        com.zalberio.nfghddfg.utils.LogUtils.d(
            "CreationResultActivity",
            "onResume - 恢复视频播放"
        )

        // 在onResume中也检查一次是否有未处理的支付结果
        val stickyEvent = EventBus.getDefault().getStickyEvent(WeChatPaymentResultEvent::class.java)
        // A sticky event not consumed during registration is handled here directly;
        // onWeChatPaymentResult removes it, so it is processed only once.
        if (stickyEvent != null) {
            com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "检测到 sticky 事件，立即处理: $stickyEvent")
            onWeChatPaymentResult(stickyEvent)
        }

        // 检查是否有待处理的弹窗（会员界面关闭后，显示结果页后检查）
        val activity = this
        // The pending popup check runs 200 ms later and is skipped if the activity is finishing by
        // then.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (!activity.isFinishing && !activity.isDestroyed) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "检查是否有待处理的弹窗（会员界面关闭后）"
                )
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(activity)
            }
        }, 200) // 延迟200ms

        // 实时获取用户信息
        val userInfoManager = UserInfoManager.getInstance()
        // Dialog work is posted through runOnUiThread, which works from whichever thread the
        // callback uses. A member whose membership dialog is showing gets it dismissed, the back
        // and action buttons restored and a toast; if the dialog is not showing, nothing changes.
        userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                com.zalberio.nfghddfg.utils.LogUtils.d(
                    "CreationResultActivity",
                    "实时获取用户信息成功，会员状态: ${userInfo.isActiveMember()}"
                )
                if (userInfo.isActiveMember()) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "检测到用户是会员，关闭结果上盖弹窗"
                    )
                    // 在主线程中关闭弹窗
                    runOnUiThread {
                        membershipDialog?.let { dialog ->
                            if (dialog.isShowing) {
                                com.zalberio.nfghddfg.utils.LogUtils.d(
                                    "CreationResultActivity",
                                    "结果上盖弹窗正在显示，立即关闭"
                                )
                                membershipDialog?.dismiss()
                                membershipDialog = null

                                // 会员状态：启用保存和分享按钮
                                enableBackButton()
                                enableSaveAndShareButtons()

                                ToastUtil.show(this@MFCCreationResultActivity, "会员权益已生效！")
                            }
                        }
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                com.zalberio.nfghddfg.utils.LogUtils.e(
                    "CreationResultActivity",
                    "实时获取用户信息失败: code=$code, errorMsg=$errorMsg"
                )
                // 接口失败时，使用缓存数据作为备用
                if (userInfoManager.isActiveMember()) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "接口失败，但缓存显示用户是会员，关闭结果上盖弹窗"
                    )
                    runOnUiThread {
                        membershipDialog?.let { dialog ->
                            if (dialog.isShowing) {
                                membershipDialog?.dismiss()
                                membershipDialog = null

                                // 会员状态：启用保存和分享按钮
                                enableBackButton()
                                enableSaveAndShareButtons()
                            }
                        }
                    }
                }
            }
        })

        // Playback is resumed only for video results whose container is visible.
        if (resultType == RESULT_TYPE_VIDEO && binding.videoContainer.visibility == View.VISIBLE) {
            LogUtils.d("CreationResultActivity", "检测到视频类型，恢复视频播放")
            resumeVideoPlayback()
        }

        // 如果是审核模式（viewType == 0），立即启用保存和分享按钮
        val viewType = PayPopManager.getInstance().getViewType()
        // In review mode the buttons are re-enabled on every resume, which undoes the lock that
        // onCreate sets for non-members.
        if (viewType == 0) {
            enableSaveAndShareButtons()
        }
    }

    /**
     * 页面不可见时暂停视频播放
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d("CreationResultActivity", "onPause - 暂停视频播放")

        if (resultType == RESULT_TYPE_VIDEO && binding.videoContainer.visibility == View.VISIBLE) {
            LogUtils.d("CreationResultActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }

    /**
     * 页面销毁时清理资源
     */
    override fun onDestroy() {
        // Cleanup order: the payment timeout is removed so it cannot fire on a destroyed activity,
        // EventBus is unregistered, the membership dialog is dismissed through safeDismiss,
        // pending popup tasks are cancelled, the back flag is cleared and the video views are
        // removed.
        super.onDestroy()
        LogUtils.d("CreationResultActivity", "onDestroy - 清理资源")

        // 取消支付超时检测
        cancelPaymentTimeoutCheck()

        // 注销EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
            com.zalberio.nfghddfg.utils.LogUtils.d("CreationResultActivity", "已注销 EventBus")
        }

        membershipDialog?.safeDismiss()
        membershipDialog = null

        // 清理弹窗等待队列
        PayPopTriggerManager.cancelPendingTasks()

        // 恢复系统返回键状态
        enableBackButton()

        // Removing the container's children detaches the VideoView from the layout as the page is
        // torn down.
        binding.videoContainer.removeAllViews()
    }

    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        // If the view is already playing nothing happens; an exception on start rebuilds the whole
        // video setup through setupVideoContent.
        try {
            // 如果视频已经在播放，不需要重复操作
            if (binding.videoView.isPlaying) {
                LogUtils.d("CreationResultActivity", "视频正在播放，无需恢复")
                return
            }

            LogUtils.d("CreationResultActivity", "尝试恢复视频播放")
            binding.videoView.start()
            LogUtils.d("CreationResultActivity", "视频播放已恢复")

        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "恢复视频播放失败: ${e.message}")
            // 如果恢复失败，重新设置视频
            setupVideoContent()
        }
    }

    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        // Pausing only while playing keeps pause from being called on an idle player; errors are
        // logged and otherwise ignored.
        try {
            if (binding.videoView.isPlaying) {
                LogUtils.d("CreationResultActivity", "暂停视频播放")
                binding.videoView.pause()
            } else {
                LogUtils.d("CreationResultActivity", "视频未在播放，无需暂停")
            }
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    /**
     * 重写系统返回键
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 检查返回键是否被禁用
        if (isBackButtonDisabled) {
            // While a video share or the membership popup is running, the system back press is
            // swallowed; otherwise the close is tracked like the toolbar X and the default back
            // handling runs.
            LogUtils.d("CreationResultActivity", "系统返回键被禁用，忽略返回操作")
            return
        }

        // 统计结果页点击X（系统返回，也算关闭）
        val templateId = intent.getStringExtra("template_id") ?: ""
        UmengEventTracker.trackProcessClick(this, "result_page_close", templateId)
        
        LogUtils.d("CreationResultActivity", "系统返回键，根据来源页面进行不同处理")
        super.onBackPressed()
    }

    /**
     * 显示结果上盖会员弹窗
     */
    fun showMembershipPopup(config: SzkjGoodsPayPopRespVO) {
        // 先检查是否还是会员
        if (UserInfoManager.getInstance().isActiveMember()) {
            // Members never see the popup. The config is kept so that the "view result" button of
            // the exit dialog can show the same popup again.
            return
        }
        
        // 保存配置到成员变量，用于后续重新显示
        resultCoverConfig = config
        
        config.list?.forEachIndexed { _, _ -> }

        try {
            // 确保压制相关参数已设置到Intent中
            intent.putExtra("trigger_type", "resultcover")
            // trigger_type is written into the activity's own intent so later readers of these
            // extras, such as showPaymentErrorDialog, find the resultcover context; the template
            // and collect ids are read from that same intent.
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) {
                intent.putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) {
                intent.putExtra("collect_id", collectId)
            }
            // The goods id given to the dialog is the first item's id as text, or null when the
            // list is missing or empty.
            val goodsId = config.list?.firstOrNull()?.id?.toString() ?: ""
            if (goodsId.isNotEmpty() && !intent.hasExtra("goods_id")) {
                intent.putExtra("goods_id", goodsId)
            }
            
            // 获取商品价格信息
            val price = config.list?.firstOrNull()?.conent3 ?: "以¥xx.xx每T的价格自动续费,可随时取消。"

            // 获取背景图片（根据结果类型）
            val backgroundUrl = when (resultType) {
                // The background is the first entry for every type, so for a video result it is
                // whatever the list holds first, possibly the video location itself.
                RESULT_TYPE_SINGLE -> if (resultImages.isNotEmpty()) resultImages[0] else ""
                RESULT_TYPE_MULTI -> if (resultImages.isNotEmpty()) resultImages[0] else ""
                RESULT_TYPE_VIDEO -> if (resultImages.isNotEmpty()) resultImages[0] else ""
                else -> if (resultImages.isNotEmpty()) resultImages[0] else ""
            }

            // 显示会员弹窗
            // 禁用系统返回键，防止用户逃逸
            disableBackButton()
            
            // Back presses are blocked before the dialog appears. The first lambda, subscribe,
            // starts handleDirectPayment with this same config unless Const.isFree is set; the two
            // empty lambdas ignore their events; the close lambda dismisses the dialog and opens
            // the exit confirmation for this config.
            membershipDialog = MembershipPopupDialog.show(
                this,
                price,
                backgroundUrl,
                {
                    // 检查是否为免费版本
                    if (!Const.isFree) {
                        // 启动支付流程
                        handleDirectPayment(config)
                    } else {
                        ToastUtil.show(this, "免费版本暂不支持会员功能")
                    }
                },
                {},
                {},
                {
                    // 关闭按钮被点击，关闭会员弹窗并显示确认弹窗
                    LogUtils.d("CreationResultActivity", "弹窗中点击关闭")
                    membershipDialog?.dismiss()
                    // The reference is cleared before the exit dialog opens, so onResume's
                    // membership check finds no dialog to dismiss while the exit dialog is up.
                    membershipDialog = null
                    
                    // 显示确认弹窗
                    LogUtils.d("CreationResultActivity", "结果上盖付费弹窗关闭，显示确认弹窗")
                    showResultExitConfirmDialog(config)
                },
                "resultcover", // 使用统一的触发位置
                templateId, // 使用Intent中的模板ID
                collectId, // 使用Intent中的作品ID
                if (goodsId.isNotEmpty()) goodsId else null // 使用第一个商品的ID
            )

            // A missing subscribe text falls back to a default label.
            val subscribeText = config.subscribe ?: "订阅"
            membershipDialog?.setSubscribeButtonText(subscribeText)
            
            // 设置关闭按钮位置、透明度和出现时间
            val closeType = config.closeType
            val closeDiaphaneity = config.closeDiaphaneity
            val closeTime = config.closeTime
            LogUtils.d("CreationResultActivity", "设置弹窗关闭按钮位置、透明度和延时，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime")
            // The close button's position, transparency and delay come from the config and are
            // widened to Long for the dialog.
            membershipDialog?.setCloseButtonPosition(closeType.toLong(), closeDiaphaneity.toLong(), closeTime.toLong())

        } catch (e: Exception) {
            com.zalberio.nfghddfg.utils.LogUtils.e(
                "CreationResultActivity",
                "显示会员弹窗失败: ${e.message}"
            )
        }
    }

    /**
     * 延迟关闭结果页
     */
    private fun delayCloseResultPage() {
        // The page finishes two seconds after this call through a main-thread handler.
        LogUtils.d("CreationResultActivity", "开始延迟2秒关闭结果页")

        // 使用Handler延迟2秒后关闭
        val activity = this
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("CreationResultActivity", "延迟时间到，关闭结果页")

            // 关闭结果页并返回上一页面
            activity.finish()
        }, 2000) // 延迟2秒
    }

    /**
     * 关闭弹窗和Activity
     */
    private fun closeDialogAndActivity() {
        // Restores the back and action buttons, dismisses the membership dialog and finishes the
        // page.
        LogUtils.d("CreationResultActivity", "关闭弹窗和Activity")

        // 重新启用系统返回键
        enableBackButton()
        enableSaveAndShareButtons()

        // 关闭弹窗
        membershipDialog?.dismiss()
        membershipDialog = null

        // 关闭当前Activity，返回上一页面
        finish()
    }

    /**
     * 显示结果退出确认弹窗
     */
    private fun showResultExitConfirmDialog(config: SzkjGoodsPayPopRespVO) {
        try {
            LogUtils.d("CreationResultActivity", "显示结果退出确认弹窗")

            // The dialog fills the screen on a transparent background and ignores back presses and
            // outside taps, so the user has to pick one of its two buttons.
            val dialog = Dialog(this, R.style.TransparentDialog)
            dialog.setContentView(R.layout.dialog_result_exit_confirm)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            // 设置窗口属性
            val window = dialog.window
            window?.apply {
                setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundDrawableResource(android.R.color.transparent)
            }

            // 设置警告信息为红色
            val tvWarning = dialog.findViewById<TextView>(R.id.tvWarning)
            tvWarning?.let {
                val text = "现在退出将失去作品哦!"
                val spannable = android.text.SpannableString(text)
                val keyword = "作品哦!"
                // Colours the keyword red. Example: the text has 11 characters and the keyword
                // starts at index 7, so the span covers indices 7 to 11; if the keyword were
                // missing, indexOf would give -1 and no span would be set.
                val startIndex = text.indexOf(keyword)
                if (startIndex >= 0) {
                    spannable.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#FF0000")),
                        startIndex,
                        startIndex + keyword.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                it.text = spannable
            }

            // 残忍拒绝按钮
            val btnReject = dialog.findViewById<TextView>(R.id.btnReject)
            btnReject?.setOnClickListener {
                // Rejecting re-enables save and share, then shows the H5 retention popup when
                // retentionUrl is set, whose close runs checkHardCardAfterRetention and whose
                // purchase runs handleRetentionPurchase; with no URL the hard-card check runs at
                // once.
                LogUtils.d("CreationResultActivity", "用户点击残忍拒绝")
                dialog.dismiss()
                
                // 恢复保存和分享按钮状态
                enableSaveAndShareButtons()

                // 检查是否有H5挽留配置
                val retentionUrl = config.retentionUrl
                if (!retentionUrl.isNullOrBlank()) {
                    LogUtils.d("CreationResultActivity", "有H5挽留配置，显示H5挽留弹窗")
                    // 显示H5挽留弹窗
                    PayPopTriggerManager.showRetentionPopup(
                        this,
                        config,
                        { checkHardCardAfterRetention(config) },
                        { goodsId, iosId ->
                            handleRetentionPurchase(goodsId, iosId)
                        }
                    )
                } else {
                    LogUtils.d("CreationResultActivity", "没有H5挽留配置，直接判断硬卡")
                    // 没有H5挽留配置，直接判断硬卡
                    checkHardCardAfterRetention(config)
                }
            }

            // 查看结果按钮
            val btnViewResult = dialog.findViewById<TextView>(R.id.btnViewResult)
            btnViewResult?.setOnClickListener {
                // Reopens the membership popup from resultCoverConfig; if the user has become a
                // member since, showMembershipPopup returns early and nothing is shown.
                LogUtils.d("CreationResultActivity", "用户点击查看结果，重新显示结果上盖付费弹窗")
                dialog.dismiss()
                // 重新显示结果上盖付费弹窗
                resultCoverConfig?.let { config ->
                    showMembershipPopup(config)
                } ?: run {
                    LogUtils.e("CreationResultActivity", "结果上盖付费弹窗配置已丢失，无法重新显示")
                    ToastUtil.show(this, "无法重新显示弹窗，请重试")
                }
            }

            dialog.show()
        } catch (e: Exception) {
            // If building the dialog fails, the same retention or hard-card step still runs, so
            // the flow goes on as if the user had rejected.
            LogUtils.e("CreationResultActivity", "显示结果退出确认弹窗失败: ${e.message}", e)
            // 即使弹窗显示失败，也需要触发H5挽留检查
            val retentionUrl = config.retentionUrl
            if (!retentionUrl.isNullOrBlank()) {
                PayPopTriggerManager.showRetentionPopup(
                    this,
                    config,
                    { checkHardCardAfterRetention(config) },
                    { goodsId, iosId ->
                        LogUtils.d("CreationResultActivity", "挽留弹窗发起支付请求 goodsId=$goodsId, iosId=$iosId")
                        handleRetentionPurchase(goodsId, iosId)
                    }
                )
            } else {
                checkHardCardAfterRetention(config)
            }
        }
    }

    /**
     * 挽留弹窗关闭后检查硬卡
     */
    fun checkHardCardAfterRetention(config: SzkjGoodsPayPopRespVO) {
        // necessarily == 1 closes the dialog and the page; any other value keeps the page and
        // restores the back, save and share buttons.
        LogUtils.d("CreationResultActivity", "判断硬卡情况，necessarily=${config.necessarily}")
        
        if (config.necessarily == 1) {
            // 硬卡模式,退出结果页
            LogUtils.d("CreationResultActivity", "硬卡模式，退出结果页")
            closeDialogAndActivity()
        } else {
            // 非硬卡模式，停留在当前界面（结果页）
            LogUtils.d("CreationResultActivity", "非硬卡模式，停留在当前界面，恢复按钮状态")
            
            // 恢复按钮状态，允许用户继续操作
            enableBackButton()
            enableSaveAndShareButtons()
            
        }
    }

    

    /**
     * 刷新用户信息并关闭弹窗
     */
    fun refreshUserInfoAndCloseDialog() {
        // Save and share come back at once; one second later the user info is refreshed, and
        // success, error and an exception all end the same way on the UI thread: back re-enabled,
        // membership dialog dismissed, a success toast.
        LogUtils.d("CreationResultActivity", "支付成功，刷新用户信息并关闭弹窗")

        // 恢复保存和分享按钮状态
        enableSaveAndShareButtons()

        // 延迟1秒后刷新用户信息
        val activity = this
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val userInfoManager = UserInfoManager.getInstance()
                userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    // The refreshed user info is not inspected; onSuccess and onError run the same
                    // steps.
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        activity.runOnUiThread {
                            activity.enableBackButton()
                            activity.membershipDialog?.dismiss()
                            activity.membershipDialog = null
                            ToastUtil.show(this@MFCCreationResultActivity, "支付成功")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        activity.runOnUiThread {
                            activity.enableBackButton()
                            activity.membershipDialog?.dismiss()
                            activity.membershipDialog = null
                            ToastUtil.show(activity, "支付成功")
                        }
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "刷新用户信息时出错: ${e.message}")
                activity.runOnUiThread {
                    activity.enableBackButton()
                    activity.membershipDialog?.dismiss()
                    activity.membershipDialog = null
                    ToastUtil.show(activity, "支付成功")
                }
            }
        }, 1000)
    }

    /**
     * 处理直接支付流程
     */
    private fun handleDirectPayment(config: SzkjGoodsPayPopRespVO) {
        // Steps: log the goods, pick one with selectBestGoods, work out which of WeChat and Alipay
        // are usable for its iosId and the installed apps, pick one, and only then create the
        // order. Each failure stops with a toast and creates no order.
        LogUtils.d(
            "CreationResultActivity",
            "=== 开始处理直接支付 ==="
        )

        // 打印所有商品信息
        config.list?.let { goodsList ->
            LogUtils.d("CreationResultActivity", "=== 所有可用商品列表 ===")
            goodsList.forEachIndexed { index, goods ->
                LogUtils.d(
                    "CreationResultActivity",
                    "商品$index: ID=${goods.id}, 名称=${goods.name}, 价格=${goods.price}, iosId=${goods.iosId}, 周期=${goods.period}, 状态=${goods.status}"
                )
            }
            LogUtils.d("CreationResultActivity", "=== 商品列表结束 ===")
        }

        // 选择最佳商品（优先年会员）
        val bestGoods = selectBestGoods(config.list)
        // A null or empty goods list ends here.
        if (bestGoods == null) {
            LogUtils.e("CreationResultActivity", "没有可用的商品")
            ToastUtil.show(this, "没有可用的商品")
            return
        }

        LogUtils.d("CreationResultActivity", "选中商品详细信息:")
        LogUtils.d("CreationResultActivity", "商品ID: ${bestGoods.id}")
        LogUtils.d("CreationResultActivity", "商品名称: ${bestGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${bestGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${bestGoods.period}")
        LogUtils.d("CreationResultActivity", "商品iosId: ${bestGoods.iosId}")
        LogUtils.d("CreationResultActivity", "商品状态: ${bestGoods.status}")
        LogUtils.d("CreationResultActivity", "商品支付类型: ${bestGoods.payType}")

        // 检查应用安装状态
        val isAlipayInstalled = AlipayUtil.isAlipayInstalled(this)
        val isWechatInstalled = WechatPayUtil.isWXAppInstalled(this)

        LogUtils.d("CreationResultActivity", "支付宝安装状态: $isAlipayInstalled")
        LogUtils.d("CreationResultActivity", "微信安装状态: $isWechatInstalled")

        // 获取可用支付方式
        val availablePaymentMethods = getAvailablePaymentMethods(
            selectedGoods = bestGoods,
            alipayInstalled = isAlipayInstalled,
            wechatInstalled = isWechatInstalled
        )
        LogUtils.d("CreationResultActivity", "可用支付方式: $availablePaymentMethods")

        // An empty method list means the app that iosId requires is missing; the toast names the
        // app for "0", "1" and "2" and uses a generic text for any other value.
        if (availablePaymentMethods.isEmpty()) {
            LogUtils.e(
                "CreationResultActivity",
                "没有可用的支付方式，iosId=${bestGoods.iosId}, 微信安装: $isWechatInstalled, 支付宝安装: $isAlipayInstalled"
            )

            // 根据iosId提供针对性的错误提示
            val errorMessage = when (bestGoods.iosId) {
                "0" -> {
                    // iosId=0 表示微信支付，提示安装微信
                    "未检测到微信客户端，请先安装微信"
                }

                "1" -> {
                    // iosId=1 表示支付宝支付，提示安装支付宝
                    "未检测到支付宝客户端，请先安装支付宝"
                }

                "2" -> {
                    // iosId=2 表示微信或支付宝都可以，提示检查安装
                    "未检测到微信或支付宝客户端，请先安装其中一个"
                }

                else -> {
                    "没有可用的支付方式，请安装微信或支付宝"
                }
            }

            ToastUtil.show(this, errorMessage)
            return
        }

        // 选择支付方式（优先微信）
        val selectedPaymentMethod = selectPaymentMethod(availablePaymentMethods, bestGoods.iosId)
        // selectPaymentMethod gets the list built by the same iosId rules, and the contains check
        // below keeps any choice outside that list from reaching startDirectPayment.
        LogUtils.d(
            "CreationResultActivity",
            "选择的支付方式: $selectedPaymentMethod"
        )

        // 安全检查：确保选择的支付方式在可用列表中
        if (!availablePaymentMethods.contains(selectedPaymentMethod)) {
            LogUtils.e(
                "CreationResultActivity",
                "选择的支付方式不在可用列表中，可用方式: $availablePaymentMethods, 选择的方式: $selectedPaymentMethod, iosId=${bestGoods.iosId}"
            )
            ToastUtil.show(this, "支付方式选择错误，请重试")
            return
        }

        // 创建订单并支付
        startDirectPayment(bestGoods, selectedPaymentMethod)
    }

    /**
     * 选择最佳商品
     * 优先选择年会员，其次选择第一个可用商品
     */
    private fun selectBestGoods(goodsList: List<PayPopGoodsVO>?): PayPopGoodsVO? {
        // Example: for items named "月卡" and "Yearly VIP", the lowercased "yearly vip" contains
        // "year" and is chosen even though it is second; a null period or name counts as an empty
        // string. Only the first year match is taken.
        if (goodsList.isNullOrEmpty()) {
            return null
        }

        LogUtils.d("CreationResultActivity", "=== 开始智能选择商品 ===")

        // 首先查找年会员商品
        val yearGoods = goodsList.find { goods ->
            val period = goods.period?.lowercase() ?: ""
            val name = goods.name?.lowercase() ?: ""

            // 判断是否为年会员：检查period或name中是否包含"年"或"year"
            (period.contains("年") || period.contains("year")) ||
                    (name.contains("年") || name.contains("year"))
        }

        if (yearGoods != null) {
            LogUtils.d(
                "CreationResultActivity",
                "找到年会员商品: ${yearGoods.name}, ID: ${yearGoods.id}"
            )
            return yearGoods
        }

        // 如果没有年会员，选择第一个商品
        val firstGoods = goodsList.first()
        // With no year item, the first item is used whatever its period.
        LogUtils.d(
            "CreationResultActivity",
            "没有找到年会员商品，使用第一个商品: ${firstGoods.name}, ID: ${firstGoods.id}"
        )
        return firstGoods
    }

    /**
     * 获取可用的支付方式
     * iosId=0: 只支持微信
     * iosId=1: 只支持支付宝
     * iosId=2: 根据客户端安装情况判断
     */
    private fun getAvailablePaymentMethods(
        selectedGoods: PayPopGoodsVO,
        alipayInstalled: Boolean,
        wechatInstalled: Boolean
    ): List<Int> {
        // WeChat is always added before Alipay. Example: iosId "2" with both apps installed gives
        // [2, 1]; iosId "0" with WeChat missing gives an empty list. The else branch behaves like
        // "2", so an unknown iosId still offers whatever is installed.
        val availablePaymentMethods = mutableListOf<Int>()

        val iosId = selectedGoods.iosId
        LogUtils.d(
            "CreationResultActivity",
            "商品iosId: $iosId, 微信安装: $wechatInstalled, 支付宝安装: $alipayInstalled"
        )

        when (iosId) {
            "0" -> {
                // iosId=0: 微信支付
                // - 只有在微信客户端已安装时才显示微信支付
                // - 如果微信未安装，availablePaymentMethods为空，给出错误提示
                if (wechatInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_WECHAT)
                }
            }

            "1" -> {
                // iosId=1: 支付宝支付
                // - 只有在支付宝客户端已安装时才显示支付宝支付
                // - 如果支付宝未安装，availablePaymentMethods为空，给出错误提示
                if (alipayInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_ALIPAY)
                }
            }

            "2" -> {
                // iosId=2: 微信或支付宝均可
                // - 微信已安装则支持微信支付
                // - 支付宝已安装则支持支付宝支付
                // - 都未安装：availablePaymentMethods为空，给出错误提示
                if (wechatInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_WECHAT)
                }
                if (alipayInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_ALIPAY)
                }
            }

            else -> {
                // 默认情况：根据客户端安装情况
                // - 只有在客户端已安装时才显示对应支付方式
                // - 都未安装时，availablePaymentMethods为空，给出错误提示
                if (wechatInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_WECHAT)
                }
                if (alipayInstalled) {
                    availablePaymentMethods.add(PAYMENT_METHOD_ALIPAY)
                }
            }
        }

        LogUtils.d("CreationResultActivity", "可用支付方式: $availablePaymentMethods")
        return availablePaymentMethods
    }

    /**
     * 选择支付方式
     * 优先选择微信，然后支付宝
     * 根据iosId选择对应的支付方式之一
     */
    private fun selectPaymentMethod(availableMethods: List<Int>, iosId: String): Int {
        // Example: iosId "2" with [2, 1] gives WeChat (2); iosId "2" with only [1] gives Alipay
        // (1); an unknown iosId returns the first entry. The empty-list fallback returns WeChat,
        // but handleDirectPayment already returns on an empty list before calling this.
        if (availableMethods.isEmpty()) {
            LogUtils.e(
                "CreationResultActivity",
                "selectPaymentMethod: 可用支付方式列表为空，iosId=$iosId"
            )
            return PAYMENT_METHOD_WECHAT // 默认返回微信，但这种情况不应该发生
        }

        return when (iosId) {
            "0" -> {
                // iosId=0: 只支持微信支付
                if (availableMethods.contains(PAYMENT_METHOD_WECHAT)) {
                    PAYMENT_METHOD_WECHAT
                } else {
                    LogUtils.e(
                        "CreationResultActivity",
                        "selectPaymentMethod: iosId=0 但可用支付方式中不包含微信，可用方式: $availableMethods"
                    )
                    // 如果可用列表中没有微信，返回第一个可用方式（理论上不应该发生）
                    availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
                }
            }

            "1" -> {
                // iosId=1: 只支持支付宝支付
                if (availableMethods.contains(PAYMENT_METHOD_ALIPAY)) {
                    PAYMENT_METHOD_ALIPAY
                } else {
                    LogUtils.e(
                        "CreationResultActivity",
                        "selectPaymentMethod: iosId=1 但可用支付方式中不包含支付宝，可用方式: $availableMethods"
                    )
                    // 如果可用列表中没有支付宝，返回第一个可用方式（理论上不应该发生）
                    availableMethods.firstOrNull() ?: PAYMENT_METHOD_ALIPAY
                }
            }

            "2" -> {
                // iosId=2: 可以微信支付，也可支付宝支付
                // 优先选择微信支付，如果微信不可用则选择支付宝
                if (availableMethods.contains(PAYMENT_METHOD_WECHAT)) {
                    PAYMENT_METHOD_WECHAT
                } else if (availableMethods.contains(PAYMENT_METHOD_ALIPAY)) {
                    PAYMENT_METHOD_ALIPAY
                } else {
                    LogUtils.e(
                        "CreationResultActivity",
                        "selectPaymentMethod: iosId=2 但可用支付方式中既不包含微信也不包含支付宝，可用方式: $availableMethods"
                    )
                    // 如果可用列表中都没有，返回第一个可用方式（理论上不应该发生）
                    availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
                }
            }

            else -> {
                // 默认情况：返回第一个可用方式
                availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
            }
        }
    }


    /**
     * 开始直接支付流程
     */
    private fun startDirectPayment(selectedGoods: PayPopGoodsVO, paymentMethod: Int) {
        // The goods and method are stored before dispatch so retryLastPayment can repeat this
        // exact payment. A method value other than the two constants is stored but starts nothing.
        LogUtils.d(
            "CreationResultActivity",
            "开始直接支付，商品: ${selectedGoods.name}, 支付方式: $paymentMethod"
        )
        
        // 保存支付参数，用于重试
        lastPaymentGoods = selectedGoods
        lastPaymentMethod = paymentMethod

        when (paymentMethod) {
            PAYMENT_METHOD_ALIPAY -> {
                LogUtils.d("CreationResultActivity", "启动支付宝支付")
                startAlipayPayment(selectedGoods)
            }

            PAYMENT_METHOD_WECHAT -> {
                LogUtils.d("CreationResultActivity", "启动微信支付")
                startWechatPayment(selectedGoods)
            }
        }
    }

    /**
     * 启动支付宝支付
     */
    private fun startAlipayPayment(selectedGoods: PayPopGoodsVO) {
        // Re-checks that Alipay is installed, since retryLastPayment reaches this path without
        // handleDirectPayment's check.
        LogUtils.d("CreationResultActivity", "启动支付宝支付")

        // 详细打印选中的商品信息
        LogUtils.d(
            "CreationResultActivity",
            "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}"
        )

        if (!AlipayUtil.isAlipayInstalled(this)) {
            LogUtils.e("CreationResultActivity", "支付宝未安装")
            ToastUtil.show(this, "请先安装支付宝客户端")
            return
        }

        // 显示加载状态
        LoadingDialogUtils.showWithoutText(this)

        // 在创建订单时打印参数
        LogUtils.d("CreationResultActivity", "=== 创建支付宝订单 ===")
        LogUtils.d("CreationResultActivity", "支付类型: 1 (支付宝)")
        LogUtils.d("CreationResultActivity", "商品ID: ${selectedGoods.id}")
        LogUtils.d("CreationResultActivity", "订单类型: 0 (订阅)")
        LogUtils.d("CreationResultActivity", "商品名称: ${selectedGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${selectedGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${selectedGoods.period}")
        LogUtils.d("CreationResultActivity", "商品状态: ${selectedGoods.status}")
        LogUtils.d("CreationResultActivity", "=== 支付宝订单参数打印完成 ===")

        // 创建支付宝订单 - 使用type=0(订阅)参数
        publicRepository.createOrder(
            1, // 1-支付宝
            selectedGoods.id, // 商品ID
            0, // 0-订阅
            object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "创建订单成功: $orderData"
                    )
                    // UI work is posted through runOnUiThread, and the loading dialog is dismissed
                    // first so that every branch below hides it.
                    runOnUiThread {
                        // 隐藏加载状态
                        LoadingDialogUtils.dismiss()

                        try {
                            val orderStringJson = orderData

                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "订单数据: $orderStringJson"
                            )

                            // 检查订单数据
                            if (orderStringJson.isEmpty()) {
                                // An empty order string stops before the timeout check is armed,
                                // so no timeout dialog follows it.
                                ToastUtil.show(
                                    this@MFCCreationResultActivity,
                                    "订单数据为空"
                                )
                                return@runOnUiThread
                            }

                            // 支付宝订单数据需要URL编码处理
                            val encodedOrderString = encodeAlipayOrderString(orderStringJson)
                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "URL编码后的订单字符串: $encodedOrderString"
                            )
                            
                            // 启动支付超时检测
                            startPaymentTimeoutCheck("支付宝")

                            // The 60-second check is armed right before pay; the result goes to
                            // CreationResultAlipayPaymentCallback built around this activity.
                            SecurePaymentManager.pay(
                                this@MFCCreationResultActivity,
                                SecurePaymentManager.PaymentMethod.ALIPAY,
                                encodedOrderString,
                                CreationResultAlipayPaymentCallback(this@MFCCreationResultActivity)
                            )
                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "支付宝支付调用成功"
                            )
                        } catch (e: Exception) {
                            com.zalberio.nfghddfg.utils.LogUtils.e(
                                "CreationResultActivity",
                                "支付宝支付调用失败: ${e.message}"
                            )
                            ToastUtil.show(
                                this@MFCCreationResultActivity,
                                "支付调用失败: ${e.message}"
                            )
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "创建订单失败: code=$code, errorMsg=$errorMsg"
                    )
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@MFCCreationResultActivity, "创建订单失败: $errorMsg")
                    }
                }
            }
        )
    }

    /**
     * 启动微信支付
     */
    private fun startWechatPayment(selectedGoods: PayPopGoodsVO) {
        // Before the install check, the dedupe flag is reset for this new payment, so even a run
        // that stops because WeChat is missing clears it.
        LogUtils.d("CreationResultActivity", "启动微信支付")

        // 详细打印选中的商品信息
        LogUtils.d(
            "CreationResultActivity",
            "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}"
        )

        // 重置回调标志，为新的支付做准备
        hasReceivedPaymentCallback = false
        
        if (!WechatPayUtil.isWXAppInstalled(this)) {
            LogUtils.e("CreationResultActivity", "微信未安装")
            ToastUtil.show(this, "请先安装微信客户端")
            return
        }

        // 显示加载状态
        LoadingDialogUtils.showWithoutText(this)

        // 在创建订单时打印参数
        LogUtils.d("CreationResultActivity", "=== 创建微信订单 ===")
        LogUtils.d("CreationResultActivity", "支付类型: 0 (微信)")
        LogUtils.d("CreationResultActivity", "商品ID: ${selectedGoods.id}")
        LogUtils.d("CreationResultActivity", "订单类型: 0 (订阅)")
        LogUtils.d("CreationResultActivity", "商品名称: ${selectedGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${selectedGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${selectedGoods.period}")
        LogUtils.d("CreationResultActivity", "商品状态: ${selectedGoods.status}")
        LogUtils.d("CreationResultActivity", "=== 微信订单参数打印完成 ===")

        // 创建微信订单 - 使用type=0(订阅)参数
        publicRepository.createOrder(
            0, // 0-微信
            selectedGoods.id, // 商品ID
            0, // 0-订阅
            object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    com.zalberio.nfghddfg.utils.LogUtils.d(
                        "CreationResultActivity",
                        "创建订单成功: $orderData"
                    )
                    runOnUiThread {
                        // 隐藏加载状态
                        LoadingDialogUtils.dismiss()

                        try {
                            val orderStringJson = orderData

                            // 解析JSON字符串以构建微信支付参数
                            val orderJson = JSONObject(orderStringJson)
                            // Parsing the order as JSON rejects a non-JSON response before the
                            // timeout starts; the extracted fields are read for logging only, and
                            // pay receives the unmodified JSON string.
                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "订单数据解析成功"
                            )

                            // 提取微信支付必要参数
                            val appId = orderJson.optString("appid")
                            val partnerId = orderJson.optString("partnerid")
                            val prepayId = orderJson.optString("prepayid")
                            val packageValue = orderJson.optString("package")
                            val nonceStr = orderJson.optString("noncestr")
                            val timestamp = orderJson.optString("timestamp")
                            val sign = orderJson.optString("sign")

                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId"
                            )

                            // 启动支付超时检测
                            startPaymentTimeoutCheck("微信")

                            // 使用安全的微信支付工具类
                            SecurePaymentManager.pay(
                                this@MFCCreationResultActivity,
                                SecurePaymentManager.PaymentMethod.WECHAT,
                                orderStringJson,
                                CreationResultWechatPaymentCallback(this@MFCCreationResultActivity)
                            )
                            com.zalberio.nfghddfg.utils.LogUtils.d(
                                "CreationResultActivity",
                                "微信支付调用成功"
                            )
                        } catch (e: Exception) {
                            com.zalberio.nfghddfg.utils.LogUtils.e(
                                "CreationResultActivity",
                                "微信支付调用失败: ${e.message}"
                            )
                            ToastUtil.show(
                                this@MFCCreationResultActivity,
                                "支付调用失败: ${e.message}"
                            )
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    com.zalberio.nfghddfg.utils.LogUtils.e(
                        "CreationResultActivity",
                        "创建订单失败: code=$code, errorMsg=$errorMsg"
                    )
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@MFCCreationResultActivity, "创建订单失败: $errorMsg")
                    }
                }
            }
        )
    }

    /**
     * 处理挽留购买 - 根据iosId判断支付方式
     */
    fun handleRetentionPurchase(goodsId: Long, iosId: Int) {
        // Works like the direct flow but from the retention popup's goods id and an integer iosId,
        // and it does not record lastPaymentGoods or lastPaymentMethod. payType uses the order
        // numbering, 0 for WeChat and 1 for Alipay. Example: iosId 2 with WeChat missing and
        // Alipay present gives payType 1, so the order string is URL-encoded before pay.
        try {
            LogUtils.d("CreationResultActivity", "处理挽留购买请求 goodsId=$goodsId, iosId=$iosId")

            hasReceivedPaymentCallback = false

            // 显示加载状态
            LoadingDialogUtils.showWithoutText(this)

            // 检查微信和支付宝是否安装
            val isWechatInstalled = WechatPayUtil.isWXAppInstalled(this)
            val isAlipayInstalled = AlipayUtil.isAlipayInstalled(this)
            LogUtils.d(
                "CreationResultActivity",
                "微信安装: $isWechatInstalled, 支付宝安装: $isAlipayInstalled"
            )

            // 根据iosId确定支付方式，并检查客户端是否安装
            val payType = when (iosId) {
                // Each failing branch dismisses the loading dialog and returns from the whole
                // method, so no order is created; the when yields a value only when a usable app
                // was found.
                0 -> {
                    // iosId=0: 微信支付，提示安装微信
                    if (!isWechatInstalled) {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(
                            this,
                            "未检测到微信客户端，请先安装微信"
                        )
                        return
                    }
                    0 // 微信
                }

                1 -> {
                    // iosId=1: 支付宝支付，提示安装支付宝
                    if (!isAlipayInstalled) {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(
                            this,
                            "未检测到支付宝客户端，请先安装支付宝"
                        )
                        return
                    }
                    1 // 支付宝
                }

                2 -> {
                    // iosId=2: 可以微信支付，也可支付宝支付
                    // 优先选择微信支付，如果微信不可用则选择支付宝
                    when {
                        isWechatInstalled -> {
                            LogUtils.d(
                                "CreationResultActivity",
                                "微信已安装，使用微信支付"
                            )
                            0 // 微信
                        }

                        isAlipayInstalled -> {
                            LogUtils.d(
                                "CreationResultActivity",
                                "微信未安装，支付宝已安装，使用支付宝支付"
                            )
                            1 // 支付宝
                        }

                        else -> {
                            LoadingDialogUtils.dismiss()
                            ToastUtil.show(
                                this,
                                "未检测到微信或支付宝客户端，请先安装其中一个"
                            )
                            return
                        }
                    }
                }

                else -> {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this, "不支持的支付类型：$iosId")
                    return
                }
            }

            // payType 0 maps to WECHAT and every other value that gets this far, which can only be
            // 1, maps to ALIPAY.
            val paymentMethod = if (payType == 0) {
                SecurePaymentManager.PaymentMethod.WECHAT
            } else {
                SecurePaymentManager.PaymentMethod.ALIPAY
            }


            // 创建订单 - 根据支付类型和商品ID
            LogUtils.d("CreationResultActivity", "创建订单 - payType=$payType, goodsId=$goodsId, type=0")

            publicRepository.createOrder(
                payType,
                goodsId,
                0, // type=0代表订阅
                object : BaseRepository.OnResponseListener<String> {
                    override fun onSuccess(data: String) {
                        LogUtils.d(
                            "CreationResultActivity",
                            "创建订单成功: $data"
                        )
                        runOnUiThread {
                            LoadingDialogUtils.dismiss()

                            try {
                                // Same handling as the direct flows: empty data stops, Alipay data
                                // is encoded, the timeout is armed and the callback class matches
                                // the chosen method.
                                val orderData = data

                                // 检查订单数据
                                if (orderData.isEmpty()) {
                                    ToastUtil.show(
                                        this@MFCCreationResultActivity,
                                        "订单数据为空"
                                    )
                                    return@runOnUiThread
                                }

                                // 根据支付类型处理订单数据
                                val finalOrderData = if (payType == 1) {
                                    // 支付宝订单数据需要URL编码处理
                                    encodeAlipayOrderString(orderData)
                                } else {
                                    // 微信订单数据直接使用
                                    orderData
                                }
                                
                                // 启动支付超时检测
                                startPaymentTimeoutCheck(if (payType == 0) "微信" else "支付宝")

                                // 调用支付
                                SecurePaymentManager.pay(
                                    this@MFCCreationResultActivity,
                                    paymentMethod,
                                    finalOrderData,
                                    if (paymentMethod == SecurePaymentManager.PaymentMethod.ALIPAY) CreationResultAlipayPaymentCallback(this@MFCCreationResultActivity) else CreationResultWechatPaymentCallback(this@MFCCreationResultActivity)
                                )

                            } catch (e: Exception) {
                                LogUtils.e(
                                    "CreationResultActivity",
                                    "支付调用失败: ${e.message}"
                                )
                                ToastUtil.show(this@MFCCreationResultActivity, "支付调用失败: ${e.message}")
                            }
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(
                            "CreationResultActivity",
                            "创建订单失败: code=$code, errorMsg=$errorMsg"
                        )
                        runOnUiThread {
                            LoadingDialogUtils.dismiss()
                            ToastUtil.show(this@MFCCreationResultActivity, "创建订单失败: $errorMsg")
                        }
                    }
                })

        } catch (e: Exception) {
            LogUtils.e(
                "CreationResultActivity",
                "处理挽留购买失败: ${e.message}"
            )
            LoadingDialogUtils.dismiss()
        }

    }

    /**
     * 开始支付超时检测
     */
    private fun startPaymentTimeoutCheck(paymentType: String) {
        // 取消之前的超时检测
        cancelPaymentTimeoutCheck()
        
        // 重置回调标志
        hasReceivedAnyPaymentCallback = false
        
        // Any earlier check is cancelled and the received flag cleared first, so only one timeout
        // is ever pending and it judges only results that arrive after this point.
        LogUtils.d("CreationResultActivity", "启动${paymentType}支付超时检测，超时时间: ${PAYMENT_TIMEOUT_DURATION / 1000}秒")
        
        val activity = this
        // The flag is read when the runnable fires, not when it is posted. Example: if a result
        // sets hasReceivedAnyPaymentCallback at 20 s without cancelling, the run at 60 s only
        // logs; with no result at all, the timeout dialog appears and a "Timeout" pay state is
        // tracked.
        paymentTimeoutRunnable = Runnable {
            if (!hasReceivedAnyPaymentCallback) {
                LogUtils.e("CreationResultActivity", "${paymentType}支付超时，未收到支付回调")
                // 显示超时错误提示
                activity.showPaymentErrorDialog("${paymentType}支付超时，未收到支付结果，请稍后查询订单状态")
                
                // 统计支付超时
                com.zalberio.nfghddfg.utils.UmengEventTracker.trackPayState(
                    activity,
                    "Timeout"
                )
            } else {
                LogUtils.d("CreationResultActivity", "${paymentType}支付超时检测已取消（已收到回调）")
            }
        }
        
        // The field was assigned just above on the same thread, so the non-null assertion holds.
        paymentTimeoutHandler.postDelayed(paymentTimeoutRunnable!!, PAYMENT_TIMEOUT_DURATION)
    }

    /**
     * 取消支付超时检测
     */
    fun cancelPaymentTimeoutCheck() {
        // Does nothing when no check is pending, so every result path and onDestroy can call it
        // without knowing whether a timeout is armed.
        paymentTimeoutRunnable?.let {
            paymentTimeoutHandler.removeCallbacks(it)
            paymentTimeoutRunnable = null
            LogUtils.d("CreationResultActivity", "已取消支付超时检测")
        }
    }

    /**
     * 显示支付错误弹窗
     */
    fun showPaymentErrorDialog(errorMessage: String) {
        // Before the dialog opens, trigger_type is filled in when absent so later readers of the
        // intent find the resultcover context; the template, collect and goods ids are read from
        // that same intent.
        LogUtils.d("CreationResultActivity", "显示支付错误弹窗: $errorMessage")
        
        // 确保 Intent 中有必要的参数（防止压制相关的参数丢失）
        if (!intent.hasExtra("trigger_type")) {
            intent.putExtra("trigger_type", "resultcover")
        }
        val templateId = intent.getStringExtra("template_id") ?: ""
        val collectId = intent.getStringExtra("collect_id") ?: ""
        val goodsId = intent.getStringExtra("goods_id") ?: ""
        if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) {
            intent.putExtra("template_id", templateId)
        }
        if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) {
            intent.putExtra("collect_id", collectId)
        }
        if (goodsId.isNotEmpty() && !intent.hasExtra("goods_id")) {
            intent.putExtra("goods_id", goodsId)
        }
        
        // The error dialog's buttons are handled by PaymentErrorDialogListener, which receives
        // both the dialog and this activity.
        val errorDialog = CommonPopupDialog(
            this,
            CommonPopupDialog.DialogType.ERROR
        )
        errorDialog.setMessage(errorMessage)
        errorDialog.setOnDialogClickListener(PaymentErrorDialogListener(errorDialog, this))
        errorDialog.show()
    }

    /**
     * 重试上次支付
     */
    internal fun retryLastPayment() {
        // Repeats the last startDirectPayment call with the stored goods and method; with nothing
        // stored, as before any direct payment, it only shows a toast.
        LogUtils.d("CreationResultActivity", "重试上次支付")
        
        // 使用保存的支付参数重试
        val goods = lastPaymentGoods
        if (goods != null && lastPaymentMethod != -1) {
            LogUtils.d("CreationResultActivity", "使用保存的支付参数重试: 商品=${goods.name}, 支付方式=$lastPaymentMethod")
            startDirectPayment(goods, lastPaymentMethod)
        } else {
            LogUtils.e("CreationResultActivity", "没有保存的支付参数，无法重试")
            ToastUtil.show(this, "无法重试，请重新选择支付")
        }
    }

    /**
     * 支付宝订单字符串URL编码处理
     * 将订单JSON的所有非空value进行URL编码后以&拼接
     */
    private fun encodeAlipayOrderString(jsonString: String): String {
        // Turns the order JSON into key=value pairs joined with "&", URL-encoding the values in
        // UTF-8 but not the keys and skipping empty values. Example: {"a":"x y","b":""} becomes
        // "a=x+y". Non-string values are written in their string form, and if parsing fails the
        // input is returned unchanged.
        return try {
            val jsonObject = JSONObject(jsonString)
            val encodedPairs = mutableListOf<String>()

            // 遍历JSON对象的所有键值对
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.optString(key, "")
                if (value.isNotEmpty()) {
                    val encodedValue = java.net.URLEncoder.encode(value, "UTF-8")
                    encodedPairs.add("$key=$encodedValue")
                }
            }

            encodedPairs.joinToString("&")
        } catch (e: Exception) {
            LogUtils.e(
                "CreationResultActivity",
                "支付宝订单字符串URL编码失败: ${e.message}"
            )
            // 如果解析失败，返回原始字符串
            jsonString
        }
    }
}
