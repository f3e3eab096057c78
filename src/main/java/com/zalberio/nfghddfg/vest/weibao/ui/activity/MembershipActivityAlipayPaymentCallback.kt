/*
 * Receives Alipay payment outcomes from SecurePaymentManager for MembershipActivity and turns them
 * into UI feedback and analytics events. On success it shows a toast, reports a pay type built
 * from the launching intent's extras, then asks the activity to refresh user info. A failure maps
 * the Alipay result code to a message in the activity's error dialog, and a cancel uses the same
 * dialog. Each UI step is wrapped in runOnUiThread, so the callback may arrive on any thread.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.util.Log
import android.widget.Toast

import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class MembershipActivityAlipayPaymentCallback(
    private val activity: MembershipActivity
) : SecurePaymentManager.PaymentResultCallback {

    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        Log.d("MembershipActivity", "支付宝支付成功: $orderId")
        activity.runOnUiThread {
            Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show()
            // 友盟统计：支付成功
            val triggerType =
                activity.intent.getStringExtra("trigger_type") ?: "before"
            val isFromRetention = activity.intent.getBooleanExtra("from_retention_popup", false)
            // Any trigger_type outside the six listed values, such as "xyz", falls back to
            // "before", so the tracked pay type stays within a fixed set.
            val payType = when (triggerType) {
            "after" -> "after"
            "before" -> "before"
            "me" -> "me"
            "resultcover" -> "resultcover"
            "resultsave" -> "resultsave"
            "wakeup" -> "wakeup"
            else -> "before"
        }
            // Launches from the retention popup get a suffix: trigger_type "me" with
            // from_retention_popup true is reported as "me_reten".
            val finalPayType =
                if (isFromRetention) "${payType}_reten"
            else payType
            UmengEventTracker.trackPaySuccess(activity, finalPayType)
            UmengEventTracker.trackPayState(activity, "Success")
        }
        // 刷新用户信息
        activity.refreshUserInfoAfterPayment()
    }

    override fun onFailed(
        errorCode: String,
        errorMessage: String,
        paymentMethod: SecurePaymentManager.PaymentMethod
    ) {
        Log.e("MembershipActivity", "支付宝支付失败: $errorCode - $errorMessage")
        activity.runOnUiThread {
            // 友盟统计：支付失败
            UmengEventTracker.trackPayState(activity, "fail")

            // Codes not listed fall through to the raw errorMessage, so the dialog text then
            // depends on what the payment manager passes in.
            val message = when (errorCode) {
                "4000" -> "订单支付失败，请检查订单信息"
                "5000" -> "重复请求，请稍后重试"
                "6005" -> "支付失败，请重试"
                "6002" -> "网络连接出错，请检查网络"
                "6004" -> "支付结果未知，请查询订单状态"
                "8000" -> "支付处理中，请稍后查询"
                "ALIPAY_NOT_INSTALLED" -> "请先安装支付宝客户端"
                else -> "支付失败: $errorMessage"
            }

            // 统一使用自定义错误弹窗
            activity.showPaymentErrorDialog("支付宝支付失败: $message")
        }
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        Log.d("MembershipActivity", "支付宝支付取消")
        activity.runOnUiThread {
            // 用户取消也统一使用自定义错误弹窗
            activity.showPaymentErrorDialog("支付已取消")
        }
    }
}
