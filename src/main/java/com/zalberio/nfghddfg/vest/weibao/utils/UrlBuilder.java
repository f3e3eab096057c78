/*
 * Appends app identity parameters to legal and agreement page URLs. buildUrlWithParams resolves an
 * AppInfo through getCurrentAppType and getAppInfoByType. In that AppInfo the name comes from the
 * package manager's application label, while the company name and email are fixed. It then
 * URL-encodes each value and appends them as the appname, companyname and appemail query
 * parameters. The privacy and agreement builders forward to it unchanged, and on empty input or
 * any failure the base URL is returned as it was.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalberio.nfghddfg.vest.weibao.common.Const.AppType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlBuilder {
    private static final String TAG = "UrlBuilder";
    
    /**
     * Immutable holder for the three query values; its fields are public and final.
     */
    public static class AppInfo {
        public final String appName;
        public final String companyName;
        public final String appEmail;
        
        public AppInfo(String appName, String companyName, String appEmail) {
            this.appName = appName;
            this.companyName = companyName;
            this.appEmail =  appEmail;
        }
    }

    /**
     * 获取当前应用信息（需要Context）
     * @param context 应用上下文，用于动态获取应用名称
     * @return 应用信息
     */
    public static AppInfo getCurrentAppInfo(Context context) {
        AppType currentAppType = getCurrentAppType(context);
        return getAppInfoByType(currentAppType, context);
    }

    /**
     * 根据应用类型获取应用信息（优先动态获取应用名称）
     */
    public static AppInfo getAppInfoByType(AppType appType, Context context) {
        // appName 从 PackageManager.getApplicationLabel 动态读取；companyName/appEmail 固定
        String appName;
        // readAppNameFromManifest returns "" rather than null on failure, so the empty check is
        // what routes to the fallback.
        String dynamicAppName = readAppNameFromManifest(context);  // PackageManager.getApplicationLabel（Manifest android:label 同源）
        if (dynamicAppName != null && !dynamicAppName.isEmpty()) {
            appName = dynamicAppName;
            LogUtils.d(TAG, "[v33+ weibao appName] PackageManager.getApplicationLabel = " + appName
                    + " (跟 gradle.properties VEST_NAME_weibao_<channel> 同步)");
        } else {
            // 读取失败或 Context 为空时使用空字符串兜底
            appName = "";
            // With an empty appName, the encoded appname parameter is still added, just with no
            // value.
            LogUtils.w(TAG, "[v33+ weibao appName] PackageManager.getApplicationLabel 返回空, "
                    + "走空兜底 (不能复制 jipindan 数值)");
        }

        // Only a default branch exists, so every AppType yields the same company and email;
        // results differ only by appName.
        switch (appType) {
            default:
                return new AppInfo(
                    appName,
                    "示例企业",
                    "support@mail.example"
                );
        }
    }

    /** 旧接口，以 null Context 调用 */
    @Deprecated
    public static AppInfo getAppInfoByType(AppType appType) {
        // With a null context, readAppNameFromManifest returns "" at once, so this overload always
        // produces an empty appName.
        return getAppInfoByType(appType, null);
    }
    
    /**
     * 根据包名识别当前应用类型
     */
    public static AppType getCurrentAppType(Context context) {
        // The package name is read only for logging; every path returns AI_PHOTO, including the
        // exception path taken when context is null.
        try {
            String packageName = context.getPackageName();
            LogUtils.d(TAG, "当前包名: " + packageName);
            
            // 不再按包名区分，统一返回默认类型
            LogUtils.d(TAG, "包名无法识别，使用默认值");
            return AppType.AI_PHOTO;
        } catch (Exception e) {
            LogUtils.e(TAG, "获取应用类型失败: " + e.getMessage());
            return AppType.AI_PHOTO;
        }
    }

    /**
     * 动态构建隐私政策URL（带应用参数）
     * @param context 上下文
     * @param baseUrl 基础URL
     * @return 包含应用参数的完整URL
     */
    public static String buildPrivacyUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }

    /**
     * 动态构建用户协议URL（带应用参数）
     * @param context 上下文
     * @param baseUrl 基础URL  
     * @return 包含应用参数的完整URL
     */
    public static String buildAgreementUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }

    /**
     * 通用URL构建方法
     * @param context 上下文
     * @param baseUrl 基础URL
     * @return 包含应用参数的完整URL
     */
    public static String buildUrlWithParams(Context context, String baseUrl) {
        // Null or empty input is returned as it is, with no parameters added.
        if (baseUrl == null || baseUrl.isEmpty()) {
            LogUtils.w(TAG, "基础URL为空");
            return baseUrl;
        }

        try {
            // None of the three fields can be null here, because appName falls back to "" and the
            // other two are constants, so the encode calls always receive text.
            AppInfo appInfo = getCurrentAppInfo(context);
            
            LogUtils.d(TAG, "构建URL参数:");
            LogUtils.d(TAG, "  应用名称: " + appInfo.appName);
            LogUtils.d(TAG, "  公司名称: " + appInfo.companyName);
            LogUtils.d(TAG, "  应用邮箱: " + appInfo.appEmail);
            
            // URL编码参数值（只编码参数值，不编码冒号等特殊字符）
            String encodedAppName = URLEncoder.encode(appInfo.appName, java.nio.charset.StandardCharsets.UTF_8.name());
            // URLEncoder uses form encoding, so a space becomes "+" and "@" becomes "%40"; for
            // example, "My App" is appended as "My+App".
            String encodedCompanyName = URLEncoder.encode(appInfo.companyName, java.nio.charset.StandardCharsets.UTF_8.name());
            String encodedAppEmail = URLEncoder.encode(appInfo.appEmail, java.nio.charset.StandardCharsets.UTF_8.name());
            
            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            
            // 检查baseUrl是否已经包含参数
            if (baseUrl.contains("?")) {
                // A base that already has a query, such as "p.html?x=1", gets "&"; one without a
                // query gets "?".
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            
            // For example, "p.html" with app name "My App" becomes
            // "p.html?appname=My+App&companyname=…&appemail=…".
            urlBuilder.append("appname=").append(encodedAppName)
                     .append("&companyname=").append(encodedCompanyName)
                     .append("&appemail=").append(encodedAppEmail);
                     
            String result = urlBuilder.toString();
            LogUtils.d(TAG, "构建的完整URL: " + result);
            return result;
            
        } catch (Exception e) {
            LogUtils.e(TAG, "构建URL失败: " + e.getMessage());
            // Any failure, including an encoding error, returns the base URL without parameters,
            // so callers receive a string instead of an exception.
            return baseUrl;
        }
    }

    /**
     * 动态读取当前应用名称
     * 优先使用PackageManager获取应用名称，避免硬编码
     * @param context 上下文
     * @return 应用名称，如果获取失败返回空字符串（由调用方走兜底）
     */
    private static String readAppNameFromManifest(Context context) {
        // A null context gives "", which the caller treats as a failed read.
        if (context == null) return "";
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0);
            // getApplicationLabel resolves the manifest label to text, and falls back to the
            // package name when no label is set.
            CharSequence appName = context.getPackageManager().getApplicationLabel(appInfo);
            return appName != null ? appName.toString() : "";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "[v33+ weibao appName] 读 PackageManager 失败: " + e.getMessage());
            return "";
        } catch (Exception e) {
            // This catch handles any other runtime failure of the package-manager query in the
            // same way.
            LogUtils.e(TAG, "[v33+ weibao appName] 读 PackageManager 异常: " + e.getMessage());
            return "";
        }
    }
}
