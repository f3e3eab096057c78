/*
 * Shows a full-screen subscription offer as a dialog that the user cannot cancel with the back key
 * or an outside tap. When the dialog is created, it logs a pay-page view through
 * UmengEventTracker. The trigger type, template, collect and goods IDs come from the constructor,
 * or from the host Activity's Intent extras when a value is null. It then inflates the layout,
 * binds the views and wires the click handlers. Subscribing depends on the agreement checkbox: if
 * it is ticked, subscription runs at once; if not, a CommonPopupDialog asks for consent first. The
 * public setters touch views that are bound in onCreate, so call them only after show().
 */
package com.zalberio.nfghddfg.ui.dialog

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
import com.zalberio.nfghddfg.ui.activity.MFCMembershipServiceAgreementActivity
import com.zalberio.nfghddfg.ui.activity.MFCPrivacyPolicyActivity
import com.zalberio.nfghddfg.ui.activity.MFCUserAgreementActivity
import com.zalberio.nfghddfg.utils.BreathButton
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 会员弹窗组件
 * 用于展示会员订阅信息
 */
class MembershipPopupDialog(
    context: Context,
    private val priceDescription: String = "以¥xx.xx每T的价格自动续费,可随时取消。",
    private val backgroundImageUrl: String = "", // 背景图片URL
    private val onSubscribeClick: () -> Unit = {},
    private val onPrivacyPolicyClick: () -> Unit = {},
    private val onRestorePurchaseClick: () -> Unit = {},
    private val onCloseClick: () -> Unit = {},
    private val triggerType: String? = null, // 触发类型
    private val templateId: String? = null, // 模板ID
    private val collectId: String? = null, // 归因ID
    private val payGoodsId: String? = null // 商品ID
) : Dialog(context, R.style.FullScreenDialog) {

    // Bound in initViews, which runs from onCreate during the first show(); reading any of these
    // before then throws UninitializedPropertyAccessException.
    private lateinit var tvPriceDescription: TextView
    private lateinit var btnSubscribe: TextView
    private lateinit var ivCheckbox: ImageView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvRestorePurchase: TextView
    private lateinit var ivClose: ImageView
    private lateinit var bgImg: ImageView

    // Starts false, so the first subscribe tap always goes through the consent dialog instead of
    // calling onSubscribeClick directly.
    private var isCheckboxChecked = false

    // Order matters here: tracking is done first, then window features are set, and only then is
    // content set and views bound; click listeners need the views from initViews.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 触发付费页弹窗埋点
        val activity = context as? android.app.Activity
        // 优先使用传入的参数，如果没有则从 Activity 的 Intent 中获取
        val actualTriggerType = triggerType ?: run {
            // A null constructor value falls back to the Activity extra, then to "". An explicit
            // "" from the caller is kept and does not fall back.
            activity?.intent?.getStringExtra("trigger_type") ?: ""
        }
        // Maps the trigger to a page name, e.g. "me" gives "paypage_me". An unknown or empty
        // trigger, such as a non-Activity context with a null triggerType, gives "paypage_before".
        val pageType = when (actualTriggerType) {
            "before" -> "paypage_before"
            "after" -> "paypage_after"
            "resultcover" -> "paypage_resultcover"
            "resultsave" -> "paypage_resultsave"
            "wakeup" -> "paypage_wakeup"
            "me" -> "paypage_me"
            else -> "paypage_before"
        }
        // 优先使用传入的参数，如果没有则从 Activity 的 Intent 中获取
        val actualTemplateId = templateId ?: run {
            activity?.intent?.getStringExtra("template_id") ?: ""
        }
        val actualCollectId = collectId ?: run {
            activity?.intent?.getStringExtra("collect_id") ?: ""
        }
        val actualPayGoodsId = payGoodsId ?: run {
            activity?.intent?.getStringExtra("goods_id") ?: ""
        }
        
        // takeIf turns each empty ID into null, so the tracker gets null instead of "" for missing
        // attribution.
        UmengEventTracker.trackPayPage(
            context,
            pageType,
            null,
            moduleId = actualTemplateId.takeIf { it.isNotEmpty() },
            collectId = actualCollectId.takeIf { it.isNotEmpty() },
            payGoodsId = actualPayGoodsId.takeIf { it.isNotEmpty() }
        )
        // 设置无标题和无边框，实现真正的全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The transparent window background lets the inflated layout supply all visible backing.
        window?.run {
            // 设置窗口全屏
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // 设置背景为透明
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // 设置弹窗不可取消
        setCancelable(false)
        // With both set to false, the dialog closes only through ivClose, a caller's dismiss or
        // safeDismiss.
        setCanceledOnTouchOutside(false)

        // 设置布局
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_membership_popup, null)
        // requestWindowFeature above must run before this call, because Android rejects feature
        // requests once content has been set.
        setContentView(view)

        // 初始化视图
        initViews(view)

        // 设置点击事件
        setupClickListeners()

        // Runs after setContentView, once the content has been set on the window.
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)

    }

    // Binds every lateinit view, applies the constructor's price text and background, builds the
    // agreement links and draws the unticked checkbox.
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

        //按钮一直跳动
        BreathButton.start(btnSubscribe)

        // 设置背景图片
        if (backgroundImageUrl.isNotEmpty()) {
            // An empty URL skips loading, so bgImg keeps whatever the layout gives it.
            GlideUtil.load(context, backgroundImageUrl, bgImg)
        }

        // 设置用户协议文本链接
        setupUserAgreementText()

        // 设置默认复选框状态
        updateCheckboxState()
    }

    // Each handler works out attribution when it is clicked, not when it is set up. This means
    // extras that the subscribe path writes into the Activity Intent are seen by later clicks.
    private fun setupClickListeners() {
        // 关闭按钮
        ClickUtils.setOnClickListener(ivClose) {
            // 从 Activity 的 Intent 中获取归因信息
            val activity = context as? android.app.Activity
            // Unlike onCreate, this path does not read trigger_type, because trackPayClick is
            // given no page type.
            val actualTemplateId = templateId ?: run {
                activity?.intent?.getStringExtra("template_id") ?: ""
            }
            val actualCollectId = collectId ?: run {
                activity?.intent?.getStringExtra("collect_id") ?: ""
            }
            val actualPayGoodsId = payGoodsId ?: run {
                activity?.intent?.getStringExtra("goods_id") ?: ""
            }
            
            UmengEventTracker.trackPayClick(
                context,
                "pay_page_close",
                moduleId = actualTemplateId.takeIf { it.isNotEmpty() },
                collectId = actualCollectId.takeIf { it.isNotEmpty() },
                payGoodsId = actualPayGoodsId.takeIf { it.isNotEmpty() }
            )
            // The caller's callback runs before the dialog is dismissed, so it still sees this
            // dialog showing.
            onCloseClick()
            dismiss()
        }

        // 复选框点击 - 勾选用户协议
        ClickUtils.setOnClickListener(ivCheckbox) {
            // Only toggles the flag and the icon; no tracking event is sent.
            isCheckboxChecked = !isCheckboxChecked
            updateCheckboxState()
        }

        // 订阅按钮
        ClickUtils.setOnClickListener(btnSubscribe) {
            // The checkbox decides the route: ticked means subscribe now, unticked means show the
            // consent dialog first.
            if (isCheckboxChecked) {
                // 已勾选，直接执行订阅
                // 从 Activity 的 Intent 中获取归因信息
                val activity = context as? android.app.Activity
                val actualTemplateId = templateId ?: run {
                    activity?.intent?.getStringExtra("template_id") ?: ""
                }
                val actualCollectId = collectId ?: run {
                    activity?.intent?.getStringExtra("collect_id") ?: ""
                }
                val actualPayGoodsId = payGoodsId ?: run {
                    activity?.intent?.getStringExtra("goods_id") ?: ""
                }
                
                UmengEventTracker.trackPayClick(
                    context,
                    "pay_page_pay",
                    moduleId = actualTemplateId.takeIf { it.isNotEmpty() },
                    collectId = actualCollectId.takeIf { it.isNotEmpty() },
                    payGoodsId = actualPayGoodsId.takeIf { it.isNotEmpty() }
                )
                
                // This dialog is not dismissed here, so onSubscribeClick is responsible for
                // closing it if needed.
                onSubscribeClick()
            } else {
                // 未勾选，弹出协议弹窗
                // 从 Activity 的 Intent 中获取归因信息
                val activity = context as? android.app.Activity
                val actualTemplateId = templateId ?: run {
                    activity?.intent?.getStringExtra("template_id") ?: ""
                }
                val actualCollectId = collectId ?: run {
                    activity?.intent?.getStringExtra("collect_id") ?: ""
                }
                val actualPayGoodsId = payGoodsId ?: run {
                    activity?.intent?.getStringExtra("goods_id") ?: ""
                }
                val actualTriggerType = triggerType ?: run {
                    activity?.intent?.getStringExtra("trigger_type") ?: ""
                }

                // 保存归因信息到 Activity 的 Intent，以便后续处理
                activity?.let {
                    // Only non-empty values are written, so existing Intent extras are never
                    // overwritten with blanks. These puts change the Activity's current Intent in
                    // place.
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
                
                // A new consent dialog is built on every unticked tap.
                val dialog = CommonPopupDialog(
                    context,
                    CommonPopupDialog.DialogType.SUBSCRIPTION
                )

                // 设置按钮文字
                val buttonText = btnSubscribe.text?.toString() ?: "订阅"
                // Copies the label currently shown on btnSubscribe, which setSubscribeButtonText
                // may have changed, so both buttons read the same.
                dialog.setMainActionText(buttonText)

                // 设置点击监听器
                dialog.setOnDialogClickListener(object :
                    CommonPopupDialog.OnDialogClickListener {
                    // Consent counts as subscribing: the same "pay_page_pay" event is sent, using
                    // the attribution captured when the subscribe button was tapped.
                    override fun onMainActionClick() {
                        // 同意协议后直接执行订阅逻辑
                        UmengEventTracker.trackPayClick(
                            context,
                            "pay_page_pay",
                            moduleId = actualTemplateId.takeIf { it.isNotEmpty() },
                            collectId = actualCollectId.takeIf { it.isNotEmpty() },
                            payGoodsId = actualPayGoodsId.takeIf { it.isNotEmpty() }
                        )
                        
                        // Ticks the checkbox so that later subscribe taps skip the consent dialog.
                        // Only the consent dialog is dismissed; this one stays open.
                        isCheckboxChecked = true
                        updateCheckboxState()
                        onSubscribeClick()
                        dialog.dismiss()
                    }

                    // A failure to start the Activity is swallowed without a toast, leaving the
                    // consent dialog on screen.
                    override fun onUserTermsClick() {
                        // 跳转到用户协议页面（使用原生 Activity）
                        try {
                            val intent = Intent(context, MFCUserAgreementActivity::class.java)
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // 跳转失败，弹窗保持
                        }
                    }

                    override fun onSubscriptionTermsClick() {
                        // 跳转到订阅条款页面（使用原生 Activity）
                        try {
                            val intent = Intent(context, MFCPrivacyPolicyActivity::class.java)
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // 跳转失败，弹窗保持
                        }
                    }

                    override fun onMembershipServiceTermsClick() {
                        // 跳转到会员服务条款页面（使用原生 Activity）
                        try {
                            val intent = Intent(
                                context,
                                MFCMembershipServiceAgreementActivity::class.java
                            )
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // 跳转失败，弹窗保持
                        }
                    }

                    // Closing consent changes nothing here; the checkbox stays unticked.
                    override fun onCloseClick() {
                    }
                })

                dialog.show()
            }
        }

        // 隐私政策
        ClickUtils.setOnClickListener(tvPrivacyPolicy) {
            // Opens MFCPrivacyPolicyActivity directly; the onPrivacyPolicyClick constructor
            // callback is not called on this path.
            try {
                val intent = Intent(context, MFCPrivacyPolicyActivity::class.java)
                context.startActivity(intent)
            } catch (e: Exception) {
                // 跳转失败，显示提示
                Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
            }
        }

        // 恢复购买
        ClickUtils.setOnClickListener(tvRestorePurchase) {
            // 从 Activity 的 Intent 中获取归因信息
            val activity = context as? android.app.Activity
            // Restore uses the same attribution fallback as close and subscribe, but with the
            // "pay_page_restore" event.
            val actualTemplateId = templateId ?: run {
                activity?.intent?.getStringExtra("template_id") ?: ""
            }
            val actualCollectId = collectId ?: run {
                activity?.intent?.getStringExtra("collect_id") ?: ""
            }
            val actualPayGoodsId = payGoodsId ?: run {
                activity?.intent?.getStringExtra("goods_id") ?: ""
            }
            
            UmengEventTracker.trackPayClick(
                context,
                "pay_page_restore",
                moduleId = actualTemplateId.takeIf { it.isNotEmpty() },
                collectId = actualCollectId.takeIf { it.isNotEmpty() },
                payGoodsId = actualPayGoodsId.takeIf { it.isNotEmpty() }
            )
            // The dialog stays open after restore; the callback decides what follows.
            onRestorePurchaseClick()
        }
    }

    /**
     * 设置价格描述
     */
    fun setPriceDescription(description: String) {
        // Requires onCreate to have run; it overwrites the text set from priceDescription.
        tvPriceDescription.text = description
    }

    /**
     * 设置订阅按钮文字
     */
    fun setSubscribeButtonText(text: String) {
        btnSubscribe.text = text
    }

    /**
     * 设置关闭按钮位置、透明度和延时
     * @param closeType 关闭按钮位置类型 (1-左侧, 2-右侧, 其他-左侧)
     * @param closeDiaphaneity 透明度
     * @param closeTime 延时秒数
     */
    fun setCloseButtonPosition(closeType: Long, closeDiaphaneity: Long = 70, closeTime: Long = 0) {
        // 记录传入的参数
        LogUtils.d(
            "MembershipPopupDialog",
            "设置关闭按钮位置、透明度和延时，closeType: $closeType, closeDiaphaneity: $closeDiaphaneity, closeTime: $closeTime"
        )

        // 设置透明度
        ivClose.alpha = closeDiaphaneity / 100f
        
        // 先隐藏关闭按钮
        ivClose.visibility = View.GONE

        // 设置位置（保持原有的顶部间距）
        val layoutParams = ivClose.layoutParams as FrameLayout.LayoutParams
        // Only 2 puts the button at the top end; 1 and any other value put it at the top start.
        // Opacity above is closeDiaphaneity / 100f, so the default 70 gives 0.7f, and values above
        // 100 go past full alpha.
        if (closeType == 1L) {
            // 设置到左侧
            layoutParams.gravity = Gravity.START or Gravity.TOP
            // LayoutParams margins are in pixels, so 24 is raw pixels and does not scale with
            // screen density.
            layoutParams.leftMargin = 24
            layoutParams.rightMargin = 0
            ivClose.layoutParams = layoutParams
            LogUtils.d(
                "MembershipPopupDialog",
                "关闭按钮位置：左侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒"
            )
        } else if (closeType == 2L) {
            // 设置到右侧
            layoutParams.gravity = Gravity.END or Gravity.TOP
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = 24
            ivClose.layoutParams = layoutParams
            LogUtils.d(
                "MembershipPopupDialog",
                "关闭按钮位置：右侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒"
            )
        } else {
            // 默认左侧
            layoutParams.gravity = Gravity.START or Gravity.TOP
            layoutParams.leftMargin = 24
            layoutParams.rightMargin = 0
            ivClose.layoutParams = layoutParams
            LogUtils.d(
                "MembershipPopupDialog",
                "关闭按钮位置：默认左侧，透明度：${closeDiaphaneity}%，延时：${closeTime}秒"
            )
        }

        // 处理延时显示
        if (closeTime > 0) {
            // Example: closeTime 3 keeps the button GONE for 3 × 1000 = 3000 ms. Zero or a
            // negative value shows it at once through the else branch.
            LogUtils.d("MembershipPopupDialog", "延时${closeTime}秒后显示关闭按钮")
            // The posted runnable shows the button even if the dialog has been dismissed by then;
            // each call posts another runnable.
            ivClose.postDelayed({
                ivClose.visibility = View.VISIBLE
                LogUtils.d("MembershipPopupDialog", "延时结束，显示关闭按钮")
            }, closeTime * 1000L)
        } else {
            // 无延时，立即显示
            ivClose.visibility = View.VISIBLE
            LogUtils.d("MembershipPopupDialog", "无延时，立即显示关闭按钮")
        }
    }

    /**
     * 设置背景图片URL
     */
    fun setBackgroundImage(imageUrl: String) {
        // Unlike the constructor path, this can run after the dialog is shown, reloading bgImg
        // with a new URL. An empty URL is ignored.
        if (imageUrl.isNotEmpty()) {
            GlideUtil.load(context, imageUrl, bgImg)
        }
    }

    /**
     * 设置用户协议文本链接
     */
    private fun setupUserAgreementText() {
        // The span ranges below depend on this exact string. Each span covers a name together with
        // its surrounding single quotes, so editing the wording means updating the lengths.
        val text = "我已阅读并同意'用户协议''隐私政策''会员服务协议'"
        val spannableText = SpannableString(text)

        // 设置"用户协议"为可点击链接
        val userAgreementStart = text.indexOf("'用户协议'")
        // "'用户协议'" is 1 + 4 + 1 = 6 characters, so the range from userAgreementStart to
        // userAgreementStart + 6 covers both quotes. "'隐私政策'" below is also 6.
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onUserAgreementClick()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // After the default link styling, the text color is replaced with this fixed
                    // link color and the underline is removed.
                    ds.color = Color.parseColor("#007AFF")
                    ds.isUnderlineText = false
                }
            },
            userAgreementStart,
            userAgreementStart + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置"隐私政策"为可点击链接
        val privacyPolicyStart = text.indexOf("'隐私政策'")
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onPrivacyPolicyClickDirect()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#007AFF")
                    ds.isUnderlineText = false
                }
            },
            privacyPolicyStart,
            privacyPolicyStart + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置"会员服务协议"为可点击链接
        val membershipServiceStart = text.indexOf("'会员服务协议'")
        // "'会员服务协议'" is 1 + 6 + 1 = 8 characters, hence + 8.
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onMembershipServiceAgreementClick()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#007AFF")
                    ds.isUnderlineText = false
                }
            },
            membershipServiceStart,
            membershipServiceStart + 8,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        tvUserAgreement.text = spannableText
        // Without LinkMovementMethod, the ClickableSpans would draw but never receive taps.
        tvUserAgreement.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 点击用户协议
     */
    private fun onUserAgreementClick() {
        // On failure this shows a short toast, unlike the consent dialog's handlers, which fail
        // silently.
        try {
            val intent = Intent(context, MFCUserAgreementActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 跳转失败，显示提示
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 直接点击隐私政策（不通过onPrivacyPolicyClick回调）
     */
    private fun onPrivacyPolicyClickDirect() {
        try {
            val intent = Intent(context, MFCPrivacyPolicyActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 跳转失败，显示提示
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 点击会员服务协议
     */
    private fun onMembershipServiceAgreementClick() {
        try {
            val intent = Intent(context, MFCMembershipServiceAgreementActivity::class.java)
            context.startActivity(intent)
        } catch (e: Exception) {
            // 跳转失败，显示提示
            Toast.makeText(context, "跳转失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 更新复选框状态
     */
    private fun updateCheckboxState() {
        // The checkbox icon is the only visible record of isCheckboxChecked; each toggle must be
        // followed by this call.
        if (isCheckboxChecked) {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_sel)
        } else {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_nor)
        }
    }

    /**
     * 安全的关闭方法
     */
    fun safeDismiss() {
        // Checks isShowing so that repeated calls are harmless. Any exception from dismiss is
        // logged as a warning instead of being thrown.
        try {
            if (isShowing) {
                dismiss()
            }
        } catch (e: Exception) {
            // 记录关闭时的异常
            android.util.Log.w("MembershipPopupDialog", "关闭弹窗时出现异常: ${e.message}")
        }
    }

    // Builds the dialog, shows it, and returns it, so the setters can be used at once because
    // onCreate has already run.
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
            // show() triggers onCreate, so the pay-page tracking event is sent here.
            dialog.show()
            return dialog
        }
    }
}
