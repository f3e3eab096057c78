/*
 * Handles WeChat Pay results for the creation result screen. Each outcome first sets both
 * hasReceivedPaymentCallback and hasReceivedAnyPaymentCallback, then cancels the timeout check.
 * Success shows a toast, tracks the payment and refreshes the user info. Failure turns known error
 * codes into user-facing text, and each outcome reports a pay state event.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker

class CreationResultWechatPaymentCallback(
    private val activity: MFCCreationResultActivity
) : SecurePaymentManager.PaymentResultCallback {
    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        // Both flags are set on every path, whereas the Alipay callback sets only the second one.
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "微信支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        // 上报支付成功埋点
        UmengEventTracker.trackPaySuccess(activity, "resultcover")
        // 上报支付状态埋点（Success）
        UmengEventTracker.trackPayState(activity, "Success")
        // This runs last, after the success toast and both analytics events.
        activity.refreshUserInfoAndCloseDialog()
    }

    override fun onFailed(
        errorCode: String,
        errorMessage: String,
        paymentMethod: SecurePaymentManager.PaymentMethod
    ) {
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "微信支付失败: $errorCode - $errorMessage")
        // Known codes get specific hints; for example, AUTH_DENIED asks the user to check WeChat
        // authorisation. Any other code, including an unrecognised string, falls back to the raw
        // errorMessage.
        val errorMsg = when (errorCode) {
            "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
            "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
            "AUTH_DENIED" -> "微信授权被拒绝，请检查微信授权设置"
            "UNSUPPORT" -> "当前微信版本不支持此功能，请更新微信"
            else -> "微信支付失败: $errorMessage"
        }
        activity.showPaymentErrorDialog(errorMsg)
        // 上报支付状态埋点（Failed）
        UmengEventTracker.trackPayState(activity, "Failed")
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "微信支付取消")
        LogUtils.d("CreationResultActivity", "用户取消了微信支付")
        activity.showPaymentErrorDialog("支付取消")
        // 上报支付状态埋点（Cancel）
        UmengEventTracker.trackPayState(activity, "Cancel")
    }
}
