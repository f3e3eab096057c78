/*
 * Hosts a web check-in page in a WebView and lays a tappable mask over it that sends the user back
 * to the native check-in screen. initView configures the WebView, loads a URL built from cached
 * user data and the access token, wires the mask and fetches the VIP goods into currentGoods.
 * startPayment creates an order through PublicRepository, hands the returned order data to
 * SecurePaymentManager and routes success to the host activity, while failure and cancel show the
 * mask again. onPaymentSuccess refreshes user info and then hides the mask. Mask state lives in
 * isMaskVisible, and shouldShowMaskOnViewCreated carries a showMask request made before the view
 * exists.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalberio.nfghddfg.databinding.FragmentGuardCheckinH5Binding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper

/**
 * 哨兵打卡H5页面Fragment
 * 加载打卡H5页面，并在H5页面上提供可显示/隐藏的遮罩层
 */
class GuardCheckinH5Fragment : BaseFragment<FragmentGuardCheckinH5Binding>() {

    companion object {
        private const val TAG = "GuardCheckinH5Fragment"
        /**
         * The query string is appended directly after this base, starting with "?", so the base
         * must not carry a query of its own.
         */
        private const val CHECKIN_H5_BASE_URL = "https://checkin.example/"
    }

    // 支付相关
    private var currentGoods: PayPopGoodsVO? = null
    /**
     * Uses the same codes as startPayment, 1 for Alipay and 2 for WeChat; startPayment turns them
     * into order types 1 and 0 for the server.
     */
    private var selectedPaymentMethod = 1  // 1-支付宝, 2-微信支付
    
    // 遮罩层状态管理
    private var isMaskVisible = false
    /**
     * Set by showMask when it runs before the binding exists; onViewCreated replays the request
     * once and then clears the flag.
     */
    private var shouldShowMaskOnViewCreated = false

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentGuardCheckinH5Binding {
        // attachToParent is false because the fragment framework adds the returned view to the
        // container itself.
        return FragmentGuardCheckinH5Binding.inflate(inflater, container, false)
    }

    /**
     * setupWebView must run before loadCheckinH5, so the settings and clients are in place when
     * loadUrl starts the first page load.
     */
    override fun initView() {
        setupWebView()
        loadCheckinH5()
        setupMaskClickListener()
        // 加载支付商品信息
        loadPayButtonText()
    }

    /**
     * 在Fragment完全初始化后，检查是否需要显示遮罩层
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 如果在binding未初始化时调用了showMask，在这里显示
        if (shouldShowMaskOnViewCreated) {
            LogUtils.d(TAG, "onViewCreated: 显示遮罩层")
            // 使用post确保在下一帧执行，确保视图完全初始化
            view.post {
                showMask()
                shouldShowMaskOnViewCreated = false
            }
        }
    }

    /**
     * 设置遮罩层点击事件，点击时切换回GuardCheckinFragment
     */
    private fun setupMaskClickListener() {
        // overlayMask is nullable on the binding; the run branch logs when the layout has no mask.
        // Because it is clickable and focusable, the mask consumes the taps it receives.
        binding.overlayMask?.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                LogUtils.d(TAG, "遮罩层被点击，切换回GuardCheckinFragment")
                // 切换回原生界面
                val activity = activity
                // The host is read at click time. Only a GuardCheckinActivity host switches back
                // to the native fragment; a MainActivity host only logs, and a null or other host
                // logs an error.
                when (activity) {
                    is GuardCheckinActivity -> {
                        activity.switchToNativeFragment()
                    }
                    is MainActivity -> {
                        // MainActivity中暂无切换方法，只记录日志
                        LogUtils.d(TAG, "在MainActivity中，但切换方法未实现")
                    }
                    else -> {
                        LogUtils.e(TAG, "Activity为null或不是GuardCheckinActivity/MainActivity，无法切换Fragment")
                    }
                }
            }
            LogUtils.d(TAG, "遮罩层点击事件已设置")
        } ?: run {
            LogUtils.e(TAG, "overlayMask为null")
        }
    }

    /**
     * 显示遮罩层
     */
    fun showMask() {
        // A call that arrives with no binding is not dropped: it is recorded, and onViewCreated
        // replays it after the view is created.
        if (binding == null) {
            LogUtils.w(TAG, "binding为null，标记为需要在view创建后显示遮罩")
            shouldShowMaskOnViewCreated = true
            return
        }
        // The flag changes even when overlayMask is null, so isMaskVisible() reports the requested
        // state rather than what is on screen.
        binding.overlayMask?.visibility = View.VISIBLE
        isMaskVisible = true
        LogUtils.d(TAG, "显示遮罩层")
    }

    /**
     * 隐藏遮罩层
     */
    fun hideMask() {
        // GONE takes the mask out of layout and touch handling, so the WebView beneath it receives
        // input again.
        binding.overlayMask?.visibility = View.GONE
        isMaskVisible = false
        LogUtils.d(TAG, "隐藏遮罩层")
    }

    /**
     * 获取遮罩层显示状态
     */
    fun isMaskVisible(): Boolean = isMaskVisible

    /**
     * 处理支付成功后的逻辑
     * 刷新用户信息后，无论结果如何都隐藏遮罩层
     */
    fun onPaymentSuccess() {
        // Every outcome hides the mask: wasvip 1, any other value, or a failed refresh. Each path
        // goes through runOnUiThread because the callback thread is not fixed here. If the
        // fragment is detached, activity is null and nothing runs.
        LogUtils.d(TAG, "支付成功，检查wasvip并隐藏遮罩层")
        
        // 刷新用户信息，检查wasvip状态
        UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                val wasvip = userInfo.wasvip
                LogUtils.d(TAG, "检查wasvip状态: wasvip=$wasvip")
                
                // Both branches do the same thing and differ only in the log message.
                if (wasvip == 1) {
                    // wasvip为1，隐藏遮罩层
                    LogUtils.d(TAG, "wasvip=1，隐藏遮罩")
                    // 在主线程中隐藏遮罩层
                    activity?.runOnUiThread {
                        hideMask()
                    }
                } else {
                    // wasvip不是1，但支付成功，也隐藏遮罩层
                    LogUtils.d(TAG, "wasvip=$wasvip，支付成功，隐藏遮罩")
                    activity?.runOnUiThread {
                        hideMask()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "检查wasvip失败: code=$code, errorMsg=$errorMsg")
                // 查询失败也隐藏遮罩层
                activity?.runOnUiThread {
                    hideMask()
                }
            }
        })
    }

    /**
     * 加载支付按钮配置
     */
    private fun loadPayButtonText() {
        // Takes the first entry whose type is "vip" and, from it, the first goods item. For
        // example, [{type "svip"}, {type "vip", list [g1, g2]}] gives currentGoods = g1. A missing
        // or empty list, or an error, leaves currentGoods as it was, which is null on first load.
        val publicRepository = PublicRepository()
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                // 查找type为vip的对象
                val vipPayPopResp = data.list?.firstOrNull { it.type == "vip" }
                if (vipPayPopResp?.list?.isNotEmpty() == true) {
                    val goods = vipPayPopResp.list!![0]
                    currentGoods = goods
                    LogUtils.d(TAG, "支付商品信息已加载: id=${goods.id}, price=${goods.price}")
                } else {
                    LogUtils.w(TAG, "未找到VIP商品配置")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取支付商品配置失败: code=$code, errorMsg=$errorMsg")
            }
        })
    }

    /**
     * 启动支付流程
     */
    private fun startPayment(context: Context, goods: PayPopGoodsVO, paymentMethod: Int) {
        // The install checks, loading dialog, toasts and payment SDK all take an Activity. A plain
        // Context stops here, before any order is created.
        val activity = context as? Activity
        if (activity == null) {
            LogUtils.e(TAG, "Context不是Activity，无法启动支付")
            return
        }
        
        // 检查支付方式是否可用
        when (paymentMethod) {
            1 -> { // 支付宝
                if (!AlipayUtil.isAlipayInstalled(activity)) {
                    ToastUtil.show(activity, "请先安装支付宝客户端")
                    return
                }
            }
            2 -> { // 微信支付
                if (!WechatPayUtil.isWXAppInstalled(activity)) {
                    ToastUtil.show(activity, "请先安装微信客户端")
                    return
                }
            }
        }
        
        // 显示加载动画
        com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils.showWithoutText(activity)
        
        // 根据支付方式创建订单
        // type: 1-支付宝, 0-微信支付
        val orderType = when (paymentMethod) {
            1 -> 1  // 支付宝
            2 -> 0  // 微信支付
            else -> 1
        }
        
        val publicRepository = PublicRepository()
        publicRepository.createOrder(
            orderType,
            goods.id,
            0,
            object : BaseRepository.OnResponseListener<String> {
                // The loading dialog is dismissed before the SDK takes over, and the mask is
                // raised while payment is in progress. orderData is passed to SecurePaymentManager
                // unchanged.
                override fun onSuccess(orderData: String) {
                    // 订单创建成功，根据支付方式拉起支付SDK
                    com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "订单创建成功，开始支付")
                    
                    // 显示遮罩层（支付过程中）
                    showMask()
                    
                    // 根据支付方式确定支付方式枚举
                    val paymentMethodEnum = when (paymentMethod) {
                        1 -> SecurePaymentManager.PaymentMethod.ALIPAY
                        2 -> SecurePaymentManager.PaymentMethod.WECHAT
                        else -> SecurePaymentManager.PaymentMethod.ALIPAY
                    }
                    
                    SecurePaymentManager.pay(activity, paymentMethodEnum, orderData, object : SecurePaymentManager.PaymentResultCallback {
                        // Success is handed to the host activity's onPaymentSuccess when the host
                        // is GuardCheckinActivity or MainActivity. The fragment's own
                        // onPaymentSuccess runs only for any other host type.
                        override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                            LogUtils.d(TAG, "支付成功: $orderId")
                            // 在主线程中处理UI操作
                            activity.runOnUiThread {
                                ToastUtil.show(activity, "支付成功！")
                                if (activity is GuardCheckinActivity) {
                                    LogUtils.d(TAG, "调用GuardCheckinActivity.onPaymentSuccess()")
                                    activity.onPaymentSuccess()
                                } else if (activity is MainActivity) {
                                    LogUtils.d(TAG, "调用MainActivity.onPaymentSuccess()")
                                    activity.onPaymentSuccess()
                                } else {
                                    LogUtils.e(TAG, "Activity为null，使用Fragment自己的onPaymentSuccess")
                                    this@GuardCheckinH5Fragment.onPaymentSuccess()
                                }
                            }
                        }

                        // The mask is shown again, so the page stays covered until a later payment
                        // succeeds.
                        override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                            LogUtils.e(TAG, "支付失败: $errorCode - $errorMessage")
                            // 在主线程中处理UI操作
                            activity.runOnUiThread {
                                com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils.dismiss()
                                ToastUtil.show(activity, "支付失败: $errorMessage")
                                // 支付失败，显示遮罩层
                                showMask()
                            }
                        }

                        // Cancel is handled like failure: the dialog is dismissed, a toast is
                        // shown and the mask stays up.
                        override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                            LogUtils.d(TAG, "支付取消")
                            // 在主线程中处理UI操作
                            activity.runOnUiThread {
                                com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils.dismiss()
                                ToastUtil.show(activity, "支付已取消")
                                // 支付取消，显示遮罩层
                                showMask()
                            }
                        }
                    })
                }

                // A failed order never reaches the SDK; the mask is shown so the page stays
                // covered after the error.
                override fun onError(code: Int, errorMsg: String) {
                    com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "创建订单失败: code=$code, errorMsg=$errorMsg")
                    // 在主线程中处理UI操作
                    activity.runOnUiThread {
                        ToastUtil.show(activity, "创建订单失败，请重试")
                        // 创建订单失败，显示遮罩层
                        showMask()
                    }
                }
            }
        )
    }

    private fun setupWebView() {
        // The cache check runs first, then the WebP helper configures the view, and the settings
        // below apply on top of that configuration.
        WebViewCacheManager.checkAndClearCacheIfNeeded(requireContext())
        WebViewConfigHelper.configureWebViewWithWebP(binding.webView)

        // Pinch zoom is allowed with the on-screen zoom buttons hidden. Wide viewport with
        // overview mode fits the page to the screen width, and compatibility mode lets some http
        // subresources load on an https page.
        binding.webView.settings.apply {
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.d(TAG, "H5页面开始加载: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                url?.let {
                    LogUtils.d(TAG, "H5页面加载完成: $it")
                }
            }

            // A toast appears for every error reported here. requireContext() throws if the
            // fragment is no longer attached when the error arrives.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                LogUtils.e(TAG, "H5页面加载错误: code=$errorCode, description=$description, url=$failingUrl")
                ToastUtil.show(requireContext(), "页面加载失败，请重试")
            }
        }

        binding.webView.webChromeClient = WebChromeClient()
    }

    /**
     * 加载打卡H5页面
     * URL参数: appname、userid、tel、appcode、apkcode、token
     */
    private fun loadCheckinH5() {
        // Any exception while reading user data, the app name or the token is logged and reported
        // with a toast, and no page is loaded.
        try {
            // 1. 获取用户信息
            val cachedUserInfo = UserInfoManager.getInstance().cachedUserInfo
            // With no cached user, userid is sent empty, e.g. "&userid=&tel=...". The token
            // likewise falls back to an empty value.
            val userId = cachedUserInfo?.id?.toString() ?: ""

            val appcode = "1039"
            val apkcode = "1010"

            // 2. 构建URL
            val url = buildString {
                append(CHECKIN_H5_BASE_URL)
                append("?appname=")
                append(Const.getAppName(requireContext()))
                append("&userid=$userId")
                append("&tel=13800000000")
                append("&appcode=$appcode")
                append("&apkcode=$apkcode")
                append("&token=${TokenManager.getUserAccessToken() ?: ""}")
            }

            // 日志中不输出token
            LogUtils.d(TAG, "加载打卡H5页面: ${url.substringBefore("&token=")}")
            binding.webView.loadUrl(url)
        } catch (e: Exception) {
            LogUtils.e(TAG, "构造H5 URL失败", e)
            ToastUtil.show(requireContext(), "加载打卡页面失败，请重试")
        }
    }

    override fun onDestroyView() {
        // 清理WebView，防止内存泄漏
        binding.webView.destroy()
        super.onDestroyView()
    }
}
