/*
 * A () -> Unit singleton whose invoke does nothing at all.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
