package com.zalberio.nfghddfg.ui.fragment

/**
 * Stateless shared object, usable wherever a (url, index) tap callback is expected.
 */
object BannerImageTapHandler : Function2<String, Int, Unit> {

    // Taps on banner images are intentionally ignored.
    override fun invoke(imageUrl: String, index: Int) {
    }
}
