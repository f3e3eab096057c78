/*
 * Throttles and performs the wiping of WebView state: cookies, stored form and credential data,
 * and cache directories on disk. checkAndClearCacheIfNeeded compares the current time with a
 * timestamp kept through SharedPreferencesManager. It clears only once four hours have passed,
 * then stores the new time. forceClearCache clears unconditionally and also resets that timestamp,
 * while getRemainingHoursUntilNextClear only reads it. Every public method catches Exception and
 * logs it instead of propagating, and each clearing step has its own try/catch, so a failing step
 * does not stop the ones after it.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebViewDatabase
import java.io.File
import java.util.concurrent.TimeUnit

object WebViewCacheManager {

    private const val TAG = "WebViewCacheManager"

    /**
     * Four hours, which is 14,400,000 ms.
     */
    private val CACHE_CLEAR_INTERVAL_MS = TimeUnit.HOURS.toMillis(4)

    /**
     * Preference key holding the wall-clock time in milliseconds of the last clear; when it is
     * absent the read yields 0, so the first check clears.
     */
    private const val KEY_LAST_CLEAR_TIME = "webview_last_clear_time"

    // WebView缓存目录名（不同系统版本的WebView使用不同的目录名）
    private val WEBVIEW_CACHE_DIR_NAMES = listOf("webviewCache", "WebView", "org.chromium.android_webview")

    /**
     * Returns true only when a clear actually ran. For example, with a last clear at 10:00, a
     * check at 13:30 gives a difference of 3.5 h, so it returns false and logs 0 remaining hours
     * because integer division truncates. A check at 14:00 clears and returns true. If the clock
     * moved backwards, the difference is negative, so nothing is cleared.
     */
    fun checkAndClearCacheIfNeeded(context: Context): Boolean {
        try {
            val sharedPreferencesManager = SharedPreferencesManager.getInstance()
            val lastClearTime = sharedPreferencesManager.getLong(KEY_LAST_CLEAR_TIME, 0L)
            val currentTime = System.currentTimeMillis()
            val timeDiff = currentTime - lastClearTime

            if (timeDiff >= CACHE_CLEAR_INTERVAL_MS) {
                LogUtils.d(TAG, "距离上次清理时间已超过4小时（${timeDiff / TimeUnit.HOURS.toMillis(1)}小时），开始清理WebView缓存")
                clearWebViewCache(context)
                // The timestamp is saved only after clearWebViewCache returns; because that method
                // swallows its own errors, a partly failed clear still restarts the interval.
                sharedPreferencesManager.saveLong(KEY_LAST_CLEAR_TIME, currentTime)
                LogUtils.d(TAG, "WebView缓存清理完成，已更新清理时间")
                return true
            } else {
                LogUtils.d(TAG, "距离上次清理时间未超过4小时，剩余${(CACHE_CLEAR_INTERVAL_MS - timeDiff) / TimeUnit.HOURS.toMillis(1)}小时后清理")
                return false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查WebView缓存清理条件失败: ${e.message}", e)
            return false
        }
    }

    /**
     * Runs cookies, then database, then files; each helper catches its own exceptions, so the
     * later steps still run if an earlier one throws.
     */
    fun clearWebViewCache(context: Context) {
        try {
            LogUtils.d(TAG, "开始清理WebView缓存")


            clearCookies(context)


            clearWebViewDatabase(context)


            clearCacheFiles(context)

            LogUtils.d(TAG, "WebView缓存清理完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理WebView缓存失败: ${e.message}", e)
        }
    }


    private fun clearCookies(context: Context) {
        try {
            val cookieManager = CookieManager.getInstance()
            // With a null callback the removal completes without notification; flush then writes
            // the cookie store's current state to persistent storage.
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            LogUtils.d(TAG, "Cookie清理完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理Cookie失败: ${e.message}", e)
        }
    }


    private fun clearWebViewDatabase(context: Context) {
        try {
            val database = WebViewDatabase.getInstance(context)
            // Clears saved HTTP auth credentials, form autofill data and saved passwords kept by
            // WebView.
            database.clearHttpAuthUsernamePassword()
            database.clearFormData()
            database.clearUsernamePassword()
            LogUtils.d(TAG, "WebView数据库清理完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理WebView数据库失败: ${e.message}", e)
        }
    }

    private fun clearCacheFiles(context: Context) {
        try {
            // The same three directory names are tried under the internal cache dir and then the
            // external one, and names that do not exist are skipped.
            val cacheDir = context.cacheDir
            for (dirName in WEBVIEW_CACHE_DIR_NAMES) {
                val webViewCacheDir = File(cacheDir, dirName)
                if (webViewCacheDir.exists()) {
                    deleteDir(webViewCacheDir)
                    LogUtils.d(TAG, "WebView缓存目录清理完成: ${webViewCacheDir.absolutePath}")
                }
            }

            // externalCacheDir is null when shared storage is unavailable, in which case the
            // external pass is skipped.
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null) {
                for (dirName in WEBVIEW_CACHE_DIR_NAMES) {
                    val externalWebViewCacheDir = File(externalCacheDir, dirName)
                    if (externalWebViewCacheDir.exists()) {
                        deleteDir(externalWebViewCacheDir)
                        LogUtils.d(TAG, "外部WebView缓存目录清理完成: ${externalWebViewCacheDir.absolutePath}")
                    }
                }
            }

            try {
                val appInfo = context.applicationInfo
                val dataDir = File(appInfo.dataDir)
                // Only the Cache and GPUCache subfolders of app_webview are deleted; other WebView
                // data in that folder is left in place.
                val webViewDir = File(dataDir, "app_webview")
                if (webViewDir.exists() && webViewDir.isDirectory) {
                    val cacheDir = File(webViewDir, "Cache")
                    if (cacheDir.exists()) {
                        deleteDir(cacheDir)
                        LogUtils.d(TAG, "WebView系统缓存目录清理完成: ${cacheDir.absolutePath}")
                    }
                    
                    val gpuCacheDir = File(webViewDir, "GPUCache")
                    if (gpuCacheDir.exists()) {
                        deleteDir(gpuCacheDir)
                        LogUtils.d(TAG, "WebView GPU缓存目录清理完成: ${gpuCacheDir.absolutePath}")
                    }
                }
            } catch (e: SecurityException) {
                LogUtils.w(TAG, "无法访问WebView系统缓存目录（权限限制）: ${e.message}")
            }

            try {
                LogUtils.d(TAG, "WebView文件缓存清理完成")
            } catch (e: Exception) {
                LogUtils.e(TAG, "清理WebView内存缓存失败: ${e.message}", e)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理缓存文件失败: ${e.message}", e)
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. listFiles returns
     * null when the directory cannot be read, and then only the delete of the directory itself is
     * attempted. The result reflects only the top-level delete, since child results are ignored.
     */
    private fun deleteDir(dir: File): Boolean {
        return try {
            if (dir.isDirectory) {
                val children = dir.listFiles()
                if (children != null) {
                    for (child in children) {
                        deleteDir(child)
                    }
                }
            }
            dir.delete()
        } catch (e: Exception) {
            LogUtils.e(TAG, "删除目录失败: ${dir.absolutePath}, ${e.message}", e)
            false
        }
    }

    /**
     * Unlike the timed check, this always clears and then restarts the four-hour window from now.
     */
    fun forceClearCache(context: Context) {
        try {
            LogUtils.d(TAG, "强制清理WebView缓存")
            clearWebViewCache(context)
            val sharedPreferencesManager = SharedPreferencesManager.getInstance()
            sharedPreferencesManager.saveLong(KEY_LAST_CLEAR_TIME, System.currentTimeMillis())
        } catch (e: Exception) {
            LogUtils.e(TAG, "强制清理WebView缓存失败: ${e.message}", e)
        }
    }

    /**
     * Counts whole hours, truncated: 2 h 59 min left gives 2. It returns 0 once the interval has
     * passed or on error, and it changes no stored state.
     */
    fun getRemainingHoursUntilNextClear(): Long {
        return try {
            val sharedPreferencesManager = SharedPreferencesManager.getInstance()
            val lastClearTime = sharedPreferencesManager.getLong(KEY_LAST_CLEAR_TIME, 0L)
            val currentTime = System.currentTimeMillis()
            val timeDiff = currentTime - lastClearTime
            
            if (timeDiff >= CACHE_CLEAR_INTERVAL_MS) {
                0L
            } else {
                (CACHE_CLEAR_INTERVAL_MS - timeDiff) / TimeUnit.HOURS.toMillis(1)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取剩余清理时间失败: ${e.message}", e)
            0L
        }
    }
}
