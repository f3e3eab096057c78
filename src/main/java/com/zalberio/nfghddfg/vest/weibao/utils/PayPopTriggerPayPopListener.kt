/*
 * Receives the pay-popup configuration response and acts on the single entry whose type matches
 * triggerType, as picked by PayPopTriggerManager.findConfigByType. When that entry has status 0
 * the membership screen opens for it; with showRetentionDialog set,
 * PayPopTriggerManager.setupMembershipCloseListener also receives the context, the entry and both
 * callbacks. Otherwise onConfigLoaded is called with null right after navigation. A missing entry,
 * a nonzero status and a request error each end in onConfigLoaded(null) with no navigation.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO

class PayPopTriggerPayPopListener internal constructor(
    private val triggerType: String,
    private val showRetentionDialog: Boolean,
    private val context: Context,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
    private val isFromTemplateDetail: Boolean,
    private val onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        LogUtils.d("PayPopTriggerManager", "获取付费弹窗配置成功")
        val config: SzkjGoodsPayPopRespVO? =
            PayPopTriggerManager.findConfigByType(data, triggerType)
        if (config != null) {
            LogUtils.d(
                "PayPopTriggerManager",
                "找到配置: " + config.name + ", 状态: " + config.status
            )
            // Only status 0 counts as enabled; any other value, including codes this class does
            // not know, goes to the disabled branch and reports null.
            if (config.status == 0) {
                LogUtils.d(
                    "PayPopTriggerManager",
                    "配置已启用，showRetentionDialog = " + showRetentionDialog
                )
                // 无论showRetentionDialog是true还是false，都先进入会员界面
                // 差异：仅在showRetentionDialog=true时设置会员界面关闭监听器，用于后续检查挽留弹窗
                if (showRetentionDialog) {
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "新流程：先进入会员界面，关闭后再检查挽留弹窗"
                    )
                    // Navigation comes before the listener is set up, and this branch does not
                    // call onConfigLoaded itself; both callbacks go to
                    // setupMembershipCloseListener instead.
                    PayPopTriggerManager.navigateToMembership(context, config)

                    PayPopTriggerManager.setupMembershipCloseListener(
                        context, config,
                        onConfigLoaded, isFromTemplateDetail, onRetentionDialogClosed
                    )
                } else {
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "showRetentionDialog=false：直接跳转会员界面，不设置监听器"
                    )
                    // 直接跳转会员界面，不设置监听器
                    PayPopTriggerManager.navigateToMembership(context, config)
                    // Null is passed even though the membership screen was opened, so from the
                    // argument alone the caller cannot tell this case apart from a missing or
                    // disabled config.
                    onConfigLoaded?.invoke(null)
                }
            } else {
                LogUtils.d("PayPopTriggerManager", "配置已禁用，跳过")
                onConfigLoaded?.invoke(null)
            }
        } else {
            LogUtils.d("PayPopTriggerManager", "未找到对应类型的配置")
            onConfigLoaded?.invoke(null)
        }
    }

    /**
     * The error code is not used; the caller gets the same null as for a missing or disabled
     * entry.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "获取付费弹窗配置失败: " + errorMsg)
        onConfigLoaded?.invoke(null)
    }
}
