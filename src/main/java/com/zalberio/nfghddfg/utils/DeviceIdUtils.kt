/*
 * Reads two device identifiers, the OAID through Umeng's DeviceConfig and the Android ID from
 * Settings.Secure, and logs and absorbs any failure instead of throwing it.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.provider.Settings
import com.umeng.commonsdk.statistics.common.DeviceConfig

/**
 * 设备ID工具类
 */
object DeviceIdUtils {
    
    private const val TAG = "DeviceIdUtils"
    
    /**
     * 获取设备OAID
     */
    fun getOaid(context: Context): String? {
        // A blank OAID and a thrown exception both give null, so callers cannot tell a missing ID
        // from a failed lookup.
        return try {
            val oaid = DeviceConfig.getOaid(context)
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
     * 获取设备Android ID
     */
    fun getAndroidId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // Never returns null: a null ANDROID_ID becomes "unknown" and an exception becomes a
            // string starting with "error: ", so callers must check for those values.
            androidId ?: "unknown"
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取Android ID失败: ${e.message}")
            "error: ${e.message}"
        }
    }
    
    fun getAndPrintDeviceIds(context: Context) {
    }
}
