/*
 * Stateless listener for the validation error dialog. Each of its three click callbacks (confirm,
 * secondary and close) only writes a debug log and triggers no other action.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 验证错误对话框监听器
 * 处理验证错误对话框的点击事件
 */
class ValidationErrorDialogListener : ErrorDialog.OnErrorDialogClickListener {

    /**
     * 主要操作点击回调
     */
    override fun onMainActionClick() {
        LogUtils.d("TemplateDetailActivity", "用户点击确认按钮")
    }

    /**
     * 次要操作点击回调 - 此对话框不需要此功能
     */
    override fun onSecondaryActionClick() {
        // 验证错误对话框不需要第二个按钮，此方法不会被调用
        LogUtils.d("TemplateDetailActivity", "onSecondaryActionClick - 不应该被调用")
    }

    /**
     * 关闭按钮点击回调
     */
    override fun onCloseClick() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
