/*
 * Handles taps on a payment error popup. The main action closes the popup and asks the activity to
 * repeat its last payment. Close only dismisses it.
 */
package com.zalberio.nfghddfg.ui.activity

import android.util.Log
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog

/**
 * 错误对话框点击监听器
 */
class ErrorDialogClickListener(
    private val errorDialog: CommonPopupDialog,
    private val activity: MembershipActivity
) : CommonPopupDialog.OnDialogClickListener {
    /**
     * The popup is dismissed first, then control goes back to the activity through
     * retryLastPayment.
     */
    override fun onMainActionClick() {
        Log.d("MembershipActivity", "用户点击再试一次")
        errorDialog.dismiss()
        activity.retryLastPayment()
    }

    override fun onCloseClick() {
        Log.d("MembershipActivity", "用户点击关闭错误弹窗")
        errorDialog.dismiss()
    }

    override fun onUserTermsClick() {
        TODO("Not yet implemented")
    }

    override fun onSubscriptionTermsClick() {
        TODO("Not yet implemented")
    }

    override fun onMembershipServiceTermsClick() {
        TODO("Not yet implemented")
    }
}
