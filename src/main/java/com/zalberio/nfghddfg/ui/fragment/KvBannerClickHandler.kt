/*
 * Adapts a position-only click callback by looking the banner up in the given list and passing it
 * to the fragment's handleBannerClick.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO

/**
 * KV Banner 点击处理
 */
class KvBannerClickHandler(
    private val banners: List<SzkjModuleBannerRespAPPVO>,
    private val fragment: BMWVideoBFragment
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        if (position < banners.size) {
            val banner = banners[position]
            fragment.handleBannerClick(banner)
        }
    }
}
