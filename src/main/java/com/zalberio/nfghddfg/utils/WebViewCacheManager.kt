/*
 * Clears WebView cookies, saved credentials and form data, and WebView cache directories at most
 * once per four-hour window, and keeps the last clear time under one SharedPreferences key.
 * checkAndClearCacheIfNeeded compares the current time with that stored time and, when a clear is
 * due, calls clearWebViewCache and then stores the new time. forceClearCache clears without
 * checking and stores the time too, while getRemainingHoursUntilNextClear only reads it.
 * clearWebViewCache runs three steps in order (cookies, database, cache files), and each step
 * catches its own exceptions, so a failure in one does not stop the rest. As a result, the
 * timestamp is updated even when a step failed.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebViewDatabase
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * WebView缓存管理器
 * 1. 每4小时清理一次缓存
 * 2. 记录上次清理时间
 */
object WebViewCacheManager {

    private const val TAG = "WebViewCacheManager"
    
    // 缓存清理间隔（4小时）
    private val CACHE_CLEAR_INTERVAL_MS = TimeUnit.HOURS.toMillis(4)
    
    // SharedPreferences键
    private const val KEY_LAST_CLEAR_TIME = "webview_last_clear_time"
    
    // WebView缓存目录名（不同系统版本的WebView使用不同的目录名）
    private val WEBVIEW_CACHE_DIR_NAMES = listOf("webviewCache", "WebView", "org.chromium.android_webview")
    
    /**
     * 检查是否需要清理缓存，如果是则执行清理
     * @param context 上下文
     * @return 是否执行了清理操作
     */
    fun checkAndClearCacheIfNeeded(context: Context): Boolean {
        return try {
            val sharedPrefsManager = SharedPreferencesManager.getInstance()
            // The default of 0 makes the elapsed time equal to the full epoch milliseconds, so the
            // first check on a fresh install clears.
            val lastClearTime = sharedPrefsManager.getLong(KEY_LAST_CLEAR_TIME, 0L)
            val currentTime = System.currentTimeMillis()
            
            // 检查是否超过4小时
            if (currentTime - lastClearTime >= CACHE_CLEAR_INTERVAL_MS) {
                // Hours here come from integer division, so 5.9 hours elapsed is logged as 5.
                LogUtils.d(TAG, "距离上次清理时间已超过4小时（${(currentTime - lastClearTime) / TimeUnit.HOURS.toMillis(1)}小时），开始清理WebView缓存")
                
                // 执行清理
                clearWebViewCache(context)
                
                // 更新最后清理时间
                sharedPrefsManager.saveLong(KEY_LAST_CLEAR_TIME, currentTime)
                
                LogUtils.d(TAG, "WebView缓存清理完成，已更新清理时间")
                // Returns true once the steps have run, even if one of them failed and logged
                // internally.
                true
            } else {
                // This rounds down, so 3.5 hours elapsed leaves 0.5 hours, which is logged as 0.
                // If the stored time is later than now, the difference is negative, so no clear
                // happens and the remaining figure exceeds 4.
                val remainingHours = (CACHE_CLEAR_INTERVAL_MS - (currentTime - lastClearTime)) / TimeUnit.HOURS.toMillis(1)
                LogUtils.d(TAG, "距离上次清理时间未超过4小时，剩余${remainingHours}小时后清理")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查WebView缓存清理条件失败: ${e.message}", e)
            // If the preferences access throws, the result is false and the stored time is not
            // changed.
            false
        }
    }
    
    /**
     * 清理WebView缓存（包括Cookie）
     * @param context 上下文
     */
    fun clearWebViewCache(context: Context) {
        // The three calls below catch their own exceptions, so this outer catch sees almost
        // nothing from them.
        try {
            LogUtils.d(TAG, "开始清理WebView缓存")
            
            // 1. 清理Cookie
            clearCookies(context)
            
            // 2. 清理WebView数据（不清理Cookie）
            clearWebViewDatabase(context)
            
            // 3. 清理缓存文件
            clearCacheFiles(context)
            
            LogUtils.d(TAG, "WebView缓存清理完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理WebView缓存失败: ${e.message}", e)
        }
    }
    
    /**
     * 清理所有Cookie
     * @param context 上下文
     */
    private fun clearCookies(context: Context) {
        try {
            val cookieManager = CookieManager.getInstance()
            
            // 清理所有Cookie（包括会话Cookie）
            cookieManager.removeAllCookies(null)
            // Passing null means no callback reports when the removal finishes. flush asks the
            // cookie store to write its current state to persistent storage.
            cookieManager.flush()
            
            LogUtils.d(TAG, "Cookie清理完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理Cookie失败: ${e.message}", e)
        }
    }
    
    /**
     * 清理WebView数据库（不清理Cookie）
     * @param context 上下文
     */
    private fun clearWebViewDatabase(context: Context) {
        try {
            val webViewDatabase = WebViewDatabase.getInstance(context)
            
            // 清理HTTP认证信息
            webViewDatabase.clearHttpAuthUsernamePassword()
            
            // 清理表单数据
            webViewDatabase.clearFormData()
            
            // 清理用户名密码
            webViewDatabase.clearUsernamePassword()
            
            LogUtils.d(TAG, "WebView数据库清理完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理WebView数据库失败: ${e.message}", e)
        }
    }
    
    /**
     * 清理缓存文件
     * @param context 上下文
     */
    private fun clearCacheFiles(context: Context) {
        try {
            // 清理应用缓存目录
            // Only the WebView cache subdirectories are removed from each cache dir. Other cache
            // files stay.
            for (dirName in WEBVIEW_CACHE_DIR_NAMES) {
                val webViewCacheDir = File(context.cacheDir, dirName)
                if (webViewCacheDir.exists()) {
                    deleteDir(webViewCacheDir)
                    LogUtils.d(TAG, "WebView缓存目录清理完成: ${webViewCacheDir.absolutePath}")
                }
            }
            
            // 清理外部存储的缓存目录
            val externalCacheDir = context.externalCacheDir
            // externalCacheDir is null when external storage is unavailable, and then only the
            // internal pass above runs.
            if (externalCacheDir != null) {
                for (dirName in WEBVIEW_CACHE_DIR_NAMES) {
                    val externalWebViewCacheDir = File(externalCacheDir, dirName)
                    if (externalWebViewCacheDir.exists()) {
                        deleteDir(externalWebViewCacheDir)
                        LogUtils.d(TAG, "外部WebView缓存目录清理完成: ${externalWebViewCacheDir.absolutePath}")
                    }
                }
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理缓存文件失败: ${e.message}", e)
        }
    }
    
    /**
     * 递归删除目录
     * @param dir 要删除的目录
     * @return 是否成功删除
     */
    private fun deleteDir(dir: File): Boolean {
        // Deletion is depth-first, because File.delete fails on a non-empty directory. The results
        // for children are ignored, so the return value only says whether the top directory went
        // away, and any leftover child makes it false. If listFiles returns null, the children are
        // skipped.
        return try {
            if (dir.isDirectory) {
                val children = dir.listFiles()
                children?.forEach { child ->
                    deleteDir(child)
                }
            }
            dir.delete()
        } catch (e: Exception) {
            LogUtils.e(TAG, "删除目录失败: ${dir.absolutePath}, ${e.message}", e)
            false
        }
    }
    
    /**
     * 强制清理WebView缓存
     * @param context 上下文
     */
    fun forceClearCache(context: Context) {
        try {
            LogUtils.d(TAG, "强制清理WebView缓存")
            // After a forced clear, the stored time is refreshed, so the next scheduled check
            // waits another full four hours.
            clearWebViewCache(context)
            
            // 更新最后清理时间
            SharedPreferencesManager.getInstance().saveLong(KEY_LAST_CLEAR_TIME, System.currentTimeMillis())
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "强制清理WebView缓存失败: ${e.message}", e)
        }
    }
    
    /**
     * 获取距离下次清理的剩余时间（小时）
     * @return 剩余小时数
     */
    fun getRemainingHoursUntilNextClear(): Long {
        // Uses the same arithmetic as the check and rounds down. For example, 1 hour elapsed gives
        // 3, while 3.5 hours elapsed gives 0 even though a clear is not yet due. An exception also
        // gives 0.
        return try {
            val sharedPrefsManager = SharedPreferencesManager.getInstance()
            val lastClearTime = sharedPrefsManager.getLong(KEY_LAST_CLEAR_TIME, 0L)
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - lastClearTime
            
            if (elapsedTime >= CACHE_CLEAR_INTERVAL_MS) {
                0L
            } else {
                (CACHE_CLEAR_INTERVAL_MS - elapsedTime) / TimeUnit.HOURS.toMillis(1)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取剩余清理时间失败: ${e.message}", e)
            0L
        }
    }
}
