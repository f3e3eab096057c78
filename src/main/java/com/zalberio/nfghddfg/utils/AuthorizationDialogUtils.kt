/*
 * Shows a non-cancelable confirmation dialog built from a custom layout and passes the confirm and
 * cancel button taps to caller callbacks. The full overload does the work. The two shorter
 * overloads delegate to it and supply a cancel callback that shows a toast, either with a fixed
 * refusal message or with the given text. Any exception thrown while building or showing the
 * dialog is logged and reported through onError, which defaults to doing nothing.
 */
package com.zalberio.nfghddfg.utils

import android.app.Activity
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.zalberio.nfghddfg.R

/**
 * 授权对话框工具类
 */
object AuthorizationDialogUtils {

    /**
     * 显示用户授权确认弹窗（iOS风格）
     * @param activity 当前Activity
     * @param onConfirm 点击确认按钮回调
     * @param onCancel 点击"取消"按钮回调
     * @param onError 异常回调
     */
    fun showAuthorizationDialog(
        activity: Activity,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        onError: () -> Unit = {}
    ) {
        try {
            // Because the dialog is not cancelable, the back key and outside touches do not
            // dismiss it, so the buttons below must close it.
            val dialog = AlertDialog.Builder(activity, R.style.IOSDialogStyle)
                .setCancelable(false)
                .create()
            
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_authorization, null)
            dialog.setView(dialogView)
            
            // 显示弹窗
            dialog.show()
            
            // Each handler dismisses the dialog before invoking its callback. If the layout lacks
            // a button id, ?. skips it instead of throwing.
            dialogView.findViewById<Button>(R.id.btn_confirm)?.setOnClickListener {
                dialog.dismiss()
                onConfirm()
            }
            
            dialogView.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
                dialog.dismiss()
                onCancel()
            }
            
            LogUtils.d("AuthorizationDialogUtils", "iOS风格用户授权确认弹窗已显示")
        } catch (e: Exception) {
            LogUtils.e("AuthorizationDialogUtils", "显示用户授权确认弹窗失败: ${e.message}")
            onError()
        }
    }

    /**
     * 简化版本 - 仅需提供确认回调
     * @param activity 当前Activity
     * @param onConfirm 点击确认按钮回调
     */
    fun showAuthorizationDialog(activity: Activity, onConfirm: () -> Unit) {
        // The simplified overloads pass no onError, so a failure is only logged.
        showAuthorizationDialog(
            activity,
            onConfirm = onConfirm,
            onCancel = {
                ToastUtil.show(activity, "您已拒绝授权，无法继续制作")
            }
        )
    }

    /**
     * 带自定义取消提示的简化版本
     * @param activity 当前Activity
     * @param onConfirm 点击确认按钮回调
     * @param cancelMessage 取消时的提示消息
     */
    fun showAuthorizationDialog(
        activity: Activity,
        onConfirm: () -> Unit,
        cancelMessage: String
    ) {
        showAuthorizationDialog(
            activity,
            onConfirm = onConfirm,
            onCancel = {
                ToastUtil.show(activity, cancelMessage)
            }
        )
    }
}
