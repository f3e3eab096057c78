/*
 * Holds a pair of nullable values that can only be changed together, through setValues.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseGeneric2<T, U> {
    var value1: T? = null
        private set
    var value2: U? = null
        private set

    fun setValues(v1: T?, v2: U?) {
        value1 = v1
        value2 = v2
    }
}
