/*
 * Stateless no-argument callback for the membership popup; invoking it does nothing.
 */
package com.zalberio.nfghddfg.ui.activity

// 会员弹窗的空回调
internal object MembershipPopupCallback : () -> Unit {
    override fun invoke() {
        // 无操作
    }
}
