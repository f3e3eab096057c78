/*
 * Decides what follows once the result-overlay popup config is fetched. When PayPopManager reports
 * audit mode, it skips the popup entirely. Otherwise a non-null config opens the membership popup,
 * and a null config unlocks saving and sharing directly.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager

class ResultOverlayPopupCallback(private val activity: QWACreationResultActivity) :
    (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(config: SzkjGoodsPayPopRespVO?) {
        val payPopManager = PayPopManager.getInstance()
        val viewType = payPopManager.viewType
        // Only viewType 0 counts as audit mode; any other value continues to the config check.
        val isAuditMode = viewType == 0
        LogUtils.d("CreationResultActivity", "获取viewType: $viewType, isAuditMode: $isAuditMode")

        if (isAuditMode) {
            LogUtils.d("CreationResultActivity", "审核模式（viewType=0），跳过结果上盖弹窗和会员流程")
            activity.enableSaveAndShareButtons()
            return
        }

        // The save and share buttons are enabled here only when no popup is shown; the popup path
        // leaves them as they are.
        if (config != null) {
            LogUtils.d("CreationResultActivity", "检测到结果上盖付费弹窗配置，显示弹窗")
            LogUtils.d("CreationResultActivity", "结果上盖弹窗配置: ${config.name}, 状态: ${config.status}")
            activity.showMembershipPopup(config)
        } else {
            LogUtils.d("CreationResultActivity", "无需显示结果上盖付费弹窗（可能配置不存在或已禁用）")
            activity.enableSaveAndShareButtons()
        }
    }
}
