/*
 * Handles the response of a pay-popup config request by picking the entry that matches
 * triggerType. When that entry's status is 0, it opens the membership screen through
 * PayPopTriggerManager. With showRetentionDialog set, the callbacks are then handed to
 * setupMembershipCloseListener after navigation. In every other outcome, including a failed
 * request, onConfigLoaded receives null at once.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * 付费弹窗触发监听器
 * 处理付费弹窗配置加载的响应回调
 */
class TriggerPayPopListener(
    private val triggerType: String,
    private val showRetentionDialog: Boolean,
    private val context: Context,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
    private val isFromTemplateDetail: Boolean,
    private val onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {

    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        LogUtils.d("PayPopTriggerManager", "获取付费弹窗配置成功")
        
        // A null result here skips all navigation and falls through to the final else branch,
        // which reports null.
        val config = PayPopTriggerManager.findConfigByType(data, triggerType)

        if (null != config) {
            LogUtils.d("PayPopTriggerManager", "找到配置: ${config.name}, 状态: ${config.status}")

            // Only status 0 counts as enabled; any other value, such as 1, takes the disabled
            // branch without navigating.
            if (config.status == 0) {
                // 配置已启用
                LogUtils.d("PayPopTriggerManager", "配置已启用，showRetentionDialog = $showRetentionDialog")
                
                // Navigation happens before the close listener is registered, and onConfigLoaded
                // is not invoked here but handed on together with onRetentionDialogClosed.
                if (showRetentionDialog) {
                    // 新流程：不直接显示留存弹窗，而是跳转到会员界面
                    // 当从会员界面关闭时，才会检查是否显示留存弹窗
                    LogUtils.d("PayPopTriggerManager", "新流程：先进入会员界面，关闭后再检查挽留弹窗")
                    
                    // 跳转到会员界面
                    PayPopTriggerManager.navigateToMembership(context, config)
                    
                    // 设置会员界面关闭监听，关闭后检查是否需要显示留存弹窗
                    PayPopTriggerManager.setupMembershipCloseListener(
                        context,
                        config,
                        onConfigLoaded,
                        isFromTemplateDetail,
                        onRetentionDialogClosed
                    )
                } else {
                    // 不显示留存弹窗，直接跳转到会员界面
                    LogUtils.d("PayPopTriggerManager", "showRetentionDialog=false：直接跳转会员界面，不设置监听器")
                    
                    // 跳转到会员界面
                    PayPopTriggerManager.navigateToMembership(context, config)
                    
                    // 不设置关闭监听器，直接回调
                    onConfigLoaded?.invoke(null)
                }
            } else {
                // A disabled entry ends with the same null callback as a missing one, so the
                // caller cannot tell the two apart.
                LogUtils.d("PayPopTriggerManager", "配置已禁用，跳过")
                onConfigLoaded?.invoke(null)
            }
        } else {
            LogUtils.d("PayPopTriggerManager", "未找到对应类型的配置")
            onConfigLoaded?.invoke(null)
        }
    }

    /**
     * The error code is not used; only the message is logged before the caller gets null.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "获取付费弹窗配置失败: $errorMsg")
        onConfigLoaded?.invoke(null)
    }
}
