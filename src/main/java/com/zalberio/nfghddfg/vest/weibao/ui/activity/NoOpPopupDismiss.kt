/*
 * A stateless () -> Unit singleton; invoking it has no effect.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

object NoOpPopupDismiss : () -> Unit {
    override fun invoke() {}
}
