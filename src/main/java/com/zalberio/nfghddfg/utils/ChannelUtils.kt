/*
 * Reports a fixed channel: the code is always "xiaomi" and only the Xiaomi check returns true.
 */
package com.zalberio.nfghddfg.utils

object ChannelUtils {
    fun currentChannelCode(): String = "xiaomi"

    fun isXiaomiChannel(): Boolean = true

    fun isHuaweiChannel(): Boolean = false

    fun isOppoChannel(): Boolean = false

    fun isVivoChannel(): Boolean = false
}
