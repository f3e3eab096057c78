/*
 * Error dialog listener for validation failures; each of its three click events only writes a
 * debug log and changes no state.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的验证错误对话框监听器类
 * 处理验证错误对话框的事件
 */
class ValidationErrorDialogListener : ErrorDialog.OnErrorDialogClickListener {
    override fun onMainActionClick() {
        LogUtils.d("TemplateDetailActivity", "用户点击确认按钮")
    }
    
    /**
     * The secondary action is logged like the other two rather than raising an error.
     */
    override fun onSecondaryActionClick() {
        // 这个方法不应该被调用
        LogUtils.d("TemplateDetailActivity", "onSecondaryActionClick - 不应该被调用")
    }
    
    override fun onCloseClick() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
