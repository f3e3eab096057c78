/*
 * Web-page tab fragment for the "mine" tab: it inflates the shared web layout without attaching
 * it, passes that layout's WebView to the base class and keeps the inherited enableZoom value.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView

import com.zalberio.nfghddfg.databinding.FragmentWapH5Binding
import com.zalberio.nfghddfg.web.BaseWebViewFragment

class MineH5Fragment : BaseWebViewFragment<FragmentWapH5Binding>() {

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWapH5Binding {
        return FragmentWapH5Binding.inflate(inflater, container, false)
    }

    override fun getWebView(): WebView = binding.webView
    override fun tabId(): String {
        return "mine"
    }

}
