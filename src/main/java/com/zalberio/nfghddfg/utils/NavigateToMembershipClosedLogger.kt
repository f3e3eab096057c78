/*
 * Popup-closed callback that only writes a debug log, so closing the wakeup retention popup runs
 * no further close handling.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/** wakeup 挽留弹窗关闭时只记录日志，不重复触发 onClosed */
internal object NavigateToMembershipClosedLogger : (SzkjGoodsPayPopRespVO?) -> Unit {
    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        LogUtils.d("PayPopTriggerManager",
            "R5.6 阶段 5 wakeup 挽留关闭, 不重复触发 onClosed")
    }
}
