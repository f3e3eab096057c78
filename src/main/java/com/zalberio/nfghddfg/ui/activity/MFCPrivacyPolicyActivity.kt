/*
 * Shows one full-screen WebView whose title and address come from two overridable methods, so
 * subclasses change only those. onCreate checks the WebView cache, sets the title, configures the
 * WebView, attaches it and only then loads the address.
 */
package com.zalberio.nfghddfg.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.zalberio.nfghddfg.utils.UrlUtils
import com.zalberio.nfghddfg.utils.WebViewCacheManager
import com.zalberio.nfghddfg.utils.WebViewConfigHelper

/**
 * 隐私政策页面：WebView 加载 UrlUtils 的隐私政策地址；其他协议页和客服页沿用它，只换标题和地址
 */
open class MFCPrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    protected open fun pageTitle(): String = "隐私政策"

    protected open fun pageUrl(): String = UrlUtils.getPrivacyPolicyUrl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebViewCacheManager.checkAndClearCacheIfNeeded(this)
        title = pageTitle()
        webView = WebView(this)
        WebViewConfigHelper.configureBasicSettings(webView)
        // A plain WebViewClient keeps link taps inside this WebView instead of passing them to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(pageUrl())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView's page history and closes the activity only when there is
        // nothing to go back to.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
