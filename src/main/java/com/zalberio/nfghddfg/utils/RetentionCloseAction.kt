/*
 * Runs when the retention popup's close button is pressed. It dismisses the popup, clears the
 * shared PayPopTriggerManager.currentRetentionPopup reference, and then decides how the caller
 * continues. A supplied onRetentionDialogClosed takes precedence and receives the config.
 * Otherwise the config's necessarily flag decides what onConfigLoaded receives.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.ui.dialog.RetentionPopupWindow

/**
 * [PayPopTriggerManager.showRetentionDialog] 中「关闭」按钮的回调：
 * 根据是否来自模板详情、是否硬卡等决定继续制作或返回当前详情页，
 * 调用 onRetentionDialogClosed 或 onConfigLoaded。
 */
internal class RetentionCloseAction(
    private val isFromTemplateDetail: Boolean,
    private val retentionPopup: RetentionPopupWindow,
    private val onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO) -> Unit)?,
    private val config: SzkjGoodsPayPopRespVO,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        LogUtils.d("PayPopTriggerManager", "用户关闭挽留弹窗，检查是否硬卡，isFromTemplateDetail=$isFromTemplateDetail")
        retentionPopup.dismiss()
        // Cleared right after dismiss so the manager no longer references a popup that is already
        // gone.
        PayPopTriggerManager.currentRetentionPopup = null

        if (onRetentionDialogClosed != null) {
            LogUtils.d("PayPopTriggerManager", "挽留弹窗关闭后执行 onRetentionDialogClosed 回调，传递config用于硬卡判断")
            onRetentionDialogClosed(config)
        } else if (isFromTemplateDetail) {
            LogUtils.d("PayPopTriggerManager", "从模板详情页来的，但 onRetentionDialogClosed 回调为 null，回退到硬卡判断逻辑")
            // necessarily == 1 passes the config back, which keeps the user on the current detail
            // page; any other value passes null so the making flow continues.
            if (config.necessarily == 1) {
                LogUtils.d("PayPopTriggerManager", "硬卡模式，返回当前详情界面")
                onConfigLoaded?.invoke(config)
            } else {
                LogUtils.d("PayPopTriggerManager", "非硬卡模式，继续制作流程")
                onConfigLoaded?.invoke(null)
            }
        } else {
            // Same rule as the template-detail branch: only necessarily == 1 returns the config to
            // onConfigLoaded, otherwise null.
            if (config.necessarily == 1) {
                LogUtils.d("PayPopTriggerManager", "硬卡模式，返回当前详情界面")
                onConfigLoaded?.invoke(config)
            } else {
                LogUtils.d("PayPopTriggerManager", "非硬卡模式，继续制作流程")
                onConfigLoaded?.invoke(null)
            }
        }
    }
}
