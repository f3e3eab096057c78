/*
 * Runs a membership purchase page. Intent extras set the layout and close button, and goods come
 * from a passed config, from the cached list filtered by ids, or from a network call. The goods
 * are shown in one of four layouts. Plan taps, payment-row taps and the subscribe button lead to
 * attemptPayOrPrompt or handlePaymentMethodSelected, which need the agreement flag and pick WeChat
 * (2) or Alipay (1) from the goods' iosId. They then create an order through PublicRepository and
 * pass it to the payment utilities. goodsList, the adapters' selected position, isCheckboxChecked
 * and selectedPaymentMethod are the shared state, intent extras double as analytics context, and
 * WeChat results arrive as sticky EventBus events.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityMembershipWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.PaymentCallback
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.HorizontalMembershipAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.MarqueeAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VerticalMembershipAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MembershipActivity : BaseActivity<ActivityMembershipWeibaoBinding>() {

    /**
     * Starts as the intent's membership_type, but applyPayPopConfig overwrites it from goodsType
     * at the end of onCreate. getSelectedGoods and setupContent branch on whichever value is
     * current when they run.
     */
    private var membershipType: Int = MEMBERSHIP_TYPE_HORIZONTAL // 默认展示方式
    private lateinit var publicRepository: PublicRepository
    private var marqueeAdapter: MarqueeAdapter? = null
    /**
     * The adapter that last built the plan list holds the selected position. getSelectedGoods
     * reads horizontalAdapter for type 1 and verticalAdapter for types 2 and 3, and both the
     * vertical and the simple builders store into verticalAdapter, so rebuilding a layout replaces
     * the selection source.
     */
    private var horizontalAdapter: HorizontalMembershipAdapter? = null
    private var verticalAdapter: VerticalMembershipAdapter? = null
    /**
     * Main-thread handler shared by the marquee loop, the delayed close-button reveal and the post
     * in setupContent; onDestroy clears all of its pending work in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null before setupVideoPlayer, after a failed setup and after onDestroy; onResume treats null
     * as a reason to build a new player.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Parcelable from the pay_pop_config extra. A non-empty list makes it the goods source, and
     * its checkDiaphaneity sets the agreement text alpha. A null value together with a trigger
     * type makes onCreate send the page-view event itself.
     */
    private var payPopConfig: SzkjGoodsPayPopRespVO? = null

    // Intent extras
    private var triggerType: String? = null
    /**
     * Feeds three separate tables: the analytics spec type in onCreate (2 is column), the layout
     * in applyPayPopConfig (2 is single price) and the conent field used as specialNote in
     * convertGoodsToMembershipOption (2 is conent2).
     */
    private var goodsType: Long = 0
    /**
     * Comma-separated goods ids, consulted only when the config carries no goods list; see
     * loadGoodsByIds.
     */
    private var goodsIds: String = ""
    /**
     * 2 places the close button on the right; 1 and any other value place it on the left.
     */
    private var closeType: Long = 1
    /**
     * A percent from 0 to 100, applied as view alpha by dividing by 100, so the default 70 gives
     * 0.7.
     */
    private var closeDiaphaneity: Long = 70
    /**
     * Seconds before the close button appears. 0 or a negative value shows it at once, and 3
     * schedules it 3000 ms later.
     */
    private var closeTime: Long = 0
    /**
     * Label that applyPayPopConfig writes onto the subscribe button; the consent dialogs then
     * reuse the button text as their main action text.
     */
    private var subscribeText: String = "继续"
    private var subscribeDiaphaneity: Long = 70

    // 跑马灯动画
    private var marqueeAnimator: ObjectAnimator? = null

    companion object {
        private const val TAG = "MembershipActivity"
    }

    // sticky 方式监听事件，避免错过事件
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        // Receives WeChat payment results on the main thread. Because the subscription is sticky,
        // a result posted while the activity was not registered is delivered when register runs in
        // onCreate or onResume. The sticky copy is removed before anything else, so the same
        // result is not handled again.
        Log.d(TAG, "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}")

        // 移除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)

        // Only SUCCESS, CANCEL and FAILED act; any other result string is logged and dropped. Each
        // branch skips UI work once the activity is finishing or destroyed, since a sticky event
        // can arrive late.
        when (event.result) {
            "SUCCESS" -> {
                Log.d(TAG, "微信支付成功（通过 EventBus）")
                if (!isFinishing && !isDestroyed) {
                Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show()
                    // Success shows a toast and schedules a user-info refresh one second later;
                    // the page stays open.
                    refreshUserInfoAfterPayment()
                }
            }
            "CANCEL" -> {
                Log.d(TAG, "微信支付取消（通过 EventBus）")
                if (!isFinishing && !isDestroyed) {
                showPaymentErrorDialog("支付已取消")
                }
            }
            "FAILED" -> {
                Log.e(TAG, "微信支付失败（通过 EventBus）: ${event.errorCode} - ${event.errorMessage}")
                if (!isFinishing && !isDestroyed) {
                // 根据错误码显示更友好的错误信息
                val errorMessage = when (event.errorCode) {
                    "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                    "WECHAT_PAY_ERROR" -> "微信支付异常: ${event.errorMessage}"
                    "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                    "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                    "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                    else -> if (event.errorMessage.isNotEmpty()) {
                        "支付失败: ${event.errorMessage}"
                    } else {
                        "支付失败，请重试"
                    }
                }
                // The mapped text is prefixed again. FAILED with errorCode WECHAT_NOT_INSTALLED
                // shows "微信支付失败: 请先安装微信客户端", and an unknown code with an empty errorMessage shows
                // "微信支付失败: 支付失败，请重试".
                showPaymentErrorDialog("微信支付失败: $errorMessage")
                }
            }
        }
    }

    /**
     * Supplies the generated binding for this layout; every view reference in the class goes
     * through binding.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityMembershipWeibaoBinding {
        return ActivityMembershipWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传入的会员展示类型和配置
        membershipType = intent.getIntExtra("membership_type", MEMBERSHIP_TYPE_HORIZONTAL)
        // Read before anything else uses it, because loadGoodsData and applyPayPopConfig below
        // both depend on it.
        payPopConfig = intent.getParcelableExtra<SzkjGoodsPayPopRespVO>("pay_pop_config")
        
        // 获取其他配置参数
        triggerType = intent.getStringExtra("trigger_type")
        // Read with getIntExtra and widened to Long so the when branches can match 0L, 2L and so
        // on, which means the sender has to put this extra as an Int. The close and subscribe
        // extras below are read with getLongExtra and must be put as Longs; a value of another
        // type yields the default.
        goodsType = intent.getIntExtra("goods_type", 0).toLong()
        goodsIds = intent.getStringExtra("goods_ids") ?: ""
        closeType = intent.getLongExtra("close_type", 1)
        closeDiaphaneity = intent.getLongExtra("close_diaphaneity", 70)
        closeTime = intent.getLongExtra("close_time", 0)
        subscribeText = intent.getStringExtra("subscribe_text") ?: "继续"
        subscribeDiaphaneity = intent.getLongExtra("subscribe_diaphaneity", 70)
        
        Log.d(TAG, "接收到的配置参数:")
        Log.d(TAG, "triggerType: $triggerType")
        Log.d(TAG, "goodsType: $goodsType")
        Log.d(TAG, "goodsIds: $goodsIds")
        Log.d(TAG, "closeType: $closeType")
        Log.d(TAG, "closeTime: $closeTime")
        Log.d(TAG, "subscribeText: $subscribeText")
        Log.d(TAG, "payPopConfig: ${payPopConfig?.name}")
        Log.d(TAG, "payPopConfig.list: ${payPopConfig?.list?.size}")
        
        // Created before loadGoodsData, which may call it synchronously, and kept for order
        // creation later.
        publicRepository = PublicRepository()

        // 在 onCreate 中注册 EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // isRegistered is checked because EventBus rejects a second register of the same
            // subscriber. onResume repeats the same guarded call after onPause has unregistered.
            EventBus.getDefault().register(this)
            Log.d(TAG, "已在 onCreate 中注册 EventBus")
        }

        // 如果没有 payPopConfig，根据 triggerType 设置默认值（用于友盟事件统计）
        if (payPopConfig == null && !triggerType.isNullOrEmpty()) {
            // 根据 triggerType 映射到页面参数
            val pageParam = when (triggerType) {
                "wakeup" -> "paypage_wakeup"
                "before" -> "paypage_before"
                "resultcover" -> "paypage_resultcover"
                "resultsave" -> "paypage_resultsave"
                "me" -> "paypage_me"
                "after" -> "paypage_after"
                else -> "paypage_before" // 默认值
            }
            
            // 根据 goodsType 映射到规格类型
            val specType = when (goodsType) {
                // goodsType 1 has no entry and lands in else, so it reports single. For example,
                // goodsType 3 reports rank and goodsType 5 reports single.
                0L -> "single"      // 单个
                2L -> "column"     // 单个 + 多个（专栏）
                3L -> "rank"       // 多人像（榜单）
                4L -> "pop_single" // 提示弹窗
                else -> "single"   // 默认单个
            }
            
            // 触发进入支付页面事件
            UmengEventTracker.trackPayPage(this, pageParam, specType)
        }

        // Order matters here. initView wires listeners and selects WeChat while goodsList is still
        // empty, so attemptPayOrPrompt returns early. loadGoodsData may build a layout with the
        // intent's type, and applyPayPopConfig then sets the type from goodsType and rebuilds only
        // if it changed. On the network path, setupContent runs later and already sees the final
        // type.
        initView()
        // The video starts before goods load and the marquee after; neither reads goods data.
        setupVideoPlayer()
        loadGoodsData()
        setupMarquee()

        // 根据支付应用安装情况更新支付方式可用性
        updatePaymentAvailability()

        // 应用配置
        applyPayPopConfig()
    }

    override fun initView() {
        // 关闭按钮
        ClickUtils.setOnClickListener(binding.ivClose) {
            // 获取当前信息用于友盟事件统计
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            // Null when no real goods are loaded, including while placeholder options are showing,
            // so the event then carries an empty goods id.
            val selectedGoods = getSelectedGoods()
            val goodsId = selectedGoods?.id?.toString() ?: ""
            
            // 统计关闭点击事件
            UmengEventTracker.trackPayClick(this, "pay_page_close", templateId, collectId, goodsId)
            // Finishes without setting a result; the player is released later in onDestroy.
            finish()
        }

        // 支付方式选择
        setupPaymentMethodSelection()

        // 用户协议相关
        setupUserAgreement()
        
        // 订阅按钮
        ClickUtils.setOnClickListener(binding.btnSubscribe) {
            // 获取当前信息用于友盟事件统计
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            val selectedGoods = getSelectedGoods()
            // Falls back to a goods_id extra left in the intent by an earlier tap, then to empty.
            val goodsId = selectedGoods?.id?.toString() ?: intent.getStringExtra("goods_id") ?: ""
            
            // 确保 intent 中包含 goods_id（用于支付事件）
            if (selectedGoods != null) {
                // Writes the chosen id back into this activity's intent, which later taps and
                // showPaymentErrorDialog read as context.
                intent.putExtra("goods_id", selectedGoods.id.toString())
            } else if (goodsId.isNotEmpty()) {
                intent.putExtra("goods_id", goodsId)
            }

            // 统计支付点击事件
            UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, goodsId)

            // With the agreement accepted this pays straight away. Otherwise the subscription
            // dialog asks for consent, and its main action both accepts and pays.
            if (isCheckboxChecked) {
                // 如果已经勾选，直接触发支付逻辑
                val paymentMethod = selectedPaymentMethod
                Log.d(TAG, "用户选择支付方式: $paymentMethod")
                Log.d(TAG, "微信安装状态: ${WechatPayUtil.isWXAppInstalled(this)}")
                Log.d(TAG, "支付宝安装状态: ${AlipayUtil.isAlipayInstalled(this)}")
                
                // 处理支付逻辑
                handlePaymentMethodSelected(paymentMethod)
            } else {
                // 如果未勾选，弹出用户协议确认弹窗
                // 确保 intent 中包含 trigger_type（用于支付事件）
                val templateIdValue = intent.getStringExtra("template_id") ?: ""
                val collectIdValue = intent.getStringExtra("collect_id") ?: ""
                val triggerTypeValue = triggerType ?: ""
                
                // 确保这些值都在 intent 中（用于后续的支付事件）
                if (triggerTypeValue.isNotEmpty() && !intent.hasExtra("trigger_type")) {
                    intent.putExtra("trigger_type", triggerTypeValue)
                }
                if (templateIdValue.isNotEmpty() && !intent.hasExtra("template_id")) {
                    intent.putExtra("template_id", templateIdValue)
                }
                if (collectIdValue.isNotEmpty() && !intent.hasExtra("collect_id")) {
                    intent.putExtra("collect_id", collectIdValue)
                }
                
                val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.SUBSCRIPTION)
                // Mirrors the button label that applyPayPopConfig set from subscribeText; the
                // fallback applies only if the text is null.
                val mainActionText = binding.btnSubscribe.text?.toString() ?: "订阅"
                dialog.setMainActionText(mainActionText)
                dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
                    override fun onMainActionClick() {
                        // 去支付：勾选协议并执行之前被拦截的操作
                        isCheckboxChecked = true
                        // Accepting sets the flag, redraws the checkbox and button, pays with the
                        // method selected at the moment of the tap, and only then dismisses the
                        // dialog.
                        updateCheckboxState()
                        updateSubscribeButtonState()
                        
                        // 执行支付逻辑
                        val paymentMethod = selectedPaymentMethod
                        handlePaymentMethodSelected(paymentMethod)

                        dialog.dismiss()
                    }
                    
                    override fun onUserTermsClick() {
                        // 跳转到用户协议
                        onUserAgreementClick()
                    }
                    
                    override fun onSubscriptionTermsClick() {
                        // 跳转到隐私政策
                        onPrivacyPolicyClick()
                    }
                    
                    override fun onMembershipServiceTermsClick() {
                        // 跳转到会员服务协议
                        onMembershipServiceAgreementClick()
                    }
                    
                    override fun onCloseClick() {
                    }
                })
                dialog.show()
            }
        }
    }

    // 当前选择的支付方式：1=支付宝, 2=微信
    internal var selectedPaymentMethod = 2

    /**
     * Row taps go through selectPaymentMethod with attemptPay left true, so once goods exist a tap
     * on a payment row starts a payment or the consent dialog. The initial selection at the end
     * runs while goodsList is still empty, so it changes only the icons.
     */
    private fun setupPaymentMethodSelection() {
        // 微信支付方式点击
        ClickUtils.setOnClickListener(binding.layoutWechatPay) {
            selectPaymentMethod(2) // 2=微信
        }
        
        // 支付宝支付方式点击
        ClickUtils.setOnClickListener(binding.layoutAlipay) {
            selectPaymentMethod(1) // 1=支付宝
        }
        
        // 默认选择微信支付
        selectPaymentMethod(2)
    }

    /**
     * A tap on a method, and the default from setup, end in attemptPayOrPrompt. The selections
     * made in code by handlePaymentMethodSelected, updatePaymentAvailability and
     * updatePaymentMethodVisibility pass attemptPay = false: the tap that led to them pays or
     * prompts once itself, and opening the page starts neither. Values other than 1 and 2 are
     * stored but leave both icons unchanged.
     */
    private fun selectPaymentMethod(paymentMethod: Int, attemptPay: Boolean = true) {
        // Stored before the icons change, so handlePaymentMethodSelected, reached through
        // attemptPayOrPrompt below, reads the new value.
        selectedPaymentMethod = paymentMethod

        when (paymentMethod) {
            2 -> { // 微信支付
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_sel)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_nor)
                Log.d(TAG, "选择微信支付")
            }
            1 -> { // 支付宝支付
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_nor)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_sel)
                Log.d(TAG, "选择支付宝支付")
            }
        }
        // 切换支付方式后尝试支付或弹窗
        if (attemptPay) attemptPayOrPrompt()
    }

    // 若已勾选则直接支付，否则弹窗勾选再支付
    private fun attemptPayOrPrompt() {
        // 仅当已加载商品数据时才进行
        if (goodsList.isEmpty()) return
        // The empty check above also covers the placeholder plans shown when no goods loaded:
        // tapping them neither pays nor prompts. When checked, this pays with the current method;
        // when unchecked, it records context in the intent and opens the same consent dialog as
        // the subscribe button.
        if (isCheckboxChecked) {
            val paymentMethod = selectedPaymentMethod
            Log.d(TAG, "attemptPayOrPrompt -> 直接支付, method=$paymentMethod")
            handlePaymentMethodSelected(paymentMethod)
        } else {
            // 未勾选时弹窗
            val selectedGoods = getSelectedGoods()
            if (selectedGoods != null) {
                // Unlike the subscribe button, this overwrites goods_id with the current selection
                // every time, and leaves it as it was when no goods is selected.
                intent.putExtra("goods_id", selectedGoods.id.toString())
            }
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            val trigger = triggerType ?: ""
            if (trigger.isNotEmpty() && !intent.hasExtra("trigger_type")) intent.putExtra("trigger_type", trigger)
            if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) intent.putExtra("template_id", templateId)
            if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) intent.putExtra("collect_id", collectId)

            val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.SUBSCRIPTION)
            val mainActionText = binding.btnSubscribe.text?.toString() ?: "订阅"
            dialog.setMainActionText(mainActionText)
            dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
                override fun onMainActionClick() {
                    isCheckboxChecked = true
                    updateCheckboxState()
                    updateSubscribeButtonState()
                    // Pays with the method current at the moment of acceptance, then dismisses the
                    // dialog.
                    handlePaymentMethodSelected(selectedPaymentMethod)
                    dialog.dismiss()
                }
                
                override fun onUserTermsClick() {
                    // 跳转到用户协议
                    onUserAgreementClick()
                }
                
                override fun onSubscriptionTermsClick() {
                    // 跳转到隐私政策
                    onPrivacyPolicyClick()
                }
                
                override fun onMembershipServiceTermsClick() {
                    // 跳转到会员服务协议
                    onMembershipServiceAgreementClick()
                }
                
                override fun onCloseClick() {}
            })
            dialog.show()
        }
    }
    
    /**
     * Starts false for every new activity instance. Only the checkbox toggle and the dialogs' main
     * actions change it, and nothing in this class resets it after a payment.
     */
    internal var isCheckboxChecked = false
    
    private fun setupUserAgreement() {
        // 设置复选框点击事件
        ClickUtils.setOnClickListener(binding.ivCheckbox) {
            // Flips the flag and redraws only the checkbox icon; the subscribe button's enabled
            // state stays as updatePaymentAvailability left it.
            isCheckboxChecked = !isCheckboxChecked
            updateCheckboxState()
        }
        
        // 设置用户协议文本
        setupUserAgreementText()
        
        // 初始化复选框状态
        updateCheckboxState()
    }
    
    private fun setupUserAgreementText() {
        // Span ranges come from indexOf plus fixed lengths: 《用户协议》 and 《隐私政策》 are 6 characters
        // each, and 《会员服务协议》 is 8. If this text is edited, each marker and its length must stay in
        // step, because a missing marker gives index -1 and setSpan rejects the range.
        val fullText = "我已阅读并同意《用户协议》、《隐私政策》和《会员服务协议》"
        val spannableString = SpannableString(fullText)
        
        // 设置用户协议点击事件
        val userAgreementIndex = fullText.indexOf("《用户协议》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onUserAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Draws each link in opaque white without an underline. Because this runs on every
                // draw, the percent alpha that applyTextAlpha puts on the text color does not
                // reach the three links.
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, userAgreementIndex, userAgreementIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 设置隐私政策点击事件
        val privacyPolicyIndex = fullText.indexOf("《隐私政策》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onPrivacyPolicyClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, privacyPolicyIndex, privacyPolicyIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 设置会员服务协议点击事件
        val membershipServiceIndex = fullText.indexOf("《会员服务协议》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onMembershipServiceAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, membershipServiceIndex, membershipServiceIndex + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        binding.tvUserAgreement.text = spannableString
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, and the
        // links would not react.
        binding.tvUserAgreement.movementMethod = LinkMovementMethod.getInstance()
    }
    
    internal fun onUserAgreementClick() {
        // Each of the three agreement openers catches and ignores any failure of startActivity, so
        // a failed launch leaves the user on this page with no message. The consent dialogs call
        // the same three methods.
        try {
            val intent = Intent(this, WWAUserAgreementActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
    
    internal fun onPrivacyPolicyClick() {
        try {
            val intent = Intent(this, QZPrivacyPolicyActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
    
    internal fun onMembershipServiceAgreementClick() {
        try {
            val intent = Intent(this, QZMembershipServiceAgreementActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    // 更新复选框状态
    internal fun updateCheckboxState() {
        if (isCheckboxChecked) {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_sel)
        } else {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_nor)
        }
    }
    
    // 订阅按钮状态，随勾选框变化
    internal fun updateSubscribeButtonState() {
        // In this class it is called only right after a dialog sets the flag to true, so here it
        // enables the button at full opacity.
        if (isCheckboxChecked) {
            binding.btnSubscribe.isEnabled = true
            binding.btnSubscribe.alpha = 1.0f
        } else {
            binding.btnSubscribe.isEnabled = false
            binding.btnSubscribe.alpha = 0.5f
        }
    }

    /**
     * Builds a fresh player on each call, releasing any existing one first, so onResume can call
     * it repeatedly without keeping two players alive. Any exception leaves exoPlayer null, which
     * the next onResume treats as a cue to try again.
     */
    private fun setupVideoPlayer() {
        try {
            Log.d(TAG, "开始初始化视频播放器")
            
            // 如果之前已经有播放器，先释放
            if (exoPlayer != null) {
                Log.d(TAG, "释放旧的视频播放器")
                exoPlayer?.release()
                exoPlayer = null
            }
            
            exoPlayer = ExoPlayer.Builder(this).build()
            binding.videoView.player = exoPlayer
            
            // Plays a raw resource through an android.resource URI built from the package name and
            // resource id, looped by REPEAT_MODE_ONE. prepare starts loading, and play begins
            // output once the player is ready.
            val mediaItem = MediaItem.fromUri("android.resource://$packageName/${R.raw.splash_video2}")
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.repeatMode = Player.REPEAT_MODE_ONE
            exoPlayer?.prepare()
            exoPlayer?.play()
            
            Log.d(TAG, "视频播放器初始化成功并开始播放")
        } catch (e: Exception) {
            Log.e(TAG, "视频播放器初始化失败: ${e.message}")
            // 如果初始化失败，清空引用
            exoPlayer = null
        }
    }

    /**
     * Source of truth for purchasable goods. Plan option i is built from goodsList[i], so adapter
     * positions index it directly. When it is empty, the layouts show placeholder options that map
     * to no goods.
     */
    private var goodsList: List<PayPopGoodsVO> = emptyList()

    private fun loadGoodsData() {
        // 首先检查是否有付费弹窗配置
        val payPopConfig2 = payPopConfig
        val iosId=  payPopConfig2?.list?.firstOrNull()?.iosId
        Log.d(TAG, "开始加载商品数据payPopConfig2?.list?.get(2)?.iosId:${iosId}")

        // Source priority: the config's goods list, then goods_ids against
        // publicRepository.getGoodsList(), then the payPopList goods (placeholders only if that fails).
        if (payPopConfig2?.list?.isNotEmpty() == true) {
            Log.d(TAG, "使用付费弹窗配置中的商品列表，数量: ${payPopConfig2.list.size}")
            // The config and ids paths fill goodsList and call setupContent synchronously inside
            // onCreate; the network path does so later on the UI thread.
            loadGoodsFromPayPopConfig()
        } else if (goodsIds.isNotEmpty()) {
            Log.d(TAG, "没有付费弹窗配置，但有goodsIds: $goodsIds，尝试从缓存获取")
            loadGoodsByIds(goodsIds)
        } else {
            Log.d(TAG, "没有付费弹窗配置和goodsIds，从API获取商品数据")
            fetchGoodsDataFromApi()
        }
    }
    
    private fun loadGoodsFromPayPopConfig() {
        Log.d(TAG, "从付费弹窗配置中加载商品数据")
        Log.d(TAG, "payPopConfig: ${payPopConfig != null}")
        Log.d(TAG, "payPopConfig.list: ${payPopConfig?.list != null}")
        
        val config = payPopConfig
        if (config?.list != null) {
            Log.d(TAG, "配置中的商品数量: ${config.list.size}")
            
            // 打印每个商品的详细信息
            Log.d(TAG, "=== 开始打印每个商品的详细信息 ===")
            config.list.forEachIndexed { index, goods ->
                Log.d(TAG, "--- 商品$index 详细信息 ---")
                Log.d(TAG, "商品ID: ${goods.id}")
                Log.d(TAG, "商品名称: ${goods.name}")
                Log.d(TAG, "商品描述: ${goods.description}")
                Log.d(TAG, "商品价格: ${goods.price}")
                Log.d(TAG, "原价: ${goods.otPrice}")
                Log.d(TAG, "单位: ${goods.unit}")
                Log.d(TAG, "周期: ${goods.period}")
                Log.d(TAG, "支付类型: ${goods.payType}")
                Log.d(TAG, "续费: ${goods.renew}")
                Log.d(TAG, "热门: ${goods.hot}")
                Log.d(TAG, "积分: ${goods.points}")
                Log.d(TAG, "等级: ${goods.level}")
                Log.d(TAG, "人格数量: ${goods.personaNum}")
                Log.d(TAG, "对象数量: ${goods.objectNum}")
                Log.d(TAG, "纵队文案: ${goods.conent}")
                Log.d(TAG, "横队文案: ${goods.conent1}")
                Log.d(TAG, "单价格文案: ${goods.conent2}")
                Log.d(TAG, "弹窗文案: ${goods.conent3}")
                Log.d(TAG, "--- 商品$index 信息结束 ---")
            }
            Log.d(TAG, "=== 商品详细信息打印结束 ===")
            
            // Each config item becomes a new PayPopGoodsVO with null strings turned into empty
            // strings, so later code compares against "" rather than null; numeric fields are
            // copied unchanged.
            goodsList = config.list.map { pop ->
                Log.d(TAG, "转换商品: ${pop.name} - ${pop.price}, iosId: ${pop.iosId}")
                PayPopGoodsVO().apply {
                    id = pop.id
                    name = pop.name ?: ""
                    description = pop.description ?: ""
                    price = pop.price
                    otPrice = pop.otPrice
                    unit = pop.unit ?: ""
                    period = pop.period ?: ""
                    payType = pop.payType
                    renew = pop.renew
                    hot = pop.hot
                    points = pop.points
                    level = pop.level
                    personaNum = pop.personaNum
                    objectNum = pop.objectNum
                    conent = pop.conent ?: ""
                    conent1 = pop.conent1 ?: ""
                    conent2 = pop.conent2 ?: ""
                    conent3 = pop.conent3 ?: ""
                    // An empty iosId is later parsed as 2, meaning both payment methods are
                    // offered.
                    iosId = pop.iosId ?: ""
                }
            }
            
            Log.d(TAG, "从配置加载的商品数量: ${goodsList.size}")
            
            // 打印转换后的PayPopGoodsVO数据
            Log.d(TAG, "=== 开始打印转换后的PayPopGoodsVO数据 ===")
            goodsList.forEachIndexed { index, goods ->
                Log.d(TAG, "--- 转换后商品$index 详细信息 ---")
                Log.d(TAG, "商品ID: ${goods.id}")
                Log.d(TAG, "商品名称: ${goods.name}")
                Log.d(TAG, "商品描述: ${goods.description}")
                Log.d(TAG, "商品价格: ${goods.price}")
                Log.d(TAG, "原价: ${goods.otPrice}")
                Log.d(TAG, "单位: ${goods.unit}")
                Log.d(TAG, "周期: ${goods.period}")
                Log.d(TAG, "支付类型: ${goods.payType}")
                Log.d(TAG, "续费: ${goods.renew}")
                Log.d(TAG, "热门: ${goods.hot}")
                Log.d(TAG, "积分: ${goods.points}")
                Log.d(TAG, "等级: ${goods.level}")
                Log.d(TAG, "人格数量: ${goods.personaNum}")
                Log.d(TAG, "对象数量: ${goods.objectNum}")
                Log.d(TAG, "纵队文案: ${goods.conent}")
                Log.d(TAG, "横队文案: ${goods.conent1}")
                Log.d(TAG, "单价格文案: ${goods.conent2}")
                Log.d(TAG, "弹窗文案: ${goods.conent3}")
                Log.d(TAG, "--- 转换后商品$index 信息结束 ---")
            }
            Log.d(TAG, "=== 转换后的PayPopGoodsVO数据打印结束 ===")
            
            // Renders immediately, while membershipType still holds the intent's value;
            // applyPayPopConfig may rebuild the layout afterwards.
            setupContent()
        } else {
            Log.d(TAG, "配置中的商品列表为空")
        }
    }
    
    /**
     * For "12, 7,abc" the targets are 12 and 7: trim removes the space and toLongOrNull drops abc.
     * The result keeps the cached list's order, not the order of the ids, and is empty when
     * nothing matches, which leads to placeholder options.
     */
    private fun loadGoodsByIds(goodsIds: String) {
        Log.d(TAG, "根据商品ID加载商品数据: $goodsIds")
        // 从缓存的商品列表中筛选出指定ID的商品
        val targetIds = goodsIds.split(",").mapNotNull { it.trim().toLongOrNull() }
        val allGoods = publicRepository.getGoodsList()
        goodsList = allGoods.filter { it.id in targetIds }
        Log.d(TAG, "筛选后的商品数量: ${goodsList.size}")
        setupContent()
    }
    
    private fun fetchGoodsDataFromApi() {
        Log.d(TAG, "从API获取商品数据")
        // 从API获取付费弹窗配置列表
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                Log.d(TAG, "API获取商品数据成功")
                // 获取商品列表
                goodsList = publicRepository.getGoodsList()
                runOnUiThread {
                    setupContent()
                    Log.d(TAG, "商品数据加载完成，数量: ${goodsList.size}")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "API获取商品数据失败: $errorMsg")
                runOnUiThread {
                    // 即使API失败也设置内容，使用空列表
                    goodsList = emptyList()
                    // A failure still renders with an empty list, so the page shows placeholder
                    // plans and the default single-price text instead of staying blank.
                    setupContent()
                }
            }
        })
    }
    
    private fun setupContent() {
        // 加载主图
        GlideUtil.load(this, "", binding.ivMainImage)
        
        // 根据membershipType设置不同的布局
        when (membershipType) {
            // A type without a branch leaves the plan area as the layout XML defines it.
            MEMBERSHIP_TYPE_HORIZONTAL -> setupHorizontalLayout() // 水平布局
            MEMBERSHIP_TYPE_VERTICAL -> setupVerticalLayout()   // 垂直布局
            MEMBERSHIP_TYPE_SIMPLE -> setupSimpleLayout()     // 简单布局
            MEMBERSHIP_TYPE_SINGLE_PRICE -> setupSinglePriceLayout() // 单价格布局
        }
        
        // 根据选中商品控制支付方式显示
        updatePaymentMethodVisibility()
        
        // 设置完成后，确保选中的项目有进入支付页面事件
        handler.post {
            // Posted, so it runs after onCreate returns. For the synchronous goods paths,
            // applyPayPopConfig has by then rebuilt the adapter if the type changed, so the event
            // reports the goods actually selected by default. It uses the same pay_page_pay event
            // name as the pay and plan taps.
            val selectedGoods = getSelectedGoods()
            if (selectedGoods != null) {
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                // 触发默认选中商品的进入支付页面事件
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedGoods.id.toString())
                Log.d(TAG, "页面初始化，追踪默认选中商品: ${selectedGoods.name}, ID: ${selectedGoods.id}")
            }
        }
    }
    
    private fun setupHorizontalLayout() {
        binding.rvMembershipOptions.visibility = android.view.View.VISIBLE
        binding.layoutSinglePrice.visibility = android.view.View.GONE
        
        // 宽度自适应
        val layoutParams = binding.rvMembershipOptions.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = layoutParams
        
        // 水平布局 - 最多3个横向排列
        val itemCount = Math.min(3, getMembershipData().size)
        // Columns are min(3, option count): 2 goods give 2 columns, and 5 give 3 columns over two
        // rows. getMembershipData falls back to three defaults when goods are missing, so the span
        // count is at least 1, as GridLayoutManager requires.
        binding.rvMembershipOptions.layoutManager = GridLayoutManager(this, itemCount)
        horizontalAdapter = HorizontalMembershipAdapter(getMembershipData()) { position, _ ->
            // 统计选择会员方案事件
            if (position >= 0 && position < goodsList.size) {
                val goods = goodsList[position]
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, goods.id.toString())
            }
            // 选择会员方案后：如果已勾选则直接拉起；否则弹窗
            updatePaymentMethodVisibility()
            // Visibility was updated first, so the selected method has already moved to one the
            // goods' iosId allows before attemptPayOrPrompt pays with it.
            attemptPayOrPrompt()
        }
        binding.rvMembershipOptions.adapter = horizontalAdapter
    }
    
    private fun setupVerticalLayout() {
        binding.rvMembershipOptions.visibility = android.view.View.VISIBLE
        binding.layoutSinglePrice.visibility = android.view.View.GONE
        
        // 设置为垂直布局的宽度
        val layoutParams = binding.rvMembershipOptions.layoutParams
        // Full width gives one option per row; the horizontal and simple builders switch the width
        // back to wrap_content.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.rvMembershipOptions.layoutParams = layoutParams
        
        // 垂直布局 - 每个一行
        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        verticalAdapter = VerticalMembershipAdapter(getMembershipData()) { position, _ ->
            // 统计选择会员方案事件
            if (position >= 0 && position < goodsList.size) {
                val goods = goodsList[position]
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, goods.id.toString())
            }
            // 选择会员方案后：如果已勾选则直接拉起；否则弹窗
            updatePaymentMethodVisibility()
            attemptPayOrPrompt()
        }
        binding.rvMembershipOptions.adapter = verticalAdapter
    }
    
    /**
     * Same vertical list as setupVerticalLayout, but with wrap_content width and
     * getSimpleMembershipData, whose placeholder is a single option.
     */
    private fun setupSimpleLayout() {
        binding.rvMembershipOptions.visibility = android.view.View.VISIBLE
        binding.layoutSinglePrice.visibility = android.view.View.GONE
        
        // 宽度自适应
        val layoutParams = binding.rvMembershipOptions.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = layoutParams
        
        // 简单布局
        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Kept in verticalAdapter, so getSelectedGoods reads the tapped row for membershipType 3.
        verticalAdapter = VerticalMembershipAdapter(getSimpleMembershipData()) { position, _ ->
            // 统计选择会员方案事件
            if (position >= 0 && position < goodsList.size) {
                val goods = goodsList[position]
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, goods.id.toString())
            }
            // 选择会员方案后：如果已勾选则直接拉起；否则弹窗
            updatePaymentMethodVisibility()
            attemptPayOrPrompt()
        }
        binding.rvMembershipOptions.adapter = verticalAdapter
    }
    
    private fun setupSinglePriceLayout() {
        Log.d(TAG, "设置单价格布局")
        
        // 隐藏选择区域，显示单价格区域
        binding.rvMembershipOptions.visibility = android.view.View.GONE
        // The plan list is hidden and no adapter is built, so the description below comes only
        // from goodsList[0].
        binding.layoutSinglePrice.visibility = android.view.View.VISIBLE
        
        // 设置单价格内容
        setupSinglePriceContent()
    }
    
    private fun setupSinglePriceContent() {
        Log.d(TAG, "设置单价格内容，商品数量: ${goodsList.size}")
        
        if (goodsList.isNotEmpty()) {
            // 使用第一个商品的数据
            val firstGoods = goodsList[0]
            Log.d(TAG, "使用商品数据: ${firstGoods.name} - ${firstGoods.price}")
            Log.d(TAG, "商品conent2字段: ${firstGoods.conent2}")
            
            // 设置固定标题
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            
            // 直接使用conent2文案，不做任何处理
            val conent2Text = firstGoods.conent2 ?: ""
            Log.d(TAG, "直接使用conent2文案: $conent2Text")
            
            // An empty conent2 and an empty goods list both show the same built-in description;
            // the title is fixed either way.
            if (conent2Text.isNotEmpty()) {
                binding.tvSinglePriceDescription.text = conent2Text
                Log.d(TAG, "单价格内容设置完成（使用conent2）: $conent2Text")
            } else {
                // 如果conent2为空，使用默认文案
                binding.tvSinglePriceDescription.text = "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
                Log.d(TAG, "conent2为空，使用默认单价格内容")
            }
        } else {
            // 使用默认数据
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            binding.tvSinglePriceDescription.text = "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
            Log.d(TAG, "商品列表为空，使用默认单价格内容")
        }
    }
    
    /**
     * Turns a description such as "7天38元" into a daily price: 38 / 7 ≈ 5.43, formatted to one
     * decimal as "≈5.4/天". "30天3毛钱" gives 3 × 0.1 / 30 = 0.01, shown as "≈0.0/天". A text with
     * neither pattern is returned unchanged.
     */
    private fun parseDailyPriceFromDescription(description: String): String {
        Log.d(TAG, "开始解析description: $description")
        
        // 正则表达式匹配格式：[数字]天[数字](毛钱|元)
        val regex = Regex("""(\d+)天(\d+(?:\.\d+)?)(毛钱|元)""")
        // Only the first match counts, and the yuan/mao pattern is tried before the fen pattern,
        // so a text holding both uses the first. Zero days divides by zero and formats as
        // Infinity, and String.format follows the default locale, so some locales print a comma.
        val matchResult = regex.find(description)
        
        if (matchResult != null) {
            val days = matchResult.groupValues[1].toInt()
            val amountValue = matchResult.groupValues[2].toDouble()
            val unit = matchResult.groupValues[3]
            
            Log.d(TAG, "匹配到格式1: ${days}天$amountValue$unit")
            
            // 转换为元（如果是毛钱，则乘以0.1）
            val amountInYuan = if (unit == "毛钱") {
                amountValue * 0.1
            } else {
                amountValue
            }
            
            // 计算每天的价格
            val dailyPrice = amountInYuan / days
            
            // 格式化为一位小数
            val formattedDailyPrice = String.format("%.1f", dailyPrice)
            val result = "≈$formattedDailyPrice/天"
            
            Log.d(TAG, "转换结果: $result")
            return result
        }
        
        // 如果匹配不到格式1，尝试匹配格式2：[数字]天[数字]分
        val regex2 = Regex("""(\d+)天(\d+(?:\.\d+)?)分""")
        // Fen are hundredths: "10天500分" gives 500 × 0.01 / 10 = 0.5, shown as "≈0.5/天".
        val matchResult2 = regex2.find(description)
        
        if (matchResult2 != null) {
            val days = matchResult2.groupValues[1].toInt()
            val amountValue = matchResult2.groupValues[2].toDouble()
            
            Log.d(TAG, "匹配到格式2: ${days}天${amountValue}分")
            
            // 转换为元（分除以100）
            val amountInYuan = amountValue * 0.01
            
            // 计算每天的价格
            val dailyPrice = amountInYuan / days
            
            // 格式化为一位小数
            val formattedDailyPrice = String.format("%.1f", dailyPrice)
            val result = "≈$formattedDailyPrice/天"
            
            Log.d(TAG, "转换结果: $result")
            return result
        }
        
        // 如果格式不匹配，返回原description
        Log.d(TAG, "未匹配到特定格式，返回原描述")
        return description
    }
    
    /**
     * Posting to the RecyclerView defers the start until after layout, when its width is known.
     */
    private fun setupMarquee() {
        // 设置水平线性布局管理器
        binding.rvMarquee.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建适配器
        marqueeAdapter = MarqueeAdapter(getMarqueeData())
        binding.rvMarquee.adapter = marqueeAdapter
        
        // 等待布局完成后开始动画
        binding.rvMarquee.post {
            // 调试信息
            Log.d("Marquee", "RecyclerView width: ${binding.rvMarquee.width}")
            Log.d("Marquee", "RecyclerView height: ${binding.rvMarquee.height}")
            Log.d("Marquee", "Item count: ${marqueeAdapter?.itemCount}")
            
            // 开始动画
            startMarqueeAnimation()
        }
    }
    
    /**
     * Waits a further two seconds, then compares the full scroll range with the visible width.
     * Content that fits, for example a 600 px range in a 1080 px view, never scrolls.
     */
    private fun startMarqueeAnimation() {
        // 确保RecyclerView已经准备好
        handler.postDelayed({
            try {
                // 计算总宽度
                val totalWidth = binding.rvMarquee.computeHorizontalScrollRange()
                val visibleWidth = binding.rvMarquee.width
                
                // 调试信息
                Log.d("Marquee", "Total width: $totalWidth, Visible width: $visibleWidth")
                
                // 只有当内容宽度大于可见宽度时才进行动画
                if (totalWidth > visibleWidth) {
                    startHandlerScroll()

                } else {
                    Log.d("Marquee", "No need to scroll, content fits")
                }
            } catch (e: Exception) {
                Log.e("Marquee", "Error in setup: ${e.message}")
            }
        }, 2000) // 延迟2秒
    }
    
    
    /**
     * Scrolls 3 px every 25 ms, about 120 px per second, by reposting the same runnable on the
     * shared handler, and jumps back to position 0 once the first visible index reaches 12. An
     * exception ends the loop because the repost sits inside the try; otherwise onDestroy's
     * removeCallbacksAndMessages ends it.
     */
    private fun startHandlerScroll() {
        // 使用Handler实现水平滚动
        handler.postDelayed(object : Runnable {
            private var currentPosition = 0
            private val scrollStep = 3 // 每次滚动的像素数，可以调整
            
            override fun run() {
                try {
                    // 水平滚动
                    binding.rvMarquee.scrollBy(scrollStep, 0)
                    currentPosition += scrollStep

                    // 检查第一个可见项的位置
                    val layoutManager = binding.rvMarquee.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    // 第一个可见项到达第12项时，回到开始位置
                    if (firstVisibleItemPosition >= 12) {
                        binding.rvMarquee.scrollToPosition(0)
                        currentPosition = 0
                    }

                    // 每25ms滚动一次
                    handler.postDelayed(this, 25)

                } catch (e: Exception) {
                    Log.e("Marquee", "Error in handler scroll: ${e.message}")
                }
            }
        }, 100)
    }
    
    
    /**
     * Fixed display strings for the ticker; they are not derived from goods or users.
     */
    private fun getMarqueeData(): List<String> {
        return listOf(
            "1**2 开通周会员 1小时前",
            "1**4 开通周会员 1小时前",
            "2**5 开通周会员 2小时前",
            "3**8 开通月会员 3小时前",
            "4**1 开通年会员 4小时前",
            "5**6 开通周会员 5小时前"
        )
    }
    
    /**
     * Returns placeholders when goodsList is empty, otherwise one option per goods in the same
     * order, which keeps adapter positions aligned with goodsList.
     */
    private fun getMembershipData(): List<MembershipOption> {
        Log.d(TAG, "getMembershipData - goodsList.size: ${goodsList.size}")
        Log.d(TAG, "getMembershipData - payPopConfig: ${payPopConfig != null}")
        Log.d(TAG, "getMembershipData - goodsIds: $goodsIds")
        
        if (goodsList.isEmpty()) {
            Log.d(TAG, "商品数据为空，使用默认数据")
            val defaultData = getDefaultMembershipData()
            Log.d(TAG, "默认数据数量: ${defaultData.size}")
            return defaultData
        }
        
        Log.d(TAG, "=== 开始转换所有商品到MembershipOption ===")
        val membershipOptions = goodsList.map { convertGoodsToMembershipOption(it) }
        Log.d(TAG, "转换后的会员选项数量: ${membershipOptions.size}")
        
        // 打印最终的MembershipOption列表
        Log.d(TAG, "=== 最终MembershipOption列表 ===")
        membershipOptions.forEachIndexed { index, option ->
            Log.d(TAG, "--- 最终选项$index ---")
            Log.d(TAG, "  类型: ${option.type}")
            Log.d(TAG, "  价格: ${option.price}")
            Log.d(TAG, "  价格详情: ${option.priceDetail}")
            Log.d(TAG, "  热门标签: ${option.popularTag}")
            Log.d(TAG, "  是否热门: ${option.isPopular}")
            Log.d(TAG, "  特殊说明: ${option.specialNote}")
            Log.d(TAG, "  优惠百分比: ${option.discountPercent}")
            Log.d(TAG, "  优惠文本: ${option.discountText}")
            Log.d(TAG, "--- 选项$index 结束 ---")
        }
        Log.d(TAG, "=== 最终MembershipOption列表结束 ===")
        
        return membershipOptions
    }
    
    private fun convertGoodsToMembershipOption(goods: PayPopGoodsVO): MembershipOption {
        Log.d(TAG, "=== 开始转换商品到MembershipOption ===")
        Log.d(TAG, "原始商品数据:")
        Log.d(TAG, "  - ID: ${goods.id}")
        Log.d(TAG, "  - 名称: ${goods.name}")
        Log.d(TAG, "  - 描述: ${goods.description}")
        Log.d(TAG, "  - 价格: ${goods.price}")
        Log.d(TAG, "  - 原价: ${goods.otPrice}")
        Log.d(TAG, "  - 周期: ${goods.period}")
        Log.d(TAG, "  - 热门: ${goods.hot}")
        Log.d(TAG, "  - 纵队文案: ${goods.conent}")
        Log.d(TAG, "  - 横队文案: ${goods.conent1}")
        Log.d(TAG, "  - 单价格文案: ${goods.conent2}")
        Log.d(TAG, "  - 弹窗文案: ${goods.conent3}")

        // The goods name becomes the plan title, or "" when it is null.
        val type = goods.name ?: ""
        Log.d(TAG, "转换后会员类型: $type")
 
        
        // 格式化价格，保留两位小数
        val price = if (goods.price > 0) {
            // Price 29.9 gives "¥29.90"; zero or a negative price gives "¥0.00". String.format
            // follows the default locale.
            val formattedPrice = "¥${String.format("%.2f", goods.price)}"
            formattedPrice
        } else {
           val defaultPrice = "¥0.00"
            defaultPrice
        }
        Log.d(TAG, "转换后价格: $price")
        
        val priceDetail = goods.description ?: ""
        Log.d(TAG, "转换后价格详情: $priceDetail")
       
 
        // Only hot equal to 1 marks an option popular and gives it the 热门 tag.
        val isPopular = goods.hot == 1
        val popularTag = if (isPopular) "热门" else ""
        Log.d(TAG, "热门标识: $isPopular")
       
        // goodsType picks the text: 0 gives conent, 1 gives conent1, 2 gives conent2, 3 gives
        // conent3, and anything else gives conent.
        val specialNote = when (goodsType) {
            0L -> goods.conent ?: ""
            1L -> goods.conent1 ?: ""
            2L -> goods.conent2 ?: ""
            3L -> goods.conent3 ?: ""
            else -> goods.conent ?: "" // 默认使用纵队文案
        }
        Log.d(TAG, "使用文案: $specialNote")
        
        // 计算优惠百分比
        val discountPercent = if (goods.otPrice > goods.price && goods.otPrice > 0) {
            // A percent appears only when the original price is positive and above the price.
            // otPrice 100 with price 66.5 gives 33.5, truncated by toInt to "33%"; discountText is
            // 优惠 exactly when a percent exists.
            val discount = ((goods.otPrice - goods.price) / goods.otPrice * 100).toInt()
            "${discount}%"
        } else ""
        
        val discountText = if (discountPercent.isNotEmpty()) "优惠" else ""
        Log.d(TAG, "优惠信息: $discountPercent")
        
        val result = MembershipOption(
            type = type,
            price = price,
            priceDetail = priceDetail,
            popularTag = popularTag,
            isPopular = isPopular,
            specialNote = specialNote,
            discountPercent = discountPercent,
            discountText = discountText,
            points = goods.points.toLong()
        )
        
        Log.d(TAG, "=== 转换完成，最终MembershipOption ===")
        Log.d(TAG, "  - 类型: ${result.type}")
        Log.d(TAG, "  - 价格: ${result.price}")
        Log.d(TAG, "  - 价格详情: ${result.priceDetail}")
        Log.d(TAG, "  - 热门标签: ${result.popularTag}")
        Log.d(TAG, "  - 是否热门: ${result.isPopular}")
        Log.d(TAG, "  - 特殊说明: ${result.specialNote}")
        Log.d(TAG, "  - 优惠百分比: ${result.discountPercent}")
        Log.d(TAG, "  - 优惠文本: ${result.discountText}")
        Log.d(TAG, "=== 转换结束 ===")
        
        return result
    }
    
    /**
     * Shown only when goodsList is empty, and these options have no goods behind them. Plan taps
     * stop in attemptPayOrPrompt, while the subscribe button reaches handlePaymentMethodSelected,
     * which finds no goods and toasts 请先选择会员套餐.
     */
    private fun getDefaultMembershipData(): List<MembershipOption> {
        return listOf(
            MembershipOption(
                type = "周会员",
                price = "38.00",
                priceDetail = "周会员描述",
                popularTag = "热门",
                isPopular = true,
                specialNote = "周会员特殊说明",
                discountPercent = "3%",
                discountText = "优惠",
                points = 0
            ),
            MembershipOption(
                type = "月会员",
                price = "28.00",
                priceDetail = "月会员描述",
                popularTag = "",
                isPopular = false,
                specialNote = "月会员特殊说明"
            ),
            MembershipOption(
                type = "年会员",
                price = "138.00",
                priceDetail = "年会员描述",
                popularTag = "",
                isPopular = false,
                specialNote = "年会员特殊说明"
            )
        )
    }
    
    private fun getSimpleMembershipData(): List<MembershipOption> {
        Log.d(TAG, "获取简单布局会员数据，商品数量: ${goodsList.size}")
        
        // Same conversion as getMembershipData, but with a single placeholder when goodsList is
        // empty.
        return if (goodsList.isNotEmpty()) {
            goodsList.map { convertGoodsToMembershipOption(it) }
        } else {
            listOf(
                MembershipOption(
                    type = "解锁会员权限",
                    price = "¥ 38",
                    priceDetail = "每周的价格自动续费",
                    popularTag = "",
                    isPopular = false,
                    specialNote = ""
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume - 恢复视频播放")  // 页面重新可见时恢复播放
        
        // 确保注册 EventBus（如果之前 onPause 中注销了）
        if (!EventBus.getDefault().isRegistered(this)) {
            // Re-registers after onPause. A pending sticky WeChat result is delivered during
            // register itself, and the handler removes it.
            EventBus.getDefault().register(this)
            Log.d(TAG, "已在 onResume 中注册 EventBus")
        }
        
        // 检查是否有 sticky 事件需要处理（微信支付结果可能在 Activity 暂停时到达）
        val stickyEvent = EventBus.getDefault().getStickyEvent(WeChatPaymentResultEvent::class.java)
        // Looks up any remaining sticky result and runs the same handler on it, which also removes
        // it from EventBus.
        if (stickyEvent != null) {
            Log.d(TAG, "检测到 sticky 事件，立即处理: $stickyEvent")
            onWeChatPaymentResult(stickyEvent)
            // 处理完后移除 sticky 事件，避免重复处理
            EventBus.getDefault().removeStickyEvent(stickyEvent)
        }
        
        // 验证用户信息是否已经更新成功
        verifyAndRefreshUserInfo()
        
        // 恢复视频播放
        try {
            if (exoPlayer != null) {
                val player = exoPlayer!!
                // 检查播放器状态
                if (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING) {
                    // READY or BUFFERING players simply resume. onStop's stop() leaves the player
                    // in STATE_IDLE, so returning from the background takes the else branch and
                    // builds a new player; an ENDED state does the same.
                    player.play()  // 恢复播放
                    Log.d(TAG, "视频播放已恢复")
                } else {
                    Log.d(TAG, "播放器状态异常，重新初始化")
                    setupVideoPlayer()
                }
            } else {
                Log.d(TAG, "ExoPlayer为null，重新初始化")
                setupVideoPlayer()
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复视频播放失败: ${e.message}")
            // 如果恢复失败，尝试重新初始化
            try {
                Log.d(TAG, "尝试重新初始化视频播放器")
                setupVideoPlayer()
            } catch (e2: Exception) {
                Log.e(TAG, "重新初始化视频播放器失败: ${e2.message}")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause - 暂停视频播放")  // 页面不可见时暂停视频播放
        
        // 取消注册 EventBus（Activity 暂停时不再接收事件）
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistering here means a result posted as sticky while paused stays stored and is
            // handled by onResume.
            EventBus.getDefault().unregister(this)
            Log.d(TAG, "已注销 EventBus")
        }
        
        try {
            if (exoPlayer != null) {
                val player = exoPlayer!!
            // pause keeps the loaded media, so an onResume that follows a pause without onStop
            // finds the player READY and just resumes.
            player.pause()  // 暂停播放
            Log.d(TAG, "视频播放已暂停，播放器状态: ${player.playbackState}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "暂停视频播放失败: ${e.message}")
        }
    }
    
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop - 停止视频播放")
        
        try {
            if (exoPlayer != null) {
                val player = exoPlayer!!
            // stop drops the loaded media and leaves the player idle, which makes the next
            // onResume rebuild it.
            player.stop()   // 停止播放
                Log.d(TAG, "视频播放已停止")
            }
        } catch (e: Exception) {
            Log.e(TAG, "停止视频播放失败: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy - 释放视频资源")
        handler.removeCallbacksAndMessages(null) // 丢弃跑马灯、关闭按钮等尚未执行的任务
        
        try {
            if (exoPlayer != null) {
                // Releases the player's resources and clears the field, so the null checks
                // elsewhere see it as gone.
                exoPlayer!!.release()
                exoPlayer = null
                Log.d(TAG, "视频资源已释放")
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放视频资源失败: ${e.message}")
        }
    }

    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed - 用户按返回键")  // 返回键被触发
        
        // 获取当前信息用于友盟事件统计
        val templateId = intent.getStringExtra("template_id") ?: ""
        // Reports the back press with the same pay_page_close event as the close button, with an
        // empty goods id when nothing is selected.
        val collectId = intent.getStringExtra("collect_id") ?: ""
        val selectedGoods = getSelectedGoods()
        val goodsId = selectedGoods?.id?.toString() ?: ""
        
        // 统计返回关闭事件（视为关闭）
        UmengEventTracker.trackPayClick(this, "pay_page_close", templateId, collectId, goodsId)
        
        // 确保返回键也能停止视频播放
        try {
            if (exoPlayer != null) {
            // The video is stopped before super.onBackPressed finishes the activity.
            exoPlayer?.stop()
                Log.d(TAG, "返回键：视频播放已停止")
            }
        } catch (e: Exception) {
            Log.e(TAG, "返回键：停止视频播放失败: ${e.message}")
        }
        
        super.onBackPressed()  // 调用父类方法完成退出
    }
    
    // 保存最后一次支付的信息，用于重试
    // 支付方式：1=支付宝, 2=微信
    private var lastPaymentMethod: Int? = null
    /**
     * Both fields are set by handlePaymentMethodSelected and again by the two start methods, so
     * they hold the method actually used even after an automatic switch; retryLastPayment replays
     * them.
     */
    private var lastSelectedGoods: PayPopGoodsVO? = null
    
    // 处理用户选择的支付方式
    // 参数：paymentMethod: 1=支付宝, 2=微信
    internal fun handlePaymentMethodSelected(paymentMethod: Int) {
        // The goods' iosId gates the methods: 0 allows WeChat only, 1 allows Alipay only, and 2,
        // empty or unparsable allow both. For example, iosId "0" with Alipay chosen switches the
        // selection to WeChat and pays with it, while iosId "5" allows neither and toasts 支付方式不可用.
        // The switch passes attemptPay = false, so selectPaymentMethod does not re-enter
        // attemptPayOrPrompt.
        val selectedGoods = getSelectedGoods()
        if (selectedGoods == null) {
            Toast.makeText(this, "请先选择会员套餐", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 保存支付信息用于重试
        lastPaymentMethod = paymentMethod
        lastSelectedGoods = selectedGoods
        
        Log.d(TAG, "用户选择支付方式: $paymentMethod, 商品: ${selectedGoods.name}")

        // 检查支付方式是否在商品的 iosId 范围内
        val iosIdStr = selectedGoods.iosId ?: ""
        val iosIdValue = try {
            if (iosIdStr.isNotEmpty()) iosIdStr.toInt() else 2 // 默认支付宝和微信都可用
        } catch (e: Exception) {
            Log.e(TAG, "解析 iosId 失败: $iosIdStr", e)
            2 // 默认支付宝和微信都可用
        }
        
        // 检查当前选择的支付方式是否可用
        val isPaymentMethodAvailable = when (paymentMethod) {
            // A method value other than 1 or 2 passes this check and then matches no branch of the
            // final when, so nothing starts.
            1 -> iosIdValue == 1 || iosIdValue == 2 // 支付宝：iosId 为 1 或 2 都可用
            2 -> iosIdValue == 0 || iosIdValue == 2 // 微信：iosId 为 0 或 2 都可用
            else -> true
        }
        
        if (!isPaymentMethodAvailable) {
            Log.w(TAG, "当前选择的支付方式不可用，自动切换到可用的支付方式")
            
            // 自动切换到可用的支付方式
            when (iosIdValue) {
                0 -> { // 仅微信
                    selectPaymentMethod(2, attemptPay = false)
                    startWechatPaymentTest(selectedGoods)
                }
                1 -> { // 仅支付宝
                    selectPaymentMethod(1, attemptPay = false)
                    startAlipayPaymentTest(selectedGoods)
                }
                else -> {
                    Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        
        when (paymentMethod) {
            1 -> { // 支付宝
                Log.d(TAG, "用户选择支付宝支付")
                startAlipayPaymentTest(selectedGoods)
            }
            2 -> { // 微信
                Log.d(TAG, "用户选择微信支付")
                startWechatPaymentTest(selectedGoods)
            }
        }
    }
    
    private fun getSelectedGoods(): PayPopGoodsVO? {
        // Types 2 and 3 both keep their adapter in verticalAdapter. Type 4, and a missing adapter,
        // use index 0. Returns null whenever goodsList is empty, even though placeholder options
        // are on screen.
        val selectedPosition = when (membershipType) {
            1 -> horizontalAdapter?.getSelectedPosition() ?: 0
            2, 3 -> verticalAdapter?.getSelectedPosition() ?: 0
            else -> 0
        }
        // A position of -1, or one past the end such as 3 with two goods, returns null, which
        // callers treat as nothing selected.
        return if (selectedPosition >= 0 && selectedPosition < goodsList.size) {
            goodsList[selectedPosition]
        } else null
    }
    
    private fun applyPayPopConfig() {
        Log.d(TAG, "应用付费弹窗配置")
        
        // 显示goodsType的实际值和类型
        Log.d(TAG, "goodsType值: $goodsType (类型: ${goodsType.javaClass.simpleName})")
        
        // 根据商品类型确定展示类型
        val previousMembershipType = membershipType
        // goods_type 0 or any unlisted value gives vertical, 1 gives horizontal, 2 gives single
        // price and 3 gives simple. This runs after loadGoodsData, so the intent's membership_type
        // only shapes the first build from synchronously loaded goods.
        membershipType = when (goodsType) {
            0L -> {
                Log.d(TAG, "选择垂直布局")
                MEMBERSHIP_TYPE_VERTICAL // 垂直布局
            }
            1L -> {
                Log.d(TAG, "选择水平布局")
                MEMBERSHIP_TYPE_HORIZONTAL // 水平布局
            }
            2L -> {
                Log.d(TAG, "选择单价格布局")
                MEMBERSHIP_TYPE_SINGLE_PRICE // 单价格布局
            }
            3L -> {
                Log.d(TAG, "选择简单布局")
                MEMBERSHIP_TYPE_SIMPLE // 简单布局
            }
            else -> {
                Log.d(TAG, "使用默认垂直布局")
                MEMBERSHIP_TYPE_VERTICAL // 默认垂直布局
            }
        }
        
        Log.d(TAG, "会员展示类型: $previousMembershipType -> $membershipType")
        
        // 应用关闭按钮配置
        Log.d(TAG, "应用关闭按钮配置，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime")
        
        // 先隐藏关闭按钮
        binding.ivClose.visibility = android.view.View.GONE
        
        // 设置透明度 - 将0-100范围转换为0-1范围
        binding.ivClose.alpha = closeDiaphaneity / 100f
        // The button was hidden before position and delay are applied, so it does not show at its
        // old position; the alpha set here carries over once it becomes visible.
        Log.d(TAG, "关闭按钮透明度：${closeDiaphaneity}%，延时：${closeTime}秒")

        // 统一配置关闭按钮的布局参数
        val closeLayoutParams = binding.ivClose.layoutParams as ConstraintLayout.LayoutParams

        // 设置位置
        when (closeType) {
            // LayoutParams margins are pixels, so 16 means 16 px on every density, not 16 dp.
            1L -> {
                // 左侧：锁定左边距，取消右边距约束
                closeLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                closeLayoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                closeLayoutParams.leftMargin = 16
                closeLayoutParams.rightMargin = 0
                Log.d(TAG, "关闭按钮位置：左侧")
            }
            2L -> {
                // 右侧：锁定右边距，取消左边距约束
                closeLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
                closeLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                closeLayoutParams.leftMargin = 0
                closeLayoutParams.rightMargin = 16
                Log.d(TAG, "关闭按钮位置：右侧")
            }
            else -> {
                // 默认左侧
                closeLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                closeLayoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                closeLayoutParams.leftMargin = 16
                closeLayoutParams.rightMargin = 0
                Log.d(TAG, "关闭按钮位置：默认左侧")
            }
        }
        
        // 应用布局参数
        binding.ivClose.layoutParams = closeLayoutParams
        
        // 设置显示延时
        if (closeTime > 0) {
            // 有延时：延时显示
            Log.d(TAG, "延时${closeTime}秒后显示关闭按钮")
            // Runs on the shared handler, so closing the page before the delay ends discards it in
            // onDestroy. closeTime 5 becomes 5000 ms.
            handler.postDelayed({
                binding.ivClose.visibility = android.view.View.VISIBLE
                Log.d(TAG, "延时结束，显示关闭按钮")
            }, closeTime * 1000) // 将秒转换为毫秒
        } else {
            // 无延时：立即显示
            binding.ivClose.visibility = android.view.View.VISIBLE
            Log.d(TAG, "无延时，立即显示关闭按钮")
        }

        // 应用订阅按钮配置
        binding.btnSubscribe.text = subscribeText

        // 用户同意书透明度（从接口checkDiaphaneity读取，范围0-100）
        val agreementDiaphaneity = payPopConfig?.checkDiaphaneity ?: 100
        // Defaults to 100, fully opaque, when no config was passed; see applyTextAlpha for the
        // conversion.
        applyTextAlpha(binding.tvUserAgreement, agreementDiaphaneity.toLong())
        
        Log.d(TAG, "配置应用完成，membershipType: $membershipType")
        
        // 如果membershipType发生变化，重新设置内容
        if (previousMembershipType != membershipType) {
            // The synchronous goods paths already built a layout with the old type; this rebuild
            // replaces the adapter and with it the selection. If goods are still loading from the
            // network, setupContent later uses the new type anyway.
            Log.d(TAG, "会员展示类型发生变化，重新设置内容")
            when (membershipType) {
                MEMBERSHIP_TYPE_HORIZONTAL -> setupHorizontalLayout()
                MEMBERSHIP_TYPE_VERTICAL -> setupVerticalLayout()
                MEMBERSHIP_TYPE_SIMPLE -> setupSimpleLayout()
                MEMBERSHIP_TYPE_SINGLE_PRICE -> setupSinglePriceLayout()
            }
        }
    }

    /**
     * Clamps to 0..100 and scales to a byte: 70 gives 0.7 × 255 = 178.5, truncated to 178. That
     * value goes into the top 8 bits of the current text color while RGB is kept; 150 is treated
     * as 100 and -5 as 0. Any failure is caught and ignored.
     */
    private fun applyTextAlpha(textView: TextView, percent: Long) {
        val clamped = percent.coerceIn(0, 100)
        val alpha = (clamped / 100.0f * 255).toInt()
        try {
            // 将透明度转为 0-255，并作用到颜色的Alpha
            val baseColor = textView.currentTextColor
            val newColor = (baseColor and 0x00FFFFFF) or (alpha shl 24)
            textView.setTextColor(newColor)
        } catch (e: Exception) {
        }
    }

    // 支付宝支付逻辑
    private fun startAlipayPaymentTest(selectedGoods: PayPopGoodsVO) {
        // 保存支付信息
        lastPaymentMethod = 1
        lastSelectedGoods = selectedGoods
        
        // The install check comes before the loading dialog, so that path leaves no dialog open.
        // createOrder is called with 1 here and 0 in the WeChat flow, unlike the 1/2 method codes
        // used elsewhere. Both callbacks switch to the UI thread before dismissing the dialog or
        // showing toasts.
        Log.d(TAG, "启动支付宝支付")
        Log.d(TAG, "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")
        
        // 检查支付宝是否安装
        if (!AlipayUtil.isAlipayInstalled(this)) {
            Log.e(TAG, "支付宝未安装")
            Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show()
            return
        }
        
        // 显示加载对话框
        LoadingDialogUtils.showWithoutText(this)
        
        // 从接口获取支付参数
        publicRepository.createOrder(1, selectedGoods.id, 0, object : BaseRepository.OnResponseListener<String> {
            override fun onSuccess(orderData: String) {
                Log.d(TAG, "创建订单成功: $orderData")
                runOnUiThread {
                    // 隐藏加载对话框
                    LoadingDialogUtils.dismiss()
                    
                    // 直接使用支付宝返回的订单数据
                    try {
                        Log.d(TAG, "订单数据: $orderData")
                        
                        // 验证订单数据格式
                        if (orderData.isNotEmpty()) {
                            // 对支付宝订单字符串进行URL编码
                            val encodedOrderData = encodeAlipayOrderString(orderData)
                            // The JSON order from the server is flattened into a key=value string
                            // before it reaches SecurePaymentManager; an empty body shows a toast
                            // instead.
                            Log.d(TAG, "URL编码后的订单字符串: $encodedOrderData")
                            
                            // 使用安全支付管理器调用支付
                            SecurePaymentManager.pay(
                                this@MembershipActivity,
                                SecurePaymentManager.PaymentMethod.ALIPAY,
                                encodedOrderData,
                                MembershipActivityAlipayPaymentCallback(this@MembershipActivity)
                            )
                        } else {
                            Toast.makeText(this@MembershipActivity, "订单数据为空", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "订单数据解析失败: ${e.message}")
                        Toast.makeText(this@MembershipActivity, "订单数据解析失败: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "创建订单失败: $errorMsg")
                runOnUiThread {
                    // 隐藏加载对话框
                    LoadingDialogUtils.dismiss()
                    // A failed order shows the server message in a long toast; no retry follows.
                    Toast.makeText(this@MembershipActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    
    /**
     * 将JSON订单数据转为 key=URL编码值 以&连接的支付宝订单字符串
     */
    private fun encodeAlipayOrderString(orderString: String): String {
        // {"app_id":"x","biz_content":"{\"a\":1}"} becomes app_id=x&biz_content=%7B%22a%22%3A1%7D.
        // Only values are encoded, keys stay as they are, spaces become +, and keys with empty
        // values are dropped. Input that is not a JSON object throws in the constructor and is
        // returned unchanged.
        try {
            // 解析JSON订单数据
            val jsonObject = JSONObject(orderString)

            
            // 对每个参数值进行URL编码
            val encodedParams = mutableListOf<String>()
            
            jsonObject.keys().forEach { key ->
                val value = jsonObject.optString(key, "")
                if (value.isNotEmpty()) {
                    val encodedValue = URLEncoder.encode(value, "UTF-8")
                    encodedParams.add("$key=$encodedValue")
                }
            }
            
            // 用&连接所有参数
            val encodedOrderString = encodedParams.joinToString("&")
            

            
            return encodedOrderString.toString()
        } catch (e: Exception) {
            Log.e(TAG, "支付宝订单字符串URL编码失败: ${e.message}")
            return orderString
        }
    }


    // 微信支付逻辑
    private fun startWechatPaymentTest(selectedGoods: PayPopGoodsVO) {
        // 保存支付信息
        lastPaymentMethod = 2
        lastSelectedGoods = selectedGoods
        
        // Same order flow as Alipay, with createOrder code 0 and a short toast when WeChat is
        // missing. The whole JSON body, not the individual fields, goes to
        // WechatPayUtil.payWithOrderData.
        Log.d(TAG, "启动微信支付")
        Log.d(TAG, "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")
        
        // 检查微信是否安装
        if (!WechatPayUtil.isWXAppInstalled(this)) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 显示加载对话框
        LoadingDialogUtils.showWithoutText(this)
        
        // 从接口获取支付参数
        publicRepository.createOrder(0, selectedGoods.id, 0, object : BaseRepository.OnResponseListener<String> {
            override fun onSuccess(orderData: String) {
                Log.d(TAG, "创建订单成功: $orderData")
                runOnUiThread {
                    // 隐藏加载对话框
                    LoadingDialogUtils.dismiss()
                    
                    // 直接使用微信返回的订单数据
                    try {
                        val jsonObj = JSONObject(orderData)
                        Log.d(TAG, "订单数据解析成功")
                        
                        // 参数已经包含在orderData中
                        val appId = jsonObj.optString("appid")
                        val partnerId = jsonObj.optString("partnerid")
                        val prepayId = jsonObj.optString("prepayid")
                        val packageValue = jsonObj.optString("package")
                        val nonceStr = jsonObj.optString("noncestr")
                        val timestamp = jsonObj.optString("timestamp")
                        val sign = jsonObj.optString("sign")
                        
                        Log.d(TAG, "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId")
                        
                        // 使用WechatPayUtil进行微信支付，传递完整的orderData
                        WechatPayUtil.payWithOrderData(this@MembershipActivity, orderData, MembershipActivityWechatPaymentCallback(this@MembershipActivity))
                        
                    } catch (e: Exception) {
                        Log.e(TAG, "订单数据解析失败: ${e.message}")
                    }
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "创建订单失败: $errorMsg")
                // A failed order here only closes the loading dialog, with no toast.
                runOnUiThread {
                    // 隐藏加载对话框
                    LoadingDialogUtils.dismiss()
                }
            }
        })
    }
    
    // 更新支付按钮状态
    private fun updatePaymentAvailability() {
        // The subscribe button is enabled when at least one app is installed; with neither
        // installed it is disabled at half opacity. This overrides whatever
        // updateSubscribeButtonState set before.
        val isAlipayInstalled = AlipayUtil.isAlipayInstalled(this)
        val isWxInstalled = WechatPayUtil.isWXAppInstalled(this)
        
        // 设置按钮可用性
        binding.layoutAlipay.isEnabled = isAlipayInstalled
        binding.layoutWechatPay.isEnabled = isWxInstalled
        
        // 设置按钮透明度
        binding.layoutAlipay.alpha = if (isAlipayInstalled) 1.0f else 0.5f
        binding.layoutWechatPay.alpha = if (isWxInstalled) 1.0f else 0.5f
        
        // 如果只有一种支付方式可用，自动切换到该支付方式
        if (!isAlipayInstalled && isWxInstalled) {
            // Only a single installed app forces the selection, without paying or opening the
            // agreement dialog. With both or neither installed, the choice is left as it was.
            selectPaymentMethod(2, attemptPay = false) // 微信可用
        } else if (isAlipayInstalled && !isWxInstalled) {
            selectPaymentMethod(1, attemptPay = false) // 支付宝可用
        }
        
        // 更新订阅按钮状态 - 如果任一支付方式可用，则按钮可用
        val canPay = isAlipayInstalled || isWxInstalled
        binding.btnSubscribe.isEnabled = canPay
        binding.btnSubscribe.alpha = if (canPay) 1.0f else 0.5f
    }

    // 根据商品 iosId 控制支付方式显示
    private fun updatePaymentMethodVisibility() {
        // Called after every layout build and every plan tap. iosId 0 hides the Alipay row and
        // moves a selection of 1 to 2, iosId 1 does the reverse, and any other value shows both.
        // It ends in updatePaymentAvailability, which can re-select based on installed apps.
        val selectedGoods = getSelectedGoods()
        if (selectedGoods == null) {
            // 如果没有选中商品，显示所有支付方式
            Log.d(TAG, "没有选中的商品，显示所有支付方式")
            binding.layoutWechatPay.visibility = android.view.View.VISIBLE
            binding.layoutAlipay.visibility = android.view.View.VISIBLE
            return
        }

        // 根据 iosId 控制支付方式显示
        val iosIdStr = selectedGoods.iosId ?: ""
        val iosIdValue = try {
            if (iosIdStr.isNotEmpty()) iosIdStr.toInt() else 2 // 默认支付宝和微信都可用
        } catch (e: Exception) {
            Log.e(TAG, "解析 iosId 失败: $iosIdStr", e)
            2 // 默认支付宝和微信都可用
        }

        Log.d(TAG, "根据商品 iosId=$iosIdValue 控制支付方式显示，商品: ${selectedGoods.name}")

        when (iosIdValue) {
            0 -> { // 仅微信
                binding.layoutWechatPay.visibility = android.view.View.VISIBLE
                binding.layoutAlipay.visibility = android.view.View.GONE
                // 自动选择微信支付
                if (selectedPaymentMethod == 1) {
                    selectPaymentMethod(2, attemptPay = false)
                }
            }
            1 -> { // 仅支付宝
                binding.layoutWechatPay.visibility = android.view.View.GONE
                binding.layoutAlipay.visibility = android.view.View.VISIBLE
                // 自动选择支付宝支付
                if (selectedPaymentMethod == 2) {
                    selectPaymentMethod(1, attemptPay = false)
                }
            }
            else -> { // 支付宝、微信都可以
                binding.layoutWechatPay.visibility = android.view.View.VISIBLE
                binding.layoutAlipay.visibility = android.view.View.VISIBLE
            }
        }

        // 更新支付按钮状态
        updatePaymentAvailability()
    }

    /**
     * 验证并刷新用户信息
     */
    private fun verifyAndRefreshUserInfo() {
        Log.d(TAG, "开始验证并刷新用户信息")
        
        // 延迟1秒后刷新
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs one second after every onResume through a fresh Handler; the outcome goes to
            // MembershipActivityVerifyRefreshCallback.
            try {
                val userInfoManager = UserInfoManager.getInstance()
                
                // 直接刷新用户信息
                userInfoManager.refreshUserInfo(MembershipActivityVerifyRefreshCallback(this@MembershipActivity))
                
            } catch (e: Exception) {
                Log.e(TAG, "验证用户信息时出错: ${e.message}")
            }
        }, 1000) // 延迟1秒
    }

    /**
     * 支付成功后刷新用户信息
     */
    internal fun refreshUserInfoAfterPayment() {
        Log.d(TAG, "支付成功，刷新用户信息")
        
        // 延迟1秒后刷新
        Handler(Looper.getMainLooper()).postDelayed({
            // Same one-second delay and UserInfoManager call as the resume check, but with its own
            // callback class; reached from the EventBus success branch.
            try {
                val userInfoManager = UserInfoManager.getInstance()
                userInfoManager.refreshUserInfo(MembershipActivityRefreshUserInfoCallback(this@MembershipActivity))
            } catch (e: Exception) {
                Log.e(TAG, "刷新用户信息时出错: ${e.message}")
            }
        }, 1000) // 延迟1秒
    }

    /**
     * 更新用户信息显示（记录当前VIP状态）
     */
    internal fun updateUserInfoDisplay() {
        try {
            val userInfoManager = UserInfoManager.getInstance()
            // Reads the member flag for the log only; no view changes here.
            val isVip = userInfoManager.isActiveMember()
            
            Log.d(TAG, "更新用户信息显示，VIP状态: $isVip")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新用户信息显示时出错: ${e.message}")
        }
    }

    // 显示支付错误弹窗
    internal fun showPaymentErrorDialog(errorMessage: String) {
        Log.d(TAG, "显示支付错误弹窗: $errorMessage")

        // 获取关联信息用于支付事件
        val triggerType = intent.getStringExtra("trigger_type") ?: "me"
        // trigger_type falls back to "me" and is stored in the intent when missing, so context
        // read after an error has a trigger. goods_id is added only if no earlier tap stored one.
        if (!intent.hasExtra("trigger_type")) {
            intent.putExtra("trigger_type", triggerType)
        }
        val templateId = intent.getStringExtra("template_id") ?: ""
        val collectId = intent.getStringExtra("collect_id") ?: ""
        val goodsId = getSelectedGoods()?.id?.toString() ?: ""
        
        if (templateId.isNotEmpty() && !intent.hasExtra("template_id")) {
            intent.putExtra("template_id", templateId)
        }
        if (collectId.isNotEmpty() && !intent.hasExtra("collect_id")) {
            intent.putExtra("collect_id", collectId)
        }
        if (goodsId.isNotEmpty() && !intent.hasExtra("goods_id")) {
            intent.putExtra("goods_id", goodsId)
        }

        // ERROR dialog: both the main action and close only dismiss it, and the three terms
        // callbacks do nothing.
        val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.ERROR)
        dialog.setMessage(errorMessage)
        dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
            override fun onMainActionClick() {
                // 稍后再试：关闭弹窗
                dialog.dismiss()
            }
            
            override fun onUserTermsClick() {
                // 错误弹窗不需要处理用户协议
            }
            
            override fun onSubscriptionTermsClick() {
                // 错误弹窗不需要处理订阅协议
            }
            
            override fun onMembershipServiceTermsClick() {
                // 错误弹窗不需要处理会员服务协议
            }
            
            override fun onCloseClick() {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * 重试支付
     * 使用上一次保存的支付信息重新发起支付
     */
    internal fun retryLastPayment() {
        // The saved values come from the last handlePaymentMethodSelected or start call. A replay
        // goes straight to the start methods, so the agreement flag and the iosId check are not
        // consulted again.
        if (lastPaymentMethod == null || lastSelectedGoods == null) {
            Log.w(TAG, "没有保存的支付信息，无法重试")
            Toast.makeText(this, "无法重试，请重新选择支付方式", Toast.LENGTH_SHORT).show()
            return
        }
        
        val paymentMethod = lastPaymentMethod!!
        val selectedGoods = lastSelectedGoods!!
        
        Log.d(TAG, "重试支付: 支付方式=$paymentMethod, 商品=${selectedGoods.name}")
        
        when (paymentMethod) {
            1 -> { // 支付宝
                Log.d(TAG, "重试支付宝支付")
                startAlipayPaymentTest(selectedGoods)
            }
            2 -> { // 微信
                Log.d(TAG, "重试微信支付")
                startWechatPaymentTest(selectedGoods)
            }
            else -> {
                Log.w(TAG, "未知的支付方式: $paymentMethod")
                Toast.makeText(this, "支付方式错误，请重新选择", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 会员选项展示数据
    data class MembershipOption(
        val type: String,
        val price: String,
        val priceDetail: String,
        val popularTag: String,
        val isPopular: Boolean,
        val specialNote: String,
        val discountPercent: String = "",
        val discountText: String = "",
        val points: Long = 0L
    )
}
