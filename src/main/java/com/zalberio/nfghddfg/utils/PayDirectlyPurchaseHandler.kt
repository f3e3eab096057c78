/*
 * Adapts a Context into the (goodsId, iosId) purchase callback by forwarding both values unchanged
 * to PayPopTriggerManager.payDirectly.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context

/** [PayPopTriggerManager.showRetentionDialog] 中的 purchaseHandler：委托给 [PayPopTriggerManager.payDirectly] */
internal class PayDirectlyPurchaseHandler(
    private val context: Context
) : (Long, Int) -> Unit {
    override fun invoke(goodsId: Long, iosId: Int) {
        PayPopTriggerManager.payDirectly(context, goodsId, iosId)
    }
}
