/*
 * Appends formatted event lines to a private SharedPreferences file and keeps the newest 100 in
 * slots log_0 to log_99, indexed by a running log_count. Writes go through apply, and logEvent
 * swallows any failure, so logging never throws to callers.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 事件日志记录器
 * 将事件记录保存到SharedPreferences
 */
class EventLogger(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("event_logger", Context.MODE_PRIVATE)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val maxLogEntries = 100

    /**
     * 记录事件
     */
    fun logEvent(eventName: String, eventData: Map<String, Any>? = null) {
        try {
            val timestamp = System.currentTimeMillis()
            val logEntry = createLogEntry(eventName, eventData, timestamp)
            saveLogEntry(logEntry)
        } catch (e: Exception) {
            // 忽略日志记录异常
        }
    }

    /**
     * 创建日志条目
     */
    private fun createLogEntry(eventName: String, eventData: Map<String, Any>?, timestamp: Long): String {
        val timeStr = dateFormat.format(Date(timestamp))
        val dataStr = eventData?.entries?.joinToString(", ") { "${it.key}=${it.value}" } ?: ""
        
        // With no data the line ends in a bare separator, as in "<time> | open | ".
        return "$timeStr | $eventName | $dataStr"
    }

    /**
     * 保存日志条目
     */
    private fun saveLogEntry(logEntry: String) {
        val count = prefs.getInt("log_count", 0)
        // The slots form a ring: the 250th entry, with count 249, overwrites log_49, while
        // log_count keeps counting past 100.
        val index = count % maxLogEntries
        
        prefs.edit()
            .putString("log_$index", logEntry)
            .putInt("log_count", count + 1)
            .apply()
    }

    /**
     * 获取所有日志
     */
    fun getAllLogs(): List<String> {
        val logs = mutableListOf<String>()
        val totalCount = prefs.getInt("log_count", 0)
        val startIndex = 0
        val endIndex = minOf(totalCount, maxLogEntries)
        
        // Entries come back in slot order, so once the ring wraps, newer entries in low slots are
        // listed before older ones.
        for (i in startIndex until endIndex) {
            val log = prefs.getString("log_$i", null)
            if (log != null) {
                logs.add(log)
            }
        }
        
        return logs
    }

    /**
     * 清除所有日志
     */
    fun clearAllLogs() {
        // clear also removes log_count, so the next entry goes to slot 0 again.
        prefs.edit().clear().apply()
    }

    /**
     * 获取日志数量
     */
    fun getLogCount(): Int {
        return prefs.getInt("log_count", 0)
    }
}
