/*
 * Immutable card model; every field has a default, so partial construction is allowed.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

data class InspirationItem(
    val id: Long = 0,  // ID
    val imageUrl: String = "",  // 封面图
    val prompt: String = "",  //提示词
    val style: String = "",  // 风格，可选
    val showTryTag: Boolean = true,  // 是否显示试试标签
    val background: String = "",
    val isVideo: Boolean = false
)
