/*
 * Keeps the parent page as it is and replaces only the base address, which is built by
 * CustomerServiceUrlBuilder with this activity as its context.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.CustomerServiceUrlBuilder
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACustomerServiceActivity

/**
 * 客服页面（pageType 1）与举报投诉页面（pageType 2）：QWACustomerServiceActivity 的页面与 window.Android，
 * 地址取本包 CustomerServiceUrlBuilder 的地址加上 pageType
 */
class MFCCustomerServiceActivity : QWACustomerServiceActivity() {

    override fun customerServiceBaseUrl(): String = CustomerServiceUrlBuilder.getCustomerServiceUrlDirectly(this)
}
