package com.zalberio.nfghddfg.ui.model

// 功能页面数据模型
data class FunctionBookData(
    val title: String,                    // 模块名
    val iconResId: Int,                  // 图标资源ID
    val functionType: String,            // 功能类型
    val backgroundUrl: String? = null    // 背景图地址
)
