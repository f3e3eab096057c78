/*
 * Stateless click handler for content banner images. It receives an image URL and its position
 * index and only logs both at debug level.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 设置多图Banner点击(内容部分)
 */
internal object SetupMultiImageContentBannerClick : (String, Int) -> Unit {
    /**
     * 处理Banner图片点击事件
     *
     * @param imageUrl 图片URL
     * @param position 图片位置索引
     */
    override fun invoke(imageUrl: String, position: Int) {
        LogUtils.d("TemplateDetailActivity", "点击Banner图片[$position]: $imageUrl")
    }
}
