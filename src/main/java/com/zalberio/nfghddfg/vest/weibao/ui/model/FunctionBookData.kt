package com.zalberio.nfghddfg.vest.weibao.ui.model

/**
 * 功能分发本模型
 */
data class FunctionBookData(
    val title: String,           // 功能标题
    val iconResId: Int,          // 图标资源ID
    val functionType: String,    // 功能类型
    val backgroundUrl: String? = null  // 背景图片URL
)
