/*
 * Turns the pay-popup config response into a yes/no decision for one trigger type. The matching
 * config is passed on only when it exists and has status 0. Every other case, including a request
 * error, reports false with a null config.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * [PayPopTriggerManager.checkShouldShowPayPop] 中获取配置回调：根据 resp 判断是否应显示付费弹窗，
 * 通过 onShouldShow 返回结果及对应配置（不显示时配置为 null）。
 */
internal class CheckShouldShowPayPopListener(
    private val triggerType: String,
    private val onShouldShow: (Boolean, SzkjGoodsPayPopRespVO?) -> Unit
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {

    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        val config = PayPopTriggerManager.findConfigByType(data, triggerType)
        // Example: a matching config with status 1 still yields false and null, the same result as
        // when no config matches.
        if (config != null && config.status == 0) {
            onShouldShow(true, config)
        } else {
            onShouldShow(false, null)
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "检查付费弹窗配置失败: $errorMsg")
        onShouldShow(false, null)
    }
}
