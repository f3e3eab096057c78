package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * [PayPopTriggerManager.showRetentionPopup] 中挽留弹窗的回调：
 * 不论收到的配置是什么，若 onClosed 非 null 则调用 onClosed()。
 */
internal class RetentionPopupClosedCallback(
    private val onClosed: (() -> Unit)?
) : (SzkjGoodsPayPopRespVO?) -> Unit {

    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        // The received config, even null, is ignored. A null onClosed makes this a no-op.
        onClosed?.invoke()
    }
}
