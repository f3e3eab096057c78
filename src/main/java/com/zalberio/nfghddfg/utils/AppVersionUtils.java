/*
 * Static helpers that read this app's PackageInfo from PackageManager and format its version,
 * name, install and update times and signing data. Each method looks the package up afresh and
 * returns a fixed fallback when the lookup fails, so callers never see the exception.
 * isLatestVersion alone needs no Context: it compares two dotted numeric version strings. No state
 * is kept between calls.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用版本工具类
 * 用于获取APK的版本号、版本名称及其他应用信息
 */
public class AppVersionUtils {
    
    /**
     * 获取应用版本名称
     * @param context 上下文
     * @return 版本名称，例如：1.0.0
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0"; // 默认版本名称
        }
    }
    
    /**
     * 获取应用版本号
     * @param context 上下文
     * @return 版本号，整数格式，例如：1
     */
    public static int getVersionCode(Context context) {
        // AppUpdateManager turns this int field into its "V"+code version string; a failed lookup
        // gives 1, which becomes "V1".
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1; // 默认版本号
        }
    }
    
    /**
     * 获取应用版本名称（带v前缀）
     * @param context 上下文
     * @return 带v前缀的版本名称，例如：v1.0.0
     */
    public static String getVersionNameWithV(Context context) {
        // Lowercase "v" plus the name, e.g. "1.2.0" gives "v1.2.0"; this is a different string
        // from the uppercase "V"+code sent in update checks.
        return "v" + getVersionName(context);
    }
    
    /**
     * 获取应用版本信息（用户显示）
     * @param context 上下文
     * @return 版本信息字符串，例如：v1.0.0 (1)
     */
    public static String getVersionInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // For example, name "1.2.0" and code 15 give "v1.2.0 (15)".
            return String.format("v%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "v1.0.0 (1)"; // 默认版本信息
        }
    }
    
    /**
     * 获取应用名称和版本信息（用户显示）
     * @param context 上下文
     * @return 应用名称和版本信息
     */
    public static String getAppNameWithVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is the resource id of the manifest label. A label with no resource id makes
            // getString fail as well, which is why this catches Exception rather than only
            // NameNotFoundException.
            String appName = context.getString(context.getApplicationInfo().labelRes);
            return String.format("%s v%s", appName, packageInfo.versionName);
        } catch (Exception e) {
            return "DreamYouth v1.0.0"; // 默认应用名称和版本
        }
    }
    
    /**
     * 获取完整的应用信息（用户显示）
     * @param context 上下文
     * @return 完整信息字符串，格式：名称 v版本名称 (版本号)
     */
    public static String getAppFullInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String appName = context.getString(context.getApplicationInfo().labelRes);
            // Same lookup as above with the code appended, e.g. "App v1.2.0 (15)" for a label
            // "App", name "1.2.0" and code 15.
            return String.format("%s v%s (%d)", appName, packageInfo.versionName, packageInfo.versionCode);
        } catch (Exception e) {
            return "DreamYouth v1.0.0 (1)"; // 默认完整信息
        }
    }
    
    /**
     * 获取应用安装时间
     * @param context 上下文
     * @return 格式化的安装时间（yyyy-MM-dd HH:mm:ss）
     */
    public static String getAppInstallTime(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime is in epoch milliseconds; the formatter renders it in the device's
            // default locale and time zone.
            long installTime = packageInfo.firstInstallTime;
            
            // 格式化时间戳为可读字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(installTime));
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }
    
    /**
     * 获取应用最后更新时间
     * @param context 上下文
     * @return 格式化的最后更新时间（yyyy-MM-dd HH:mm:ss）
     */
    public static String getAppUpdateTime(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // lastUpdateTime equals firstInstallTime until an update replaces the installed
            // package.
            long updateTime = packageInfo.lastUpdateTime;
            
            // 格式化时间戳为可读字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(updateTime));
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }
    
    /**
     * 获取应用安装时间戳（毫秒）
     * @param context 上下文
     * @return 安装时间戳
     */
    public static long getAppInstallTimeMillis(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup returns 0 instead of throwing; the update-time variant below does
            // the same.
            return 0;
        }
    }
    
    /**
     * 获取应用最后更新时间戳（毫秒）
     * @param context 上下文
     * @return 最后更新时间戳
     */
    public static long getAppUpdateTimeMillis(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    
    /**
     * 比较版本号
     * @param currentVersion 当前版本号
     * @param serverVersion 服务端版本号
     * @return true: 当前版本是最新版本, false: 需要更新
     */
    public static boolean isLatestVersion(String currentVersion, String serverVersion) {
        // Splits on dots and compares the parts as integers from left to right, treating missing
        // parts as 0. For example, "1.2" against "1.2.0" is equal and returns true, while "1.2.9"
        // against "1.10" reaches 2 < 10 and returns false. A null argument or a non-numeric part
        // such as "1.2-beta" throws, and the catch returns true, so such input never signals an
        // update.
        try {
            String[] currentParts = currentVersion.split("\\.");
            String[] serverParts = serverVersion.split("\\.");
            
            int maxLength = Math.max(currentParts.length, serverParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int serverPart = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                
                if (currentPart < serverPart) {
                    return false; // 需要更新
                } else if (currentPart > serverPart) {
                    return true; // 当前版本更高
                }
            }
            return true; // 版本相同
        } catch (Exception e) {
            return true; // 解析失败时认为是最新版本
        }
    }
    
    /**
     * 获取应用包名
     * @param context 上下文
     * @return 包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    
    /**
     * 获取应用签名信息
     * @param context 上下文
     * @return 签名信息
     */
    public static String getAppSignature(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(), 
                PackageManager.GET_SIGNATURES
            );
            // Only the first signature is returned, as the character string from toCharsString. No
            // signatures or any exception both fall through to the same fallback text that the
            // time methods use.
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0].toCharsString();
            }
        } catch (Exception e) {
            // 忽略异常
        }
        return "未知";
    }
}
