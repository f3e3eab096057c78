/*
 * Produces random strings, numbers, maps and matrices from one time-seeded generator, and applies
 * simple string transforms and a rolling hash. Several methods build on generateRandomData, so
 * they all draw from the same random sequence. processData is the only method that keeps state,
 * through a call counter and a list of its results.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class NoiseGenerator {

    /**
     * The seed is the construction time in milliseconds, so two instances built in the same
     * millisecond produce identical sequences.
     */
    private val random = Random(System.currentTimeMillis())
    private var counter = 0
    private val dataList = mutableListOf<String>()

    fun generateRandomData(): String {
        // The upper bound is exclusive, so lengths run from 10 to 49.
        val length = random.nextInt(10, 50)
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    fun processData(input: String): String {
        // The counter is post-incremented, so "abc" gives "cba_processed_0" on the first call and
        // "cba_processed_1" on the second.
        val processed = input.reversed() + "_processed_${counter++}"
        dataList.add(processed)
        return processed
    }

    fun calculateHash(data: String): Long {
        var hash = 0L
        for (char in data) {
            // Polynomial hash with overflow wrapping; for "ab" it is 97 * 31 + 98 = 3105.
            hash = hash * 31 + char.code
        }
        return hash
    }

    fun performComplexCalculation(value: Int): Double {
        var result = value.toDouble()
        repeat(100) {
            // sin times cos lies in [-0.5, 0.5] and nextDouble lies in [0, 1), so the result stays
            // in [-0.5, 1.5).
            result = sin(result) * cos(result) + random.nextDouble()
        }
        return result
    }

    fun createRandomMatrix(size: Int): Array<DoubleArray> {
        // Builds a size-by-size grid with entries in [0, 100).
        return Array(size) { DoubleArray(size) { random.nextDouble() * 100 } }
    }

    fun simulateNetworkCall(): Boolean {
        // Blocks the calling thread for 10 to 99 ms.
        Thread.sleep(random.nextLong(10, 100))
        return random.nextBoolean()
    }

    fun generateFakeUserData(): Map<String, Any> {
        return mapOf(
            "id" to random.nextLong(1000, 999999),
            "name" to generateRandomData(),
            "email" to "${generateRandomData()}@example.com",
            "age" to random.nextInt(18, 80),
            "active" to random.nextBoolean()
        )
    }

    fun performDataTransformation(input: List<String>): List<String> {
        // For example, "ab" becomes "AB", then "BA", then "BA_transformed". The final order is
        // shuffled with the default random source, not the seeded one.
        return input.map { it.uppercase() }
            .map { it.reversed() }
            .map { it + "_transformed" }
            .shuffled()
    }

    fun createFakeDatabase(): Map<String, Any> {
        val db = mutableMapOf<String, Any>()
        repeat(50) {
            // Keys that collide overwrite each other, so the map can hold fewer than 50 entries.
            db[generateRandomData()] = generateRandomData()
        }
        return db
    }

    fun simulateFileOperation(): String {
        // Nothing is written to disk; only a description string is returned.
        val fileName = "temp_${System.currentTimeMillis()}.tmp"
        val content = generateRandomData()
        return "File: $fileName, Size: ${content.length}"
    }
}
