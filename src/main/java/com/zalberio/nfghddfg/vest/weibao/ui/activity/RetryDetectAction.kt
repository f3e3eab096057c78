/*
 * Captures an image path, template type and prompt so that a later call reruns
 * detectFaceAndStartCreation with the same inputs.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

class RetryDetectAction(
    private val activity: WWAVestFourActivity,
    private val imagePath: String,
    private val templateType: Int,
    private val promptText: String
) : () -> Unit {
    override fun invoke() {
        activity.detectFaceAndStartCreation(imagePath, templateType, promptText)
    }
}
