/*
 * Handles taps on the agreement popup. Confirming ticks the activity's agreement checkbox and
 * starts payment with the selected method. The three term links open their pages, and close does
 * nothing.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog

/**
 * 弹窗对话框点击监听器
 */
class PopupDialogClickListener(
    private val activity: MembershipActivity,
    private val dialog: CommonPopupDialog
) : CommonPopupDialog.OnDialogClickListener {

    override fun onCloseClick() {
        // 关闭时不做处理
    }

    /**
     * The checkbox flag is set and both controls are redrawn before payment starts, so the
     * subscribe flow sees the agreement as accepted; the popup is dismissed only afterwards.
     */
    override fun onMainActionClick() {
        // 勾选协议
        activity.isCheckboxChecked = true
        activity.updateCheckboxState()
        activity.updateSubscribeButtonState()

        // 执行订阅操作
        activity.handlePaymentMethodSelected(activity.selectedPaymentMethod)
        dialog.dismiss()
    }

    override fun onUserTermsClick() {
        activity.onUserAgreementClick()
    }

    override fun onSubscriptionTermsClick() {
        activity.onPrivacyPolicyClick()
    }

    override fun onMembershipServiceTermsClick() {
        activity.onMembershipServiceAgreementClick()
    }
}
