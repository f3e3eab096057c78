/*
 * Saves a video, read from an already opened URLConnection, to device storage. It picks a chain of
 * fallback attempts from the system type that SystemDetectionUtils reports. saveVideo is the only
 * public entry and hands off to one per-system method. That method tries MediaStore inserts and
 * public directories, and for ColorOS also OPPOCompatibilityUtils, vendor-style folders and the
 * app's cache and files directories, stopping at the first attempt that returns true. Every byte
 * copy goes through saveVideoToUri or saveVideoToFile, each of which calls getInputStream on the
 * same connection that was passed in, and every level turns its exceptions into false so control
 * moves to the next attempt.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import java.net.URLConnection

/**
 * 鸿蒙系统专用视频保存工具类
 * 按系统类型选择不同的保存策略，并依次尝试多种方式保存视频
 */
object HarmonyOSVideoSaver {
    
    /**
     * Log tag for every message in this object; strategy-specific messages add their strategy
     * label inside the message text, not in the tag.
     */
    private const val TAG = "HarmonyOSVideoSaver"
    
    /**
     * 保存视频到鸿蒙系统
     * @param context 上下文
     * @param videoUrl 视频URL
     * @param fileName 文件名
     * @param connection URL连接
     * @return 是否保存成功
     */
    fun saveVideo(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // The result is whatever the chosen per-system method returns, and exceptions from
        // detection or logging are caught below and become false. videoUrl is only logged here and
        // in the per-system methods, except that ColorOS also passes it to OPPOCompatibilityUtils;
        // the video bytes always come from connection.
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            // 检测系统类型
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            
            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")
            
            // 根据系统类型选择保存策略
            return when (systemType) {
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    saveVideoForHarmony2(context, videoUrl, fileName, connection)
                }
                SystemDetectionUtils.SystemType.HARMONY_OS -> {
                    saveVideoForHarmony(context, videoUrl, fileName, connection)
                }
                SystemDetectionUtils.SystemType.COLOROS -> {
                    LogUtils.d(TAG, "检测到ColorOS系统，使用OPPO兼容性保存策略")
                    saveVideoForColorOS(context, videoUrl, fileName, connection)
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    LogUtils.d(TAG, "检测到MIUI系统，使用小米兼容性保存策略")
                    saveVideoForMIUI(context, videoUrl, fileName, connection)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    LogUtils.d(TAG, "检测到EMUI系统，使用华为兼容性保存策略")
                    saveVideoForEMUI(context, videoUrl, fileName, connection)
                }
                else -> {
                    LogUtils.w(TAG, "其他系统，使用标准保存方法")
                    saveVideoStandard(context, videoUrl, fileName, connection)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统视频保存失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 鸿蒙2.0专用视频保存方法
     */
    private fun saveVideoForHarmony2(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // Order is MediaStore in Movies, DCIM and Pictures, then the four file-system directories
        // of saveVideoToExternalStorage, so up to seven locations are tried and the first true
        // ends the chain.
        try {
            LogUtils.d(TAG, "鸿蒙2.0: 开始保存视频")
            LogUtils.d(TAG, "鸿蒙2.0: 视频URL: $videoUrl")
            
            // 鸿蒙2.0专用保存策略
            
            // 策略1: 使用 Environment.DIRECTORY_MOVIES
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "鸿蒙2.0 Movies")) {
                return true
            }
            
            // 策略2: 使用 Environment.DIRECTORY_DCIM
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_DCIM, "鸿蒙2.0 DCIM")) {
                return true
            }
            
            // 策略3: 使用 Environment.DIRECTORY_PICTURES
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_PICTURES, "鸿蒙2.0 Pictures")) {
                return true
            }
            
            // 策略4: 外部存储保存
            if (saveVideoToExternalStorage(context, fileName, connection, "鸿蒙2.0 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "鸿蒙2.0: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0视频保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 鸿蒙专用视频保存方法
     */
    private fun saveVideoForHarmony(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // Two steps: a MediaStore insert in Movies, then saveVideoToExternalStorage. The MIUI and
        // EMUI methods below follow the same chain and differ only in their log labels.
        try {
            LogUtils.d(TAG, "鸿蒙系统: 开始保存视频")
            LogUtils.d(TAG, "鸿蒙系统: 视频URL: $videoUrl")
            
            // 鸿蒙专用保存策略
            
            // 策略1: 使用 MediaStore
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "鸿蒙 Movies")) {
                return true
            }
            
            // 策略2: 外部存储保存
            if (saveVideoToExternalStorage(context, fileName, connection, "鸿蒙 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "鸿蒙系统: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统视频保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * ColorOS专用视频保存方法（使用OPPO兼容性工具）
     */
    private fun saveVideoForColorOS(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // This is the longest chain, with eight attempts in the order numbered below. The last two
        // write into the app's own cache and files directories, so a true result can mean the
        // video exists only in app-private storage and not in any shared folder.
        try {
            LogUtils.d(TAG, "ColorOS: 开始保存视频")
            LogUtils.d(TAG, "ColorOS: 尝试使用OPPO兼容性工具")
            
            // ColorOS专用保存策略（使用OPPO兼容性工具）
            
            // 策略1: OPPO兼容性工具保存
            if (OPPOCompatibilityUtils.saveVideoOPPOCompatible(context, videoUrl, fileName, connection)) {
                LogUtils.d(TAG, "ColorOS: OPPO兼容性保存成功")
                return true
            }
            
            LogUtils.d(TAG, "ColorOS: OPPO兼容性工具失败，尝试传统方法")
            
            // 策略2: 使用 MediaStore
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "ColorOS Movies")) {
                return true
            }
            
            // 策略3: 使用 DCIM
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_DCIM, "ColorOS DCIM")) {
                return true
            }
            
            // 策略4: 使用 Pictures
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_PICTURES, "ColorOS Pictures")) {
                return true
            }
            
            // 策略5: 外部存储保存
            if (saveVideoToExternalStorage(context, fileName, connection, "ColorOS 外部存储")) {
                return true
            }
            
            // 策略6: OPPO专用目录保存
            if (saveVideoToOPPODirectory(context, fileName, connection)) {
                return true
            }
            
            // 策略7: FileProvider
            if (saveVideoViaFileProvider(context, fileName, connection)) {
                return true
            }
            
            // 策略8: 私有目录
            if (saveVideoToPrivateDirectory(context, fileName, connection)) {
                return true
            }
            
            LogUtils.e(TAG, "ColorOS: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS视频保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 保存到OPPO专用目录
     */
    private fun saveVideoToOPPODirectory(
        context: Context,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        try {
            LogUtils.d(TAG, "ColorOS: 尝试保存到OPPO专用目录")
            
            // All six paths hang off the external storage root and are tried in list order. The
            // first directory that is writable and whose copy succeeds wins.
            val oppoDirs = listOf(
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera"),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Video"),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "Movies"),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "Pictures"),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "OPPO/DCIM/Camera"),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "OPPO/DCIM/Video")
            )
            
            for (dir in oppoDirs) {
                // 创建目录
                if (!dir.exists()) {
                    // The mkdirs result is only logged. canWrite below decides whether the
                    // directory is used, so a failed creation shows up as an unwritable directory
                    // and the loop moves on.
                    val created = dir.mkdirs()
                    LogUtils.d(TAG, "ColorOS: 创建OPPO目录 ${dir.absolutePath}: $created")
                }
                
                if (dir.canWrite()) {
                    val videoFile = java.io.File(dir, fileName)
                    LogUtils.d(TAG, "ColorOS: 尝试保存到 ${videoFile.absolutePath}")
                    
                    // A failed copy into a writable directory does not end the method; the loop
                    // continues with the next path. If the copy threw, saveVideoToFile has already
                    // deleted the partial file.
                    if (saveVideoToFile(videoFile, connection, "ColorOS OPPO目录")) {
                        // 通知媒体扫描器
                        try {
                            // The scan broadcast carries the file URI of the new video so the
                            // media scanner can index it. If sending fails, that is only logged
                            // and true is still returned, because the file is already on disk.
                            val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            intent.data = android.net.Uri.fromFile(videoFile)
                            context.sendBroadcast(intent)
                            LogUtils.d(TAG, "ColorOS: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "ColorOS: 通知媒体扫描器失败: ${e.message}")
                        }
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "ColorOS: OPPO目录不可写: ${dir.absolutePath}")
                }
            }
            
            // Reached only when every directory was unwritable or every copy into a writable one
            // failed.
            LogUtils.e(TAG, "ColorOS: 所有OPPO目录都不可用")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS: OPPO目录保存失败: ${e.message}")
            return false
        }
    }
    
    /**
     * MIUI专用视频保存方法
     */
    private fun saveVideoForMIUI(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // Same two-step chain as the HarmonyOS method: MediaStore in Movies, then the external
        // storage directories.
        try {
            LogUtils.d(TAG, "MIUI: 开始保存视频")
            LogUtils.d(TAG, "MIUI: 视频URL: $videoUrl")
            
            // MIUI专用保存策略
            
            // 策略1: 使用 MediaStore
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "MIUI Movies")) {
                return true
            }
            
            // 策略2: 外部存储保存
            if (saveVideoToExternalStorage(context, fileName, connection, "MIUI 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "MIUI: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "MIUI视频保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * EMUI专用视频保存方法
     */
    private fun saveVideoForEMUI(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // Same two-step chain as the HarmonyOS and MIUI methods; only the log labels differ.
        try {
            LogUtils.d(TAG, "EMUI: 开始保存视频")
            LogUtils.d(TAG, "EMUI: 视频URL: $videoUrl")
            
            // EMUI专用保存策略
            
            // 策略1: 使用 MediaStore
            if (saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "EMUI Movies")) {
                return true
            }
            
            // 策略2: 外部存储保存
            if (saveVideoToExternalStorage(context, fileName, connection, "EMUI 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "EMUI: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "EMUI视频保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 标准Android视频保存方法
     */
    private fun saveVideoStandard(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // A single MediaStore attempt in Movies, and its result is returned as is. There is no
        // file-system fallback on this path.
        return try {
            LogUtils.d(TAG, "标准Android: 开始保存视频")
            LogUtils.d(TAG, "标准Android: 视频URL: $videoUrl")
            
            // 标准Android保存策略
            saveVideoViaMediaStore(context, fileName, connection, android.os.Environment.DIRECTORY_MOVIES, "标准Android Movies")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准Android视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 通过MediaStore API保存视频
     */
    private fun saveVideoViaMediaStore(
        context: Context,
        fileName: String,
        connection: URLConnection,
        directory: String,
        strategy: String
    ): Boolean {
        try {
            LogUtils.d(TAG, "尝试策略: $strategy")
            
            // DISPLAY_NAME takes fileName unchanged, and MIME_TYPE is always video/mp4 whatever
            // the extension. Below Android 10 no RELATIVE_PATH is put, so there the directory
            // argument is not used and differs from call to call only in the strategy label.
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // The directory comes from Environment.DIRECTORY_* constants, so the item lands
                // directly under that shared top-level folder. The column exists from Android 10.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, directory)
                }
            }
            
            // Each call inserts a new MediaStore row. If the copy into it fails, the row is
            // removed here before the caller moves on to the next directory.
            val uri = context.contentResolver.insert(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                values
            )
            
            // A null URI from insert leads to false, the same as an exception, and the caller then
            // tries its next strategy.
            if (uri != null) {
                if (saveVideoToUri(context, uri, connection, strategy)) return true
                context.contentResolver.delete(uri, null, null)
            } else {
                LogUtils.w(TAG, "$strategy: 无法创建MediaStore URI")
            }
        } catch (e: Exception) {
            // Exceptions reach this handler only from insert or delete, because saveVideoToUri
            // catches its own and returns false.
            LogUtils.e(TAG, "$strategy: MediaStore保存失败: ${e.message}")
        }
        return false
    }
    
    /**
     * 保存视频到外部存储
     */
    private fun saveVideoToExternalStorage(
        context: Context,
        fileName: String,
        connection: URLConnection,
        strategy: String
    ): Boolean {
        try {
            LogUtils.d(TAG, "尝试策略: $strategy")
            
            // Tried in this order: the shared Movies, DCIM and Pictures directories, then a folder
            // named HyShow at the external storage root.
            val dirs = listOf(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                java.io.File(android.os.Environment.getExternalStorageDirectory(), "HyShow")
            )
            
            for (dir in dirs) {
                // 创建目录
                if (!dir.exists()) {
                    // As in the OPPO method, mkdirs is only logged, and an uncreatable directory
                    // fails the canWrite check and is skipped with a warning.
                    val created = dir.mkdirs()
                    LogUtils.d(TAG, "$strategy: 创建目录 ${dir.absolutePath}: $created")
                }
                
                if (dir.canWrite()) {
                    val videoFile = java.io.File(dir, fileName)
                    LogUtils.d(TAG, "$strategy: 尝试保存到 ${videoFile.absolutePath}")
                    
                    // Success here returns at once, so later directories in the list are never
                    // touched. A failed copy falls through to the next directory.
                    if (saveVideoToFile(videoFile, connection, strategy)) {
                        // 通知媒体扫描器
                        try {
                            val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            intent.data = android.net.Uri.fromFile(videoFile)
                            context.sendBroadcast(intent)
                            LogUtils.d(TAG, "$strategy: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "$strategy: 通知媒体扫描器失败: ${e.message}")
                        }
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "$strategy: 目录不可写: ${dir.absolutePath}")
                }
            }
            // Logged only after the loop has run out of directories without any success.
            LogUtils.e(TAG, "$strategy: 所有目录都不可用")
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 外部存储保存失败: ${e.message}")
        }
        return false
    }
    
    /**
     * 保存视频到URI
     */
    private fun saveVideoToUri(
        context: Context,
        uri: android.net.Uri,
        connection: URLConnection,
        strategy: String
    ): Boolean {
        // Copies the connection's stream into the content URI in 8192-byte chunks, and use closes
        // both streams even when a read or write throws. No size check follows the copy, so an
        // input stream that ends at once still yields true, unlike saveVideoToFile.
        return try {
            LogUtils.d(TAG, "保存到URI: $strategy")
            // When openOutputStream returns null, nothing is written and false is returned.
            (context.contentResolver.openOutputStream(uri) ?: return false).use { output ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每1MB记录一次进度
                        if (totalBytes % (1024 * 1024) == 0L) {
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                    
                    // Integer division: 1572864 bytes (1.5 MiB) logs as 1MB, and anything under
                    // 1048576 bytes logs as 0MB.
                    LogUtils.d(TAG, "$strategy: 视频下载完成，总大小: ${totalBytes / (1024 * 1024)}MB")
                }
            }
            LogUtils.d(TAG, "$strategy: 视频保存成功")
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 保存到URI失败: ${e.message}")
            false
        }
    }
    
    /**
     * 保存视频到文件
     */
    private fun saveVideoToFile(
        videoFile: java.io.File,
        connection: URLConnection,
        strategy: String
    ): Boolean {
        // FileOutputStream creates videoFile or truncates an existing file of that name, so a
        // previous file with the same name is overwritten. Success needs the file to exist with
        // nonzero length after both streams have closed. An exception deletes the file, while a
        // zero-length result returns false without deleting it.
        return try {
            LogUtils.d(TAG, "保存到文件: ${videoFile.absolutePath}")
            java.io.FileOutputStream(videoFile).use { output ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    // Same chunked copy and 1 MiB progress logging as saveVideoToUri, with the
                    // same integer-division rounding in the total.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每1MB记录一次进度
                        if (totalBytes % (1024 * 1024) == 0L) {
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                    
                    LogUtils.d(TAG, "$strategy: 视频下载完成，总大小: ${totalBytes / (1024 * 1024)}MB")
                }
            }
            
            // 验证文件保存结果
            if (videoFile.exists() && videoFile.length() > 0) {
                LogUtils.d(TAG, "$strategy: 视频文件保存成功，大小: ${videoFile.length()} bytes")
                true
            } else {
                LogUtils.e(TAG, "$strategy: 视频文件保存失败，文件不存在或大小为0")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 保存到文件失败: ${e.message}")
            // Removes whatever part was written before the exception, so a truncated file is not
            // left under the target name.
            videoFile.delete()
            false
        }
    }
    
    /**
     * 从文件获取FileProvider URI
     */
    private fun getFileProviderUri(context: Context, file: java.io.File): android.net.Uri? {
        // The authority is the package name plus ".fileprovider". getUriForFile throws when the
        // file is not under a path that provider is set up to serve, and that or any other
        // exception gives null.
        return try {
            androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取FileProvider URI失败: ${e.message}")
            null
        }
    }
    
    /**
     * 使用FileProvider保存视频
     */
    private fun saveVideoViaFileProvider(
        context: Context,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // Writes into a videos folder under the cache directory, then counts as success only if a
        // FileProvider URI can be built for that file. The URI is only checked for null and is
        // never returned. If it is null, false is returned and the written file stays in the
        // cache.
        try {
            LogUtils.d(TAG, "尝试使用FileProvider保存视频")
            
            val videoDir = java.io.File(context.cacheDir, "videos")
            // The mkdirs result is ignored; if the folder cannot be created, FileOutputStream
            // throws inside saveVideoToFile, which returns false.
            if (!videoDir.exists()) videoDir.mkdirs()
            
            val videoFile = java.io.File(videoDir, fileName)
            
            if (saveVideoToFile(videoFile, connection, "FileProvider")) {
                val fileUri = getFileProviderUri(context, videoFile)
                if (fileUri != null) {
                    LogUtils.d(TAG, "FileProvider: 视频保存成功")
                    return true
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "FileProvider保存失败: ${e.message}")
        }
        return false
    }
    
    /**
     * 保存视频到私有目录
     */
    private fun saveVideoToPrivateDirectory(
        context: Context,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        try {
            LogUtils.d(TAG, "尝试保存到应用私有目录")
            
            // Last step in the ColorOS chain. The file goes under files/videos with no MediaStore
            // row and no scan broadcast, so it is not added to the media index and stays in
            // app-private storage.
            val videoDir = java.io.File(context.filesDir, "videos")
            if (!videoDir.exists()) videoDir.mkdirs()
            
            val videoFile = java.io.File(videoDir, fileName)
            
            // The same fileName is reused in every directory, so this overwrites any earlier file
            // of that name in files/videos.
            if (saveVideoToFile(videoFile, connection, "私有目录")) {
                LogUtils.d(TAG, "私有目录: 视频保存成功")
                return true
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "私有目录保存失败: ${e.message}")
        }
        return false
    }
}
