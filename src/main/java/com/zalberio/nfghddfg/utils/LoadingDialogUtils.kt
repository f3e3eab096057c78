package com.zalberio.nfghddfg.utils

import android.content.Context
import com.zalberio.nfghddfg.ui.dialog.LoadingDialog

/**
 * 加载对话框工具类
 * 提供统一的加载对话框显示/隐藏接口
 */
object LoadingDialogUtils {

    /**
     * Only one dialog is tracked; every show first dismisses the previous one, so it is replaced,
     * never stacked.
     */
    private var currentDialog: LoadingDialog? = null

    /**
     * 显示带默认提示文本的加载对话框
     * @param context 上下文
     * @return 对话框实例
     */
    @JvmStatic
    fun show(context: Context): LoadingDialog {
        return show(context, "加载中...")
    }

    /**
     * 显示加载对话框
     * @param context 上下文
     * @param message 加载提示文本
     * @return 对话框实例
     */
    @JvmStatic
    fun show(context: Context, message: String): LoadingDialog {
        // 避免重复显示
        dismiss()
        
        val dialog = LoadingDialog.show(context, message)
        currentDialog = dialog
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }

    /**
     * 显示不可取消的加载对话框
     * @param context 上下文
     * @param message 加载提示文本
     * @return 对话框实例
     */
    @JvmStatic
    fun showUncancelable(context: Context, message: String): LoadingDialog {
        // 避免重复显示
        dismiss()
        
        val dialog = LoadingDialog.show(context, message, false, false)
        currentDialog = dialog
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }

    /**
     * 显示无文本的加载对话框
     * @param context 上下文
     * @return 对话框实例
     */
    @JvmStatic
    fun showWithoutText(context: Context): LoadingDialog {
        // 避免重复显示
        dismiss()
        
        val dialog = LoadingDialog.showWithoutText(context)
        currentDialog = dialog
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }

    /**
     * 更新加载文本
     * @param message 新的加载文本
     */
    @JvmStatic
    fun updateMessage(message: String) {
        // Does nothing when no dialog is tracked.
        currentDialog?.updateMessage(message)
    }

    /**
     * 隐藏加载对话框
     */
    @JvmStatic
    fun dismiss() {
        // A dialog closed by the user stops being tracked once it is dismissed.
        currentDialog?.dismiss()
        currentDialog = null
    }

    /**
     * 对话框是否正在显示
     */
    @JvmStatic
    val isShowing: Boolean
        get() = currentDialog?.isShowing == true
}
