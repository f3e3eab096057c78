/*
 * Holds three private fields that start at zero, empty and false and are only read, so the methods
 * return results derived from those defaults.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassA {
    private var fieldA: Int = 0
    private var fieldB: String = ""
    private var fieldC: Boolean = false
    
    companion object {
        fun staticMethodA(): Long {
            return System.currentTimeMillis()
        }
    }
    
    fun methodA1(): Int {
        // With fieldA at 0 this returns 1; with 3 it would return 7.
        return fieldA * 2 + 1
    }
    
    fun methodA2(str: String): String {
        return str + fieldB
    }
    
    fun methodA3(): Boolean {
        // Returns false while fieldC is false, whatever fieldA is.
        return fieldC && fieldA > 0
    }
    
    private fun methodA4(): Double {
        return Math.random() * 100
    }
}
