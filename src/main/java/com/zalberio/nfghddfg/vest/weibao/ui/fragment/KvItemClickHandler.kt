/*
 * Maps a tapped KV position to its banner and passes it to the fragment's handleBannerClick;
 * positions at or past the list's end are ignored.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO

/**
 * 处理KV点击事件
 */
internal class KvItemClickHandler(
    private val banners: List<SzkjModuleBannerRespAPPVO>,
    private val fragment: QQPhotoBFragment
) : (Int) -> Unit {
    
    override fun invoke(position: Int) {
        if (position < banners.size) {
            val banner = banners[position]
            fragment.handleBannerClick(banner)
        }
    }
}
