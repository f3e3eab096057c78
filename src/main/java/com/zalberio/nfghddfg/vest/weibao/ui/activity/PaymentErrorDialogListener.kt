/*
 * Handles clicks on the CommonPopupDialog shown for a payment error. Close only dismisses the
 * dialog, while the main action also calls retryLastPayment on QWACreationResultActivity. The
 * three terms-link callbacks do nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 支付错误弹窗监听器
 */
class PaymentErrorDialogListener(
    private val errorDialog: CommonPopupDialog,
    private val activity: QWACreationResultActivity
) : CommonPopupDialog.OnDialogClickListener {

            companion object {
        /**
         * Reuses the activity's log tag, so these clicks are logged with its payment messages.
         */
        private const val TAG = "CreationResultActivity"
    }

    override fun onCloseClick() {
            LogUtils.d(TAG, "用户点击关闭错误弹窗")
        errorDialog.dismiss()
    }

    override fun onMainActionClick() {
            LogUtils.d(TAG, "用户点击再试一次")
        errorDialog.dismiss()
        // The retry is started only after the dialog is dismissed.
        activity.retryLastPayment()
    }

    override fun onUserTermsClick() {
        // 错误弹窗不需要处理用户条款点击
    }

    override fun onSubscriptionTermsClick() {
        // 错误弹窗不需要处理订阅条款点击
    }

    override fun onMembershipServiceTermsClick() {
        // 错误弹窗不需要处理会员服务条款点击
    }
}
