/*
 * Stores the latest number and a rolling history of up to 50 values. The average is taken over
 * that history, while the trigonometric results use only the latest value.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassK {
    private var value = 0.0
    private val history = mutableListOf<Double>()

    fun methodK1(num: Double) {
        value = num
        history.add(value)
        // Keep only the 50 most recent values
        if (history.size > 50) {
            history.removeAt(0)
        }
    }

    fun methodK2(): Double {
        // Averages the history, not just the current value, and returns 0.0 before any value has
        // been recorded.
        return if (history.isEmpty()) 0.0 else history.average()
    }

    fun methodK3(): Double {
        return value * kotlin.math.PI
    }

    fun methodK4(): Double {
        // The value is taken as radians.
        return kotlin.math.sin(value)
    }

    private fun cosValue(): Double {
        return kotlin.math.cos(value)
    }

    fun methodK6(): Double {
        return kotlin.math.tan(value)
    }
}
