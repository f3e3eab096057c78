/*
 * Singleton click handler for template banner images; it only logs the clicked position and URL
 * and triggers no navigation.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的模板Banner点击回调类
 * 处理Banner图片点击事件
 */
object MultiImageTemplateBannerClick : (String, Int) -> Unit {
    
    /**
     * Banner图片点击回调
     */
    override fun invoke(imageUrl: String, position: Int) {
        LogUtils.d("TemplateDetailActivity", "点击Banner图片[$position]: $imageUrl")
    }
}
