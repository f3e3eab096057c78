/*
 * Acts as a two-argument function for the retention popup. It logs goodsId and iosId and passes
 * both unchanged to handleRetentionPurchase.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

internal class RetentionPurchaseAction(
    private val activity: QWACreationResultActivity
) : (Long, Int) -> Unit {
    override fun invoke(goodsId: Long, iosId: Int) {
            LogUtils.d(
                "CreationResultActivity",
                "挽留弹窗发起支付请求 goodsId=$goodsId, iosId=$iosId"
            )
        activity.handleRetentionPurchase(goodsId, iosId)
    }
}
