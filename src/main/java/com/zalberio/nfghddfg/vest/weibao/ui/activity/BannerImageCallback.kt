/*
 * Callback taking an image URL and position whose invoke ignores both.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

object BannerImageCallback : (String, Int) -> Unit {
    override fun invoke(imageUrl: String, position: Int) {}
}
