/*
 * Runs when the retention popup in the save flow is dismissed, and continues saving unless the
 * config is a hard block.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class SaveFlowDismissCallback(private val activity: QWACreationResultActivity) :
    (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(config: SzkjGoodsPayPopRespVO?) {
        LogUtils.d("CreationResultActivity", "挽留弹窗关闭，检查硬卡并阻止保存")
        // Only a non-null config with necessarily == 1 stops the flow; a null config continues.
        if (config != null && config.necessarily == 1) {
            LogUtils.d("CreationResultActivity", "硬卡模式，不继续保存流程")
        } else {
            LogUtils.d("CreationResultActivity", "非硬卡模式或无配置，继续保存流程")
            activity.handleSaveContent()
        }
    }
}
