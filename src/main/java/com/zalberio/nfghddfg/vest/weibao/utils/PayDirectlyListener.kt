/*
 * Takes the order string from order creation and passes it to SecurePaymentManager.pay, with a
 * PayPopPaymentCallback bound to the same activity. A failed order is only logged, and
 * onShouldShow-style feedback is never sent.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.Activity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager

/**
 * 直接购买的订单创建监听器
 */
class PayDirectlyListener(
    private val chosen: Int,
    private val activity: Activity
) : BaseRepository.OnResponseListener<String> {
    override fun onSuccess(orderData: String) {
        LogUtils.d("PayPopTriggerManager", "创建订单成功: $orderData")
        // chosen 0 selects WeChat; every other value, negatives included, selects Alipay.
        val paymentMethod = if (chosen == 0) SecurePaymentManager.PaymentMethod.WECHAT
        else SecurePaymentManager.PaymentMethod.ALIPAY
        val callback = PayPopPaymentCallback(activity)
        SecurePaymentManager.pay(activity, paymentMethod, orderData, callback)
    }
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "创建订单失败: $errorMsg")
    }
}
