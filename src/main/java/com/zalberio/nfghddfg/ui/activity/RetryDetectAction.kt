/*
 * Captures a module and an image path, so invoking it reruns the activity's face detection and
 * creation flow with the same inputs.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

/**
 * 重试检测动作
 */
class RetryDetectAction(
    private val activity: VestEightActivity,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        activity.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
