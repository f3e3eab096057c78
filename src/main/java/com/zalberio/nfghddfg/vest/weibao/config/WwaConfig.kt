/*
 * Held only in memory, so each new process starts with false.
 */
package com.zalberio.nfghddfg.vest.weibao.config

/**
 * 运行期开关：AFAllowLocate 记录用户是否允许定位
 */
object WwaConfig {
    @JvmField
    var AFAllowLocate: Boolean = false
}
