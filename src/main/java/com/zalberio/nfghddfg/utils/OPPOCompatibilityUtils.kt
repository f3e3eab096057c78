/*
 * Downloads videos from a URL and writes bitmaps as JPEG into shared storage, trying a chain of
 * strategies in a fixed order until one reports success; it also builds text reports that probe
 * the device, permissions, folders and network. Video saves try a MediaStore insert first, then
 * direct writes into the folders that checkOPPODirectoryAccess finds writable, then the cache and
 * basic-folder attempts, each with a fresh URLConnection from createNewConnection. Image saves
 * branch on SystemDetectionUtils.isMIUI() before running their own chain. After a successful write
 * into a shared folder, the code sends a media-scanner notice, and some paths also add a
 * MediaStore row. The object holds no mutable state. However, checkOPPODirectoryAccess, the save
 * test and both diagnostics create any missing listed folder, so even a report call can change
 * storage.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLConnection

/**
 * OPPO设备兼容性工具类
 * 专门处理OPPO ColorOS系统的视频保存问题
 */
object OPPOCompatibilityUtils {
    
    private const val TAG = "OPPOCompatibilityUtils"
    
    /**
     * OPPO设备目录访问权限信息
     */
    data class DirectoryAccessInfo(
        val path: String,
        val exists: Boolean,
        val canWrite: Boolean,
        val canCreate: Boolean
    )
    
    /**
     * 检测是否为OPPO设备
     */
    fun isOPPODevice(): Boolean {
        /**
         * Each Build field is lowercased, with null read as an empty string. A match on "oppo" or
         * "oneplus" anywhere in brand, model or manufacturer is enough; for example, a brand of
         * OnePlus gives true. Any exception is logged and reported as false rather than thrown.
         */
        return try {
            val brand = Build.BRAND?.lowercase() ?: ""
            val model = Build.MODEL?.lowercase() ?: ""
            val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
            
            brand.contains("oppo") || 
            brand.contains("oneplus") ||
            model.contains("oppo") || 
            model.contains("oneplus") ||
            manufacturer.contains("oppo") ||
            manufacturer.contains("oneplus")
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO设备检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 获取ColorOS版本
     */
    fun getColorOSVersion(): String? {
        return try {
            // Runs getprop in a child process and returns only the first line of its output.
            // readLine returns null when the process prints nothing, so callers get null both for
            // that case and for a failed exec. The reader is closed before the process is
            // destroyed.
            val process = Runtime.getRuntime().exec("getprop ro.build.version.opporom")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val version = reader.readLine()
            reader.close()
            process.destroy()
            version
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取ColorOS版本失败: ${e.message}")
            null
        }
    }
    
    /**
     * 获取OPPO设备上的视频存储路径列表
     */
    fun getOPPOVideoDirectories(): List<File> {
        // The order of this list is the order in which checkOPPODirectoryAccess reports folders
        // and the video and image savers try them, so the standard public folders come first.
        // getExternalStoragePublicDirectory resolves under the same storage root as the later File
        // entries, so the DCIM, Movies and Pictures paths each appear twice and are checked twice.
        return listOf(
            // 标准视频目录
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            
            // OPPO特定目录
            File(Environment.getExternalStorageDirectory(), "DCIM/Camera"),
            File(Environment.getExternalStorageDirectory(), "DCIM/Video"),
            File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Camera"),
            File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Video"),
            File(Environment.getExternalStorageDirectory(), "OPPO/Movies"),
            File(Environment.getExternalStorageDirectory(), "OPPO/Pictures"),
            
            // 应用目录
            File(Environment.getExternalStorageDirectory(), "HyShow/Videos"),
            File(Environment.getExternalStorageDirectory(), "HyShow/Downloads"),
            
            // 系统目录
            File(Environment.getExternalStorageDirectory(), "DCIM"),
            File(Environment.getExternalStorageDirectory(), "Movies"),
            File(Environment.getExternalStorageDirectory(), "Pictures"),
            File(Environment.getExternalStorageDirectory(), "Download"),
            File(Environment.getExternalStorageDirectory(), "Downloads")
        )
    }
    
    /**
     * 检查OPPO设备目录访问权限
     */
    fun checkOPPODirectoryAccess(): List<DirectoryAccessInfo> {
        // Calling this is not read-only: every listed folder that is missing gets mkdirs, so a
        // check can leave new empty folders behind. Example: a missing OPPO/Movies that mkdirs
        // creates becomes exists=true and canCreate=true, with canWrite read again after creation.
        // A missing folder that mkdirs cannot create gives all three flags false.
        val directories = getOPPOVideoDirectories()
        val accessInfo = mutableListOf<DirectoryAccessInfo>()
        
        directories.forEach { dir ->
            val exists = dir.exists()
            // canWrite starts false for a missing folder and is refreshed below only when this
            // pass created the folder.
            var canWrite = if (exists) dir.canWrite() else false
            val canCreate = if (!exists) dir.mkdirs() else false
            
            if (canCreate) {
                canWrite = dir.canWrite()
            }
            accessInfo.add(DirectoryAccessInfo(
                path = dir.absolutePath,
                exists = exists || canCreate,
                canWrite = canWrite,
                canCreate = canCreate
            ))
            
            // The log prints the raw exists value from before creation, so for a newly made folder
            // it shows false while the stored row says true.
            LogUtils.d(TAG, "OPPO目录检查: ${dir.absolutePath}, 存在: $exists, 可写: $canWrite, 可创建: $canCreate")
        }
        
        return accessInfo
    }
    
    /**
     * OPPO设备视频保存 - 多重策略
     */
    fun saveVideoOPPOCompatible(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // The strategies run in a fixed order and the first success wins: MediaStore into Movies,
        // then each writable folder, then the cache copy behind FileProvider (never a save, as the
        // video would stay in the app cache), then the basic folder list. An exception not caught
        // inside a strategy ends the whole chain with false.
        return try {
            LogUtils.d(TAG, "=== OPPO兼容性视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            // 检查基本权限
            val accessInfo = checkOPPODirectoryAccess()
            // Only rows with canWrite true go on to the direct-write loop, in the folder order of
            // getOPPOVideoDirectories. None of the strategies below reads the connection argument;
            // each opens its own connection from videoUrl through createNewConnection, because a
            // stream one strategy has consumed cannot be read again by the next.
            val writableDirs = accessInfo.filter { it.canWrite }
            
            // When no listed folder is writable, only the MediaStore strategy is tried, since it
            // does not write into those folders.
            if (writableDirs.isEmpty()) {
                LogUtils.e(TAG, "OPPO: 没有可写的目录")
                return saveVideoViaMediaStore(context, fileName, createNewConnection(videoUrl))
            }
            
            // 策略1: 使用MediaStore API（推荐）
            if (saveVideoViaMediaStore(context, fileName, createNewConnection(videoUrl))) {
                LogUtils.d(TAG, "OPPO: MediaStore API保存成功")
                return true
            }
            
            // 策略2: 直接文件保存
            for (dirInfo in writableDirs) {
                // dirInfo.path holds the absolute path, so a new File is built from it. An
                // existing file named fileName in that folder is truncated and overwritten by
                // FileOutputStream.
                val dir = File(dirInfo.path)
                val outputFile = File(dir, fileName)
                
                LogUtils.d(TAG, "OPPO: 尝试保存到 ${outputFile.absolutePath}")
                
                // 每个目录使用新连接
                val newConnection = createNewConnection(videoUrl)
                // If the copy throws, saveVideoToFile deletes its partial file, so a folder that
                // failed mid-download leaves no partial video behind before the next folder is
                // tried. On success the scan broadcast and the MediaStore row follow, and neither
                // can turn the result to false.
                if (saveVideoToFile(outputFile, newConnection, "OPPO兼容性")) {
                    // 通知媒体扫描器
                    notifyMediaScanner(context, outputFile)
                    
                    // 添加到MediaStore
                    addToMediaStore(context, outputFile)
                    
                    LogUtils.d(TAG, "OPPO: 视频保存成功: ${outputFile.absolutePath}")
                    return true
                }
            }
            
            // 策略3: 使用FileProvider
            if (saveVideoViaFileProvider(context, fileName, createNewConnection(videoUrl))) {
                LogUtils.d(TAG, "OPPO: FileProvider保存成功")
                return true
            }
            
            // 策略4: 针对老旧OPPO设备的简化策略
            if (saveVideoForOldOPPO(context, fileName, createNewConnection(videoUrl))) {
                LogUtils.d(TAG, "OPPO: 老旧设备简化保存成功")
                return true
            }
            
            LogUtils.e(TAG, "OPPO: 所有保存策略都失败")
            false
            
        } catch (e: Exception) {
            // Exceptions thrown outside a strategy's own try, such as a malformed videoUrl from
            // URL() or a storage error in the folder check, end here as false after a log and a
            // stack trace.
            LogUtils.e(TAG, "OPPO兼容性视频保存失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 创建新的URLConnection
     */
    private fun createNewConnection(videoUrl: String): URLConnection {
        // URL() throws MalformedURLException for a bad string, and openConnection does not contact
        // the server yet; the request happens at the first getInputStream in the savers. Both
        // timeouts are 30000 ms, so a stalled connect or a pause between reads fails after 30
        // seconds instead of hanging a strategy.
        val url = URL(videoUrl)
        val connection = url.openConnection()
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
        connection.setRequestProperty("Accept", "*/*")
        // identity asks the server for an uncompressed body, so the bytes copied to disk are the
        // file itself rather than a gzip stream.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Connection", "keep-alive")
        return connection
    }
    
    /**
     * 通过MediaStore API保存视频
     */
    private fun saveVideoViaMediaStore(context: Context, fileName: String, connection: URLConnection): Boolean {
        // The row in the video collection is inserted before any network traffic. A null insert
        // result returns false without downloading. Bytes are copied in 8192-byte chunks straight
        // from the connection into the row's output stream.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用MediaStore API保存视频")
            
            // From Android 10 RELATIVE_PATH puts the row under Movies. Unlike the image path, no
            // IS_PENDING flag is set.
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH exists only from Android 10; below that, the row carries just the
                // name and the MIME type.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                }
            }
            
            val uri = context.contentResolver.insert(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            
            if (uri != null) {
                try {
                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    connection.getInputStream().use { inputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytes = 0L
                        
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                        
                        // The size log uses integer division, so 1.5 MiB shows as 1MB and anything
                        // under 1 MiB shows as 0MB.
                        LogUtils.d(TAG, "OPPO MediaStore: 视频保存完成，大小: ${totalBytes / (1024 * 1024)}MB")
                    }
                }
                } catch (e: Exception) {
                    // On any failure while opening or copying, the inserted row is removed so no
                    // empty or partial video stays listed. The exception is rethrown so the outer
                    // catch turns it into false.
                    context.contentResolver.delete(uri, null, null)
                    throw e
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO MediaStore保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 通过FileProvider保存视频
     */
    private fun saveVideoViaFileProvider(context: Context, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用FileProvider保存视频")
            
            // 创建临时文件
            val tempDir = File(context.cacheDir, "videos")
            // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
            // throws inside saveVideoToFile, which returns false.
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            // The video would stay in cacheDir/videos, out of the user's gallery, and no caller
            // takes the URI, so this is never a save: the copy is dropped and false lets the next
            // strategy run.
            val tempFile = File(tempDir, fileName)
            
            // 保存到临时文件
            if (saveVideoToFile(tempFile, connection, "OPPO FileProvider")) {
                // 获取FileProvider URI
                val fileUri = getFileProviderUri(context, tempFile)
                
                if (fileUri != null) {
                    LogUtils.d(TAG, "OPPO FileProvider: 视频仅在应用缓存中，不算保存")
                }
            }
            tempFile.delete()
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO FileProvider保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 保存视频到文件
     */
    private fun saveVideoToFile(outputFile: File, connection: URLConnection, strategy: String): Boolean {
        // FileOutputStream creates or truncates outputFile, and use closes both streams before the
        // size check runs, so length reflects everything written. The strategy text only labels
        // the log lines.
        return try {
            LogUtils.d(TAG, "保存到文件: ${outputFile.absolutePath}")
            
            FileOutputStream(outputFile).use { fos ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每下载1MB记录一次进度
                        if (totalBytes % (1024 * 1024) == 0L) {
                            LogUtils.d(TAG, "${strategy}: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                    
                    LogUtils.d(TAG, "${strategy}: 视频下载完成，总大小: ${totalBytes / (1024 * 1024)}MB")
                }
            }
            
            // 验证文件是否成功保存
            if (outputFile.exists() && outputFile.length() > 0) {
                LogUtils.d(TAG, "${strategy}: 视频文件保存成功，大小: ${outputFile.length()} bytes")
                return true
            } else {
                LogUtils.e(TAG, "${strategy}: 视频文件保存失败，文件不存在或大小为0")
                return false
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "${strategy}: 保存到文件失败: ${e.message}")
            // The partial file is removed so a broken video is not left in a shared folder.
            outputFile.delete()
            false
        }
    }
    
    /**
     * 老旧OPPO设备简化保存策略
     */
    private fun saveVideoForOldOPPO(context: Context, fileName: String, connection: URLConnection): Boolean {
        // Tries the five basic shared folders in order, creating each one when missing and
        // skipping any that is still not writable. From the argument, only connection.url is read.
        // Each attempt downloads through a new connection for that URL, and the first folder whose
        // copy succeeds ends the search with true.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试老旧设备简化保存策略")
            
            // 使用最基本的目录列表
            val basicDirectories = listOf(
                File(Environment.getExternalStorageDirectory(), "DCIM"),
                File(Environment.getExternalStorageDirectory(), "Movies"),
                File(Environment.getExternalStorageDirectory(), "Pictures"),
                File(Environment.getExternalStorageDirectory(), "Download"),
                File(Environment.getExternalStorageDirectory(), "Downloads")
            )
            
            for (dir in basicDirectories) {
                // 检查目录是否存在，不存在则创建
                if (!dir.exists()) {
                    // mkdirs may fail; the canWrite check below then reports the folder as not
                    // writable, since File.canWrite is false for a missing path.
                    val created = dir.mkdirs()
                    LogUtils.d(TAG, "OPPO老旧设备: 创建目录 ${dir.absolutePath}: $created")
                }
                
                // 检查目录是否可写
                if (dir.canWrite()) {
                    val outputFile = File(dir, fileName)
                    LogUtils.d(TAG, "OPPO老旧设备: 尝试保存到 ${outputFile.absolutePath}")
                    
                    // Each iteration opens a fresh connection to the same URL.
                    if (saveVideoToFileSimple(outputFile, createNewConnection(connection.url.toString()), "OPPO老旧设备")) {
                        // 尝试通知媒体扫描器（如果失败也不影响）
                        try {
                            // The scan broadcast is best effort: a failure is only logged, and the
                            // save still returns true.
                            val scanIntent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            scanIntent.data = android.net.Uri.fromFile(outputFile)
                            context.sendBroadcast(scanIntent)
                            LogUtils.d(TAG, "OPPO老旧设备: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "OPPO老旧设备: 通知媒体扫描器失败: ${e.message}")
                        }
                        
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "OPPO老旧设备: 目录不可写: ${dir.absolutePath}")
                }
            }
            
            LogUtils.e(TAG, "OPPO老旧设备: 所有简化策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO老旧设备保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 简化文件保存（适用于老旧设备）
     */
    private fun saveVideoToFileSimple(outputFile: File, connection: URLConnection, strategy: String): Boolean {
        // Same copy and size check as saveVideoToFile, but with a 4096-byte buffer and progress
        // logged only on exact 5 MiB totals. 5 * 1024 * 1024 is 5242880 bytes, which is reached
        // after 1280 full reads.
        return try {
            LogUtils.d(TAG, "简化保存到文件: ${outputFile.absolutePath}")
            
            // 使用更小的缓冲区
            val buffer = ByteArray(4096)
            var totalBytes = 0L
            
            FileOutputStream(outputFile).use { fos ->
                connection.getInputStream().use { input ->
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每下载5MB记录一次进度
                        if (totalBytes % (5 * 1024 * 1024) == 0L) {
                            LogUtils.d(TAG, "${strategy}: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                }
            }
            
            // 验证文件是否成功保存
            if (outputFile.exists() && outputFile.length() > 0) {
                LogUtils.d(TAG, "${strategy}: 视频文件保存成功，大小: ${outputFile.length()} bytes")
                return true
            } else {
                LogUtils.e(TAG, "${strategy}: 视频文件保存失败，文件不存在或大小为0")
                return false
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "${strategy}: 简化保存失败: ${e.message}")
            outputFile.delete()
            false
        }
    }
    
    /**
     * 通知媒体扫描器
     */
    private fun notifyMediaScanner(context: Context, file: File) {
        try {
            // Sends the scan broadcast with a file URI for the saved path. Any exception is logged
            // as a warning, so the save that called this keeps its result.
            val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = android.net.Uri.fromFile(file)
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "OPPO: 已通知媒体扫描器")
        } catch (e: Exception) {
            LogUtils.w(TAG, "OPPO: 通知媒体扫描器失败: ${e.message}")
        }
    }
    
    /**
     * 添加到MediaStore
     */
    private fun addToMediaStore(context: Context, file: File) {
        try {
            // Registers the file in the video collection with its absolute path in DATA, its
            // current length in SIZE and no RELATIVE_PATH. The returned URI is discarded, and a
            // failed insert is only logged.
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(android.provider.MediaStore.MediaColumns.DATA, file.absolutePath)
                put(android.provider.MediaStore.MediaColumns.SIZE, file.length())
            }
            
            context.contentResolver.insert(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            
            LogUtils.d(TAG, "OPPO: 已添加到MediaStore")
        } catch (e: Exception) {
            LogUtils.w(TAG, "OPPO: 添加到MediaStore失败: ${e.message}")
        }
    }
    
    /**
     * 获取FileProvider URI
     */
    private fun getFileProviderUri(context: Context, file: File): android.net.Uri? {
        return try {
            // The authority is the package name plus .fileprovider. getUriForFile throws when the
            // file lies outside the provider's configured paths, and any such exception is turned
            // into null.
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
     * OPPO设备图片保存增强方法
     */
    fun saveImageEnhanced(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // When SystemDetectionUtils.isMIUI() is true, its result is returned as is and none of the
        // strategies below run. Otherwise the order is MediaStore, then public folders, then
        // filesDir, which never counts as saved since galleries cannot see it.
        return try {
            LogUtils.d(TAG, "=== OPPO增强图片保存开始 ===")
            LogUtils.d(TAG, "文件名: $fileName")
            LogUtils.d(TAG, "图片尺寸: ${bitmap.width}x${bitmap.height}")
            
            // 检测MIUI系统，使用专用策略
            if (SystemDetectionUtils.isMIUI()) {
                LogUtils.d(TAG, "检测到MIUI系统，使用MIUI特殊保存策略")
                return saveImageForMIUI(context, bitmap, fileName)
            }
            
            // 策略1: 使用MediaStore API（推荐）
            if (saveImageViaMediaStore(context, bitmap, fileName)) {
                LogUtils.d(TAG, "OPPO: MediaStore API图片保存成功")
                return true
            }
            
            // 策略2: 直接文件保存
            if (saveImageToFile(context, bitmap, fileName)) {
                LogUtils.d(TAG, "OPPO: 直接文件保存成功")
                return true
            }
            
            // 策略3: 使用应用私有目录
            if (saveImageToPrivateDirectory(context, bitmap, fileName)) {
                LogUtils.d(TAG, "OPPO: 私有目录保存成功")
                return true
            }
            
            LogUtils.e(TAG, "OPPO: 所有图片保存策略都失败")
            false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO增强图片保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * MIUI系统专用图片保存策略
     */
    private fun saveImageForMIUI(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Steps run in this order: the app's external Pictures folder, then DCIM/Camera, then
        // public Downloads, then the private folder. Each folder step writes a JPEG through
        // saveBitmapToFile and, on success, asks scanMediaFile to index it. The first success
        // returns true; a failure in one step is logged so the next step runs.
        return try {
            LogUtils.d(TAG, "=== MIUI图片保存开始（应用专属目录策略）===")
            
            // MIUI优先策略1: 应用专属目录
            val appExternalDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            if (appExternalDir != null) {
                val appFile = File(appExternalDir, fileName)
                try {
                    // 直接保存Bitmap到文件，不依赖MediaStore
                    if (saveBitmapToFile(bitmap, appFile)) {
                        // 通知系统扫描
                        scanMediaFile(context, appFile)
                        LogUtils.d(TAG, "MIUI: 应用专属目录保存成功: ${appFile.absolutePath}")
                        
                        // 尝试复制到公共目录（如果权限允许）
                        copyToPublicDirectory(context, appFile, fileName)
                        // The copy to public Pictures is best effort: its failure is logged inside
                        // copyToPublicDirectory. True is returned either way, because the file in
                        // the app folder has already been written and scanned.
                        return true
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: 应用专属目录保存失败: ${e.message}")
                }
            }
            
            // MIUI优先策略2: DCIM/Camera目录
            val dcimDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
            val cameraDir = File(dcimDir, "Camera")
            // exists() is checked first, so mkdirs runs only for a missing Camera folder. When
            // neither check holds, this step is skipped without a write attempt.
            if (cameraDir.exists() || cameraDir.mkdirs()) {
                val cameraFile = File(cameraDir, fileName)
                try {
                    if (saveBitmapToFile(bitmap, cameraFile)) {
                        scanMediaFile(context, cameraFile)
                        LogUtils.d(TAG, "MIUI: DCIM/Camera目录保存成功: ${cameraFile.absolutePath}")
                        return true
                    }
                } catch (securityEx: SecurityException) {
                    LogUtils.w(TAG, "MIUI: DCIM/Camera目录权限被拒绝: ${securityEx.message}")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: DCIM/Camera目录保存失败: ${e.message}")
                }
            }
            
            // MIUI后备策略3: 尝试Download目录
            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            // Same pattern as the Camera step, for the public Downloads folder.
            if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                val downloadFile = File(downloadsDir, fileName)
                try {
                    if (saveBitmapToFile(bitmap, downloadFile)) {
                        scanMediaFile(context, downloadFile)
                        LogUtils.d(TAG, "MIUI: Download目录保存成功: ${downloadFile.absolutePath}")
                        return true
                    }
                } catch (securityEx: SecurityException) {
                    LogUtils.w(TAG, "MIUI: Download目录权限被拒绝: ${securityEx.message}")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: Download目录保存失败: ${e.message}")
                }
            }
            
            // MIUI最终策略: 应用私有目录
            if (saveImageToPrivateDirectory(context, bitmap, fileName)) {
                LogUtils.d(TAG, "MIUI: 私有目录保存成功")
                return true
            }
            
            LogUtils.e(TAG, "MIUI: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "MIUI图片保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 复制文件到公共目录
     */
    private fun copyToPublicDirectory(context: Context, sourceFile: File, fileName: String) {
        // copyTo with overwrite replaces a same-named file in Pictures, and the copy is then
        // scanned on its own. The source in the app folder is kept either way.
        try {
            val picturesDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES)
            if (picturesDir.exists() || picturesDir.mkdirs()) {
                val publicFile = File(picturesDir, fileName)
                sourceFile.copyTo(publicFile, overwrite = true)
                scanMediaFile(context, publicFile)
                LogUtils.d(TAG, "MIUI: 已复制到公共Pictures目录")
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "MIUI: 复制到公共目录失败: ${e.message}")
        }
    }
    
    /**
     * 保存Bitmap到文件
     */
    private fun saveBitmapToFile(bitmap: android.graphics.Bitmap, file: File): Boolean {
        // Writes JPEG at quality 100. The result is read from disk, not from compress: a file that
        // exists with a non-zero length counts as saved. use closes the stream before that length
        // is read.
        return try {
            FileOutputStream(file).use { fos ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fos)
            }
            file.exists() && file.length() > 0
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存Bitmap到文件失败: ${e.message}")
            false
        }
    }
    
    /**
     * 扫描媒体文件，使系统图库能够立即检测到
     */
    private fun scanMediaFile(context: Context, file: File) {
        // MediaScannerConnection works asynchronously: connect returns at once, the scan is
        // requested in onMediaScannerConnected, and the connection is dropped in onScanCompleted.
        // This method therefore returns before indexing finishes.
        try {
            // 使用MediaScannerConnection：连接后扫描文件，扫描完成后断开
            var scannerConnection: MediaScannerConnection? = null
            // scannerConnection is declared first as a nullable var so the anonymous client can
            // refer to its own connection. It is assigned before connect, so it is non-null when
            // the callbacks run.
            scannerConnection = MediaScannerConnection(context, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                    // The MIME type is fixed to image/jpeg, matching the JPEG files that the image
                    // paths write.
                    scannerConnection?.scanFile(file.absolutePath, "image/jpeg")
                }
                
                override fun onScanCompleted(path: String?, uri: Uri?) {
                    // A null uri means the scanner did not add the file to the media database.
                    if (uri != null) {
                        LogUtils.d(TAG, "媒体扫描成功: $path -> $uri")
                    } else {
                        LogUtils.w(TAG, "媒体扫描失败: $path")
                    }
                    scannerConnection?.disconnect()
                }
            })
            scannerConnection.connect()
            
            // Android 10以下版本：额外发送广播（作为备用）
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                try {
                    @Suppress("DEPRECATION")
                    val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    intent.data = android.net.Uri.fromFile(file)
                    context.sendBroadcast(intent)
                    LogUtils.d(TAG, "已发送媒体扫描广播（备用）")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "发送媒体扫描广播失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // This catch is reached only when creating or connecting the scanner throws; the
            // broadcast below is then the only notice sent.
            LogUtils.w(TAG, "MediaScanner扫描失败: ${e.message}")
            // 降级方案：发送媒体扫描广播
            try {
                @Suppress("DEPRECATION")
                val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = android.net.Uri.fromFile(file)
                context.sendBroadcast(intent)
                LogUtils.d(TAG, "已发送媒体扫描广播（备用方案）")
            } catch (ex: Exception) {
                LogUtils.w(TAG, "备用媒体扫描方案也失败: ${ex.message}")
            }
        }
    }
    
    /**
     * 通过MediaStore API保存图片
     */
    private fun saveImageViaMediaStore(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Inserts a row in the image collection, under Pictures/HyShow on Android 10 and later.
        // The JPEG is written through the row's stream, and the Boolean from compress is the
        // method's result.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用MediaStore API保存图片")
            
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // Android 10+ 先标记为待处理，写入完成后再发布
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HyShow")
                    put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            
            val uri = context.contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            
            if (uri != null) {
                LogUtils.d(TAG, "OPPO MediaStore: URI创建成功: $uri")
                
                val outputStream = context.contentResolver.openOutputStream(uri)
                if (outputStream != null) {
                    // The Boolean from compress is the value of the use block. On success
                    // IS_PENDING is cleared so the image becomes visible; on failure the row is
                    // deleted, so no half-written pending entry is kept.
                    outputStream.use { os ->
                        // 使用最高质量压缩（100%）
                        val success = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, os)
                        
                        if (success) {
                            // 更新文件状态
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                val updateValues = android.content.ContentValues().apply {
                                    put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                                }
                                context.contentResolver.update(uri, updateValues, null, null)
                                LogUtils.d(TAG, "OPPO MediaStore: 图片已发布")
                            }
                            LogUtils.d(TAG, "OPPO MediaStore: 图片保存完成")
                        } else {
                            LogUtils.e(TAG, "OPPO MediaStore: 图片压缩失败")
                            // 删除失败的URI
                            try {
                                context.contentResolver.delete(uri, null, null)
                            } catch (e: Exception) {
                                LogUtils.w(TAG, "删除失败的URI时出错: ${e.message}")
                            }
                        }
                        success
                    }
                } else {
                    LogUtils.e(TAG, "OPPO MediaStore: 无法打开输出流，可能是权限问题")
                    // 删除无效的URI
                    try {
                        context.contentResolver.delete(uri, null, null)
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "删除失败的URI时出错: ${e.message}")
                    }
                    false
                }
            } else {
                LogUtils.e(TAG, "OPPO MediaStore: 无法创建URI，可能是权限问题")
                false
            }
        } catch (e: SecurityException) {
            // SecurityException gets its own catch only so it is logged separately; both catches
            // give false.
            LogUtils.e(TAG, "OPPO MediaStore图片保存权限错误: ${e.message}")
            e.printStackTrace()
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO MediaStore图片保存失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 直接文件保存图片
     */
    private fun saveImageToFile(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Runs checkOPPODirectoryAccess again, which can create missing folders, and writes the
        // JPEG into the first writable folder where compress succeeds. The return true inside use
        // still closes the stream, because use is inline and closes in a finally block.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试直接保存图片到文件")
            
            val writableDirs = checkOPPODirectoryAccess().filter { it.canWrite }
            
            for (dirInfo in writableDirs) {
                val dir = File(dirInfo.path)
                val outputFile = File(dir, fileName)
                
                LogUtils.d(TAG, "OPPO: 尝试保存图片到 ${outputFile.absolutePath}")
                
                try {
                    FileOutputStream(outputFile).use { fos ->
                        // 使用最高质量压缩（100%）
                        val success = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fos)
                        
                        // When compress returns false, the loop moves to the next folder without a
                        // scan or a MediaStore row.
                        if (success) {
                            // 通知媒体扫描器
                            notifyMediaScanner(context, outputFile)
                            
                            // 添加到MediaStore
                            addImageToMediaStore(context, outputFile)
                            
                            LogUtils.d(TAG, "OPPO: 图片保存成功: ${outputFile.absolutePath}")
                            return true
                        }
                    }
                } catch (e: Exception) {
                    // An exception for one folder, such as a denied open, is logged and the next
                    // folder is tried.
                    LogUtils.w(TAG, "OPPO: 保存到 ${outputFile.absolutePath} 失败: ${e.message}")
                    continue
                }
            }
            
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO直接文件保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 应用私有目录保存图片（不需要权限）
     */
    private fun saveImageToPrivateDirectory(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        return try {
            LogUtils.d(TAG, "OPPO: 尝试保存图片到私有目录")
            
            // The images folder under filesDir is created when missing, and the result of mkdirs
            // is not checked. A failure to open the file ends in the catch with false.
            val privateDir = File(context.filesDir, "images")
            if (!privateDir.exists()) {
                privateDir.mkdirs()
            }
            
            val outputFile = File(privateDir, fileName)
            
            FileOutputStream(outputFile).use { fos ->
                // 使用最高质量压缩（100%）
                val success = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fos)
                
                // A copy the gallery cannot see is no save for the callers, so it is dropped and
                // false is returned either way.
                if (success) {
                    LogUtils.d(TAG, "OPPO: 图片仅在私有目录中，不算保存")
                }
                outputFile.delete()
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO私有目录图片保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 添加图片到MediaStore
     */
    private fun addImageToMediaStore(context: Context, file: File) {
        try {
            // Same registration as addToMediaStore, but in the image collection with image/jpeg.
            // DATA points at the file just written, and a failure is only logged.
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(android.provider.MediaStore.MediaColumns.DATA, file.absolutePath)
                put(android.provider.MediaStore.MediaColumns.SIZE, file.length())
            }
            
            context.contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            
            LogUtils.d(TAG, "OPPO: 已添加图片到MediaStore")
        } catch (e: Exception) {
            LogUtils.w(TAG, "OPPO: 添加图片到MediaStore失败: ${e.message}")
        }
    }
    
    /**
     * 获取OPPO设备视频保存诊断报告
     */
    fun diagnoseOPPOVideoSave(context: Context): String {
        // Builds a plain-text report section by section. The permission and property sections
        // catch their own errors and write them as report lines, so a failure there does not stop
        // the rest. The report also runs checkOPPODirectoryAccess, which creates missing folders.
        val report = StringBuilder()
        report.appendLine("=== OPPO视频保存诊断报告 ===")
        
        // 设备信息
        report.appendLine("设备信息:")
        report.appendLine("  Brand: ${Build.BRAND}")
        report.appendLine("  Model: ${Build.MODEL}")
        report.appendLine("  Manufacturer: ${Build.MANUFACTURER}")
        report.appendLine("  Android Version: ${Build.VERSION.RELEASE}")
        report.appendLine("  SDK Level: ${Build.VERSION.SDK_INT}")
        // getColorOSVersion may return null, which is printed as the text null.
        report.appendLine("ColorOS版本: ${getColorOSVersion()}")
        
        // 存储状态
        val storageState = Environment.getExternalStorageState()
        report.appendLine("存储状态: $storageState")
        report.appendLine("存储已挂载: ${storageState == Environment.MEDIA_MOUNTED}")
        
        // 目录访问权限
        report.appendLine("目录访问权限:")
        val accessInfo = checkOPPODirectoryAccess()
        accessInfo.forEach { info ->
            report.appendLine("  ${info.path}: 存在=${info.exists}, 可写=${info.canWrite}, 可创建=${info.canCreate}")
        }
        
        // 权限检查
        report.appendLine("权限检查:")
        try {
            val readStoragePermission = context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val writeStoragePermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            report.appendLine("  READ_EXTERNAL_STORAGE: $readStoragePermission")
            report.appendLine("  WRITE_EXTERNAL_STORAGE: $writeStoragePermission")
            
            // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO exist from Android 13, so they are checked
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val readMediaImages = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val readMediaVideo = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                report.appendLine("  READ_MEDIA_IMAGES: $readMediaImages")
                report.appendLine("  READ_MEDIA_VIDEO: $readMediaVideo")
            }
        } catch (e: Exception) {
            report.appendLine("  权限检查异常: ${e.message}")
        }
        
        // 系统属性
        report.appendLine("系统属性:")
        try {
            val properties = listOf(
                "ro.build.version.opporom",
                "ro.build.version.release",
                "ro.build.version.sdk",
                "ro.product.brand",
                "ro.product.model",
                "ro.product.manufacturer"
            )
            
            properties.forEach { prop ->
                try {
                    // Each property gets its own getprop process and try, so one failure prints a
                    // line for that property and the loop goes on. A property with no output
                    // prints null.
                    val process = Runtime.getRuntime().exec("getprop $prop")
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    val value = reader.readLine() ?: "null"
                    reader.close()
                    process.destroy()
                    report.appendLine("  $prop: $value")
                } catch (e: Exception) {
                    report.appendLine("  $prop: 获取失败 - ${e.message}")
                }
            }
        } catch (e: Exception) {
            report.appendLine("  系统属性检查异常: ${e.message}")
        }
        
        report.appendLine("=== 诊断报告结束 ===")
        return report.toString()
    }
    
    /**
     * OPPO设备视频保存测试方法
     */
    fun testVideoSave(context: Context, testFileName: String = "test_video.mp4"): String {
        // Probes each candidate folder by copying a small text file from the cache and deleting
        // the copy right after, recording each outcome. Missing folders are created and are not
        // removed afterwards. If the source file cannot be written, the report ends early.
        val report = StringBuilder()
        report.appendLine("=== OPPO视频保存测试 ===")
        
        // 创建测试文件
        val testFile = File(context.cacheDir, testFileName)
        try {
            testFile.writeText("This is a test video file for OPPO compatibility testing.")
            report.appendLine("测试文件创建成功: ${testFile.absolutePath}")
        } catch (e: Exception) {
            report.appendLine("测试文件创建失败: ${e.message}")
            return report.toString()
        }
        
        // 测试各种保存策略
        val directories = getOPPOVideoDirectories()
        directories.forEach { dir ->
            report.appendLine("测试目录: ${dir.absolutePath}")
            
            // 检查目录
            if (!dir.exists()) {
                val created = dir.mkdirs()
                report.appendLine("  目录创建: $created")
            }
            
            if (dir.canWrite()) {
                // 尝试复制测试文件
                val targetFile = File(dir, testFileName)
                try {
                    // overwrite = true means an existing file named testFileName in that folder is
                    // replaced, and it is then deleted along with the copy.
                    testFile.copyTo(targetFile, overwrite = true)
                    report.appendLine("  文件复制成功: ${targetFile.absolutePath}")
                    
                    // 删除测试文件
                    val deleted = targetFile.delete()
                    report.appendLine("  文件删除: $deleted")
                } catch (e: Exception) {
                    report.appendLine("  文件复制失败: ${e.message}")
                }
            } else {
                report.appendLine("  目录不可写")
            }
        }
        
        // 清理测试文件
        testFile.delete()
        
        report.appendLine("=== 测试完成 ===")
        return report.toString()
    }
    
    /**
     * 测试OPPO设备视频下载
     */
    fun testVideoDownload(context: Context, videoUrl: String): String {
        // Runs up to four probes in order: URL parse, connect with 10-second timeouts, a first
        // 1024-byte read, and a capped download into the cache. A failed connect or a failed first
        // read ends the report early.
        val report = StringBuilder()
        report.appendLine("=== OPPO视频下载测试 ===")
        report.appendLine("测试URL: $videoUrl")
        
        // An empty URL is reported and returned before URL() would throw.
        if (videoUrl.isEmpty()) {
            report.appendLine("错误: 视频URL为空")
            return report.toString()
        }
        
        try {
            // 测试网络连接
            report.appendLine("1. 基本连接测试:")
            val url = URL(videoUrl)
            report.appendLine("  URL解析成功: ${url.protocol}://${url.host}${url.path}")
            
            // 测试连接建立
            report.appendLine("2. 连接建立测试:")
            val connection = url.openConnection()
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
            connection.setRequestProperty("Accept", "*/*")
            
            try {
                connection.connect()
                report.appendLine("  连接建立成功")
                report.appendLine("  Content-Type: ${connection.contentType}")
                report.appendLine("  Content-Length: ${connection.contentLength}")
                // responseCode is read only for HTTP connections; other schemes print N/A.
                report.appendLine("  Response Code: ${if (connection is java.net.HttpURLConnection) connection.responseCode else "N/A"}")
            } catch (e: Exception) {
                report.appendLine("  连接建立失败: ${e.message}")
                return report.toString()
            }
            
            // 测试输入流
            try {
                report.appendLine("3. 输入流获取测试:")
                // This first read consumes the stream of the step 2 connection, so the download
                // test below opens another connection instead of reusing it.
                connection.getInputStream().use { inputStream ->
                    val buffer = ByteArray(1024)
                    val bytesRead = inputStream.read(buffer)
                    report.appendLine("  输入流获取成功，首次读取字节数: $bytesRead")
                    
                    if (bytesRead > 0) {
                        // The header bytes are decoded with the platform default charset for
                        // display only.
                        val header = String(buffer, 0, minOf(bytesRead, 20))
                        report.appendLine("  文件头信息: ${header.take(10)}...")
                        
                        // 检查是否为MP4文件
                        if (String(buffer, 4, 4) == "ftyp") {
                            report.appendLine("  检测到MP4文件格式")
                        }
                    }
                }
            } catch (e: Exception) {
                report.appendLine("  输入流获取失败: ${e.message}")
                return report.toString()
            }
            
            // 测试小文件下载
            try {
                report.appendLine("4. 小文件下载测试:")
                val testFile = File(context.cacheDir, "download_test.tmp")
                val testConnection = url.openConnection()
                testConnection.connectTimeout = 15000
                testConnection.readTimeout = 15000
                testConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                
                var totalBytes = 0L
                testFile.outputStream().use { fos ->
                    testConnection.inputStream.use { ins ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        
                        // The read happens before the cap is checked, so the loop stops after the
                        // first write that brings the total to 1 MiB or more. With full 8192-byte
                        // reads that is exactly 1048576 bytes, while short reads can push it up to
                        // 8191 bytes past the cap. The last read is dropped.
                        while (ins.read(buffer).also { bytesRead = it } != -1 && totalBytes < 1024 * 1024) { // 限制1MB
                            fos.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                    }
                }
                
                // The temp file is deleted only in this success branch.
                if (testFile.exists() && testFile.length() > 0) {
                    report.appendLine("  测试下载成功，下载大小: ${totalBytes} bytes")
                    testFile.delete()
                } else {
                    report.appendLine("  测试下载失败，文件不存在或为空")
                }
            } catch (e: Exception) {
                report.appendLine("  测试下载失败: ${e.message}")
            }
            
        } catch (e: Exception) {
            report.appendLine("下载测试异常: ${e.message}")
            e.printStackTrace()
        }
        
        report.appendLine("=== 下载测试完成 ===")
        return report.toString()
    }
    
    /**
     * 专门为OPPO设备优化的视频保存方法
     */
    fun saveVideoEnhanced(context: Context, videoUrl: String, fileName: String): Boolean {
        // Runs testVideoDownload first, which downloads up to about 1 MiB for the log only. It
        // then opens and connects one more connection with the same headers as
        // createNewConnection. Every attempt repeats the download from the start.
        return try {
            LogUtils.d(TAG, "=== OPPO增强视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            // 检查视频URL
            if (videoUrl.isEmpty()) {
                LogUtils.e(TAG, "OPPO增强保存: 视频URL为空")
                return false
            }
            
            // 先测试下载
            val downloadTest = testVideoDownload(context, videoUrl)
            LogUtils.d(TAG, "下载测试结果:\n$downloadTest")
            
            // 使用OPPO兼容性保存
            val url = URL(videoUrl)
            val connection = url.openConnection()
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Connection", "keep-alive")
            // connect() makes the request here, so an unreachable server throws into the catch and
            // returns false before any save strategy is tried.
            connection.connect()
            
            // contentLength is -1 when the server sends no length.
            LogUtils.d(TAG, "连接建立成功，Content-Length: ${connection.contentLength}")
            
            // The save chain builds its own connections from videoUrl, so the request already made
            // above is not reused for the file. It is disconnected once the chain has finished.
            val success = saveVideoOPPOCompatible(context, videoUrl, fileName, connection)
            (connection as? java.net.HttpURLConnection)?.disconnect()
            
            if (success) {
                LogUtils.d(TAG, "OPPO增强保存: 成功")
            } else {
                LogUtils.e(TAG, "OPPO增强保存: 失败")
            }
            
            success
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO增强保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 通用媒体保存诊断方法 - 支持所有系统
     */
    fun diagnoseMediaSave(context: Context): String {
        // Has the same device, storage and permission sections as diagnoseOPPOVideoSave. It adds
        // live MediaStore insert tests, a writability check on six folders, extra ROM properties,
        // and advice chosen by the detected system type.
        val report = StringBuilder()
        report.appendLine("=== 通用媒体保存诊断报告 ===")
        
        // 设备信息
        report.appendLine("设备信息:")
        report.appendLine("  Brand: ${Build.BRAND}")
        report.appendLine("  Model: ${Build.MODEL}")
        report.appendLine("  Manufacturer: ${Build.MANUFACTURER}")
        report.appendLine("  Android Version: ${Build.VERSION.RELEASE}")
        report.appendLine("  SDK Level: ${Build.VERSION.SDK_INT}")
        
        // 系统类型检测
        val systemType = SystemDetectionUtils.detectSystemType()
        // The detectSystemType result is used only for this line and for the advice branch at the
        // end.
        report.appendLine("ROM类型: $systemType")
        
        // 存储状态
        val storageState = Environment.getExternalStorageState()
        report.appendLine("存储状态: $storageState")
        report.appendLine("存储已挂载: ${storageState == Environment.MEDIA_MOUNTED}")
        
        // 权限检查
        report.appendLine("权限检查:")
        try {
            val readStoragePermission = context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val writeStoragePermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            report.appendLine("  READ_EXTERNAL_STORAGE: $readStoragePermission")
            report.appendLine("  WRITE_EXTERNAL_STORAGE: $writeStoragePermission")
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val readMediaImages = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val readMediaVideo = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                report.appendLine("  READ_MEDIA_IMAGES: $readMediaImages")
                report.appendLine("  READ_MEDIA_VIDEO: $readMediaVideo")
            }
        } catch (e: Exception) {
            report.appendLine("  权限检查异常: ${e.message}")
        }
        
            // MediaStore测试
            report.appendLine("MediaStore测试:")
            // Both inserts share one try, so an exception from the image test skips the video
            // test. Each inserted row is deleted at once, so a passing test leaves no row behind.
            try {
                // 测试图片目录
                val contentValuesImage = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "test_image.jpg")
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                
                val uriImage = context.contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValuesImage
                )
                
                if (uriImage != null) {
                    report.appendLine("  图片MediaStore: 可访问")
                    context.contentResolver.delete(uriImage, null, null)
                } else {
                    report.appendLine("  图片MediaStore: 不可访问")
                }
                
                // 测试视频目录
                val contentValuesVideo = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "test_video.mp4")
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                }
                
                val uriVideo = context.contentResolver.insert(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    contentValuesVideo
                )
                
                if (uriVideo != null) {
                    report.appendLine("  视频MediaStore: 可访问")
                    context.contentResolver.delete(uriVideo, null, null)
                } else {
                    report.appendLine("  视频MediaStore: 不可访问")
                }
            } catch (e: Exception) {
                report.appendLine("  MediaStore测试异常: ${e.message}")
            }
            
            // 目录可写性测试
            report.appendLine("目录可写性测试:")
            // The first three entries resolve to the same paths as the last three, so each folder
            // is tested twice. Missing folders are created by the test.
            val directories = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                File(Environment.getExternalStorageDirectory(), "DCIM"),
                File(Environment.getExternalStorageDirectory(), "Pictures"),
                File(Environment.getExternalStorageDirectory(), "Movies")
            )
            
            directories.forEach { dir ->
                val exists = dir.exists()
                val canWrite = if (exists) dir.canWrite() else false
                val created = if (!exists) dir.mkdirs() else false
                // For a folder this test created, canWrite is read again after mkdirs; for a
                // folder that already existed, the first reading stands.
                val finalCanWrite = if (created) dir.canWrite() else canWrite
                
                report.appendLine("  ${dir.absolutePath}: 存在=$exists, 可写=$finalCanWrite, 可创建=$created")
            }
            
            // 系统属性检查
            report.appendLine("系统属性检查:")
            try {
                val properties = listOf(
                    "ro.build.version.release",
                    "ro.build.version.sdk",
                    "ro.product.brand",
                    "ro.product.model",
                    "ro.product.manufacturer",
                    "ro.build.version.opporom",
                    "ro.miui.ui.version.name",
                    "ro.build.version.emui",
                    "ro.build.version.harmony"
                )
                
                properties.forEach { prop ->
                    try {
                        val process = Runtime.getRuntime().exec("getprop $prop")
                        val reader = BufferedReader(InputStreamReader(process.inputStream))
                        val value = reader.readLine() ?: "null"
                        reader.close()
                        process.destroy()
                        // Properties with no output are left out of the report. Errors add no line
                        // here, whereas diagnoseOPPOVideoSave writes one.
                        if (value != "null") {
                            report.appendLine("  $prop: $value")
                        }
                    } catch (e: Exception) {
                        // 忽略属性获取失败
                    }
                }
            } catch (e: Exception) {
                report.appendLine("  系统属性检查异常: ${e.message}")
            }
            
            // 建议
            report.appendLine("兼容性建议:")
            // COLOROS, MIUI and both HarmonyOS values get their own advice; every other system
            // type falls through to else.
            when (systemType) {
                SystemDetectionUtils.SystemType.COLOROS -> {
                    report.appendLine("  - 检测到ColorOS系统，建议使用多种保存策略")
                    report.appendLine("  - 优先尝试MediaStore API，失败后尝试直接文件保存")
                    report.appendLine("  - 注意检查目录权限和可写性")
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    report.appendLine("  - 检测到MIUI系统，注意权限管理")
                    report.appendLine("  - 可能需要用户手动授权存储权限")
                }
                SystemDetectionUtils.SystemType.HARMONY_OS, SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    report.appendLine("  - 检测到鸿蒙系统，使用鸿蒙专用保存策略")
                    report.appendLine("  - 注意新版本权限变化")
                }
                else -> {
                    report.appendLine("  - 标准Android系统，使用标准MediaStore API")
                    report.appendLine("  - 确保权限已正确授予")
                }
            }
        
        report.appendLine("=== 诊断报告结束 ===")
        return report.toString()
    }
}
