/*
 * Web-page tab fragment for the "home" tab: it inflates the shared web layout, passes that
 * layout's WebView to the base class and, unlike the other tabs, turns on enableZoom.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView

import com.zalberio.nfghddfg.databinding.FragmentWapH5Binding
import com.zalberio.nfghddfg.web.BaseWebViewFragment

class HomeH5Fragment : BaseWebViewFragment<FragmentWapH5Binding>() {

    override val enableZoom: Boolean = true

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWapH5Binding {
        // Passes false so the layout is not attached to the container here, because the fragment
        // framework adds the returned root view itself.
        return FragmentWapH5Binding.inflate(inflater, container, false)
    }

    override fun getWebView(): WebView = binding.webView

    override fun tabId(): String {
        return "home"
    }

}
