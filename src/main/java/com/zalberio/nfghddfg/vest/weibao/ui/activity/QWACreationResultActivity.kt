/*
 * Shows a finished work (a looping video, a swiping image gallery or a single image) and lets the
 * user save it to the gallery or share it, with paid pop-ups in front of both. onCreate reads the
 * intent extras and renders the content. Unless the work is points-made, ad-unlocked or from a
 * free template, it then disables save and share and asks PayPopTriggerManager for a result-cover
 * config, which opens MembershipPopupDialog. Subscribing picks a goods item and a payment method,
 * creates an order and hands it to SecurePaymentManager. Callbacks, a sticky EventBus event and a
 * 60-second timeout then race to report the outcome, coordinated by two shared flags.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityCreationResultWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LoadingDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.MembershipPopupDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSVideoSaver
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.use

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * 作品结果页面
 *
 * 功能：
 * - 显示视频预览和封面
 * - 下载视频到本地
 * - 分享视频
 */
class QWACreationResultActivity : BaseActivity<ActivityCreationResultWeibaoBinding>() {

    /**
     * Drives both the rendering in setupContent and the save path in performSaveContent. Any value
     * other than RESULT_TYPE_VIDEO or RESULT_TYPE_MULTI falls into the single-image branch, so an
     * unknown extra behaves exactly like RESULT_TYPE_SINGLE.
     */
    private var resultType: Int = RESULT_TYPE_SINGLE
    /**
     * Read from EXTRA_RESULT_ID; in this class it is only written to the log.
     */
    private var resultId: String = ""
    private var resultTitle: String = "作品名称"
    /**
     * Paths or URLs of the work. For video results the video source is also searched for in this
     * same list by findVideoUrl. Entries starting with "/" are treated as local files by the share
     * and download code.
     */
    private var resultImages: List<String> = emptyList()  // 单张图片或多张图片
    private var fromWorkFragment = false  // 是否从作品集合页面过来
    /**
     * While true, onBackPressed returns without calling super, so the system back key cannot leave
     * the page. It is set during video share preparation and while the membership pop-up is up,
     * and cleared by enableBackButton.
     */
    private var isBackButtonDisabled = false  // 系统返回键是否被禁用
    private var currentLoadingDialog: LoadingDialog? = null
    /**
     * Kept so that the exit confirmation's view-result button can reopen the same membership
     * pop-up without a new request. It is assigned each time showMembershipPopup gets past its
     * member check.
     */
    private var resultCoverConfig: SzkjGoodsPayPopRespVO? = null  // 结果上盖弹窗配置，用于重新显示弹窗
    /**
     * Non-null only while the result-cover pop-up is considered open. Every path that dismisses it
     * also nulls it, so the member check in onResume and the cleanup in onDestroy do not act on a
     * stale dialog.
     */
    var membershipDialog: MembershipPopupDialog? = null  // 结果上盖弹窗
    /**
     * Delay in seconds before the result-cover check runs. onCreate multiplies it by 1000, so 3
     * posts after 3000 ms, while 0 or a negative value posts with no delay.
     */
    private var resultcoverTime: Long = 0  // 结果页面弹窗显示时间（秒）
    /**
     * If any of these three flags is true, onCreate skips the result-cover pop-up and both the
     * save and share buttons skip the pay pop-up.
     */
    private var isPointsCreated: Boolean = false  // 是否为积分制作的作品
    private var isFreeCreated: Boolean = false  // 是否为观看激励视频免费制作的作品
    private var isFreeTemplate: Boolean = false  // 模板是否免费
    /**
     * Used by tryAlternativeImageSource as the first fallback image to share when the first result
     * entry is empty.
     */
    private var templateCoverUrl: String = ""  // 模板封面图URL
    /**
     * Incremented by the VideoView error listener and not reset in this class. The first
     * maxVideoRetries errors (1, 2, 3) each schedule a reload; the fourth and any later error show
     * a toast instead.
     */
    private var videoRetryCount = 0
    private val maxVideoRetries = 3
    /**
     * Shared XPermissionManager instance used to check and request storage permission before
     * saving or sharing.
     */
    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Creates payment orders. Each listener result is moved onto the UI thread with runOnUiThread
     * before dialogs or toasts are touched.
     */
    private val publicRepository = PublicRepository()

    // 防重复点击相关变量
    private var lastShareTime = 0L
    /**
     * True from handleShareContent until enableShareButton runs. While it is set, the share click
     * listener refuses clicks, in addition to the time-interval check.
     */
    private var isSharing = false
    /**
     * A second share click less than 2000 ms after the last accepted one is refused. For example,
     * a click 1500 ms after an accepted one is rejected, while one at 2000 ms passes.
     */
    private val shareClickInterval = 2000L  // 2秒防重复点击间隔

    // 支付相关变量
    private var lastPaymentGoods: PayPopGoodsVO? = null
    /**
     * Together with lastPaymentGoods, holds the last payment started through startDirectPayment so
     * retryLastPayment can repeat it. -1 means nothing has been started, and retry then refuses.
     */
    private var lastPaymentMethod: Int = -1
    /**
     * Main-looper handler that holds the single pending timeout runnable;
     * cancelPaymentTimeoutCheck removes it from here.
     */
    private val paymentTimeoutHandler = Handler(Looper.getMainLooper())
    private var paymentTimeoutRunnable: Runnable? = null
    /**
     * 60000 ms. If no outcome flag is set when this elapses, the timeout runnable shows an error
     * dialog and logs a tracking event.
     */
    private val PAYMENT_TIMEOUT_DURATION = 60000L
    /**
     * Set when a SecurePaymentManager callback, or a WeChat cancel event, has already handled the
     * outcome. The EventBus handler checks it so success or failure is not reported twice.
     */
    internal var hasReceivedPaymentCallback = false
    /**
     * Set by any outcome, whether it comes from a callback or an event. The timeout runnable
     * checks only this flag, and startPaymentTimeoutCheck clears it when a new payment begins.
     */
    internal var hasReceivedAnyPaymentCallback = false

    companion object {
        // 支付方式常量
        const val PAYMENT_METHOD_ALIPAY = 1        // 支付宝
        const val PAYMENT_METHOD_WECHAT = 2        // 微信

        /**
         * Values of EXTRA_RESULT_TYPE; RESULT_TYPE_SINGLE is used when the extra is absent.
         */
        const val RESULT_TYPE_VIDEO = 1
        const val RESULT_TYPE_MULTI = 2
        const val RESULT_TYPE_SINGLE = 3

        /**
         * Intent extra keys read in onCreate. The keys template_id, collect_id, goods_id and
         * trigger_type are written as literals elsewhere in this class and are both read from and
         * written to this activity's own intent.
         */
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
    }

    /**
     * 处理微信支付结果事件（sticky 事件）
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        // Sticky delivery means a result posted before this subscriber registered still arrives
        // when it registers. onResume also looks the sticky event up and calls this method
        // directly.
        LogUtils.d("CreationResultActivity", "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}")
        LogUtils.d("CreationResultActivity", "当前状态: hasReceivedPaymentCallback=$hasReceivedPaymentCallback, hasReceivedAnyPaymentCallback=$hasReceivedAnyPaymentCallback")

        // 移除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)

        // The sticky copy is removed before any handling, so the onResume lookup does not process
        // the same result again. Any result string other than SUCCESS, CANCEL or FAILED is
        // ignored.
        when (event.result) {
            "SUCCESS" -> {
                // A success from the event only acts when no SecurePaymentManager callback has
                // already handled the payment. This keeps the success toast and
                // refreshUserInfoAndCloseDialog to one run per payment. The timeout is cancelled
                // in either case.
                hasReceivedAnyPaymentCallback = true
                cancelPaymentTimeoutCheck()

                // 回调尚未处理时，由 EventBus 的结果补充处理
                if (!hasReceivedPaymentCallback) {
                    LogUtils.d("CreationResultActivity", "微信支付成功（通过 EventBus 确认，回调未处理）")
                    if (!isFinishing && !isDestroyed) {
                        ToastUtil.show(this@QWACreationResultActivity, "支付成功！")
                        refreshUserInfoAndCloseDialog()
                    }
                } else {
                    LogUtils.d("CreationResultActivity", "微信支付成功（已通过回调处理）")
                }
            }
            "CANCEL" -> {
                hasReceivedAnyPaymentCallback = true
                // Cancel always shows the dialog, even if a callback already reported it. It also
                // sets both flags, so the SUCCESS and FAILED checks ignore a later event and the
                // timeout runnable stays silent.
                hasReceivedPaymentCallback = true
                cancelPaymentTimeoutCheck()
                LogUtils.d("CreationResultActivity", "微信支付取消（通过 EventBus 确认）")
                if (!isFinishing && !isDestroyed) {
                    showPaymentErrorDialog("支付已取消")
                }
            }
            "FAILED" -> {
                // Follows the same pattern as SUCCESS: the error dialog appears only when no
                // callback has shown one. The finishing and destroyed checks keep the dialog from
                // being attached to a dying window.
                hasReceivedAnyPaymentCallback = true
                cancelPaymentTimeoutCheck()

                // 如果回调还没有处理失败，显示错误
                if (!hasReceivedPaymentCallback) {
                    LogUtils.e("CreationResultActivity", "微信支付失败（通过 EventBus 确认，回调未处理）: ${event.errorCode} - ${event.errorMessage}")
                    if (!isFinishing && !isDestroyed) {
                        showPaymentErrorDialog("微信支付失败: ${event.errorMessage}")
                    }
                } else {
                    LogUtils.d("CreationResultActivity", "微信支付失败（已通过回调处理）")
                }
            }
        }
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityCreationResultWeibaoBinding {
        return ActivityCreationResultWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here. The extras are read before initView and setupContent, which use
        // resultTitle, resultType and resultImages. EventBus is registered before any payment can
        // start, so a WeChat result cannot arrive unheard.
        super.onCreate(savedInstanceState)

        // 获取传递的参数
        resultType = intent.getIntExtra(EXTRA_RESULT_TYPE, RESULT_TYPE_SINGLE)
        // Missing extras become empty values. An empty resultImages makes the single-image view
        // load an empty URL and the gallery show one empty page.
        resultId = intent.getStringExtra(EXTRA_RESULT_ID) ?: ""
        resultTitle = intent.getStringExtra(EXTRA_RESULT_TITLE) ?: "作品名称"
        resultImages = intent.getStringArrayListExtra(EXTRA_RESULT_IMAGES) ?: arrayListOf()
        fromWorkFragment = intent.getBooleanExtra(EXTRA_FROM_WORK_FRAGMENT, false)
        templateCoverUrl = intent.getStringExtra(EXTRA_TEMPLATE_COVER_URL) ?: ""
        resultcoverTime = intent.getLongExtra(EXTRA_RESULTCOVER_TIME, 0)
        isPointsCreated = intent.getBooleanExtra(EXTRA_IS_POINTS_CREATED, false)
        isFreeCreated = intent.getBooleanExtra(EXTRA_IS_FREE_CREATED, false)
        isFreeTemplate = intent.getBooleanExtra(EXTRA_IS_FREE_TEMPLATE, false)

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

        // 打点：进入结果页
        val templateId = intent.getStringExtra("template_id") ?: ""
        // template_id is read from the intent as a literal key, here and in each click handler.
        // When it is missing, the tracking call receives an empty id.
        UmengEventTracker.trackProcessPage(this, "result_page", templateId)

        // 注册 EventBus 用于接收微信支付结果
        if (!EventBus.getDefault().isRegistered(this)) {
            // EventBus throws when the same subscriber registers twice, hence the isRegistered
            // guard. onDestroy unregisters behind the same check.
            EventBus.getDefault().register(this)
            LogUtils.d("CreationResultActivity", "已注册 EventBus")
        }

        // initView wires the buttons and setupContent fills the preview. Both run before the
        // pop-up decision below and do not depend on it.
        initView()
        setupContent()

        // 积分制作的作品、观看激励视频免费制作或免费模板不触发结果上盖弹窗
        if (isPointsCreated || isFreeCreated || isFreeTemplate) {
            // Free works return here before the buttons are disabled, so save and share stay
            // enabled and no result-cover request is made.
            if (isPointsCreated) {
                LogUtils.d("CreationResultActivity", "积分制作的作品，跳过结果上盖弹窗和会员流程")
            }
            if (isFreeCreated) {
                LogUtils.d("CreationResultActivity", "观看激励视频免费制作的作品，跳过结果上盖弹窗和会员流程")
                // 清除免费制作标记
                val prefs = SharedPreferencesManager.getInstance()
                // Writes false under free_creation_allowed, so the stored rewarded-video allowance
                // is cleared once this result is shown.
                prefs.saveBoolean("free_creation_allowed", false)
                LogUtils.d("CreationResultActivity", "制作完成，已清除观看激励视频免费制作标记")
            }
            if (isFreeTemplate) {
                LogUtils.d("CreationResultActivity", "免费模板，跳过结果上盖弹窗和会员流程")
            }
            return
        }

        // 触发结果上盖弹窗
        // 如果接口返回时间 > 0，则按接口时间延迟显示
        val delayMs = if (resultcoverTime > 0) resultcoverTime * 1000 else 0L
        LogUtils.d("CreationResultActivity", "结果上盖弹窗时机: ${resultcoverTime}s, delayMs=$delayMs")
        LogUtils.d("CreationResultActivity", "准备触发结果上盖弹窗")

        // 在结果上盖弹窗显示之前，禁用保存和分享按钮
        disableSaveAndShareButtons()
        LogUtils.d("CreationResultActivity", "已禁用保存和分享按钮，等待结果上盖弹窗检查")

        // After delayMs (resultcoverTime × 1000, e.g. 5 gives 5000 ms), the check runs only if the
        // activity is still alive. A null config or a dead activity both re-enable the buttons
        // that disableSaveAndShareButtons switched off just before. A non-null config goes to
        // showMembershipPopup, which returns early for members.
        binding.root.postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("CreationResultActivity", "开始触发结果上盖弹窗检查")
                // triggerResultCoverPopup decides whether a pop-up applies. Its callback is the
                // only place a result-cover config reaches this class.
                PayPopTriggerManager.triggerResultCoverPopup(this) { config ->
                    if (config != null) {
                        LogUtils.d("CreationResultActivity", "收到结果上盖弹窗配置，开始显示")
                        showMembershipPopup(config)
                    } else {
                        LogUtils.d("CreationResultActivity", "没有结果上盖弹窗配置，恢复按钮状态")
                        // 当结果上盖接口没有返回数据或不满足条件时，恢复按钮状态
                        enableSaveAndShareButtons()
                    }
                }
            } else {
                LogUtils.w("CreationResultActivity", "Activity已销毁，取消结果上盖弹窗触发")
                // 恢复按钮状态
                enableSaveAndShareButtons()
            }
        }, delayMs)
    }

    /**
     * Registers the back, share and save handlers through ClickUtils. The title comes from
     * resultTitle, so this must run after the extras are read.
     */
    override fun initView() {
        // 设置标题
        binding.tvTitle.text = resultTitle

        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            LogUtils.d("CreationResultActivity", "点击返回按钮，直接回到模版详情页面")
            val templateId = intent.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(this, "result_page_close", templateId)
            // This toolbar button does not consult isBackButtonDisabled. It tracks the same
            // result_page_close event as the system back key and finishes directly.
            finish()
        }

        // 分享按钮
        ClickUtils.setOnClickListener(binding.btnShare) {
            // 防重复点击检查：检查是否正在分享中
            if (isSharing) {
                // Two guards apply in turn: an in-progress share (isSharing), then the 2-second
                // interval. Only a click that passes both updates lastShareTime.
                ToastUtil.show(this, "分享操作正在进行中，请稍候...")
                return@setOnClickListener
            }

            // 防重复点击检查：检查时间间隔
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastShareTime < shareClickInterval) {
                ToastUtil.show(this, "点击太快了，请稍候...")
                return@setOnClickListener
            }

            // lastShareTime is updated before the pay pop-up is shown. A click whose pop-up ends
            // without continuing still starts a new 2-second window.
            lastShareTime = currentTime

            // 打点：结果页点击分享
            val templateId = intent.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(this, "result_page_share", templateId)

            // 审核模式（viewType=0）时跳过弹窗
            val isReviewMode = PayPopManager.getInstance().getViewType() == 0

            // The pay pop-up applies only to paid works outside review mode (viewType 0). Share
            // passes the same "resultsave" key as the save button. Its callback continues to
            // handleShareContent only when called with null; any non-null value leaves the share
            // unstarted.
            if (!isPointsCreated && !isFreeCreated && !isFreeTemplate && !isReviewMode) {
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "resultsave",
                    { shouldContinue ->
                        if (shouldContinue == null) {
                            // 用户可以继续分享（观看了广告或已会员）
                            handleShareContent()
                        }
                    },
                    true,
                    false,
                    { }
                )
            } else {
                if (isPointsCreated || isFreeCreated || isFreeTemplate) {
                    LogUtils.d("CreationResultActivity", "积分制作、观看激励视频免费制作或免费模板的作品，跳过付费弹窗，直接分享")
                }
                if (isReviewMode) {
                    LogUtils.d("CreationResultActivity", "审核模式（viewType=0），跳过付费弹窗，直接分享")
                }
                // handleShareContent itself sets isSharing and dims the share button, so nothing
                // needs to be done here first.
                handleShareContent()
            }
        }

        // 保存按钮
        ClickUtils.setOnClickListener(binding.btnSave) {
            // 打点：结果页点击保存
            val templateId = intent.getStringExtra("template_id") ?: ""
            // Save has no time-interval guard. Instead, handleSaveContent disables btnSave until
            // the save finishes or fails.
            UmengEventTracker.trackProcessClick(this, "result_page_save", templateId)

            // 审核模式（viewType=0）时跳过弹窗
            val isReviewMode = PayPopManager.getInstance().getViewType() == 0

            // Same gating as share, with the same "resultsave" key. A non-null callback value
            // leaves the save button untouched because handleSaveContent has not run yet.
            if (!isPointsCreated && !isFreeCreated && !isFreeTemplate && !isReviewMode) {
                PayPopTriggerManager.triggerPayPop(
                    this,
                    "resultsave",
                    { shouldContinue ->
                        if (shouldContinue == null) {
                            // 用户可以继续保存（观看了广告或已会员）
                            handleSaveContent()
                        }
                    },
                    true,
                    false,
                    { }
                )
            } else {
                if (isPointsCreated || isFreeCreated || isFreeTemplate) {
                    LogUtils.d("CreationResultActivity", "积分制作、观看激励视频免费制作或免费模板的作品，跳过付费弹窗，直接保存")
                }
                if (isReviewMode) {
                    LogUtils.d("CreationResultActivity", "审核模式（viewType=0），跳过付费弹窗，直接保存")
                }
                handleSaveContent()
            }
        }
    }

    /**
     * Uses the same three-way split as performSaveContent, so an unknown type both renders and
     * saves as a single image.
     */
    private fun setupContent() {
        when (resultType) {
            RESULT_TYPE_VIDEO -> setupVideoContent()
            RESULT_TYPE_MULTI -> setupMultiImageContent()
            else -> setupSingleImageContent()
        }
    }

    private fun setupSingleImageContent() {
        // Only the first entry is shown, even when more exist. An empty list hands an empty URL to
        // GlideUtil.
        binding.bannerGallery.visibility = View.GONE
        binding.videoView.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE

        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(this, imageUrl, binding.ivSingleImage)
    }

    /**
     * An empty list becomes a single empty entry so the banner always has one page. The click
     * callback ignores both of its arguments.
     */
    private fun setupMultiImageContent() {
        binding.videoView.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        val images = if (resultImages.isNotEmpty()) resultImages else listOf("")
        val adapter = BannerStringAdapter(images) { _, _ -> }
        binding.bannerGallery.setAdapter(adapter)
        // 自动循环播放
        binding.bannerGallery.isAutoLoop(true)
        // 设置画廊效果
        binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        // 设置圆角
        binding.bannerGallery.setBannerRound(10f)

        binding.bannerGallery.start()
    }

    /**
     * Only videoContainer is made visible; the other two views are hidden. The local-file check
     * applies only to non-http paths. A missing local file returns right after the container is
     * shown, without the toast that the empty-URL branch gives.
     */
    private fun setupVideoContent() {
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE
        binding.videoContainer.visibility = View.VISIBLE

        // 查找视频文件
        val videoUrl = findVideoUrl()
        if (videoUrl.isNotEmpty()) {
            val isNetworkVideo = videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
            // 本地视频文件不可访问时直接返回
            if (!isNetworkVideo && !isVideoAccessible(videoUrl)) {
                return
            }
            try {
                if (isNetworkVideo) {
                    binding.videoView.setVideoURI(Uri.parse(videoUrl))
                } else {
                    binding.videoView.setVideoPath(videoUrl)
                }

                // Once prepared, the player loops and playback starts only if the activity is
                // still alive. The completion listener below restarts as well, for any completion
                // event that still arrives.
                binding.videoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    if (!isFinishing && !isDestroyed) {
                        binding.videoView.start()
                    }
                }

                // mp.start() on the MediaPlayer handed to the listener restarts from the end. The
                // alive check keeps a finishing page from restarting sound.
                binding.videoView.setOnCompletionListener { mp ->
                    if (!isFinishing && !isDestroyed) {
                        mp.start() // 重新开始播放
                    }
                }

                // Each error increments videoRetryCount. With maxVideoRetries at 3, errors 1, 2
                // and 3 each post a reload, and error 4 or later shows a toast. The budget covers
                // the whole page, not one source.
                binding.videoView.setOnErrorListener { _, what, _ ->
                    videoRetryCount++
                    if (videoRetryCount <= maxVideoRetries) {
                        // Each retry waits 1000 ms, then reopens the source and starts again.
                        binding.videoView.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                try {
                                    if (isNetworkVideo) {
                                        binding.videoView.setVideoURI(Uri.parse(videoUrl))
                                    } else {
                                        binding.videoView.setVideoPath(videoUrl)
                                    }
                                    binding.videoView.start()
                                } catch (e: Exception) {
                                    // 静默处理错误
                                }
                            }
                        }, 1000)
                    } else {
                        // Only the MediaPlayer what code picks the message; the extra code is
                        // ignored. Unlisted codes get the generic retry-later text.
                        val errorMsg = when (what) {
                            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "视频服务器连接失败，请检查网络"
                            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "不支持的视频格式"
                            MediaPlayer.MEDIA_ERROR_MALFORMED -> "视频文件格式错误"
                            MediaPlayer.MEDIA_ERROR_IO -> "视频文件读取失败，请检查网络连接"
                            else -> "视频播放失败，请稍后重试"
                        }
                        ToastUtil.show(this, errorMsg)
                    }
                    // Returning true marks the error as handled. VideoView then shows no error
                    // dialog of its own and does not call the completion listener for it.
                    true
                }

                // start() right after setting the source records the intent to play. VideoView
                // begins once prepared, and the onPrepared handler also calls start.
                if (!isFinishing && !isDestroyed) {
                    binding.videoView.start()
                }
            } catch (e: Exception) {
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            // When findVideoUrl finds nothing, each entry's apparent type is logged before the
            // unavailable-video toast.
            showVideoDebugInfo()
            ToastUtil.show(this, "视频文件不可用")
        }
    }

    /**
     * Logs a classification only. The first matching substring wins, in the order listed. For
     * example, "video_cover.jpg" is reported as possibly containing video, because the "video"
     * check comes before ".jpg".
     */
    private fun showVideoDebugInfo() {
        resultImages.forEachIndexed { index, url ->
            LogUtils.d("CreationResultActivity", "图片[$index]: $url")

            when {
                url.contains(".mp4", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到MP4视频")
                }
                url.contains(".webm", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到WebM视频")
                }
                url.contains(".avi", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到AVI视频")
                }
                url.contains(".mov", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到MOV视频")
                }
                url.contains(".mkv", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到MKV视频")
                }
                url.contains("video", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 可能包含视频")
                }
                url.contains("mp4", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 可能包含MP4")
                }
                url.contains(".jpg", ignoreCase = true) || url.contains(".jpeg", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到JPEG图片")
                }
                url.contains(".png", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到PNG图片")
                }
                url.contains(".gif", ignoreCase = true) -> {
                    LogUtils.d("CreationResultActivity", "  -> 检测到GIF图片")
                }
                else -> {
                    LogUtils.d("CreationResultActivity", "  -> 未知文件类型")
                }
            }
        }
        LogUtils.d("CreationResultActivity", "=== 视频调试信息结束 ===")
    }

    /**
     * Checks existence only, not readability or format. Any exception from File becomes false.
     */
    private fun isVideoAccessible(videoPath: String): Boolean {
        return try {
            val file = File(videoPath)
            val exists = file.exists()
            LogUtils.d("CreationResultActivity", "本地视频文件检查: $videoPath, 存在: $exists")
            exists
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "本地视频文件检查失败: $videoPath, 错误: ${e.message}")
            false
        }
    }

    /**
     * Three passes, in decreasing certainty. Example: for ["a.jpg", "clip_video_1", "b.mp4"], the
     * first pass returns "b.mp4" even though "clip_video_1" appears earlier. Every pass returns
     * the first match in list order.
     */
    private fun findVideoUrl(): String {
        LogUtils.d("CreationResultActivity", "开始查找视频文件，图片列表: $resultImages")

        val videoExtensions = listOf(".mp4", ".webm", ".avi", ".mov", ".mkv")
        val imageExtensions = listOf(".webp", ".jpg", ".jpeg", ".png", ".gif")

        // 首先查找明确的视频文件扩展名
        for (url in resultImages) {
            val lowerUrl = url.lowercase()
            // endsWith on the lowercased URL, so "X.MP4" matches. "x.mp4?sig=1" does not match
            // here and can only be found by the later passes.
            if (videoExtensions.any { lowerUrl.endsWith(it) }) {
                LogUtils.d("CreationResultActivity", "找到视频文件: $url")
                return url
            }
        }

        // 然后查找包含video关键词但不是图片扩展名的文件
        for (url in resultImages) {
            // An entry containing "video" in any case is accepted unless it ends in an image
            // extension. "video_thumb.png" is skipped and "video_stream" is returned.
            if (url.contains("video", ignoreCase = true)) {
                val lowerUrl = url.lowercase()
                if (!imageExtensions.any { lowerUrl.endsWith(it) }) {
                    LogUtils.d("CreationResultActivity", "找到可能的视频文件: $url")
                    return url
                }
            }
        }

        // 最后查找包含opus关键词的文件（可能是视频或图片）
        for (url in resultImages) {
            // Last resort: any entry containing "opus", in any case, with no extension check, so
            // an image URL can also be returned here.
            if (url.contains("opus", ignoreCase = true)) {
                LogUtils.d("CreationResultActivity", "找到opus视频文件: $url")
                return url
            }
        }

        LogUtils.w("CreationResultActivity", "未找到视频文件")
        // An empty string means no video. Each caller treats it as nothing to play, save or share
        // and shows its own toast.
        return ""
    }

    /**
     * 处理保存内容
     */
    internal fun handleSaveContent() {
        // 防止重复点击 - 禁用保存按钮
        binding.btnSave.isEnabled = false
        // btnSave is disabled before any async work. Every exit path, including permission denial,
        // an empty list and each saver's completion, calls enableSaveButton to restore it.
        binding.btnSave.alpha = 0.5f

        val hasPermission = permissionManager.hasStoragePermission(this)
        LogUtils.d("CreationResultActivity", "保存权限检查结果: $hasPermission")
        if (hasPermission) {
            // 已拥有权限，直接保存
            LogUtils.d("CreationResultActivity", "权限检查通过，开始保存内容")
            performSaveContent()
        } else {
            // 没有权限，请求权限
            LogUtils.w("CreationResultActivity", "权限检查失败，请求存储权限")
            // The request callback covers three outcomes: full grant saves, partial grant
            // (allGranted false) only toasts, and denial toasts. Each non-saving branch re-enables
            // the button.
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d("CreationResultActivity", "存储权限获取成功，开始保存内容")
                        performSaveContent()
                    } else {
                        LogUtils.w("CreationResultActivity", "部分权限获取失败")
                        ToastUtil.show(this@QWACreationResultActivity, "需要存储权限才能保存文件")
                        enableSaveButton()
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("CreationResultActivity", "存储权限请求被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(this@QWACreationResultActivity, "需要存储权限才能保存文件，请在设置中开启")
                    } else {
                        ToastUtil.show(this@QWACreationResultActivity, "需要存储权限才能保存文件")
                    }
                    enableSaveButton()
                }
            })
        }
    }

    /**
     * 启用保存按钮
     */
    internal fun enableSaveButton() {
        binding.btnSave.isEnabled = true
        binding.btnSave.alpha = 1.0f
    }

    /**
     * Same dispatch as setupContent. Each branch is responsible for re-enabling the save button
     * when it ends.
     */
    private fun performSaveContent() {
        when (resultType) {
            RESULT_TYPE_VIDEO -> saveVideo()
            RESULT_TYPE_MULTI -> saveMultipleImages()
            else -> saveSingleImage()
        }
    }

    /**
     * 保存单张图片
     */
    private fun saveSingleImage() {
        // An empty list returns early with the button re-enabled. Otherwise Glide decodes the
        // first entry into a Bitmap, and the target's callbacks write it and restore the button.
        if (resultImages.isEmpty()) {
            ToastUtil.show(this, "没有可保存的图片")
            enableSaveButton()
            return
        }

        val imageUrl = resultImages[0]
        LogUtils.d("CreationResultActivity", "开始保存单张图片: $imageUrl")

        // 显示保存中提示
        ToastUtil.show(this, "正在保存图片...")

        // SimpleTarget asks Glide for the original image size. saveBitmapToGallery then runs
        // inside the callback, on the thread Glide delivers to, which is the main thread.
        Glide.with(this).asBitmap().load(imageUrl).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val fileName = "HyShow_${System.currentTimeMillis()}.jpg"
                val success = saveBitmapToGallery(resource, fileName)

                if (success) {
                    ToastUtil.show(this@QWACreationResultActivity, "图片已保存到相册")
                } else {
                    ToastUtil.show(this@QWACreationResultActivity, "图片保存失败")
                }

                // 保存完成后恢复按钮状态
                enableSaveButton()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                LogUtils.e("CreationResultActivity", "图片加载失败")
                ToastUtil.show(this@QWACreationResultActivity, "图片加载失败")
                // 加载失败后恢复按钮状态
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

        LogUtils.d("CreationResultActivity", "开始保存多张图片，数量: ${resultImages.size}")

        // 显示保存中提示
        ToastUtil.show(this, "正在保存${resultImages.size}张图片...")

        // One Glide request per image, all in flight together. Both callbacks increment
        // processedCount, so the button is restored exactly when the last of totalCount finishes,
        // in whatever order. Example: three images with one load failure end with savedCount 2 and
        // processedCount 3, and the toast reports 2 saved.
        var savedCount = 0
        var processedCount = 0
        val totalCount = resultImages.size
        resultImages.forEachIndexed { index, imageUrl ->
            Glide.with(this).asBitmap().load(imageUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The index suffix keeps names distinct when several callbacks land in the
                    // same millisecond.
                    val fileName = "HyShow_${System.currentTimeMillis()}_${index}.jpg"
                    val success = saveBitmapToGallery(resource, fileName)

                    if (success) {
                        savedCount++
                        LogUtils.d("CreationResultActivity", "图片 ${index + 1} 保存成功")
                    } else {
                        LogUtils.e("CreationResultActivity", "图片 ${index + 1} 保存失败")
                    }

                    // 当所有图片都处理完成时，恢复按钮状态并显示结果
                    if (++processedCount == totalCount) {
                        enableSaveButton()

                        if (savedCount > 0) {
                            ToastUtil.show(this@QWACreationResultActivity, "已保存${savedCount}张图片到相册")
                        } else {
                            ToastUtil.show(this@QWACreationResultActivity, "图片保存失败")
                        }
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    LogUtils.e("CreationResultActivity", "图片 ${index + 1} 加载失败")

                    // 检查是否所有图片都处理完成
                    if (++processedCount == totalCount) {
                        enableSaveButton()

                        if (savedCount > 0) {
                            ToastUtil.show(this@QWACreationResultActivity, "已保存${savedCount}张图片到相册")
                        } else {
                            ToastUtil.show(this@QWACreationResultActivity, "图片保存失败")
                        }
                    }
                }
            })
        }
    }

    /**
     * findVideoUrl is called again rather than reusing the played source. The download runs on a
     * plain Thread, and both the success and exception paths return through runOnUiThread to toast
     * and restore the button.
     */
    private fun saveVideo() {
        val videoUrl = findVideoUrl()
        if (videoUrl.isEmpty()) {
            ToastUtil.show(this, "没有可保存的视频")
            enableSaveButton()
            return
        }

        LogUtils.d("CreationResultActivity", "开始保存视频: $videoUrl")

        // 显示保存中提示
        ToastUtil.show(this, "正在保存视频...")

        // 在后台线程下载并保存视频
        Thread {
            try {
                val fileName = "HyShow_${System.currentTimeMillis()}.mp4"
                val success = downloadAndSaveVideo(videoUrl, fileName)

                runOnUiThread {
                    if (success) {
                        ToastUtil.show(this, "视频已保存到相册")
                    } else {
                        ToastUtil.show(this, "视频保存失败")
                    }
                    // 保存完成后恢复按钮状态
                    enableSaveButton()
                }
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "保存视频失败: ${e.message}")
                runOnUiThread {
                    ToastUtil.show(this, "视频保存失败: ${e.message}")
                    // 保存失败后也要恢复按钮状态
                    enableSaveButton()
                }
            }
        }.start()
    }

    /**
     * Three routes. Devices that SystemDetectionUtils.isMIUI or
     * OPPOCompatibilityUtils.isOPPODevice report go to saveImageEnhanced and return its result.
     * All others write straight into MediaStore. Any exception returns false after logging a
     * diagnosis report.
     */
    internal fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        return try {
            // 检测是否为MIUI系统
            if (SystemDetectionUtils.isMIUI()) {
                LogUtils.d("CreationResultActivity", "检测到MIUI系统，使用增强图片保存方法")
                val success = OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
                if (!success) {
                    LogUtils.e("CreationResultActivity", "MIUI增强图片保存失败，开始诊断...")
                    val diagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                    LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$diagnosis")
                }
                return success
            }

            // 检测是否为OPPO设备
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("CreationResultActivity", "检测到OPPO设备，使用增强图片保存方法")
                val success = OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
                if (!success) {
                    LogUtils.e("CreationResultActivity", "OPPO增强图片保存失败，开始诊断...")
                    val diagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                    LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$diagnosis")
                }
                return success
            }

            // 通过MediaStore保存图片，Android 10+ 使用 IS_PENDING
            val contentValues = ContentValues().apply {
                // On API 29 and above, the row is placed under a Pictures subfolder and flagged
                // IS_PENDING=1, so the gallery does not list a half-written file. Older versions
                // get neither column.
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HyShow")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }

            // insert returns null when MediaStore refuses the row. Nothing has been written yet,
            // so there is nothing to delete.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri == null) {
                LogUtils.e("CreationResultActivity", "无法创建URI，可能是权限问题")
                return false
            }

            LogUtils.d("CreationResultActivity", "URI创建成功: $uri")

            // use closes the stream whether compress succeeds or throws. Quality 100 asks for the
            // highest JPEG quality.
            val success = contentResolver.openOutputStream(uri)?.use { outputStream ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    // 完成写入
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The same ContentValues object is cleared and reused to set IS_PENDING to
                        // 0, which publishes the image. Without this update the file would stay
                        // hidden on API 29 and above.
                        contentValues.clear()
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                        contentResolver.update(uri, contentValues, null, null)
                        LogUtils.d("CreationResultActivity", "图片已发布")
                    }
                    LogUtils.d("CreationResultActivity", "图片保存成功: $fileName")
                    true
                } else {
                    LogUtils.e("CreationResultActivity", "图片压缩失败")
                    // 删除失败的URI
                    try {
                        // A failed compress deletes the inserted row so no empty entry is left. A
                        // failure to delete is only logged.
                        contentResolver.delete(uri, null, null)
                    } catch (e: Exception) {
                        LogUtils.w("CreationResultActivity", "删除失败的URI时出错: ${e.message}")
                    }
                    false
                }
            } ?: run {
                // openOutputStream returned null. The inserted row is deleted and the function
                // returns false directly from inside run.
                LogUtils.e("CreationResultActivity", "无法打开输出流，可能是权限问题")
                // 如果失败，尝试删除已创建的URI
                try {
                    contentResolver.delete(uri, null, null)
                } catch (e: Exception) {
                    LogUtils.w("CreationResultActivity", "删除失败的URI时出错: ${e.message}")
                }
                return false
            }

            // success is the Boolean produced inside use. Exceptions from insert, openOutputStream
            // or compress fall through to the outer catch.
            success
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "保存图片失败: ${e.message}")
            e.printStackTrace()

            LogUtils.e("CreationResultActivity", "图片保存失败，开始诊断...")
            val diagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
            LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$diagnosis")

            false
        }
    }

    /**
     * Runs on worker threads started by saveVideo and handleVideoShare, so it does not touch
     * views. OPPO devices use saveVideoEnhanced. All others open a URLConnection, require HTTP 200
     * and pass the open connection to HarmonyOSVideoSaver.saveVideo, which performs the write.
     */
    private fun downloadAndSaveVideo(videoUrl: String, fileName: String): Boolean {
        return try {
            // 验证URL
            if (videoUrl.isEmpty()) {
                LogUtils.e("CreationResultActivity", "视频URL为空")
                return false
            }

            // 检测是否为OPPO设备
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("CreationResultActivity", "检测到OPPO设备，使用增强保存方法")
                val success = OPPOCompatibilityUtils.saveVideoEnhanced(this, videoUrl, fileName)
                if (!success) {
                    LogUtils.e("CreationResultActivity", "OPPO增强保存失败，开始诊断...")
                    val mediaDiagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                    LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$mediaDiagnosis")
                    val downloadDiagnosis = OPPOCompatibilityUtils.testVideoDownload(this, videoUrl)
                    LogUtils.e("CreationResultActivity", "OPPO下载测试:\n$downloadDiagnosis")
                }
                return success
            }

            // A path starting with "/" becomes a file: URL, so the same connection code reads
            // local files. That connection is not an HttpURLConnection, so the response-code check
            // below is skipped for it.
            val url = if (videoUrl.startsWith("/")) File(videoUrl).toURI().toURL() else URL(videoUrl)
            val connection = url.openConnection()
            // Both limits are 30000 ms. A server that stalls on connect or between reads fails the
            // save with an exception instead of holding the thread indefinitely.
            connection.connectTimeout = 30000 // 30秒连接超时
            connection.readTimeout = 30000    // 30秒读取超时

            // 设置User-Agent等请求头
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
            connection.setRequestProperty("Accept", "*/*")
            // Accept-Encoding identity asks the server not to compress the body, so the bytes read
            // are the video file itself.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Connection", "keep-alive")

            try {
                connection.connect()

                // 检查HTTP响应码
                if (connection is HttpURLConnection) {
                    // Only exactly 200 passes. Any other status, such as 206 or 404, disconnects
                    // and returns false. An exception while connecting also disconnects and
                    // returns false.
                    val responseCode = connection.responseCode
                    LogUtils.d("CreationResultActivity", "Response Code: $responseCode")
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        LogUtils.e("CreationResultActivity", "HTTP响应码异常: $responseCode")
                        connection.disconnect()
                        return false
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "连接建立失败: ${e.message}")
                (connection as? HttpURLConnection)?.disconnect()
                return false
            }

            // 使用鸿蒙兼容的视频保存方法，传递已打开的连接
            val success = HarmonyOSVideoSaver.saveVideo(this, videoUrl, fileName, connection)

            // success is whatever HarmonyOSVideoSaver reports. This method only logs it and runs
            // diagnostics when it is false.
            if (success) {
                LogUtils.d("CreationResultActivity", "视频保存成功")
            } else {
                LogUtils.e("CreationResultActivity", "视频保存失败")

                if (OPPOCompatibilityUtils.isOPPODevice()) {
                    LogUtils.e("CreationResultActivity", "OPPO设备视频保存失败，开始诊断...")
                    val mediaDiagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                    LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$mediaDiagnosis")
                    val videoTestResult = OPPOCompatibilityUtils.testVideoSave(this)
                    LogUtils.e("CreationResultActivity", "OPPO测试结果:\n$videoTestResult")
                    val downloadDiagnosis = OPPOCompatibilityUtils.testVideoDownload(this, videoUrl)
                    LogUtils.e("CreationResultActivity", "OPPO下载测试:\n$downloadDiagnosis")
                }
            }

            success
        } catch (e: Exception) {
            e.printStackTrace()

            if (OPPOCompatibilityUtils.isOPPODevice()) {
                val mediaDiagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(this)
                LogUtils.e("CreationResultActivity", "通用媒体保存诊断报告:\n$mediaDiagnosis")
                val downloadDiagnosis = OPPOCompatibilityUtils.testVideoDownload(this, videoUrl)
                LogUtils.e("CreationResultActivity", "OPPO下载测试:\n$downloadDiagnosis")
            }

            // Any exception ends here as false, including a MalformedURLException thrown by
            // URL(videoUrl) for a string without a protocol.
            false
        }
    }

    /**
     * Re-enables both buttons but leaves isSharing as it is. enableShareButton, by contrast, also
     * clears that flag.
     */
    internal fun enableSaveAndShareButtons() {
        LogUtils.d("CreationResultActivity", "恢复保存和分享按钮状态")
        binding.btnSave.isEnabled = true
        binding.btnSave.alpha = 1.0f
        binding.btnShare.isEnabled = true
        binding.btnShare.alpha = 1.0f
    }

    /**
     * 处理分享内容 - 分享图片
     */
    internal fun handleShareContent() {
        // 设置分享状态，防止重复点击
        isSharing = true

        // 禁用分享按钮
        binding.btnShare.isEnabled = false
        // isSharing and the dimmed button are set before the permission check. On grant the flow
        // forks by type, and each terminal branch calls enableShareButton, which also clears
        // isSharing.
        binding.btnShare.alpha = 0.5f

        LogUtils.d("CreationResultActivity", "=== 开始处理分享内容 ===")
        LogUtils.d("CreationResultActivity", "结果类型: $resultType")
        LogUtils.d("CreationResultActivity", "结果图片数量: ${resultImages.size}")
        LogUtils.d("CreationResultActivity", "结果图片列表: $resultImages")
        LogUtils.d("CreationResultActivity", "模板封面URL: $templateCoverUrl")

        val hasPermission = permissionManager.hasStoragePermission(this)
        LogUtils.d("CreationResultActivity", "分享权限检查结果: $hasPermission")
        if (hasPermission) {
            // 已拥有权限，直接分享
            LogUtils.d("CreationResultActivity", "权限检查通过，继续分享流程")
            if (resultType == RESULT_TYPE_VIDEO) {
                handleVideoShare()
            } else {
                handleImageShare()
            }
        } else {
            // 没有权限，请求权限
            LogUtils.w("CreationResultActivity", "权限检查失败，请求存储权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    LogUtils.d("CreationResultActivity", "存储权限请求成功，继续分享流程")
                    if (resultType == RESULT_TYPE_VIDEO) {
                        handleVideoShare()
                    } else {
                        handleImageShare()
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("CreationResultActivity", "存储权限请求被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(this@QWACreationResultActivity, "需要存储权限才能分享，请在设置中开启")
                    } else {
                        ToastUtil.show(this@QWACreationResultActivity, "需要存储权限才能分享")
                    }
                    // 权限被拒绝，重新启用分享按钮
                    enableShareButton()
                }
            })
        }

        // 注意：isSharing 状态标志将在分享流程完成或失败时重置
    }

    /**
     * 处理视频分享 - 使用系统分享功能
     * 先下载保存到本地，再使用本地文件进行分享
     */
    private fun handleVideoShare() {
        // The video is first saved through downloadAndSaveVideo under a Share-prefixed,
        // timestamped name. shareLocalVideoFile then looks it up in the public Movies directory by
        // that same name, so sharing works only if the saver wrote it there under exactly
        // fileName.
        val videoUrl = findVideoUrl()
        if (videoUrl.isEmpty()) {
            LogUtils.e("CreationResultActivity", "没有可分享的视频")
            ToastUtil.show(this, "没有可分享的视频")
            // 没有获取到视频文件，重新启用分享按钮
            enableShareButton()
            return
        }

        LogUtils.d("CreationResultActivity", "开始处理视频分享，视频URL: $videoUrl")

        // 显示loading对话框并禁用系统返回键
        showShareLoading(true)
        // Back is blocked while the loading dialog is up. Every outcome below calls
        // enableBackButton: the failure paths directly, the success path through
        // shareLocalVideoFile.
        disableBackButton()

        // 在后台线程中保存视频到本地
        Thread {
            try {
                val fileName = "HyShow_Share_${System.currentTimeMillis()}.mp4"

                // 首先保存视频到本地
                val success = downloadAndSaveVideo(videoUrl, fileName)

                runOnUiThread {
                    // The loading dialog is hidden before the chooser opens. On failure, back and
                    // share are restored here because shareLocalVideoFile is never reached.
                    if (success) {
                        LogUtils.d("CreationResultActivity", "视频保存成功，开始分享本地视频文件")
                        // 隐藏loading对话框
                        showShareLoading(false)
                        // 分享本地保存的视频文件
                        shareLocalVideoFile(fileName)
                    } else {
                        LogUtils.e("CreationResultActivity", "视频保存失败")
                        showShareLoading(false)
                        enableBackButton()
                        ToastUtil.show(this, "视频保存失败，无法分享")
                        // 视频保存失败，重新启用分享按钮
                        enableShareButton()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "保存视频失败: ${e.message}")
                runOnUiThread {
                    showShareLoading(false)
                    enableBackButton()
                    ToastUtil.show(this, "视频保存失败: ${e.message}")
                    // 视频保存异常，重新启用分享按钮
                    enableShareButton()
                }
            }
        }.start()
    }

    /**
     * 处理图片分享 - 直接显示分享
     */
    private fun handleImageShare() {
        // 选择要分享的图片
        val imageToShare = when (resultType) {
            // For both image types, only the first entry is shared. A video type never reaches
            // this method because handleShareContent routes it elsewhere, so the else branch
            // yields an empty string.
            RESULT_TYPE_MULTI -> {
                if (resultImages.isNotEmpty()) resultImages[0] else ""
            }
            RESULT_TYPE_SINGLE -> {
                if (resultImages.isNotEmpty()) resultImages[0] else ""
            }
            else -> ""
        }

        LogUtils.d("CreationResultActivity", "选择的图片URL: $imageToShare")
        LogUtils.d("CreationResultActivity", "图片类型: ${if (imageToShare.startsWith("/")) "本地文件" else "网络图片"}")

        if (imageToShare.isNotEmpty()) {
            LogUtils.d("CreationResultActivity", "准备分享图片: $imageToShare")

            // 检查是否为本地文件路径
            if (imageToShare.startsWith("/")) {
                // Entries starting with "/" are shared directly through FileProvider, without
                // re-encoding. Other entries are downloaded by Glide and shared as a cache copy.
                val localFile = File(imageToShare)
                if (localFile.exists()) {
                    shareImageFile(localFile)
                } else {
                    LogUtils.e("CreationResultActivity", "本地文件不存在: $imageToShare")
                    ToastUtil.show(this, "图片文件不存在")
                    enableShareButton()
                }
            } else {
                // 网络图片，先下载再分享
                downloadAndShareImage(imageToShare)
            }
        } else {
            LogUtils.w("CreationResultActivity", "没有可分享的图片，尝试其他策略")
            // An empty first entry falls back to other sources instead of failing immediately.
            tryAlternativeImageSource()
        }
    }

    /**
     * 尝试获取替代图片源
     * 使用多种策略确保能获取到图片进行分享
     */
    private fun tryAlternativeImageSource() {
        // 策略1: 使用模板封面图
        if (templateCoverUrl.isNotEmpty()) {
            // The template cover takes priority. The second strategy matters only when the first
            // entry was empty but a later one is not; for example, ["", "b.jpg"] shares b.jpg.
            // Both strategies always go through Glide, which also loads local paths.
            LogUtils.d("CreationResultActivity", "使用模板封面图作为备选: $templateCoverUrl")
            downloadAndShareImage(templateCoverUrl)
            return
        }
        // 策略2: 使用结果图片列表中的任意图片
        if (resultImages.isNotEmpty()) {
            val firstAvailableImage = resultImages.firstOrNull { it.isNotEmpty() }
            if (!firstAvailableImage.isNullOrEmpty()) {
                LogUtils.d("CreationResultActivity", "使用结果图片列表中的图片: $firstAvailableImage")
                downloadAndShareImage(firstAvailableImage)
                return
            }
        }
        // 所有策略都失败
        LogUtils.e("CreationResultActivity", "所有图片获取策略都失败")
        ToastUtil.show(this, "无法获取可分享的图片")
        // Reached when the cover is empty and the list is empty or holds only empty strings. The
        // share button and isSharing are reset so the user can try again.
        enableShareButton()
    }

    /**
     * 获取视频第一帧作为分享图片
     */
    private fun getVideoFirstFrame(): String {
        val videoUrl = findVideoUrl()
        if (videoUrl.isNotEmpty()) {
            LogUtils.d("CreationResultActivity", "找到视频文件，尝试获取第一帧: $videoUrl")
            return extractVideoFirstFrame(videoUrl)
        }
        return ""
    }

    /**
     * 使用MediaMetadataRetriever提取视频第一帧作为分享图片
     */
    private fun extractVideoFirstFrame(videoUrl: String): String {
        try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoUrl)
            val bitmap = retriever.frameAtTime
            retriever.release()

            if (bitmap != null) {
                val localImagePath = saveBitmapToFile(bitmap)
                if (localImagePath != null) {
                    LogUtils.d("CreationResultActivity", "成功提取视频第一帧: ${localImagePath.absolutePath}")
                    return localImagePath.absolutePath
                }
            }

            LogUtils.w("CreationResultActivity", "无法提取视频第一帧")
            // 都失败了，重新启用分享按钮
            enableShareButton()
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "提取视频第一帧失败: ${e.message}")
            // 发生异常，重新启用分享按钮
            enableShareButton()
        }

        return ""
    }

    /**
     * The Glide timeout of 30000 ms bounds the fetch. onResourceReady writes a JPEG copy into
     * cacheDir and shares it. Every failure path calls enableShareButton.
     */
    private fun downloadAndShareImage(imageUrl: String) {
        ToastUtil.show(this, "正在准备分享...")

        Glide.with(this).asBitmap().load(imageUrl).timeout(30000) // 30秒超时
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        // 保存到缓存目录
                        val file = saveBitmapToFile(resource)
                        if (file != null) {
                            shareImageFile(file)
                        } else {
                            ToastUtil.show(this@QWACreationResultActivity, "图片保存失败")
                            enableShareButton()
                        }
                    } catch (e: Exception) {
                        LogUtils.e("CreationResultActivity", "处理图片失败: ${e.message}")
                        ToastUtil.show(this@QWACreationResultActivity, "图片处理失败")
                        enableShareButton()
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    LogUtils.e("CreationResultActivity", "图片下载失败: $imageUrl")
                    ToastUtil.show(this@QWACreationResultActivity, "图片下载失败，请检查网络连接")
                    // 图片下载失败，重新启用分享按钮
                    enableShareButton()
                }
            })
    }

    /**
     * The file name has one-second resolution from the local clock, so two shares within the same
     * second write to the same share_image file. Quality 90 JPEG. Any exception returns null.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): File? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "share_image_${timeStamp}.jpg"
            val file = File(cacheDir, fileName)

            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
            fos.close()

            LogUtils.d("CreationResultActivity", "图片保存成功: ${file.absolutePath}")
            file
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "保存图片失败: ${e.message}")
            null
        }
    }

    private fun shareImageFile(imageFile: File) {
        try {
            // The FileProvider authority is packageName plus ".fileprovider" and must match a
            // provider declared for the app. The file must lie under a path that provider exposes,
            // or getUriForFile throws IllegalArgumentException, which is caught below.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} - 使用HyShow制作")
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@QWACreationResultActivity, "${packageName}.fileprovider", imageFile))
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen target read the content URI
                // without holding any storage permission itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "分享到"))
            // The share counts as finished once the chooser is launched. The button is re-enabled
            // without waiting for the target app.
            LogUtils.d("CreationResultActivity", "分享Intent创建成功，分享流程完成")
            // 分享完成，重新启用分享按钮
            enableShareButton()
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "创建分享Intent失败: ${e.message}")
            ToastUtil.show(this, "分享失败: ${e.message}")
            // 分享失败，重新启用分享按钮
            enableShareButton()
        }
    }

    /**
     * 分享本地保存的视频文件
     */
    private fun shareLocalVideoFile(fileName: String) {
        try {
            // 获取本地保存的视频文件
            val localFile = getSavedVideoFile(fileName)
            // getSavedVideoFile looks only in the public Movies directory. A null or missing file
            // ends the flow with a toast, and share and back are restored.
            if (localFile != null && localFile.exists()) {
                LogUtils.d("CreationResultActivity", "开始分享本地视频文件: ${localFile.absolutePath}")

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} - 使用HyShow制作的视频")
                    putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@QWACreationResultActivity, "${packageName}.fileprovider", localFile))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                startActivity(Intent.createChooser(shareIntent, "分享视频到"))
                LogUtils.d("CreationResultActivity", "视频分享Intent创建成功，分享流程完成")
                // 分享完成，重新启用分享按钮和系统返回键
                enableShareButton()
                enableBackButton()
            } else {
                LogUtils.e("CreationResultActivity", "本地视频文件不存在: $fileName")
                ToastUtil.show(this, "视频文件不存在，无法分享")
                // 文件不存在，重新启用分享按钮和系统返回键
                enableShareButton()
                enableBackButton()
            }
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "创建视频分享Intent失败: ${e.message}")
            ToastUtil.show(this, "视频分享失败: ${e.message}")
            // 分享异常，重新启用分享按钮和系统返回键
            enableShareButton()
            enableBackButton()
        }
    }

    /**
     * 获取本地保存的视频文件
     */
    private fun getSavedVideoFile(fileName: String): File? {
        return try {
            // 尝试从公共目录获取文件
            val publicFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName)
            // The path is built from
            // Environment.getExternalStoragePublicDirectory(DIRECTORY_MOVIES) plus fileName.
            // Existence is the only check; any exception returns null.
            if (publicFile.exists()) {
                LogUtils.d("CreationResultActivity", "找到保存的视频文件: ${publicFile.absolutePath}")
                publicFile
            } else {
                LogUtils.w("CreationResultActivity", "视频文件不存在: ${publicFile.absolutePath}")
                null
            }
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "获取保存的视频文件失败: ${e.message}")
            null
        }
    }

    /**
     * 显示或隐藏分享loading对话框
     */
    private fun showShareLoading(show: Boolean) {
        // Wrapped in runOnUiThread so worker-thread callers can use it. When called on the UI
        // thread, the block runs at once.
        runOnUiThread {
            if (show) {
                showLoadingDialog("正在准备视频分享...")
            } else {
                hideLoadingDialog()
            }
        }
    }

    /**
     * 显示loading对话框
     */
    private fun showLoadingDialog(message: String) {
        try {
            // Keeps the returned dialog so hideLoadingDialog dismisses that same instance.
            // Failures to show are only logged.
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
            currentLoadingDialog?.dismiss()
            currentLoadingDialog = null
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "隐藏loading对话框失败: ${e.message}")
        }
    }

    /**
     * 禁用系统返回键
     */
    private fun disableBackButton() {
        LogUtils.d("CreationResultActivity", "禁用系统返回键")
        // Read only by onBackPressed. It does not affect the toolbar back button.
        isBackButtonDisabled = true
    }

    /**
     * 启用系统返回键
     */
    internal fun enableBackButton() {
        LogUtils.d("CreationResultActivity", "启用系统返回键")
        // Called at every end of the video share flow, after the pop-up flows and from onDestroy.
        isBackButtonDisabled = false
    }

    /**
     * 重新启用分享按钮
     */
    private fun enableShareButton() {
        // This is the only place isSharing returns to false, so every share outcome has to end
        // here for the share button to accept clicks again.
        binding.btnShare.isEnabled = true
        binding.btnShare.alpha = 1.0f

        // 重置分享状态标志
        isSharing = false
    }

    /**
     * 禁用保存和分享按钮
     * 在上盖接口没有返回数据前，不应该点亮保存和分享按钮
     * 但如果用户已经是会员，则不需要禁用
     */
    private fun disableSaveAndShareButtons() {
        // 如果用户已经是会员，不需要禁用按钮（因为不会显示结果上盖弹窗）
        if (UserInfoManager.getInstance().isActiveMember()) {
            // Uses the cached member state. Members keep enabled buttons because
            // showMembershipPopup returns early for them anyway.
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
     * 完成当前页面并清除整个流程栈，返回到模板详情页
     */
    private fun finishAndClearStack() {
        // 根据来源页面决定返回逻辑
        if (fromWorkFragment) {
            // 从作品集合页面来的，直接返回
            LogUtils.d("CreationResultActivity", "从作品集合页面来的，直接返回")
            finish()
        } else {
            // 从制作流程来的，直接返回到模版详情页
            LogUtils.d("CreationResultActivity", "从制作流程来的，直接回到模版详情页面")

            try {
                // 根据模式选择返回对应的模板详情页
                val viewType = PayPopManager.getInstance().getViewType()
                val detailActivityClass = if (viewType == 0) {
                    // viewType=0：返回 TemplateDetailVestActivity
                    TemplateDetailVestActivity::class.java
                } else {
                    // 正常模式：返回 TemplateDetailActivity
                    TemplateDetailActivity::class.java
                }

                // 创建Intent直接跳转到对应的模版详情页
                val intent = Intent(this, detailActivityClass)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)

                // 结束当前结果页
                finish()
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "返回模板详情页面失败: ${e.message}")
                // 如果失败，至少结束当前页面
                finish()
            }
        }
        LogUtils.d("CreationResultActivity", "已返回上一页面")
    }

    override fun onResume() {
        // On every resume this does four things: handles a stored WeChat result, checks for a
        // pending dialog after 200 ms, refreshes member status, and resumes the video. In review
        // mode (viewType 0) it also forces save and share back on.
        super.onResume()
        LogUtils.d("CreationResultActivity", "onResume - 恢复视频播放")

        // 检查是否有未处理的 sticky 微信支付结果事件
        val stickyEvent = EventBus.getDefault()
            .getStickyEvent(WeChatPaymentResultEvent::class.java)
        // Handles any sticky result still stored. The handler removes it, so each result is
        // processed once.
        if (stickyEvent != null) {
            LogUtils.d("CreationResultActivity", "检测到 sticky 事件，立即处理: $stickyEvent")
            onWeChatPaymentResult(stickyEvent)
        }

        // 检查是否有待处理的弹窗（会员界面关闭后）
        // 延迟一小段时间，确保页面已经完全显示
        Handler(Looper.getMainLooper()).postDelayed({
            // The 200 ms delay lets the resumed window settle before PayPopTriggerManager looks
            // for a deferred dialog. The alive check covers a finish in between.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("CreationResultActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this@QWACreationResultActivity)
            }
        }, 200)

        // 实时获取最新的用户信息，检查是否是会员
        val userInfoManager = UserInfoManager.getInstance()
        // Refreshes member status from the server. If the user is now a member, an open
        // result-cover dialog is dismissed and back, save and share are restored with a toast. On
        // error, the cached state is used the same way, without the toast.
        userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("CreationResultActivity", "实时获取用户信息成功，会员状态: ${userInfo.isActiveMember()}")

                // 如果是会员，关闭可能显示的结果上盖弹窗
                if (userInfo.isActiveMember()) {
                    LogUtils.d("CreationResultActivity", "检测到用户是会员，关闭结果上盖弹窗")
                    runOnUiThread {
                        // 关闭结果上盖弹窗
                        if (membershipDialog != null && membershipDialog?.isShowing == true) {
                            LogUtils.d("CreationResultActivity", "结果上盖弹窗正在显示，立即关闭")
                            membershipDialog?.dismiss()
                            membershipDialog = null
                            enableBackButton()
                            enableSaveAndShareButtons()
                            ToastUtil.show(this@QWACreationResultActivity, "会员权益已生效！")
                        }
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("CreationResultActivity", "实时获取用户信息失败: code=$code, errorMsg=$errorMsg")

                // 即使接口调用失败，也检查缓存的用户信息
                if (userInfoManager.isActiveMember()) {
                    LogUtils.d("CreationResultActivity", "接口失败，但缓存显示用户是会员，关闭结果上盖弹窗")
                    runOnUiThread {
                        if (membershipDialog != null && membershipDialog?.isShowing == true) {
                            membershipDialog?.dismiss()
                            membershipDialog = null
                            enableBackButton()
                            enableSaveAndShareButtons()
                        }
                    }
                }
            }
        })

        // 只有视频类型才需要恢复播放
        if (resultType == RESULT_TYPE_VIDEO && binding.videoContainer.visibility == View.VISIBLE) {
            // Playback resumes only when the video container is visible, which means
            // setupVideoContent ran for a video result.
            LogUtils.d("CreationResultActivity", "检测到视频类型，恢复视频播放")
            resumeVideoPlayback()
        }

        // 根据当前用户状态更新按钮可用性
        if (PayPopManager.getInstance().getViewType() == 0) {
            // viewType=0，始终恢复按钮
            enableSaveAndShareButtons()
        }
    }

    override fun onPause() {
        // Only the video is paused. Dialogs, the payment timeout and pending posts keep running
        // while the activity is paused.
        super.onPause()
        LogUtils.d("CreationResultActivity", "onPause - 暂停视频播放")

        // 只有视频类型才需要暂停播放
        if (resultType == RESULT_TYPE_VIDEO && binding.videoContainer.visibility == View.VISIBLE) {
            LogUtils.d("CreationResultActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }

    override fun onDestroy() {
        // Teardown order: the payment timeout first, so its runnable cannot open a dialog on a
        // dead window. Then the EventBus subscription, the membership dialog via safeDismiss,
        // PayPopTriggerManager's pending tasks, and finally the video container's children.
        super.onDestroy()
        LogUtils.d("CreationResultActivity", "onDestroy - 清理资源")

        // 清理支付超时检测
        cancelPaymentTimeoutCheck()

        // 注销 EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
            LogUtils.d("CreationResultActivity", "已注销 EventBus")
        }

        // 清理弹窗资源
        membershipDialog?.safeDismiss()
        membershipDialog = null

        // 清理PayPopTriggerManager的延迟任务
        PayPopTriggerManager.cancelPendingTasks()

        // 确保按钮状态恢复
        enableBackButton()

        // 清理VideoView资源
        binding.videoContainer.removeAllViews()
    }

    /**
     * 恢复视频播放
     * 只负责控制播放，不重新配置视频源
     */
    private fun resumeVideoPlayback() {
        try {
            // If start throws, the whole source setup is redone through setupVideoContent, which
            // registers the listeners again.
            if (binding.videoView.isPlaying) {
                LogUtils.d("CreationResultActivity", "视频正在播放，无需恢复")
                return
            }

            LogUtils.d("CreationResultActivity", "尝试恢复视频播放")

            // 直接尝试播放，如果失败会由错误监听器处理
            binding.videoView.start()
            LogUtils.d("CreationResultActivity", "视频播放已恢复")

        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "恢复视频播放失败: ${e.message}")
            // 如果播放失败，尝试重新设置视频内容
            setupVideoContent()
        }
    }

    /**
     * 暂停视频播放
     * 只负责控制播放，不重置视频源
     */
    private fun pauseVideoPlayback() {
        try {
            // Pausing only when playing avoids calling pause on a player that has not started or
            // has already stopped.
            if (!binding.videoView.isPlaying) {
                LogUtils.d("CreationResultActivity", "视频未在播放，无需暂停")
                return
            }

            LogUtils.d("CreationResultActivity", "暂停视频播放")
            binding.videoView.pause()

        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    /**
     * 重写系统返回键处理
     */
    override fun onBackPressed() {
        // 如果系统返回键被禁用，则忽略
        if (isBackButtonDisabled) {
            LogUtils.d("CreationResultActivity", "系统返回键被禁用，忽略返回操作")
            return
        }

        val templateId = intent.getStringExtra("template_id") ?: ""
        UmengEventTracker.trackProcessClick(this, "result_page_close", templateId)

        LogUtils.d("CreationResultActivity", "系统返回键，根据来源页面进行不同处理")
        // super.onBackPressed finishes normally. It is reached only when neither the membership
        // pop-up nor a video share has blocked back.
        super.onBackPressed()
    }

    /**
     * 显示会员弹窗 - 使用从接口获取的数据（结果上盖）
     */
    internal fun showMembershipPopup(config: SzkjGoodsPayPopRespVO) {
        // 如果用户已经是会员，不显示结果上盖弹窗
        val userInfoManager = UserInfoManager.getInstance()
        // Members see nothing and keep the button state they have. For non-members the config is
        // stored first so the view-result button can reopen the dialog later.
        if (userInfoManager.isActiveMember()) {
            return
        }

        // 保存配置，用于重新显示
        resultCoverConfig = config

        config.list?.forEach { goods ->
        }

        try {
            // 设置触发类型和参数（从intent中获取）
            intent.putExtra("trigger_type", "resultcover")
            // This activity's own intent carries trigger_type, template_id, collect_id and
            // goods_id for later reads, such as in showPaymentErrorDialog. trigger_type is always
            // set to resultcover here.
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""

            // 如果intent中没有这些参数，设置到intent中
            if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) {
                intent.putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) {
                intent.putExtra("collect_id", collectId)
            }

            // 获取第一个商品信息用于显示和支付
            val firstGoods = config.list?.firstOrNull()
            // goods_id comes from the first goods item. It is added only when the intent has none
            // yet, so an earlier value is kept.
            val goodsId = firstGoods?.id?.toString() ?: ""

            // 如果intent中没有goods_id，设置到intent中
            if (goodsId.isNotEmpty() && !intent.hasExtra("goods_id")) {
                intent.putExtra("goods_id", goodsId)
            }
            // The price text comes from conent3 of the first goods item, with a placeholder
            // sentence when that item or field is missing.
            val goodsInfo = config.list?.firstOrNull()?.conent3 ?: "以¥xx.xx每T的价格自动续费,可随时取消。"

            // 获取预览图片URL
            val previewImageUrl = when (resultType) {
                // Every branch yields the first result entry, or an empty string when the list is
                // empty, as the dialog background.
                RESULT_TYPE_MULTI -> {
                    if (resultImages.isNotEmpty()) resultImages[0] else ""
                }
                RESULT_TYPE_SINGLE -> {
                    if (resultImages.isNotEmpty()) resultImages[0] else ""
                }
                else -> {
                    if (resultImages.isNotEmpty()) resultImages[0] else ""
                }
            }

            // 在显示弹窗前禁用返回键
            disableBackButton()

            // 显示会员弹窗
            membershipDialog = MembershipPopupDialog.show(
                context = this,
                priceDescription = goodsInfo,
                backgroundImageUrl = previewImageUrl,
                onSubscribeClick = {
                    // 检查是否为免费版本
                    if (Const.isFree) {
                        // Subscribing starts payment with the dialog still open. On success,
                        // refreshUserInfoAndCloseDialog closes it; on failure, the error dialog
                        // appears on top of it. When Const.isFree is set, payment is never
                        // started.
                        ToastUtil.show(this, "免费版本暂不支持会员功能")
                    } else {
                        // 用户点击订阅，直接发起支付，不关闭弹窗
                        handleDirectPayment(config)
                    }
                },
                onPrivacyPolicyClick = {
                },
                onRestorePurchaseClick = {
                },
                onCloseClick = {
                    LogUtils.d("CreationResultActivity", "弹窗中点击关闭")
                    // 关闭结果上盖付费弹窗
                    membershipDialog?.dismiss()
                    membershipDialog = null

                    // 显示确认弹窗
                    LogUtils.d("CreationResultActivity", "结果上盖付费弹窗关闭，显示确认弹窗")
                    showResultExitConfirmDialog(config)
                },
                triggerType = "resultcover",
                templateId = templateId,
                collectId = collectId,
                payGoodsId = goodsId.ifEmpty { null }  // 传入商品ID
            )

            // 设置订阅按钮文本
            membershipDialog?.setSubscribeButtonText(config.subscribe ?: "订阅")

            // 设置关闭按钮位置、透明度和延时
            val closeType = config.closeType
            val closeDiaphaneity = config.closeDiaphaneity
            val closeTime = config.closeTime
            LogUtils.d("CreationResultActivity", "设置弹窗关闭按钮位置、透明度和延时，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime")
            // closeType, closeDiaphaneity and closeTime are converted to Long and passed through
            // unchanged; setCloseButtonPosition decides what they mean.
            membershipDialog?.setCloseButtonPosition(closeType.toLong(), closeDiaphaneity.toLong(), closeTime.toLong())

        } catch (e: Exception) {
            // Errors while building the pop-up are logged only, and no fallback dialog is shown.
            LogUtils.e("CreationResultActivity", "显示会员弹窗失败: ${e.message}")
            // 不再显示弹窗，静默处理错误
        }
    }

    /**
     * 延迟2秒关闭结果页
     */
    private fun delayCloseResultPage() {
        LogUtils.d("CreationResultActivity", "开始延迟2秒关闭结果页")
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("CreationResultActivity", "延迟时间到，关闭结果页")
            finish()
        }, 2000) // 延迟2秒
    }

    /**
     * 关闭弹窗和Activity
     */
    private fun closeDialogAndActivity() {
        // Used by the hard-card path. It restores back, save and share, dismisses the membership
        // dialog and finishes the page.
        LogUtils.d("CreationResultActivity", "关闭弹窗和Activity")
        enableBackButton()
        enableSaveAndShareButtons()
        membershipDialog?.dismiss()
        membershipDialog = null
        finish()
    }

    /**
     * 显示结果页退出确认弹窗
     * 当用户点击弹窗上的关闭按钮时，弹出此确认弹窗（结果上盖通用）
     */
    private fun showResultExitConfirmDialog(config: SzkjGoodsPayPopRespVO) {
        try {
            LogUtils.d("CreationResultActivity", "显示结果页退出确认弹窗")

            // A full-screen, non-cancelable dialog. Neither back nor an outside tap dismisses it,
            // so the user must choose reject or view result.
            val dialog = Dialog(this, R.style.TransparentDialog)
            dialog.setContentView(R.layout.dialog_result_exit_confirm)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            // 设置弹窗大小和背景
            dialog.window?.apply {
                setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundDrawableResource(android.R.color.transparent)
            }

            // 设置警告文本 - 只有"作品哦!"变红
            val tvWarning = dialog.findViewById<TextView>(R.id.tvWarning)
            tvWarning?.let { textView ->
                val fullText = "现在退出将失去作品哦!"
                val spannableString = SpannableString(fullText)

                // 找到"作品哦!"在文本中的位置并设置颜色
                val startIndex = fullText.indexOf("作品哦!")
                // Colours only the "作品哦!" substring red. In the current text it starts at index 7,
                // so the span covers [7, 11). If the text changes and indexOf returns -1, no span
                // is set.
                if (startIndex >= 0) {
                    spannableString.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF0000")),
                        startIndex,
                        startIndex + "作品哦!".length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                textView.text = spannableString
            }

            // 设置"残忍拒绝"点击事件
            dialog.findViewById<TextView>(R.id.btnReject)?.setOnClickListener {
                // Reject re-enables save and share at once. It then shows the H5 retention pop-up
                // when retentionUrl is set, or goes straight to the hard-card check. Closing the
                // retention pop-up also leads to checkHardCardAfterRetention.
                LogUtils.d("CreationResultActivity", "用户点击残忍拒绝")
                dialog.dismiss()
                // 残忍拒绝点击后恢复保存和分享按钮
                enableSaveAndShareButtons()

                // 优先判断是否需要显示H5挽留弹窗
                val retentionUrl = config.retentionUrl
                if (retentionUrl.isNullOrBlank()) {
                    // 如果没有挽留配置，直接跳到判断硬卡
                    LogUtils.d("CreationResultActivity", "没有H5挽留配置，直接判断硬卡")
                    checkHardCardAfterRetention(config)
                } else {
                    // 如果有挽留配置，显示H5挽留弹窗
                    LogUtils.d("CreationResultActivity", "有H5挽留配置，显示H5挽留弹窗")
                    PayPopTriggerManager.showRetentionPopup(
                        context = this,
                        config = config,
                        onClosed = {
                            // 挽留弹窗关闭，判断是否为硬卡
                            checkHardCardAfterRetention(config)
                        },
                        onPurchaseRequest = { goodsId, iosId ->
                            // 挽留弹窗的支付请求
                            LogUtils.d("CreationResultActivity", "挽留弹窗发起支付请求 goodsId=$goodsId, iosId=$iosId")
                            // 触发支付逻辑
                            handleRetentionPurchase(goodsId, iosId)
                        }
                    )
                }
            }

            // 设置"查看结果"点击事件
            dialog.findViewById<TextView>(R.id.btnViewResult)?.setOnClickListener {
                // View result reopens the stored config, so the same pop-up and goods appear
                // again; showMembershipPopup repeats its member check first.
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
            // If the confirm dialog cannot be built, the flow continues as if reject had been
            // tapped, but the buttons are not re-enabled here. checkHardCardAfterRetention
            // re-enables them in the non-hard-card case.
            LogUtils.e("CreationResultActivity", "显示结果页退出确认弹窗失败: ${e.message}", e)

            // 发生异常时，优先判断是否需要显示H5挽留弹窗
            val retentionUrl = config.retentionUrl
            if (retentionUrl.isNullOrBlank()) {
                // 如果没有挽留配置，直接跳到判断硬卡
                checkHardCardAfterRetention(config)
            } else {
                // 如果有挽留配置，显示H5挽留弹窗
                PayPopTriggerManager.showRetentionPopup(
                    context = this,
                    config = config,
                    onClosed = {
                        // 挽留弹窗关闭，判断是否为硬卡
                        checkHardCardAfterRetention(config)
                    },
                    onPurchaseRequest = { goodsId, iosId ->
                        // 挽留弹窗的支付请求
                        LogUtils.d("CreationResultActivity", "挽留弹窗发起支付请求 goodsId=$goodsId, iosId=$iosId")
                        handleRetentionPurchase(goodsId, iosId)
                    }
                )
            }
        }
    }

    /**
     * 挽留弹窗关闭后，判断是否为硬卡
     * - 如果是硬卡，退出结果页（关闭所有弹窗和Activity）
     * - 如果不是硬卡，停留在当前界面，恢复按钮状态
     */
    internal fun checkHardCardAfterRetention(config: SzkjGoodsPayPopRespVO) {
        // necessarily == 1 closes the result page through closeDialogAndActivity. Any other value,
        // including 0 or a default, keeps the page and restores back, save and share.
        LogUtils.d("CreationResultActivity", "判断硬卡情况，necessarily=${config.necessarily}")

        if (config.necessarily == 1) {
            // 硬卡模式，退出结果页
            LogUtils.d("CreationResultActivity", "硬卡模式，退出结果页")
            closeDialogAndActivity()
        } else {
            // 非硬卡模式，停留在当前界面
            LogUtils.d("CreationResultActivity", "非硬卡模式，停留在当前界面，恢复按钮状态")
            // 触发上盖界面消失后，恢复保存和分享按钮
            enableBackButton()
            enableSaveAndShareButtons()
        }
    }

    /**
     * 支付成功后刷新用户信息并关闭弹窗
     */
    internal fun refreshUserInfoAndCloseDialog() {
        // The buttons are restored immediately. Closing the dialog waits 1000 ms and then a
        // user-info refresh, and all three outcomes (success, error, exception) do the same thing:
        // enable back, dismiss the dialog and toast. Together with the caller's own toast, the
        // user sees two success messages.
        LogUtils.d("CreationResultActivity", "支付成功，刷新用户信息并关闭弹窗")

        // 支付成功后恢复按钮状态
        enableSaveAndShareButtons()

        // 使用Handler延迟1秒刷新用户信息
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // 刷新用户信息
                UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        LogUtils.d("CreationResultActivity", "用户信息刷新成功，关闭弹窗")

                        // 确保在主线程操作UI
                        runOnUiThread {
                            // 启用返回键
                            enableBackButton()

                            // 关闭会员弹窗
                            membershipDialog?.dismiss()
                            membershipDialog = null

                            ToastUtil.show(this@QWACreationResultActivity, "支付成功")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("CreationResultActivity", "用户信息刷新失败，但支付成功，仍然关闭弹窗")

                        // 即使刷新失败，支付已成功，也要关闭弹窗
                        runOnUiThread {
                            // 启用返回键
                            enableBackButton()

                            // 关闭会员弹窗
                            membershipDialog?.dismiss()
                            membershipDialog = null

                            ToastUtil.show(this@QWACreationResultActivity, "支付成功")
                        }
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("CreationResultActivity", "刷新用户信息时出错: ${e.message}")

                // 发生异常，也要关闭弹窗
                runOnUiThread {
                    // 启用返回键
                    enableBackButton()

                    // 关闭会员弹窗
                    membershipDialog?.dismiss()
                    membershipDialog = null

                    ToastUtil.show(this@QWACreationResultActivity, "支付成功")
                }
            }
        }, 1000) // 延迟1秒
    }

    /**
     * 处理直接支付
     */
    private fun handleDirectPayment(config: SzkjGoodsPayPopRespVO) {

        // Pipeline: log the goods, pick one with selectBestGoods, detect installed wallets, filter
        // by the item's iosId, pick a method, then startDirectPayment. Missing goods or wallets
        // stop with a toast and leave the pop-up open.
        LogUtils.d("CreationResultActivity", "=== 开始处理直接支付 ===")

        // 检查所有可用商品
        val goodsList = config.list
        if (goodsList != null) {
            LogUtils.d("CreationResultActivity", "=== 所有可用商品列表 ===")
            for (i in goodsList.indices) {
                val goods = goodsList[i]
                LogUtils.d("CreationResultActivity", "商品$i: ID=${goods.id}, 名称=${goods.name}, 价格=${goods.price}, iosId=${goods.iosId}, 周期=${goods.period}, 状态=${goods.status}")
            }
            LogUtils.d("CreationResultActivity", "=== 商品列表结束 ===")
        }

        // 智能选择商品：优先查找年会员商品，如果没有则使用第一个可用商品
        val selectedGoods = selectBestGoods(config.list)
        if (selectedGoods == null) {
            LogUtils.e("CreationResultActivity", "没有可用的商品")
            ToastUtil.show(this, "没有可用的商品")
            return
        }

        LogUtils.d("CreationResultActivity", "选中商品详细信息:")
        LogUtils.d("CreationResultActivity", "商品ID: ${selectedGoods.id}")
        LogUtils.d("CreationResultActivity", "商品名称: ${selectedGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${selectedGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${selectedGoods.period}")
        LogUtils.d("CreationResultActivity", "商品iosId: ${selectedGoods.iosId}")
        LogUtils.d("CreationResultActivity", "商品状态: ${selectedGoods.status}")
        LogUtils.d("CreationResultActivity", "商品支付类型: ${selectedGoods.payType}")

        // 检查支付方式的可用性并选择支付方式
        val aliPayAvailable = AlipayUtil.isAlipayInstalled(this)
        val wechatPayAvailable = WechatPayUtil.isWXAppInstalled(this)

        LogUtils.d("CreationResultActivity", "支付宝安装状态: $aliPayAvailable")
        LogUtils.d("CreationResultActivity", "微信安装状态: $wechatPayAvailable")

        // 获取可用的支付方式列表
        val availablePaymentMethods = getAvailablePaymentMethods(selectedGoods, aliPayAvailable, wechatPayAvailable)
        LogUtils.d("CreationResultActivity", "可用支付方式: $availablePaymentMethods")

        if (availablePaymentMethods.isEmpty()) {
            LogUtils.e("CreationResultActivity", "没有可用的支付方式，iosId=${selectedGoods.iosId}, 微信安装: $wechatPayAvailable, 支付宝安装: $aliPayAvailable")
            // The message follows the item's iosId. For example, iosId "1" with Alipay not
            // installed asks the user to install Alipay, even when WeChat is present.
            val errorMessage = when (selectedGoods.iosId) {
                "0" -> "未检测到微信客户端，请先安装微信"
                "1" -> "未检测到支付宝客户端，请先安装支付宝"
                "2" -> "未检测到微信或支付宝客户端，请先安装其中一个"
                else -> "没有可用的支付方式，请安装微信或支付宝"
            }
            ToastUtil.show(this, errorMessage)
            return
        }

        // 选择支付方式
        val paymentMethod = selectPaymentMethod(availablePaymentMethods, selectedGoods.iosId ?: "")

        LogUtils.d("CreationResultActivity", "选择的支付方式: $paymentMethod")

        // 验证选择的支付方式
        if (availablePaymentMethods.contains(paymentMethod)) {
            // 直接启动支付，不关闭弹窗
            startDirectPayment(selectedGoods, paymentMethod)
        } else {
            LogUtils.e("CreationResultActivity", "选择的支付方式不在可用列表中，可用方式: $availablePaymentMethods, 选择的方式: $paymentMethod, iosId=${selectedGoods.iosId}")
            ToastUtil.show(this, "支付方式选择错误，请重试")
        }
    }

    /**
     * 智能选择商品：优先查找年会员商品，如果没有则使用第一个可用商品
     * @param goodsList 商品列表
     * @return 选中的商品，如果没有可用商品则返回null
     */
    private fun selectBestGoods(goodsList: List<PayPopGoodsVO>?): PayPopGoodsVO? {
        // The first item whose lowercased period or name contains "年" or "year" wins; otherwise
        // the first item. Example: [monthly, "Year VIP", "年卡"] returns "Year VIP". Because the
        // test is contains, "yearly" also matches.
        if (goodsList.isNullOrEmpty()) {
            return null
        }

        LogUtils.d("CreationResultActivity", "=== 开始智能选择商品 ===")

        // 首先尝试查找年会员商品
        for (goods in goodsList) {
            val period = goods.period?.lowercase() ?: ""
            val name = goods.name?.lowercase() ?: ""

            // 检查是否为年会员（根据period或name判断）
            val isYearMember = period.contains("年") || period.contains("year") ||
                             name.contains("年") || name.contains("year")

            if (isYearMember) {
                LogUtils.d("CreationResultActivity", "找到年会员商品: ${goods.name}, ID: ${goods.id}")
                return goods
            }
        }

        // 如果没有找到年会员商品，使用第一个可用商品
        val firstGoods = goodsList.first()
        LogUtils.d("CreationResultActivity", "没有找到年会员商品，使用第一个商品: ${firstGoods.name}, ID: ${firstGoods.id}")
        return firstGoods
    }

    /**
     * 获取可用的支付方式列表
     * @param selectedGoods 选中的商品
     * @param aliPayAvailable 支付宝是否可用
     * @param wechatPayAvailable 微信是否可用
     * @return 可用的支付方式列表
     */
    private fun getAvailablePaymentMethods(
        selectedGoods: PayPopGoodsVO,
        aliPayAvailable: Boolean,
        wechatPayAvailable: Boolean
    ): List<Int> {
        // iosId "0" allows WeChat only and "1" Alipay only. "2", any other value and null all give
        // WeChat then Alipay. Each method is added only if its app is installed. Example: iosId
        // "1" with only WeChat installed gives an empty list.
        val availableMethods = mutableListOf<Int>()
        val iosId = selectedGoods.iosId

        LogUtils.d("CreationResultActivity", "商品iosId: $iosId, 微信安装: $wechatPayAvailable, 支付宝安装: $aliPayAvailable")

        // 场景1：如果iosId = 0，只允许微信支付
        if (iosId == "0") {
            if (wechatPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_WECHAT)
            }
        }
        // 场景2：如果iosId = 1，只允许支付宝支付
        else if (iosId == "1") {
            if (aliPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_ALIPAY)
            }
        }
        // 场景3：如果iosId = 2，该支付方式的排序按照微信支付排序，支付宝排序
        else if (iosId == "2") {
            if (wechatPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_WECHAT)
            }
            if (aliPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_ALIPAY)
            }
        }
        // 默认：允许所有可用的支付方式
        else {
            if (wechatPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_WECHAT)
            }
            if (aliPayAvailable) {
                availableMethods.add(PAYMENT_METHOD_ALIPAY)
            }
        }

        LogUtils.d("CreationResultActivity", "可用支付方式: $availableMethods")
        return availableMethods
    }

    /**
     * 根据iosId选择支付方式
     * @param availableMethods 可用的支付方式列表
     * @param iosId 商品的iosId
     * @return 选择的支付方式
     */
    private fun selectPaymentMethod(availableMethods: List<Int>, iosId: String): Int {
        // 如果没有可用支付方式，返回默认值（微信支付）
        if (availableMethods.isEmpty()) {
            // Returns WeChat for an empty list. handleDirectPayment stops before calling this with
            // an empty list.
            LogUtils.e("CreationResultActivity", "selectPaymentMethod: 可用支付方式列表为空，iosId=$iosId")
            return PAYMENT_METHOD_WECHAT
        }
        
        // Traced with getAvailablePaymentMethods' output: iosId "2" with both apps installed gives
        // [2, 1] and returns 2 (WeChat). With only Alipay installed it gives [1] and returns 1.
        when (iosId) {
            // 场景1：如果iosId = 0，只允许微信支付
            "0" -> {
                if (availableMethods.contains(PAYMENT_METHOD_WECHAT)) {
                    return PAYMENT_METHOD_WECHAT
                } else {
                    LogUtils.e("CreationResultActivity", "selectPaymentMethod: iosId=0 但可用支付方式中不包含微信，可用方式: $availableMethods")
                    return availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
                }
            }
            // 场景2：如果iosId = 1，只允许支付宝支付
            "1" -> {
                if (availableMethods.contains(PAYMENT_METHOD_ALIPAY)) {
                    return PAYMENT_METHOD_ALIPAY
                } else {
                    LogUtils.e("CreationResultActivity", "selectPaymentMethod: iosId=1 但可用支付方式中不包含支付宝，可用方式: $availableMethods")
                    return availableMethods.firstOrNull() ?: PAYMENT_METHOD_ALIPAY
                }
            }
            // 场景3：如果iosId = 2，该支付方式的排序按照微信支付排序，支付宝排序
            "2" -> {
                // 优先选择微信，如果微信不可用则选择支付宝
                if (availableMethods.contains(PAYMENT_METHOD_WECHAT)) {
                    return PAYMENT_METHOD_WECHAT
                } else if (availableMethods.contains(PAYMENT_METHOD_ALIPAY)) {
                    return PAYMENT_METHOD_ALIPAY
                } else {
                    LogUtils.e("CreationResultActivity", "selectPaymentMethod: iosId=2 但可用支付方式中既不包含微信也不包含支付宝，可用方式: $availableMethods")
                    return availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
                }
            }
            // 默认：选择第一个可用的支付方式
            else -> {
                return availableMethods.firstOrNull() ?: PAYMENT_METHOD_WECHAT
            }
        }
    }

    /**
     * 启动直接支付
     */
    private fun startDirectPayment(selectedGoods: PayPopGoodsVO, paymentMethod: Int) {
        // Stores the goods and method before branching so retryLastPayment can repeat exactly this
        // attempt. A method other than 1 or 2 starts nothing.
        LogUtils.d("CreationResultActivity", "开始直接支付，商品: ${selectedGoods.name}, 支付方式: $paymentMethod")

        // 保存支付信息，用于重试
        lastPaymentGoods = selectedGoods
        lastPaymentMethod = paymentMethod

        if (paymentMethod == PAYMENT_METHOD_ALIPAY) {
            LogUtils.d("CreationResultActivity", "启动支付宝支付")
            startAlipayPayment(selectedGoods)
        } else if (paymentMethod == PAYMENT_METHOD_WECHAT) {
            LogUtils.d("CreationResultActivity", "启动微信支付")
            startWechatPayment(selectedGoods)
        }
    }

    /**
     * 启动支付宝支付
     */
    private fun startAlipayPayment(selectedGoods: PayPopGoodsVO) {
        // Checks for Alipay again, shows a loading dialog and creates an order with payType 1 and
        // order type 0. The returned JSON is URL-encoded into a key=value string before it goes to
        // SecurePaymentManager. The loading dialog is dismissed on both order outcomes.
        LogUtils.d("CreationResultActivity", "启动支付宝支付")

        LogUtils.d("CreationResultActivity", "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")

        // 检查是否安装支付宝
        if (!AlipayUtil.isAlipayInstalled(this)) {
            LogUtils.e("CreationResultActivity", "支付宝未安装")
            ToastUtil.show(this, "请先安装支付宝客户端")
            return
        }

        // 显示加载对话框
        LoadingDialogUtils.showWithoutText(this)

        // 创建支付宝订单 - 显式指定类型为0（订阅）
        LogUtils.d("CreationResultActivity", "=== 创建支付宝订单 ===")
        LogUtils.d("CreationResultActivity", "支付类型: 1 (支付宝)")
        LogUtils.d("CreationResultActivity", "商品ID: ${selectedGoods.id}")
        LogUtils.d("CreationResultActivity", "订单类型: 0 (订阅)")
        LogUtils.d("CreationResultActivity", "商品名称: ${selectedGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${selectedGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${selectedGoods.period}")
        LogUtils.d("CreationResultActivity", "商品状态: ${selectedGoods.status}")
        LogUtils.d("CreationResultActivity", "=== 支付宝订单参数打印完成 ===")
        publicRepository.createOrder(
            1,
            selectedGoods.id,
            0,  // 固定为0（订阅）
            object : BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    LogUtils.d("CreationResultActivity", "创建订单成功: $orderData")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        try {
                            // 使用安全支付管理器启动支付宝支付
                            LogUtils.d("CreationResultActivity", "订单数据: $orderData")
                            // An empty order string stops here, with the loading dialog already
                            // gone and the timeout not yet started.
                            if (orderData.isEmpty()) {
                                ToastUtil.show(this@QWACreationResultActivity, "订单数据为空")
                                return@runOnUiThread
                            }

                            // 对订单信息进行URL编码
                            val encodedOrderData = encodeAlipayOrderString(orderData)
                            LogUtils.d("CreationResultActivity", "URL编码后的订单字符串: $encodedOrderData")

                            // 启动支付超时检测
                            startPaymentTimeoutCheck("支付宝")

                            // The timeout starts just before pay(), so the 60-second window covers
                            // the round trip through the payment app. Each callback sets both
                            // flags and cancels the timeout before reporting.
                            SecurePaymentManager.pay(
                                this@QWACreationResultActivity,
                                SecurePaymentManager.PaymentMethod.ALIPAY,
                                encodedOrderData,
                                object : SecurePaymentManager.PaymentResultCallback {
                                    override fun onSuccess(result: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        ToastUtil.show(this@QWACreationResultActivity, "支付成功！")
                                        refreshUserInfoAndCloseDialog()
                                    }

                                    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        showPaymentErrorDialog("支付失败: $errorMessage")
                                    }

                                    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        showPaymentErrorDialog("支付已取消")
                                    }
                                }
                            )
                            LogUtils.d("CreationResultActivity", "支付宝支付调用成功")
                        } catch (e: Exception) {
                            LogUtils.e("CreationResultActivity", "支付宝支付调用失败: ${e.message}")
                            ToastUtil.show(this@QWACreationResultActivity, "支付调用失败: ${e.message}")
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("CreationResultActivity", "创建订单失败: code=$code, errorMsg=$errorMsg")
                    runOnUiThread {
                        // 失败时需要关闭加载对话框
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@QWACreationResultActivity, "创建订单失败: $errorMsg")
                    }
                }
            }
        )
    }

    /**
     * 启动微信支付
     */
    private fun startWechatPayment(selectedGoods: PayPopGoodsVO) {
        // hasReceivedPaymentCallback is reset first, so a result from an earlier attempt cannot
        // suppress this attempt's EventBus handling. The order payType here is 0.
        LogUtils.d("CreationResultActivity", "启动微信支付")

        // 详细打印选中的商品信息
        LogUtils.d("CreationResultActivity", "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")

        // 重置支付回调状态
        hasReceivedPaymentCallback = false

        // 检查是否安装微信
        if (!WechatPayUtil.isWXAppInstalled(this)) {
            LogUtils.e("CreationResultActivity", "微信未安装")
            ToastUtil.show(this, "请先安装微信客户端")
            return
        }

        // 显示加载对话框
        LoadingDialogUtils.showWithoutText(this)

        // 创建微信订单 - 支付类型为0（微信），订单类型为0（订阅）
        LogUtils.d("CreationResultActivity", "=== 创建微信订单 ===")
        LogUtils.d("CreationResultActivity", "支付类型: 0 (微信)")
        LogUtils.d("CreationResultActivity", "商品ID: ${selectedGoods.id}")
        LogUtils.d("CreationResultActivity", "订单类型: 0 (订阅)")
        LogUtils.d("CreationResultActivity", "商品名称: ${selectedGoods.name}")
        LogUtils.d("CreationResultActivity", "商品价格: ${selectedGoods.price}")
        LogUtils.d("CreationResultActivity", "商品周期: ${selectedGoods.period}")
        LogUtils.d("CreationResultActivity", "商品状态: ${selectedGoods.status}")
        LogUtils.d("CreationResultActivity", "=== 微信订单参数打印完成 ===")
        publicRepository.createOrder(
            0,
            selectedGoods.id,
            0,  // 固定为0（订阅）
            object : BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    LogUtils.d("CreationResultActivity", "创建订单成功: $orderData")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        try {
                            // 解析订单数据
                            val orderJson = JSONObject(orderData)
                            LogUtils.d("CreationResultActivity", "订单数据解析成功")

                            // 读取支付参数
                            val appId = orderJson.optString("appid")
                            val partnerId = orderJson.optString("partnerid")
                            val prepayId = orderJson.optString("prepayid")
                            val packageValue = orderJson.optString("package")
                            val nonceStr = orderJson.optString("noncestr")
                            val timestamp = orderJson.optString("timestamp")
                            val sign = orderJson.optString("sign")

                            LogUtils.d("CreationResultActivity", "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId")

                            // 启动支付超时检测
                            startPaymentTimeoutCheck("微信")

                            // 使用安全支付管理器启动微信支付
                            SecurePaymentManager.pay(
                                this@QWACreationResultActivity,
                                SecurePaymentManager.PaymentMethod.WECHAT,
                                orderData,
                                object : SecurePaymentManager.PaymentResultCallback {
                                    override fun onSuccess(result: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        ToastUtil.show(this@QWACreationResultActivity, "支付成功！")
                                        refreshUserInfoAndCloseDialog()
                                    }

                                    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        showPaymentErrorDialog("支付失败: $errorMessage")
                                    }

                                    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                        hasReceivedPaymentCallback = true
                                        hasReceivedAnyPaymentCallback = true
                                        cancelPaymentTimeoutCheck()
                                        showPaymentErrorDialog("支付已取消")
                                    }
                                }
                            )
                            LogUtils.d("CreationResultActivity", "微信支付调用成功")
                        } catch (e: Exception) {
                            LogUtils.e("CreationResultActivity", "微信支付调用失败: ${e.message}")
                            ToastUtil.show(this@QWACreationResultActivity, "支付调用失败: ${e.message}")
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("CreationResultActivity", "创建订单失败: code=$code, errorMsg=$errorMsg")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@QWACreationResultActivity, "创建订单失败: $errorMsg")
                    }
                }
            }
        )
    }

    /**
     * 处理挽留弹窗的支付请求
     * @param goodsId 商品ID
     * @param iosId 支付类型（0：微信，1：支付宝，2：微信优先，其次支付宝）
     */
    internal fun handleRetentionPurchase(goodsId: Long, iosId: Int) {
        try {
            // Maps the retention pop-up's iosId to an order payType: 0 is WeChat, 1 is Alipay, and
            // 2 is WeChat if installed, otherwise Alipay. Any other value or a missing app
            // dismisses the loading dialog and returns. Example: iosId 2 with only Alipay
            // installed creates an order with payType 1.
            LogUtils.d("CreationResultActivity", "处理挽留购买请求 goodsId=$goodsId, iosId=$iosId")

            // 重置支付回调状态
            hasReceivedPaymentCallback = false

            LoadingDialogUtils.showWithoutText(this)

            // 根据 iosId 判断支付方式并检查对应的支付方式是否已安装
            val wechatPayAvailable = WechatPayUtil.isWXAppInstalled(this)
            val alipayAvailable = AlipayUtil.isAlipayInstalled(this)

            LogUtils.d("CreationResultActivity", "微信安装: $wechatPayAvailable, 支付宝安装: $alipayAvailable")

            // 订单支付类型：0 微信，1 支付宝
            val paymentMethod = when (iosId) {
                0 -> {
                    if (wechatPayAvailable) 0
                    else {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this, "未检测到微信客户端，请先安装微信")
                        return
                    }
                }
                1 -> {
                    if (alipayAvailable) 1
                    else {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this, "未检测到支付宝客户端，请先安装支付宝")
                        return
                    }
                }
                2 -> {
                    // 如果 iosId = 2，根据优先级选择：微信 > 支付宝
                    if (wechatPayAvailable) {
                        LogUtils.d("CreationResultActivity", "微信已安装，使用微信支付")
                        0
                    } else if (alipayAvailable) {
                        LogUtils.d("CreationResultActivity", "微信未安装，支付宝已安装，使用支付宝支付")
                        1
                    } else {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this, "未检测到微信或支付宝客户端，请先安装其中一个")
                        return
                    }
                }
                else -> {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this, "不支持的支付类型：$iosId")
                    return
                }
            }

            // paymentMethod here is the order payType (0 or 1), not a PAYMENT_METHOD_* code. It is
            // not stored for retry, so retryLastPayment repeats the last direct payment instead.
            val paymentMethodEnum = if (paymentMethod == 0) {
                SecurePaymentManager.PaymentMethod.WECHAT
            } else {
                SecurePaymentManager.PaymentMethod.ALIPAY
            }

            LogUtils.d("CreationResultActivity", "创建订单 - payType=$paymentMethod, goodsId=$goodsId, type=0")

            publicRepository.createOrder(
                paymentMethod,
                goodsId,
                0, // 固定为0
                object : BaseRepository.OnResponseListener<String> {
                    override fun onSuccess(orderData: String) {
                        LogUtils.d("CreationResultActivity", "创建订单成功: $orderData")
                        runOnUiThread {
                            LoadingDialogUtils.dismiss()
                            try {
                                if (orderData.isEmpty()) {
                                    ToastUtil.show(this@QWACreationResultActivity, "订单数据为空")
                                    return@runOnUiThread
                                }

                                // Only Alipay data is URL-encoded; WeChat receives the raw JSON,
                                // the same as in the two direct-payment paths.
                                val payData = if (paymentMethod == 1) {
                                    // 对支付宝订单信息进行URL编码
                                    encodeAlipayOrderString(orderData)
                                } else {
                                    orderData
                                }

                                // 启动支付超时检测
                                startPaymentTimeoutCheck(
                                    if (paymentMethod == 0) "微信" else "支付宝"
                                )

                                SecurePaymentManager.pay(
                                    this@QWACreationResultActivity,
                                    paymentMethodEnum,
                                    payData,
                                    object : SecurePaymentManager.PaymentResultCallback {
                                        override fun onSuccess(result: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                            hasReceivedPaymentCallback = true
                                            hasReceivedAnyPaymentCallback = true
                                            cancelPaymentTimeoutCheck()
                                            ToastUtil.show(this@QWACreationResultActivity, "支付成功！")
                                            refreshUserInfoAndCloseDialog()
                                        }

                                        override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                            hasReceivedPaymentCallback = true
                                            hasReceivedAnyPaymentCallback = true
                                            cancelPaymentTimeoutCheck()
                                            showPaymentErrorDialog("支付失败: $errorMessage")
                                        }

                                        override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                            hasReceivedPaymentCallback = true
                                            hasReceivedAnyPaymentCallback = true
                                            cancelPaymentTimeoutCheck()
                                            showPaymentErrorDialog("支付已取消")
                                        }
                                    }
                                )
                            } catch (e: Exception) {
                                LogUtils.e("CreationResultActivity", "支付调用失败: ${e.message}")
                                ToastUtil.show(this@QWACreationResultActivity, "支付调用失败: ${e.message}")
                            }
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("CreationResultActivity", "创建订单失败: code=$code, errorMsg=$errorMsg")
                        runOnUiThread {
                            LoadingDialogUtils.dismiss()
                            ToastUtil.show(this@QWACreationResultActivity, "创建订单失败: $errorMsg")
                        }
                    }
                }
            )
        } catch (e: Exception) {
            LogUtils.e("CreationResultActivity", "处理挽留购买失败: ${e.message}")
            LoadingDialogUtils.dismiss()
        }
    }
    
    /**
     * 启动支付超时检测
     */
    private fun startPaymentTimeoutCheck(paymentType: String) {
        // Cancels any earlier timer and clears hasReceivedAnyPaymentCallback. Only one runnable is
        // then pending, and a previous attempt's flag cannot count for this one.
        cancelPaymentTimeoutCheck()
        hasReceivedAnyPaymentCallback = false

        LogUtils.d("CreationResultActivity", "启动${paymentType}支付超时检测，超时时间: ${PAYMENT_TIMEOUT_DURATION / 1000}秒")

        paymentTimeoutRunnable = Runnable {
            // Fires 60000 ms after posting. It shows the timeout dialog and logs a tracking event
            // only if no outcome has arrived; a callback or event normally removes the runnable
            // before then.
            if (!hasReceivedAnyPaymentCallback) {
                LogUtils.e("CreationResultActivity", "${paymentType}支付超时，未收到支付回调")
                showPaymentErrorDialog("${paymentType}支付超时，未收到支付结果，请稍后查询订单状态")

                // 打点：支付超时
                UmengEventTracker.trackPayState(this@QWACreationResultActivity, "Timeout")
            } else {
                LogUtils.d("CreationResultActivity", "${paymentType}支付超时检测已取消（已收到回调）")
            }
        }

        // The runnable was assigned just above on the main thread, so the non-null assertion holds
        // here.
        paymentTimeoutHandler.postDelayed(paymentTimeoutRunnable!!, PAYMENT_TIMEOUT_DURATION)
    }

    /**
     * 取消支付超时检测
     */
    internal fun cancelPaymentTimeoutCheck() {
        // Does nothing when no timer is pending. Nulling the field after removal lets callbacks,
        // events and onDestroy all call this repeatedly without effect.
        paymentTimeoutRunnable?.let {
            paymentTimeoutHandler.removeCallbacks(it)
            paymentTimeoutRunnable = null
            LogUtils.d("CreationResultActivity", "已取消支付超时检测")
        }
    }
    
    /**
     * 显示支付错误弹窗
     */
    internal fun showPaymentErrorDialog(errorMessage: String) {
        // trigger_type is set to resultcover only when absent, unlike showMembershipPopup, which
        // always overwrites it.
        LogUtils.d("CreationResultActivity", "显示支付错误弹窗: $errorMessage")

        // 设置触发类型和参数（从intent中获取）
        if (!intent.hasExtra("trigger_type")) {
            intent.putExtra("trigger_type", "resultcover")
        }
        val templateId = intent.getStringExtra("template_id") ?: ""
        val collectId = intent.getStringExtra("collect_id") ?: ""
        val goodsId = intent.getStringExtra("goods_id") ?: ""

        // 如果intent中没有这些参数，设置到intent中
        if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) {
            intent.putExtra("template_id", templateId)
        }
        if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) {
            intent.putExtra("collect_id", collectId)
        }
        if (goodsId.isNotEmpty() && !intent.hasExtra("goods_id")) {
            intent.putExtra("goods_id", goodsId)
        }

        // Button handling lives in PaymentErrorDialogListener, which receives both the dialog and
        // this activity.
        val errorDialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.ERROR)
        errorDialog.setMessage(errorMessage)
        errorDialog.setOnDialogClickListener(PaymentErrorDialogListener(errorDialog, this))
        errorDialog.show()
    }
    
    /**
     * 重试上次支付
     */
    internal fun retryLastPayment() {
        LogUtils.d("CreationResultActivity", "重试上次支付")
        
        // Repeats startDirectPayment with the stored goods and method, which creates a new order.
        // Before any direct payment has started, it only shows a toast.
        if (lastPaymentGoods != null && lastPaymentMethod != -1) {
            LogUtils.d("CreationResultActivity", "使用保存的支付参数重试: 商品=${lastPaymentGoods!!.name}, 支付方式=$lastPaymentMethod")
            startDirectPayment(lastPaymentGoods!!, lastPaymentMethod)
        } else {
            LogUtils.e("CreationResultActivity", "没有保存的支付参数，无法重试")
            ToastUtil.show(this, "无法重试，请重新选择支付")
        }
    }

    /**
     * 支付宝订单字符串URL编码处理
     * 按 "key=URL编码(value)" 格式拼接，以 & 连接
     */
    private fun encodeAlipayOrderString(orderString: String): String {
        // Turns a JSON object into a query-style string. Each non-empty value is URL-encoded as
        // UTF-8, keys are written unchanged, and pairs are joined with &. Example: {"a":"x
        // y","b":""} becomes "a=x+y", because b is dropped and URLEncoder turns the space into +.
        return try {
            val jsonObject = JSONObject(orderString)
            val encodedParams = mutableListOf<String>()

            // 遍历订单JSON中的所有字段，对非空值进行URL编码
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val field = keys.next()
                // optString converts numbers and nested objects to their string form; for example,
                // 12 becomes "12" before encoding.
                val value = jsonObject.optString(field, "")
                if (value.isNotEmpty()) {
                    val encodedValue = URLEncoder.encode(value, "UTF-8")
                    encodedParams.add("$field=$encodedValue")
                }
            }

            encodedParams.joinToString("&")
        } catch (e: Exception) {
            // Input that is not a JSON object, such as an already-formed query string, throws in
            // the JSONObject constructor and is returned unchanged.
            LogUtils.e("CreationResultActivity", "支付宝订单字符串URL编码失败: ${e.message}")
            // 如果URL编码失败，直接返回原字符串
            orderString
        }
    }
}
