/*
 * Maps image files to stored FaceIDs by their content. calculateMD5 hashes the file, and the hex
 * digest, prefixed with face_id_, becomes the key of a Long entry in the private face_id_cache
 * SharedPreferences file. getFaceIdByFilePath chains hashing and lookup, while save, remove and
 * clear edit the same file. Every method logs and swallows exceptions, and the methods that return
 * a value return null on failure.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * FaceID缓存管理器
 * 通过SharedPreferences存储本地图片MD5与FaceID的映射关系
 */
object FaceIdCacheManager {
    private const val PREFS_NAME = "face_id_cache"
    private const val KEY_PREFIX = "face_id_"
    
    /**
     * 计算文件的MD5值
     * @param filePath 文件路径
     * @return MD5字符串，失败返回null
     */
    fun calculateMD5(filePath: String): String? {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                LogUtils.e("FaceIdCacheManager", "文件不存在: $filePath")
                return null
            }
            
            val digest = MessageDigest.getInstance("MD5")
            // The stream opens outside the inner try, so a failure here goes to the outer catch
            // with nothing left open; once it is open, the finally closes it even if a read
            // throws.
            val inputStream = FileInputStream(file)
            val buffer = ByteArray(8192)
            var bytesRead: Int
            
            try {
                // `also` stores each read count in bytesRead before the -1 check, and only that
                // many bytes of the 8192-byte buffer are hashed.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            } finally {
                inputStream.close()
            }
            
            val md5Bytes = digest.digest()
            val sb = StringBuilder()
            for (byte in md5Bytes) {
                // %02x prints a negative Byte as its unsigned value, so each of the 16 digest
                // bytes becomes two lowercase hex digits, for 32 characters in all.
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
     * 保存MD5与FaceID的映射关系
     * @param context 上下文
     * @param md5 图片MD5
     * @param faceId FaceID
     */
    fun saveFaceIdMapping(context: Context, md5: String, faceId: Long) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(KEY_PREFIX + md5, faceId)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a later lookup in this process sees the new entry right away.
            editor.apply()
            
            LogUtils.d("FaceIdCacheManager", "保存映射成功: MD5=$md5, FaceID=$faceId")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "保存映射失败: ${e.message}")
        }
    }
    
    /**
     * 根据MD5获取FaceID
     * @param context 上下文
     * @param md5 图片MD5
     * @return FaceID，未找到返回null
     */
    fun getFaceIdByMD5(context: Context, md5: String): Long? {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // -1 is the not-found sentinel, so a saved FaceID of -1 reads back as null.
            val faceId = prefs.getLong(KEY_PREFIX + md5, -1L)
            
            return if (faceId != -1L) {
                LogUtils.d("FaceIdCacheManager", "找到映射: MD5=$md5, FaceID=$faceId")
                faceId
            } else {
                LogUtils.d("FaceIdCacheManager", "未找到映射: MD5=$md5")
                null
            }
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "获取映射失败: ${e.message}")
            return null
        }
    }
    
    /**
     * 根据文件路径获取FaceID
     * @param context 上下文
     * @param filePath 文件路径
     * @return FaceID，未找到返回null
     */
    fun getFaceIdByFilePath(context: Context, filePath: String): Long? {
        // The key comes from the content, so copies of one image at different paths share a
        // FaceID, while any change to the bytes misses the cache.
        val md5 = calculateMD5(filePath) ?: return null
        return getFaceIdByMD5(context, md5)
    }
    
    /**
     * 清除所有映射
     * @param context 上下文
     */
    fun clearAllMappings(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // This empties only the face_id_cache file and leaves other preference files
            // untouched.
            editor.clear()
            editor.apply()
            
            LogUtils.d("FaceIdCacheManager", "已清除所有映射")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "清除映射失败: ${e.message}")
        }
    }
    
    /**
     * 删除指定的映射
     * @param context 上下文
     * @param md5 图片MD5
     */
    fun removeMapping(context: Context, md5: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove(KEY_PREFIX + md5)
            editor.apply()
            
            LogUtils.d("FaceIdCacheManager", "已删除映射: MD5=$md5")
        } catch (e: Exception) {
            LogUtils.e("FaceIdCacheManager", "删除映射失败: ${e.message}")
        }
    }
}
