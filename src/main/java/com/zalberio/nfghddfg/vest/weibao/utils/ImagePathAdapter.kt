/*
 * Turns image references (plain paths, file URIs with stray "file:" fragments, and content URIs)
 * into usable file paths. normalizeImagePath works on the string alone and never touches a
 * resolver. getUnifiedImagePath first asks getFilePathFromUri, which tries a fixed chain of
 * lookups (file scheme, MediaStore, DocumentsContract id, FileProvider-style guesses, raw URI
 * path) and takes the first hit. When that gives no existing file, it copies the content into the
 * app's external files dir. Each helper catches its own exceptions and returns null, so one
 * failing lookup lets the chain go on.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 图片路径适配器 - 统一图片路径处理方式
 */
object ImagePathAdapter {
    
    private const val TAG = "ImagePathAdapter"
    
    /**
     * 规范化图片路径 - 处理URI编码和路径格式
     */
    fun normalizeImagePath(pathOrUri: String?): String? {
        // Null and "" give null, but a whitespace-only string passes here and trims down to "".
        if (pathOrUri.isNullOrEmpty()) return null
        
        try {
            LogUtils.d(TAG, "规范化路径输入: $pathOrUri")
            
            // 移除可能的空格和回车
            var normalized = pathOrUri.trim()
            
            // 处理URL编码的路径
            try {
                // A path naming an existing file is kept as it is, so a literal '%' in a file name
                // survives. A literal '+' is kept, not turned into a space. URLDecoder throws on a
                // malformed '%' sequence; the trimmed, undecoded string is then kept and the later
                // steps still run.
                val decoded = if (File(normalized).exists()) normalized else URLDecoder.decode(normalized.replace("+", "%2B"), "UTF-8")
                // Compares with the untrimmed input, so a change from trimming alone is also
                // logged.
                if (decoded != pathOrUri) {
                    LogUtils.d(TAG, "URL解码后: $decoded")
                }
                normalized = decoded
            } catch (e: Exception) {
                LogUtils.w(TAG, "URL解码失败，使用原始值: ${e.message}")
            }
            
            // 处理多种嵌套的file://格式
            // 1. 先检查 /file: 前缀（不带double slash）
            if (normalized.startsWith("/file:")) {
                // Runs before the general "/file:" removal, so "/file:/storage/a.jpg" becomes
                // "/storage/a.jpg" and not "storage/a.jpg".
                normalized = normalized.removePrefix("/file:")
                LogUtils.d(TAG, "移除错误的 /file: 前缀: $normalized")
            }
            // 2. 处理 file:///file: 这种嵌套情况
            if (normalized.contains("file:///file:")) {
                normalized = normalized.replace("file:///file:", "")
                LogUtils.d(TAG, "处理嵌套 file:///file: 格式: $normalized")
            }
            // 3. 处理 file:///file%3A 这种编码的嵌套
            if (normalized.contains("file:///file%3A")) {
                // This encoded form only survives to here when decoding was skipped for an
                // existing file or failed, since a successful decode turns "%3A" into ":".
                normalized = normalized.replace("file:///file%3A", "")
                LogUtils.d(TAG, "处理嵌套 file:///file%3A 格式: $normalized")
            }
            // 4. 处理路径中间的 /file: (如 /storage/emulated/0/file:/Gallery)
            if (normalized.contains("/file:")) {
                // Removes every "/file:", e.g. "/storage/emulated/0/file:/Gallery/a.jpg" becomes
                // "/storage/emulated/0/Gallery/a.jpg".
                normalized = normalized.replace("/file:", "")
                LogUtils.d(TAG, "移除路径中间的 /file: : $normalized")
            }
            
            // 如果是完整的file://格式的URI
            if (normalized.startsWith("file://")) {
                // 提取真实路径部分
                try {
                    val uri = Uri.parse(normalized)
                    val path = uri.path
                    if (path != null) {
                        // 如果path中还有file:，继续清理
                        val cleanedPath = if (path.contains("/file:")) {
                            path.replace("/file:", "")
                        } else {
                            path
                        }
                        LogUtils.d(TAG, "从file:// URI提取路径: $cleanedPath")
                        return cleanedPath
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "解析file:// URI失败: ${e.message}")
                }
            }
            
            // 绝对路径
            if (normalized.startsWith("/")) {
                // 确保移除所有可能的 /file: 模式
                if (normalized.contains("/file:")) {
                    normalized = normalized.replace("/file:", "")
                    LogUtils.d(TAG, "清理绝对路径中的 /file: : $normalized")
                }
                
                // 验证这是一个有效的路径
                val file = File(normalized)
                // Under /storage or /data a path is accepted even if it does not exist. Other
                // missing absolute paths fall through and come back unchanged at the end.
                if (file.exists() || normalized.startsWith("/storage") || normalized.startsWith("/data")) {
                    LogUtils.d(TAG, "直接路径格式: $normalized")
                    return normalized
                }
            }
            
            // 尝试使用URI解析
            try {
                val uri = Uri.parse(normalized)
                if (uri.scheme == "file") {
                    val path = uri.path
                    if (path != null) {
                        // 再次检查并清理 /file:
                        val cleanedUriPath = if (path.contains("/file:")) {
                            path.replace("/file:", "")
                        } else {
                            path
                        }
                        LogUtils.d(TAG, "URI解析为file路径: $cleanedUriPath")
                        return cleanedUriPath
                    }
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "URI解析失败: ${e.message}")
            }
            
            // 最后一次清理
            if (normalized.contains("/file:")) {
                normalized = normalized.replace("/file:", "")
                LogUtils.d(TAG, "最后清理 /file: : $normalized")
                
                // 如果清理后是以/开头的路径，直接返回
                if (normalized.startsWith("/") && (normalized.startsWith("/storage") || normalized.startsWith("/data"))) {
                    return normalized
                }
            }
            
            // 返回规范化后的路径
            LogUtils.d(TAG, "规范化后的路径: $normalized")
            return normalized
        } catch (e: Exception) {
            LogUtils.e(TAG, "规范化路径失败: ${e.message}")
            // On an unexpected failure, the caller gets the original input back untrimmed, not
            // null.
            return pathOrUri
        }
    }
    
    /**
     * 从URI获取文件路径 - 统一所有方法
     */
    fun getFilePathFromUri(context: Context, uri: Uri): String? {
        // The lookups run in a fixed order and the first non-null result wins. The finally log
        // still runs on an early return.
        return try {
            LogUtils.d(TAG, "=== 开始从URI获取文件路径 ===")
            LogUtils.d(TAG, "URI: $uri")
            LogUtils.d(TAG, "URI scheme: ${uri.scheme}")
            LogUtils.d(TAG, "URI authority: ${uri.authority}")
            LogUtils.d(TAG, "URI path: ${uri.path}")
            
            // 方法1: 如果是file协议，直接获取路径
            if (uri.scheme == "file") {
                // A file URI is only taken here if the file exists. Otherwise it still goes
                // through the lookups below.
                uri.path?.let { path ->
                    val file = File(path)
                    if (file.exists()) {
                        LogUtils.d(TAG, "方法1成功: 从file:// URI获取路径: $path")
                        return path
                    }
                }
            }
            
            // 方法2: 尝试通过MediaStore获取
            getPathFromMediaStore(context, uri)?.let {
                LogUtils.d(TAG, "方法2成功: 从MediaStore获取路径: $it")
                return it
            }
            
            // 方法3: 通过DocumentsContract获取
            getPathFromDocumentsContract(context, uri)?.let {
                LogUtils.d(TAG, "方法3成功: 从DocumentsContract获取路径: $it")
                return it
            }
            
            // 方法4: 尝试通过FileProvider URI构造真实路径
            getPathFromFileProvider(context, uri)?.let {
                LogUtils.d(TAG, "方法4成功: 从FileProvider获取路径: $it")
                return it
            }
            
            // 方法5: 尝试直接使用URI的path部分（可能已经是绝对路径）
            uri.path?.let { path ->
                if (path.startsWith("/") && File(path).exists() && !isInAppDataDir(context, path)) {
                    LogUtils.d(TAG, "方法5成功: 从URI path直接获取: $path")
                    return path
                }
            }
            
            LogUtils.w(TAG, "所有方法都失败，无法获取文件路径")
            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件路径异常: ${e.message}")
            null
        } finally {
            LogUtils.d(TAG, "=== 从URI获取文件路径结束 ===")
        }
    }
    
    /**
     * 通过MediaStore获取路径
     */
    @Suppress("DEPRECATION")
    private fun getPathFromMediaStore(context: Context, uri: Uri): String? {
        // Reads the DATA column of the first row and returns it only when it is non-empty and
        // names an existing file. If the provider has no such column, getColumnIndexOrThrow throws
        // and the result is null.
        return try {
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
            )
            
            // 不使用限定条件
            context.contentResolver.query(
                uri,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val path = cursor.getString(columnIndex)
                    
                    // 验证路径是否有效
                    if (!path.isNullOrEmpty() && File(path).exists()) {
                        return path
                    }
                }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "MediaStore获取路径失败: ${e.message}")
            null
        }
    }
    
    /**
     * 通过DocumentsContract获取路径
     */
    private fun getPathFromDocumentsContract(context: Context, uri: Uri): String? {
        return try {
            val documentId = DocumentsContract.getDocumentId(uri)
            
            // 尝试从documentId中提取真实路径
            if (documentId.startsWith("image:")) {
                // For "image:1234" the id "1234" is appended to the external images content URI,
                // and that URI is queried through getPathFromMediaStore.
                val id = documentId.split(":")[1]
                val contentUri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                return getPathFromMediaStore(context, contentUri)
            }
            
            // 尝试直接从documentId获取路径
            if (documentId.startsWith("raw:")) {
                // A "raw:" id is returned as is, without checking that the file exists, unless it
                // names a path in this app's own data dir.
                return documentId.split(":")[1].takeUnless { isInAppDataDir(context, it) }
            }
            // Other id kinds, such as storage-volume ids, are not resolved here.
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "DocumentsContract获取路径失败: ${e.message}")
            null
        }
    }
    
    /**
     * 尝试从FileProvider URI构造可能的真实路径
     */
    private fun getPathFromFileProvider(context: Context, uri: Uri): String? {
        return try {
            val segments = uri.pathSegments
            // A URI with no path segments yields null.
            if (segments.isNotEmpty()) {
                // 获取文件的相对路径部分
                val relativePath = segments.last()
                
                // 尝试在常见的目录中查找
                val possiblePaths = listOf(
                    "/${segments.joinToString("/")}", // 直接路径
                    "${context.getExternalFilesDir(null)?.absolutePath}/$relativePath",
                    "${context.filesDir.absolutePath}/$relativePath"
                )
                
                // The first candidate that exists wins, so the whole-path guess takes priority
                // over the app directories. A URI's segments may come from another app, so no
                // candidate in this app's own data dir is taken.
                for (path in possiblePaths) {
                    if (File(path).exists() && !isInAppDataDir(context, path)) {
                        return path
                    }
                }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "FileProvider获取路径失败: ${e.message}")
            null
        }
    }
    
    /**
     * 路径是否在应用自己的数据目录（files、databases、shared_prefs…）里
     */
    private fun isInAppDataDir(context: Context, path: String): Boolean {
        // filesDir's parent is the app's data root. canonicalFile resolves ".." and symlinks, so
        // "files/../shared_prefs/x" is still caught. File.startsWith compares whole path elements,
        // so a sibling dir whose name merely begins with the package name does not match.
        // canonicalFile can throw an IOException, which every caller catches.
        return File(path).canonicalFile.startsWith(context.filesDir.canonicalFile.parentFile!!)
    }

    /**
     * 复制文件到私有目录（备用方案）
     * 当无法直接获取路径时使用
     */
    fun copyImageToPrivateDir(context: Context, uri: Uri, subDir: String = "Photos"): String? {
        return try {
            LogUtils.d(TAG, "=== 开始复制图片到私有目录 ===")
            LogUtils.d(TAG, "URI: $uri")
            
            // 打开输入流
            val inputStream = context.contentResolver.openInputStream(uri)
            // A null stream means the resolver could not open the URI, and nothing is created.
            if (inputStream == null) {
                LogUtils.e(TAG, "无法打开输入流")
                return null
            }
            
            // 生成文件名
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The extension is always .jpg, whatever the content type.
            val extension = ".jpg"  // 默认使用jpg
            // A random part keeps two copies made in the same second apart.
            val fileName = "IMG_${timestamp}_${UUID.randomUUID()}${extension}"
            
            // 获取私有目录
            val privateDir = context.getExternalFilesDir(subDir)
            // getExternalFilesDir returns null when external storage is unavailable. The already
            // opened stream is closed before returning.
            if (privateDir == null) {
                LogUtils.e(TAG, "无法获取私有目录")
                inputStream.close()
                return null
            }
            
            // 确保目录存在
            if (!privateDir.exists()) {
                // The mkdirs result is only logged. If the dir is still missing, FileOutputStream
                // throws and the catch below returns null.
                val created = privateDir.mkdirs()
                LogUtils.d(TAG, "创建目录: $created, 路径: ${privateDir.absolutePath}")
            }
            
            // 创建目标文件
            val targetFile = File(privateDir, fileName)
            LogUtils.d(TAG, "目标文件路径: ${targetFile.absolutePath}")
            
            // 复制文件
            inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val bytesCopied = input.copyTo(output)
                    // copyTo returns the number of bytes copied. Both use blocks close their
                    // streams even if the copy throws.
                    LogUtils.d(TAG, "复制了 $bytesCopied 字节")
                }
            }
            
            // 验证文件
            if (targetFile.exists()) {
                LogUtils.d(TAG, "图片复制成功: ${targetFile.absolutePath}")
                LogUtils.d(TAG, "文件大小: ${targetFile.length()} bytes")
                targetFile.absolutePath
            } else {
                LogUtils.e(TAG, "文件复制后不存在")
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "复制图片失败: ${e.message}")
            e.printStackTrace()
            // Any I/O failure ends here with null.
            null
        } finally {
            LogUtils.d(TAG, "=== 复制图片到私有目录结束 ===")
        }
    }
    
    /**
     * 统一的图片路径获取入口
     * 优先尝试获取原始路径，失败时复制到私有目录
     */
    fun getUnifiedImagePath(context: Context, uri: Uri): String? {
        try {
            // 首先尝试获取文件路径
            val filePath = getFilePathFromUri(context, uri)
            // The existence check is repeated because a "raw:" document id is returned without
            // checking that the file exists.
            if (filePath != null && File(filePath).exists()) {
                LogUtils.d(TAG, "成功获取文件路径: $filePath")
                return filePath
            }
            
            // 如果无法获取路径，复制到私有目录
            LogUtils.d(TAG, "无法直接获取路径，尝试复制到私有目录")
            // Copies into the default "Photos" subdir of the external files dir. Each fallback
            // call creates a new file.
            val copiedPath = copyImageToPrivateDir(context, uri)
            if (copiedPath != null) {
                LogUtils.d(TAG, "复制成功，返回路径: $copiedPath")
                return copiedPath
            }
            
            LogUtils.e(TAG, "所有方法都失败，无法获取图片路径")
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取统一图片路径失败: ${e.message}")
        }
        
        // Null only when both the lookup and the copy fail, or when one of them throws.
        return null
    }
}
