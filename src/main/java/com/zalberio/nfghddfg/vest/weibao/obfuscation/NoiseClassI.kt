/*
 * Keeps a set of distinct strings with add, remove, count and sorted-listing operations, plus a
 * separate boolean toggle that is not tied to the set.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

class NoiseClassI {
    private val items = mutableSetOf<String>()
    private var flag = false

    fun methodI1(item: String): Boolean {
        // Returns false when the item is already present, and leaves the set unchanged.
        return items.add(item)
    }

    fun methodI2(item: String): Boolean {
        return items.remove(item)
    }

    fun methodI3(): Int {
        return items.size
    }

    fun methodI4(): Boolean {
        // The flag starts false, so the first call returns true and later calls alternate.
        flag = !flag
        return flag
    }

    fun methodI5(): List<String> {
        // Returns a new list in natural string order, so uppercase letters sort before lowercase
        // ones.
        return items.sorted()
    }

    private fun joinItems(): String {
        return items.joinToString("-")
    }

    sealed class ResultI {
        object Success : ResultI()
        data class Error(val msg: String) : ResultI()
    }
}
