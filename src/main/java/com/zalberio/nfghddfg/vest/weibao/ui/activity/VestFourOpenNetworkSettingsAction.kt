/*
 * Function object that asks the activity's preCheckManager to open network settings.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

class VestFourOpenNetworkSettingsAction(
    private val activity: WWAVestFourActivity
) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openNetworkSettings()
    }
}
