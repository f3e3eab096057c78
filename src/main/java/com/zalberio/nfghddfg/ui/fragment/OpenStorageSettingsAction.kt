/*
 * Wraps the fragment's storage-settings opener as a no-argument callback.
 */
package com.zalberio.nfghddfg.ui.fragment

internal class OpenStorageSettingsAction(
    private val fragment: BMWVestEightFragment
) : () -> Unit {
    override fun invoke() {
        // 打开存储设置
        fragment.preCheckManager.openStorageSettings()
    }
}
