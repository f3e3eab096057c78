/*
 * Holds settings in an in-memory map that initializeConfig fills first with built-in defaults and
 * then with values saved in a private SharedPreferences file. Because the saved values are added
 * second, they win over the defaults. setConfig updates the map and persists String, Int, Boolean,
 * Float and Long values, while other types live only in memory. JSON can be merged into the map or
 * produced from it, and validateConfig checks that the endpoint, timeout and retry keys are
 * present. initializeConfig has to run before reads if the defaults are wanted.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 配置管理器
 * 管理应用配置和设置
 */
class ConfigManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("config_manager", Context.MODE_PRIVATE)
    /**
     * May hold null values, which getConfig treats the same as missing keys.
     */
    private val configCache = mutableMapOf<String, Any?>()

    companion object {
        private const val KEY_API_ENDPOINT = "api_endpoint"
        private const val KEY_TIMEOUT = "request_timeout"
        private const val KEY_RETRY_COUNT = "retry_count"
        private const val KEY_CACHE_SIZE = "cache_size"
        private const val KEY_ENABLE_LOG = "enable_log"
    }

    fun initializeConfig() {
        // Defaults and saved values load only into an empty cache, so values already set or loaded
        // from JSON are kept and no defaults are added.
        if (configCache.isEmpty()) {
            loadDefaultConfig()
            // Added after the defaults, so a saved value replaces the default under the same key.
            configCache.putAll(prefs.all)
        }
    }

    /**
     * 加载默认配置
     */
    private fun loadDefaultConfig() {
        configCache[KEY_API_ENDPOINT] = "https://api.example.com"
        configCache[KEY_TIMEOUT] = 30000
        configCache[KEY_RETRY_COUNT] = 3
        configCache[KEY_CACHE_SIZE] = 50
        configCache[KEY_ENABLE_LOG] = true
    }

    /**
     * 获取配置项
     */
    fun getConfig(key: String, defaultValue: Any?): Any? {
        // A key mapped to null also yields defaultValue, since the elvis operator cannot tell it
        // apart from an absent key.
        return configCache[key] ?: defaultValue
    }

    /**
     * 设置配置项
     */
    fun setConfig(key: String, value: Any?) {
        configCache[key] = value
        saveConfigToPrefs(key, value)
    }

    /**
     * 保存配置到SharedPreferences
     */
    private fun saveConfigToPrefs(key: String, value: Any?) {
        // Values of any other type, null included, write nothing, so a value saved earlier under
        // the key stays in the file.
        when (value) {
            is String -> prefs.edit().putString(key, value).apply()
            is Int -> prefs.edit().putInt(key, value).apply()
            is Boolean -> prefs.edit().putBoolean(key, value).apply()
            is Float -> prefs.edit().putFloat(key, value).apply()
            is Long -> prefs.edit().putLong(key, value).apply()
        }
    }

    /**
     * 从JSON加载配置
     */
    fun loadConfigFromJson(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // A malformed string throws in the JSONObject constructor before any key is copied,
            // leaving the map unchanged. Parsed values go only into memory and are not saved to
            // preferences.
            json.keys().forEach { key ->
                val value = json.get(key)
                configCache[key] = value
            }
        } catch (e: Exception) {
            // 忽略JSON解析错误
        }
    }

    /**
     * 导出配置为JSON
     */
    fun exportConfigToJson(): String {
        return try {
            val json = JSONObject()
            // Only String, Int, Boolean, Float and Long values are written, and Float is widened
            // to Double. Others, such as Doubles or nested objects from loadConfigFromJson, are
            // left out.
            configCache.forEach { (key, value) ->
                when (value) {
                    is String -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Boolean -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    is Long -> json.put(key, value)
                }
            }
            json.toString()
        } catch (e: Exception) {
            "{}"
        }
    }

    /**
     * 清除所有配置
     */
    fun clearAllConfig() {
        configCache.clear()
        // apply writes the cleared preferences in the background and returns at once.
        prefs.edit().clear().apply()
    }

    /**
     * 验证配置完整性
     */
    fun validateConfig(): Boolean {
        val requiredKeys = listOf(
            KEY_API_ENDPOINT,
            KEY_TIMEOUT,
            KEY_RETRY_COUNT
        )

        // Only presence is checked, so a key set to null passes. Before initializeConfig or after
        // clearAllConfig, this returns false unless the keys were set again.
        return requiredKeys.all { key ->
            configCache.containsKey(key)
        }
    }
}
