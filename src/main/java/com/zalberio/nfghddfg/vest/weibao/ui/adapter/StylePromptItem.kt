package com.zalberio.nfghddfg.vest.weibao.ui.adapter

/** A style for the AI create page: shows imageUrl when non-empty, else imageRes when non-zero. */
data class StylePromptItem(
    val name: String,
    val prompt: String,
    val imageUrl: String = "",
    val imageRes: Int = 0
)
