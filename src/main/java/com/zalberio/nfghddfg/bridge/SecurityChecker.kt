package com.zalberio.nfghddfg.bridge

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.TokenManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * 安全校验器。
 *
 * 职责：
 * 1. method 白名单校验（BridgeConfig.METHOD_WHITELIST）
 * 2. 入参大小校验（<= 64KB）
 * 3. 时间戳 ±5min drift 校验
 * 4. 必填参数按 method 校验
 * 5. 拒绝记录
 * 6. requiresLogin 白名单 - 列入此集合的 method 必须先 token 非空
 * 7. 页面 / Tab / URL query / host / 版本白名单校验
 */
object SecurityChecker {

    private const val TAG = "SecurityChecker"

    /** 时间戳 drift 容许时间：5 分钟 */
    private const val TS_DRIFT_TOLERANCE_MS = 5 * 60 * 1000L
    /** 单次入参大小上限：64KB */
    private const val MAX_PARAMS_SIZE = 64 * 1024

    /**
     * requiresLogin 白名单。
     *
     * 列入此集合的 method 必须先要求 token 非空（未登录返回 2001）。
     */
    private val methodRequiresLogin: Set<String> = setOf(
        "pay.showVip"  // 跳会员中心需要登录
    )

    /**
     * 必填参数表：每个 method 的必填字段
     */
    private val requiredParams: Map<String, List<String>> = mapOf(
        "router.openTemplate" to listOf("id"),
        "router.openPage" to listOf("name"),
        "pay.showVip" to listOf("entry"),
        "router.switchTab" to listOf("id")
    )

    /**
     * 拒绝记录：method → 拒绝次数。
     */
    private val rejectStats = ConcurrentHashMap<String, Int>()

    /**
     * 校验 1：method 白名单。
     */
    @JvmStatic
    fun checkMethod(method: String): Int {
        // A blank method returns 1001 without being counted in rejectStats. Only whitelist misses
        // are recorded.
        if (method.isBlank()) return BridgeConfig.Code.PARAM_ERROR
        if (!BridgeConfig.METHOD_WHITELIST.contains(method)) {
            recordReject(method, "method_not_allowed")
            return BridgeConfig.Code.METHOD_NOT_ALLOWED
        }
        return BridgeConfig.Code.OK
    }

    /**
     * 校验 2：入参大小。
     */
    @JvmStatic
    fun checkParamsSize(paramsStr: String): Int {
        // This compares the character count, not bytes, against 64*1024 = 65,536. A string of
        // exactly 65,536 characters passes.
        return if (paramsStr.length > MAX_PARAMS_SIZE) BridgeConfig.Code.PARAMS_TOO_LARGE
        else BridgeConfig.Code.OK
    }

    /**
     * 校验 3：时间戳 ±5 分钟。
     */
    @JvmStatic
    fun checkTs(ts: Long, now: Long = System.currentTimeMillis()): Int {
        // A zero or negative ts returns 1001, the same code used for a blank method or a missing
        // required field.
        if (ts <= 0) return BridgeConfig.Code.PARAM_ERROR
        // The window is symmetric. With now=1,000,000,000, any ts from 999,700,000 to
        // 1,000,300,000 passes, and one millisecond beyond either end returns 1003.
        return if (Math.abs(now - ts) > TS_DRIFT_TOLERANCE_MS) {
            BridgeConfig.Code.TS_EXPIRED
        } else BridgeConfig.Code.OK
    }

    /**
     * 校验 4：必填参数。
     */
    @JvmStatic
    fun checkRequiredParams(method: String, params: JSONObject): Int {
        val required = requiredParams[method] ?: return BridgeConfig.Code.OK
        for (field in required) {
            // A field counts as missing if it is absent, JSON null, or blank, so "  " fails too.
            // Methods not in requiredParams skip this check and return 0.
            if (!params.has(field) || params.isNull(field) || params.optString(field).isBlank()) {
                return BridgeConfig.Code.PARAM_ERROR
            }
        }
        return BridgeConfig.Code.OK
    }

    /**
     * 校验 5：登录态。
     *
     * method 在 methodRequiresLogin 集合内时必须 token 非空。
     *
     * @param method bridge 调用方法名
     * @return 0 通过 / 2001 未登录
     */
    @JvmStatic
    fun checkLogin(method: String): Int {
        // Every method outside methodRequiresLogin returns 0 without reading the token.
        if (method !in methodRequiresLogin) return BridgeConfig.Code.OK

        // 取当前用户 token，异常视为未登录
        val token = try {
            TokenManager.getUserAccessToken()
        } catch (e: Exception) { "" }

        if (token.isBlank()) {
            return BridgeConfig.Code.NOT_LOGIN
        }
        return BridgeConfig.Code.OK
    }

    /**
     * 校验 6：openPage 白名单。
     * 防 openPage 跳任意页。
     */
    @JvmStatic
    fun checkPage(page: String): Int {
        return if (BridgeConfig.PAGE_WHITELIST.contains(page)) BridgeConfig.Code.OK else BridgeConfig.Code.PAGE_NOT_ALLOWED
    }

    /**
     * 校验 7：switchTab 白名单。
     * 防 switchTab 跳未授权 Tab。
     */
    @JvmStatic
    fun checkTab(tabId: String): Int {
        return if (BridgeConfig.TAB_WHITELIST.contains(tabId)) BridgeConfig.Code.OK else BridgeConfig.Code.PARAM_ERROR
    }

    /**
     * 校验 8：URL query 白名单。
     *
     * 仅允许 query key 在 URL_QUERY_ALLOWLIST 内。
     *
     * @param url 待校验 URL
     * @return true 通过（无 query / 全部 query key 在白名单内） / false 含非白名单 query
     */
    @JvmStatic
    fun checkUrlQuery(url: String): Boolean {
        val queryKeys = try {
            val idx = url.indexOf('?')
            if (idx < 0) return true   // 无 query = 白名单天然满足
            // Text after '#' is dropped, so "p?x=1&y#f" gives the keys x and y. A key without '='
            // still counts. A trailing '&' yields an empty key, which is checked against the
            // allowlist like any other.
            val qs = url.substring(idx + 1).substringBefore('#')
            if (qs.isBlank()) return true
            // Keys are compared as they appear, without URL decoding.
            qs.split("&").map { it.substringBefore("=") }
        } catch (e: Exception) {
            return false  // URL 解析失败 fail-closed
        }
        val notAllowed = queryKeys.filter { it !in BridgeConfig.URL_QUERY_ALLOWLIST }
        if (notAllowed.isNotEmpty()) {
            LogUtils.w(TAG, "URL query 含非白名单字段: $notAllowed,url=$url")
            // All query rejects are counted under the single key "url_query", not per URL.
            recordReject("url_query", "not_allowed:$notAllowed")
            return false
        }
        return true
    }

    /**
     * 校验 9：host 白名单。
     *
     * @param host 请求 host
     * @return true 在 ALLOWED_HOSTS 内 / false 不在
     */
    @JvmStatic
    fun checkHost(host: String): Boolean {
        return host in BridgeConfig.ALLOWED_HOSTS
    }

    /**
     * 校验 10：版本协商。
     *
     * H5 版本必须在 SUPPORTED_VERSIONS 白名单内，否则拒绝调用。
     *
     * @param h5Version H5 报文携带的 version 字段（不携带视为兼容老版本，返回 0）
     * @return 0 通过 / 9002 版本不支持
     */
    @JvmStatic
    fun checkVersion(h5Version: String?): Int {
        // Only a null version is exempt. Any string, including a blank one, must be listed in
        // SUPPORTED_VERSIONS.
        if (h5Version == null) return BridgeConfig.Code.OK  // 不携带视为兼容老版本，放行
        return if (h5Version !in BridgeConfig.SUPPORTED_VERSIONS) {
            BridgeConfig.Code.VERSION_MISMATCH
        } else BridgeConfig.Code.OK
    }

    /**
     * 完整校验。
     *
     * @return 第一个非 0 的错误码；0 通过
     */
    @JvmStatic
    fun fullCheck(
        method: String,
        params: JSONObject,
        ts: Long,
        now: Long = System.currentTimeMillis()
    ): Int {
        // 顺序：method → params size → ts → required params → login
        return sequenceOf(
            checkMethod(method),
            checkParamsSize(params.toString()),
            checkTs(ts, now),
            checkRequiredParams(method, params),
            checkLogin(method)
        ).firstOrNull { it != BridgeConfig.Code.OK } ?: BridgeConfig.Code.OK
    }

    private fun recordReject(method: String, reason: String) {
        rejectStats.merge(method, 1, Int::plus)
        LogUtils.w(TAG, "reject #$method: $reason")
    }

    /**
     * 调试：输出拒绝统计。
     */
    @JvmStatic
    fun debugStats() {
        LogUtils.d(TAG, "=== Reject Stats ===")
        rejectStats.forEach { (method, count) ->
            LogUtils.d(TAG, "  $method = $count")
        }
        LogUtils.d(TAG, "====================")
    }

    /**
     * 重置统计。
     */
    @JvmStatic
    fun resetStats() {
        rejectStats.clear()
    }
}
