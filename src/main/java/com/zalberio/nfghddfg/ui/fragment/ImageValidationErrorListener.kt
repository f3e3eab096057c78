package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

// Click listener for the image validation error dialog; only logs the clicks.
private class ImageValidationErrorListener :
    ErrorDialog.OnErrorDialogClickListener {
    override fun onMainActionClick() {
        LogUtils.d("VestEightFragment", "用户点击确认按钮")
    }

    /**
     * This dialog is not expected to offer a secondary action, so this click is only logged.
     */
    override fun onSecondaryActionClick() {
        LogUtils.d("VestEightFragment", "onSecondaryActionClick - 不应该被调用")
    }

    override fun onCloseClick() {
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }
}
