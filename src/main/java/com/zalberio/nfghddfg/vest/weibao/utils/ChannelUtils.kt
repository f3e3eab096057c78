/*
 * Every channel flag is hard-coded to false, whatever the build or device.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

object ChannelUtils {

    val isOppoChannel: Boolean
        get() = false

    val isHuaweiChannel: Boolean
        get() = false

    val isHonorChannel: Boolean
        get() = false
}
