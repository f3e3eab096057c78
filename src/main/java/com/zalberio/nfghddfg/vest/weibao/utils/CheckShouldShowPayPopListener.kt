/*
 * Turns the pay-pop config response into a yes/no callback. On success it reports true with the
 * config for the stored trigger type, and on error it logs and reports false.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO

/**
 * 检查是否应该展示付费弹窗的回调监听器
 */
class CheckShouldShowPayPopListener(
    private val triggerType: String,
    private val onShouldShow: (Boolean, SzkjGoodsPayPopRespVO?) -> Unit
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        val config = PayPopTriggerManager.findConfigByType(data, triggerType)
        // Only status 0 counts as showable. A missing config or any other status yields (false,
        // null).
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
