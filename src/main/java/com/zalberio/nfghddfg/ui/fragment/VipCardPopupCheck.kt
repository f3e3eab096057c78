/*
 * Stateless check that reads an optional pay-popup config and only logs which branch applies; it
 * returns Unit in every case.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils

internal object VipCardPopupCheck : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(popupConfig: SzkjGoodsPayPopRespVO?) {
        if (popupConfig != null) {
            LogUtils.d("MineFragment", "检测到付费弹窗配置或挽留弹窗关闭")
            // Only the value 1 takes the early return; any other value, such as 0, logs and falls
            // through.
            if (popupConfig.necessarily == 1) {
                LogUtils.d("MineFragment", "硬卡模式，不继续流程")
                return
            }
            LogUtils.d("MineFragment", "非硬卡模式，继续流程")
        } else {
            LogUtils.d("MineFragment", "无需显示付费弹窗，继续流程")
        }
    }
}
