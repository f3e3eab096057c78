/*
 * Handles the agreement popup that MembershipActivity shows before payment. Accepting marks the
 * terms checkbox as checked, refreshes the checkbox and subscribe button, and resumes payment with
 * the method already selected. The three terms links open the matching documents.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog

class MembershipActivityMainDialogListener(
    private val activity: MembershipActivity,
    private val dialog: CommonPopupDialog
) : CommonPopupDialog.OnDialogClickListener {

    override fun onMainActionClick() {
        // 用户点击了同意协议按钮
        activity.isCheckboxChecked = true
        // The flag is set before these refreshes so both read the checked value.
        activity.updateCheckboxState()
        activity.updateSubscribeButtonState()

        // 继续执行支付流程
        activity.handlePaymentMethodSelected(activity.selectedPaymentMethod)
        dialog.dismiss()
    }

    override fun onCloseClick() {
    }

    override fun onUserTermsClick() {
        // 打开用户协议
        activity.onUserAgreementClick()
    }

    override fun onSubscriptionTermsClick() {
        // 打开隐私政策
        activity.onPrivacyPolicyClick()
    }

    override fun onMembershipServiceTermsClick() {
        // 打开会员服务协议
        activity.onMembershipServiceAgreementClick()
    }
}
