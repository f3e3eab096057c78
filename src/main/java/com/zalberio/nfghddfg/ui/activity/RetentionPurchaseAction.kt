/*
 * Purchase callback for the retention dialog: it logs the goods id and iosId, then forwards both
 * unchanged to the creation result activity's purchase handler.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 挽留弹窗支付回调
 */
internal class RetentionPurchaseAction(
    private val activity: MFCCreationResultActivity
) : (Long, Int) -> Unit {
    override fun invoke(goodsId: Long, iosId: Int) {
        LogUtils.d("CreationResultActivity", "挽留弹窗发起支付请求 goodsId=$goodsId, iosId=$iosId")
        activity.handleRetentionPurchase(goodsId, iosId)
    }
}
