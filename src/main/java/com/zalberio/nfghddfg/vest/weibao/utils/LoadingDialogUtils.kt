/*
 * Tracks at most one loading dialog in currentDialog. Each show variant first dismisses the
 * tracked dialog, then creates a new one through LoadingDialog, records it and attaches a dismiss
 * listener. updateMessage, dismiss and isShowing act only on the tracked dialog, and do nothing or
 * return false when none is recorded.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LoadingDialog

/**
 * 加载对话框工具类
 */
object LoadingDialogUtils {

    private var currentDialog: LoadingDialog? = null
    
    /**
     * 显示加载对话框（默认"加载中..."）
     * @param context Context
     * @return LoadingDialog对象
     */
    @JvmStatic
    fun show(context: Context): LoadingDialog {
        return show(context, "加载中...")
    }
    
    /**
     * 显示加载对话框
     * @param context Context
     * @param message 提示文本
     * @return LoadingDialog对象
     */
    @JvmStatic
    fun show(context: Context, message: String): LoadingDialog {
        // 如果已有对话框在显示，先关闭
        dismiss()
        
        val dialog = LoadingDialog.show(context, message)
        currentDialog = dialog
        // The identity check stops a late dismiss callback from an older dialog from clearing the
        // reference to a newer one that has replaced it.
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }
    
    /**
     * 显示不可取消的加载对话框
     * @param context Context
     * @param message 提示文本
     * @return LoadingDialog对象
     */
    @JvmStatic
    fun showUncancelable(context: Context, message: String): LoadingDialog {
        dismiss()
        
        val dialog = LoadingDialog.show(context, message, false, false)
        currentDialog = dialog
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }
    
    /**
     * 显示仅包含进度条和圆形背景的加载对话框（无文字）
     * @param context Context
     * @return LoadingDialog对象
     */
    @JvmStatic
    fun showWithoutText(context: Context): LoadingDialog {
        dismiss()
        val dialog = LoadingDialog.showWithoutText(context)
        currentDialog = dialog
        dialog.setOnDismissListener { if (currentDialog === dialog) currentDialog = null }
        return dialog
    }
    
    /**
     * 更新当前对话框的文本
     * @param message 新的提示文本
     */
    @JvmStatic
    fun updateMessage(message: String) {
        currentDialog?.updateMessage(message)
    }
    
    /**
     * 关闭当前对话框
     */
    @JvmStatic
    fun dismiss() {
        currentDialog?.dismiss()
        // The reference is cleared at once instead of waiting for the dismiss listener, so a show
        // call that follows finds no tracked dialog.
        currentDialog = null
    }
    
    /**
     * 判断对话框是否正在显示
     * @return Boolean
     */
    @JvmStatic
    fun isShowing(): Boolean {
        // The null-safe comparison makes a missing dialog count as not showing.
        return currentDialog?.isShowing() == true
    }
}
