/*
 * Appends the app name, company name and support email as query parameters to agreement and policy
 * URLs. getCurrentAppInfo resolves an AppType and passes it to getAppInfoByType. That method
 * gathers the three values from the manifest label and VestConfig, falling back to fixed values
 * when VestConfig throws. buildUrlWithParams then URL-encodes the values and joins them to the
 * base URL, returning the base URL unchanged on empty input or any failure.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.util.Log;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.common.Const;
import com.zalberio.nfghddfg.vest._base.VestConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL构建器 - 统一处理URL参数构建
 * 从 VestConfig / Context 获取应用信息
 */
public class UrlBuilder {
    private static final String TAG = "UrlBuilder";
    
    /**
     * 应用信息数据类
     */
    public static class AppInfo {
        /**
         * Fields are final and set only in the constructor, so an instance cannot change after
         * creation.
         */
        public final String appName;
        public final String companyName;
        public final String appEmail;
        
        public AppInfo(String appName, String companyName, String appEmail) {
            this.appName = appName;
            this.companyName = companyName;
            this.appEmail = appEmail;
        }
    }
    
    /**
     * 获取当前应用的信息
     */
    public static AppInfo getCurrentAppInfo(Context context) {
        // getCurrentAppType as written always returns AI_PHOTO, and getAppInfoByType does not read
        // its type argument, so the result depends only on the context and VestConfig.
        Const.AppType appType = getCurrentAppType(context);
        return getAppInfoByType(appType, context);
    }

    /**
     * appName 通过 PackageManager 读取 manifest android:label,
     * 公司名与邮箱取自 VestConfig; 取不到时回退到固定值.
     */
    public static AppInfo getAppInfoByType(Const.AppType appType, Context context) {
        String appName;
        String companyName;
        String appEmail;
        // The label is read before VestConfig, so a VestConfig failure discards the label read
        // here and the catch reads it again. Company and email then both take fixed values, never
        // a mix of VestConfig and fallback values.
        try {
            // 通过 PackageManager 读取 manifest label
            appName = context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo()).toString();
            Log.d(TAG, "R5.6 phase 6 P0-2: appName 改读 manifest android:label=" + appName
                    + " (来自 build.gradle manifestPlaceholders VEST_NAME_${vestId}_${flavor}, 跟 xlsx 表格同步)");
            companyName = VestConfig.INSTANCE.getCurrent().getCompany();
            appEmail = VestConfig.INSTANCE.getCurrent().getKefuEmail();
        } catch (Throwable e) {
            LogUtils.w(TAG, "VestConfig.current 拿不到, fallback 也读 manifest android:label: " + e.getMessage());
            // 再次读取 manifest label, 仍失败则使用 R.string.app_name
            try {
                appName = context.getPackageManager()
                        .getApplicationLabel(context.getApplicationInfo()).toString();
            } catch (Throwable labelE) {
                LogUtils.w(TAG, "manifest android:label 也读不到, fallback 到 R.string.app_name 兜底: " + labelE.getMessage());
                appName = context.getString(R.string.app_name);
            }
            companyName = "Example Co.";
            appEmail = "support@mail.example";
        }
        return new AppInfo(appName, companyName, appEmail);
    }
    
    /**
     * @deprecated 请使用需传 Context 的 {@link #getAppInfoByType(Const.AppType, Context)}.
     */
    @Deprecated
    public static AppInfo getAppInfoByType(Const.AppType appType) {
        // Without a Context the app name comes from VestConfig instead of the manifest label, so
        // this overload can return a different name than the Context one.
        try {
            return new AppInfo(
                    VestConfig.INSTANCE.getCurrent().getAppName(),
                    VestConfig.INSTANCE.getCurrent().getCompany(),
                    VestConfig.INSTANCE.getCurrent().getKefuEmail()
            );
        } catch (Throwable e) {
            // 无 Context, 回退为固定值
            LogUtils.w(TAG, "deprecated getAppInfoByType(appType) 没 Context, fallback 写死: " + e.getMessage());
            return new AppInfo(
                    "美萌相机",
                    "Example Co.",
                    "support@mail.example"
            );
        }
    }
    
    /**
     * 获取当前应用类型
     * @param context 应用上下文
     * @return 当前应用类型
     */
    public static Const.AppType getCurrentAppType(Context context) {
        try {
            String packageName = context.getPackageName();
            LogUtils.d(TAG, "当前包名: " + packageName);
            
            // 默认返回AI证件照
            LogUtils.d(TAG, "包名无法识别，使用默认值");
            // The package name is only logged; it does not affect the returned type.
            return Const.AppType.AI_PHOTO;
            
        } catch (Exception e) {
            LogUtils.e(TAG, "获取应用类型失败: " + e.getMessage());
            // 出错时返回默认的AI证件照
            return Const.AppType.AI_PHOTO;
        }
    }
    
    /**
     * 构建隐私政策URL
     * @param context 应用上下文
     * @param baseUrl 基础URL
     * @return 带参数的完整URL
     */
    public static String buildPrivacyUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }
    
    /**
     * 构建用户协议URL
     * @param context 应用上下文
     * @param baseUrl 基础URL
     * @return 带参数的完整URL
     */
    public static String buildAgreementUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }
    
    /**
     * 为URL添加应用参数
     * @param context 应用上下文
     * @param baseUrl 基础URL
     * @return 带参数的完整URL
     */
    public static String buildUrlWithParams(Context context, String baseUrl) {
        // Null or empty input is returned as is, with no parameters added.
        if (baseUrl == null || baseUrl.isEmpty()) {
            LogUtils.w(TAG, "基础URL为空");
            return baseUrl;
        }
        
        try {
            // 获取当前应用信息
            AppInfo appInfo = getCurrentAppInfo(context);
            
            // 构建URL参数
            LogUtils.d(TAG, "构建URL参数:");
            LogUtils.d(TAG, "  应用名称: " + appInfo.appName);
            LogUtils.d(TAG, "  公司名称: " + appInfo.companyName);
            LogUtils.d(TAG, "  应用邮箱: " + appInfo.appEmail);
            String encodedAppName = URLEncoder.encode(appInfo.appName, StandardCharsets.UTF_8.name());
            String encodedCompanyName = URLEncoder.encode(appInfo.companyName, StandardCharsets.UTF_8.name());
            String encodedAppEmail = URLEncoder.encode(appInfo.appEmail, StandardCharsets.UTF_8.name());
            
            // 构建完整的URL
            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            
            // 添加参数分隔符
            if (baseUrl.contains("?")) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            
            // 添加参数
            urlBuilder.append("appname=").append(encodedAppName)
                     .append("&companyname=").append(encodedCompanyName)
                     .append("&appemail=").append(encodedAppEmail);
            
            String result = urlBuilder.toString();
            LogUtils.d(TAG, "构建的完整URL: " + result);
            
            return result;
            
        } catch (Exception e) {
            // Any exception here drops all three parameters and returns the unmodified base URL.
            LogUtils.e(TAG, "构建URL失败: " + e.getMessage());
            return baseUrl; // 出错时返回原URL
        }
    }
}
