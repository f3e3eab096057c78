package com.zalberio.nfghddfg.payment

/**
 * Result of a payment in the WeChat or Alipay app; paymentMethod is 1 for Alipay, 2 for WeChat.
 */
interface PaymentCallback {
    fun onPaymentSuccess(orderId: String, paymentMethod: Int)

    fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int)

    fun onPaymentCancel(paymentMethod: Int)
}
