/*
 * Handles payment outcomes for the pay popup: every outcome sends a pay-state event, success also
 * records a pay-success event tagged by trigger type, and failure or cancel shows a toast. The
 * trigger type is read from the activity's launch intent, so the event tag depends on which
 * activity built this callback.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.Activity
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager

/**
 * 付费弹窗支付回调实现
 *
 * 统一处理支付结果，使用用户友好的错误信息。
 */
class PayPopPaymentCallback(
    private val activity: Activity
) : SecurePaymentManager.PaymentResultCallback {
    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        LogUtils.d("PayPopTriggerManager", "支付成功: $orderId")
        // A missing intent or missing extra falls back to "before".
        val triggerType = activity.intent?.getStringExtra("trigger_type") ?: "before"
        // Unknown trigger types collapse to "before", so the event name stays within a fixed set;
        // for example, "home" is reported as "before_reten".
        val safePopType = when (triggerType) {
            "before", "wakeup", "resultsave", "resultcover", "me", "after" -> triggerType
            else -> "before"
        }
        UmengEventTracker.trackPaySuccess(activity, "${safePopType}_reten")
        UmengEventTracker.trackPayState(activity, "Success")
    }
    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        LogUtils.e("PayPopTriggerManager", "支付失败: $errorCode - $errorMessage")
        
        // 上报支付失败事件
        UmengEventTracker.trackPayState(activity, "fail")
        
        // Listed codes map to fixed messages. AUTH_DENIED and UNSUPPORT also vary by payment
        // method, and any other code shows the raw errorMessage after a prefix.
        val friendlyMessage = when (errorCode) {
            "6002" -> "网络连接出错，请检查网络"
            "6004" -> "支付结果未知，请查询订单状态"
            "6005" -> "支付失败，请重试"
            "8000" -> "支付处理中，请稍后查询"
            "4000" -> "订单支付失败，请检查订单信息"
            "5000" -> "重复请求，请稍后重试"
            "AUTH_DENIED" -> {
                if (paymentMethod == SecurePaymentManager.PaymentMethod.WECHAT) "微信授权被拒绝，请检查微信授权设置"
                else "支付授权被拒绝，请重试"
            }
            "UNSUPPORT" -> {
                if (paymentMethod == SecurePaymentManager.PaymentMethod.WECHAT) "当前微信版本不支持此功能，请更新微信"
                else "支付功能不支持，请更新支付应用"
            }
            "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
            "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
            else -> "支付失败: $errorMessage"
        }
        // The toast is posted with runOnUiThread, so it is shown on the main thread even if this
        // callback is invoked from another thread.
        activity.runOnUiThread {
            ToastUtil.show(activity, friendlyMessage)
        }
    }
    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        LogUtils.d("PayPopTriggerManager", "支付取消")
        
        // 上报支付取消事件
        UmengEventTracker.trackPayState(activity, "Cancel")
        
        activity.runOnUiThread {
            ToastUtil.show(activity, "支付已取消")
        }
    }
}
