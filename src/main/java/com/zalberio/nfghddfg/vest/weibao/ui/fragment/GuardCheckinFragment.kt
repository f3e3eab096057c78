/*
 * A paid-unlock screen. It loads the first goods of the "vip" entry from the pay-pop list, shows
 * its price and gift text, and lets the user pick Alipay (1) or WeChat (2). On a pay tap it
 * creates an order through PublicRepository and passes the returned order string to
 * SecurePaymentManager. A full-screen overlay mask is shown once an order exists, and again after
 * a failed or cancelled payment or a failed order. Tapping the mask repeats the payment with the
 * cached goods and last method. After success, checkWasVipAndHandleMask refreshes user info to
 * decide whether to hide the mask and move the host to the H5 fragment. The callbacks share
 * currentGoods, selectedPaymentMethod, isMaskVisible and isLoadingGoods, and initView must run
 * first because it wires the listeners and starts the goods load.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.databinding.FragmentGuardCheckinBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class GuardCheckinFragment : BaseFragment<FragmentGuardCheckinBinding>() {
    /**
     * Set only when loadPayButtonText finds a non-empty vip goods list, and reset to null when
     * none is found or the request fails. Both the pay button and the mask need it non-null before
     * an order can be created.
     */
    private var currentGoods: PayPopGoodsVO? = null
    /**
     * Read at tap time rather than bound to the views. startPayment maps 2 to payType 0 and any
     * other value to payType 1.
     */
    private var selectedPaymentMethod = 1 // 1:支付宝 2:微信
    /**
     * Kept in step with the overlay's visibility only through showMask and hideMask.
     * onHiddenChanged reads it to decide whether a hide is needed.
     */
    private var isMaskVisible = false
    /**
     * Prevents overlapping getPayPopList requests. The tap handlers also read it to choose between
     * starting a reload and only showing a wait toast.
     */
    private var isLoadingGoods = false
    private var maskClickListener: OnMaskClickListener? = null
    
    /**
     * attachToRoot is false because the fragment machinery attaches the returned root itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentGuardCheckinBinding {
        return FragmentGuardCheckinBinding.inflate(inflater, container, false)
    }

    /**
     * If binding is null, no listener is set and no goods are requested, so every button on the
     * screen stays inert. The overlay starts hidden regardless of its layout default.
     */
    override fun initView() {
        if (binding == null) {
            LogUtils.e("GuardCheckinFragment", "binding为null，无法设置点击事件")
            return
        }
        setupClickListeners()
        loadPayButtonText()
        hideMask() // 初始时隐藏遮罩层
    }
    
    /**
     * This runs on every resume, including a return from the Alipay or WeChat app, so the wasvip
     * check happens even if no payment callback arrives.
     */
    override fun onResume() {
        super.onResume()
        // 页面返回时，检查wasvip状态并处理遮罩
        checkWasVipAndHandleMask()
    }
    
    /**
     * Both branches do the same thing: any hide or show transition clears a visible overlay. Only
     * a later payment result can bring it back.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Fragment被隐藏时，自动隐藏遮罩层（防止遮罩层残留）
            if (isMaskVisible) {
                LogUtils.d("GuardCheckinFragment", "Fragment被隐藏，自动隐藏遮罩层")
                hideMask()
            }
        } else {
            // Fragment显示时，确保遮罩层是隐藏的
            if (isMaskVisible) {
                LogUtils.d("GuardCheckinFragment", "Fragment显示，隐藏遮罩层")
                hideMask()
            }
        }
    }
    
    /**
     * 检查wasvip状态，如果wasvip=1，隐藏遮罩并切换到H5 Fragment
     * 如果wasvip=null，延迟重试最多3次
     * 其他情况隐藏遮罩
     */
    fun checkWasVipAndHandleMask(delayMs: Long = 0, retryCount: Int = 0) {
        // Each call makes a fresh refreshUserInfo request. Only the wasvip value of the result
        // decides what happens to the mask.
        val userInfoManager = UserInfoManager.getInstance()
        
        // Wrapped in a lambda so the same request can either run at once or be posted to the main
        // looper after delayMs.
        val checkAction = {
            userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                    // wasvip 1 hides the mask and asks a GuardCheckinActivity host to show H5.
                    // null with retryCount below 3 schedules another check. Anything else hides
                    // the mask. Example: retries run with retryCount 0, 1 and 2, and at 3 a
                    // still-null value falls to the hide branch, so at most four requests are
                    // made.
                    val wasvip = userInfo.wasvip
                    LogUtils.d("GuardCheckinFragment", "检查wasvip状态: wasvip=$wasvip (重试次数=$retryCount)")
                    
                    if (wasvip == 1) {
                        // wasvip=1，隐藏遮罩并切换到H5 Fragment
                        LogUtils.d("GuardCheckinFragment", "wasvip=1，隐藏遮罩并切换到H5 Fragment")
                        // The callback thread is not assumed, so UI work is posted to the UI
                        // thread. If the fragment has no activity by then, nothing is done at all.
                        activity?.runOnUiThread {
                            hideMask()
                            // 通过Activity的接口切换到H5 Fragment
                            (activity as? com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity)?.let { guardActivity ->
                                guardActivity.switchToH5FragmentWithoutMask()
                                // When the host is a MainActivity, or any other type, the mask is
                                // still hidden but no fragment switch happens.
                                LogUtils.d("GuardCheckinFragment", "已切换到H5 Fragment（onResume检查）")
                            } ?: run {
                                // 如果Activity不是GuardCheckinActivity，可能是MainActivity
                                if (activity is com.zalberio.nfghddfg.vest.weibao.base.MainActivity) {
                                    LogUtils.d("GuardCheckinFragment", "在MainActivity中，但切换方法未实现")
                                }
                            }
                        }
                    } else if (retryCount < 3 && wasvip == null) {
                        // wasvip=null，延迟1秒重试（最多3次）
                        LogUtils.d("GuardCheckinFragment", "wasvip=null，延迟1秒后重试 (剩余重试次数=${3 - retryCount})")
                        // The retry is posted through a main-looper Handler with a fixed 1000 ms
                        // delay. It is skipped entirely if activity is null when the response
                        // arrives.
                        activity?.runOnUiThread {
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                // Passes delay 0 so the next attempt fires as soon as the post
                                // runs, carrying the incremented count.
                                checkWasVipAndHandleMask(0, retryCount + 1)
                            }, 1000)
                        }
                    } else {
                        // wasvip为其他值或重试3次后仍为null，隐藏遮罩
                        LogUtils.d("GuardCheckinFragment", "wasvip=$wasvip，支付成功，隐藏遮罩")
                        activity?.runOnUiThread {
                            hideMask()
                        }
                    }
                }
                
                // A failed refresh is not retried. The mask is simply hidden.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("GuardCheckinFragment", "检查wasvip失败: code=$code, errorMsg=$errorMsg")
                    // 出错时，隐藏遮罩
                    activity?.runOnUiThread {
                        hideMask()
                    }
                }
            })
        }
        
        // The delayed path depends on activity being non-null when this method runs, otherwise the
        // check is silently dropped. The immediate path calls refreshUserInfo on the caller's
        // thread.
        if (delayMs > 0) {
            // 延迟执行
            activity?.runOnUiThread {
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(checkAction, delayMs)
            }
        } else {
            // 立即执行
            checkAction()
        }
    }

    /**
     * Each view is wired only if the binding and that view are present, otherwise the missing view
     * is logged. Listeners capture the fragment, so the state they read is whatever it holds at
     * tap time.
     */
    private fun setupClickListeners() {
        // 关闭按钮 - 切换到H5 Fragment
        binding?.btnClose?.let { btnClose ->
            // 确保按钮可点击
            btnClose.isClickable = true
            btnClose.isFocusable = true
            // 关闭按钮点击事件：切换到H5 Fragment
            btnClose.setOnClickListener {
                // Closing never finishes the activity here. A GuardCheckinActivity host swaps in
                // the H5 fragment with its mask, and other hosts only log.
                LogUtils.d("GuardCheckinFragment", "点击关闭按钮，切换到H5 Fragment并显示遮罩")
                // 获取Activity并切换到H5 Fragment（显示遮罩）
                val activity = activity
                (activity as? com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity)?.let { guardActivity ->
                    // 切换到H5 Fragment并显示遮罩
                    guardActivity.switchToH5FragmentWithMask()
                } ?: run {
                    // 如果Activity不是GuardCheckinActivity，可能是MainActivity，只记录日志
                    if (activity is com.zalberio.nfghddfg.vest.weibao.base.MainActivity) {
                        LogUtils.d("GuardCheckinFragment", "在MainActivity中，但切换方法未实现")
                    } else {
                        LogUtils.e("GuardCheckinFragment", "Activity为null或不是GuardCheckinActivity/MainActivity，无法切换到H5 Fragment")
                    }
                }
            }
            LogUtils.d("GuardCheckinFragment", "关闭按钮点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "btnClose为null")
        }

        // 回首页按钮 - 点击后关闭当前Activity
        binding?.btnHome?.let { btnHome ->
            btnHome.isClickable = true
            btnHome.isFocusable = true
            // Finishes the whole host activity, whatever its type, rather than popping this
            // fragment.
            btnHome.setOnClickListener {
                LogUtils.d("GuardCheckinFragment", "点击回首页按钮，关闭当前Activity")
                activity?.let { activity ->
                    // 关闭当前Activity
                    activity.finish()
                    LogUtils.d("GuardCheckinFragment", "已关闭GuardCheckinActivity，返回到MainActivity")
                } ?: run {
                    LogUtils.e("GuardCheckinFragment", "Activity为null，无法关闭")
                }
            }
            LogUtils.d("GuardCheckinFragment", "回首页按钮点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "btnHome为null")
        }

        // 支付按钮 - 直接调用支付
        binding?.btnPay?.let { btnPay ->
            btnPay.isClickable = true
            btnPay.isFocusable = true
            // Payment uses the cached goods. Without them, a load is started and a single delayed
            // attempt follows.
            btnPay.setOnClickListener {
                LogUtils.d("GuardCheckinFragment", "点击支付按钮，直接调用支付")
                // The activity serves as the Context and is later cast back to Activity in
                // startPayment, which needs it for the install checks and the SDK call.
                val context = activity
                if (context == null) {
                    LogUtils.e("GuardCheckinFragment", "无法支付：context为null")
                    ToastUtil.show(requireContext(), "页面异常，请重试")
                    return@setOnClickListener
                }
                
                // With no goods and no load in flight, a load starts and the payment is tried once
                // after 500 ms with whatever currentGoods holds then. If a load is already
                // running, only a toast is shown and the user must tap again.
                val goods = currentGoods
                if (goods == null) {
                    LogUtils.w("GuardCheckinFragment", "商品信息为空，重新加载")
                    if (!isLoadingGoods) {
                        ToastUtil.show(context, "正在加载支付信息...")
                        loadPayButtonText()
                        // The 500 ms wait is not tied to the request finishing. A response slower
                        // than that leads to the failure toast, even though the goods are cached
                        // later for the next tap.
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            currentGoods?.let { g ->
                                startPayment(context, g, selectedPaymentMethod)
                            } ?: run {
                                ToastUtil.show(context, "支付信息加载失败，请重试")
                                LogUtils.e("GuardCheckinFragment", "延迟后商品信息仍为空")
                            }
                        }, 500)
                    } else {
                        ToastUtil.show(context, "支付信息加载中，请稍候...")
                    }
                    return@setOnClickListener
                }
                
                // 直接调用支付
                startPayment(context, goods, selectedPaymentMethod)
            }
            LogUtils.d("GuardCheckinFragment", "支付按钮点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "btnPay为null")
        }

        // 支付宝选择点击事件（layoutAlipay整个布局可点击）
        binding?.layoutAlipay?.let { layoutAlipay ->
            layoutAlipay.isClickable = true
            layoutAlipay.isFocusable = true
            // Clicks on the whole row, not just the radio image, change the selection.
            layoutAlipay.setOnClickListener {
                LogUtils.d("GuardCheckinFragment", "点击支付宝选择")
                selectPaymentMethod(1)
            }
            LogUtils.d("GuardCheckinFragment", "支付宝选择点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "layoutAlipay为null")
        }

        // 微信选择点击事件（layoutWechat整个布局可点击）
        binding?.layoutWechat?.let { layoutWechat ->
            layoutWechat.isClickable = true
            layoutWechat.isFocusable = true
            layoutWechat.setOnClickListener {
                LogUtils.d("GuardCheckinFragment", "点击微信选择")
                selectPaymentMethod(2)
            }
            LogUtils.d("GuardCheckinFragment", "微信选择点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "layoutWechat为null")
        }

        // 遮罩层点击事件 - 直接拉起上一次的支付
        binding?.overlayMask?.let { overlayMask ->
            overlayMask.isClickable = true
            overlayMask.isFocusable = true
            // Same flow as the pay button, so tapping the overlay shown after an order, failure or
            // cancel starts a new order with the last selected method.
            overlayMask.setOnClickListener {
                LogUtils.d("GuardCheckinFragment", "遮罩层被点击，直接拉起上一次的支付")
                val context = activity
                if (context == null) {
                    LogUtils.e("GuardCheckinFragment", "无法支付：context为null")
                    ToastUtil.show(requireContext(), "页面异常，请重试")
                    return@setOnClickListener
                }
                
                val goods = currentGoods
                if (goods == null) {
                    LogUtils.w("GuardCheckinFragment", "商品信息为空，重新加载")
                    if (!isLoadingGoods) {
                        ToastUtil.show(context, "正在加载支付信息...")
                        loadPayButtonText()
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            currentGoods?.let { g ->
                                startPayment(context, g, selectedPaymentMethod)
                            } ?: run {
                                ToastUtil.show(context, "支付信息加载失败，请重试")
                                LogUtils.e("GuardCheckinFragment", "延迟后商品信息仍为空")
                            }
                        }, 500)
                    } else {
                        ToastUtil.show(context, "支付信息加载中，请稍候...")
                    }
                    return@setOnClickListener
                }
                
                // 直接拉起上一次的支付（根据用户之前选择的支付方式）
                startPayment(context, goods, selectedPaymentMethod)
            }
            LogUtils.d("GuardCheckinFragment", "遮罩层点击事件已设置")
        } ?: run {
            LogUtils.e("GuardCheckinFragment", "overlayMask为null")
        }
    }
    
    /**
     * 显示遮罩层
     */
    fun showMask() {
        // The flag is set even when the binding is null, so it can report visible while no view
        // changed.
        binding?.overlayMask?.visibility = View.VISIBLE
        isMaskVisible = true
        LogUtils.d("GuardCheckinFragment", "显示遮罩层")
    }
    
    /**
     * 隐藏遮罩层
     */
    fun hideMask() {
        // Mirrors showMask. It is safe to call repeatedly, since it only sets GONE and false.
        binding?.overlayMask?.visibility = View.GONE
        isMaskVisible = false
        LogUtils.d("GuardCheckinFragment", "隐藏遮罩层")
    }
    
    /**
     * 支付成功回调处理
     * 支付成功后调用，立即检查wasvip并处理遮罩
     */
    fun onPaymentSuccess() {
        // Called by startPayment only when the host is neither GuardCheckinActivity nor
        // MainActivity. Those hosts get their own onPaymentSuccess instead.
        LogUtils.d("GuardCheckinFragment", "支付成功，检查wasvip并替换为H5 Fragment")
        // 立即调用接口获取最新的wasvip等参数
        checkWasVipAndHandleMask()
    }
    
    /**
     * 获取遮罩层是否可见
     */
    fun isMaskVisible(): Boolean {
        // Returns the tracked flag rather than reading the view's visibility.
        return isMaskVisible
    }

    private fun selectPaymentMethod(method: Int) {
        // Only the two radio images change here. The stored value is what later payments read.
        selectedPaymentMethod = method
        
        // 更新单选按钮
        if (method == 1) {
            // 支付宝
            binding?.radioAlipay?.setImageResource(com.zalberio.nfghddfg.R.mipmap.guard_sel)
            binding?.radioWechat?.setImageResource(com.zalberio.nfghddfg.R.mipmap.guard_nor)
            LogUtils.d("GuardCheckinFragment", "选择支付宝")
        } else {
            // 微信
            binding?.radioAlipay?.setImageResource(com.zalberio.nfghddfg.R.mipmap.guard_nor)
            binding?.radioWechat?.setImageResource(com.zalberio.nfghddfg.R.mipmap.guard_sel)
            LogUtils.d("GuardCheckinFragment", "选择微信")
        }
    }

    /**
     * 启动支付流程
     */
    private fun startPayment(context: android.content.Context, goods: PayPopGoodsVO, paymentMethod: Int) {
        // When called from the tap handlers the context is the activity, so this cast succeeds on
        // those paths.
        val activity = context as? android.app.Activity
        if (activity == null) {
            LogUtils.e("GuardCheckinFragment", "Context不是Activity，无法启动支付")
            return
        }
        
        // 检查支付应用是否安装
        if (paymentMethod == 1) {
            // 支付宝
            if (!AlipayUtil.isAlipayInstalled(activity)) {
                // Install checks run before the loading dialog and the order request, so a missing
                // app costs no server call and leaves the mask unchanged.
                ToastUtil.show(activity, "请先安装支付宝客户端")
                return
            }
        } else if (paymentMethod == 2) {
            // 微信
            if (!WechatPayUtil.isWXAppInstalled(activity)) {
                ToastUtil.show(activity, "请先安装微信客户端")
                return
            }
        }
        
        // 显示loading
        LoadingDialogUtils.showWithoutText(activity)
        
        // 获取支付方式
        val payType = if (paymentMethod == 2) 0 else 1 // 0:微信支付, 1:支付宝支付
        
        // 调用createOrder接口
        val repository = PublicRepository()
        // The order request carries payType, the goods id and a fixed 0. Example: Alipay selected
        // (1) gives payType 1 and the ALIPAY enum, and WeChat (2) gives payType 0 and the WECHAT
        // enum.
        repository.createOrder(
            payType,
            goods.id,
            0,
            object : BaseRepository.OnResponseListener<String> {
                // The mask is shown before the payment app opens, so the overlay is what the user
                // sees on returning, and any later tap on it retries.
                override fun onSuccess(orderData: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d("GuardCheckinFragment", "订单创建成功，开始支付")
                    
                    // 显示遮罩层
                    showMask()
                    
                    // 调用支付
                    val paymentMethodEnum = when (paymentMethod) {
                        1 -> SecurePaymentManager.PaymentMethod.ALIPAY
                        2 -> SecurePaymentManager.PaymentMethod.WECHAT
                        else -> SecurePaymentManager.PaymentMethod.ALIPAY
                    }
                    
                    // The order string from createOrder is passed unchanged as the payment payload
                    // for the chosen method.
                    SecurePaymentManager.pay(
                        activity,
                        paymentMethodEnum,
                        orderData,
                        object : SecurePaymentManager.PaymentResultCallback {
                            // Success is routed to the host's onPaymentSuccess first. The mask
                            // stays visible until some wasvip check hides it.
                            override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("GuardCheckinFragment", "支付成功: $orderId")
                                activity.runOnUiThread {
                                    ToastUtil.show(activity, "支付成功！")
                                    // 调用Activity的onPaymentSuccess方法，通知Activity支付成功
                                    (activity as? com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity)?.let { guardActivity ->
                                        LogUtils.d("GuardCheckinFragment", "调用GuardCheckinActivity.onPaymentSuccess()")
                                        guardActivity.onPaymentSuccess()
                                    } ?: (activity as? com.zalberio.nfghddfg.vest.weibao.base.MainActivity)?.let { mainActivity ->
                                        LogUtils.d("GuardCheckinFragment", "调用MainActivity.onPaymentSuccess()")
                                        mainActivity.onPaymentSuccess()
                                    } ?: run {
                                        // 如果Activity不是已知类型，使用Fragment自己的处理方法
                                        LogUtils.e("GuardCheckinFragment", "Activity为null，使用Fragment自己的onPaymentSuccess")
                                        onPaymentSuccess()
                                    }
                                }
                            }

                            // After a failure the overlay is shown again so that tapping it
                            // retries with the same goods and method.
                            override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.e("GuardCheckinFragment", "支付失败: $errorCode - $errorMessage")
                                activity.runOnUiThread {
                                    LoadingDialogUtils.dismiss()
                                    ToastUtil.show(activity, "支付失败: $errorMessage")
                                    // 支付失败，恢复显示遮罩
                                    showMask()
                                }
                            }

                            // Cancel is handled like failure: loading dismissed, toast, and the
                            // overlay re-shown for a retry.
                            override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("GuardCheckinFragment", "支付取消")
                                activity.runOnUiThread {
                                    LoadingDialogUtils.dismiss()
                                    ToastUtil.show(activity, "支付已取消")
                                    // 支付取消，恢复显示遮罩
                                    showMask()
                                }
                            }
                        }
                    )
                }

                // Loading is dismissed on the callback thread before the toast and mask are posted
                // to the UI thread.
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("GuardCheckinFragment", "创建订单失败: code=$code, errorMsg=$errorMsg")
                    activity.runOnUiThread {
                        ToastUtil.show(activity, "创建订单失败，请重试")
                        // 创建订单失败，恢复显示遮罩
                        showMask()
                    }
                }
            }
        )
    }

    /**
     * 加载支付按钮文本配置
     */
    private fun loadPayButtonText() {
        // Duplicate calls while a request is pending return at once, and the pending response
        // updates currentGoods for every waiting tap.
        if (isLoadingGoods) {
            LogUtils.d("GuardCheckinFragment", "正在加载商品信息，跳过重复请求")
            return
        }
        
        // Set before the request and cleared first in both callbacks, so a finished request always
        // allows the next load.
        isLoadingGoods = true
        val repository = PublicRepository()
        repository.getPayPopList(
            object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
                override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                    isLoadingGoods = false
                    // 找到vip配置（VIP会员），取第一个商品
                    val vipConfig = data.list?.find { it.type == "vip" }
                    if (vipConfig != null && vipConfig.list != null) {
                        vipConfig.list?.let { goodsList ->
                            if (goodsList.isNotEmpty()) {
                                // Example: price 30.0 equals its Int value, so the title reads
                                // with no decimals, while 29.9 differs and is formatted to two
                                // places as 29.90. A day count above 0 is appended to the gift
                                // line.
                                val goods = goodsList[0]
                                
                                // 保存商品信息，用于后续支付
                                currentGoods = goods
                                
                                // 格式化价格：如果价格是整数，不显示小数点；如果是小数，保留两位
                                val mainText = if (goods.price == goods.price.toInt().toDouble()) {
                                    "${String.format("%.0f", goods.price)}元永久使用"
                                } else {
                                    "${String.format("%.2f", goods.price)}元永久使用"
                                }
                                
                                // 构建赠送文本
                                val giftText = if (goods.day > 0) {
                                    "现在解锁赠送视频换脸会员${goods.day}天"
                                } else {
                                    "现在解锁赠送视频换脸会员"
                                }
                                
                                // 使用SpannableString设置部分文本颜色
                                val spannableGift = SpannableString(giftText)
                                
                                // 找到"赠送视频换脸会员"的位置并设置颜色
                                val startIndex = giftText.indexOf("现在解锁", 0)
                                // Both gift variants begin with the same four-character prefix, so
                                // the highlighted phrase starts at index 4 and its span covers
                                // that phrase's length. The index check only guards the span call.
                                val endIndex = giftText.indexOf("赠送视频换脸会员", 0)
                                if (endIndex >= 0) {
                                    spannableGift.setSpan(
                                        ForegroundColorSpan(Color.parseColor("#10303C")),
                                        endIndex,
                                        endIndex + "赠送视频换脸会员".length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                                
                                // 在主线程更新UI
                                activity?.runOnUiThread {
                                    // The texts are applied only if an activity exists at that
                                    // moment. currentGoods is cached either way, so payment still
                                    // works.
                                    binding?.tvPayPrice?.text = mainText
                                    binding?.tvPayGift?.text = spannableGift
                                    LogUtils.d("GuardCheckinFragment", "支付按钮文本已更新: 主标题=$mainText, 副标题=$giftText")
                                }
                                // Returns early so the fallback below does not clear the goods
                                // just cached.
                                return
                            }
                        }
                    }
                    // 如果没有找到配置，使用默认文本
                    LogUtils.w("GuardCheckinFragment", "未找到VIP商品配置，使用默认文本")
                    // The price views are left unchanged, so they keep whatever text they had
                    // before, and the next pay tap triggers a reload.
                    currentGoods = null
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    // Clearing the flag lets a later tap retry the request.
                    isLoadingGoods = false
                    LogUtils.e("GuardCheckinFragment", "获取支付按钮配置失败: code=$code, errorMsg=$errorMsg")
                    // 失败时使用默认文本
                    currentGoods = null
                }
            }
        )
    }
    
    /**
     * 设置遮罩层点击监听器
     */
    fun setOnMaskClickListener(listener: OnMaskClickListener) {
        // Replaces any earlier listener, since only one is held.
        maskClickListener = listener
    }
    
    /**
     * A single-method callback type meant to report taps on the overlay mask.
     */
    interface OnMaskClickListener {
        fun onMaskClicked()
    }

    /**
     * Adds nothing beyond the base class behaviour. The binding-null checks elsewhere keep late
     * callbacks from touching views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
