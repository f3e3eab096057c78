/*
 * Shows a non-cancellable confirmation dialog built from a custom layout and sends the two button
 * taps to caller callbacks. The two shorter overloads pass to the full one, using a toast for
 * cancel and doing nothing on error. Any exception while building or showing the dialog is logged
 * and reported through onError instead of being thrown.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.Activity
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.zalberio.nfghddfg.R

/**
 * 用户授权确认弹窗工具类
 * 专门处理用户授权确认弹窗的显示
 * 支持iOS风格的现代化对话框
 */
object AuthorizationDialogUtils {

    /**
     * 显示iOS风格的用户授权确认弹窗
     * @param activity 当前Activity
     * @param onConfirm 确认回调
     * @param onCancel 取消回调
     * @param onError 错误回调
     */
    fun showAuthorizationDialog(
        activity: Activity,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        onError: () -> Unit = {}
    ) {
        try {
            // setCancelable(false) blocks back-press and outside-tap dismissal, so only the two
            // buttons close the dialog.
            val alertDialog = AlertDialog.Builder(activity, R.style.IOSDialogStyle)
                .setCancelable(false) // 设置为不可取消，防止误触
                .create()

            val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_authorization, null)

            alertDialog.setView(dialogView)

            alertDialog.show()

            // 设置按钮事件
            dialogView.findViewById<Button>(R.id.btn_confirm)?.setOnClickListener {
                // The dialog is dismissed before onConfirm runs, so it is already gone when the
                // callback executes.
                alertDialog.dismiss()
                onConfirm()
            }

            dialogView.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
                alertDialog.dismiss()
                onCancel()
            }

            LogUtils.d("AuthorizationDialogUtils", "iOS风格用户授权确认弹窗已显示")
        } catch (e: Exception) {
            // Callback exceptions happen later, on click, so only setup failures reach this
            // handler.
            LogUtils.e("AuthorizationDialogUtils", "显示用户授权确认弹窗失败: ${e.message}")
            onError()
        }
    }

    /**
     * 显示默认的用户授权确认弹窗（确认后继续制作）
     * @param activity 当前Activity
     * @param onConfirm 确认后的回调，通常是继续制作
     */
    fun showAuthorizationDialog(activity: Activity, onConfirm: () -> Unit) {
        // Cancel shows a fixed refusal toast, and errors are ignored.
        showAuthorizationDialog(
            activity,
            onConfirm,
            { ToastUtil.show(activity, "您已拒绝授权，无法继续制作") },
            { }
        )
    }

    /**
     * 显示用户授权确认弹窗（自定义取消提示）
     * @param activity 当前Activity
     * @param onConfirm 确认后的回调
     * @param cancelMessage 取消时的提示消息
     */
    fun showAuthorizationDialog(activity: Activity, onConfirm: () -> Unit, cancelMessage: String) {
        showAuthorizationDialog(
            activity,
            onConfirm,
            { ToastUtil.show(activity, cancelMessage) },
            { }
        )
    }
}
