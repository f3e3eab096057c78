/*
 * Function object that asks the activity's preCheckManager to open storage settings.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

class VestFourOpenStorageSettingsAction(
    private val activity: WWAVestFourActivity
) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openStorageSettings()
    }
}
