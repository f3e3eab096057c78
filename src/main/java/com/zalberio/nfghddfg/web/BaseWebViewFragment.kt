/*
 * Base for bottom tabs that show an H5 page; a subclass supplies the binding, its WebView and a
 * tab id. onViewCreated configures the WebView, builds the tab's URL, installs link routing and
 * the MFCNative bridge, registers the WebView with WebViewEventBus and loads the page.
 * onDestroyView unregisters that WebView before clearing the binding.
 */
package com.zalberio.nfghddfg.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.zalberio.nfghddfg.bridge.BridgeConfig
import com.zalberio.nfghddfg.bridge.MFCJSInterface
import com.zalberio.nfghddfg.cache.WebViewEventBus
import com.zalberio.nfghddfg.utils.WebViewConfigHelper

/**
 * A bottom tab shown as an H5 page: the page of tabId() with the JS bridge (MFCJSInterface, as
 * window.MFCNative), registered for token events while its view lives.
 */
abstract class BaseWebViewFragment<VB : ViewBinding> : Fragment() {

    companion object {
        const val JS_INTERFACE_NAME = "MFCNative"
    }

    private var _binding: VB? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    protected val binding: VB get() = _binding!!

    protected open val enableZoom: Boolean = false

    protected abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    /**
     * Also called in onDestroyView, while the binding still exists, to unregister the view.
     */
    protected abstract fun getWebView(): WebView

    protected abstract fun tabId(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        getViewBinding(inflater, container).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = getWebView()
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(enableZoom)
            builtInZoomControls = enableZoom
            displayZoomControls = false
            WebViewConfigHelper.configureWebPSupport(this)
        }
        val homeUrl = H5UrlBuilder.buildForTab(requireContext(), tabId())
        val home = Uri.parse(homeUrl)
        // links to the tab's own site or a host the bridge allows stay inside the tab; others open outside it
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Subframe navigations always load in place.
                if (!request.isForMainFrame) return false
                if (url.scheme == home.scheme && url.host == home.host && url.port == home.port) return false
                if (url.scheme == "https" && (url.host ?: "") in BridgeConfig.ALLOWED_HOSTS) return false
                // A failed external launch, such as no app for the scheme, is swallowed, and the
                // navigation is still cancelled.
                runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
                return true
            }
        }
        webView.addJavascriptInterface(MFCJSInterface(webView), JS_INTERFACE_NAME)
        WebViewEventBus.register(webView)
        webView.loadUrl(homeUrl)
    }

    override fun onDestroyView() {
        // Skipped when no binding exists, since getWebView would then have no view to return.
        _binding?.let { WebViewEventBus.unregister(getWebView()) }
        _binding = null
        super.onDestroyView()
    }
}
