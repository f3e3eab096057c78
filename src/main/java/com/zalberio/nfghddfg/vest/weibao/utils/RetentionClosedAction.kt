/*
 * Adapts a no-argument closed callback to the config-callback shape, ignoring the config it
 * receives; a null onClosed makes it a no-op.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO

/**
 * 留存弹窗关闭回调处理
 */
class RetentionClosedAction(
    private val onClosed: (() -> Unit)?
) : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        (onClosed)?.invoke()
    }
}
