/*
 * Stores integer-string pairs in insertion order, duplicates included, and reads back the count,
 * one string by index or all integers.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassF {
    
    data class DataF(val id: Int, val name: String)
    
    private var data = mutableListOf<Pair<Int, String>>()
    
    fun methodF1(a: Int, b: String) {
        data.add(a to b)
    }
    
    fun methodF2(): Int {
        return data.size
    }
    
    fun methodF3(index: Int): String? {
        // Returns null for any out-of-range index, negative ones included, instead of throwing.
        return data.getOrNull(index)?.second
    }
    
    fun methodF4(): List<Int> {
        return data.map { it.first }
    }
    
    private fun methodF5(): String {
        return data.joinToString("|") { "${it.first}:${it.second}" }
    }
}
