/*
 * Bridges JavaScript calls from a WebView to native handlers and returns results as JavaScript
 * callbacks. A page calls call with a method name and a JSON string. The JSON's method, params and
 * ts go through SecurityChecker.fullCheck, and only an OK result reaches the subclass's dispatch.
 * Dispatch answers through a callback into replyToJs, which packs code, msg, data and callbackId
 * into one object and runs window.MFCBridge._onCallback on the main thread. Events started on the
 * native side, such as token refresh, go instead through dispatchEvent to
 * window.MFCBridge._dispatch.
 */
package com.zalberio.nfghddfg.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalberio.nfghddfg.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

abstract class BaseJSInterface(protected val webView: WebView) {

    companion object {
        const val TAG = "BaseJSInterface"
    }

    /**
     * Bound to the main looper because evaluateJavascript must run on the UI thread, while
     * JavascriptInterface methods are invoked on a background thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val startTime = ThreadLocal<Long>()

    /**
     * parseAndCheck always fills method, using an empty string when the field is absent, so call
     * can unwrap it without a null check.
     */
    private data class CheckResult(
        val code: Int,
        val msg: String,
        val callbackId: String,
        val method: String?
    )

    /**
     * Implementations route by method and answer by invoking callback with a code, a message and
     * data; result is a fresh empty object for each call.
     */
    protected abstract fun dispatch(
        method: String,
        params: JSONObject,
        result: JSONObject,
        callback: (Int, String, JSONObject) -> Unit
    )

    @JavascriptInterface
    open fun call(method: String, rawJson: String) {
        val t0 = System.currentTimeMillis()
        startTime.set(t0)
        LogUtils.d(TAG, "v19 call method=$method rawJson=$rawJson")

        // Unparseable JSON yields PARAM_ERROR with a null callbackId, because no id could be read,
        // so the page gets null as the first callback argument.
        val checkResult = try {
            parseAndCheck(rawJson)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSON 解析失败: ${e.message}")
            replyToJs(null, BridgeConfig.Code.PARAM_ERROR, "json parse error: ${e.message}", JSONObject())
            return
        }

        if (checkResult.code != BridgeConfig.Code.OK) {
            replyToJs(checkResult.callbackId, checkResult.code, checkResult.msg, JSONObject())
            return
        }

        val result = JSONObject()
        try {
            // A missing or non-object params field becomes an empty object, which is the same
            // value the security check received.
            dispatch(checkResult.method!!, JSONObject(rawJson).optJSONObject("params") ?: JSONObject(), result) { code, msg, data ->
                replyToJs(checkResult.callbackId, code, msg, data)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "dispatch 异常: ${checkResult.method}", e)
            replyToJs(checkResult.callbackId, BridgeConfig.Code.SYSTEM_ERROR, e.message ?: "unknown", JSONObject())
        }

        val cost = System.currentTimeMillis() - t0
        // The timing covers only the synchronous part of the call, because replies are posted to
        // the main thread and run later.
        if (cost > BridgeConfig.SLOW_THRESHOLD_MS) {
            LogUtils.w(TAG, "slow call: ${checkResult.method} cost=$cost ms")
        }
    }

    private fun parseAndCheck(rawJson: String): CheckResult {
        val paramsJson = JSONObject(rawJson)
        val method = paramsJson.optString("method", "")
        val params = paramsJson.optJSONObject("params") ?: JSONObject()
        val callbackId = paramsJson.optString("callbackId", "")
        val ts = paramsJson.optLong("ts", 0L)

        val code = SecurityChecker.fullCheck(method, params, ts)
        val msg = if (code == BridgeConfig.Code.OK) "ok" else "check failed: $code"
        return CheckResult(code, msg, callbackId, method)
    }

    protected fun replyToJs(callbackId: String?, code: Int, msg: String, data: JSONObject) {
        val resp = JSONObject().apply {
            put("code", code)
            put("msg", msg)
            put("data", data)
            if (callbackId != null) put("callbackId", callbackId)
        }
        val json = resp.toString()
        // Example: callbackId a"b becomes the literal "a\"b", while a null id is written as the
        // bare token null.
        val cbIdJson = if (callbackId != null) jsonStr(callbackId) else "null"
        val js = "window.MFCBridge && window.MFCBridge._onCallback($cbIdJson, $json)"
        LogUtils.d(TAG, "v20 reply: code=$code msg=$msg callbackId=$callbackId")
        mainHandler.post {
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                LogUtils.e(TAG, "v20 evaluateJavascript 失败: ${e.message}")
            }
        }
    }

    protected fun postToMain(action: () -> Unit) {
        mainHandler.post { action() }
    }

    fun dispatchTokenRefreshed(webView: WebView, newExpiresAt: Long) {
        val data = JSONObject().apply { put("newExpiresAt", newExpiresAt) }
        dispatchEvent(webView, "common.tokenRefreshed", data)
    }

    fun dispatchTokenInvalidated(webView: WebView, reason: String) {
        val data = JSONObject().apply { put("reason", reason) }
        dispatchEvent(webView, "common.tokenInvalidated", data)
    }

    fun dispatchEvent(webView: WebView, event: String, payload: JSONObject) {
        val js = "window.MFCBridge && window.MFCBridge._dispatch(${jsonStr(event)}, $payload)"
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // Wraps a string as a JS string literal, escaping backslashes and quotes
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
