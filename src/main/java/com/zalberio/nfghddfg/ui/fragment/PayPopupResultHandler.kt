/*
 * Logs the outcome of the pay-popup check as a top-level function value: null, a config whose
 * necessarily equals 1, and any other config each produce a different log line and nothing else.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 付费弹窗检查结果处理
 */
val PayPopupResultHandler: (SzkjGoodsPayPopRespVO?) -> Unit = { payPopupConfig ->
    if (payPopupConfig != null) {
        LogUtils.d("VideoBFragment", "检测到付费弹窗配置或挽留弹窗关闭")
        if (payPopupConfig.necessarily == 1) {
            LogUtils.d("VideoBFragment", "硬卡模式，不继续流程")
        } else {
            LogUtils.d("VideoBFragment", "非硬卡模式，继续流程")
        }
    } else {
        LogUtils.d("VideoBFragment", "无需显示付费弹窗，继续流程")
    }
}
