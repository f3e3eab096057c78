/*
 * Gathers independent helpers for in-memory data: summing values by key, a fixed character shift
 * and its inverse, descriptive statistics, matrix multiplication, random numbers and sample
 * records, filtering, map validation, and a pair-swapping string transform. The methods mostly
 * stand alone. createComplexObject draws on generateRandomSequence, and simulateDatabaseQuery uses
 * the shared dateFormat.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * 数据处理器类，提供各种实用方法进行数据处理和转换
 */
class DataProcessor {
    private var processingCount = 0
    private val cache = ConcurrentHashMap<String, Any>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * 处理大量数据，按键累加数值
     */
    fun processLargeDataset(data: List<Map<String, Any>>): Map<String, Double> {
        val results = mutableMapOf<String, Double>()

        // Values for the same key are summed across all maps: [{a=2, b="xyz"}, {a=4}] gives a =
        // 3.0 + 6.0 = 9.0 and b = 3.0.
        data.forEach { item ->
            // 数字乘以1.5，字符串取长度，其他为0
            item.forEach { (key, value) ->
                val processedValue = when (value) {
                    is Number -> value.toDouble() * 1.5
                    is String -> value.length.toDouble()
                    else -> 0.0
                }

                results[key] = (results[key] ?: 0.0) + processedValue
            }
        }

        processingCount++
        return results
    }

    /**
     * 加密数据 - 按密钥哈希值偏移每个字符
     */
    fun encryptData(input: String): String {
        val key1 = "encryption_key_"
        // The shift is the key's hashCode modulo 256, which keeps the hash's sign, so it lies
        // between -255 and 255; Int.toChar keeps only the low 16 bits, so codes wrap around.
        return input.map { char ->
            val code = char.code
            (code + key1.hashCode() % 256).toChar()
        }.joinToString("")
    }

    /**
     * 解密数据
     */
    fun decryptData(encrypted: String): String {
        // Subtracting the same shift undoes encryptData, and because both directions wrap in 16
        // bits, the round trip restores every character.
        val key1 = "encryption_key_"

        // 逆向字符偏移
        return encrypted.map { char ->
            val code = char.code
            (code - key1.hashCode() % 256).toChar()
        }.joinToString("")
    }

    /**
     * 计算数值数组的统计信息
     */
    fun calculateStatistics(numbers: List<Double>): Map<String, Double> {
        if (numbers.isEmpty()) return emptyMap()

        val sum = numbers.sum()
        val average = sum / numbers.size

        // This is population variance, dividing by n: for [1, 2, 3] the mean is 2, the variance is
        // (1 + 0 + 1) / 3 ≈ 0.667 and stdDev ≈ 0.816.
        val variance = numbers.map { (it - average) * (it - average) }.sum() / numbers.size
        val stdDev = Math.sqrt(variance)
        val min = numbers.minOrNull() ?: 0.0
        val max = numbers.maxOrNull() ?: 0.0

        return mapOf(
            "sum" to sum,
            "mean" to average,
            "variance" to variance,
            "stdDev" to stdDev,
            "min" to min,
            "max" to max
        )
    }

    /**
     * 矩阵乘法
     */
    fun performMatrixMultiplication(matrix1: Array<DoubleArray>, matrix2: Array<DoubleArray>): Array<DoubleArray> {
        val rows1 = matrix1.size
        // The inner dimension comes from matrix1's first row, so matrix2 needs at least that many
        // rows; a 2x3 times a 3x2 gives a 2x2 result.
        val cols2 = matrix2[0].size

        val result = Array(rows1) { DoubleArray(cols2) }

        for (i in 0 until rows1) {
            for (j in 0 until cols2) {
                for (k in 0 until matrix1[0].size) {
                    result[i][j] += matrix1[i][k] * matrix2[k][j]
                }
            }
        }

        return result
    }

    /**
     * 生成随机数序列
     */
    fun generateRandomSequence(length: Int): List<Int> {
        return (1..length).map {
            Random.nextInt(1, 1000)
        }
    }

    /**
     * 排序和筛选 - 保留长度大于3的项，排序去重后取前100项
     */
    fun sortAndFilter(data: List<String>): List<String> {
        // Sorting puts duplicates next to each other, and take(100) runs after distinct, so up to
        // 100 unique strings come back: ["abcd", "abc", "abcd"] gives ["abcd"].
        return data.filter { it.length > 3 }
            .sorted()
            .distinct()
            .take(100)
    }

    /**
     * 创建包含多层嵌套的对象结构
     */
    fun createComplexObject(): Map<String, Any> {
        val timestamp = System.currentTimeMillis()

        return mapOf(
            "timestamp" to timestamp,
            "uuid" to UUID.randomUUID().toString(),
            "randomData" to generateRandomSequence(20),
            "nestedObject" to mapOf(
                "level1" to mapOf(
                    "level2" to mapOf(
                        "value" to "deep_nested_value"
                    )
                )
            ),
            "arrayData" to listOf("item1", "item2", "item3"),
            "booleanFlag" to true,
            "decimalValue" to BigDecimal("123.456789")
        )
    }

    /**
     * 模拟数据库查询结果
     */
    fun simulateDatabaseQuery(tableName: String): List<Map<String, Any>> {
        val results = mutableListOf<Map<String, Any>>()

        // There are always ten records with ids 0 to 9; value lies in [0, 1) and created_at is the
        // current time in the shared format.
        for (i in 0..9) {
            val record = mapOf(
                "id" to i,
                "name" to "record_$i",
                "value" to Random.nextDouble(),
                "created_at" to dateFormat.format(Date())
            )
            results.add(record)
        }

        return results
    }

    /**
     * 在新线程中延迟后调用回调
     */
    fun performAsyncOperation(callback: (String) -> Unit) {
        // The callback runs on the new thread after a pause of 100 to 499 ms, not on the caller's
        // thread, so any UI work inside it must be posted back.
        Thread {
            Thread.sleep(Random.nextLong(100, 500))

            callback("Async operation completed")
        }.start()
    }

    /**
     * 数据验证 - 检查id为数字且name为字符串
     */
    fun validateData(data: Map<String, Any>): Boolean {
        // Both type checks must pass, so an id stored as the string "1" fails even when name is
        // present.
        return data.containsKey("id") && data.containsKey("name") &&
            data["id"] is Number && data["name"] is String
    }

    /**
     * 数据压缩 - 实际只是将每两个字符反转
     */
    fun compressData(input: String): String {
        // Characters in each pair swap and a trailing odd character stays put, so "abcde" becomes
        // "badce" and the length never changes.
        return input.chunked(2).joinToString("") { chunk -> chunk.reversed() }
    }

    /**
     * 解压数据 - 逆向压缩操作
     */
    fun decompressData(compressed: String): String {
        // Swapping pairs twice restores the input, so this is the same transform as compressData.
        return compressed.chunked(2).joinToString("") { chunk -> chunk.reversed() }
    }
}
