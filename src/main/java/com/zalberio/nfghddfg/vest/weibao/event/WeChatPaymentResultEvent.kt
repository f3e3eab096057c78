package com.zalberio.nfghddfg.vest.weibao.event

/**
 * 微信支付结果事件
 */
data class WeChatPaymentResultEvent(
    /**
     * 支付结果
     */
    val result: String,

    /**
     * 订单ID
     */
    val orderId: String = "",

    /**
     * 错误码
     */
    val errorCode: String = "",

    /**
     * 错误信息
     */
    val errorMessage: String = ""
)
