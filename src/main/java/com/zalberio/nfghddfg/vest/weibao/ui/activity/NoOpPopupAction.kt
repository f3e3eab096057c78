/*
 * A stateless singleton () -> Unit whose invoke does nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

object NoOpPopupAction : () -> Unit {
    override fun invoke() {}
}
