/*
 * Reacts to the payment error popup. The main action closes the dialog and asks MembershipActivity
 * to retry the last payment, and the close action only dismisses the dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.util.Log

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog

class MembershipActivityPaymentErrorListener(
    private val errorDialog: CommonPopupDialog,
    private val activity: MembershipActivity
) : CommonPopupDialog.OnDialogClickListener {

    override fun onMainActionClick() {
        // 用户点击再试一次
        Log.d("MembershipActivity", "用户点击再试一次")
        // The dialog is dismissed first, so the retry starts with this popup already gone.
        errorDialog.dismiss()
        // 重新尝试支付
        activity.retryLastPayment()
    }

    override fun onCloseClick() {
        // 用户点击关闭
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
