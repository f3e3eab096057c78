/*
 * Builds JPEG files in app-specific storage, finds them again, turns image URIs into file paths,
 * and formats device details into diagnostic text. System-type and version checks are passed on to
 * SystemDetectionUtils, and the deprecated wrappers here only forward to it. The methods share no
 * state except TAG and can be called in any order. Every public method catches its own exceptions
 * and returns null or an error string instead of throwing.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * 鸿蒙系统兼容性工具类
 * 处理鸿蒙2.0特有的兼容性问题
 *
 * 注意：系统检测功能已迁移到 SystemDetectionUtils，建议使用新工具类
 */
object HarmonyOSCompatUtils {

    private const val TAG = "HarmonyOSCompatUtils"

    /**
     * 检查是否为鸿蒙系统（委托给 SystemDetectionUtils）
     * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS()")
    fun isHarmonyOS(): Boolean {
        return SystemDetectionUtils.isHarmonyOS()
    }

    /**
     * 检查是否为鸿蒙2.0（委托给 SystemDetectionUtils）
     * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS2()
     */
    @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS2()")
    fun isHarmonyOS2(): Boolean {
        return SystemDetectionUtils.isHarmonyOS2()
    }

    /**
     * 获取鸿蒙版本信息（委托给 SystemDetectionUtils）
     * @deprecated 建议使用 SystemDetectionUtils.getSystemInfo().systemVersion
     */
    @Deprecated("建议使用 SystemDetectionUtils.getSystemInfo().systemVersion")
    fun getHarmonyOSVersion(): String? {
        // Only the two Harmony types yield a version; any other type gives null, which the callers
        // below print as the text "null".
        val systemType = SystemDetectionUtils.getSystemInfo()
        return when (systemType.systemType) {
            SystemDetectionUtils.SystemType.HARMONY_OS_2,
            SystemDetectionUtils.SystemType.HARMONY_OS -> systemType.systemVersion
            else -> null
        }
    }

    /**
     * 获取系统信息
     */
    fun getSystemInfo(): String {
        // Any exception is turned into text, so callers always receive a string.
        return try {
            val builder = StringBuilder()
            builder.append("品牌: ${Build.BRAND}, ")
            builder.append("型号: ${Build.MODEL}, ")
            builder.append("Android版本: ${Build.VERSION.RELEASE}, ")
            builder.append("SDK: ${Build.VERSION.SDK_INT}, ")
            builder.append("鸿蒙版本: ${getHarmonyOSVersion()}")
            builder.toString()
        } catch (e: Exception) {
            "获取系统信息失败: ${e.message}"
        }
    }

    // ================== 兼容性处理方法 ==================

    /**
     * 创建鸿蒙2.0兼容的图片文件
     */
    fun createImageFileHarmony2(context: Context, fileName: String): File? {
        return try {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性文件创建方法")

            // Directories are tried in list order and the first one that accepts a temp file wins;
            // getExternalFilesDir can return null, which the loop below skips.
            val possibleDirs = listOf(
                context.getExternalFilesDir("Photos"),
                context.getExternalFilesDir(Environment.DIRECTORY_DCIM),
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getExternalFilesDir(null),
                File(context.getExternalFilesDir(null), "Camera"),
                File(context.getExternalFilesDir(null), "Photos"),
                File(context.getExternalFilesDir(null), "Temp")
            )

            for (dir in possibleDirs) {
                if (dir != null) {
                    try {
                        // The mkdirs result is only logged; if the directory is still missing,
                        // createTempFile throws, that is caught, and the loop moves to the next
                        // directory.
                        if (!dir.exists()) {
                            val created = dir.mkdirs()
                            LogUtils.d(TAG, "创建目录 ${dir.absolutePath}: $created")
                        }
                        // createTempFile puts a random number between prefix and suffix, so
                        // "JPEG_" becomes something like JPEG_123456.jpg; a fileName shorter than
                        // three characters throws here for every directory and again in the
                        // fallback, so the method returns null.
                        val file = File.createTempFile(fileName, ".jpg", dir)
                        LogUtils.d(TAG, "鸿蒙2.0文件创建成功: ${file.absolutePath}")
                        return file
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "在目录 ${dir.absolutePath} 创建文件失败: ${e.message}")
                    }
                }
            }

            LogUtils.w(TAG, "鸿蒙2.0外部存储失败，使用内部存储")
            // Internal storage is the last resort; a failure here reaches the outer catch and
            // yields null.
            File.createTempFile(fileName, ".jpg", context.filesDir)

        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0文件创建失败: ${e.message}")
            null
        }
    }

    /**
     * 获取鸿蒙2.0兼容的图片路径
     */
    fun getImagePathHarmony2(context: Context, uri: Uri): String? {
        // Three strategies run in order (file scheme, MediaStore DATA column, stream copy), and
        // the first non-null, non-empty result is returned.
        return try {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性图片路径获取")

            // 方法1: 检查scheme
            if (uri.scheme == "file") {
                LogUtils.d(TAG, "鸿蒙2.0: 从file scheme获取路径: ${uri.path}")
                // The path is returned as is, without checking that the file exists.
                return uri.path
            }

            // 方法2: 查询MediaStore
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
            )

            // A null cursor skips this step; use closes the cursor, and only the first row is
            // read.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A provider without a DATA column gives no path here, and the stream copy
                    // below is tried instead.
                    val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val path = if (columnIndex >= 0) cursor.getString(columnIndex) else null
                    if (!path.isNullOrEmpty()) {
                        LogUtils.d(TAG, "鸿蒙2.0获取到图片路径: $path")
                        return path
                    }
                }
            }

            // 方法3: 尝试从ContentResolver获取文件
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val tempFile = File.createTempFile("harmony2_", ".jpg", context.cacheDir)
                FileOutputStream(tempFile).use { fos ->
                    inputStream.copyTo(fos)
                }
                LogUtils.d(TAG, "鸿蒙2.0创建临时文件: ${tempFile.absolutePath}")
                return tempFile.absolutePath
            }

            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0获取图片路径失败: ${e.message}")
            null
        }
    }

    /**
     * 鸿蒙2.0专用：查找照片文件
     */
    fun findHarmony2PhotoFile(context: Context, fileNamePrefix: String = "JPEG_"): File? {
        return try {
            LogUtils.d(TAG, "开始鸿蒙2.0照片文件查找，前缀: $fileNamePrefix")

            // The list matches the one in createImageFileHarmony2, so a file made there is found
            // here when its name contains the given prefix.
            val searchDirs = listOf(
                context.getExternalFilesDir("Photos"),
                context.getExternalFilesDir(Environment.DIRECTORY_DCIM),
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getExternalFilesDir(null),
                File(context.getExternalFilesDir(null), "Camera"),
                File(context.getExternalFilesDir(null), "Photos"),
                File(context.getExternalFilesDir(null), "Temp")
            )

            for (dir in searchDirs) {
                if (dir != null && dir.exists()) {
                    LogUtils.d(TAG, "搜索目录: ${dir.absolutePath}")
                    // The filter uses contains, not startsWith, and skips empty files; listFiles
                    // returns null for an unreadable directory, which the check below treats like
                    // no match.
                    val files = dir.listFiles { file ->
                        file.isFile && file.name.endsWith(".jpg") &&
                                file.name.contains(fileNamePrefix) &&
                                file.length() > 0
                    }
                    if (!files.isNullOrEmpty()) {
                        // The newest match is picked only within the first directory that has any
                        // matches; later directories are not searched, even if they hold newer
                        // files.
                        val foundFile = files.maxByOrNull { it.lastModified() }
                        if (foundFile != null) {
                            LogUtils.d(TAG, "找到照片文件: ${foundFile.absolutePath}")
                            return foundFile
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
     * 检查鸿蒙系统的权限兼容性
     */
    fun checkHarmonyOSPermissionCompatibility(context: Context): String {
        // These calls go through the deprecated wrappers, so they give the same results as
        // SystemDetectionUtils.
        return try {
            val harmonyOS = isHarmonyOS()
            val harmonyOS2 = isHarmonyOS2()

            val builder = StringBuilder()
            // The 2.0 check comes first, so a device reported as both gets the 2.0 label.
            builder.append("系统类型: ${
                when {
                    harmonyOS2 -> "鸿蒙2.0 - 需要兼容性处理"
                    harmonyOS -> "鸿蒙系统 - 标准处理"
                    else -> "标准Android系统"
                }
            }, ")
            builder.append("版本: ${getHarmonyOSVersion()}, ")
            builder.append("品牌: ${Build.BRAND}, ")
            builder.append("型号: ${Build.MODEL}")
            builder.toString()
        } catch (e: Exception) {
            "权限兼容性检查失败: ${e.message}"
        }
    }
}
