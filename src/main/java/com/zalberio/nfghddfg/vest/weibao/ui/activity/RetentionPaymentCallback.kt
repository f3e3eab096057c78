/*
 * Routes the outcome of a retention-popup payment back to the result activity. Success, failure
 * and cancel each first set hasReceivedAnyPaymentCallback and cancel the activity's payment
 * timeout check before handling their own outcome. Only success tracks the payment events and goes
 * on to refresh user info; failure and cancel both end in the payment error dialog with different
 * messages.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class RetentionPaymentCallback(private val activity: QWACreationResultActivity) : SecurePaymentManager.PaymentResultCallback {

    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        UmengEventTracker.trackPaySuccess(activity, "resultcover_reten")
        UmengEventTracker.trackPayState(activity, "Success")
        // On success, closing the membership dialog is left to the user-info refresh instead of
        // happening here.
        activity.refreshUserInfoAndCloseDialog()
    }

    override fun onFailed(
        errorCode: String,
        errorMessage: String,
        paymentMethod: SecurePaymentManager.PaymentMethod
    ) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "支付失败: $errorCode - $errorMessage")
        activity.showPaymentErrorDialog("支付失败: $errorMessage")
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付取消")
        activity.showPaymentErrorDialog("支付已取消")
    }
}
