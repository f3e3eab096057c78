/*
 * A singleton no-op callback, usable wherever a parameterless action is expected.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 空的预检查操作
 */
object EmptyPreCheckAction : () -> Unit {
    override fun invoke() {
        // 空实现
    }
}
