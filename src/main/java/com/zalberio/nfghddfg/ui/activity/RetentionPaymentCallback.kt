/*
 * Receives the payment outcome for a purchase started from the retention popup and drives the
 * activity's follow-up. Each outcome first marks that a callback arrived and cancels the pending
 * timeout check. Success then shows a toast, records analytics and refreshes user info, while
 * failure and cancellation both open the payment error dialog.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 挽留弹窗专用支付回调类
 * 处理用户在挽留弹窗中点击按钮购买会员的支付结果
 */
class RetentionPaymentCallback(private val activity: MFCCreationResultActivity) : SecurePaymentManager.PaymentResultCallback {
    
    override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        // All three outcomes start with these same two steps, so a change to timeout handling must
        // be made in each of them.
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付成功: $orderId")
        ToastUtil.show(activity, "支付成功！")
        // Success is tagged with the source resultcover_reten, which sets retention-popup
        // purchases apart in the tracked events.
        UmengEventTracker.trackPaySuccess(activity, "resultcover_reten")
        UmengEventTracker.trackPayState(activity, "Success")
        
        // 刷新用户信息并关闭会员弹窗
        activity.refreshUserInfoAndCloseDialog()
    }
    
    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.e("CreationResultActivity", "支付失败: $errorCode - $errorMessage")
        // Only errorMessage reaches the user; errorCode goes to the log alone.
        activity.showPaymentErrorDialog("支付失败: $errorMessage")
    }
    
    override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
        activity.hasReceivedAnyPaymentCallback = true
        activity.cancelPaymentTimeoutCheck()
        LogUtils.d("CreationResultActivity", "支付取消")
        activity.showPaymentErrorDialog("支付已取消")
    }
}
