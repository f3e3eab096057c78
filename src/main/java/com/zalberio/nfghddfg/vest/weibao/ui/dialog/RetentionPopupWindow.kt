/*
 * Shows a full-screen dialog that loads a retention web page in a WebView and passes button taps
 * and page purchase requests to callbacks set by the caller. onCreate sets up the window, then
 * binds views, configures and loads the WebView, and then wires the buttons. The listeners are
 * plain fields read when each event fires, so their setters work before or after the dialog is
 * shown. The page calls buy on the "Android" bridge, which records the ids and posts the purchase
 * callback to the UI thread. dismiss destroys the WebView before closing the dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper

/**
 * 挽留弹窗 - WebView版本
 */
class RetentionPopupWindow(
    context: Context,
    private val retentionUrl: String,      // 挽留页面URL
    private val retentionId: Int            // 挽留配置ID
) : Dialog(context) {

    // UI组件
    private lateinit var webView: WebView
    private lateinit var btnConfirm: Button
    private lateinit var btnClose: ImageView
    
    // 回调
    private var onConfirmClickListener: (() -> Unit)? = null
    private var onCloseClickListener: (() -> Unit)? = null
    /**
     * Receives the goodsId and iosId the page passes to buy, and runs on the UI thread through
     * webView.post.
     */
    private var onPurchaseRequestListener: ((Long, Int) -> Unit)? = null

    /** The goods the page last asked to buy: 0 and -1 until it asks. */
    var lastGoodsId = 0L
        private set
    var lastIosId = -1
        private set

    /**
     * requestWindowFeature must come before setContentView, since Android throws an
     * AndroidRuntimeException when a feature is requested after content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        // 设置全屏
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The transparent background and MATCH_PARENT size let the loaded page cover the whole
            // screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        
        setContentView(R.layout.dialog_retention_webview)
        
        // 初始化视图
        initViews()
        // initViews must run before these two calls, or reading the lateinit views throws
        // UninitializedPropertyAccessException.
        setupWebView()
        setupClickListeners()
        
        LogUtils.d("RetentionWebViewDialog", "挽留弹窗创建完成，URL: $retentionUrl")
    }
    
    /**
     * 初始化视图
     */
    private fun initViews() {
        webView = findViewById(R.id.webView)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnClose = findViewById(R.id.btnClose)
    }
    
    /**
     * 设置WebView
     */
    private fun setupWebView() {
        // 检查并清理过期缓存
        WebViewCacheManager.checkAndClearCacheIfNeeded(context)
        
        // 配置WebView并启用WebP支持
        WebViewConfigHelper.configureWebViewWithWebP(webView)
        
        // 设置其他WebView属性
        webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        
        // 设置WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.d("RetentionWebViewDialog", "WebView页面加载完成: $url")
            }
            
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                LogUtils.e("RetentionWebViewDialog", "WebView加载错误: $description, URL: $failingUrl")
            }
        }
        
        // The page calls window.Android.buy(goodsId, iosId), and WebView runs @JavascriptInterface
        // methods on its own background thread, not the main thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun buy(goodsId: Long, iosId: Int) {
                lastGoodsId = goodsId
                lastIosId = iosId
                // The ids are stored at once on the bridge thread, while the listener is deferred
                // to the UI thread, where it can touch views and dialogs; with no listener set,
                // the ids are still recorded.
                webView.post { onPurchaseRequestListener?.invoke(goodsId, iosId) }
            }
        }, "Android")

        // 处理URL：如果已包含?符号，则添加&id=，否则添加?id=
        val finalUrl = if (retentionUrl.contains("?")) {
            "$retentionUrl&id=$retentionId"
        } else {
            "$retentionUrl?id=$retentionId"
        }
        
        // 加载URL
        webView.loadUrl(finalUrl)
        LogUtils.d("RetentionWebViewDialog", "开始加载挽留页面: $finalUrl")
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 确定按钮：执行回调
        btnConfirm.setOnClickListener {
            LogUtils.d("RetentionWebViewDialog", "用户点击确定按钮")
            // The tap only logs and runs the callback and does not dismiss, so the caller closes
            // the dialog; with no listener, nothing else happens.
            onConfirmClickListener?.invoke()
        }
        
        // 关闭按钮：执行回调
        btnClose.setOnClickListener {
            LogUtils.d("RetentionWebViewDialog", "用户点击关闭按钮")
            onCloseClickListener?.invoke()
        }
    }
    
    /**
     * 设置确定按钮点击监听器
     */
    fun setOnConfirmClickListener(listener: () -> Unit) {
        this.onConfirmClickListener = listener
    }
    
    /**
     * 设置关闭按钮点击监听器
     */
    fun setOnCloseClickListener(listener: () -> Unit) {
        this.onCloseClickListener = listener
    }
    
    /**
     * Each call replaces the previous purchase callback; only one is kept.
     */
    fun setOnPurchaseRequestListener(listener: (Long, Int) -> Unit) {
        this.onPurchaseRequestListener = listener
    }

    /** Shows the popup over the given screen. */
    fun show(anchor: View) {
        show()
    }

    /**
     * 重写dismiss方法，清理WebView资源
     */
    override fun dismiss() {
        // The WebView is destroyed before super.dismiss; if dismiss comes before onCreate, the
        // lateinit read throws UninitializedPropertyAccessException, which this catch logs, so the
        // dialog still closes.
        try {
            // 销毁WebView
            webView.destroy()
        } catch (e: Exception) {
            LogUtils.e("RetentionWebViewDialog", "销毁WebView时出错: ${e.message}")
        }
        super.dismiss()
    }
}
