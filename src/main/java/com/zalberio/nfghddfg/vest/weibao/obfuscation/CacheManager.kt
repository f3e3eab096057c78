/*
 * Keeps values in a concurrent map keyed by string, each stamped with its insert time and a
 * lifetime in milliseconds. Expired entries are dropped lazily when get or contains finds them,
 * and in bulk by a task that runs once a minute. get counts hits and misses, which getStats turns
 * into a hit rate and generateCacheReport formats as text. performBulkOperation replays put, get
 * and remove requests in list order. The scheduler starts in the constructor and runs until
 * shutdown is called, while createMockData and simulateDataProcessing build and transform sample
 * maps without touching the cache.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * 高级缓存管理器
 * 提供内存缓存、数据处理和缓存策略管理
 */
class CacheManager {

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Two-thread pool that runs the periodic cleanup started in init; its threads stay alive until
     * shutdown is called.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(2)

    private var hitCount = 0
    private var missCount = 0

    /**
     * ttl is held in milliseconds, converted from seconds by put.
     */
    data class CacheEntry(
        val value: Any,
        val timestamp: Long,
        val ttl: Long
    )

    /**
     * 缓存数据
     */
    fun put(key: String, value: Any, ttlSeconds: Long = 300) {
        /**
         * The default 300 seconds becomes a ttl of 300000 ms; an existing entry for the key is
         * replaced, so its age starts again from now.
         */
        val entry = CacheEntry(
            value = value,
            timestamp = System.currentTimeMillis(),
            ttl = ttlSeconds * 1000
        )
        cache[key] = entry
    }

    /**
     * 获取缓存数据
     */
    fun get(key: String): Any? {
        val entry = cache[key]
        // An expired entry counts as a miss and is removed here, so later lookups do not find it
        // again.
        return if (entry != null && !isExpired(entry)) {
            hitCount++
            entry.value
        } else {
            missCount++
            if (entry != null) {
                cache.remove(key)
            }
            null
        }
    }

    /**
     * 检查缓存是否存在（过期条目会被移除）
     */
    fun contains(key: String): Boolean {
        val entry = cache[key]
        // Unlike get, this check leaves the hit and miss counters unchanged.
        return if (entry != null && !isExpired(entry)) {
            true
        } else {
            if (entry != null) {
                cache.remove(key)
            }
            false
        }
    }

    /**
     * 删除缓存
     */
    fun remove(key: String): Any? {
        // Returns the stored value even if it has already expired, or null when the key is absent.
        return cache.remove(key)?.value
    }

    /**
     * 清空缓存
     */
    fun clear() {
        cache.clear()
    }

    /**
     * 获取缓存大小
     */
    fun size(): Int {
        return cache.size
    }

    /**
     * 获取缓存统计信息
     */
    fun getStats(): Map<String, Any> {
        // hitRate is hits over all lookups, e.g. 3 hits and 1 miss give 0.75; with no lookups it
        // is 0.0 instead of dividing by zero.
        return mapOf(
            "size" to cache.size,
            "hitCount" to hitCount,
            "missCount" to missCount,
            "hitRate" to if (hitCount + missCount > 0)
                hitCount.toDouble() / (hitCount + missCount) else 0.0
        )
    }

    /**
     * 检查缓存条目是否过期
     */
    private fun isExpired(entry: CacheEntry): Boolean {
        // Expiry is strict: with a ttl of 300000, an entry aged exactly 300000 ms is still live,
        // and at 300001 ms it is expired.
        return System.currentTimeMillis() - entry.timestamp > entry.ttl
    }

    /**
     * 清理过期条目（定期调用）
     */
    private fun cleanupExpiredEntries() {
        val now = System.currentTimeMillis()
        // now is read once, so every entry is judged against the same instant; removal goes
        // through the iterator of the ConcurrentHashMap view, which allows other threads to keep
        // using the map meanwhile.
        val iterator = cache.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value.timestamp > entry.value.ttl) {
                iterator.remove()
            }
        }
    }

    /**
     * 批量缓存操作
     */
    fun performBulkOperation(operations: List<CacheOperation>) {
        // Unknown type strings are ignored. A put with no value stores an empty string, and a put
        // with no ttl uses 300 seconds. A get still updates the hit and miss counts even though
        // its result is discarded.
        operations.forEach { operation ->
            when (operation.type) {
                "put" -> put(operation.key, operation.value ?: "", operation.ttl ?: 300)
                "get" -> get(operation.key)
                "remove" -> remove(operation.key)
            }
        }
    }

    data class CacheOperation(
        val type: String,
        val key: String,
        val value: Any? = null,
        val ttl: Long? = null
    )

    /**
     * 生成模拟数据
     */
    fun createMockData(): Map<String, Any> {
        val data = mutableMapOf<String, Any>()

        /**
         * Each of the 100 entries is a nested map whose value is random and whose timestamp is the
         * creation time.
         */
        repeat(100) { index ->
            data["key_$index"] = mapOf(
                "id" to index,
                "name" to "Item_$index",
                "value" to Random.nextDouble(),
                "timestamp" to System.currentTimeMillis()
            )
        }

        return data
    }

    /**
     * 数据处理和转换
     */
    fun simulateDataProcessing(data: Map<String, Any>): Map<String, Any> {
        val processed = mutableMapOf<String, Any>()

        data.forEach { (key, value) ->
            when (value) {
                is Map<*, *> -> {
                    // Inside nested maps, strings are upper-cased and numbers are doubled as
                    // Double values, so id 3 and name Item_3 become 6.0 and ITEM_3; other values
                    // pass through unchanged.
                    val processedValue = value.mapValues { (valueKey, valueValue) ->
                        when (valueValue) {
                            is String -> valueValue.uppercase()
                            is Number -> valueValue.toDouble() * 2
                            else -> valueValue
                        }
                    }
                    processed["processed_$key"] = processedValue
                }
                is String -> {
                    // Top-level strings are reversed ("abc" becomes "cba") and numbers gain 100 as
                    // a Double (5 becomes 105.0); each output key is the input key prefixed with
                    // processed_.
                    processed["processed_$key"] = value.reversed()
                }
                is Number -> {
                    processed["processed_$key"] = value.toDouble() + 100
                }
                else -> {
                    processed["processed_$key"] = value
                }
            }
        }

        return processed
    }

    /**
     * 生成缓存报告
     */
    fun generateCacheReport(): String {
        val stats = getStats()
        return buildString {
            appendLine("=== Cache Report ===")
            appendLine("Size: ${stats["size"]}")
            appendLine("Hit Count: ${stats["hitCount"]}")
            appendLine("Miss Count: ${stats["missCount"]}")
            // getStats yields a Double for hitRate in both branches, so the %.2f pattern applies;
            // the decimal separator follows the default locale.
            appendLine("Hit Rate: ${"%.2f".format(stats["hitRate"])}")
            appendLine("===================")
        }
    }

    /**
     * 关闭缓存管理器
     */
    fun shutdown() {
        scheduler.shutdown()
        try {
            // Waits up to five seconds for a running cleanup to end before forcing a stop; an
            // interrupt during the wait also forces it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow()
            }
        } catch (e: InterruptedException) {
            scheduler.shutdownNow()
        }
    }

    /**
     * This block runs after the fields above are set, so the scheduler already exists; the first
     * cleanup comes one minute after construction and then repeats every minute.
     */
    init {
        // 启动定期清理任务
        scheduler.scheduleAtFixedRate(
            { cleanupExpiredEntries() },
            1, 1, TimeUnit.MINUTES
        )
    }
}
