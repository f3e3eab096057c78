/*
 * Wraps a retention-popup config as a no-argument function that passes that config to
 * checkHardCardAfterRetention on the activity.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO

internal class RetentionConfirmAction(
    private val activity: QWACreationResultActivity,
    private val config: SzkjGoodsPayPopRespVO
) : () -> Unit {
    override fun invoke() {
        // invoke and runRetentionCheck do the same thing, so this can be called as a lambda or
        // directly.
        runRetentionCheck()
    }

    fun runRetentionCheck() {
        activity.checkHardCardAfterRetention(config)
    }
}
