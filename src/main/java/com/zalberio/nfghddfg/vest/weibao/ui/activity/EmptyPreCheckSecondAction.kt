/*
 * A second singleton no-op callback, with the same empty body.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 第二个空的预检查操作
 */
object EmptyPreCheckSecondAction : () -> Unit {
    override fun invoke() {
        // 空实现
    }
}
