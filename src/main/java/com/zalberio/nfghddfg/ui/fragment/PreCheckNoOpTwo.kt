package com.zalberio.nfghddfg.ui.fragment

/**
 * A second no-argument callback that also does nothing when invoked.
 */
internal object PreCheckNoOpTwo : () -> Unit {
    override fun invoke() {
        // 无操作
    }
}
