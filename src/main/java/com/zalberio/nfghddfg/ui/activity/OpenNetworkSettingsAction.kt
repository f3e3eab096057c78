/*
 * A no-argument callback that asks the activity's pre-check manager to open network settings.
 */
package com.zalberio.nfghddfg.ui.activity

/**
 * 打开网络设置动作
 */
class OpenNetworkSettingsAction(private val activity: VestEightActivity) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openNetworkSettings()
    }
}
