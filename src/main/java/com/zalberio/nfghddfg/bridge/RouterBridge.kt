/*
 * Turns bridge calls from web content into native navigation: it switches tabs by broadcast, opens
 * templates and pages by Intent, and falls back to a login screen. Each method first checks its
 * input against SecurityChecker's tab or page whitelist, a non-blank id, or the current token. It
 * then starts its target and turns any exception into an error reply. Every result is a
 * JSONObject: success flags on success, or an "error" message on failure. The cached
 * "user_viewType" value chooses between the two template detail screens.
 */
package com.zalberio.nfghddfg.bridge

import android.content.Context
import android.content.Intent
import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCCustomerServiceActivity
import com.zalberio.nfghddfg.ui.activity.MFCFavoriteActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.MFCMyProfileActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsDetailActivity
import com.zalberio.nfghddfg.ui.activity.MFCPrivacyPolicyActivity
import com.zalberio.nfghddfg.ui.activity.MFCSplashActivity
import com.zalberio.nfghddfg.ui.activity.MFCUserAgreementActivity
import com.zalberio.nfghddfg.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.ui.activity.QZWorksCollectionActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.view.ViewTypeGuard
import org.json.JSONObject

/**
 * Bridge - 路由相关 native 方法。
 *
 * 包含:
 * - switchTab(params): Tab 切换
 * - openTemplate(params): 模板详情
 * - openPage(params): 通用页面导航
 * - toLogin(params): Token 检查 + 登录分支
 */
object RouterBridge {

    private const val TAG = "RouterBridge"

    /**
     * switchTab - 切换底部 Tab。
     *
     * 校验 Tab 白名单后发送 SWITCH_TAB 广播。
     */
    fun switchTab(context: Context, params: JSONObject): JSONObject {
        val id = params.optString("id", "")
        // Any result other than OK from the tab whitelist stops the call before a broadcast is
        // sent.
        if (SecurityChecker.checkTab(id) != BridgeConfig.Code.OK) {
            return JSONObject().put("error", "tab not allowed: $id")
        }
        try {
            // Only receivers registered for this action string see the switch, and the tab id is
            // their only input.
            val intent = Intent("com.zalberio.nfghddfg.action.SWITCH_TAB").putExtra("tabId", id)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "switchTab 失败: $id", e)
            return JSONObject().put("error", e.message)
        }
        LogUtils.d(TAG, "switchTab: $id")
        return JSONObject().put("success", true).put("switched", true)
    }

    /**
     * openTemplate - 打开模板详情页。
     *
     * viewType switch：
     * - viewType=0 → TemplateDetailVestActivity
     * - 其他 → TemplateDetailActivity
     */
    fun openTemplate(context: Context, params: JSONObject): JSONObject {
        val id = params.optString("id", "")
        // isBlank rejects a missing id (the "" default) as well as whitespace such as " ".
        if (id.isBlank()) return JSONObject().put("error", "missing id")

        // The default of 1 means only an explicitly stored 0 picks the vest detail screen. For
        // example, a stored 0 opens TemplateDetailVestActivity, while a stored 2 or no stored
        // value opens TemplateDetailActivity.
        val viewType = AppSharedCache.getInt("user_viewType", 1)
        val intentClass = if (viewType == 0) TemplateDetailVestActivity::class.java
            else TemplateDetailActivity::class.java

        val intent = Intent(context, intentClass).apply {
            putExtra("template_id", id)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "openTemplate 失败: $id", e)
            return JSONObject().put("error", e.message)
        }
        LogUtils.d(TAG, "openTemplate: id=$id, viewType=$viewType")
        return JSONObject().put("success", true)
    }

    /**
     * openPage - 通用页面导航。
     *
     * 校验页面白名单，按页面名映射到 Activity，并透传 params 中的业务参数。
     */
    fun openPage(context: Context, params: JSONObject): JSONObject {
        val name = params.optString("name", "")
        // The whitelist is checked before the guard or the mapping, so unlisted names never reach
        // ViewTypeGuard.
        if (SecurityChecker.checkPage(name) != BridgeConfig.Code.OK) {
            return JSONObject().put("error", "page not allowed: $name")
        }

        // 打卡/会员页：ViewTypeGuard 拦截时不走原生跳转
        if ((name == "daka" || name == "membership")
            && ViewTypeGuard.checkOrJumpToVest(context, "RouterBridge.openPage.$name", "home")
        ) {
            // Only daka and membership consult the guard. When it intercepts, the reply is success
            // with vest=true and no Activity from the mapping below is started.
            return JSONObject().put("success", true).put("vest", true)
        }

        // 页面名 → Activity；daka / tool 暂无对应页面
        val target: Class<*>? = when (name) {
            "myProfile" -> MFCMyProfileActivity::class.java
            "userAgreement" -> MFCUserAgreementActivity::class.java
            "membership" -> MembershipActivity::class.java
            "customerService" -> MFCCustomerServiceActivity::class.java
            "daka" -> null
            "tool" -> null
            "category" -> MFCMoreTemplateActivity::class.java
            "worksCollection" -> QZWorksCollectionActivity::class.java
            "pointsDetail" -> MFCPointsDetailActivity::class.java
            "favorite" -> MFCFavoriteActivity::class.java
            "bannerCollection" -> BannerCollectionActivity::class.java
            "privacyPolicy" -> MFCPrivacyPolicyActivity::class.java
            "pointsBuy" -> MFCPointsBuyActivity::class.java
            else -> {
                // A name that passes the whitelist but has no branch here still ends with an error
                // reply instead of a navigation.
                return JSONObject().put("error", "page handler missing: $name")
            }
        }
        if (target == null) {
            // daka and tool map to null, so a daka request that the guard did not intercept, and
            // every tool request, ends here as an error.
            return JSONObject().put("error", "page handler disabled in R5.6: $name")
        }

        val intent = Intent(context, target).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 携带业务参数（如 categoryId / tabId / source）
        val bizParams = params.optJSONObject("params") ?: JSONObject()
        // Each extra is copied only when its key is present. optLong falls back to 0 when the
        // value cannot be read as a number, so "categoryId":"abc" becomes 0L under the renamed key
        // selectedCategoryId.
        if (bizParams.has("categoryId")) {
            intent.putExtra("selectedCategoryId", bizParams.optLong("categoryId", 0L))
        }
        if (bizParams.has("tabId")) {
            intent.putExtra("tabId", bizParams.optLong("tabId", 0L))
        }
        if (bizParams.has("source")) {
            intent.putExtra("source", bizParams.optString("source", ""))
        }
        if (bizParams.has("moduleId")) {
            intent.putExtra("moduleId", bizParams.optLong("moduleId", 0L))
        }
        if (bizParams.has("loadMode")) {
            intent.putExtra("loadMode", bizParams.optString("loadMode", ""))
        }
        if (bizParams.has("moduleName")) {
            intent.putExtra("moduleName", bizParams.optString("moduleName", ""))
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "openPage 失败: $name", e)
            return JSONObject().put("error", e.message)
        }

        // The log line contains the whole incoming params object, not just the extras copied
        // above.
        LogUtils.d(TAG, "openPage: $name, params=$params")
        return JSONObject().put("success", true)
    }

    /**
     * toLogin - 登录态检查 + 跳原生登录页兜底。
     */
    fun toLogin(context: Context, params: JSONObject): JSONObject {
        // A failure while reading the token counts as logged out and leads to the splash
        // navigation.
        val token = try { TokenManager.getUserAccessToken() } catch (e: Exception) { "" }
        if (token.isNotEmpty()) {
            // With a token present, nothing is started, and loggedIn=true tells the caller no
            // navigation happened.
            return JSONObject().put("success", true).put("loggedIn", true)
        }

        // 未登录：以新任务栈打开 MFCSplashActivity 并清空原有任务栈
        val intent = Intent(context, MFCSplashActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "toLogin 失败", e)
            return JSONObject().put("error", e.message)
        }
        LogUtils.d(TAG, "toLogin: 跳转登录")
        // loggedIn=false here means the splash screen was launched, not that a login finished.
        return JSONObject().put("success", true).put("loggedIn", false)
    }
}
