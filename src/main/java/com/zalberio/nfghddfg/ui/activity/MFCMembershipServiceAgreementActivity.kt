/*
 * Reuses the privacy policy WebView page, replacing only its title and the UrlUtils address.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.UrlUtils

/**
 * 会员服务协议页面
 */
class MFCMembershipServiceAgreementActivity : MFCPrivacyPolicyActivity() {
    override fun pageTitle(): String = "会员服务协议"
    override fun pageUrl(): String = UrlUtils.getMembershipServiceAgreementUrl(this)
}
