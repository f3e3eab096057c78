/*
 * Shared click handler for banner images that only logs the clicked position and image URL.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * Banner图片点击监听器
 */
internal object BannerImageClickListener : (String, Int) -> Unit {
    override fun invoke(imageUrl: String, position: Int) {
        LogUtils.d("TemplateDetailVestActivity", "点击Banner图片[$position]: $imageUrl")
    }
}
