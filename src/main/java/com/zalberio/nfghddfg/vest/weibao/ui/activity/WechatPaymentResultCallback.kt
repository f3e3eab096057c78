/*
 * Passes WeChat payment results from SecurePaymentManager on to QWACreationResultActivity. Each
 * outcome first sets both callback flags and cancels the activity's timeout check. On success it
 * shows a toast, records two Umeng events and calls refreshUserInfoAndCloseDialog. On failure or
 * cancel it shows the payment error dialog and records a "Failed" or "Cancel" pay state.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class WechatPaymentResultCallback(
    private val activity: QWACreationResultActivity
) : SecurePaymentManager.PaymentResultCallback {

    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        // Sets hasReceivedPaymentCallback as well, which the Alipay callback does not.
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "微信支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        UmengEventTracker.trackPaySuccess(activity, "resultcover")
        UmengEventTracker.trackPayState(activity, "Success")
        activity.refreshUserInfoAndCloseDialog()
    }

    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "微信支付失败: $errorCode - $errorMessage")
        // Known WeChat error codes get fixed user-facing messages. For example, "SENT_FAILED" asks
        // the user to check the network. Any other code, such as "X" with errorMessage "timeout",
        // falls to the else branch and shows the generic prefix followed by "timeout".
        val errorMsg = when (errorCode) {
            "UNSUPPORT" -> "当前微信版本不支持此功能，请更新微信"
            "AUTH_DENIED" -> "微信授权被拒绝，请检查微信授权设置"
            "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
            "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
            else -> "微信支付失败: $errorMessage"
        }
        activity.showPaymentErrorDialog(errorMsg)
        // The pay state is recorded after the dialog is shown, whichever message was chosen.
        UmengEventTracker.trackPayState(activity, "Failed")
    }

    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedPaymentCallback = true
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "微信支付取消")
        LogUtils.d("CreationResultActivity", "用户取消了微信支付")
        // A cancel uses the same error dialog as a failure, only with a different message.
        activity.showPaymentErrorDialog("支付取消")
        UmengEventTracker.trackPayState(activity, "Cancel")
    }
}
