/*
 * Logs each banner image tap with its position and URL under the activity's log tag; nothing else
 * happens.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * Banner点击事件处理辅助类
 */
object BannerClickListener : (String, Int) -> Unit {
    /**
     * Banner图片点击处理
     */
    override fun invoke(imageUrl: String, position: Int) {
        LogUtils.d("TemplateDetailVestActivity", "点击Banner图片[$position]: $imageUrl")
    }
}
