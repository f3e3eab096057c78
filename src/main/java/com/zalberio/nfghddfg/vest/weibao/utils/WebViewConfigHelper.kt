package com.zalberio.nfghddfg.vest.weibao.utils

import android.webkit.WebSettings
import android.webkit.WebView

/** Common WebView settings for the skin's H5 pages (JavaScript, storage, WebP images). */
object WebViewConfigHelper {
    fun configureWebViewWithWebP(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }
}
