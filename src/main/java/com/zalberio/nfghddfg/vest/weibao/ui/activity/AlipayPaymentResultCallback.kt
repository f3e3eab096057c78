/*
 * Passes Alipay payment results from SecurePaymentManager on to QWACreationResultActivity. Each of
 * the three outcomes first sets the activity's hasReceivedAnyPaymentCallback flag and calls
 * cancelPaymentTimeoutCheck, and only then logs and updates the UI. On success it shows a toast,
 * records two Umeng events and calls refreshUserInfoAndCloseDialog. On failure or cancel it shows
 * the activity's payment error dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class AlipayPaymentResultCallback(
    private val activity: QWACreationResultActivity
) : SecurePaymentManager.PaymentResultCallback {

    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        // Only hasReceivedAnyPaymentCallback is set here, while the WeChat callback in this
        // package also sets hasReceivedPaymentCallback.
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付宝支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        UmengEventTracker.trackPaySuccess(activity, "resultcover")
        UmengEventTracker.trackPayState(activity, "Success")
        activity.refreshUserInfoAndCloseDialog()
    }

    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "支付宝支付失败: $errorCode - $errorMessage")
        // Only errorMessage reaches the dialog, and errorCode goes only to the log.
        activity.showPaymentErrorDialog("支付宝支付失败: $errorMessage")
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付宝支付取消")
        activity.showPaymentErrorDialog("支付已取消")
    }
}
