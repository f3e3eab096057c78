/*
 * Banner image callback taking an image URL and a position; it ignores both.
 */
package com.zalberio.nfghddfg.ui.activity

/**
 * Banner 图片回调：不做任何处理。
 */
internal object NoOpBannerListener : (String, Int) -> Unit {
    override fun invoke(imageUrl: String, position: Int) {
        // 无操作
    }
}
