/*
 * Reuses the privacy-policy screen unchanged except for the title and the URL it loads.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.UrlUtils

/** 用户协议页面 */
class WWAUserAgreementActivity : QZPrivacyPolicyActivity() {
    override fun pageTitle(): String = "用户协议"
    override fun pageUrl(): String = UrlUtils.getUserAgreementUrl(this)
}
