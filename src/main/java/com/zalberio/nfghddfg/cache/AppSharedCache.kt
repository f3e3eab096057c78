/*
 * Keeps shared header and user values in a ConcurrentHashMap, mirrors writes to an MMKV store once
 * init has run, and calls registered listeners when a key changes. init opens the store and copies
 * every known key into memory, so reads never touch disk. put, putAll, clear and clearGroup change
 * memory and MMKV together under the object's lock, then notify listeners after the lock is
 * released. Keys are checked against CacheKeys.allKeys(), and the snapshot methods build header
 * and user maps from the same memory.
 */
package com.zalberio.nfghddfg.cache

import android.content.Context
import android.util.Log
import com.zalberio.nfghddfg.cache.CacheKeys.HEADER
import com.zalberio.nfghddfg.cache.CacheKeys.USER
import com.zalberio.nfghddfg.utils.TokenManager
import com.tencent.mmkv.MMKV
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 全局共享缓存(L1 内存 + L2 MMKV)
 *
 * 作用: 让各页面 + jsbridge 方法读写同一份关键业务参数.
 *
 * 读写策略:
 *   - 写入: 同步更新 memory + 写 MMKV
 *   - 读取: 纯 memory
 *   - 初始化: 从 MMKV 恢复到 memory
 *
 * 观察者: 值变化时通知已注册的回调
 *
 * 使用要点:
 *   - 所有键必须过 CacheKeys 白名单
 *   - 值类型: String / Int / Long / Boolean / Float / Double, 其他类型按 toString() 写入 MMKV
 */
object AppSharedCache {

    private const val TAG = "AppSharedCache"
    private const val MMKV_ID = "mfc_app_shared_cache"

    /**
     * Null until init; writeToMmkv and the clear methods skip persistence while it is null, so
     * earlier writes live only in memory.
     */
    private var mmkv: MMKV? = null
    private val memory = ConcurrentHashMap<String, Any?>()
    /**
     * CopyOnWriteArrayList lets notifyObservers iterate while other threads add or remove
     * listeners.
     */
    private val observers = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()

    @Volatile private var initialized = false

    /**
     * 初始化
     * - 起 MMKV
     * - bootstrap: MMKV 恢复到 memory
     */
    @JvmStatic
    fun init(context: Context) {
        // Double-checked: the volatile flag skips the lock once set, and the check inside the lock
        // stops two racing callers from initializing twice.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            MMKV.initialize(context)
            mmkv = MMKV.mmkvWithID(MMKV_ID)
            bootstrap()
            // Set only after bootstrap, so a thread that reads true through the volatile flag also
            // sees the restored memory.
            initialized = true
            Log.i(TAG, "AppSharedCache 初始化完成,MMKV namespace=$MMKV_ID," +
                       "bootstrap 恢复 ${memory.size} 个 key")
        }
    }

    /** 启动时, MMKV 已存的值灌到 memory */
    private fun bootstrap() {
        val kv = mmkv ?: return
        // 给所有 HEADER/USER key 一次性恢复
        memory[HEADER.APP_CODE]       = kv.decodeString(HEADER.APP_CODE, "")
        memory[HEADER.APK_CODE]       = kv.decodeString(HEADER.APK_CODE, "")
        memory[HEADER.CHANNEL_CODE]   = kv.decodeString(HEADER.CHANNEL_CODE, "")
        memory[HEADER.AREA_CODE]      = kv.decodeString(HEADER.AREA_CODE, "us")
        memory[HEADER.LANGUAGE]       = kv.decodeString(HEADER.LANGUAGE, "zh")
        memory[HEADER.USER_AGENT]     = kv.decodeString(HEADER.USER_AGENT, "")
        memory[HEADER.DEVICE_ID]      = kv.decodeString(HEADER.DEVICE_ID, "")
        memory[HEADER.SYSTEM_TYPE]    = kv.decodeString(HEADER.SYSTEM_TYPE, "android")

        memory[USER.UID]              = kv.decodeString(USER.UID, "")
        memory[USER.TEL]              = kv.decodeString(USER.TEL, "")
        memory[USER.NICK]             = kv.decodeString(USER.NICK, "")
        memory[USER.AVATAR]           = kv.decodeString(USER.AVATAR, "")
        // Booleans and ints use their own decoders so the typed getters' casts match; a string
        // stored here would make getBoolean return its default.
        memory[USER.IS_VIP]           = kv.decodeBool(USER.IS_VIP, false)
        memory[USER.POINTS]           = kv.decodeInt(USER.POINTS, 0)
        memory[USER.IS_LOGIN]         = kv.decodeBool(USER.IS_LOGIN, false)
        memory[USER.VIEW_TYPE]        = kv.decodeInt(USER.VIEW_TYPE, 1)
    }

    // 写入: 同步改 memory + 写 MMKV + 通知观察者

    /**
     * 写一个 key.
     * - Key 必须在 [CacheKeys] 白名单里, 不然抛 IllegalArgumentException
     * - 值类型: String / Int / Long / Boolean / null(null 等于删除)
     */
    @JvmStatic
    fun put(key: String, value: Any?) {
        // An unknown key fails before any state changes, so nothing is written or notified.
        require(isKnownKey(key)) {
            "key '$key' 不在 CacheKeys 白名单,请用 CacheKeys 常量"
        }
        synchronized(this) {
            // ConcurrentHashMap 不能存 null, null 视为删除
            if (value == null) {
                memory.remove(key)
            } else {
                memory[key] = value
            }
            writeToMmkv(key, value)
        }
        // Listeners run on the writing thread after the lock is released, so a slow listener does
        // not hold up other writers.
        notifyObservers(key, value)
    }

    @JvmStatic
    fun putAll(map: Map<String, Any?>) {
        // Every key is checked first, so one bad key rejects the whole map before anything is
        // written.
        map.forEach { (k, _) -> require(isKnownKey(k)) {
            "key '$k' 不在白名单"
        }}
        synchronized(this) {
            map.forEach { (k, v) ->
                if (v == null) {
                    memory.remove(k)
                } else {
                    memory[k] = v
                }
                writeToMmkv(k, v)
            }
        }
        map.forEach { (k, v) -> notifyObservers(k, v) }
    }

    private fun writeToMmkv(key: String, value: Any?) {
        val kv = mmkv ?: return
        when (value) {
            // Float and Double are stored natively; any other type is saved as its toString()
            // text.
            null -> kv.removeValueForKey(key)
            is String   -> kv.encode(key, value)
            is Int      -> kv.encode(key, value)
            is Long     -> kv.encode(key, value)
            is Boolean  -> kv.encode(key, value)
            is Float    -> kv.encode(key, value)
            is Double   -> kv.encode(key, value)
            else        -> kv.encode(key, value.toString())
        }
    }

    // 读取 — 纯 memory, 极快

    @JvmStatic
    fun getString(key: String, default: String = ""): String =
        (memory[key] as? String) ?: default

    /**
     * as? Int gives null for any other boxed type, so a Long 5L under USER.POINTS returns the
     * default 0, not 5.
     */
    @JvmStatic
    fun getInt(key: String, default: Int = 0): Int =
        (memory[key] as? Int) ?: default

    @JvmStatic
    fun getLong(key: String, default: Long = 0L): Long =
        (memory[key] as? Long) ?: default

    @JvmStatic
    fun getBoolean(key: String, default: Boolean = false): Boolean =
        (memory[key] as? Boolean) ?: default

    /** 判断 key 是否被写过(即使值为空字符串也返回 true) */
    @JvmStatic
    fun contains(key: String): Boolean = memory.containsKey(key)

    /**
     * 清空
     * 通知所有观察者值变null
     */
    @JvmStatic
    fun clear() {
        // Afterwards getString(HEADER.AREA_CODE) returns "" rather than "us", since the defaults
        // come only from bootstrap; only keys with registered observers are notified, each with
        // null.
        synchronized(this) {
            memory.clear()
            mmkv?.clearAll()
        }
        // 通知所有观察者(值都设null)
        observers.forEach { (k, _) -> notifyObservers(k, null) }
        Log.w(TAG, "AppSharedCache 全清完成")
    }

    /**
     * 清某类 group
     * @param group 键前缀组名, 如 "header" / "user"
     */
    @JvmStatic
    fun clearGroup(group: String) {
        // The group is the text before the first '_', so "header_appCode" gives "header"; only
        // keys present in memory are found, collected before the lock is taken.
        val keys = memory.keys().toList()
                    .filter { CacheKeys.groupOf(it) == group }
        synchronized(this) {
            keys.forEach { memory.remove(it); mmkv?.removeValueForKey(it) }
        }
        // 通知观察者
        keys.forEach { notifyObservers(it, null) }
        Log.i(TAG, "AppSharedCache 清空 group=$group,共 ${keys.size} 个 key")
    }

    // 快照 — 整套读取

    /**
     * 返回整份 memory 的副本(浅拷贝)
     */
    @JvmStatic
    fun snapshot(): Map<String, Any?> = HashMap(memory)

    /**
     * 返回 HEADER 组的所有非空键值(去掉 header_ 前缀)
     */
    @JvmStatic
    fun snapshotHeaders(): Map<String, String> {
        // Keys lose their prefix, so header_areaCode = "us" becomes areaCode = "us"; null and
        // empty values are left out.
        val out = HashMap<String, String>()
        CacheKeys.allKeys()
            .filter { it.startsWith("header_") }
            .forEach { k ->
                val v = memory[k]
                if (v != null && v != "") {
                    out[k.removePrefix("header_")] = v.toString()
                }
            }
        // 附带用户登录 Token 作为 Authorization 头
        val token = try {
            // Any Exception from TokenManager counts as no token, so the map is still returned,
            // just without Authorization.
            TokenManager.getUserAccessToken()
        } catch (e: Exception) { "" }
        if (token.isNotEmpty()) {
            out["Authorization"] = "Bearer $token"
        }
        return out
    }

    /**
     * 返回 USER 组的所有键值(去掉 user_ 前缀)
     */
    @JvmStatic
    fun snapshotUser(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        CacheKeys.allKeys()
            .filter { it.startsWith("user_") }
            .forEach { k ->
                val v = memory[k]
                // Only null is skipped; empty strings, false and 0 are kept, unlike in
                // snapshotHeaders.
                if (v != null) out[k.removePrefix("user_")] = v
            }
        return out
    }

    // 观察者 — 业务值变化时通知

    /**
     * 观察某个 key, 值变时回调.
     * 注意: 在写入的那个线程同步回调(不跨线程);
     *       需要刷 UI, 自己切主线程.
     */
    @JvmStatic
    fun observe(key: String, listener: (Any?) -> Unit) {
        require(isKnownKey(key)) { "key '$key' 不在白名单" }
        // The list allows duplicates, so a lambda added twice is called twice; removeObserver
        // needs that same instance and removes one copy.
        observers.getOrPut(key) { CopyOnWriteArrayList() }.add(listener)
    }

    @JvmStatic
    fun removeObserver(key: String, listener: (Any?) -> Unit) {
        observers[key]?.remove(listener)
    }

    /** 移除某个 key 的所有观察者 */
    @JvmStatic
    fun removeAllObservers(key: String) {
        observers.remove(key)
    }

    private fun notifyObservers(key: String, value: Any?) {
        val list = observers[key] ?: return
        // The loop walks a snapshot of the list, so a listener added during it is not called this
        // time; a failing listener is logged and the rest still run.
        list.forEach { listener ->
            try { listener.invoke(value) }
            catch (e: Exception) { Log.e(TAG, "观察者回调异常 key=$key", e) }
        }
    }

    // 诊断

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** 调试: 打印当前 memory 快照 */
    @JvmStatic
    fun debugDump() {
        Log.d(TAG, "=== AppSharedCache Dump ===")
        Log.d(TAG, "L1 keys: ${memory.size}")
        memory.forEach { (k, v) -> Log.d(TAG, "  $k = $v (${v?.javaClass?.simpleName})") }
        Log.d(TAG, "L2 MMKV: ${mmkv?.allKeys()?.size ?: 0} keys")
        Log.d(TAG, "Observers: ${observers.size} keys")
        Log.d(TAG, "===========================")
    }

    // 内部: 键白名单校验

    private fun isKnownKey(key: String): Boolean =
        CacheKeys.allKeys().contains(key)
}
