/*
 * A stateless singleton of type (String, Int) -> Unit whose invoke ignores both arguments.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

// 轮播图点击不做任何处理
object NoOpBannerImageClick : (String, Int) -> Unit {
    override fun invoke(imageUrl: String, position: Int) {
    }
}
