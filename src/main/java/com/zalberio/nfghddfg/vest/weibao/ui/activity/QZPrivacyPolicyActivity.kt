/*
 * Shows a title bar and a WebView that loads the page URL; subclasses change the page by
 * overriding pageTitle and pageUrl, which initView reads.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import android.webkit.WebViewClient
import com.zalberio.nfghddfg.databinding.ActivityPrivacyPolicyWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UrlUtils
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper

/** 隐私政策页面：WebView 加载 UrlUtils 的地址；用户协议页沿用它，只换标题和地址 */
open class QZPrivacyPolicyActivity : BaseActivity<ActivityPrivacyPolicyWeibaoBinding>() {

    protected open fun pageTitle(): String = "隐私政策"

    protected open fun pageUrl(): String = UrlUtils.getPrivacyPolicyUrl(this)

    override fun getViewBinding(inflater: LayoutInflater): ActivityPrivacyPolicyWeibaoBinding =
        ActivityPrivacyPolicyWeibaoBinding.inflate(inflater)

    override fun initView() {
        // Runs before the WebView loads, so any cache clearing happens ahead of the first request.
        WebViewCacheManager.checkAndClearCacheIfNeeded(this)
        binding!!.tvTitle.text = pageTitle()
        ClickUtils.setOnClickListener(binding!!.ivBack) { finish() }
        binding!!.webView.apply {
            WebViewConfigHelper.configureWebViewWithWebP(this)
            // Setting a WebViewClient makes links open inside this WebView instead of being handed
            // to another app.
            webViewClient = WebViewClient()
            loadUrl(pageUrl())
        }
    }
}
