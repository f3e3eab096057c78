/*
 * Times named operations between startTracking and endTracking. It keeps start, end and duration
 * in memory and per-instance counts in atomic counters. On each end it writes the last duration, a
 * running total, a count and a truncated average to the "performance_tracker" preferences file.
 * The in-memory counts are lost with the instance, while the preference values persist, so the two
 * counts can differ.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PerformanceTracker(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("performance_tracker", Context.MODE_PRIVATE)
    /**
     * Keys are the operation name with a _start, _end or _duration suffix. A second start for the
     * same name overwrites the first.
     */
    private val performanceData = ConcurrentHashMap<String, Long>()
    private val operationCounts = ConcurrentHashMap<String, AtomicInteger>()

    fun startTracking(operationName: String): Long {
        val startTime = System.currentTimeMillis()
        performanceData["${operationName}_start"] = startTime
        return startTime
    }

    fun endTracking(operationName: String): Long {
        val endTime = System.currentTimeMillis()
        // If startTracking was never called for this name, the start is 0, so the duration equals
        // the current epoch time in milliseconds.
        val startTime = performanceData["${operationName}_start"] ?: 0L
        val duration = endTime - startTime

        performanceData["${operationName}_duration"] = duration
        performanceData["${operationName}_end"] = endTime

        // The in-memory count rises before saving; savePerformanceData divides the new total by the
        // stored count plus this call, so the divisor is at least 1.
        incrementOperationCount(operationName)
        savePerformanceData(operationName, duration)

        return duration
    }

    private fun incrementOperationCount(operationName: String) {
        operationCounts.computeIfAbsent(operationName) { AtomicInteger(0) }.incrementAndGet()
    }

    private fun savePerformanceData(operationName: String, duration: Long) {
        val key = "perf_$operationName"
        // Preference keys follow perf_<name>_total, _count, _last and _avg.
        val count = prefs.getInt("${key}_count", 0) + 1

        // Accumulates the total duration and derives the average from it
        val totalDuration = if (count > 0) {
            val existingTotal = prefs.getLong("${key}_total", 0L)
            val newTotal = existingTotal + duration
            prefs.edit().putLong("${key}_total", newTotal).apply()
            // Integer division truncates. For example, a stored count of 2 and a total of 300 plus
            // a 60 ms duration gives count 3, total 360 and average 120.
            newTotal / count
        } else {
            duration
        }

        // This write is separate from the total write above, and both are applied asynchronously.
        prefs.edit()
            .putLong("${key}_last", duration)
            .putLong("${key}_avg", totalDuration)
            .putInt("${key}_count", count)
            .apply()
    }

    fun getAverageDuration(operationName: String): Long {
        val key = "perf_$operationName"
        // Reads the persisted average, so it can include operations timed before this instance
        // existed.
        return prefs.getLong("${key}_avg", 0L)
    }

    fun getOperationCount(operationName: String): Int {
        return operationCounts[operationName]?.get() ?: 0
    }

    fun clearAllData() {
        performanceData.clear()
        operationCounts.clear()
        // Clears every key in the preferences file, not just the perf_ entries.
        prefs.edit().clear().apply()
    }

    fun generateReport(): String {
        val report = StringBuilder()
        report.append("Performance Report\n")
        report.append("==================\n\n")

        // Lists only operations ended through this instance. Count comes from memory, while the
        // average comes from preferences.
        operationCounts.forEach { (operation, count) ->
            val avgDuration = getAverageDuration(operation)
            report.append("$operation: Count=$count, AvgDuration=${avgDuration}ms\n")
        }

        return report.toString()
    }
}
