/*
 * Applies WebSettings to a WebView for page display. configureBasicSettings sets JavaScript, zoom,
 * text encoding, file and content access and the mixed-content mode. When enableWebP is true, it
 * then calls configureWebPSupport, which enables image and network loading, may replace the
 * User-Agent and sets DOM storage and the mixed-content mode again. getWebPHeaders only returns a
 * fixed header map, which the caller must pass with its own loads. Both configuration methods
 * catch and log exceptions, so a failure partway leaves the earlier settings in place.
 */
package com.zalberio.nfghddfg.utils

import android.webkit.WebSettings
import android.webkit.WebView

/**
 * WebView WebP支持配置工具类
 */
object WebViewConfigHelper {
    
    private const val TAG = "WebViewConfigHelper"
    
    /**
     * 配置WebView支持WebP格式图片
     * 确保WebView能正常加载和显示WebP图片
     */
    fun configureWebPSupport(webSettings: WebSettings) {
        try {
            // 启用图片加载
            webSettings.setLoadsImagesAutomatically(true)
            
            // 不阻止网络图片和网络资源加载
            webSettings.setBlockNetworkImage(false)
            webSettings.setBlockNetworkLoads(false)
            
            // 确保User-Agent支持WebP
            val originalUserAgent = webSettings.userAgentString
            // The User-Agent is replaced only when it contains neither "Chrome" nor "WebKit". One
            // that contains either word is kept as it is.
            if (!originalUserAgent.contains("Chrome") && !originalUserAgent.contains("WebKit")) {
                // 如果User-Agent不包含现代浏览器标识，添加一个支持WebP的标识
                val newUserAgent = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"
                // The replacement discards the whole original string, including any suffix set
                // earlier on these settings.
                webSettings.userAgentString = newUserAgent
                LogUtils.d(TAG, "已设置支持WebP的User-Agent")
            }
            
            // 兼容模式：HTTPS页面中允许加载HTTP图片等被动内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            
            // 启用DOM存储
            webSettings.setDomStorageEnabled(true)
            
            LogUtils.d(TAG, "WebView WebP支持配置完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "配置WebView WebP支持失败: ${e.message}", e)
        }
    }
    
    /**
     * 配置WebView基础设置（包含WebP支持）
     */
    fun configureBasicSettings(webView: WebView, enableJavaScript: Boolean = true, enableWebP: Boolean = true) {
        // By default both JavaScript and the WebP step are on. The WebP step runs last, so its
        // User-Agent check sees the value as it stands after this method's own settings.
        try {
            val webSettings = webView.settings
            
            // 启用JavaScript
            webSettings.javaScriptEnabled = enableJavaScript
            
            // 启用DOM存储
            webSettings.domStorageEnabled = true
            
            // 启用缩放功能
            webSettings.loadWithOverviewMode = true
            // Used together with loadWithOverviewMode, this lays a page out at its viewport width
            // and zooms out to fit the screen.
            webSettings.useWideViewPort = true
            webSettings.setSupportZoom(true)
            webSettings.builtInZoomControls = true
            // Pinch zoom stays active while the on-screen zoom buttons are hidden.
            webSettings.displayZoomControls = false
            
            // 设置默认字符编码
            webSettings.defaultTextEncodingName = "utf-8"
            
            // 启用文件访问
            webSettings.allowFileAccess = true
            webSettings.allowContentAccess = true
            
            // 设置混合内容模式（兼容模式，允许HTTP图片等被动内容）
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // 配置WebP支持
            if (enableWebP) {
                configureWebPSupport(webSettings)
            }
            
            LogUtils.d(TAG, "WebView基础设置配置完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "配置WebView基础设置失败: ${e.message}", e)
        }
    }
    
    /**
     * 添加WebP支持相关的HTTP头
     */
    fun getWebPHeaders(): Map<String, String> {
        // Returns a new read-only map on each call. The Accept value lists image/webp, and these
        // headers only reach requests the caller passes them to, for example loadUrl(url,
        // headers).
        return mapOf(
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8",
            "Accept-Encoding" to "gzip, deflate, br",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8"
        )
    }
}
