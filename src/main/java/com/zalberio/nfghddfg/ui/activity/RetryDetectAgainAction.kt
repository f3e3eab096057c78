/*
 * Holds a module and an image path, so invoking it repeats face detection and creation on the
 * activity with those inputs.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

/**
 * 再次检测动作
 */
class RetryDetectAgainAction(
    private val activity: VestEightActivity,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        activity.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
