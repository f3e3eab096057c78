/*
 * Captures a module and an image path so that face detection can be rerun on the activity later
 * with the same inputs.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * 重试人脸检测操作
 */
class RetryFaceDetectAction(
    private val activity: WWAVestEightActivity,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        activity.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
