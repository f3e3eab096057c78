/*
 * Invoking it asks the activity's preCheckManager, read at call time, to open network settings.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 打开网络设置页面
 */
class VestEightOpenNetworkSettingsAction(private val activity: WWAVestEightActivity) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openNetworkSettings()
    }
}
