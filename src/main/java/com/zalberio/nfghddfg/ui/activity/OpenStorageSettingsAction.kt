/*
 * A no-argument callback that asks the activity's pre-check manager to open storage settings.
 */
package com.zalberio.nfghddfg.ui.activity

/**
 * 打开存储设置动作
 */
class OpenStorageSettingsAction(private val activity: VestEightActivity) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openStorageSettings()
    }
}
