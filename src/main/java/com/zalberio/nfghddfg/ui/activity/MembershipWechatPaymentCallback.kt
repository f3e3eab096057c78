/*
 * Handles the WeChat payment result for the membership activity, with all work posted to the UI
 * thread. On success it shows a toast and records a success event, named from the intent's
 * trigger_type and from_retention_popup extras, plus a Success state. It then hands wakeup entries
 * to the wakeup handler and all other entries to a user info refresh. A failure records a fail
 * state and shows a long toast. A cancel shows a short toast and records nothing.
 */
package com.zalberio.nfghddfg.ui.activity

import android.util.Log
import android.widget.Toast
import com.zalberio.nfghddfg.payment.PaymentCallback
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 微信支付回调
 */
class MembershipWechatPaymentCallback(
    private val activity: MembershipActivity
) : PaymentCallback {
    override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
        Log.d("MembershipActivity", "微信支付成功: $orderId")
        activity.runOnUiThread {
            Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show()
            // 确定支付成功事件的前缀
            val prefixSuccess = activity.intent.getStringExtra("trigger_type") ?: "before"
            // A missing or unrecognised trigger_type is tracked under "before".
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
            // Example: "resultsave" coming from the retention popup becomes "resultsave_reten".
            val paySuccessEventName = if (fromRetentionPopup) {
                "${prefixSuccessName}_reten"
            } else {
                prefixSuccessName
            }
            // 统计支付成功事件
            UmengEventTracker.trackPaySuccess(activity, paySuccessEventName)
            // 统计支付状态事件（Success）
            UmengEventTracker.trackPayState(activity, "Success")

            // 唤醒流程进入时走唤醒的支付成功处理，否则刷新用户信息
            if (activity.intent.getStringExtra("trigger_type") == "wakeup") {
                activity.handlePaymentSuccessForWakeup()
            } else {
                activity.refreshUserInfoAfterPayment()
            }
        }
    }

    override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
        Log.e("MembershipActivity", "微信支付失败: $errorCode - $errorMessage")
        activity.runOnUiThread {
            // 统计支付状态事件（fail状态）
            UmengEventTracker.trackPayState(activity, "fail")

            // Known codes map to fixed toast text; unknown codes show the errorMessage passed in,
            // after a generic prefix.
            val errorMsg = when (errorCode) {
                "WECHAT_PAY_ERROR" -> "微信支付异常: $errorMessage"
                "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                else -> "支付失败: $errorMessage"
            }

            // Failures here end in a toast rather than the activity's error dialog, so no retry
            // button is offered on this path.
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPaymentCancel(paymentMethod: Int) {
        Log.d("MembershipActivity", "微信支付取消")
        activity.runOnUiThread {
            // 取消时不统计支付状态事件
            Toast.makeText(activity, "支付已取消", Toast.LENGTH_SHORT).show()
        }
    }
}
