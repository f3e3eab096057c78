/*
 * A stateless singleton callback that does nothing when invoked, for prompts needing no follow-up.
 */
package com.zalberio.nfghddfg.ui.activity

// ==================== 预检查相关Action ====================
/**
 * 预检查无操作动作
 */
object PreCheckNoOpAction : () -> Unit {
    override fun invoke() {
        // 无操作
    }
}
