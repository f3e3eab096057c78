/*
 * Shows a web page in the WebView from the inflated FragmentWapH5Binding, handing that view and
 * the tab id "face" to BaseWebViewFragment.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import com.zalberio.nfghddfg.databinding.FragmentWapH5Binding
import com.zalberio.nfghddfg.web.BaseWebViewFragment

class FaceH5Fragment : BaseWebViewFragment<FragmentWapH5Binding>() {
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWapH5Binding {
        return FragmentWapH5Binding.inflate(inflater, container, false)
    }

    override fun getWebView(): WebView {
        return binding.webView
    }

    override fun tabId(): String {
        // Fixed id for this tab, returned to BaseWebViewFragment.
        return "face"
    }
}
