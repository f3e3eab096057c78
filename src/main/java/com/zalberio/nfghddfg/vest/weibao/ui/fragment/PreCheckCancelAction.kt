/*
 * A stateless no-op callback for when a pre-check is cancelled.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * VestEightFragment 预检查取消回调
 */
object PreCheckCancelAction : () -> Unit {
    override fun invoke() {
        // 不做任何操作
    }
}
