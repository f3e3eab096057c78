/*
 * Handles the Alipay payment result for the membership activity. On success it shows a toast and
 * records a success event plus a Success state, all on the UI thread. It then routes to either the
 * wakeup handler or a user info refresh. A failure records a fail state and sends a readable
 * message to the activity's error dialog. A cancel shows the same dialog and records nothing.
 */
package com.zalberio.nfghddfg.ui.activity

import android.util.Log
import android.widget.Toast
import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 支付宝支付回调
 */
class MembershipAlipayPaymentCallback(
    private val activity: MembershipActivity
) : SecurePaymentManager.PaymentResultCallback {
    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        Log.d("MembershipActivity", "支付宝支付成功: $orderId")
        activity.runOnUiThread {
            Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show()
            // 确定支付成功事件的前缀
            val prefixSuccess = activity.intent.getStringExtra("trigger_type") ?: "before"
            // A trigger_type outside these six values, including a missing extra, is tracked as
            // "before", so the event name always has one of the known prefixes.
            val prefixSuccessName = when (prefixSuccess) {
                "before" -> "before"
                "me" -> "me"
                "after" -> "after"
                "resultsave" -> "resultsave"
                "resultcover" -> "resultcover"
                "wakeup" -> "wakeup"
                else -> "before"
            }
            // 判断是否标记为_reten事件
            val fromRetentionPopup = activity.intent.getBooleanExtra("from_retention_popup", false)
            // Example: trigger_type "me" with from_retention_popup true gives "me_reten"; without
            // the flag the name stays "me".
            val paySuccessEventName = if (fromRetentionPopup) {
                "${prefixSuccessName}_reten"
            } else {
                prefixSuccessName
            }
            // 统计支付成功事件
            UmengEventTracker.trackPaySuccess(activity, paySuccessEventName)
            // 统计支付状态事件（Success）
            UmengEventTracker.trackPayState(activity, "Success")
        }

        // 唤醒流程进入时走唤醒的支付成功处理，否则刷新用户信息
        if (activity.intent.getStringExtra("trigger_type") == "wakeup") {
            activity.handlePaymentSuccessForWakeup()
        } else {
            activity.refreshUserInfoAfterPayment()
        }
    }

    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        Log.e("MembershipActivity", "支付宝支付失败: $errorCode - $errorMessage")
        activity.runOnUiThread {
            // 统计支付状态事件（fail状态）
            UmengEventTracker.trackPayState(activity, "fail")

            // Listed codes get fixed text; any other code falls back to the errorMessage passed
            // in, behind a generic prefix.
            val errorMsg = when (errorCode) {
                "4000" -> "订单支付失败，请检查订单信息"
                "5000" -> "重复请求，请稍后重试"
                "6002" -> "网络连接出错，请检查网络"
                "6004" -> "支付结果未知，请查询订单状态"
                "6005" -> "支付失败，请重试"
                "8000" -> "支付处理中，请稍后查询"
                "ALIPAY_NOT_INSTALLED" -> "请先安装支付宝客户端"
                else -> "支付失败: $errorMessage"
            }

            activity.showPaymentErrorDialog("支付宝支付失败: $errorMsg")
        }
    }

    /**
     * A cancel reuses the error dialog, so its buttons are the same as for a failure.
     */
    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        Log.d("MembershipActivity", "支付宝支付取消")
        activity.runOnUiThread {
            // 取消时不统计支付状态事件
            activity.showPaymentErrorDialog("支付已取消")
        }
    }
}
