package com.zalberio.nfghddfg.vest.weibao.ui.adapter

/**
 * The adapter shows only title. prompt reaches callers through the click callback.
 */
data class ContentPromptItem(
    val title: String,      // 显示的标题
    val prompt: String      // 实际的 prompt 内容
)
