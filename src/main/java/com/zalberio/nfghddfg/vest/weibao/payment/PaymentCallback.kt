package com.zalberio.nfghddfg.vest.weibao.payment

/** Outcome of a payment; paymentMethod 1 is Alipay, 2 WeChat. */
interface PaymentCallback {
    fun onPaymentSuccess(orderId: String, paymentMethod: Int)
    fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int)
    fun onPaymentCancel(paymentMethod: Int)
}
