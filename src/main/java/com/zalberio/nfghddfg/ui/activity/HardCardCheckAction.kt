/*
 * A function object that, when invoked, has the creation result activity run its hard card check
 * with the captured pay-pop config.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * CreationResultActivity 相关类
 */

/**
 * 硬卡检查操作
 */
internal class HardCardCheckAction(
    private val activity: MFCCreationResultActivity,
    private val config: SzkjGoodsPayPopRespVO
) : () -> Unit {
    override fun invoke() {
        activity.checkHardCardAfterRetention(config)
    }
}
