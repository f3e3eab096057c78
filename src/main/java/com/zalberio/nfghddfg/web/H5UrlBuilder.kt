package com.zalberio.nfghddfg.web

import android.content.Context
import com.zalberio.nfghddfg.BuildConfig
import com.zalberio.nfghddfg.cache.AppSharedCache
import java.net.URLEncoder

/**
 * URLs of the H5 pages at BuildConfig.H5_HOST with the app's public parameters. The token is not
 * in the URL: pages ask the bridge (common.getHeaders) for it.
 */
object H5UrlBuilder {

    /** the page of a bottom tab ("home", "face", "works", "mine") */
    @JvmStatic
    fun buildForTab(context: Context, tabId: String): String =
        buildForPath(context, "/$tabId", mapOf("tabId" to tabId, "from" to "app"))

    /** path starts with "/"; extra entries replace public parameters of the same name */
    @JvmStatic
    fun buildForPath(context: Context, path: String, extra: Map<String, String>): String {
        val params = linkedMapOf(
            "appCode" to BuildConfig.APP_CODE,
            "apkCode" to BuildConfig.APK_CODE,
            "areaCode" to AppSharedCache.getString("header_areaCode", "default").ifEmpty { "default" },
            "systemType" to "android",
            "channelCode" to BuildConfig.CHANNEL_CODE,
            "language" to java.util.Locale.getDefault().language.ifBlank { "zh" },
            "version" to BuildConfig.VERSION_NAME
        ) + extra
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return BuildConfig.H5_HOST.trimEnd('/') + path + "?" + query
    }
}
