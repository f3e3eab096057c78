/*
 * Supplies a banner click callback, taking an image URL and position, that ignores every click.
 */
package com.zalberio.nfghddfg.ui.activity

/**
 * Banner点击监听器（空实现）
 */
internal object VestEightBannerClickListener : Function2<String, Int, Unit> {
    public override fun invoke(imageUrl: String, position: Int) {
        // 点击时不做任何处理
    }
}
