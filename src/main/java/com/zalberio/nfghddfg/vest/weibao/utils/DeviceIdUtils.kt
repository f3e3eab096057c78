/*
 * Reads the device's Android ID from system secure settings and its OAID through the Umeng SDK's
 * DeviceConfig, catching and logging every failure through LogUtils. getAndroidId never returns
 * null: it falls back to "unknown" or an "error: …" text, so callers cannot tell a real ID from a
 * fallback by type. getOaid instead returns null on an empty value or on failure.
 * getAndPrintDeviceIds does nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.provider.Settings
import com.umeng.commonsdk.statistics.common.DeviceConfig

/**
 * 设备ID工具类
 * 用于获取Android ID和OAID
 */
object DeviceIdUtils {
    private const val TAG = "DeviceIdUtils"
    
    /**
     * 获取设备的Android ID
     */
    fun getAndroidId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // Settings.Secure.getString can return null when the setting is absent; that case
            // becomes the literal "unknown".
            androidId ?: "unknown"
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取Android ID失败: ${e.message}")
            "error: ${e.message}"
        }
    }
    
    /**
     * 获取设备的OAID（Open Anonymous Device Identifier）
     */
    fun getOaid(context: Context): String? {
        return try {
            // 使用 DeviceConfig.getOaid 获取 OAID
            val oaid: String? = DeviceConfig.getOaid(context)
            
            // An empty OAID is treated the same as null, so callers only ever see a non-empty
            // string or null.
            if (oaid.isNullOrEmpty()) {
                LogUtils.w(TAG, "OAID为空")
                null
            } else {
                oaid
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取OAID失败: ${e.message}")
            null
        }
    }
    
    /**
     * 不输出任何设备ID信息
     */
    fun getAndPrintDeviceIds(context: Context) {
        // Android ID 和 OAID 不在控制台打印
    }
}
