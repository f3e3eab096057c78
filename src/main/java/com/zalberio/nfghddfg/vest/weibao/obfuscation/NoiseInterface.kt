/*
 * Declares three operations: an integer, a string transform and a boolean.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

interface NoiseInterface {
    fun method1(): Int
    fun method2(str: String): String
    fun method3(): Boolean
}
