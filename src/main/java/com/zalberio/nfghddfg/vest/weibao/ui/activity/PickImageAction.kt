/*
 * Function object that forwards each call to the activity's handlePickImage.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

class PickImageAction(
    private val activity: WWAVestFourActivity
) : () -> Unit {
    override fun invoke() {
        activity.handlePickImage()
    }
}
