/*
 * Shows a full-screen, title-less dialog with a WebView, a confirm button and a close image. The
 * WebView loads retentionUrl with retentionId appended as an id query parameter. onCreate sets up
 * the window and content, then runs initViews, setupWebView and setupClickListeners in that order,
 * because the later two use the views the first binds. Each click handler only logs and calls the
 * callback registered through its setter, so the caller decides whether to dismiss. dismiss
 * destroys the WebView before closing the dialog.
 */
package com.zalberio.nfghddfg.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.WebViewCacheManager
import com.zalberio.nfghddfg.utils.WebViewConfigHelper

/**
 * 挽留弹窗类 - 使用WebView展示
 */
class RetentionWebViewDialog(
    context: Context,
    private val retentionUrl: String,
    private val retentionId: Int
) : Dialog(context) {
    
    /**
     * Bound in initViews during onCreate; as a lateinit property, reading it before onCreate
     * throws.
     */
    private lateinit var webView: WebView
    private lateinit var btnConfirm: Button
    private lateinit var btnClose: ImageView
    /**
     * Both callbacks stay null until their setters are called; a click with no callback set only
     * logs.
     */
    private var onConfirmClickListener: (() -> Unit)? = null
    private var onCloseClickListener: (() -> Unit)? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A transparent background with MATCH_PARENT in both directions lets the inflated
            // layout cover the whole screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        
        setContentView(R.layout.dialog_retention_webview)
        
        initViews()
        setupWebView()
        setupClickListeners()
        
        LogUtils.d("RetentionWebViewDialog", "挽留弹窗创建完成，URL: $retentionUrl")
    }
    
    private fun initViews() {
        webView = findViewById(R.id.webView)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnClose = findViewById(R.id.btnClose)
    }
    
    private fun setupWebView() {
        // 按需清理缓存
        WebViewCacheManager.checkAndClearCacheIfNeeded(context)
        
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        
        // 配置WebP支持
        WebViewConfigHelper.configureWebPSupport(webView.settings)
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.d("RetentionWebViewDialog", "WebView页面加载完成: $url")
            }
            
            // Load errors are only logged; the dialog stays open and shows whatever the WebView
            // rendered.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                LogUtils.e("RetentionWebViewDialog", "WebView加载错误: $description, URL: $failingUrl")
            }
        }
        
        // 拼接id参数
        val finalUrl = if (retentionUrl.contains("?")) {
            "$retentionUrl&id=$retentionId"
        } else {
            "$retentionUrl?id=$retentionId"
        }
        
        webView.loadUrl(finalUrl)
        LogUtils.d("RetentionWebViewDialog", "开始加载挽留页面: $finalUrl")
    }
    
    private fun setupClickListeners() {
        // 确定按钮
        btnConfirm.setOnClickListener {
            LogUtils.d("RetentionWebViewDialog", "用户点击确定按钮")
            onConfirmClickListener?.invoke()
        }
        
        // 关闭按钮
        btnClose.setOnClickListener {
            LogUtils.d("RetentionWebViewDialog", "用户点击关闭按钮")
            onCloseClickListener?.invoke()
        }
    }
    
    fun setOnConfirmClickListener(listener: () -> Unit) {
        this.onConfirmClickListener = listener
    }
    
    fun setOnCloseClickListener(listener: () -> Unit) {
        this.onCloseClickListener = listener
    }
    
    /**
     * The try keeps super.dismiss reachable if destroy throws, including when dismiss runs before
     * onCreate has bound webView.
     */
    override fun dismiss() {
        try {
            webView.destroy()
        } catch (e: Exception) {
            LogUtils.e("RetentionWebViewDialog", "销毁WebView时出错: ${e.message}")
        }
        super.dismiss()
    }
}
