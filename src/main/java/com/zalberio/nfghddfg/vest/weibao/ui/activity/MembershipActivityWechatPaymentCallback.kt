/*
 * Receives WeChat payment outcomes through PaymentCallback and reports them for
 * MembershipActivity. Success shows a toast and sends the same pay-type analytics as the Alipay
 * path, built from the trigger_type and from_retention_popup intent extras. A failure tracks a
 * fail state and shows a toast mapped from the error code, and a cancel shows a short toast.
 * Unlike the Alipay callback, success here does not call refreshUserInfoAfterPayment, and errors
 * use toasts rather than the error dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.util.Log
import android.widget.Toast

import com.zalberio.nfghddfg.vest.weibao.payment.PaymentCallback
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class MembershipActivityWechatPaymentCallback(
    private val activity: MembershipActivity
) : PaymentCallback {

    override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
        Log.d("MembershipActivity", "微信支付成功: $orderId")
        activity.runOnUiThread {
            Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show()
            // 友盟统计：支付成功
            val triggerType =
                activity.intent.getStringExtra("trigger_type") ?: "before"
            val isFromRetention = activity.intent.getBooleanExtra("from_retention_popup", false)
            // Missing or unknown trigger_type values become "before": "wakeup" stays "wakeup", and
            // "foo" becomes "before".
            val payType = when (triggerType) {
            "after" -> "after"
            "before" -> "before"
            "me" -> "me"
            "resultcover" -> "resultcover"
            "resultsave" -> "resultsave"
            "wakeup" -> "wakeup"
            else -> "before"
        }
            // With from_retention_popup true, "after" is reported as "after_reten".
            val finalPayType =
                if (isFromRetention) "${payType}_reten"
            else payType
            UmengEventTracker.trackPaySuccess(activity, finalPayType)
            UmengEventTracker.trackPayState(activity, "Success")
        }
    }

    override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
        Log.e("MembershipActivity", "微信支付失败: $errorCode - $errorMessage")
        activity.runOnUiThread {
            // 友盟统计：支付失败
            UmengEventTracker.trackPayState(activity, "fail")

            // Only "WECHAT_PAY_ERROR" and unlisted codes include errorMessage in the text.
            val message = when (errorCode) {
                "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                "WECHAT_PAY_ERROR" -> "微信支付异常: $errorMessage"
                else -> "支付失败: $errorMessage"
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPaymentCancel(paymentMethod: Int) {
        Log.d("MembershipActivity", "微信支付取消")
        activity.runOnUiThread {
            Toast.makeText(activity, "支付已取消", Toast.LENGTH_SHORT).show()
        }
    }
}
