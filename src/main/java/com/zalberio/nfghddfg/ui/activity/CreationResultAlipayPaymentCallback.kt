/*
 * Handles Alipay payment results for the creation result screen. Every outcome first sets
 * hasReceivedAnyPaymentCallback and cancels the activity's payment timeout check, and only then
 * reacts. Success shows a toast, reports analytics and refreshes the user info, while failure and
 * cancel open an error dialog.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker

class CreationResultAlipayPaymentCallback(
    private val activity: MFCCreationResultActivity
) : SecurePaymentManager.PaymentResultCallback {
    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        // This is set on every path, but unlike the WeChat callback it leaves
        // hasReceivedPaymentCallback untouched.
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付宝支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        // Both events use the resultcover source label and the Success state; failure and cancel
        // report no analytics here.
        UmengEventTracker.trackPaySuccess(activity, "resultcover")
        UmengEventTracker.trackPayState(activity, "Success")
        // This runs last, after the toast and both tracking events.
        activity.refreshUserInfoAndCloseDialog()
    }

    override fun onFailed(
        errorCode: String,
        errorMessage: String,
        paymentMethod: SecurePaymentManager.PaymentMethod
    ) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "支付宝支付失败: $errorCode - $errorMessage")
        // The errorMessage is shown with a prefix, while errorCode is only logged.
        activity.showPaymentErrorDialog("支付宝支付失败: $errorMessage")
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付宝支付取消")
        activity.showPaymentErrorDialog("支付已取消")
    }
}
