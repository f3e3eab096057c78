/*
 * A stateless singleton callback whose invocation has no effect on any state.
 */
package com.zalberio.nfghddfg.ui.activity

/**
 * 预检查的空动作
 */
object PreCheckSkipAction : () -> Unit {
    override fun invoke() {
        // 无操作
    }
}
