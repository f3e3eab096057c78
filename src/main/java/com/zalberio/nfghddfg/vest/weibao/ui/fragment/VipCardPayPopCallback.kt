/*
 * Receives the member card pay popup configuration and only logs which path applies, with no state
 * and no effect beyond logging.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 会员卡片付费弹窗的回调
 * 
 * 根据付费弹窗配置记录是否继续流程
 */
internal class VipCardPayPopCallback : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(payPopRespVO: SzkjGoodsPayPopRespVO?) {
        // 处理付费弹窗回调
        if (payPopRespVO != null) {
            LogUtils.d("MineFragment", "检测到付费弹窗配置或挽留弹窗关闭")
            // 如果是硬卡模式，不继续流程
            if (payPopRespVO.necessarily == 1) {
                // A necessarily value of 1 marks hard-gate mode. This return and the fall-through
                // both just end invoke, so callers see no difference.
                LogUtils.d("MineFragment", "硬卡模式，不继续流程")
                return
            }
            LogUtils.d("MineFragment", "非硬卡模式，继续流程")
        } else {
            LogUtils.d("MineFragment", "无需显示付费弹窗，继续流程")
        }
    }
}
