/*
 * Function object that forwards a goods id and iosId to PayPopTriggerManager.payDirectly with the
 * held context.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context

/**
 * 购买回调实现
 */
class PurchaseHandler(
    private val context: Context
) : (Long, Int) -> Unit {
    override fun invoke(goodsId: Long, iosId: Int) {
        PayPopTriggerManager.payDirectly(context, goodsId, iosId)
    }
}
