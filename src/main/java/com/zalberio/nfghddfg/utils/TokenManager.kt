/*
 * Wraps token storage in MMKVManager and keeps Const.appToken in step with the stored access
 * token. The access-token setter, bootstrapFromMMKV and clearAll write both places, while
 * setRefreshToken writes storage only. Const.appToken matches storage only after one of those
 * calls has run. snapshot builds request headers from the AppSharedCache shared headers plus a
 * Bearer Authorization entry.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.common.Const

/**
 * Token 访问门面。
 */
object TokenManager {

    private const val TAG = "TokenManager"

    @JvmStatic
    fun getUserAccessToken(): String = MMKVManager.getUserAccessToken()

    @JvmStatic
    fun setUserAccessToken(token: String) {
        MMKVManager.setUserAccessToken(token)
        Const.appToken = token
    }

    @JvmStatic
    fun getRefreshToken(): String = MMKVManager.getUserRefreshToken()

    @JvmStatic
    fun setRefreshToken(token: String) = MMKVManager.setUserRefreshToken(token)

    /**
     * This reads storage on every call rather than the Const.appToken copy.
     */
    @JvmStatic
    fun hasUserAccessToken(): Boolean = MMKVManager.getUserAccessToken().isNotEmpty()

    /**
     * 记录 MMKV 中 token 的状态（不输出 token 内容）
     */
    @JvmStatic
    fun bootstrapFromMMKV() {
        val accessToken = MMKVManager.getUserAccessToken()!!
        val refreshToken = MMKVManager.getUserRefreshToken()!!
        Const.appToken = accessToken
        LogUtils.d(TAG, "bootstrap: accessToken=${if (accessToken.isEmpty()) "<empty>" else "<set>"}, refreshToken=${if (refreshToken.isEmpty()) "<empty>" else "<set>"}")
    }

    /** 清空所有 token */
    @JvmStatic
    fun clearAll() {
        MMKVManager.clearUserAccessToken()
        MMKVManager.clearUserRefreshToken()
        Const.appToken = ""
        LogUtils.i(TAG, "clearAll: token 全清")
    }

    /**
     * 请求头快照：AppSharedCache 公共头 + Authorization Bearer。
     */
    @JvmStatic
    fun snapshot(): Map<String, String> {
        val out = HashMap<String, String>()
        out.putAll(AppSharedCache.snapshotHeaders())
        val token = getUserAccessToken()
        // The header is set after the shared headers are copied, so it replaces any Authorization
        // entry they contain. With an empty token nothing is added, and a shared Authorization
        // entry, if any, remains.
        if (token.isNotEmpty()) out["Authorization"] = "Bearer $token"
        return out
    }
}
