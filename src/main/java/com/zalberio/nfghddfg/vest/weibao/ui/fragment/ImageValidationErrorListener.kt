/*
 * Answers the image validation error dialog's three buttons with log lines only, so none of them
 * changes state or starts another action.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 图片验证错误对话框监听器
 */
internal class ImageValidationErrorListener : ErrorDialog.OnErrorDialogClickListener {
    override fun onCloseClick() {
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }

    override fun onMainActionClick() {
        LogUtils.d("VestEightFragment", "用户点击确认按钮")
    }

    override fun onSecondaryActionClick() {
        // The log text marks this button as one this dialog is not expected to offer.
        LogUtils.d("VestEightFragment", "onSecondaryActionClick - 不应该被调用")
    }
}
