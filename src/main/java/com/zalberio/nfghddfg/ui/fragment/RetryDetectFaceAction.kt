/*
 * A no-argument retry callback that runs face-library detection and creation again, using the
 * module and image path captured when it was built.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

internal class RetryDetectFaceAction(
    private val fragment: BMWVestEightFragment,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    override fun invoke() {
        // 重新尝试人脸检测
        fragment.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
