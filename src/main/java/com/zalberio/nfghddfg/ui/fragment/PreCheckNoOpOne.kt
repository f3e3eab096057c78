package com.zalberio.nfghddfg.ui.fragment

/**
 * A no-argument callback that does nothing, for prompts needing no action.
 */
internal object PreCheckNoOpOne : () -> Unit {
    override fun invoke() {
        // 无操作
    }
}
