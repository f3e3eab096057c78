/*
 * Shows the membership service agreement in a WebView, using the privacy-policy layout binding.
 * initView first lets WebViewCacheManager clear the WebView cache if needed, then sets the title
 * and the back button. It configures the WebView through the helper and overrides a few settings.
 * Finally it installs a client that toasts on load errors and loads the URL taken from UrlUtils.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityPrivacyPolicyWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UrlUtils
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper

class QZMembershipServiceAgreementActivity : BaseActivity<ActivityPrivacyPolicyWeibaoBinding>() {

    companion object {
        private const val TAG = "MembershipServiceAgreementActivity"
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityPrivacyPolicyWeibaoBinding {
        return ActivityPrivacyPolicyWeibaoBinding.inflate(inflater)
    }

    /**
     * Every binding!! access throws if binding is null, so this relies on the base class inflating
     * the binding before initView runs.
     */
    override fun initView() {
        // 检查并清除WebView缓存
        WebViewCacheManager.checkAndClearCacheIfNeeded(this)

        // 设置标题
        binding!!.tvTitle.text = "会员服务协议"

        // 返回按钮
        ClickUtils.setOnClickListener(binding!!.ivBack) {
            finish()
        }

        // 加载会员服务协议URL
        binding!!.webView.apply {
            // 使用WebViewConfigHelper配置WebView，支持WebP显示
            WebViewConfigHelper.configureWebViewWithWebP(this)
            // These settings are applied after the helper call, so they replace any values the
            // helper set for the same properties.
            settings.apply {
                // Together with useWideViewPort, this makes the page follow its viewport meta tag
                // and zoom out to fit the screen width.
                loadWithOverviewMode = true
                useWideViewPort = true
                // Used only for pages that declare no character set of their own.
                defaultTextEncodingName = "utf-8"
            }

            // Once a WebViewClient is set, links open inside this WebView instead of going to an
            // external browser.
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // The WebView's error description is put into the load_failed string resource
                    // and shown as a toast.
                    ToastUtil.show(this@QZMembershipServiceAgreementActivity, getString(R.string.load_failed, description))
                }
            }

            // 加载UrlUtils中存储的会员服务协议URL
            loadUrl(UrlUtils.getMembershipServiceAgreementUrl(this@QZMembershipServiceAgreementActivity))
        }
    }
}
