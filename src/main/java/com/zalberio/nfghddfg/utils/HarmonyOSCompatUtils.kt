/*
 * Wraps the device checks in SystemDetectionUtils and offers fallback ways to create, resolve and
 * find JPEG files. createImageFileHarmony2 and findHarmony2PhotoFile walk the same seven
 * directories in the same order, so a file created in one of them is searched for by the other,
 * but the internal filesDir fallback is never searched. getImagePathHarmony2 turns a Uri into a
 * filesystem path. Every public method catches its exceptions and returns null or a message string
 * instead of throwing. The object holds no state besides the log tag.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object HarmonyOSCompatUtils {
    
    private const val TAG = "HarmonyOSCompatUtils"
    
    /**
     * 检测是否运行在鸿蒙系统上
     * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS()")
    fun isHarmonyOS(): Boolean {
        return SystemDetectionUtils.isHarmonyOS()
    }
    
    /**
     * 检测是否运行在鸿蒙2.0系统上
     * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS2()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS2()")
    fun isHarmonyOS2(): Boolean {
        return SystemDetectionUtils.isHarmonyOS2()
    }
    
    /**
     * 获取鸿蒙OS版本信息
     * @deprecated 建议使用 SystemDetectionUtils.getSystemInfo().systemVersion
     */
    @Deprecated("建议使用 SystemDetectionUtils.getSystemInfo().systemVersion")
    fun getHarmonyOSVersion(): String? {
        val systemInfo = SystemDetectionUtils.getSystemInfo()
        // A version is reported only for the two Harmony types; any other type gives null, which
        // the string builders below print as "null".
        return when (systemInfo.systemType) {
            SystemDetectionUtils.SystemType.HARMONY_OS,
            SystemDetectionUtils.SystemType.HARMONY_OS_2 -> systemInfo.systemVersion
            else -> null
        }
    }
    
    /**
     * 获取系统详细信息
     */
    fun getSystemInfo(): String {
        return try {
            val brand = Build.BRAND
            val model = Build.MODEL
            val version = Build.VERSION.RELEASE
            val sdkVersion = Build.VERSION.SDK_INT
            val harmonyVersion = getHarmonyOSVersion()
            
            "品牌: $brand, 型号: $model, Android版本: $version, SDK: $sdkVersion, 鸿蒙版本: $harmonyVersion"
        } catch (e: Exception) {
            "获取系统信息失败: ${e.message}"
        }
    }
    
    /**
     * 鸿蒙2.0专用的图片文件创建方法
     */
    fun createImageFileHarmony2(context: Context, fileName: String): File? {
        // A failure in one directory is logged and the next is tried; null comes back only if the
        // internal-storage fallback also throws.
        return try {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性文件创建方法")
            
            // 尝试多种存储策略
            val storageStrategies = listOf(
                // 策略1: 应用专属目录
                context.getExternalFilesDir("Photos"),
                context.getExternalFilesDir("DCIM"),
                context.getExternalFilesDir("Pictures"),
                context.getExternalFilesDir(null),
                
                // 策略2: 应用专属目录下的子目录
                File(context.getExternalFilesDir(null), "Camera"),
                File(context.getExternalFilesDir(null), "Photos"),
                File(context.getExternalFilesDir(null), "Temp")
            )
            
            // getExternalFilesDir returns null when external storage is unavailable, so the first
            // four entries may be null.
            for (storageDir in storageStrategies) {
                try {
                    // Null entries are skipped silently, without a log line.
                    if (storageDir != null) {
                        if (!storageDir.exists()) {
                            // The mkdirs result is only logged; if it fails, createTempFile throws
                            // and the catch moves on to the next directory.
                            val created = storageDir.mkdirs()
                            LogUtils.d(TAG, "创建目录 ${storageDir.absolutePath}: $created")
                        }
                        
                        // 创建临时文件
                        val tempFile = File.createTempFile(fileName, ".jpg", storageDir)
                        LogUtils.d(TAG, "鸿蒙2.0文件创建成功: ${tempFile.absolutePath}")
                        // The file is empty, and its name gets a random part between fileName and
                        // ".jpg", e.g. "JPEG_1" becomes "JPEG_1<digits>.jpg".
                        return tempFile
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "在目录 ${storageDir?.absolutePath} 创建文件失败: ${e.message}")
                    continue
                }
            }
            
            // 如果所有外部存储都失败，使用内部存储
            LogUtils.w(TAG, "鸿蒙2.0外部存储失败，使用内部存储")
            // createTempFile rejects prefixes shorter than three characters, so such a fileName
            // fails in every directory and here too, and the method returns null.
            File.createTempFile(fileName, ".jpg", context.filesDir)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0文件创建失败: ${e.message}")
            null
        }
    }
    
    /**
     * 鸿蒙2.0专用的图片路径获取方法
     */
    fun getImagePathHarmony2(context: Context, uri: Uri): String? {
        // Strategies run in order: a file scheme path, then the MediaStore DATA column, then a
        // copy into cacheDir.
        return try {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性图片路径获取")
            
            // 策略1: 直接使用file协议
            if (uri.scheme == "file") {
                LogUtils.d(TAG, "鸿蒙2.0: 从file scheme获取路径: ${uri.path}")
                // The path is returned without checking that the file exists.
                return uri.path
            }
            
            // 策略2: 使用MediaStore查询
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
            )
            
            // A provider without a DATA column gives no path here, and the copy strategy below
            // is tried instead.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex gives -1 when the column is absent, which the next line maps
                    // to null.
                    val dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val path = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                    // Null or empty paths fall through to the copy strategy.
                    if (!path.isNullOrEmpty()) {
                        LogUtils.d(TAG, "鸿蒙2.0获取到图片路径: $path")
                        return path
                    }
                }
            }
            
            // 策略3: 创建临时文件并复制内容
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val tempFile = File.createTempFile("harmony2_", ".jpg", context.cacheDir)
                // The caller gets a path to a copy, not the original. Each call creates a new
                // cache file, and this object never deletes it.
                tempFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
                LogUtils.d(TAG, "鸿蒙2.0创建临时文件: ${tempFile.absolutePath}")
                return tempFile.absolutePath
            }
            
            // Reached only when openInputStream returns null.
            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0获取图片路径失败: ${e.message}")
            null
        }
    }
    
    /**
     * 鸿蒙2.0专用的照片文件查找方法
     */
    fun findHarmony2PhotoFile(context: Context, fileNamePrefix: String = "JPEG_"): File? {
        // Returns the newest match from the first directory that has any match, even if a later
        // directory holds a newer file.
        return try {
            LogUtils.d(TAG, "开始鸿蒙2.0照片文件查找，前缀: $fileNamePrefix")
            
            // 鸿蒙2.0专用的搜索目录
            val searchDirs = listOf(
                // 应用专属目录
                context.getExternalFilesDir("Photos"),
                context.getExternalFilesDir("DCIM"),
                context.getExternalFilesDir("Pictures"),
                context.getExternalFilesDir(null),
                
                // 备用目录
                File(context.getExternalFilesDir(null), "Camera"),
                File(context.getExternalFilesDir(null), "Photos"),
                File(context.getExternalFilesDir(null), "Temp")
            )
            
            for (searchDir in searchDirs) {
                // The safe call combined with == true skips both null and missing directories.
                if (searchDir?.exists() == true) {
                    LogUtils.d(TAG, "搜索目录: ${searchDir.absolutePath}")
                    
                    // The match is case-sensitive on ".jpg". It uses contains, not startsWith, so
                    // the prefix may appear anywhere in the name. Zero-length files are excluded,
                    // which skips the empty files from createImageFileHarmony2 until something
                    // writes to them.
                    val photoFiles = searchDir.listFiles { file ->
                        file.isFile && 
                        file.name.endsWith(".jpg") && 
                        file.name.contains(fileNamePrefix) &&
                        file.length() > 0
                    }
                    
                    // listFiles returns null on an I/O error or a non-directory, which is treated
                    // as no matches.
                    if (photoFiles?.isNotEmpty() == true) {
                        // 选择最新的文件
                        val newestPhoto = photoFiles.maxByOrNull { it.lastModified() }
                        if (newestPhoto != null) {
                            LogUtils.d(TAG, "找到照片文件: ${newestPhoto.absolutePath}")
                            return newestPhoto
                        }
                    }
                }
            }
            
            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0照片查找失败: ${e.message}")
            null
        }
    }
    
    /**
     * 检查鸿蒙OS的权限兼容性
     */
    fun checkHarmonyOSPermissionCompatibility(context: Context): String {
        return try {
            val isHarmony = isHarmonyOS()
            val isHarmony2 = isHarmonyOS2()
            
            val result = StringBuilder().apply {
                append("系统类型: ")
                // The 2.0 branch comes first, so a device that reports true for both checks is
                // labelled as 2.0.
                when {
                    isHarmony2 -> append("鸿蒙2.0 - 需要兼容性处理")
                    isHarmony -> append("鸿蒙系统 - 标准处理")
                    else -> append("标准Android系统")
                }
                // On a device that is not Harmony this prints "版本: null".
                append(", 版本: ${getHarmonyOSVersion()}")
                append(", 品牌: ${Build.BRAND}")
                append(", 型号: ${Build.MODEL}")
            }.toString()
            
            result
        } catch (e: Exception) {
            "权限兼容性检查失败: ${e.message}"
        }
    }
}
