/*
 * Shows a full-screen membership purchase popup that records pay-page analytics, collects the
 * user's agreement to the terms, and routes the subscribe, restore, close and legal-document
 * actions to caller callbacks or activities. `onCreate` logs the page view, configures the window,
 * inflates the layout, binds views in `initViews` and then attaches listeners. Those steps must
 * run in that order because the listeners and the public setters use views that are assigned only
 * during binding. `isCheckboxChecked` is the state the listeners share: subscribe fires the
 * callback directly once the box is checked, and otherwise opens a `CommonPopupDialog` to ask for
 * confirmation first. Each tracking call resolves its IDs the same way: first the constructor
 * argument, then the matching extra on the context's intent when the context is an `Activity`, and
 * finally an empty string, which is sent as null.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMembershipServiceAgreementActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPrivacyPolicyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAUserAgreementActivity
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * 会员弹窗对话框
 * 
 * @param context 上下文
 * @param priceDescription 价格描述文本
 * @param onSubscribeClick 订阅按钮点击回调
 * @param onPrivacyPolicyClick 隐私政策点击回调
 * @param onRestorePurchaseClick 恢复购买点击回调
 * @param onCloseClick 关闭按钮点击回调
 */
class MembershipPopupDialog(
    context: Context,
    private val priceDescription: String = "以¥xx.xx每T的价格自动续费,可随时取消。",
    private val backgroundImageUrl: String = "",
    private val onSubscribeClick: () -> Unit = {},
    private val onPrivacyPolicyClick: () -> Unit = {},
    private val onRestorePurchaseClick: () -> Unit = {},
    private val onCloseClick: () -> Unit = {},
    private val triggerType: String? = null,
    private val templateId: String? = null,
    private val collectId: String? = null,
    private val payGoodsId: String? = null
) : Dialog(context, R.style.FullScreenDialog) {

    // These view fields are assigned only in `initViews`, which runs from `onCreate`, so `show()`
    // has to have run first. If `setPriceDescription`, `setSubscribeButtonText`,
    // `setCloseButtonPosition` or `setBackgroundImage` are called before that, they fail with an
    // uninitialized-property error.
    private lateinit var tvPriceDescription: TextView
    private lateinit var btnSubscribe: TextView
    private lateinit var ivCheckbox: ImageView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvRestorePurchase: TextView
    private lateinit var ivClose: ImageView
    private lateinit var bgImg: ImageView
    
    // Holds the agreement state and starts as false for every new dialog. The checkbox toggles it,
    // and the confirmation dialog's main action forces it to true. The subscribe listener reads it
    // to decide whether to subscribe at once or ask for confirmation first.
    private var isCheckboxChecked = false

    // The pay-page event is tracked before any window setup, so it is sent every time the dialog
    // is created, even if layout inflation later fails.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = context as? Activity
        // The `?:` chain gives priority to the constructor argument and then to the intent extra.
        // For example, `triggerType` null with an intent extra "me" resolves to "me". If both are
        // missing, or the context is not an `Activity`, the result is "".
        val actualTriggerType = triggerType ?: activity?.intent?.getStringExtra("trigger_type") ?: ""
        // Every unknown value, including "", falls into the `else` branch. So an empty trigger
        // type is logged as "paypage_before", the same as "before".
        val purchasePointId = when (actualTriggerType) {
            "before" -> "paypage_before"
            "me" -> "paypage_me"
            "resultsave" -> "paypage_resultsave"
            "wakeup" -> "paypage_wakeup"
            "resultcover" -> "paypage_resultcover"
            "after" -> "paypage_after"
            else -> "paypage_before" // 默认值
        }
        val actualTemplateId = templateId ?: activity?.intent?.getStringExtra("template_id") ?: ""
        val actualCollectId = collectId ?: activity?.intent?.getStringExtra("collect_id") ?: ""
        val actualPayGoodsId = payGoodsId ?: activity?.intent?.getStringExtra("goods_id") ?: ""
        // Empty IDs are converted to null so that the tracker receives null rather than "". The
        // second argument is always null here.
        UmengEventTracker.trackPayPage(
            context,
            purchasePointId,
            null,
            if (actualTemplateId.isNotEmpty()) actualTemplateId else null,
            if (actualCollectId.isNotEmpty()) actualCollectId else null,
            if (actualPayGoodsId.isNotEmpty()) actualPayGoodsId else null
        )
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        // 设置全屏标志
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // 设置窗口背景透明，移除默认背景
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置dialog属性
        setCancelable(false) // 不可取消
        // Together with `setCancelable(false)`, this means neither the back key nor a touch
        // outside dismisses the dialog. Inside the dialog, the close button is the way out.
        setCanceledOnTouchOutside(false) // 点击外部不可关闭
        
        // 设置布局
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_membership_popup, null)
        // `requestWindowFeature` above has to come before this call, because Android rejects
        // window feature requests once content has been set.
        setContentView(view)
        
        // 初始化视图
        initViews(view)
        
        // 设置点击事件
        setupClickListeners()
        
        // 设置窗口类型
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
    }


    
    // Binds every view and fills in the initial price text, background and agreement state.
    // `setupClickListeners` depends on this having run first.
    private fun initViews(view: View) {
        tvPriceDescription = view.findViewById(R.id.tvPriceDescription)
        btnSubscribe = view.findViewById(R.id.btnSubscribe)
        ivCheckbox = view.findViewById(R.id.iv_checkbox)
        tvUserAgreement = view.findViewById(R.id.tvUserAgreement)
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy)
        tvRestorePurchase = view.findViewById(R.id.tvRestorePurchase)
        ivClose = view.findViewById(R.id.ivClose)
        bgImg = view.findViewById(R.id.bgImg)
        
        // 设置价格描述
        tvPriceDescription.text = priceDescription
        
        // 设置背景图片
        if (backgroundImageUrl.isNotEmpty()) {
            // With an empty URL, no load is attempted, so `bgImg` keeps whatever the layout gave
            // it.
            GlideUtil.load(context, backgroundImageUrl, bgImg)
        }
        
        // 设置用户协议文本点击事件
        setupUserAgreementText()
        
        // 初始化checkbox状态
        updateCheckboxState()
    }
    
    // Each listener resolves its tracking IDs again at click time, not once at creation. This
    // means a listener sees intent extras written after `onCreate`, such as those the
    // unchecked-subscribe path adds.
    private fun setupClickListeners() {
        // 关闭按钮点击事件
        ClickUtils.setOnClickListener(ivClose) {
            val activity = context as? Activity
            val actualTemplateId = templateId ?: activity?.intent?.getStringExtra("template_id") ?: ""
            val actualCollectId = collectId ?: activity?.intent?.getStringExtra("collect_id") ?: ""
            val actualPayGoodsId = payGoodsId ?: activity?.intent?.getStringExtra("goods_id") ?: ""
            // Logs the close as "pay_page_close" before the caller's callback runs.
            UmengEventTracker.trackPayClick(
                context,
                "pay_page_close",
                moduleId = if (actualTemplateId.isNotEmpty()) actualTemplateId else null,
                collectId = if (actualCollectId.isNotEmpty()) actualCollectId else null,
                payGoodsId = if (actualPayGoodsId.isNotEmpty()) actualPayGoodsId else null
            )
            onCloseClick()
            // The dialog is dismissed after `onCloseClick`, so the callback still runs while the
            // dialog is showing.
            dismiss()
        }
        
        // Checkbox点击事件
        ClickUtils.setOnClickListener(ivCheckbox) {
            // Toggles the agreement flag, and the icon is redrawn right away to match it.
            isCheckboxChecked = !isCheckboxChecked
            updateCheckboxState()
        }
        
        // 订阅按钮点击事件
        ClickUtils.setOnClickListener(btnSubscribe) {
            // 如果已同意用户协议，直接打点并回调订阅
            if (isCheckboxChecked) {
                // This is the agreed path: it logs "pay_page_pay" and hands control to the caller
                // straight away.
                val activity = context as? Activity
                val actualTemplateId = templateId ?: activity?.intent?.getStringExtra("template_id") ?: ""
                val actualCollectId = collectId ?: activity?.intent?.getStringExtra("collect_id") ?: ""
                val actualPayGoodsId = payGoodsId ?: activity?.intent?.getStringExtra("goods_id") ?: ""
                
                UmengEventTracker.trackPayClick(
                    context,
                    "pay_page_pay",
                    moduleId = if (actualTemplateId.isNotEmpty()) actualTemplateId else null,
                    collectId = if (actualCollectId.isNotEmpty()) actualCollectId else null,
                    payGoodsId = if (actualPayGoodsId.isNotEmpty()) actualPayGoodsId else null
                )
                // This dialog is not dismissed here, so it stays on screen after
                // `onSubscribeClick` returns. The `return` stops the confirmation flow below from
                // running.
                onSubscribeClick()
                return@setOnClickListener
            }
            
            // 如果未同意用户协议，显示CommonPopupDialog
            val activity = context as? Activity
            // This is the not-yet-agreed path. It resolves the same IDs plus the trigger type,
            // writes them back to the host activity, and then asks for agreement in a secondary
            // dialog.
            val actualTemplateId = templateId ?: activity?.intent?.getStringExtra("template_id") ?: ""
            val actualCollectId = collectId ?: activity?.intent?.getStringExtra("collect_id") ?: ""
            val actualPayGoodsId = payGoodsId ?: activity?.intent?.getStringExtra("goods_id") ?: ""
            val actualTriggerType = triggerType ?: activity?.intent?.getStringExtra("trigger_type") ?: ""
            
            // 在activity的intent中添加字段
            activity?.let {
                // Only non-empty values are written, so an existing extra is never overwritten
                // with "". Later lookups against the same intent, including this dialog's own
                // listeners, then find these values.
                if (actualTriggerType.isNotEmpty()) {
                    it.intent.putExtra("trigger_type", actualTriggerType)
                }
                if (actualTemplateId.isNotEmpty()) {
                    it.intent.putExtra("template_id", actualTemplateId)
                }
                if (actualCollectId.isNotEmpty()) {
                    it.intent.putExtra("collect_id", actualCollectId)
                }
                if (actualPayGoodsId.isNotEmpty()) {
                    it.intent.putExtra("goods_id", actualPayGoodsId)
                }
            }
            
            // 获取按钮文案
            val mainActionText = btnSubscribe.text?.toString() ?: "订阅"
            
            // The confirmation dialog's main button reuses the current subscribe button text,
            // which includes any change made through `setSubscribeButtonText`.
            val commonDialog = CommonPopupDialog(context, CommonPopupDialog.DialogType.SUBSCRIPTION)
            commonDialog.setMainActionText(mainActionText)
            commonDialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
                // Closing the confirmation leaves `isCheckboxChecked` false, so the next subscribe
                // tap asks again.
                override fun onCloseClick() {
                    // 点击关闭时，不做任何操作
                }
                
                // Uses the IDs captured when the subscribe button was tapped. It logs the same
                // "pay_page_pay" event as the agreed path, checks the box, calls
                // `onSubscribeClick`, and then closes only the confirmation dialog.
                override fun onMainActionClick() {
                    // 点击主要操作时打点
                    UmengEventTracker.trackPayClick(
                        context,
                        "pay_page_pay",
                        moduleId = if (actualTemplateId.isNotEmpty()) actualTemplateId else null,
                        collectId = if (actualCollectId.isNotEmpty()) actualCollectId else null,
                        payGoodsId = if (actualPayGoodsId.isNotEmpty()) actualPayGoodsId else null
                    )
                    isCheckboxChecked = true
                    updateCheckboxState()
                    onSubscribeClick()
                    commonDialog.dismiss()
                }
                
                override fun onUserTermsClick() {
                    // Failures while opening the document activities from the confirmation dialog
                    // are ignored without feedback. The same actions from the agreement text below
                    // show a "跳转失败" toast instead.
                    try {
                        val intent = Intent(context, WWAUserAgreementActivity::class.java)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // 静默处理
                    }
                }
                
                override fun onSubscriptionTermsClick() {
                    try {
                        val intent = Intent(context, QZPrivacyPolicyActivity::class.java)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // 静默处理
                    }
                }
                
                override fun onMembershipServiceTermsClick() {
                    try {
                        val intent = Intent(context, QZMembershipServiceAgreementActivity::class.java)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // 静默处理
                    }
                }
            })
            commonDialog.show()
        }
        
        // 隐私政策点击事件
        ClickUtils.setOnClickListener(tvPrivacyPolicy) {
            // 直接跳转QZPrivacyPolicyActivity
            try {
                // Opens the privacy policy activity directly and shows a toast if starting it
                // throws. The `onPrivacyPolicyClick` constructor argument is not called here.
                val intent = Intent(context, QZPrivacyPolicyActivity::class.java)
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 恢复购买点击事件
        ClickUtils.setOnClickListener(tvRestorePurchase) {
            // Restore does not depend on the agreement checkbox: it always logs "pay_page_restore"
            // and then calls the callback.
            val activity = context as? Activity
            val actualTemplateId = templateId ?: activity?.intent?.getStringExtra("template_id") ?: ""
            val actualCollectId = collectId ?: activity?.intent?.getStringExtra("collect_id") ?: ""
            val actualPayGoodsId = payGoodsId ?: activity?.intent?.getStringExtra("goods_id") ?: ""
            UmengEventTracker.trackPayClick(
                context,
                "pay_page_restore",
                moduleId = if (actualTemplateId.isNotEmpty()) actualTemplateId else null,
                collectId = if (actualCollectId.isNotEmpty()) actualCollectId else null,
                payGoodsId = if (actualPayGoodsId.isNotEmpty()) actualPayGoodsId else null
            )
            // The dialog stays open after the restore callback.
            onRestorePurchaseClick()
        }
    }
    
    /**
     * 设置价格描述文本
     */
    fun setPriceDescription(description: String) {
        // Overwrites the text set from `priceDescription` in `initViews`.
        tvPriceDescription.text = description
    }
    
    /**
     * 设置订阅按钮文本
     */
    fun setSubscribeButtonText(text: String) {
        btnSubscribe.text = text
    }
    
    /**
     * 设置关闭按钮位置、透明度和延时
     * @param closeType 关闭按钮位置：1.左侧，2.右侧，默认左侧
     * @param closeDiaphaneity 关闭按钮透明度：0~100%，默认70
     * @param closeTime 关闭按钮出现时间：>=0，默认0，单位为秒
     */
    fun setCloseButtonPosition(closeType: Long, closeDiaphaneity: Long = 70L, closeTime: Long = 0L) {
        LogUtils.d("MembershipPopupDialog", "设置关闭按钮位置、透明度和延时，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime")
        // The button is hidden before anything else, so with a delay it stays invisible until the
        // posted action runs. Alpha is the percentage divided by 100; for example, the default 70
        // gives 0.7f.
        ivClose.visibility = View.GONE
        
        // 设置透明度
        ivClose.alpha = closeDiaphaneity / 100f
        
        // 设置位置
        when (closeType) {
            // The cast requires `ivClose` to sit directly inside a `FrameLayout`. Margins set on
            // `LayoutParams` are in raw pixels, so 24 is not scaled for screen density. Branch 1
            // and the `else` branch produce identical placement.
            1L -> {
                // 左侧
                val layoutParams = ivClose.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.TOP or Gravity.START
                layoutParams.leftMargin = 24
                layoutParams.rightMargin = 0
                ivClose.layoutParams = layoutParams
                LogUtils.d("MembershipPopupDialog", "关闭按钮位置：左侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒")
            }
            // For the right side, gravity is top|end, the left margin is cleared and 24 is moved
            // to the right margin. This reverses the left-side setup so a margin left over from an
            // earlier call does not remain.
            2L -> {
                // 右侧
                val layoutParams = ivClose.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.TOP or Gravity.END
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 24
                ivClose.layoutParams = layoutParams
                LogUtils.d("MembershipPopupDialog", "关闭按钮位置：右侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒")
            }
            else -> {
                // 默认左侧
                val layoutParams = ivClose.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.TOP or Gravity.START
                layoutParams.leftMargin = 24
                layoutParams.rightMargin = 0
                ivClose.layoutParams = layoutParams
                LogUtils.d("MembershipPopupDialog", "关闭按钮位置：默认左侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒")
            }
        }
        
        // 设置延时显示
        if (closeTime > 0) {
            LogUtils.d("MembershipPopupDialog", "延时${closeTime}秒后显示关闭按钮")
            // 传递时单位为秒，乘以1000转换为毫秒
            val delayMillis = closeTime * 1000L
            // Seconds are converted to milliseconds; for example, `closeTime` 3 gives a 3000 ms
            // delay. Each call posts its own runnable, so calling this twice schedules two
            // reveals.
            ivClose.postDelayed({
                ivClose.visibility = View.VISIBLE
                LogUtils.d("MembershipPopupDialog", "延时结束，显示关闭按钮")
            }, delayMillis)
        } else {
            // A `closeTime` of 0 or less, including negative values, shows the button immediately.
            ivClose.visibility = View.VISIBLE
            LogUtils.d("MembershipPopupDialog", "无延时，立即显示关闭按钮")
        }
    }
    
    /**
     * 设置背景图片
     */
    fun setBackgroundImage(imageUrl: String) {
        // Empty URLs are ignored, which leaves the current background in place.
        if (imageUrl.isNotEmpty()) {
            GlideUtil.load(context, imageUrl, bgImg)
        }
    }
    
    /**
     * 设置用户协议文本点击事件
     */
    private fun setupUserAgreementText() {
        // The span offsets below come from `indexOf` on this exact string, so any edit to the
        // wording has to keep the quoted titles and the fixed span lengths in step.
        val text = "我已阅读并同意'用户协议''隐私政策''会员服务协议'"
        val spannableString = SpannableString(text)
        
        // 设置"用户协议"点击事件
        val userAgreementStart = text.indexOf("'用户协议'")
        // The span covers the title plus both quote marks: "'用户协议'" is 1 + 4 + 1 = 6 characters,
        // so it runs from `userAgreementStart` to `userAgreementStart + 6`.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onUserAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Each link is drawn in #007AFF with no underline. Calling `super` first keeps the
                // default link styling that is not overridden here.
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
            }
        }, userAgreementStart, userAgreementStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 设置"隐私政策"点击事件
        val privacyPolicyStart = text.indexOf("'隐私政策'")
        // "'隐私政策'" is also 6 characters including its quote marks, which gives the `+ 6` end
        // offset.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onPrivacyPolicyClickDirect()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
            }
        }, privacyPolicyStart, privacyPolicyStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 设置"会员服务协议"点击事件
        val membershipServiceStart = text.indexOf("'会员服务协议'")
        // "'会员服务协议'" is 1 + 6 + 1 = 8 characters, which gives the `+ 8` end offset.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onMembershipServiceAgreementClick()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#007AFF")
                ds.isUnderlineText = false
            }
        }, membershipServiceStart, membershipServiceStart + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        tvUserAgreement.text = spannableString
        // Without `LinkMovementMethod`, the `TextView` would not deliver touches to the
        // `ClickableSpan`s, and the titles would not respond to taps.
        tvUserAgreement.movementMethod = LinkMovementMethod.getInstance()
    }
    
    // Clicking the agreement links only opens the documents; it does not change
    // `isCheckboxChecked`.
    private fun onUserAgreementClick() {
        // 跳转到用户协议页面
        try {
            val intent = Intent(context, WWAUserAgreementActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun onPrivacyPolicyClickDirect() {
        // 跳转到隐私政策页面
        try {
            val intent = Intent(context, QZPrivacyPolicyActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun onMembershipServiceAgreementClick() {
        // 跳转到会员服务协议页面
        try {
            val intent = Intent(context, QZMembershipServiceAgreementActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 更新checkbox状态
     */
    private fun updateCheckboxState() {
        // The selected and unselected icons mirror `isCheckboxChecked`, so this must be called
        // after every change to the flag.
        if (isCheckboxChecked) {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_sel)
        } else {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_nor)
        }
    }
    
    /**
     * 安全关闭弹窗，避免系统异常
     */
    fun safeDismiss() {
        // Skips `dismiss()` when the dialog is not showing. Any exception thrown while dismissing
        // is logged as a warning instead of being propagated.
        try {
            if (isShowing) {
                dismiss()
            }
        } catch (e: Exception) {
            // 避免关闭时的系统异常
            Log.w("MembershipPopupDialog", "关闭弹窗时出现异常: ${e.message}")
        }
    }
    
    companion object {
        /**
         * 显示会员弹窗
         */
        fun show(
            context: Context,
            priceDescription: String = "以¥xx.xx每T的价格自动续费,可随时取消。",
            backgroundImageUrl: String = "",
            onSubscribeClick: () -> Unit = {},
            onPrivacyPolicyClick: () -> Unit = {},
            onRestorePurchaseClick: () -> Unit = {},
            onCloseClick: () -> Unit = {},
            triggerType: String? = null,
            templateId: String? = null,
            collectId: String? = null,
            payGoodsId: String? = null
        ): MembershipPopupDialog {
            // The arguments are passed in the same order as the constructor parameters, with the
            // same defaults.
            val dialog = MembershipPopupDialog(
                context,
                priceDescription,
                backgroundImageUrl,
                onSubscribeClick,
                onPrivacyPolicyClick,
                onRestorePurchaseClick,
                onCloseClick,
                triggerType,
                templateId,
                collectId,
                payGoodsId
            )
            // `show()` runs `onCreate`, so the returned dialog already has its views bound and its
            // setters can be called.
            dialog.show()
            return dialog
        }
    }
}
