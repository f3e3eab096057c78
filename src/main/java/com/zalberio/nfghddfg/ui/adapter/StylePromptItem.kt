/*
 * Holds one style choice's name, prompt text and network or local image.
 */
package com.zalberio.nfghddfg.ui.adapter

data class StylePromptItem(
    val name: String,
    val prompt: String,
    val imageUrl: String = "",       // ← 网络图片URL（优先使用）
    val imageRes: Int = 0            // ← 本地图片（兜底）
)
