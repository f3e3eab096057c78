/*
 * Maps a tapped KV index to the banner at that index and hands it to the fragment's banner click
 * handling; indices past the list's end are ignored.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO

/**
 * KV item 点击处理器
 */
internal class KvItemClickHandler(
    private val banners: List<SzkjModuleBannerRespAPPVO>,
    private val fragment: BMWPhotoBFragment
) : (Int) -> Unit {
    override fun invoke(globalIndex: Int) {
        if (globalIndex < banners.size) {
            fragment.handleBannerClick(banners[globalIndex])
        }
    }
}
