package com.zalberio.nfghddfg.event

/**
 * 微信支付结果事件
 */
data class WeChatPaymentResultEvent(
    val result: String,
    val orderId: String = "",
    val errorCode: String = "",
    val errorMessage: String = ""
)
