/*
 * Opens the membership screen for a bridge call and always answers with a JSONObject rather than
 * throwing. showVip checks the access token, then lets ViewTypeGuard intercept, and only then
 * starts MembershipActivity with the requested entry and the cached viewType. It can return one of
 * four replies: a not-login error with a code, success with vest=true, an error carrying the
 * exception message, or success with opened=true.
 */
package com.zalberio.nfghddfg.bridge

import android.content.Context
import android.content.Intent
import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.view.ViewTypeGuard
import org.json.JSONObject

/**
 * Bridge - 支付相关 bridge 方法。
 *
 * 包含:
 * - showVip(params): 跳 MembershipActivity
 */
object PayBridge {

    private const val TAG = "PayBridge"

    /**
     * 打开会员中心页面。
     *
     * @param context Context
     * @param params JSON 参数（entry 字段，缺省为 "wap"）
     * @return JSONObject 响应（success true / error）
     *
     * 未登录返回 2001；ViewTypeGuard 拦截时返回 vest=true，不跳会员中心。
     */
    fun showVip(context: Context, params: JSONObject): JSONObject {
        // An exception while reading the token becomes an empty string, so the caller gets the
        // not-login reply instead of a crash.
        val token = try { TokenManager.getUserAccessToken() } catch (e: Exception) { "" }
        if (token.isEmpty()) {
            return JSONObject().put("error", "not login").put("code", BridgeConfig.Code.NOT_LOGIN)
        }

        // ViewType 守卫：被拦截时不开会员页
        if (ViewTypeGuard.checkOrJumpToVest(context, "PayBridge.showVip", null)) {
            return JSONObject().put("success", true).put("vest", true)
        }
        // When the caller sends no entry key, the membership page receives "wap".
        val entry = params.optString("entry", "wap")
        // If nothing is cached under "user_viewType", the page receives 1.
        val viewType = AppSharedCache.getInt("user_viewType", 1)

        val intent = Intent(context, MembershipActivity::class.java).apply {
            putExtra("entry", entry)
            putExtra("viewType", viewType)
            // NEW_TASK lets startActivity succeed when context is an application or service
            // context rather than an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "showVip 失败: entry=$entry", e)
            return JSONObject().put("error", e.message)
        }
        LogUtils.d(TAG, "showVip: entry=$entry, viewType=$viewType")
        return JSONObject().put("success", true).put("opened", true)
    }
}
