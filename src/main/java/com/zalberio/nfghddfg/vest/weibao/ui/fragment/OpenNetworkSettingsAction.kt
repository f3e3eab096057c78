/*
 * A no-argument callback that opens network settings through the fragment's preCheckManager.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * 预检查打开网络设置回调
 */
class OpenNetworkSettingsAction(private val fragment: ChangeFragment) : () -> Unit {
    override fun invoke() {
        fragment.preCheckManager.openNetworkSettings()
    }
}
