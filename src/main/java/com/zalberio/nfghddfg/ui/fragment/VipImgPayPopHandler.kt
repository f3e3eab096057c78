/*
 * Reacts to a pay popup config. When necessarily equals 1 it returns early; any other config, or a
 * null one, only logs that the flow continues. Beyond logging, neither path does anything.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils

internal object VipImgPayPopHandler : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(payPopConfig: SzkjGoodsPayPopRespVO?) {
        if (payPopConfig != null) {
            LogUtils.d("PhotoBFragment", "检测到付费弹窗配置或挽留弹窗关闭")
            
            // 检查硬卡模式
            if (payPopConfig.necessarily == 1) {
                LogUtils.d("PhotoBFragment", "硬卡模式，不继续流程")
                return
            }
            
            // 非硬卡模式，继续流程
            LogUtils.d("PhotoBFragment", "非硬卡模式，继续流程")
        } else {
            LogUtils.d("PhotoBFragment", "无需显示付费弹窗，继续流程")
        }
    }
}
