/*
 * Runs a subscription paywall: it takes goods and style settings from the launching Intent, shows
 * the goods in one of four layouts, and pays for the chosen goods through Alipay or WeChat Pay.
 * onCreate reads the extras, wires clicks in initView, loads goods, and calls applyPayPopConfig
 * last, which picks the final layout from goods_type and rebuilds it when that choice differs. A
 * payment passes handlePaymentMethodSelected, a start*PaymentTest method, createOrder and the
 * payment SDK, and WeChat results come back as an EventBus event. goodsList, the adapters,
 * membershipType, selectedPaymentMethod and isCheckboxChecked are shared by these steps, and the
 * Intent doubles as a store for template_id, collect_id, goods_id and trigger_type.
 */
package com.zalberio.nfghddfg.ui.activity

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
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityMembershipBinding
import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.model.PayPopGoodsVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.payment.AlipayUtil
import com.zalberio.nfghddfg.payment.PaymentCallback
import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.payment.WechatPayUtil
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.HorizontalMembershipAdapter
import com.zalberio.nfghddfg.ui.adapter.MarqueeAdapter
import com.zalberio.nfghddfg.ui.adapter.VerticalMembershipAdapter
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.utils.BreathButton
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.miberen.mmps.ad.AdServiceFactory

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * lastPaymentMethod and lastSelectedGoods keep the most recent attempt so the error dialog's retry
 * can repeat it without a new selection, and the Intent extras are read again by several handlers
 * instead of being copied into fields once.
 */
class MembershipActivity : BaseActivity<ActivityMembershipBinding>() {
    /**
     * Assigned in onCreate before loadGoodsData runs; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var publicRepository: PublicRepository

    override fun getViewBinding(inflater: LayoutInflater): ActivityMembershipBinding {
        return ActivityMembershipBinding.inflate(inflater)
    }
    
    /**
     * Null until the matching layout is built. getSelectedGoods treats a null adapter as index 0,
     * so before any layout exists the first goods, if loaded, counts as selected.
     */
    private var horizontalAdapter: HorizontalMembershipAdapter? = null
    private var verticalAdapter: VerticalMembershipAdapter? = null
    private var marqueeAdapter: MarqueeAdapter? = null
    private var marqueeAnimator: ObjectAnimator? = null
    /**
     * The membership_type extra only shapes the first setupContent pass; applyPayPopConfig always
     * reassigns this from goodsType, since its when has an else branch.
     */
    private var membershipType: Int = MEMBERSHIP_TYPE_HORIZONTAL // 1.水平布局, 2.垂直布局, 3.简单布局, 4.单价格布局
    /**
     * Null when the pay_pop_config extra is absent. When its list is non-empty it is the goods
     * source, and the close handler and applyPayPopConfig also read its retention fields and
     * checkDiaphaneity.
     */
    private var payPopConfig: SzkjGoodsPayPopRespVO? = null // 付费弹窗配置
    /**
     * Read once in onCreate for the pay_page event; the close handler and the payment-result
     * handler reread the trigger_type extra instead of this field.
     */
    private var triggerType: String? = null // 触发类型

    /**
     * Main-looper handler for the marquee, the close-button delay and the first-selection tracking
     * post; onDestroy removes all its callbacks. The user-info refreshes and the wakeup finish
     * post to their own Handler instances, which that removal does not reach.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // 存储上次选择的支付信息，用于重试操作
    private var lastPaymentMethod: Int? = null
    /**
     * Written by handlePaymentMethodSelected and again by the start methods, so after an automatic
     * switch of method these hold the method that was actually started.
     */
    private var lastSelectedGoods: PayPopGoodsVO? = null
    
    // 商品数据
    private var goodsList: List<PayPopGoodsVO> = emptyList()
    
    // 支付方式选择标记
    internal var selectedPaymentMethod: Int = 2 // 默认选择微信支付

    // 协议勾选状态
    internal var isCheckboxChecked: Boolean = false
    
    // 配置参数（通过Intent传递）
    private var goodsType: Long = 0 // 商品类型，决定布局和文案
    /**
     * Parsed by loadGoodsByIds: " 12, x,34" gives ids 12 and 34, because entries that fail
     * toLongOrNull are dropped.
     */
    private var goodsIds: String = "" // 商品ID列表，逗号分割
    
    // 通过配置设定的参数
    private var closeType: Long = 1 // 关闭按钮位置：1:左侧, 2:右侧
    /**
     * Divided by 100 into View alpha in applyPayPopConfig, so 70 becomes 0.7f; unlike the
     * agreement text alpha, this value is not clamped to 0..100.
     */
    private var closeDiaphaneity: Long = 70 // 关闭按钮透明度：0-100
    /**
     * Seconds; 5 posts the show after 5000 ms, while 0 or a negative value shows the close button
     * at once.
     */
    private var closeTime: Long = 0 // 关闭按钮延时效果：延时时长(秒)
    /**
     * Put on the subscribe button by applyPayPopConfig; the subscription dialogs then reuse the
     * button text for their main action.
     */
    private var subscribeText: String = "继续" // 订阅按钮文字
    private var subscribeDiaphaneity: Long = 70 // 订阅按钮透明度：0-100

    /**
     * Runs from onCreate before loadGoodsData, so goodsList is still empty while the
     * payment-method setup selects WeChat Pay, and the click handlers registered here read
     * whatever goods and layout exist at tap time.
     */
    override fun initView() {
        // The button stays hidden until applyPayPopConfig's delay ends. A tap sends pay_page_close
        // with the selected goods id, or an empty id before goods load; onDestroy calls
        // onMembershipActivityClosed again, so a close through this button reaches it twice, and
        // an exception from it is swallowed so closing goes on.
        ClickUtils.setOnClickListener(binding.ivClose) {
            // 获取参数
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            val selectedGoods = getSelectedGoods()
            val goodsId = selectedGoods?.id?.toString() ?: ""
            
            // 收集 pay_page_close 数据
            UmengEventTracker.trackPayClick(this, "pay_page_close", templateId, collectId, goodsId)
            
            // 通知付费弹窗策略页面已关闭
            try { PayPopTriggerManager.onMembershipActivityClosed(this) } catch (_: Exception) {}

            // wakeup 触发且配置了挽留 H5 时，先弹挽留弹窗再 finish
            val triggerType = intent.getStringExtra("trigger_type")
            // Retention needs both a non-zero retentionId and a non-empty retentionUrl; a config
            // with retentionId 5 and an empty retentionUrl closes directly.
            val hasRetention = payPopConfig != null &&
                    payPopConfig!!.retentionId.toInt() != 0 &&
                    !payPopConfig!!.retentionUrl.isNullOrEmpty()
            // Only the wakeup trigger shows the retention dialog; every other trigger, and wakeup
            // without retention, finishes right away.
            if (triggerType == "wakeup" && hasRetention && payPopConfig != null) {
                Log.d("MembershipActivity", "R5.6 阶段 5 wakeup + 有挽留 H5, 先弹挽留弹窗再 finish")
                // finish runs only from the callback handed to the retention dialog, not right
                // after this call, and the return below keeps the direct finish from also running.
                PayPopTriggerManager.checkAndShowRetentionDialogFromMembership(this, payPopConfig!!) {
                    finish()
                }
                return@setOnClickListener
            }

            // 关闭当前页面
            finish()
        }

        // 设置支付方式选择
        setupPaymentMethodSelection()
        
        // 设置用户协议
        setupUserAgreement()

        // 华为渠道 "看广告本次免费制作" 按钮
        val viewType = PayPopManager.getInstance().viewType
        // Defaults to -1 when the extra is missing, which fails the == 0 check below, so the ad
        // button needs the caller to pass 0 explicitly.
        val templatePoints = intent.getLongExtra("template_points", -1L)
        val sp = SharedPreferencesManager.getInstance()
        val isVip = UserInfoManager.getInstance().isActiveMember
        // The yyyyMMdd key ties the stored count to one day: a saved date from another day counts
        // as zero uses.
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val savedDate = sp.getString("ad_free_rewarded_date", "")
        val rewardedCount = if (savedDate == today) sp.getInt("ad_free_rewarded_count", 0) else 0
        
        Log.d("MembershipActivity", "AdFree判定: viewType=$viewType, templatePoints=$templatePoints, isVip=$isVip, rewardedCount=$rewardedCount")
        
        // All six conditions must hold. With rewardedCount 2 the button still shows, labelled with
        // 1 remaining; with 3 it is hidden.
        val showAdFree = ChannelUtils.isHuaweiChannel() &&
                !isVip &&
                viewType != 0 &&
                templatePoints == 0L &&
                rewardedCount < 3 &&
                VestConfig.isHuaweiAdAvailable()
        
        Log.d("MembershipActivity", "AdFree按钮可见: $showAdFree")
        
        if (showAdFree) {
            // The ad_free_offer_active flag is written to shared preferences so it outlives this
            // screen, and the else branch below writes false, so it follows the button's
            // visibility each time the page opens.
            binding.btnAdFree.visibility = View.VISIBLE
            binding.btnAdFree.text = "看广告本次免费制作 （今日还剩${3 - rewardedCount}次）"
            // 设置广告免费入口标记
            sp.saveBoolean("ad_free_offer_active", true)
            // 添加下划线效果
            try {
                // Underlining goes through the paint flags because the text is plain; a failure
                // here only loses the underline.
                binding.btnAdFree.setPaintFlags(binding.btnAdFree.getPaintFlags() or android.graphics.Paint.UNDERLINE_TEXT_FLAG)
            } catch (_: Exception) {}
            ClickUtils.setOnClickListener(binding.btnAdFree) {
                // The channel is checked again at click time, not only when the button was set up.
                if (!ChannelUtils.isHuaweiChannel()) return@setOnClickListener
                AdServiceFactory.getAdService().showRewardVideoAd(this) {
                    // 记录今日广告免费次数
                    val todayKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                    // The count is recomputed from storage inside the reward callback, so a day
                    // change since the page opened restarts it from zero.
                    val saved = sp.getString("ad_free_rewarded_date", "")
                    val count = if (saved == todayKey) sp.getInt("ad_free_rewarded_count", 0) else 0
                    // Each reward adds one use; when the new count reaches 3 the button is hidden,
                    // and any reward then finishes the page without a payment.
                    sp.saveInt("ad_free_rewarded_count", count + 1)
                    if (count + 1 >= 3) {
                        // 隐藏按钮
                        binding.btnAdFree.visibility = View.GONE
                    }
                    finish()
                }
            }
        } else {
            // Hidden for VIPs, other channels, non-zero template points, three uses today, or when
            // the ad service is unavailable.
            binding.btnAdFree.visibility = View.GONE
            // 清理广告免费入口标记
            try { sp.saveBoolean("ad_free_offer_active", false) } catch (_: Exception) {}
        }

        // 订阅按钮点击事件
        ClickUtils.setOnClickListener(binding.btnSubscribe) {
            val templateId = intent.getStringExtra("template_id") ?: ""
            val collectId = intent.getStringExtra("collect_id") ?: ""
            val selectedGoods = getSelectedGoods()
            // Falls back to a goods_id already in the Intent when nothing is selected, and then to
            // an empty string.
            var goodsId = selectedGoods?.id?.toString() ?: intent.getStringExtra("goods_id") ?: ""
            
            // 保存选中商品ID到Intent
            if (selectedGoods != null) {
                // Keeps the Intent's goods_id in step with the current selection before the
                // payment or the dialog starts.
                intent.putExtra("goods_id", selectedGoods.id.toString())
            } else if (goodsId.isNotEmpty()) {
                intent.putExtra("goods_id", goodsId)
            }
            
            // 收集 pay_page_pay 数据
            UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, goodsId)
            
            // With the agreement checked the tap pays at once; otherwise it opens the subscription
            // dialog, whose main action checks the agreement and then pays.
            if (isCheckboxChecked) {
                // 检查支付方式并发起支付
                val paymentMethod = selectedPaymentMethod
                Log.d("MembershipActivity", "用户选择支付方式: $paymentMethod")
                Log.d("MembershipActivity", "微信安装状态: ${WechatPayUtil.isWXAppInstalled(this)}")
                Log.d("MembershipActivity", "支付宝安装状态: ${AlipayUtil.isAlipayInstalled(this)}")
                handlePaymentMethodSelected(paymentMethod)
            } else {
                // 按钮点击时显示订阅弹窗，并传入参数以便从弹窗内部触发支付时使用
                val templateIdForPopup = intent.getStringExtra("template_id") ?: ""
                val collectIdForPopup = intent.getStringExtra("collect_id") ?: ""
                val triggerTypeForPopup = this.triggerType ?: ""
                if (!triggerTypeForPopup.isNullOrEmpty() && !intent.hasExtra("trigger_type")) {
                    intent.putExtra("trigger_type", triggerTypeForPopup)
                }
                if (!templateIdForPopup.isNullOrEmpty() && !intent.hasExtra("template_id")) {
                    intent.putExtra("template_id", templateIdForPopup)
                }
                if (!collectIdForPopup.isNullOrEmpty() && !intent.hasExtra("collect_id")) {
                    intent.putExtra("collect_id", collectIdForPopup)
                }
                // After the main action sets isCheckboxChecked, later taps on the subscribe button
                // pay without the dialog, because the flag is never reset in this class except by
                // tapping the checkbox.
                val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.SUBSCRIPTION)
                // 设置动态主按钮文字
                val buttonText = binding.btnSubscribe.text?.toString() ?: "订阅"
                dialog.setMainActionText(buttonText)
                dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
                    override fun onMainActionClick() {
                        // 主操作按钮点击，设置勾选状态为true并直接发起支付
                        isCheckboxChecked = true
                        updateCheckboxState()
                        updateSubscribeButtonState()
                        // 直接使用选中的支付方式
                        val paymentMethod = selectedPaymentMethod
                        handlePaymentMethodSelected(paymentMethod)
                        dialog.dismiss()
                    }
                    
                    override fun onUserTermsClick() {
                        // 用户协议点击
                        onUserAgreementClick()
                    }
                    
                    override fun onSubscriptionTermsClick() {
                        // 订阅条款点击 - 映射到隐私政策
                        onPrivacyPolicyClick()
                    }
                    
                    override fun onMembershipServiceTermsClick() {
                        // 会员服务条款点击
                        onMembershipServiceAgreementClick()
                    }
                    
                    override fun onCloseClick() {
                        // 关闭按钮点击
                    }
                })
                dialog.show()
            }
        }
    }
    
    /**
     * The codes here match handlePaymentMethodSelected: 1 is Alipay and 2 is WeChat Pay.
     */
    private fun setupPaymentMethodSelection() {
        // 微信支付选择
        ClickUtils.setOnClickListener(binding.layoutWechatPay) {
            selectPaymentMethod(2) // 微信支付
        }
        
        // 支付宝选择
        ClickUtils.setOnClickListener(binding.layoutAlipay) {
            selectPaymentMethod(1) // 支付宝
        }
        
        // 默认选择微信支付
        selectPaymentMethod(2)
    }
    
    /**
     * A tap on a method, and the default from setup, end in attemptPayOrPrompt. The switches made
     * by handlePaymentMethodSelected, updatePaymentMethodVisibility and updatePaymentAvailability
     * pass attemptPay = false: the tap that led to them pays or prompts once itself, and opening
     * the page starts neither.
     */
    private fun selectPaymentMethod(paymentMethod: Int, attemptPay: Boolean = true) {
        // Only codes 1 and 2 redraw the icons. Another code is still stored, and
        // handlePaymentMethodSelected then treats it as supported but starts no payment.
        selectedPaymentMethod = paymentMethod
        
        when (paymentMethod) {
            1 -> { // 支付宝
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_nor)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_sel)
                Log.d("MembershipActivity", "选择支付宝支付")
            }
            2 -> { // 微信支付
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_sel)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_nor)
                Log.d("MembershipActivity", "选择微信支付")
            }
        }

        // 当选择支付方式时，尝试支付：
        // - 如果协议已勾选，直接支付
        // - 如果未勾选，弹出订阅弹窗提示用户勾选
        if (attemptPay) attemptPayOrPrompt()
    }

    /**
     * Shared by the method taps and the option taps, so selecting a method or a goods item can
     * itself start a payment when the agreement is already checked.
     */
    private fun attemptPayOrPrompt() {
        // Returns with no dialog while goodsList is empty, which covers the time before goods
        // arrive and the default options shown after a failed request.
        if (goodsList.isEmpty()) return
        if (isCheckboxChecked) {
            // 已勾选协议，直接支付
            val paymentMethod = selectedPaymentMethod
            Log.d("MembershipActivity", "attemptPayOrPrompt -> 直接支付, method=$paymentMethod")
            handlePaymentMethodSelected(paymentMethod)
        } else {
            // 未勾选协议，弹出订阅弹窗提示
            val selectedGoods = getSelectedGoods()
            if (selectedGoods != null) {
                // Writes the current selection to goods_id so the Intent names the goods that the
                // dialog's payment will use.
                intent.putExtra("goods_id", selectedGoods.id.toString())
            }
            var templateIdForPopup = intent.getStringExtra("template_id") ?: ""
            var collectIdForPopup = intent.getStringExtra("collect_id") ?: ""
            var triggerTypeForPopup = this.triggerType ?: ""
            if (!triggerTypeForPopup.isNullOrEmpty() && !intent.hasExtra("trigger_type")) {
                intent.putExtra("trigger_type", triggerTypeForPopup)
            }
            if (!templateIdForPopup.isNullOrEmpty() && !intent.hasExtra("template_id")) {
                intent.putExtra("template_id", templateIdForPopup)
            }
            if (!collectIdForPopup.isNullOrEmpty() && !intent.hasExtra("collect_id")) {
                intent.putExtra("collect_id", collectIdForPopup)
            }
            // Only the main action pays; the three term links open the agreement pages, and the
            // empty close handler leaves selection and checkbox as they were.
            val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.SUBSCRIPTION)
            val buttonText = binding.btnSubscribe.text?.toString() ?: "订阅"
            dialog.setMainActionText(buttonText)
            dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
                override fun onMainActionClick() {
                    isCheckboxChecked = true
                    updateCheckboxState()
                    updateSubscribeButtonState()
                    val paymentMethod = selectedPaymentMethod
                    handlePaymentMethodSelected(paymentMethod)
                    dialog.dismiss()
                }
                override fun onUserTermsClick() { onUserAgreementClick() }
                override fun onSubscriptionTermsClick() { onPrivacyPolicyClick() }
                override fun onMembershipServiceTermsClick() { onMembershipServiceAgreementClick() }
                override fun onCloseClick() { }
            })
            dialog.show()
        }
    }
    
    /**
     * The checkbox starts unchecked. Each tap flips it and redraws the icon but leaves the
     * subscribe button alone, whose enabled state comes from updatePaymentAvailability.
     */
    private fun setupUserAgreement() {
        // 设置复选框点击事件
        ClickUtils.setOnClickListener(binding.ivCheckbox) {
            isCheckboxChecked = !isCheckboxChecked
            updateCheckboxState()
        }
        
        // 设置协议文字点击事件
        setupUserAgreementText()
        
        // 初始化状态
        updateCheckboxState()
    }
    
    /**
     * Span ends are the title lengths with both brackets: 6 for the first two titles and 8 for the
     * third. Each title must stay in the string, since indexOf gives -1 for a missing one and
     * setSpan rejects a negative start.
     */
    private fun setupUserAgreementText() {
        val text = "我已阅读并同意《用户协议》、《隐私政策》和《会员服务协议》"
        val spannableString = SpannableString(text)
        
        // 用户协议链接
        val userAgreementStart = text.indexOf("《用户协议》")
        // updateDrawState overrides the default link look: white text and no underline, so the
        // titles stand out only by being tappable.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onUserAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, userAgreementStart, userAgreementStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 隐私政策链接
        val privacyPolicyStart = text.indexOf("《隐私政策》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onPrivacyPolicyClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, privacyPolicyStart, privacyPolicyStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 会员服务协议链接
        val membershipServiceStart = text.indexOf("《会员服务协议》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onMembershipServiceAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#FFFFFF")
                ds.isUnderlineText = false
            }
        }, membershipServiceStart, membershipServiceStart + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        binding.tvUserAgreement.text = spannableString
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick; without it the text
        // still shows but the titles do nothing.
        binding.tvUserAgreement.movementMethod = LinkMovementMethod.getInstance()
    }
    
    /**
     * Also called from the subscription dialogs' term links. Any exception from startActivity,
     * such as ActivityNotFoundException for an undeclared activity, is ignored and the page stays
     * as it was.
     */
    fun onUserAgreementClick() {
        // 点击用户协议时跳转到对应Activity
        try {
            val intent = Intent(this, MFCUserAgreementActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            // 如果Activity不存在，忽略
        }
    }
    
    /**
     * Reached from the subscription-terms link of the dialogs as well as the agreement text;
     * failures are ignored like the other agreement links.
     */
    fun onPrivacyPolicyClick() {
        // 点击隐私政策时跳转到对应Activity
        try {
            val intent = Intent(this, MFCPrivacyPolicyActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            // 如果Activity不存在，忽略
        }
    }
    
    /**
     * Opens the membership service agreement page; a failing start is ignored.
     */
    fun onMembershipServiceAgreementClick() {
        // 点击会员服务协议时跳转到对应Activity
        try {
            val intent = Intent(this, MFCMembershipServiceAgreementActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            // 如果Activity不存在，忽略
        }
    }
    
    /**
     * Draws only the icon. Code that changes isCheckboxChecked must call this itself, as the
     * checkbox tap and the dialog main actions do.
     */
    internal fun updateCheckboxState() {
        if (isCheckboxChecked) {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_sel)
        } else {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_nor)
        }
    }
    
    /**
     * Within this class it is called only after a dialog main action sets the flag, so there it
     * enables the button; updatePaymentAvailability later resets enabled and alpha from install
     * state alone.
     */
    fun updateSubscribeButtonState() {
        if (isCheckboxChecked) {
            binding.btnSubscribe.isEnabled = true
            binding.btnSubscribe.alpha = 1.0f
        } else {
            binding.btnSubscribe.isEnabled = false
            binding.btnSubscribe.alpha = 0.5f
        }
    }

    /**
     * Null before setupVideoPlayer, after a failed setup and after onDestroy; onResume rebuilds it
     * when null or when onStop has left it idle.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * Order matters: publicRepository must exist before loadGoodsData, and applyPayPopConfig runs
     * last so its layout choice, close-button style and button text override what earlier steps
     * set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传递的参数
        membershipType = intent.getIntExtra("membership_type", MEMBERSHIP_TYPE_HORIZONTAL)
        // Null when the extra is absent, which moves the goods source on to goods_ids or the
        // repository request.
        payPopConfig = intent.getParcelableExtra("pay_pop_config")
        triggerType = intent.getStringExtra("trigger_type")
        
        // 获取新的配置参数
        goodsType = intent.getIntExtra("goods_type", 0).toLong()
        // goods_type above is read as an Int and widened, while close_type, close_diaphaneity,
        // close_time and subscribe_diaphaneity are read as Long. Intent's typed getters return the
        // default for a value stored with another type, so callers must put each extra with the
        // matching type.
        goodsIds = intent.getStringExtra("goods_ids") ?: ""
        closeType = intent.getLongExtra("close_type", 1)
        closeDiaphaneity = intent.getLongExtra("close_diaphaneity", 70)
        closeTime = intent.getLongExtra("close_time", 0)
        subscribeText = intent.getStringExtra("subscribe_text") ?: "继续"
        subscribeDiaphaneity = intent.getLongExtra("subscribe_diaphaneity", 70)
        
        // 调试：打印接收到的配置参数
        Log.d("MembershipActivity", "接收到的配置参数:")
        Log.d("MembershipActivity", "triggerType: $triggerType")
        Log.d("MembershipActivity", "goodsType: $goodsType")
        Log.d("MembershipActivity", "goodsIds: $goodsIds")
        Log.d("MembershipActivity", "closeType: $closeType")
        Log.d("MembershipActivity", "closeTime: $closeTime")
        Log.d("MembershipActivity", "subscribeText: $subscribeText")
        Log.d("MembershipActivity", "payPopConfig: ${payPopConfig?.name}")
        Log.d("MembershipActivity", "payPopConfig.list: ${payPopConfig?.list?.size}")

        // 初始化商品数据仓库
        publicRepository = PublicRepository()

        // 注册 EventBus（用于接收微信支付结果）
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registering in onCreate as well as onResume lets a stored sticky result arrive
            // during creation; the isRegistered check avoids the exception EventBus throws when a
            // subscriber registers twice.
            EventBus.getDefault().register(this)
            Log.d("MembershipActivity", "已在 onCreate 中注册 EventBus")
        }

        // 埋点：没有付费弹窗配置且有触发来源时，发送 pay_page 事件
        if (payPopConfig == null) {
            // pay_page is sent here only without a payPopConfig and with a non-empty trigger. For
            // example, trigger wakeup with goods type 3 sends paypage_wakeup and rank; an unknown
            // trigger counts as paypage_before and an unknown goods type as single.
            if (!triggerType.isNullOrEmpty()) {
                // 根据触发来源选择 pop 类型
                val popType = when (triggerType) {
                    "me" -> "paypage_me"
                    "resultcover" -> "paypage_resultcover"
                    "resultsave" -> "paypage_resultsave"
                    "wakeup" -> "paypage_wakeup"
                    "before" -> "paypage_before"
                    "after" -> "paypage_after"
                    else -> "paypage_before"
                }
                // 根据商品类型选择 popcate 类型
                val popcate = when (goodsType) {
                    1L -> "single"
                    2L -> "column"
                    3L -> "rank"
                    4L -> "pop_single"
                    else -> "single"
                }
                UmengEventTracker.trackPayPage(this, popType, popcate)
            }
        }

        // 初始化视图
        initView()

        // 初始化视频播放器
        setupVideoPlayer()

        // 初始化订阅按钮呼吸效果
        BreathButton.start(binding.btnSubscribe)

        // 初始化商品数据
        loadGoodsData()

        // 初始化跑马灯效果
        setupMarquee()
        // Runs before applyPayPopConfig; with exactly one payment app installed this moves the
        // selection off the WeChat default, and with neither it disables the subscribe button.
        updatePaymentAvailability()
        
        // 应用付费弹窗样式配置
        applyPayPopConfig()
    }

    /**
     * Can be called again: an existing player is released first, so rebuilds from onResume start
     * from a fresh instance. Repeat mode ONE loops the clip, and any exception leaves exoPlayer
     * null while the rest of onCreate goes on.
     */
    private fun setupVideoPlayer() {
        try {
            Log.d("MembershipActivity", "开始初始化视频播放器")

            // 如果已经有视频播放器，先释放
            exoPlayer?.let {
                Log.d("MembershipActivity", "释放旧的视频播放器")
                it.release()
                exoPlayer = null
            }

            // 创建ExoPlayer实例
            exoPlayer = ExoPlayer.Builder(this).build()
            binding.videoView.player = exoPlayer

            // 从res/raw/splash_video2加载视频
            val videoUri = "android.resource://${packageName}/${R.raw.splash_video2}"
            // The android.resource URI addresses the raw resource by its id, so the clip is read
            // from the app package, not from a file path.
            val mediaItem = MediaItem.fromUri(videoUri)

            // 设置媒体项到播放器
            exoPlayer!!.setMediaItem(mediaItem)

            // 设置单曲循环播放
            exoPlayer!!.repeatMode = Player.REPEAT_MODE_ONE

            // 准备并开始播放
            exoPlayer!!.prepare()
            exoPlayer!!.play()

            Log.d("MembershipActivity", "视频播放器初始化成功并开始播放")
        } catch (e: Exception) {
            Log.e("MembershipActivity", "视频播放器初始化失败: ${e.message}")
            exoPlayer = null
        }
    }

    /**
     * Goods come from three sources in priority order: the config's list when non-empty, then
     * goodsIds filtered from the repository cache, otherwise the payPopList goods
     * (fetchGoodsDataFromApi, which shows the default options only when that request fails).
     */
    private fun loadGoodsData() {
        Log.d("MembershipActivity", "开始加载商品数据payPopConfig2?.list?.get(2)?.iosId:${payPopConfig?.list?.getOrNull(0)?.iosId}")
        
        // 优先使用付费弹窗配置中的数据
        if (payPopConfig != null && payPopConfig!!.list != null && payPopConfig!!.list!!.isNotEmpty()) {
            Log.d("MembershipActivity", "使用付费弹窗配置中的商品列表，数量: ${payPopConfig!!.list!!.size}")
            loadGoodsFromPayPopConfig()
        } else if (goodsIds.isNotEmpty()) {
            Log.d("MembershipActivity", "没有付费弹窗配置，但有goodsIds: $goodsIds，尝试从缓存获取")
            // 如果有指定商品ID，尝试从缓存获取
            loadGoodsByIds(goodsIds)
        } else {
            Log.d("MembershipActivity", "没有付费弹窗配置和goodsIds，从API获取商品数据")
            fetchGoodsDataFromApi()
        }
    }
    

    /**
     * Runs synchronously inside onCreate, before applyPayPopConfig, so the layout built by its
     * setupContent may be rebuilt moments later. An empty list never reaches here because
     * loadGoodsData checks isNotEmpty first.
     */
    private fun loadGoodsFromPayPopConfig() {
        Log.d("MembershipActivity", "从付费弹窗配置中加载商品数据")
        Log.d("MembershipActivity", "payPopConfig: ${payPopConfig != null}")
        Log.d("MembershipActivity", "payPopConfig.list: ${payPopConfig?.list != null}")
        
        val configList = payPopConfig?.list
        if (configList != null) {
            Log.d("MembershipActivity", "配置中的商品数量: ${configList.size}")
            
            // 打印配置中的所有商品信息
            Log.d("MembershipActivity", "=== 开始打印每个商品的详细信息 ===")
            configList.forEachIndexed { index, product ->
                Log.d("MembershipActivity", "--- 商品$index 详细信息 ---")
                Log.d("MembershipActivity", "商品ID: ${product.id}")
                Log.d("MembershipActivity", "商品名称: ${product.name}")
                Log.d("MembershipActivity", "商品描述: ${product.description}")
                Log.d("MembershipActivity", "商品价格: ${product.price}")
                Log.d("MembershipActivity", "原价: ${product.otPrice}")
                Log.d("MembershipActivity", "单位: ${product.unit}")
                Log.d("MembershipActivity", "周期: ${product.period}")
                Log.d("MembershipActivity", "支付类型: ${product.payType}")
                Log.d("MembershipActivity", "续费: ${product.renew}")
                Log.d("MembershipActivity", "热门: ${product.hot}")
                Log.d("MembershipActivity", "积分: ${product.points}")
                Log.d("MembershipActivity", "等级: ${product.level}")
                Log.d("MembershipActivity", "人格数量: ${product.personaNum}")
                Log.d("MembershipActivity", "对象数量: ${product.objectNum}")
                Log.d("MembershipActivity", "纵队文案: ${product.conent}")
                Log.d("MembershipActivity", "横队文案: ${product.conent1}")
                Log.d("MembershipActivity", "单价格文案: ${product.conent2}")
                Log.d("MembershipActivity", "弹窗文案: ${product.conent3}")
                Log.d("MembershipActivity", "--- 商品$index 信息结束 ---")
            }
            Log.d("MembershipActivity", "=== 商品详细信息打印结束 ===")
            
            // 将配置中的商品数据转换为PayPopGoodsVO
            goodsList = configList.map { product ->
                Log.d("MembershipActivity", "转换商品: ${product.name} - ${product.price}, iosId: ${product.iosId}")
                // Null strings from the config become empty strings. A null iosId therefore
                // becomes empty, which the payment code reads as both methods allowed.
                PayPopGoodsVO().apply {
                    id = product.id
                    name = product.name ?: ""
                    description = product.description ?: ""
                    price = product.price
                    otPrice = product.otPrice
                    unit = product.unit ?: ""
                    period = product.period ?: ""
                    payType = product.payType
                    renew = product.renew
                    hot = product.hot
                    points = product.points
                    level = product.level
                    personaNum = product.personaNum
                    objectNum = product.objectNum
                    conent = product.conent ?: ""
                    conent1 = product.conent1 ?: ""
                    conent2 = product.conent2 ?: ""
                    conent3 = product.conent3 ?: ""
                    iosId = product.iosId ?: ""
                }
            }

            Log.d("MembershipActivity", "从配置加载的商品数量: ${goodsList.size}")
            
            // 打印转换后的PayPopGoodsVO数据
            Log.d("MembershipActivity", "=== 开始打印转换后的PayPopGoodsVO数据 ===")
            goodsList.forEachIndexed { index, product ->
                Log.d("MembershipActivity", "--- 转换后商品$index 详细信息 ---")
                Log.d("MembershipActivity", "商品ID: ${product.id}")
                Log.d("MembershipActivity", "商品名称: ${product.name}")
                Log.d("MembershipActivity", "商品描述: ${product.description}")
                Log.d("MembershipActivity", "商品价格: ${product.price}")
                Log.d("MembershipActivity", "原价: ${product.otPrice}")
                Log.d("MembershipActivity", "单位: ${product.unit}")
                Log.d("MembershipActivity", "周期: ${product.period}")
                Log.d("MembershipActivity", "支付类型: ${product.payType}")
                Log.d("MembershipActivity", "续费: ${product.renew}")
                Log.d("MembershipActivity", "热门: ${product.hot}")
                Log.d("MembershipActivity", "积分: ${product.points}")
                Log.d("MembershipActivity", "等级: ${product.level}")
                Log.d("MembershipActivity", "人格数量: ${product.personaNum}")
                Log.d("MembershipActivity", "对象数量: ${product.objectNum}")
                Log.d("MembershipActivity", "纵队文案: ${product.conent}")
                Log.d("MembershipActivity", "横队文案: ${product.conent1}")
                Log.d("MembershipActivity", "单价格文案: ${product.conent2}")
                Log.d("MembershipActivity", "弹窗文案: ${product.conent3}")
                Log.d("MembershipActivity", "--- 转换后商品$index 信息结束 ---")
            }
            Log.d("MembershipActivity", "=== 转换后的PayPopGoodsVO数据打印结束 ===")
            // The map keeps the config's order and count, so adapter row positions index goodsList
            // directly.
            setupContent()
        } else {
            Log.d("MembershipActivity", "配置中的商品列表为空")
        }
    }
    
    /**
     * Keeps the repository's cached order, not the order in goodsIds, and drops ids absent from
     * the cache: "3,1" against cached goods 1, 2, 3 gives goods 1 and 3. Repeated ids do not
     * repeat goods, and an empty result makes the layouts show the default options.
     */
    private fun loadGoodsByIds(goodsIds: String) {
        Log.d("MembershipActivity", "根据商品ID加载商品数据: $goodsIds")
        
        // 解析商品ID列表
        val goodsIdList = goodsIds.split(",").mapNotNull { it.trim().toLongOrNull() }
        
        // 从已获取的商品列表中筛选指定商品
        val availableGoods = publicRepository.getGoodsList()!!
        goodsList = availableGoods.filter { goods ->
            goodsIdList.contains(goods.id)
        }
        
        Log.d("MembershipActivity", "筛选后的商品数量: ${goodsList.size}")
        setupContent()
    }
    
    private fun fetchGoodsDataFromApi() {
        Log.d("MembershipActivity", "从API获取商品数据")
        // Only used when there is neither a config list nor goods_ids.
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                Log.d("MembershipActivity", "API获取商品数据成功")
                // goodsList is taken from the repository's stored goods after success, not from
                // the response object passed to onSuccess.
                goodsList = publicRepository.getGoodsList()
                // If the response arrives after onCreate has returned, this setupContent uses the
                // layout applyPayPopConfig already chose, so no rebuild follows.
                runOnUiThread {
                    setupContent()
                    Log.d("MembershipActivity", "商品数据加载完成，数量: ${goodsList.size}")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("MembershipActivity", "API获取商品数据失败: $errorMsg")
                runOnUiThread {
                    // 即使获取商品数据失败，也要设置默认内容
                    goodsList = emptyList()
                    // A failure still builds the layout with an empty goodsList, so the default
                    // options appear and taps on them neither track nor pay.
                    setupContent()
                }
            }
        })
    }

    /**
     * Called once per goods load. It builds the layout for the current membershipType, then
     * updatePaymentMethodVisibility narrows the shown methods to the selected goods and re-applies
     * install state.
     */
    private fun setupContent() {
        // 加载主图片
        GlideUtil.load(this, "", binding.ivMainImage)


        // 根据membershipType设置不同的布局
        when (membershipType) {
            MEMBERSHIP_TYPE_HORIZONTAL -> setupHorizontalLayout()
            MEMBERSHIP_TYPE_VERTICAL -> setupVerticalLayout()
            MEMBERSHIP_TYPE_SIMPLE -> setupSimpleLayout()
            MEMBERSHIP_TYPE_SINGLE_PRICE -> setupSinglePriceLayout()
        }
        
        // 根据商品的iosId控制支付方式显示
        updatePaymentMethodVisibility()

        // 初次进入时收集默认选中商品的埋点
        handler.post {
            // Runs from a handler post after the current main-thread work, so during onCreate it
            // sees the layout applyPayPopConfig may have rebuilt. It sends pay_page_pay for the
            // default selection, the same event an option tap sends, and nothing when there are no
            // goods.
            val selectedGoods = getSelectedGoods()
            if (selectedGoods != null) {
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedGoods.id.toString())
                Log.d("MembershipActivity", "页面初始化，追踪默认选中商品: ${selectedGoods.name}, ID: ${selectedGoods.id}")
            }
        }
    }

    /**
     * Grid columns are min(3, option count): 2 goods give 2 columns, 5 goods give 3 columns on two
     * rows. The count is never zero, because getMembershipData falls back to three default
     * options.
     */
    private fun setupHorizontalLayout() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE

        val layoutParams = binding.rvMembershipOptions.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = layoutParams

        val spanCount = min(3, getMembershipData().size)
        binding.rvMembershipOptions.layoutManager = GridLayoutManager(this, spanCount)

        // The row position indexes goodsList; with default options goodsList is empty, so a tap
        // tracks nothing and attemptPayOrPrompt returns. updatePaymentMethodVisibility runs first
        // so the payment method already matches what the goods allow before paying starts.
        horizontalAdapter = HorizontalMembershipAdapter(getMembershipData()) { position, _ ->
            // 收集 pay_page_pay 数据
            val selectedGoods = goodsList.getOrNull(position)
            if (selectedGoods != null) {
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedGoods.id.toString())
            }
            // 用户点击选项后更新支付方式显示
            updatePaymentMethodVisibility()
            // 尝试支付或提示勾选协议
            attemptPayOrPrompt()
        }
        binding.rvMembershipOptions.adapter = horizontalAdapter
    }

    /**
     * Full-width single column; taps follow the same track, narrow-methods, pay-or-prompt path as
     * the horizontal layout.
     */
    private fun setupVerticalLayout() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE

        val layoutParams = binding.rvMembershipOptions.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.rvMembershipOptions.layoutParams = layoutParams

        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The adapter is created per call, so each rebuild replaces the old one and its selection
        // starts over.
        verticalAdapter = VerticalMembershipAdapter(getMembershipData()) { position, _ ->
            // 收集 pay_page_pay 数据
            val selectedGoods = goodsList.getOrNull(position)
            if (selectedGoods != null) {
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedGoods.id.toString())
            }
            // 用户点击选项后更新支付方式显示
            updatePaymentMethodVisibility()
            // 尝试支付或提示勾选协议
            attemptPayOrPrompt()
        }
        binding.rvMembershipOptions.adapter = verticalAdapter
    }
    
    /**
     * Wrap-content single column built from getSimpleMembershipData, which with no goods shows one
     * default option instead of three.
     */
    private fun setupSimpleLayout() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE

        val layoutParams = binding.rvMembershipOptions.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = layoutParams

        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // 使用竖列适配器显示简单布局数据
        verticalAdapter = VerticalMembershipAdapter(getSimpleMembershipData()) { position, _ ->
            // 收集 pay_page_pay 数据
            val selectedGoods = goodsList.getOrNull(position)
            if (selectedGoods != null) {
                val templateId = intent.getStringExtra("template_id") ?: ""
                val collectId = intent.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedGoods.id.toString())
            }
            // 用户点击选项后更新支付方式显示
            updatePaymentMethodVisibility()
            // 尝试支付或提示勾选协议
            attemptPayOrPrompt()
        }
        // Shares the verticalAdapter field with the vertical layout, so only one of the two
        // adapters exists at a time.
        binding.rvMembershipOptions.adapter = verticalAdapter
    }
    
    /**
     * No list is shown, so getSelectedGoods falls to index 0 and the first goods is the one that
     * pays.
     */
    private fun setupSinglePriceLayout() {
        Log.d("MembershipActivity", "设置单价格布局")
        binding.rvMembershipOptions.visibility = View.GONE
        binding.layoutSinglePrice.visibility = View.VISIBLE
        
        // 设置单价格内容
        setupSinglePriceContent()
    }
    
    /**
     * Text comes from the first goods' conent2, with a fixed description when that field is empty
     * or when there are no goods at all.
     */
    private fun setupSinglePriceContent() {
        Log.d("MembershipActivity", "设置单价格内容，商品数量: ${goodsList.size}")
        
        if (goodsList.isNotEmpty()) {
            val firstGoods = goodsList[0]
            Log.d("MembershipActivity", "使用商品数据: ${firstGoods.name} - ${firstGoods.price}")
            Log.d("MembershipActivity", "商品conent2字段: ${firstGoods.conent2}")
            
            // 设置标题
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            
            // 优先使用conent2字段来设置单价格页面的描述文字
            val contentText = firstGoods.conent2 ?: ""
            
            Log.d("MembershipActivity", "直接使用conent2文案: $contentText")
            
            // 直接设置conent2字段的内容
            if (contentText.isNotEmpty()) {
                binding.tvSinglePriceDescription.text = contentText
                Log.d("MembershipActivity", "单价格内容设置完成（使用conent2）: $contentText")
            } else {
                // 如果没有conent2，使用默认文案
                binding.tvSinglePriceDescription.text = "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
                Log.d("MembershipActivity", "conent2为空，使用默认单价格内容")
            }
        } else {
            // 使用默认数据
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            binding.tvSinglePriceDescription.text = "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
            Log.d("MembershipActivity", "商品列表为空，使用默认单价格内容")
        }
    }
    
    /**
     * 从商品描述中解析每天价格
     * 支持格式："X天Y元"、"X天Y毛钱"、"X天Y分"，结果形如 "≈0.1/天"
     */
    private fun parseDailyPriceFromDescription(description: String): String {
        Log.d("MembershipActivity", "开始解析description: $description")
        
        // 匹配格式1: X天Y元/毛钱
        val pattern1 = Regex("""(\d+)天(\d+(?:\.\d+)?)(毛钱|元)""")
        val match1 = pattern1.find(description)
        
        if (match1 != null) {
            val days = match1.groupValues[1].toInt()
            val price = match1.groupValues[2].toDouble()
            val unit = match1.groupValues[3]
            
            Log.d("MembershipActivity", "匹配到格式1: ${days}天${price}${unit}")
            
            // 转换为元
            val priceInYuan = when (unit) {
                "毛钱" -> price * 0.1
                "元" -> price
                else -> price
            }
            
            val dailyPrice = priceInYuan / days
            val formattedPrice = String.format("%.1f", dailyPrice)
            val result = "≈$formattedPrice/天"
            Log.d("MembershipActivity", "转换结果: $result")
            return result
        }
        
        // 匹配格式2: X天Y分
        val pattern2 = Regex("""(\d+)天(\d+(?:\.\d+)?)分""")
        val match2 = pattern2.find(description)
        
        if (match2 != null) {
            val days = match2.groupValues[1].toInt()
            val price = match2.groupValues[2].toDouble()
            
            Log.d("MembershipActivity", "匹配到格式2: ${days}天${price}分")
            
            // 1分 = 0.01元
            val dailyPrice = (price * 0.01) / days
            val formattedPrice = String.format("%.1f", dailyPrice)
            val result = "≈$formattedPrice/天"
            Log.d("MembershipActivity", "转换结果: $result")
            return result
        }
        
            Log.d("MembershipActivity", "未匹配到特定格式，返回原描述")
            // 如果无法解析，返回原描述
            return description
    }

    /**
     * The animation waits for a post on the RecyclerView so width and scroll range are measured
     * first; startMarqueeAnimation then waits 2 s more.
     */
    private fun setupMarquee() {
        // 设置跑马灯RecyclerView
        binding.rvMarquee.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        marqueeAdapter = MarqueeAdapter(getMarqueeData())
        binding.rvMarquee.adapter = marqueeAdapter

        // 等待RecyclerView布局完成后再开始动画
        binding.rvMarquee.post {
            Log.d("Marquee", "RecyclerView width: ${binding.rvMarquee.width}")
            Log.d("Marquee", "RecyclerView height: ${binding.rvMarquee.height}")
            Log.d("Marquee", "Item count: ${marqueeAdapter?.itemCount}")

            // 启动跑马灯动画
            startMarqueeAnimation()
        }
    }

    /**
     * Scrolling starts only when content is wider than the view: a 1500 px range in a 1000 px view
     * scrolls, an 800 px range does not. It is posted on the shared handler, so onDestroy cancels
     * a pending start.
     */
    private fun startMarqueeAnimation() {
        handler.postDelayed({
            try {
                // 计算总宽度
                val totalWidth = binding.rvMarquee.computeHorizontalScrollRange()
                val visibleWidth = binding.rvMarquee.width

                Log.d("Marquee", "Total width: $totalWidth, Visible width: $visibleWidth")

                if (totalWidth > visibleWidth) {
                    // 使用Handler实现滚动动画
                    startHandlerScroll()
                } else {
                    Log.d("Marquee", "No need to scroll, content fits")
                }
            } catch (e: Exception) {
                Log.e("Marquee", "Error in setup: ${e.message}")
            }
        }, 2000) // 延迟2秒开始
    }

    /**
     * Moves 3 px every 25 ms, about 120 px per second, and jumps back to position 0 once the first
     * visible row index reaches 12. The runnable reposts itself from inside the try, so an
     * exception ends the loop, and otherwise onDestroy's removeCallbacksAndMessages ends it.
     */
    private fun startHandlerScroll() {
        val scrollStep = 3 // 每次滚动的像素数
        var currentPosition = 0

        val runnable = object : Runnable {
            override fun run() {
                try {
                    // 按固定步长滚动
                    binding.rvMarquee.scrollBy(scrollStep, 0)

                    currentPosition += scrollStep

                    // 检查是否需要重置位置
                    val layoutManager = binding.rvMarquee.layoutManager as LinearLayoutManager
                    if (layoutManager.findFirstVisibleItemPosition() >= 12) {
                        // 回到开始位置
                        binding.rvMarquee.scrollToPosition(0)
                        currentPosition = 0
                    }

                    // 继续滚动
                    handler.postDelayed(this, 25) // 每25毫秒滚动一次

                } catch (e: Exception) {
                    Log.e("Marquee", "Error in handler scroll: ${e.message}")
                }
            }
        }

        handler.postDelayed(runnable, 100) // 开始滚动前稍等
    }

    /**
     * Fixed strings built into the code; nothing here is loaded from the repository.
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
     * Returns one option per goods in goodsList order, or three default options when goodsList is
     * empty; that fallback keeps the grid's column count above zero.
     */
    private fun getMembershipData(): List<MembershipOption> {
        Log.d("MembershipActivity", "getMembershipData - goodsList.size: ${goodsList.size}")
        Log.d("MembershipActivity", "getMembershipData - payPopConfig: ${payPopConfig != null}")
        Log.d("MembershipActivity", "getMembershipData - goodsIds: $goodsIds")
        
        return if (goodsList.isNotEmpty()) {
            Log.d("MembershipActivity", "=== 开始转换所有商品到MembershipOption ===")
            val options = goodsList.map { goods -> 
                convertGoodsToMembershipOption(goods)
            }
            Log.d("MembershipActivity", "转换后的会员选项数量: ${options.size}")
            
            // 打印最终的MembershipOption列表
            Log.d("MembershipActivity", "=== 最终MembershipOption列表 ===")
            options.forEachIndexed { index, option ->
                Log.d("MembershipActivity", "--- 最终选项$index ---")
                Log.d("MembershipActivity", "  类型: ${option.type}")
                Log.d("MembershipActivity", "  价格: ${option.price}")
                Log.d("MembershipActivity", "  价格详情: ${option.priceDetail}")
                Log.d("MembershipActivity", "  热门标签: ${option.popularTag}")
                Log.d("MembershipActivity", "  是否热门: ${option.isPopular}")
                Log.d("MembershipActivity", "  特殊说明: ${option.specialNote}")
                Log.d("MembershipActivity", "  优惠百分比: ${option.discountPercent}")
                Log.d("MembershipActivity", "  优惠文本: ${option.discountText}")
                Log.d("MembershipActivity", "--- 选项$index 结束 ---")
            }
            Log.d("MembershipActivity", "=== 最终MembershipOption列表结束 ===")
            
            options
        } else {
            // 使用默认数据
            Log.d("MembershipActivity", "商品数据为空，使用默认数据")
            val defaultData = getDefaultMembershipData()
            Log.d("MembershipActivity", "默认数据数量: ${defaultData.size}")
            defaultData
        }
    }
    
    /**
     * Turns one goods item into display text only; nothing here links the option back to the goods
     * except its position in the list.
     */
    private fun convertGoodsToMembershipOption(goods: PayPopGoodsVO): MembershipOption {
        Log.d("MembershipActivity", "=== 开始转换商品到MembershipOption ===")
        Log.d("MembershipActivity", "原始商品数据:")
        Log.d("MembershipActivity", "  - ID: ${goods.id}")
        Log.d("MembershipActivity", "  - 名称: ${goods.name}")
        Log.d("MembershipActivity", "  - 描述: ${goods.description}")
        Log.d("MembershipActivity", "  - 价格: ${goods.price}")
        Log.d("MembershipActivity", "  - 原价: ${goods.otPrice}")
        Log.d("MembershipActivity", "  - 周期: ${goods.period}")
        Log.d("MembershipActivity", "  - 热门: ${goods.hot}")
        Log.d("MembershipActivity", "  - 纵队文案: ${goods.conent}")
        Log.d("MembershipActivity", "  - 横队文案: ${goods.conent1}")
        Log.d("MembershipActivity", "  - 单价格文案: ${goods.conent2}")
        Log.d("MembershipActivity", "  - 弹窗文案: ${goods.conent3}")
        
        // 将PayPopGoodsVO转换为MembershipOption
        val type = goods.name ?: ""  // 直接使用商品名称作为类型
        Log.d("MembershipActivity", "转换后会员类型: $type")
        
        // Price text is the yuan sign plus two decimals, so 19.9 gives ¥19.90 and zero or below
        // gives ¥0.00. String.format uses the default locale, so the decimal separator follows the
        // device.
        val price = if (goods.price > 0) {
            val priceStr = String.format("%.2f", goods.price)
            "¥$priceStr"
        } else "¥0.00"
        Log.d("MembershipActivity", "转换后价格: $price")
        
        val priceDetail = goods.description ?: ""
        Log.d("MembershipActivity", "转换后价格详情: $priceDetail")
        
        // Only hot == 1 counts as popular; any other value leaves the tag empty.
        val isPopular = goods.hot == 1
        val popularTag = if (isPopular) "热门" else ""
        Log.d("MembershipActivity", "热门标识: $isPopular")
        
        // 根据goodsType参数选择合适的文案
        val specialNote = when (goodsType) {
            // goodsType picks the copy field: 0 conent, 1 conent1, 2 conent2, 3 conent3, others
            // conent. With applyPayPopConfig's layout choice, 1 pairs the horizontal layout with
            // conent1 and 3 pairs the simple layout with conent3.
            0L -> goods.conent ?: ""
            1L -> goods.conent1 ?: ""
            2L -> goods.conent2 ?: ""
            3L -> goods.conent3 ?: ""
            else -> goods.conent ?: "" // 默认
        }
        Log.d("MembershipActivity", "使用文案: $specialNote")
        
        // 计算优惠信息
        val discountPercent = if (goods.otPrice > goods.price && goods.otPrice > 0) {
            // The discount is the truncated share off the original price: otPrice 100 and price 68
            // give 32% and the discount label, while an otPrice not above price gives empty
            // strings.
            val discountValue = ((goods.otPrice - goods.price) / goods.otPrice * 100).toInt()
            "${discountValue}%"
        } else ""
        val discountText = if (discountPercent.isNotEmpty()) "优惠" else ""
        Log.d("MembershipActivity", "优惠信息: $discountPercent")
        
        val result = MembershipOption(
            type = type,
            price = price,
            priceDetail = priceDetail,
            popularTag = popularTag,
            isPopular = isPopular,
            specialNote = specialNote,
            discountPercent = discountPercent,
            discountText = discountText,
            points = goods.points
        )
        
        Log.d("MembershipActivity", "=== 转换完成，最终MembershipOption ===")
        Log.d("MembershipActivity", "  - 类型: ${result.type}")
        Log.d("MembershipActivity", "  - 价格: ${result.price}")
        Log.d("MembershipActivity", "  - 价格详情: ${result.priceDetail}")
        Log.d("MembershipActivity", "  - 热门标签: ${result.popularTag}")
        Log.d("MembershipActivity", "  - 是否热门: ${result.isPopular}")
        Log.d("MembershipActivity", "  - 特殊说明: ${result.specialNote}")
        Log.d("MembershipActivity", "  - 优惠百分比: ${result.discountPercent}")
        Log.d("MembershipActivity", "  - 优惠文本: ${result.discountText}")
        Log.d("MembershipActivity", "=== 转换结束 ===")
        return result
    }
    
    /**
     * Shown only when goodsList is empty. These options have no goods behind them, so
     * getSelectedGoods returns null and selecting them starts no payment.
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
                discountText = "优惠"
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
    
    /**
     * Same conversion as getMembershipData when goods exist; the empty case differs by giving a
     * single default option.
     */
    private fun getSimpleMembershipData(): List<MembershipOption> {
        Log.d("MembershipActivity", "获取简单布局会员数据，商品数量: ${goodsList.size}")
        return if (goodsList.isNotEmpty()) {
            // 使用真实的商品数据
            goodsList.map { goods -> convertGoodsToMembershipOption(goods) }
        } else {
            // 使用默认数据 - 只显示一条信息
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

    /**
     * Re-registers EventBus, handles a stored WeChat result, schedules a user-info refresh 1 s
     * later, and resumes or rebuilds the video.
     */
    override fun onResume() {
        super.onResume()
        Log.d("MembershipActivity", "onResume - 恢复视频播放")
        
        // 确保 EventBus 已注册
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            Log.d("MembershipActivity", "已在 onResume 中注册 EventBus")
        }
        
        // 如果之前有 sticky 事件，现在处理它（确保只处理一次）
        val stickyEvent = EventBus.getDefault().getStickyEvent(WeChatPaymentResultEvent::class.java)
        // Registering a subscriber with a sticky method already delivers the latest sticky event,
        // which onWeChatPaymentResult removes, so this lookup only finds an event when no delivery
        // happened during registration, for example when the page was already registered.
        if (stickyEvent != null) {
            Log.d("MembershipActivity", "检测到 sticky 事件，立即处理: $stickyEvent")
            onWeChatPaymentResult(stickyEvent)
            EventBus.getDefault().removeStickyEvent(stickyEvent)
        }
        
        // 验证用户信息状态
        verifyAndRefreshUserInfo()
        
        try {
            exoPlayer?.let { player ->
                // 只有在播放器已就绪或缓冲中时才恢复播放
                if (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING) {
                    // After onStop the player is stopped and idle, so the state check fails and
                    // the player is rebuilt; after onPause alone it is still ready and just plays.
                    player.play()
                    Log.d("MembershipActivity", "视频播放已恢复")
                } else {
                    Log.d("MembershipActivity", "播放器状态异常，重新初始化")
                    setupVideoPlayer()
                }
            } ?: run {
                // 如果播放器为null，重新初始化
                Log.d("MembershipActivity", "ExoPlayer为null，重新初始化")
                setupVideoPlayer()
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "恢复视频播放失败: ${e.message}")
            
            // 尝试重新初始化
            try {
                Log.d("MembershipActivity", "尝试重新初始化视频播放器")
                setupVideoPlayer()
            } catch (e2: Exception) {
                Log.e("MembershipActivity", "重新初始化视频播放器失败: ${e2.message}")
            }
        }
    }

    /**
     * Unregistering here means results posted while another app is in front are missed unless
     * posted as sticky; onResume picks those up.
     */
    override fun onPause() {
        super.onPause()
        Log.d("MembershipActivity", "onPause - 暂停视频播放")
        
        // 注销 EventBus（在 onPause 中注销，确保 Activity 不可见时不会接收事件）
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
            Log.d("MembershipActivity", "已注销 EventBus")
        }
        
        try {
            exoPlayer?.let { player ->
                // 暂停而不释放，以便onResume时能继续播放
                player.pause()
                Log.d("MembershipActivity", "视频播放已暂停，播放器状态: ${player.playbackState}")
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("MembershipActivity", "onStop - 停止视频播放")

        try {
            // stop leaves the player idle rather than released, which is why the next onResume
            // rebuilds it instead of calling play.
            exoPlayer?.let { player ->
                player.stop()
                Log.d("MembershipActivity", "视频播放已停止")
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "停止视频播放失败: ${e.message}")
        }
    }

    /**
     * Clears every task on handler, notifies the pay-pop manager, and releases the player. The 1 s
     * user-info refreshes and the 1.5 s wakeup finish use separate handlers and can still run
     * after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("MembershipActivity", "onDestroy - 释放视频资源")
        handler.removeCallbacksAndMessages(null) // 丢弃跑马灯、关闭按钮等尚未执行的任务

        // Activity 销毁时通知付费弹窗策略页面已关闭
        try { PayPopTriggerManager.onMembershipActivityClosed(this) } catch (_: Exception) {}

        try {
            exoPlayer?.let { player ->
                player.release()
                exoPlayer = null
                Log.d("MembershipActivity", "视频资源已释放")
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "释放视频资源失败: ${e.message}")
        }
    }


    /**
     * Back closes without the retention dialog the close button can show for wakeup. It notifies
     * the manager before super.onBackPressed finishes the page, and onDestroy notifies it again.
     */
    override fun onBackPressed() {
        Log.d("MembershipActivity", "onBackPressed - 用户按返回键")
        
        // 收集 pay_page_close 数据
        val templateId = intent.getStringExtra("template_id") ?: ""
        val collectId = intent.getStringExtra("collect_id") ?: ""
        val selectedGoods = getSelectedGoods()
        val goodsId = selectedGoods?.id?.toString() ?: ""
        UmengEventTracker.trackPayClick(this, "pay_page_close", templateId, collectId, goodsId)

        // 返回键时也停止视频播放
        try {
            exoPlayer?.let { player ->
                player.stop()
                Log.d("MembershipActivity", "返回键：视频播放已停止")
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "返回键：停止视频播放失败: ${e.message}")
        }
        
        // 返回键关闭付费页时通知付费弹窗策略
        try { PayPopTriggerManager.onMembershipActivityClosed(this) } catch (_: Exception) {}

        super.onBackPressed()
    }

    /**
     * 处理支付方式选择
     */
    internal fun handlePaymentMethodSelected(paymentMethod: Int) {
        // Needs real goods: with none selected it only shows a toast. It does not check the
        // agreement; its callers do that before calling.
        val selectedGoods = getSelectedGoods()

        if (selectedGoods == null) {
            Toast.makeText(this, "请先选择会员套餐", Toast.LENGTH_SHORT).show()
            return
        }

        // 保存支付信息用于重试
        lastPaymentMethod = paymentMethod
        lastSelectedGoods = selectedGoods

        Log.d("MembershipActivity", "用户选择支付方式: $paymentMethod, 商品: ${selectedGoods.name}")

        // 检查商品的支付类型（iosId 字段标记商品支持的支付方式）
        val iosId = selectedGoods.iosId ?: ""
        // An empty or unparsable iosId both mean 2, both methods: "x" throws NumberFormatException
        // and falls back to 2, while "1" gives 1.
        val goodsIosId = try {
            when {
                iosId.isEmpty() -> 2     // 空字符串默认支持两种支付方式
                else -> iosId.toInt()    // 0:仅微信, 1:仅支付宝, 2:微信和支付宝都支持
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "解析 iosId 失败: $iosId", e)
            2 // 默认支持两种支付方式
        }
        
        // 检查当前选择的支付方式是否与商品支持的一致
        val isPaymentMethodSupported = when (paymentMethod) {
            // Example: WeChat Pay (2) chosen for goods with iosId 1 is unsupported, so the
            // selection moves to Alipay and Alipay starts. A value outside 0 to 2, such as 3,
            // fails both checks and ends in a toast.
            1 -> goodsIosId == 1 || goodsIosId == 2
            2 -> goodsIosId == 0 || goodsIosId == 2
            else -> true
        }
        
        if (!isPaymentMethodSupported) {
            Log.w("MembershipActivity", "当前选择的支付方式不可用，自动切换到可用的支付方式")
            
            // 自动切换到商品支持的支付方式
            when (goodsIosId) {
                0 -> {
                    // 仅支持微信支付，切换到微信
                    selectPaymentMethod(2, attemptPay = false) // 微信支付
                    // attemptPay is false because this path already pays; with true the switch
                    // would pay or prompt a second time.
                    startWechatPaymentTest(selectedGoods)
                }
                1 -> {
                    // 仅支持支付宝，切换到支付宝
                    selectPaymentMethod(1, attemptPay = false) // 支付宝
                    startAlipayPaymentTest(selectedGoods)
                }
                else -> {
                    Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        
        // 根据支付方式启动对应的支付流程
        when (paymentMethod) {
            1 -> { // 支付宝
                Log.d("MembershipActivity", "用户选择支付宝支付")
                startAlipayPaymentTest(selectedGoods)
            }
            2 -> { // 微信支付
                Log.d("MembershipActivity", "用户选择微信支付")
                startWechatPaymentTest(selectedGoods)
            }
        }
    }

    /**
     * 获取当前选中的商品
     */
    private fun getSelectedGoods(): PayPopGoodsVO? {
        // Layouts 2 and 3 both keep their adapter in verticalAdapter, whose rows match goodsList
        // one to one. Layout 4 always resolves to index 0, and a null adapter also means index 0.
        // The bounds check returns null for an empty goodsList or a position such as -1. Callers
        // therefore get null both before goods load and while the default options are shown.
        val selectedIndex = when (membershipType) {
            MEMBERSHIP_TYPE_HORIZONTAL -> horizontalAdapter?.getSelectedPosition() ?: 0  // 水平布局
            MEMBERSHIP_TYPE_VERTICAL, MEMBERSHIP_TYPE_SIMPLE -> verticalAdapter?.selectedPosition ?: 0     // 垂直布局、简单布局
            else -> 0
        }

        // The bounds check also covers a horizontal adapter reporting no selection, which returns
        // null instead of a goods item.
        return if (selectedIndex >= 0 && selectedIndex < goodsList.size) {
            goodsList[selectedIndex]
        } else {
            null
        }
    }
    
    /**
     * 应用付费弹窗样式配置
     */
    private fun applyPayPopConfig() {
        // goodsType decides the layout here whatever membership_type was passed: 0 and unknown
        // values give vertical, 1 horizontal, 2 single price, 3 simple.
        Log.d("MembershipActivity", "应用付费弹窗配置")
        Log.d("MembershipActivity", "goodsType值: $goodsType (类型: ${Long::class.java.simpleName})")
        
        // 保存原始的membershipType用于后续比较
        val originalMembershipType = membershipType
        
        // 根据 goodsType 设置会员展示类型
        when (goodsType) {
            0L -> {
                membershipType = MEMBERSHIP_TYPE_VERTICAL // 垂直布局
                Log.d("MembershipActivity", "选择垂直布局")
            }
            1L -> {
                membershipType = MEMBERSHIP_TYPE_HORIZONTAL // 水平布局
                Log.d("MembershipActivity", "选择水平布局")
            }
            2L -> {
                membershipType = MEMBERSHIP_TYPE_SINGLE_PRICE // 单价格布局
                Log.d("MembershipActivity", "选择单价格布局")
            }
            3L -> {
                membershipType = MEMBERSHIP_TYPE_SIMPLE // 简单布局
                Log.d("MembershipActivity", "选择简单布局")
            }
            else -> {
                // 默认使用垂直布局
                membershipType = MEMBERSHIP_TYPE_VERTICAL // 垂直布局
                Log.d("MembershipActivity", "使用默认垂直布局")
            }
        }
        
        Log.d("MembershipActivity", "会员展示类型: $originalMembershipType -> $membershipType")
        
        // 应用关闭按钮样式配置
        Log.d("MembershipActivity", "应用关闭按钮配置，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime")
        
        // 1. 设置关闭按钮隐藏（默认隐藏，等待延时后显示）
        binding.ivClose.visibility = View.GONE
        
        // 2. 设置关闭按钮透明度
        binding.ivClose.alpha = closeDiaphaneity / 100.0f
        // The close button is set to GONE before styling so it cannot be tapped during the
        // configured delay.
        Log.d("MembershipActivity", "关闭按钮透明度：${closeDiaphaneity}%，延时：${closeTime}秒")
        
        // 3. 设置关闭按钮位置
        val layoutParams = binding.ivClose.layoutParams as ConstraintLayout.LayoutParams
        // Margins are raw pixels, since LayoutParams margins are in px. 2 pins the button right; 1
        // and any unknown value pin it left.
        when (closeType) {
            1L -> {
                // 左侧
                layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                layoutParams.leftMargin = 16
                layoutParams.rightMargin = 0
                Log.d("MembershipActivity", "关闭按钮位置：左侧")
            }
            2L -> {
                // 右侧
                layoutParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
                layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 16
                Log.d("MembershipActivity", "关闭按钮位置：右侧")
            }
            else -> {
                // 默认左侧
                layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                layoutParams.leftMargin = 16
                layoutParams.rightMargin = 0
                Log.d("MembershipActivity", "关闭按钮位置：默认左侧")
            }
        }
        // Assigning the params back is what makes the view re-read the changed constraints and
        // margins.
        binding.ivClose.layoutParams = layoutParams
        
        // 4. 延时显示关闭按钮
        if (closeTime > 0) {
            // The show runs on the shared handler, so if the page is destroyed first, onDestroy
            // cancels it.
            Log.d("MembershipActivity", "延时${closeTime}秒后显示关闭按钮")
            handler.postDelayed({
                binding.ivClose.visibility = View.VISIBLE
                Log.d("MembershipActivity", "延时结束，显示关闭按钮")
            }, closeTime * 1000)
        } else {
            // 无延时，立即显示
            binding.ivClose.visibility = View.VISIBLE
            Log.d("MembershipActivity", "无延时，立即显示关闭按钮")
        }
        
        // 5. 应用订阅按钮文字
        binding.btnSubscribe.text = subscribeText
        
        // 6. 应用协议文字透明度（checkDiaphaneity，默认 100）
        applyTextAlpha(binding.tvUserAgreement, (payPopConfig?.checkDiaphaneity ?: 100).toLong())
        
        // Agreement text alpha uses checkDiaphaneity from the config, or 100 (fully opaque) when
        // there is no config.
        Log.d("MembershipActivity", "配置应用完成，membershipType: $membershipType")
        
        // 如果会员展示类型发生变化，需要重新设置布局
        if (originalMembershipType != membershipType) {
            // A rebuild here calls only the layout setup, not setupContent, so
            // updatePaymentMethodVisibility is not re-run for the new adapter. When goods are
            // still loading, the new layout shows default options until the response triggers
            // setupContent.
            Log.d("MembershipActivity", "会员展示类型发生变化，重新设置内容")
            // 重新设置布局
            when (membershipType) {
                MEMBERSHIP_TYPE_HORIZONTAL -> setupHorizontalLayout()
                MEMBERSHIP_TYPE_VERTICAL -> setupVerticalLayout()
                MEMBERSHIP_TYPE_SIMPLE -> setupSimpleLayout()
                MEMBERSHIP_TYPE_SINGLE_PRICE -> setupSinglePriceLayout()
            }
        }
    }
    
    /**
     * 应用文字透明度 (0-100)
     */
    private fun applyTextAlpha(textView: TextView, percent: Long) {
        // Clamps to 0..100, then scales to 0..255 and truncates: 70 gives 178 and 100 gives 255.
        val clamped = when {
            percent < 0 -> 0L
            percent > 100 -> 100L
            else -> percent
        }
        // 计算字体颜色的 alpha 通道值 (0-255)
        val alpha = (clamped / 100f * 255).toInt()
        // The current color's RGB is kept and only its alpha byte replaced, so the text keeps the
        // color set in the layout.
        val color = textView.currentTextColor and 0x00FFFFFF or (alpha shl 24)
        try { textView.setTextColor(color) } catch (_: Exception) {}
    }

    /**
     * Checks Alipay is installed, shows a loading dialog, asks createOrder for an order string,
     * and hands the encoded string to SecurePaymentManager with MembershipAlipayPaymentCallback.
     * Each response path dismisses the loading dialog.
     */
    private fun startAlipayPaymentTest(selectedGoods: PayPopGoodsVO) {
        // 记录支付方式和商品以便重试
        lastPaymentMethod = 1
        lastSelectedGoods = selectedGoods
        
        Log.d("MembershipActivity", "启动支付宝支付")
        Log.d("MembershipActivity", "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")

        // 检查支付宝是否安装
        if (!AlipayUtil.isAlipayInstalled(this)) {
            Log.e("MembershipActivity", "支付宝未安装")
            Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show()
            return
        }

        // 创建支付宝订单
        LoadingDialogUtils.showWithoutText(this)
        // The first createOrder argument is 1 here and 0 in startWechatPaymentTest.
        publicRepository.createOrder(1, selectedGoods.id, 0,
            object : BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    Log.d("MembershipActivity", "创建订单成功: $orderData")
                    // runOnUiThread runs the block at once on the main thread or posts it there
                    // otherwise, so dialog and toast work happens on the main thread whichever
                    // thread the repository calls back on.
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        try {
                            Log.d("MembershipActivity", "订单数据: $orderData")

                            // An empty order string shows a toast and starts no payment.
                            if (orderData.isNotEmpty()) {
                                // URL编码支付宝订单字符串
                                val encodedOrderInfo = encodeAlipayOrderString(orderData)
                                Log.d("MembershipActivity", "URL编码后的订单字符串: $encodedOrderInfo")
                                
                                // 使用 SecurePaymentManager 进行支付
                                SecurePaymentManager.pay(
                                    this@MembershipActivity,
                                    SecurePaymentManager.PaymentMethod.ALIPAY,
                                    encodedOrderInfo,
                                    MembershipAlipayPaymentCallback(this@MembershipActivity)
                                )
                            } else {
                                Toast.makeText(this@MembershipActivity, "订单数据为空", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Log.e("MembershipActivity", "订单数据解析失败: ${e.message}")
                            Toast.makeText(this@MembershipActivity, "订单数据解析失败: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    Log.e("MembershipActivity", "创建订单失败: $errorMsg")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        Toast.makeText(this@MembershipActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }
    
    /**
     * 将JSON格式的支付宝订单转换为URL编码的订单字符串
     * key不编码，只对非空的value进行编码
     */
    private fun encodeAlipayOrderString(jsonString: String): String {
        // Each non-empty value is URL-encoded as UTF-8 and joined as key=value with '&'; empty
        // values are dropped and keys are left as they are. For {"a":"x y","b":""} the result is
        // a=x+y. Input that is not a JSON object makes the constructor throw, and the string is
        // returned unchanged.
        return try {
            val jsonObject = JSONObject(jsonString)
            val parts = mutableListOf<String>()
            
            // 遍历所有key，对value进行URL编码
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString turns a nested object or number into its text form, so such values are
                // encoded as that text.
                val value = jsonObject.optString(key, "")
                if (value.isNotEmpty()) {
                    val encodedValue = URLEncoder.encode(value, "UTF-8")
                    parts.add("$key=$encodedValue")
                }
            }
            
            // 返回URL编码后的字符串
            parts.joinToString("&")
        } catch (e: Exception) {
            Log.e("MembershipActivity", "支付宝订单字符串URL编码失败: ${e.message}")
            // 如果编码失败，返回原字符串
            jsonString
        }
    }
    

    /**
     * Same order flow as Alipay with a different createOrder type. The fields parsed below are
     * only logged; the raw orderData string is what WechatPayUtil receives.
     */
    private fun startWechatPaymentTest(selectedGoods: PayPopGoodsVO) {
        // 记录支付方式和商品以便重试
        lastPaymentMethod = 2
        lastSelectedGoods = selectedGoods
        
        Log.d("MembershipActivity", "启动微信支付")
        Log.d("MembershipActivity", "选中商品信息: 名称=${selectedGoods.name}, 价格=${selectedGoods.price}, ID=${selectedGoods.id}")

        // 检查微信是否安装
        if (!WechatPayUtil.isWXAppInstalled(this)) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 创建微信订单
        LoadingDialogUtils.showWithoutText(this)
        publicRepository.createOrder(0, selectedGoods.id, 0,
            object : BaseRepository.OnResponseListener<String> {
                override fun onSuccess(orderData: String) {
                    Log.d("MembershipActivity", "创建订单成功: $orderData")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        try {
                            val orderJson = JSONObject(orderData)
                            Log.d("MembershipActivity", "订单数据解析成功")
                            
                            // 打印微信支付的关键参数
                            val appId = orderJson.optString("appid")
                            val partnerId = orderJson.optString("partnerid")
                            val prepayId = orderJson.optString("prepayid")
                            val packageValue = orderJson.optString("package")
                            val nonceStr = orderJson.optString("noncestr")
                            val timeStamp = orderJson.optString("timestamp")
                            val sign = orderJson.optString("sign")
                            
                            Log.d("MembershipActivity", "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId")
                            
                            //创建微信支付
                            WechatPayUtil.payWithOrderData(this@MembershipActivity, orderData, MembershipWechatPaymentCallback(this@MembershipActivity))
                        } catch (e: Exception) {
                            // A response that is not JSON is only logged here, so the loading
                            // dialog closes with no message to the user.
                            Log.e("MembershipActivity", "订单数据解析失败: ${e.message}")
                        }
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    Log.e("MembershipActivity", "创建订单失败: $errorMsg")
                    // A failed order request only closes the loading dialog; unlike the Alipay
                    // path, no toast is shown.
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                    }
                }
            })
    }
    
    /**
     * 更新支付方式可用性
     */
    private fun updatePaymentAvailability() {
        // Install state sets each channel's enabled flag and alpha. With exactly one app
        // installed, that channel is selected, without opening the popup or paying. With both or
        // neither installed, the selection is left alone.
        val isAlipayAvailable = AlipayUtil.isAlipayInstalled(this)
        val isWechatAvailable = WechatPayUtil.isWXAppInstalled(this)

        // 更新支付方式选择界面
        binding.layoutAlipay.isEnabled = isAlipayAvailable
        binding.layoutWechatPay.isEnabled = isWechatAvailable
        binding.layoutAlipay.alpha = if (isAlipayAvailable) 1.0f else 0.5f
        binding.layoutWechatPay.alpha = if (isWechatAvailable) 1.0f else 0.5f

        // 如果当前选择的支付方式不可用，切换到可用的支付方式
        if (!isAlipayAvailable && isWechatAvailable) {
            // Selection changes here pass attemptPay false, so a change of install state never
            // starts a payment on its own.
            selectPaymentMethod(2, attemptPay = false) // 默认选择微信支付
        } else if (isAlipayAvailable && !isWechatAvailable) {
            selectPaymentMethod(1, attemptPay = false) // 默认选择支付宝支付
        }

        // 更新订阅按钮状态
        val canPay = isAlipayAvailable || isWechatAvailable
        // Sets the button from install state only, overriding updateSubscribeButtonState. The
        // button stays enabled while the agreement is unchecked, since its tap then opens the
        // dialog.
        binding.btnSubscribe.isEnabled = canPay
        binding.btnSubscribe.alpha = if (canPay) 1.0f else 0.5f
    }
    
    /**
     * 根据商品的iosId控制支付方式显示
     */
    private fun updatePaymentMethodVisibility() {
        // Runs on each goods load and option tap, hiding a method the goods do not allow and
        // moving the selection off it. Its final updatePaymentAvailability call can move the
        // selection again: goods allowing only Alipay with only WeChat installed end with WeChat
        // selected.
        val selectedGoods = getSelectedGoods()
        if (selectedGoods == null) {
            Log.d("MembershipActivity", "没有选中的商品，显示所有支付方式")
            binding.layoutWechatPay.visibility = View.VISIBLE
            binding.layoutAlipay.visibility = View.VISIBLE
            return
        }
        
        val iosId = selectedGoods.iosId ?: ""
        // Same iosId parsing as handlePaymentMethodSelected, so both agree on what a goods item
        // allows.
        val goodsIosId = try {
            when {
                iosId.isEmpty() -> 2     // 空字符串默认支持两种支付方式
                else -> iosId.toInt()    // 0:仅微信, 1:仅支付宝, 2:微信和支付宝都支持
            }
        } catch (e: Exception) {
            Log.e("MembershipActivity", "解析 iosId 失败: $iosId", e)
            2 // 默认支持两种支付方式
        }
        Log.d("MembershipActivity", "根据商品 iosId=$goodsIosId 控制支付方式显示，商品: ${selectedGoods.name}")
        
        when (goodsIosId) {
            0 -> {
                // 仅支持微信支付
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.GONE
                
                // 如果当前选择的是支付宝，切换到微信
                if (selectedPaymentMethod == 1) {
                    // The switch happens only when the hidden method was selected; a selection
                    // already on the allowed method is left alone.
                    selectPaymentMethod(2, attemptPay = false) // 切换到微信支付
                }
            }
            1 -> {
                // 仅支持支付宝支付
                binding.layoutWechatPay.visibility = View.GONE
                binding.layoutAlipay.visibility = View.VISIBLE
                
                // 如果当前选择的是微信，切换到支付宝
                if (selectedPaymentMethod == 2) {
                    selectPaymentMethod(1, attemptPay = false) // 切换到支付宝
                }
            }
            2 -> {
                // 支持微信和支付宝都可以
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.VISIBLE
            }
            else -> {
                // 默认显示所有支付方式
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.VISIBLE
            }
        }
        
        // 更新支付方式可用性
        updatePaymentAvailability()
    }
    
    
    /**
     * 验证并刷新用户信息，确保 VIP 状态同步
     */
    private fun verifyAndRefreshUserInfo() {
        // Refreshes user info 1 s after each resume. Success only logs the membership state
        // through updateUserInfoDisplay, and errors are ignored.
        Log.d("MembershipActivity", "开始验证并刷新用户信息")
        
        // 延迟1秒后刷新
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        updateUserInfoDisplay()
                    }

                    override fun onError(code: Int, errorMsg: String) {
                    }
                })
            } catch (e: Exception) {
                Log.e("MembershipActivity", "验证用户信息时出错: ${e.message}")
            }
        }, 1000) // 延迟1秒
    }
    
    /**
     * 支付成功后刷新用户信息
     */
    fun refreshUserInfoAfterPayment() {
        // Finishes the page only after a successful refresh, 1 s later; on error the page stays
        // open. This post is not on the shared handler, so onDestroy does not cancel it.
        Log.d("MembershipActivity", "支付成功，刷新用户信息")
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        updateUserInfoDisplay()
                        finish()
                    }

                    override fun onError(code: Int, errorMsg: String) {
                    }
                })
            } catch (e: Exception) {
                Log.e("MembershipActivity", "刷新用户信息时出错: ${e.message}")
            }
        }, 1000) // 延迟1秒
    }
    
    /**
     * wakeup 场景支付成功后：取消待处理任务、通知付费弹窗策略页面已关闭，
     * 延迟 1.5s 后 finish
     */
    fun handlePaymentSuccessForWakeup() {
        Log.d("MembershipActivity", "R5.6 阶段 5 handlePaymentSuccessForWakeup: triggerType=${intent.getStringExtra("trigger_type")}")
        // cancelPendingTasks runs before onMembershipActivityClosed, and each has its own try, so
        // a failure in the first still lets the second run.
        try {
            PayPopTriggerManager.cancelPendingTasks()
            Log.d("MembershipActivity", "R5.6 阶段 5 wakeup 支付成功: 已 cancelPendingTasks")
        } catch (e: Exception) {
            Log.e("MembershipActivity", "R5.6 阶段 5 cancelPendingTasks 失败: ${e.message}")
        }
        try {
            PayPopTriggerManager.onMembershipActivityClosed(this)
            Log.d("MembershipActivity", "R5.6 阶段 5 wakeup 支付成功: 已 onMembershipActivityClosed 触发 wakeupCb")
        } catch (e: Exception) {
            Log.e("MembershipActivity", "R5.6 阶段 5 onMembershipActivityClosed 失败: ${e.message}")
        }
        // The page closes 1.5 s later whether or not user info has been refreshed; onDestroy then
        // notifies the manager once more.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d("MembershipActivity", "R5.6 阶段 5 wakeup 支付成功: finish MembershipActivity")
            finish()
        }, 1500)
    }
    
    /**
     * 更新用户信息显示
     */
    fun updateUserInfoDisplay() {
        // Only reads and logs the membership state; no view changes here.
        try {
            val userInfoManager = UserInfoManager.getInstance()
            Log.d("MembershipActivity", "更新用户信息显示，VIP状态: ${userInfoManager.isActiveMember}")
        } catch (e: Exception) {
            Log.e("MembershipActivity", "更新用户信息显示时出错: ${e.message}")
        }
    }

    

    
    /**
     * Sticky with MAIN thread mode means a result posted while the page was unregistered arrives
     * on the main thread at registration. Results other than SUCCESS, CANCEL and FAILED are
     * ignored, as is any result once the page is finishing or destroyed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        Log.d("MembershipActivity", "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}")
        
        // 立即移除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)
        
        // 在主线程中处理结果
        when (event.result) {
            "SUCCESS" -> {
                // Removing the sticky event first keeps onResume's lookup from handling the same
                // result a second time.
                Log.d("MembershipActivity", "微信支付成功（通过 EventBus）")
                
                // 确保 Activity 还存活
                if (!isFinishing && !isDestroyed) {
                    // 显示支付成功提示
                    Toast.makeText(this@MembershipActivity, "支付成功！", Toast.LENGTH_SHORT).show()
                    
                    // 检查是否是 wakeup 场景
                    val triggerType = intent.getStringExtra("trigger_type")
                    // Wakeup success closes the page after 1.5 s without waiting for a refresh;
                    // other triggers close only after the user-info refresh succeeds.
                    if (triggerType == "wakeup") {
                        handlePaymentSuccessForWakeup()
                    } else {
                        // 刷新用户信息
                        refreshUserInfoAfterPayment()
                    }
                }
            }
            "CANCEL" -> {
                Log.d("MembershipActivity", "微信支付取消（通过 EventBus）")
                if (!isFinishing && !isDestroyed) {
                    showPaymentErrorDialog("支付已取消")
                }
            }
            "FAILED" -> {
                Log.e("MembershipActivity", "微信支付失败（通过 EventBus）: ${event.errorCode} - ${event.errorMessage}")
                if (!isFinishing && !isDestroyed) {
                    // Known error codes map to fixed messages; an unknown code uses the event's
                    // message when it has one and a generic retry text otherwise.
                    val errorMessage = when (event.errorCode) {
                        "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                        "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                        "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                        "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                        "WECHAT_PAY_ERROR" -> "微信支付异常: ${event.errorMessage}"
                        else -> if (event.errorMessage.isNotEmpty()) "支付失败: ${event.errorMessage}" else "支付失败，请重试"
                    }
                    showPaymentErrorDialog("微信支付失败: $errorMessage")
                }
            }
        }
    }
    
    /**
     * 显示支付错误对话框
     */
    fun showPaymentErrorDialog(errorMessage: String) {
        // Also used for a cancelled WeChat payment. Retry repeats lastPaymentMethod with
        // lastSelectedGoods, and closing the dialog finishes the page.
        Log.d("MembershipActivity", "显示支付错误弹窗: $errorMessage")
        
        // 确保Intent中有必要的参数
        val triggerType = intent.getStringExtra("trigger_type") ?: "me" // 默认使用"me"
        // Writes trigger_type "me" when the Intent has none, so later reads of the extra find a
        // value.
        if (!intent.hasExtra("trigger_type")) {
            intent.putExtra("trigger_type", triggerType)
        }
        
        // 获取模板ID、影集ID和商品ID
        val templateId = intent.getStringExtra("template_id") ?: ""
        val collectId = intent.getStringExtra("collect_id") ?: ""
        // goods_id is added only when the Intent lacks one, so an id stored by an earlier tap is
        // kept.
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
        
        // 使用CommonPopupDialog显示错误信息
        val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.ERROR)
        dialog.setMessage(errorMessage)
        dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
            override fun onMainActionClick() {
                // 主操作按钮点击 - 重试
                dialog.dismiss()
                // 重试上次支付
                retryLastPayment()
            }
            
            override fun onUserTermsClick() {
                // 用户协议点击
            }
            
            override fun onSubscriptionTermsClick() {
                // 订阅条款点击
            }
            
            override fun onMembershipServiceTermsClick() {
                // 会员服务条款点击
            }
            
            override fun onCloseClick() {
                // 关闭按钮点击 - 关闭Activity
                finish()
            }
        })
        dialog.show()
    }
    
    /**
     * 重试上次支付
     */
    fun retryLastPayment() {
        // Calls the start methods directly, skipping the iosId and selection checks of
        // handlePaymentMethodSelected; both fields are set together, so the else branch is reached
        // only before any payment attempt.
        val paymentMethod = lastPaymentMethod
        val selectedGoods = lastSelectedGoods
        
        if (paymentMethod != null && selectedGoods != null) {
            Log.d("MembershipActivity", "重试支付: 支付方式=$paymentMethod, 商品=${selectedGoods.name}")
            
            when (paymentMethod) {
                1 -> { // 支付宝
                    Log.d("MembershipActivity", "重试支付宝支付")
                    startAlipayPaymentTest(selectedGoods)
                }
                2 -> { // 微信
                    Log.d("MembershipActivity", "重试微信支付")
                    startWechatPaymentTest(selectedGoods)
                }
                else -> {
                    Log.w("MembershipActivity", "未知的支付方式: $paymentMethod")
                    Toast.makeText(this, "支付方式错误，请重新选择", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Log.w("MembershipActivity", "没有保存的支付信息，无法重试")
            Toast.makeText(this, "无法重试，请重新选择支付方式", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 会员选项数据类
     */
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
