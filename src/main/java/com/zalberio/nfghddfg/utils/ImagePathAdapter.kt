package com.zalberio.nfghddfg.utils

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
 * 图片路径适配器 - 统一处理从URI获取文件路径的问题
 */
object ImagePathAdapter {
    private const val TAG = "ImagePathAdapter"

    /**
     * 规范化图片路径 - 统一处理各种URI格式
     *
     * @param pathOrUri 原始路径或URI
     * @return 规范化后的文件路径
     */
    fun normalizeImagePath(pathOrUri: String?): String? {
        // Whitespace-only input passes this check, is trimmed to an empty string and comes back as
        // an empty string, not null.
        if (pathOrUri.isNullOrEmpty()) return null

        // Any exception that escapes the steps below returns the original, untrimmed input rather
        // than null.
        return try {
            LogUtils.d(TAG, "规范化路径输入: $pathOrUri")

            // 1. 清理基本字符
            var cleanPath = pathOrUri.trim()

            // 2. URL解码处理
            try {
                // A path naming an existing file is kept as it is, so a literal '%' survives.
                val decoded = if (File(cleanPath).exists()) cleanPath else URLDecoder.decode(cleanPath.replace("+", "%2B"), "UTF-8")
                // The "+" to "%2B" swap makes a plus sign survive decoding instead of becoming a
                // space, so "/x/a+b%20c.jpg" decodes to "/x/a+b c.jpg". The comparison is against
                // the untrimmed input, so trimming alone also logs.
                if (decoded != pathOrUri) {
                    LogUtils.d(TAG, "URL解码后: $decoded")
                }
                // A malformed escape such as "%zz" makes URLDecoder throw, and the catch below
                // keeps the trimmed value.
                cleanPath = decoded
            } catch (e: Exception) {
                LogUtils.w(TAG, "URL解码失败，使用原始值: ${e.message}")
            }

            // 3. 处理特殊路径格式
            // 移除错误的前缀
            if (cleanPath.startsWith("/file:")) {
                // For example "/file:/storage/a.jpg" becomes "/storage/a.jpg".
                cleanPath = cleanPath.removePrefix("/file:")
                LogUtils.d(TAG, "移除错误的 /file: 前缀: $cleanPath")
            }

            if (cleanPath.contains("file:///file:")) {
                cleanPath = cleanPath.replace("file:///file:", "")
                LogUtils.d(TAG, "处理嵌套 file:///file: 格式: $cleanPath")
            }

            // The encoded "%3A" form can only remain when decoding failed or was skipped because
            // the string named an existing file.
            if (cleanPath.contains("file:///file%3A")) {
                cleanPath = cleanPath.replace("file:///file%3A", "")
                LogUtils.d(TAG, "处理嵌套 file:///file%3A 格式: $cleanPath")
            }

            // 移除路径中间的 /file:
            if (cleanPath.contains("/file:")) {
                // Every occurrence is removed wherever it sits, so "/storage/x/file:/a.jpg"
                // becomes "/storage/x/a.jpg".
                cleanPath = cleanPath.replace("/file:", "")
                LogUtils.d(TAG, "移除路径中间的 /file: : $cleanPath")
            }

            // 4. file:// URI解析
            if (cleanPath.startsWith("file://")) {
                try {
                    val uri = android.net.Uri.parse(cleanPath)
                    val path = uri.path
                    if (path != null) {
                        val extractedPath = if (path.contains("/file:")) {
                            path.replace("/file:", "")
                        } else {
                            path
                        }
                        LogUtils.d(TAG, "从file:// URI提取路径: $extractedPath")
                        return extractedPath
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "解析file:// URI失败: ${e.message}")
                }
            }

            // 5. 处理直接路径格式
            if (cleanPath.startsWith("/")) {
                // 清理可能存在的 /file: 前缀
                if (cleanPath.contains("/file:")) {
                    cleanPath = cleanPath.replace("/file:", "")
                    LogUtils.d(TAG, "清理绝对路径中的 /file: : $cleanPath")
                }

                // 验证路径是否存在或是否有效
                if (File(cleanPath).exists() || cleanPath.startsWith("/storage") || cleanPath.startsWith("/data")) {
                    LogUtils.d(TAG, "直接路径格式: $cleanPath")
                    return cleanPath
                }
            }

            // 6. 尝试解析为URI并获取路径
            try {
                val uri = android.net.Uri.parse(cleanPath)
                if (uri.scheme == "file") {
                    val path = uri.path
                    if (path != null) {
                        val extractedPath = if (path.contains("/file:")) {
                            path.replace("/file:", "")
                        } else {
                            path
                        }
                        LogUtils.d(TAG, "URI解析为file路径: $extractedPath")
                        return extractedPath
                    }
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "URI解析失败: ${e.message}")
            }

            // 7. 最终清理
            if (cleanPath.contains("/file:")) {
                cleanPath = cleanPath.replace("/file:", "")
                LogUtils.d(TAG, "最后清理 /file: : $cleanPath")

                // 重新验证清理后的路径
                if (cleanPath.startsWith("/") && (cleanPath.startsWith("/storage") || cleanPath.startsWith("/data"))) {
                    return cleanPath
                }
            }

            LogUtils.d(TAG, "规范化后的路径: $cleanPath")
            cleanPath

        } catch (e: Exception) {
            LogUtils.e(TAG, "规范化路径失败: ${e.message}")
            pathOrUri
        }
    }

    /**
     * 从URI获取文件路径 - 统一接口
     *
     * @param context 上下文
     * @param uri 图片URI
     * @return 文件路径，失败返回null
     */
    fun getFilePathFromUri(context: Context, uri: Uri): String? {
        // Each helper catches its own exceptions and returns null, so a failure in one method
        // still lets the later methods run.
        return try {
            LogUtils.d(TAG, "=== 开始从URI获取文件路径 ===")
            LogUtils.d(TAG, "URI: $uri")
            LogUtils.d(TAG, "URI scheme: ${uri.scheme}")
            LogUtils.d(TAG, "URI authority: ${uri.authority}")
            LogUtils.d(TAG, "URI path: ${uri.path}")

            // 方法1: 如果是file://协议，直接返回路径
            if (uri.scheme == "file") {
                val path = uri.path
                // A file URI whose file is missing does not end the search; it falls through to
                // the other methods.
                if (!path.isNullOrEmpty() && File(path).exists()) {
                    LogUtils.d(TAG, "方法1成功: 从file:// URI获取路径: $path")
                    return path
                }
            }

            // 方法2: 尝试从MediaStore获取
            val filePath = getPathFromMediaStore(context, uri)
            if (filePath != null) {
                LogUtils.d(TAG, "方法2成功: 从MediaStore获取路径: $filePath")
                return filePath
            }

            // 方法3: 尝试从DocumentsContract获取
            val dataPath = getPathFromDocumentsContract(context, uri)
            if (dataPath != null) {
                LogUtils.d(TAG, "方法3成功: 从DocumentsContract获取路径: $dataPath")
                return dataPath
            }

            // 方法4: 尝试使用FileProvider路径
            val fileProviderPath = getPathFromFileProvider(context, uri)
            if (fileProviderPath != null) {
                LogUtils.d(TAG, "方法4成功: 从FileProvider获取路径: $fileProviderPath")
                return fileProviderPath
            }

            // 方法5: 如果URI的path直接是文件路径
            val pathStr = uri.path
            // Method 5 requires an absolute path that exists and does not resolve inside the app's
            // data directory.
            if (pathStr != null && pathStr.startsWith("/") && File(pathStr).exists() && !isInAppDataDir(context, pathStr)) {
                LogUtils.d(TAG, "方法5成功: 从URI path直接获取: $pathStr")
                return pathStr
            }

            LogUtils.w(TAG, "所有方法都失败，无法获取文件路径")
            null

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件路径异常: ${e.message}")
            null
        } finally {
            // The finally block writes the closing log on every exit, including the early returns.
            LogUtils.d(TAG, "=== 从URI获取文件路径结束 ===")
        }
    }

    /**
     * 从MediaStore获取文件路径
     */
    private fun getPathFromMediaStore(context: Context, uri: Uri): String? {
        return try {
            val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID)
            // The query returns null for providers that give no cursor, and ?.use turns that into
            // null. Only the first row is read.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A provider without a DATA column makes getColumnIndexOrThrow throw; the
                    // catch below turns that into null.
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val path = cursor.getString(columnIndex)
                    if (!path.isNullOrEmpty() && File(path).exists()) {
                        // This is a non-local return from getPathFromMediaStore; use still closes
                        // the cursor. The path counts only if the file exists.
                        return path
                    }
                }
                null
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "MediaStore获取路径失败: ${e.message}")
            null
        }
    }

    /**
     * 从DocumentsContract获取文件路径
     */
    private fun getPathFromDocumentsContract(context: Context, uri: Uri): String? {
        return try {
            // getDocumentId throws IllegalArgumentException for URIs that are not document URIs,
            // and that lands in the catch as null.
            val documentId = DocumentsContract.getDocumentId(uri)
            if (documentId.startsWith("image:")) {
                // For example "image:1234" gives id "1234". That id is appended to the external
                // images URI and looked up through getPathFromMediaStore, which also requires the
                // file to exist.
                val id = documentId.split(":")[1]
                val contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                return getPathFromMediaStore(context, contentUri)
            } else if (documentId.startsWith("raw:")) {
                // 直接文件路径
                return documentId.split(":")[1].takeUnless { isInAppDataDir(context, it) }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "DocumentsContract获取路径失败: ${e.message}")
            null
        }
    }

    /**
     * 从FileProvider获取文件路径
     */
    private fun getPathFromFileProvider(context: Context, uri: Uri): String? {
        return try {
            // FileProvider URI格式: content://authority/path
            val pathSegments = uri.pathSegments
            // pathSegments are already percent-decoded, so an encoded "%2F" shows up as a slash
            // inside one segment, and the whole URI is then refused.
            if (pathSegments.isNotEmpty() && pathSegments.all { isPlainPathSegment(it) }) {
                // 尝试从路径段构建文件路径
                val fileName = pathSegments.last()

                // 检查应用私有目录
                val possiblePaths = listOf(
                    "/${pathSegments.joinToString("/")}",  // 直接使用路径
                    context.getExternalFilesDir(null)?.absolutePath + "/" + fileName,
                    context.filesDir.absolutePath + "/" + fileName
                )

                for (path in possiblePaths) {
                    // Candidates are tried in list order. The first one that exists and is outside
                    // the app data directory wins.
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
     * 路径段只能是单个文件或目录名
     */
    private fun isPlainPathSegment(segment: String): Boolean {
        // Empty, ".", ".." and separator-bearing segments are refused, so the joined candidate
        // path never contains relative steps.
        return segment.isNotEmpty() &&
            segment != "." &&
            segment != ".." &&
            !segment.contains('/') &&
            !segment.contains(File.separatorChar)
    }

    /**
     * 路径是否在应用自己的数据目录（files、databases、shared_prefs…）里
     */
    private fun isInAppDataDir(context: Context, path: String): Boolean {
        // File.startsWith compares whole path components, so "/data/user/0/pkgX" does not count as
        // under "/data/user/0/pkg". canonicalFile resolves symlinks and "..". The IOException it
        // may throw, or the !! failure, is caught by the callers.
        return File(path).canonicalFile.startsWith(context.filesDir.canonicalFile.parentFile!!)
    }

    /**
     * 复制URI图片到应用私有目录 - 作为备用方案
     *
     * @param context 上下文
     * @param uri 图片URI
     * @param subDir 子目录
     * @return 复制后的文件路径，失败返回null
     */
    fun copyImageToPrivateDir(context: Context, uri: Uri, subDir: String = "Photos"): String? {
        return try {
            LogUtils.d(TAG, "=== 开始复制图片到私有目录 ===")
            LogUtils.d(TAG, "URI: $uri")

            // The stream is opened before the target directory is checked, so every early exit
            // after this point must close it, as the null-directory branch does.
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法打开输入流")
                return null
            }

            // 生成文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The name is "IMG_", then the second-resolution timestamp, then "_", a random UUID
            // and ".jpg". The UUID keeps two copies made in the same second apart, and the
            // extension is always .jpg whatever the content.
            val fileName = "IMG_${timeStamp}_${UUID.randomUUID()}.jpg"

            // 获取私有目录
            val privateDir = context.getExternalFilesDir(subDir)
            if (privateDir == null) {
                LogUtils.e(TAG, "无法获取私有目录")
                inputStream.close()
                return null
            }

            if (!privateDir.exists()) {
                // The mkdirs result is only logged. If the directory still can't be written,
                // FileOutputStream throws and the catch returns null.
                val created = privateDir.mkdirs()
                LogUtils.d(TAG, "创建目录: $created, 路径: ${privateDir.absolutePath}")
            }

            val outputFile = File(privateDir, fileName)
            LogUtils.d(TAG, "目标文件路径: ${outputFile.absolutePath}")

            // 复制文件
            inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    val bytesCopied = input.copyTo(output)
                    LogUtils.d(TAG, "复制了 $bytesCopied 字节")
                }
            }

            // An empty source still produces an existing zero-byte file, and its path is returned.
            if (outputFile.exists()) {
                LogUtils.d(TAG, "图片复制成功: ${outputFile.absolutePath}")
                LogUtils.d(TAG, "文件大小: ${outputFile.length()} bytes")
                outputFile.absolutePath
            } else {
                LogUtils.e(TAG, "文件复制后不存在")
                null
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "复制图片失败: ${e.message}")
            e.printStackTrace()
            null
        } finally {
            LogUtils.d(TAG, "=== 复制图片到私有目录结束 ===")
        }
    }

    /**
     * 获取统一化的图片路径
     *
     * @param context 上下文
     * @param uri 图片URI
     * @return 统一格式的图片路径，失败返回null
     */
    fun getUnifiedImagePath(context: Context, uri: Uri): String? {
        return try {
            // 首先尝试直接获取文件路径
            val filePath = getFilePathFromUri(context, uri)
            // The existence check is repeated because the "raw:" document branch returns a path
            // without verifying it.
            if (filePath != null && File(filePath).exists()) {
                LogUtils.d(TAG, "成功获取文件路径: $filePath")
                return filePath
            }

            // 如果直接获取失败，复制到私有目录
            LogUtils.d(TAG, "无法直接获取路径，尝试复制到私有目录")
            // The copy goes to the default "Photos" subdirectory, so the returned path then points
            // into app-specific external storage instead of the source location.
            val copiedPath = copyImageToPrivateDir(context, uri)
            if (copiedPath != null) {
                LogUtils.d(TAG, "复制成功，返回路径: $copiedPath")
                return copiedPath
            }

            LogUtils.e(TAG, "所有方法都失败，无法获取图片路径")
            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取统一图片路径失败: ${e.message}")
            null
        }
    }
}
