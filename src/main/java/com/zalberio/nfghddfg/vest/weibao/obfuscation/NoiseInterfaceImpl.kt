/*
 * Implements the interface with random answers and a string reversal.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseInterfaceImpl : NoiseInterface {
    /**
     * Yields 0 to 99.
     */
    override fun method1(): Int = (Math.random() * 100).toInt()
    override fun method2(str: String): String = str.reversed()
    /**
     * True about half the time.
     */
    override fun method3(): Boolean = Math.random() > 0.5
}
