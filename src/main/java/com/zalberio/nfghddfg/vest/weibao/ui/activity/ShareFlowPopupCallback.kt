/*
 * Handles the share-flow popup result. Sharing goes ahead when there is no config, or when the
 * config is not a hard block.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class ShareFlowPopupCallback(private val activity: QWACreationResultActivity) :
    (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(config: SzkjGoodsPayPopRespVO?) {
        // Only necessarily == 1 on a present config prevents handleShareContent, matching the
        // share dismiss callback.
        if (config != null) {
            LogUtils.d("CreationResultActivity", "检测到付费弹窗配置或挽留弹窗关闭")
            if (config.necessarily == 1) {
                LogUtils.d("CreationResultActivity", "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d("CreationResultActivity", "非硬卡模式，继续制作流程")
                activity.handleShareContent()
            }
        } else {
            LogUtils.d("CreationResultActivity", "无需显示付费弹窗，继续分享流程")
            activity.handleShareContent()
        }
    }
}
