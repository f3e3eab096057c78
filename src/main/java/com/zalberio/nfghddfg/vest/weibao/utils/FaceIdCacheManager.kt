/*
 * Caches face IDs by image content. calculateMD5 hashes a file's bytes to lowercase hex, and that
 * hash, prefixed with "face_id_", keys a Long in the "face_id_cache" SharedPreferences file.
 * getFaceIdByFilePath chains hashing and lookup, so a copied or renamed image with the same bytes
 * still hits the cache. Every method catches exceptions, logs them, and then returns null or does
 * nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 人脸ID缓存管理工具
 * 用于管理本地图片文件的MD5与FaceID的映射关系
 */
object FaceIdCacheManager {
    
    private const val PREFS_NAME = "face_id_cache"
    private const val KEY_PREFIX = "face_id_"
    
    /**
     * 计算图片文件的MD5值
     * @param filePath 文件路径
     * @return MD5值，如果计算失败则返回null
     */
    fun calculateMD5(filePath: String): String? {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                LogUtils.e("FaceIdCacheManager", "文件不存在: $filePath")
                return null
            }
            
            // The file is streamed in 8 KB chunks, so large images are never held in memory whole.
            val digest = MessageDigest.getInstance("MD5")
            val inputStream = FileInputStream(file)
            val buffer = ByteArray(8192)
            var bytesRead = 0
            
            try {
                // read returns -1 at end of file; also assigns each count so update hashes only
                // the bytes actually read.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            } finally {
                // The stream is closed even when read throws; that exception then reaches the
                // outer catch, which returns null.
                inputStream.close()
            }
            
            val md5Bytes = digest.digest()
            val sb = StringBuilder()
            for (byte in md5Bytes) {
                // Java formats a negative Byte with %x as unsigned, so -1 → "ff" and 10 → "0a",
                // giving 32 hex characters for the 16-byte digest.
                sb.append(String.format("%02x", byte))
            }
            val md5 = sb.toString()
            LogUtils.d("FaceIdCacheManager", "计算MD5成功: $md5, 文件: $filePath")
            return md5
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "计算MD5失败: ${e.message}")
            return null
        }
    }
    
    /**
     * 保存MD5到FaceID的映射
     * @param context 上下文
     * @param md5 MD5值
     * @param faceId 人脸ID（Long类型）
     */
    fun saveFaceIdMapping(context: Context, md5: String, faceId: Long) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory map at once and writes to disk asynchronously, so a
            // following getFaceIdByMD5 in the same process sees the new value.
            prefs.edit().putLong(KEY_PREFIX + md5, faceId).apply()
            LogUtils.d("FaceIdCacheManager", "保存映射成功: MD5=$md5, FaceID=$faceId")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "保存映射失败: ${e.message}")
        }
    }
    
    /**
     * 根据MD5获取FaceID
     * @param context 上下文
     * @param md5 MD5值
     * @return FaceID（Long类型），如果未找到则返回null
     */
    fun getFaceIdByMD5(context: Context, md5: String): Long? {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // -1L serves as the "absent" sentinel, so a stored face ID of -1 is reported as null,
            // the same as a miss.
            val faceId = prefs.getLong(KEY_PREFIX + md5, -1L)
            if (faceId != -1L) {
                LogUtils.d("FaceIdCacheManager", "找到映射: MD5=$md5, FaceID=$faceId")
                return faceId
            } else {
                LogUtils.d("FaceIdCacheManager", "未找到映射: MD5=$md5")
                return null
            }
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "获取映射失败: ${e.message}")
            return null
        }
    }
    
    /**
     * 根据本地图片路径获取FaceID
     * @param context 上下文
     * @param filePath 文件路径
     * @return FaceID（Long类型），如果未找到则返回null
     */
    fun getFaceIdByFilePath(context: Context, filePath: String): Long? {
        val md5 = calculateMD5(filePath)
        // A missing or unreadable file returns null, which callers cannot tell apart from a cache
        // miss.
        if (md5 == null) {
            return null
        }
        return getFaceIdByMD5(context, md5)
    }
    
    /**
     * 清除所有映射
     * @param context 上下文
     */
    fun clearAllMappings(context: Context) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // clear() removes every key in this preferences file, not only the prefixed ones.
            prefs.edit().clear().apply()
            LogUtils.d("FaceIdCacheManager", "已清除所有映射")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "清除映射失败: ${e.message}")
        }
    }
    
    /**
     * 删除指定MD5的映射
     * @param context 上下文
     * @param md5 MD5值
     */
    fun removeMapping(context: Context, md5: String) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Removing a key that is not present leaves the file unchanged.
            prefs.edit().remove(KEY_PREFIX + md5).apply()
            LogUtils.d("FaceIdCacheManager", "已删除映射: MD5=$md5")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "删除映射失败: ${e.message}")
        }
    }
}
