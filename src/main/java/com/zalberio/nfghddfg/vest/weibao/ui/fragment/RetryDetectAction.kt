/*
 * Holds the arguments of one face detection attempt, and calls ChangeFragment's
 * detectFaceAndStartCreation again with them each time it is invoked.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * 重试检测回调
 */
class RetryDetectAction(
    private val fragment: ChangeFragment,
    private val imagePath: String,
    private val templateType: Int,
    private val promptText: String
) : () -> Unit {
    override fun invoke() {
        // Repeats detection with the captured arguments.
        fragment.detectFaceAndStartCreation(imagePath, templateType, promptText)
    }
}
