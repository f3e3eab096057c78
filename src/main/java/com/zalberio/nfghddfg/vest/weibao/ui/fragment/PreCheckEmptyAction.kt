/*
 * A single shared no-argument callback whose invoke does nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * 预检查空回调
 */
object PreCheckEmptyAction : () -> Unit {
    override fun invoke() {
        // 空实现
    }
}
