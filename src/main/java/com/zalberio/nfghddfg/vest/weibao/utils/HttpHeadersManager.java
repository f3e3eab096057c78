/*
 * Builds the shared header set for OkHttp requests: an optional Content-Type, fixed app and
 * channel codes, a language code from the device locale, a user agent from device build info, and
 * a bearer Authorization from MMKVManager's access token with a fixed fallback. The URL-aware
 * overload then adds an areaCode header, and only category paths get a value read from
 * AppSharedCache. Both Retrofit and upload entry points go through addCommonHeaders(builder,
 * contentType, url), which calls the two-argument form first. Every method is static and the class
 * keeps no state of its own.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.os.Build;
import android.util.Log;

import com.zalberio.nfghddfg.cache.AppSharedCache;

import java.util.Locale;

import okhttp3.Request;

/**
 * HTTP头部信息管理器
 *   - user_viewType：0=US，其他走 default
 *   - Authorization 优先使用 MMKV token，没有则使用默认 token
 */
public class HttpHeadersManager {

    private static final String TAG = "HttpHeadersManager";

    /**
     * 判断 URL 是否为模板相关接口（包含 /category/ 的路径）
     *
     * 判定规则：
     * - URL包含 "/category/payPopList" → 非模板接口
     * - URL包含 "/category/" → 模板相关接口
     * - 其他 → 非模板相关的请求
     *
     * @param url 请求URL
     * @return true-模板相关接口，false-非模板相关接口
     */
    private static boolean isTemplateRelatedApi(String url) {
        // A null URL counts as non-template, so it gets the fixed "default" areaCode.
        if (url == null) return false;
        // 特殊排除：payPopList 虽然是 /category/ 路径，但不是模板相关接口
        if (url.contains("/category/payPopList")) return false;
        // The substring test covers the whole URL, so the payPopList exclusion must run before it
        // or that path would match here too.
        return url.contains("/category/");
    }

    /**
     * 根据 user_viewType 动态计算 areaCode（仅模板接口使用）
     * user_viewType 0 = US，传 "us"
     * 其他值传 "default"
     */
    private static String getAreaCodeForTemplates() {
        // A missing key reads as 1, which maps to "default"; only a stored 0 yields "us".
        int viewType = AppSharedCache.getInt("user_viewType", 1);
        String areaCode = (viewType == 0) ? "us" : "default";
        Log.i(TAG, "========== [v33 areaCode] AppSharedCache.user_viewType=" + viewType + " → areaCode=" + areaCode + " ==========");
        return areaCode;
    }

    /**
     * 添加通用头部信息（Content-Type + 公共参数，不含 areaCode）
     * @param requestBuilder 请求构建器
     * @param contentType 内容类型
     */
    public static void addCommonHeaders(Request.Builder requestBuilder, String contentType) {
        // Upload requests pass null, so no Content-Type is set by this method for them.
        if (contentType != null) {
            requestBuilder.header("Content-Type", contentType);
        }
        // header() replaces any earlier value with the same name, which lets addRetrofitHeaders
        // later swap this Accept for application/json.
        requestBuilder.header("Accept", "*/*");
        requestBuilder.header("appCode", "1039");
        requestBuilder.header("apkCode", "1010");
        requestBuilder.header("channelCode", "default");
        requestBuilder.header("language", getLanguageCode());
        requestBuilder.header("user_agent", getUserAgent());

        // 动态获取token（优先真token，没有则使用默认token）
        String realToken = MMKVManager.getUserAccessToken();
        // Null and empty tokens both fall back to the fixed default, so Authorization is set on
        // every call, always with the "Bearer " prefix.
        String authToken = (realToken != null && !realToken.isEmpty())
                ? realToken : "YOUR_DEFAULT_TOKEN";
        requestBuilder.header("Authorization", "Bearer " + authToken);

        // Only the token length and its source are logged, never the token text.
        String source = (realToken != null && !realToken.isEmpty()) ? "MMKV(真token)" : "DEFAULT_FALLBACK(假token!)";
        Log.i(TAG, "[camel HEADER] appCode=1039 apkCode=1010 tokenLength=" + authToken.length()
                + " tokenSource=" + source);
    }

    /**
     * 添加通用头部信息（Content-Type + 公共参数 + areaCode 条件判断，带 URL 判断）
     *
     * areaCode 判定逻辑：
     *   - 模板相关接口 → 动态 areaCode
     *   - 其他 → 写死 default
     *
     * @param requestBuilder 请求构建器
     * @param contentType 内容类型
     * @param url 请求URL（用于判定是否为模板相关接口）
     */
    public static void addCommonHeaders(Request.Builder requestBuilder, String contentType, String url) {
        // The shared headers go on first, and areaCode is then added on top for every URL,
        // template or not.
        addCommonHeaders(requestBuilder, contentType);

        // Example: a path ending in /category/moduleList gets the cached areaCode, while
        // /category/payPopList and /user/login both get "default".
        if (isTemplateRelatedApi(url)) {
            // 模板相关接口：动态 areaCode
            String areaCode = getAreaCodeForTemplates();
            requestBuilder.header("areaCode", areaCode);
            Log.i(TAG, "[camel HEADER] [模板接口] URL=" + url + " areaCode=" + areaCode);
        } else {
            // 非模板接口：写死 default
            requestBuilder.header("areaCode", "default");
            Log.i(TAG, "[camel HEADER] [非模板接口] URL=" + url + " areaCode=default(写死)");
        }
    }

    /**
     * 添加Retrofit请求的头部信息（带URL判断）
     * @param requestBuilder 请求构建器
     * @param url 请求URL，用于判定 areaCode 策略
     */
    public static void addRetrofitHeaders(Request.Builder requestBuilder, String url) {
        addCommonHeaders(requestBuilder, "application/json", url);
        requestBuilder.header("Accept", "application/json");
    }

    /**
     * 添加上传请求的头部信息（带URL判断）
     * @param requestBuilder 请求构建器
     * @param url 请求URL，用于判定 areaCode 策略
     */
    public static void addUploadHeaders(Request.Builder requestBuilder, String url) {
        // 上传请求不设置Content-Type
        addCommonHeaders(requestBuilder, null, url);
    }
    
    /**
     * 获取语言代码
     */
    private static String getLanguageCode() {
        // Example: zh-TW and zh-HK give "zh-CHT", zh-CN or any other Chinese region such as zh-SG
        // give "zh-CHS", any English locale gives "en", and every other language sends an empty
        // language header.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        
        if (language.equals("zh")) {
            if (country.equals("CN")) {
                return "zh-CHS"; // 简体中文
            } else if (country.equals("TW") || country.equals("HK")) {
                return "zh-CHT"; // 繁体中文
            }
            return "zh-CHS"; // 默认简体中文
        } else if (language.equals("en")) {
            return "en"; // 英文
        }
        return "";
    }
    
    /**
     * 获取User-Agent
     */
    private static String getUserAgent() {
        try {
            // The name and version are fixed literals; only the device model and Android release
            // come from Build.
            String appName = "HyShow";
            String appVersion = "1.0.0";
            String deviceModel = Build.MODEL;
            String androidVersion = "Android " + Build.VERSION.RELEASE;
            
            return String.format("%s/%s (%s; %s)", appName, appVersion, deviceModel, androidVersion);
        } catch (Exception e) {
            Log.e(TAG, "获取User-Agent失败: " + e.getMessage());
            // On failure the device part is dropped and only the fixed name and version are kept.
            return "HyShow/1.0.0";
        }
    }
    
    /**
     * 测试方法：验证头部设置是否正确
     * 可以在开发调试时调用此方法
     */
    public static void testHeaders() {
        // Builds three throwaway requests only to trigger the header logging: a template Retrofit
        // call, a non-template Retrofit call and a template upload. None is built or sent, and any
        // exception is logged instead of thrown.
        try {
            // 测试Retrofit请求头部设置
            Request.Builder retrofitBuilder = new Request.Builder();
            addRetrofitHeaders(retrofitBuilder, "https://example.com/app-api/product/szkjApp/category/moduleList");
            Log.d(TAG, "=== HTTP头部信息测试 ===");
            Log.d(TAG, "模板接口Retrofit头部设置完成");

            // 测试Retrofit请求头部设置（非模板接口）
            Request.Builder retrofitBuilderNoTemplate = new Request.Builder();
            addRetrofitHeaders(retrofitBuilderNoTemplate, "https://example.com/app-api/member/szkjApp/user/login");
            Log.d(TAG, "非模板接口Retrofit头部设置完成");

            // 测试上传请求头部设置
            Request.Builder uploadBuilder = new Request.Builder();
            addUploadHeaders(uploadBuilder, "https://example.com/app-api/product/szkjApp/category/moduleList");
            Log.d(TAG, "模板接口上传头部设置完成");

            Log.d(TAG, "=== 测试完成 ===");
        } catch (Exception e) {
            Log.e(TAG, "头部信息测试失败: " + e.getMessage());
        }
    }
}
