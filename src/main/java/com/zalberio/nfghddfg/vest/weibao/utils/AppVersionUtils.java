/*
 * Reads the app's own PackageInfo through PackageManager and turns it into version strings,
 * formatted timestamps and a signature string. Each method returns a fixed fallback when the
 * lookup fails. Every method looks up the package afresh, so the values reflect the package
 * installed at call time. isLatestVersion is a standalone comparison of dotted numbers that uses
 * no Context.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppVersionUtils {
    
    /**
     * 获取应用版本名称
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException for the app's own package name is the only failure handled
            // here; any other exception propagates to the caller.
            return "1.0.0";
        }
    }

    /**
     * 获取应用版本号
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // AppUpdateManager prefixes this int with "V" for both its server request and its
            // version comparison.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    /**
     * 获取应用版本名称（带v前缀）
     */
    public static String getVersionNameWithV(Context context) {
        return "v" + getVersionName(context);
    }

    /**
     * 获取应用版本信息（版本名称 + 版本号）
     */
    public static String getVersionInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: versionName "2.3.1" with versionCode 23 gives "v2.3.1 (23)".
            return String.format("v%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "v1.0.0 (1)";
        }
    }

    /**
     * 获取应用名称 + 版本名称
     */
    public static String getAppNameWithVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A broad Exception is caught here, not only a missing package, because getString
            // throws when the label was given as a literal string and labelRes is 0.
            String appName = context.getString(context.getApplicationInfo().labelRes);
            return String.format("%s v%s", appName, packageInfo.versionName);
        } catch (Exception e) {
            return "DreamYouth v1.0.0";
        }
    }

    /**
     * 获取完整的应用信息（应用名称 + 版本名称 + 版本号）
     */
    public static String getAppFullInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appName = context.getString(context.getApplicationInfo().labelRes);
            return String.format("%s v%s (%d)", appName, packageInfo.versionName, packageInfo.versionCode);
        } catch (Exception e) {
            return "DreamYouth v1.0.0 (1)";
        }
    }

    /**
     * 获取应用安装时间
     */
    public static String getAppInstallTime(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long installTime = packageInfo.firstInstallTime;
            
            // Formatted to the second in the device's default time zone and locale. A new
            // formatter is created on each call, so no SimpleDateFormat instance is shared between
            // threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(installTime));
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }

    /**
     * 获取应用最后更新时间
     */
    public static String getAppUpdateTime(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long updateTime = packageInfo.lastUpdateTime;
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(updateTime));
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }

    /**
     * 获取应用安装时间戳
     */
    public static long getAppInstallTimeMillis(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Zero signals failure, so callers must not read it as a real epoch time.
            return 0;
        }
    }

    /**
     * 获取应用最后更新时间戳
     */
    public static long getAppUpdateTimeMillis(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 检查版本是否为最新版本
     */
    public static boolean isLatestVersion(String currentVersion, String serverVersion) {
        try {
            // Segments are compared numerically from left to right, and a missing segment counts
            // as 0. Example: "1.2" against "1.10" compares 2 with 10 and returns false, while
            // "1.2" against "1.2.0" pads the missing segment to 0 and returns true.
            String[] currentParts = currentVersion.split("\\.");
            String[] serverParts = serverVersion.split("\\.");
            
            int maxLength = Math.max(currentParts.length, serverParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int serverPart = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                
                if (currentPart < serverPart) {
                    return false;
                } else if (currentPart > serverPart) {
                    return true;
                }
            }
            
            return true; // 版本相同
        } catch (Exception e) {
            // Any non-numeric segment, such as "v1.2", or a null argument lands here. The version
            // is then reported as already latest, so no update is suggested.
            return true; // 解析失败时假设已是最新版本
        }
    }

    /**
     * 获取应用包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取应用签名信息
     */
    public static String getAppSignature(Context context) {
        try {
            // GET_SIGNATURES asks for the signatures array to be filled. Only the first entry is
            // used, returned as the hex string from toCharsString.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0].toCharsString();
            }
        } catch (Exception e) {
        }
        // Reached when the lookup throws or the array is missing or empty. It returns the same
        // fixed text that the time methods use as their fallback.
        return "未知";
    }
}
