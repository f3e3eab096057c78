/*
 * Holds a titled icon that uses its URL when set, else its resource.
 */
package com.zalberio.nfghddfg.model

data class KvItem(
    val iconRes: Int = 0,
    val iconUrl: String = "",
    val title: String = ""
) {
    val isNetworkImage: Boolean get() = iconUrl.isNotEmpty()
    val imageResource: Any get() = iconUrl.ifEmpty { iconRes }
}
