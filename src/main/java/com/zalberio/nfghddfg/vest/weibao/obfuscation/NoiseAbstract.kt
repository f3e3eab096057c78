/*
 * Abstract base pairing one subclass-defined string method with a fixed integer.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

abstract class NoiseAbstract {
    abstract fun abstractMethod(): String
    
    fun concreteMethod(): Int {
        return 42
    }
}
