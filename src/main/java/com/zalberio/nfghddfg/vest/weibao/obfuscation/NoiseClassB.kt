/*
 * Keeps a rolling window of recent integers and a separate key-value map, with sum and key-list
 * readers.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassB {
    
    private val listA = mutableListOf<Int>()
    private val mapA = mutableMapOf<String, Any>()
    
    fun methodB1(value: Int) {
        // Drops the oldest entry once the list passes ten, so adding 1 through 11 leaves 2 through
        // 11, which sum to 65.
        listA.add(value)
        if (listA.size > 10) {
            listA.removeAt(0)
        }
    }
    
    fun methodB2(key: String, value: Any) {
        mapA[key] = value
    }
    
    fun methodB3(): Int {
        return listA.sum()
    }
    
    fun methodB4(): String {
        // Keys come out in insertion order, since mutableMapOf keeps that order.
        return mapA.keys.joinToString(",")
    }
    
    private fun methodB5(): Float {
        return (Math.random() * 1000).toFloat()
    }
    
    inner class InnerClassB {
        fun innerMethod(): String {
            return "inner"
        }
    }
}
