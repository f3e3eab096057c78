/*
 * Holds one nullable value and applies a transform to it only when it is set.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseGeneric<T> {
    var value: T? = null

    fun <R> map(transform: (T) -> R): R? {
        // Returns null without calling transform when value is null.
        return value?.let { transform(it) }
    }
}
