/*
 * Wraps the fragment's network-settings opener as a no-argument callback.
 */
package com.zalberio.nfghddfg.ui.fragment

internal class OpenNetworkSettingsAction(
    private val fragment: BMWVestEightFragment
) : () -> Unit {
    override fun invoke() {
        // 打开系统网络设置
        fragment.preCheckManager.openNetworkSettings()
    }
}
