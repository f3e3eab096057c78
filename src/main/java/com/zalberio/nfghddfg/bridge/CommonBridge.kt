/*
 * Exposes utility calls for the H5 bridge: header and user snapshots from AppSharedCache, logging
 * of H5 messages, and URL building with common query parameters. Each call takes a Context and a
 * JSONObject of parameters and returns a JSONObject. buildH5Url sorts its input into a full URL, a
 * bare host or a relative path. The first two get their parameters from buildBaseParams, and
 * relative paths go to H5UrlBuilder.buildForPath.
 */
package com.zalberio.nfghddfg.bridge

import android.content.Context
import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.TokenManager
import org.json.JSONObject

/**
 * 通用能力 Bridge：业务 H5 需要但不属于任一具体模块的能力。
 *
 * 包含：
 *   - getHeaders：公共请求头快照
 *   - getUserInfo：用户信息快照
 *   - log：调试日志转发
 *   - buildH5Url：构建带公共参数的 H5 URL
 */
object CommonBridge {

    private const val TAG = "CommonBridge"

    /**
     * 获取公共请求头快照（来自 AppSharedCache）。
     */
    fun getHeaders(context: Context, params: JSONObject): JSONObject {
        val snapshot = AppSharedCache.snapshotHeaders()
        LogUtils.d(TAG, "getHeaders: ${snapshot.size} fields")
        // The snapshot map's entries become the JSON fields one for one, so an empty snapshot
        // yields an empty object.
        return JSONObject(snapshot)
    }

    /**
     * 获取用户信息快照（含 isLogin、uid 等）。
     */
    fun getUserInfo(context: Context, params: JSONObject): JSONObject {
        // toMutableMap works on a copy, so setting isLogin below leaves the cached user snapshot
        // unchanged.
        val snapshot = AppSharedCache.snapshotUser().toMutableMap()

        // Ensure isLogin reflects current truth before returning to H5
        var token = ""
        // If the token lookup throws, token stays empty and the cached isLogin value is returned
        // as is.
        try { token = TokenManager.getUserAccessToken() } catch (e: Exception) {}
        // This can only raise isLogin to true when a token exists; a cached true is never lowered,
        // even with an empty token.
        if (snapshot["isLogin"] != true && token.isNotEmpty()) {
            snapshot["isLogin"] = true
        }

        LogUtils.d(TAG, "getUserInfo: isLogin=${snapshot["isLogin"]}, uid=${snapshot["uid"]}")
        return JSONObject(snapshot)
    }

    /**
     * H5 调试日志转发到原生 Logcat。
     */
    fun log(context: Context, params: JSONObject): JSONObject {
        val level = params.optString("level", "info")
        val tag = params.optString("tag", "h5")
        val message = params.optString("message", "")
        val extra = params.optJSONObject("extra")

        // A missing extra becomes an empty string, so the message ends in a trailing space.
        val msg = "[H5] $message ${extra ?: ""}"
        // Any level other than "error" or "warn", including a missing one, is logged at info.
        when (level) {
            "error" -> LogUtils.e(tag, msg)
            "warn" -> LogUtils.w(tag, msg)
            else -> LogUtils.i(tag, msg)
        }

        return JSONObject().put("logged", true)
    }

    /**
     * 给定 URL、裸 host 或路径，自动拼接通用参数后返回完整 URL。
     *
     * Request:
     *   - url: String（必填，完整 URL、裸 host 或相对路径）
     *   - extraParams: Object（可选，H5 自定义额外参数）
     *
     * Response.data:
     *   - url: String
     */
    fun buildH5Url(context: Context, params: JSONObject): JSONObject {
        val inputUrl = params.optString("url", "")
        // A blank url returns only an error field and no url field.
        if (inputUrl.isBlank()) {
            LogUtils.e(TAG, "buildH5Url: missing url")
            return JSONObject().put("error", "missing url")
        }

        // 1. 取 H5 自定义参数（空对象时为空 Map）
        val extraObj = params.optJSONObject("extraParams") ?: JSONObject()
        // Every extraParams value is turned into a string with toString before it is encoded.
        val extraMap = extraObj.keys().asSequence().associateWith { k ->
            extraObj.opt(k)?.toString().orEmpty()
        }

        // 2. 解析 + 拼接
        return try {
            when {
                inputUrl.startsWith("http://") || inputUrl.startsWith("https://") -> {
                    // 2a. 完整 URL：保留原始 protocol/host/port/path，
                    //     在原有 query 后追加 7 项公共参数 + extraParams
                    val parsed = java.net.URL(inputUrl)
                    val protocol = parsed.protocol
                    val host = parsed.host
                    // URL.port is -1 when the input has no explicit port, and then no ":port" part
                    // is written.
                    val port = if (parsed.port != -1) ":${parsed.port}" else ""
                    val path = parsed.path.ifEmpty { "/" }
                    val originalQuery = parsed.query.orEmpty()

                    // On a key clash the value from extraParams replaces the common parameter.
                    val all = buildBaseParams(context) + extraMap
                    val query = all.entries.joinToString("&") {
                        "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
                    }
                    val merged = if (originalQuery.isNotEmpty()) "$originalQuery&$query" else query
                    val finalUrl = "$protocol://$host$port$path?$merged"

                    LogUtils.d(TAG, "buildH5Url: input=$inputUrl, extra=$extraMap, output=$finalUrl")
                    JSONObject().put("url", finalUrl)
                }
                isBareHost(inputUrl) -> {
                    // 2b. 裸 host：加 https scheme + 7 项公共参数 + extraParams
                    val base = buildBaseParams(context)
                    val merged = base + extraMap
                    val query = merged.entries.joinToString("&") {
                        "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
                    }
                    val hostPart = java.net.URL("https://$inputUrl").host
                    val finalUrl = "https://$hostPart/?$query"
                    LogUtils.d(TAG, "buildH5Url: input=$inputUrl, extra=$extraMap, output=$finalUrl")
                    JSONObject().put("url", finalUrl)
                }
                else -> {
                    // 2c. 业务相对路径：如 "/profile"，交给 H5UrlBuilder.buildForPath
                    val path = if (inputUrl.startsWith("/")) inputUrl else "/$inputUrl"
                    val finalUrl = com.zalberio.nfghddfg.web.H5UrlBuilder
                        .buildForPath(context, path, extraMap)
                    LogUtils.d(TAG, "buildH5Url: input=$inputUrl, extra=$extraMap, output=$finalUrl")
                    JSONObject().put("url", finalUrl)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "buildH5Url: URL 解析失败, 用原值", e)
            // When parsing fails, the result holds both the error text and the unchanged input
            // url.
            JSONObject().put("error", "url parse failed: ${e.message}").put("url", inputUrl)
        }
    }

    /**
     * 7 项公共参数，用于完整 URL 与裸 host 两种拼接。
     */
    private fun buildBaseParams(context: Context): Map<String, String> {
        // If the default locale has a blank language, "zh" is used instead.
        val lang = java.util.Locale.getDefault().language.ifBlank { "zh" }
        return mapOf(
            "appCode" to "1039",
            "apkCode" to "1010",
            "areaCode" to "cn",
            "systemType" to "android",
            "channelCode" to "default",
            "language" to lang,
            "version" to "1.1.0"
        )
    }

    /**
     * "a.b.com" counts as a bare host, while "localhost", "a.com/x" and "a.com:80" do not.
     */
    private fun isBareHost(s: String): Boolean =
        !s.contains("/") && !s.contains(":") && s.contains(".")
}
