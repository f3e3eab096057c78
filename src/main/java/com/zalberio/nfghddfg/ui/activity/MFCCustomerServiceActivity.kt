package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.CustomerServiceUrlBuilder

/**
 * 客服页面（pageType 1）与举报投诉页面（pageType 2）：CustomerServiceUrlBuilder 的地址加上 pageType
 */
class MFCCustomerServiceActivity : MFCPrivacyPolicyActivity() {

    private val pageType: String get() = intent.getStringExtra("pageType") ?: "1"

    override fun pageTitle(): String = if (pageType == "2") "举报投诉" else "客服反馈"

    override fun pageUrl(): String {
        val baseUrl = CustomerServiceUrlBuilder.getCustomerServiceUrlDirectly(this)
        return if (baseUrl.contains("pageType=")) {
            baseUrl.replace(Regex("pageType=\\d+"), "pageType=$pageType")
        } else {
            baseUrl + (if (baseUrl.contains("?")) "&" else "?") + "pageType=$pageType"
        }
    }
}
