/*
 * Receives calls from page JavaScript as a method name plus a JSON string, checks them, routes
 * them to a handler and sends a reply back through replyToJs. call parses the JSON, reads method,
 * params, callbackId and ts, and passes them to SecurityChecker.fullCheck. Only when that returns
 * OK does it hand the request to dispatch. dispatch maps each method string to a CommonBridge,
 * DataBridge, PermissionBridge, RouterBridge, TokenBridge or PayBridge function and reports
 * through a callback, which call wires to replyToJs with the request's callbackId. Permission
 * requests answer later, with their reply posted to the main looper.
 */
package com.zalberio.nfghddfg.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalberio.nfghddfg.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * JS → Native 桥接层：校验请求后按 method 分发到各个 Bridge，并把结果回传给 JS。
 */
class MFCJSInterface(webView: WebView) : BaseJSInterface(webView) {

    companion object {
        private const val TAG = "MFCJSInterface"
    }

    /**
     * Bound to the main looper so that permission results are delivered to JS on the main thread,
     * whichever thread the permission callback runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // 反射自检：打印声明的方法及其注解。
        try {
            val all = this::class.java.declaredMethods
            LogUtils.d(TAG, "v17 init: ${this::class.java.simpleName}.declaredMethods.size=${all.size}")
            for (m in all) {
                LogUtils.d(TAG, "  method: ${m.name}(${m.parameterTypes.joinToString(",")}) annotation=${m.annotations.joinToString { it.annotationClass.simpleName ?: "" }}")
            }
            val jsMethods = all.filter { m -> m.isAnnotationPresent(JavascriptInterface::class.java) }
            LogUtils.d(TAG, "v17 init: @JavascriptInterface methods count=${jsMethods.size}")
            for (m in jsMethods) {
                LogUtils.d(TAG, "  js-method: ${m.name}(${m.parameterTypes.joinToString(",")})")
            }
        } catch (e: Throwable) {
            LogUtils.e(TAG, "v17 init: declared methods 反射失败", e)
        }
    }

    @JavascriptInterface
    override fun call(method: String, rawJson: String) {
        val startMs = System.currentTimeMillis()
        LogUtils.d(TAG, "v19 call method=$method rawJson=$rawJson")

        val callCheckResult: CheckResultLocalWithParams
        try {
            val root = JSONObject(rawJson)
            // A "method" field in the JSON body overrides the method argument. For example,
            // call("a", "{\"method\":\"b\"}") checks and dispatches "b".
            val reqMethod = root.optString("method", method)
            val params = root.optJSONObject("params") ?: JSONObject()
            // A missing callbackId becomes an empty string and is still used for the reply. A
            // missing ts becomes 0 and is passed to the check as is.
            val callbackId = root.optString("callbackId", "")
            val ts = root.optLong("ts", 0L)
            val checkCode = SecurityChecker.fullCheck(reqMethod, params, ts)
            callCheckResult = CheckResultLocalWithParams(
                code = checkCode,
                msg = if (checkCode == BridgeConfig.Code.OK) "ok" else "check failed: $checkCode",
                callbackId = callbackId,
                method = reqMethod,
                params = params
            )
        } catch (e: JSONException) {
            LogUtils.e(TAG, "v26 JSON 解析失败: ${e.message}")
            // The callbackId cannot be read when parsing fails, so the reply goes out with a null
            // id. The early return keeps dispatch from running.
            replyToJs(null, BridgeConfig.Code.PARAM_ERROR, "json parse error: ${e.message}", JSONObject())
            return
        }

        // A failed check answers with the check's own code and the message "check failed: <code>",
        // and the request is never dispatched.
        if (callCheckResult.code != BridgeConfig.Code.OK) {
            replyToJs(callCheckResult.callbackId, callCheckResult.code, callCheckResult.msg, JSONObject())
            return
        }

        val finalResultHolder = JSONObject()
        try {
            // Most branches invoke the callback before dispatch returns, while permission branches
            // reply later. The JS side can therefore receive its answer after call has already
            // returned.
            dispatch(callCheckResult.method, callCheckResult.params, finalResultHolder) { code, callbackMsg, data ->
                replyToJs(callCheckResult.callbackId, code, callbackMsg, data)
            }
        } catch (e: Exception) {
            // Only exceptions thrown while dispatch runs on this thread reach here. A reply posted
            // later through mainHandler runs outside this try.
            LogUtils.e(TAG, "v26 dispatch 异常: ${callCheckResult.method}", e)
            replyToJs(callCheckResult.callbackId, BridgeConfig.Code.SYSTEM_ERROR, e.message ?: "unknown", JSONObject())
        }

        // The timing covers only the synchronous part of the call, so waiting for a permission
        // dialog is not counted as slow.
        val costMs = System.currentTimeMillis() - startMs
        if (costMs > BridgeConfig.SLOW_THRESHOLD_MS) LogUtils.w(TAG, "v19 slow call: ${callCheckResult.method} cost=$costMs ms")
    }

    private data class CheckResultLocal(
        val code: Int, val msg: String, val callbackId: String, val method: String
    )
    private data class CheckResultLocalWithParams(
        val code: Int, val msg: String, val callbackId: String, val method: String, val params: JSONObject
    )

    /**
     * The result argument is not read by any branch. Every branch, including the unknown-method
     * one, ends by invoking callback exactly once, either directly or through a posted permission
     * reply.
     */
    override fun dispatch(method: String, params: JSONObject, result: JSONObject, callback: (Int, String, JSONObject) -> Unit) {
        when (method) {
            "common.getHeaders" -> {
                callback(BridgeConfig.Code.OK, "ok", CommonBridge.getHeaders(webView.context, params))
            }
            "common.getUserInfo" -> {
                callback(BridgeConfig.Code.OK, "ok", CommonBridge.getUserInfo(webView.context, params))
            }
            "common.getCategoryList" -> {
                callback(BridgeConfig.Code.OK, "ok", DataBridge.getCategoryList(webView.context, params))
            }
            "common.getTabList" -> {
                callback(BridgeConfig.Code.OK, "ok", DataBridge.getTabList(webView.context, params))
            }
            "common.log" -> {
                callback(BridgeConfig.Code.OK, "ok", CommonBridge.log(webView.context, params))
            }
            "common.getBannerList" -> {
                callback(BridgeConfig.Code.OK, "ok", DataBridge.getBannerList(webView.context, params))
            }
            "common.getTemplateList" -> {
                callback(BridgeConfig.Code.OK, "ok", DataBridge.getTemplateList(webView.context, params))
            }
            "common.getUserWorks" -> {
                callback(BridgeConfig.Code.OK, "ok", DataBridge.getUserWorks(webView.context, params))
            }
            "common.buildH5Url" -> {
                callback(BridgeConfig.Code.OK, "ok", CommonBridge.buildH5Url(webView.context, params))
            }
            "permission.requestCamera" -> {
                // granted is tested first, so it wins over permanentlyDenied. For example,
                // granted=false and permanentlyDenied=true yields PERMISSION_PERMANENTLY_DENIED.
                // The message is "ok" in every case, and both flags are sent in data.
                PermissionBridge.requestCamera(webView.context, params) { granted, permanentlyDenied ->
                    val code = when {
                        granted -> BridgeConfig.Code.OK
                        permanentlyDenied -> BridgeConfig.Code.PERMISSION_PERMANENTLY_DENIED
                        else -> BridgeConfig.Code.PERMISSION_DENIED
                    }
                    val data = JSONObject().put("granted", granted).put("permanentlyDenied", permanentlyDenied)
                    mainHandler.post { callback(code, "ok", data) }
                }
            }
            "permission.requestAlbum" -> {
                // This branch maps the album result to a code and data in the same way as the
                // camera branch.
                PermissionBridge.requestAlbum(webView.context, params) { granted, permanentlyDenied ->
                    val code = when {
                        granted -> BridgeConfig.Code.OK
                        permanentlyDenied -> BridgeConfig.Code.PERMISSION_PERMANENTLY_DENIED
                        else -> BridgeConfig.Code.PERMISSION_DENIED
                    }
                    val data = JSONObject().put("granted", granted).put("permanentlyDenied", permanentlyDenied)
                    mainHandler.post { callback(code, "ok", data) }
                }
            }
            "router.openPage" -> {
                callback(BridgeConfig.Code.OK, "ok", RouterBridge.openPage(webView.context, params))
            }
            "router.openTemplate" -> {
                callback(BridgeConfig.Code.OK, "ok", RouterBridge.openTemplate(webView.context, params))
            }
            "router.toLogin" -> {
                callback(BridgeConfig.Code.OK, "ok", RouterBridge.toLogin(webView.context, params))
            }
            "router.switchTab" -> {
                callback(BridgeConfig.Code.OK, "ok", RouterBridge.switchTab(webView.context, params))
            }
            "token.refresh" -> {
                // NotImplementedError is an Error, not an Exception, so it needs its own catch.
                // Either failure is turned into data with refreshed=false and an error text, yet
                // the reply code stays OK, so callers must read "refreshed" rather than the code.
                val refreshResult = try {
                    TokenBridge.refresh(webView.context, params)
                } catch (e: NotImplementedError) {
                    LogUtils.e(TAG, "v17 refresh 后端接口未对接", e)
                    JSONObject().put("refreshed", false).put("error", e.message ?: "not_implemented")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "v17 refresh 异常", e)
                    JSONObject().put("refreshed", false).put("error", e.message ?: "unknown")
                }
                callback(BridgeConfig.Code.OK, "ok", refreshResult)
            }
            "pay.showVip" -> {
                callback(BridgeConfig.Code.OK, "ok", PayBridge.showVip(webView.context, params))
            }
            else -> {
                // An unknown method still gets a reply through the callback, with code 1002, the
                // message "method not implemented" and an empty data object.
                LogUtils.w(TAG, "v17 未实现的 method: $method")
                callback(1002, "method not implemented", JSONObject())
            }
        }
    }

}
