/*
 * Lets an H5 caller run the native token refresh and returns JSON: refreshed true, or refreshed
 * false with an error text.
 */
package com.zalberio.nfghddfg.bridge

import android.content.Context
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.TokenRefreshManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object TokenBridge {

    private const val TAG = "TokenBridge"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun refresh(context: Context, params: JSONObject): JSONObject {
        LogUtils.d(TAG, "refresh: H5 触发原生 refresh")
        // runBlocking holds the calling thread until TokenRefreshManager.refresh() returns its
        // (ok, err) pair.
        return try {
            // 引用 TokenRefreshManager 跑一遍刷新流程
            val (ok, err) = runBlocking { TokenRefreshManager.refresh() }
            if (ok) JSONObject().put("refreshed", true)
            else JSONObject().put("refreshed", false).put("error", err)
        } catch (e: NotImplementedError) {
            LogUtils.e(TAG, "refresh 后端接口未对接: ${e.message}")
            // NotImplementedError is an Error, so the Exception branch below would not catch it;
            // it is logged here and rethrown to the caller.
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "refresh 异常", e)
            JSONObject().put("refreshed", false).put("error", e.message ?: "unknown")
        }
    }
}
