/*
 * Appends byte arrays to a growing buffer, records the running total as state, and offers
 * stateless bit and random helpers.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassG {
    
    enum class StateG {
        INIT, PROCESSING, DONE
    }
    
    private var state = 0
    private val buffer = mutableListOf<Byte>()
    
    fun methodG1(data: ByteArray) {
        buffer.addAll(data.toList())
        // state tracks the total bytes appended so far; after one 4-byte call methodG3 returns 9.
        state = buffer.size
    }
    
    fun methodG2(): ByteArray {
        return buffer.toByteArray()
    }
    
    fun methodG3(): Int {
        return state * 2 + 1
    }
    
    fun methodG4(value: Long): Long {
        // Flips only the low 32 bits, so 0 becomes 4294967295 and the high bits stay as they were.
        return value xor 0xFFFFFFFFL
    }
    
    private fun methodG5(): Char {
        // Yields a char whose code lies between 65 and 90.
        return (Math.random() * 26 + 65).toInt().toChar()
    }
}
