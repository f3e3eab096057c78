/*
 * Handles the order-creation response of a direct purchase. The returned order string goes to
 * SecurePaymentManager.pay, with WeChat or Alipay picked by chosen. The payment result callback
 * then records analytics and shows toasts. On success it records a pay-success event tagged by the
 * launching activity's trigger_type, plus a Success state. On failure or cancel it records that
 * state and shows a message on the UI thread. An order-creation error is only logged.
 */
package com.zalberio.nfghddfg.utils

import android.app.Activity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.payment.SecurePaymentManager

/**
 * [PayPopTriggerManager.payDirectly] 创建订单后的回调。
 * 收到订单号后调用 [SecurePaymentManager.pay]，根据 [chosen] 选择微信/支付宝，
 * 并回调 success 埋点 [UmengEventTracker.trackPaySuccess]、[UmengEventTracker.trackPayState]。
 */
internal class PayDirectlyOrderListener(
    private val chosen: Int,
    private val activity: Activity
) : BaseRepository.OnResponseListener<String> {

    override fun onSuccess(orderData: String) {
        LogUtils.d("PayPopTriggerManager", "创建订单成功: $orderData")
        // Only 0 selects WeChat; any other value, such as 1 or -1, selects Alipay.
        val method = if (chosen == 0) {
            SecurePaymentManager.PaymentMethod.WECHAT
        } else {
            SecurePaymentManager.PaymentMethod.ALIPAY
        }
        SecurePaymentManager.pay(activity, method, orderData, object : SecurePaymentManager.PaymentResultCallback {
            override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                LogUtils.d("PayPopTriggerManager", "支付成功: $orderId")
                // The scene is read from the activity's intent, not from this listener's fields; a
                // missing extra or intent falls back to before.
                val triggerType = activity.intent?.getStringExtra("trigger_type") ?: "before"
                val validScenes = listOf("wakeup", "resultsave", "resultcover", "me", "after")
                // Unknown scenes collapse to before. For example, trigger_type "foo" gives source
                // file "before_reten", while "me" gives "me_reten".
                val sourceScene = if (triggerType in validScenes) triggerType else "before"
                val sourceFile = "${sourceScene}_reten"
                UmengEventTracker.trackPaySuccess(activity, sourceFile)
                UmengEventTracker.trackPayState(activity, "Success")
            }

            override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                LogUtils.e("PayPopTriggerManager", "支付失败: $errorCode - $errorMessage")
                UmengEventTracker.trackPayState(activity, "fail")
                // Maps the listed error codes to user-facing text, with the WeChat/other split
                // only for UNSUPPORT and AUTH_DENIED; any unlisted code shows the raw errorMessage
                // after a prefix.
                val userFriendlyMessage = when (errorCode) {
                    "UNSUPPORT" -> if (paymentMethod == SecurePaymentManager.PaymentMethod.WECHAT)
                        "当前微信版本不支持此功能，请更新微信"
                    else
                        "支付功能不支持，请更新支付应用"
                    "AUTH_DENIED" -> if (paymentMethod == SecurePaymentManager.PaymentMethod.WECHAT)
                        "微信授权被拒绝，请检查微信授权设置"
                    else
                        "支付授权被拒绝，请重试"
                    "8000" -> "支付处理中，请稍后查询"
                    "6002" -> "网络连接出错，请检查网络"
                    "6004" -> "支付结果未知，请查询订单状态"
                    "5000" -> "重复请求，请稍后重试"
                    "4000" -> "订单支付失败，请检查订单信息"
                    "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
                    "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
                    "6005" -> "支付失败，请重试"
                    else -> "支付失败: $errorMessage"
                }
                // Posted through runOnUiThread so the toast is shown on the main thread, whichever
                // thread delivers the payment callback.
                activity.runOnUiThread {
                    ToastUtil.show(activity, userFriendlyMessage)
                }
            }

            override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                LogUtils.d("PayPopTriggerManager", "支付取消")
                UmengEventTracker.trackPayState(activity, "Cancel")
                activity.runOnUiThread {
                    ToastUtil.show(activity, "支付已取消")
                }
            }
        })
    }

    /**
     * No toast or analytics event is sent here, so the user sees nothing when order creation
     * fails.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "创建订单失败: $errorMsg")
    }
}
