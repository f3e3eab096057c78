/*
 * Works like the first retry action: it holds a module and an image path, and on each invoke
 * reruns face-library detection with them.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * 重试人脸检测操作（第二个版本）
 */
class RetryFaceDetectSecondAction(
    private val activity: WWAVestEightActivity,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        activity.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
