package com.zalberio.nfghddfg.cache

import android.webkit.WebView
import com.zalberio.nfghddfg.utils.LogUtils
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 事件总线 · 把 Token 状态变更推到所有活跃 WebView
 * 单例 · CopyOnWriteArraySet<WebView> 存储
 *
 * 用法：
 * ```
 * WebViewEventBus.register(webView)
 *
 * WebViewEventBus.unregister(webView)
 *
 * WebViewEventBus.dispatchTokenRefreshed(newExpiresAt = 1234567890L)
 * WebViewEventBus.dispatchTokenInvalidated("BE_403")
 * ```
 *
 * JS 端经 window.MFCBridge._dispatch(事件名, data) 接收
 */
object WebViewEventBus {

    private const val TAG = "WebViewEventBus"

    /** 活跃 WebView 集合 · CopyOnWriteArraySet 防并发修改 */
    private val activeWebViews = CopyOnWriteArraySet<WebView>()

    /** 注册 WebView */
    @JvmStatic
    fun register(webView: WebView) {
        // The set holds strong references, so a WebView stays reachable until unregister or
        // clearAll. Registering the same view twice keeps one entry.
        activeWebViews.add(webView)
        LogUtils.d(TAG, "register: count=${activeWebViews.size}")
    }

    /** 注销 WebView */
    @JvmStatic
    fun unregister(webView: WebView) {
        activeWebViews.remove(webView)
        LogUtils.d(TAG, "unregister: count=${activeWebViews.size}")
    }

    /**
     * 派发「Token 已刷新」事件 · 给所有活跃 WebView · 调用 MFCBridge._dispatch
     * @param newExpiresAt 新 Token 过期时间戳
     */
    @JvmStatic
    fun dispatchTokenRefreshed(newExpiresAt: Long) {
        // The `window.MFCBridge &&` guard makes the script a no-op on pages without the bridge. A
        // Long is inserted unquoted as a JSON number.
        val js = """window.MFCBridge && window.MFCBridge._dispatch("common.tokenRefreshed", {"newExpiresAt": $newExpiresAt, "ts": ${System.currentTimeMillis()}})"""
        broadcast(js)
        LogUtils.d(TAG, "dispatchTokenRefreshed: newExpiresAt=$newExpiresAt")
    }

    /**
     * 派发「Token 失效」事件 · 给所有活跃 WebView
     * @param reason 失效原因
     */
    @JvmStatic
    fun dispatchTokenInvalidated(reason: String) {
        // reason 作为 JSON 字符串转义后再拼入脚本
        val js = """window.MFCBridge && window.MFCBridge._dispatch("common.tokenInvalidated", {"reason": ${JSONObject.quote(reason)}, "ts": ${System.currentTimeMillis()}})"""
        broadcast(js)
        LogUtils.w(TAG, "dispatchTokenInvalidated: reason=$reason")
    }

    /** 内部 · 在各 WebView 线程上执行 evaluateJavascript · 未挂载到窗口的跳过 */
    private fun broadcast(js: String) {
        // The CopyOnWriteArraySet iterator walks a snapshot, so register or unregister during a
        // broadcast never throws and only affects later broadcasts.
        val iter = activeWebViews.iterator()
        while (iter.hasNext()) {
            val wv = iter.next()
            try {
                // post() queues the block on the WebView's UI thread, where evaluateJavascript
                // must run. Attachment is checked when the block runs, since the view may detach
                // after queuing.
                wv.post {
                    if (wv.isAttachedToWindow) {
                        wv.evaluateJavascript(js, null)
                    }
                }
            } catch (e: Exception) {
                // A failure on one view is logged and the loop moves on to the rest.
                LogUtils.e(TAG, "broadcast 失败: ${e.message}")
            }
        }
    }

    /** 返回当前 active WebView 数（debug 用） */
    @JvmStatic
    fun debugActive(): Int = activeWebViews.size

    /** 清空集合 */
    @JvmStatic
    fun clearAll() = activeWebViews.clear()
}
