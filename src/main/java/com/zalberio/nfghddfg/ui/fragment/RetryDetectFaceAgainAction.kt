/*
 * A retry callback with the same effect as RetryDetectFaceAction: it calls face-library detection
 * again with the captured module and image path.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

internal class RetryDetectFaceAgainAction(
    private val fragment: BMWVestEightFragment,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        // 重试人脸识别流程
        fragment.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
