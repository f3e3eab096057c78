/*
 * Concrete subclass whose abstract method returns a constant string.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseAbstractImpl : NoiseAbstract() {
    override fun abstractMethod(): String {
        return "implemented"
    }
}
