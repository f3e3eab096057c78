/*
 * A callback that asks the activity's pre-check manager to open the storage settings.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 打开存储权限设置页面
 */
class VestEightOpenStorageSettingsAction(private val activity: WWAVestEightActivity) : () -> Unit {
    override fun invoke() {
        activity.preCheckManager.openStorageSettings()
    }
}
