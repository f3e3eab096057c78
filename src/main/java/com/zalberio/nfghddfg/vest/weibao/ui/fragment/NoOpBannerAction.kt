/*
 * Banner click handler that ignores the tapped image URL and its position.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

internal object NoOpBannerAction : (String, Int) -> Unit {
    override fun invoke(imageUrl: String, position: Int) {}
}
