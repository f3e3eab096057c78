/*
 * One carousel item whose image is either a network URL or a local resource id.
 */
package com.melrimex.junxinshow.model

/**
 * 通用轮播项数据类
 */
data class KvItem(
    val iconRes: Int = 0,  // 本地资源ID
    val iconUrl: String = "",  // 网络图片URL，空字符串表示使用本地资源
    val title: String = ""
) {
    /**
     * 获取图片资源，优先使用网络URL，其次使用本地资源
     */
    fun getImageResource(): Any {
        // The result is a String or an Int, so callers receive Any and must handle both types.
        return if (isNetworkImage()) iconUrl else iconRes
    }
    
    /**
     * 判断是否使用网络图片
     */
    fun isNetworkImage(): Boolean {
        return iconUrl.isNotEmpty()
    }
}
