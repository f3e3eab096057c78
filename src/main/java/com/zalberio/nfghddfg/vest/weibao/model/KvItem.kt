package com.zalberio.nfghddfg.vest.weibao.model

data class KvItem(
    val iconRes: Int = 0,  // Resource ID for local image
    val iconUrl: String = "",  // URL for remote image
    val title: String = ""
) {
    fun isNetworkImage() = iconUrl.isNotEmpty()

    /**
     * A non-empty iconUrl wins; otherwise the Int iconRes is returned.
     */
    fun getImageResource(): Any = if (isNetworkImage()) iconUrl else iconRes
}
