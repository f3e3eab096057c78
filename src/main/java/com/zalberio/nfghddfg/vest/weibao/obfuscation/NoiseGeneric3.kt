/*
 * Holds one nullable number and adds another number to it as doubles.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseGeneric3<T : Number> {
    private var value: T? = null

    fun setValue(v: T) {
        value = v
    }

    fun getValue(): T? {
        return value
    }

    fun sum(other: T?): Double? {
        val v = value
        // Returns null if either operand is missing.
        if (v == null || other == null) return null
        // Both operands are widened to Double, so mixed numeric types add together.
        return v.toDouble() + other.toDouble()
    }
}
