/*
 * Singleton holding one shared counter plus stateless helpers for array sums, string reversal and
 * square roots.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

object NoiseClassC {
    
    private var counter = 0
    
    fun methodC1(): Int {
        // Pre-increment, so the first call returns 1.
        return ++counter
    }
    
    fun methodC2(arr: Array<Int>): Int {
        var sum = 0
        for (i in arr) {
            sum += i
        }
        return sum
    }
    
    fun methodC3(str: String): String {
        return str.reversed()
    }
    
    fun methodC4(num: Double): Double {
        // A negative input returns NaN rather than throwing.
        return Math.sqrt(num)
    }
    
    private fun methodC5(): ByteArray {
        return ByteArray(10) { it.toByte() }
    }
}
