/*
 * Wraps the fragment's preCheckManager.openNetworkSettings as a () -> Unit callback, reading
 * preCheckManager each time it is invoked.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * VestEightFragment 预检查打开网络设置回调
 *
 * 用于跳转到网络设置页面的场景
 *
 * @param fragment VestEightFragment实例，用于调用预检查管理器方法
 */
class PreCheckOpenNetworkSettings(private val fragment: VestEightFragment) : () -> Unit {
    override fun invoke() {
        fragment.preCheckManager.openNetworkSettings()
    }
}
