/*
 * Decides, once the result-page pay popup config is known, whether the creation result activity
 * opens a membership popup or simply unlocks saving and sharing. Audit mode and a null config both
 * unlock the buttons. Only a non-null config outside audit mode opens the popup.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager

private const val TAG = "CreationResultActivity"

/**
 * 制作结果页面付费弹窗成功回调处理
 */
internal class OnCreateResultPopupCallback(
    private val activity: MFCCreationResultActivity
) : (SzkjGoodsPayPopRespVO?) -> Unit {
    
    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        val viewType = PayPopManager.getInstance().getViewType()
        // A view type of 0 from PayPopManager counts as audit mode, which wins over any config
        // passed in, even a non-null one.
        val isAuditMode = viewType == 0
        LogUtils.d(TAG, "获取viewType: $viewType, isAuditMode: $isAuditMode")
        
        if (isAuditMode) {
            LogUtils.d(TAG, "审核模式（viewType=0），跳过结果上盖弹窗和会员流程")
            activity.enableSaveAndShareButtons()
            return
        }
        
        // In this branch the callback does not enable the save and share buttons.
        if (vo != null) {
            LogUtils.d(TAG, "检测到结果上盖付费弹窗配置，显示弹窗")
            LogUtils.d(TAG, "结果上盖弹窗配置: ${vo.name}, 状态: ${vo.status}")
            // 展示开会员弹窗
            activity.showMembershipPopup(vo)
        } else {
            LogUtils.d(TAG, "无需显示结果上盖付费弹窗（可能配置不存在或已禁用）")
            activity.enableSaveAndShareButtons()
        }
    }
}
