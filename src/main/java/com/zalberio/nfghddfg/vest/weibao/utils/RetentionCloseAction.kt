/*
 * Close handler for the retention popup: it dismisses the popup, clears the manager's shared
 * currentRetentionPopup field, then decides what the caller receives. A non-null
 * onRetentionDialogClosed takes priority and gets the config. Otherwise onConfigLoaded gets the
 * config in hard-block mode, or null to continue.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RetentionPopupWindow

/**
 * 留存弹窗关闭按钮的点击处理
 */
class RetentionCloseAction(
    private val isFromTemplateDetail: Boolean,
    private val retentionPopup: RetentionPopupWindow,
    private val onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
    private val config: SzkjGoodsPayPopRespVO,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        LogUtils.d("PayPopTriggerManager", "用户关闭挽留弹窗，检查是否硬卡，isFromTemplateDetail=$isFromTemplateDetail")
        retentionPopup.dismiss()
        // Cleared so the manager's shared field no longer points at the dismissed popup.
        PayPopTriggerManager.currentRetentionPopup = null
        if (onRetentionDialogClosed != null) {
            LogUtils.d("PayPopTriggerManager", "挽留弹窗关闭后执行 onRetentionDialogClosed 回调，传递config用于硬卡判断")
            onRetentionDialogClosed.invoke(config)
        } else {
            // Both branches run the same checks and calls, so isFromTemplateDetail only changes
            // which log line is written.
            if (isFromTemplateDetail) {
                LogUtils.d("PayPopTriggerManager", "从模板详情页来的，但 onRetentionDialogClosed 回调为 null，回退到硬卡判断逻辑")
                // necessarily == 1 is the hard-block case and passes the config back. Any other
                // value, including null, passes null so the flow continues.
                if (config.necessarily == 1) {
                    LogUtils.d("PayPopTriggerManager", "硬卡模式，返回当前详情界面")
                    onConfigLoaded?.invoke(config)
                } else {
                    LogUtils.d("PayPopTriggerManager", "非硬卡模式，继续制作流程")
                    onConfigLoaded?.invoke(null)
                }
            } else {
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
}
