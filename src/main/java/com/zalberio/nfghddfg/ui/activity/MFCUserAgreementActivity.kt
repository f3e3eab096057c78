/*
 * Reuses the privacy policy WebView page with the user agreement title and address.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.UrlUtils

/**
 * 用户协议页面
 */
class MFCUserAgreementActivity : MFCPrivacyPolicyActivity() {
    override fun pageTitle(): String = "用户协议"
    override fun pageUrl(): String = UrlUtils.getUserAgreementUrl(this)
}
