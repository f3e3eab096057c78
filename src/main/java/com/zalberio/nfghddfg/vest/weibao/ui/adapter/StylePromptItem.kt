package com.zalberio.nfghddfg.vest.weibao.ui.adapter

/** A style for the AI create page: shows imageUrl when non-empty, else localIconRes when non-zero. */
data class StylePromptItem(
    val name: String,
    val prompt: String,
    val imageUrl: String = "",
    val localIconRes: Int = 0
)
