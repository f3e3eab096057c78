/*
 * Reacts to the outcome of a pay popup by logging which case applies: no config, a config with
 * necessarily equal to 1, or any other config.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 处理付费弹窗完成事件
 */
private object HomeVipImgClickHandler : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(configOrNull: SzkjGoodsPayPopRespVO?) {
        if (configOrNull != null) {
            LogUtils.d("PhotoBFragment", "检测到付费弹窗配置或挽留弹窗关闭")
            // necessarily == 1 returns early; other values fall through.
            if (configOrNull.necessarily == 1) {
                LogUtils.d("PhotoBFragment", "硬卡模式，不继续流程")
                return
            } else {
                LogUtils.d("PhotoBFragment", "非硬卡模式，继续流程")
            }
        } else {
            LogUtils.d("PhotoBFragment", "无需显示付费弹窗，继续流程")
        }
    }
}
