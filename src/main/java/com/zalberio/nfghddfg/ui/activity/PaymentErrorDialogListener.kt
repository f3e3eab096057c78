/*
 * Listens to the payment error dialog. The main action dismisses the dialog and asks the activity
 * to retry the last payment, the close button only dismisses it, and the three terms links are
 * ignored.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.utils.LogUtils

private const val TAG = "CreationResultActivity"

/**
 * 支付错误弹窗的监听器
 */
class PaymentErrorDialogListener(
    private val errorDialog: CommonPopupDialog,
    private val activity: MFCCreationResultActivity
) : CommonPopupDialog.OnDialogClickListener {
    override fun onMainActionClick() {
        LogUtils.d(TAG, "用户点击再试一次")
        // Dismissing before retrying keeps this error dialog off screen while the new payment
        // attempt starts.
        errorDialog.dismiss()
        activity.retryLastPayment() // 调用Activity的重试方法
    }

    override fun onCloseClick() {
        LogUtils.d(TAG, "用户点击关闭错误弹窗")
        errorDialog.dismiss()
    }

    // --- 对于不关心的事件，提供空实现 ---

    override fun onUserTermsClick() {
    }

    override fun onSubscriptionTermsClick() {
    }

    override fun onMembershipServiceTermsClick() {
    }
}
