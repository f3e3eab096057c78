/*
 * Saves videos fetched from a URL and in-memory bitmaps into shared device storage by trying a
 * chain of strategies in a fixed order, and builds plain-text diagnostic reports on device,
 * storage, permissions and system properties. For video, saveVideoEnhanced runs a probe download,
 * connects once and hands off to saveVideoOPPOCompatible. That method tries MediaStore, then each
 * writable directory from checkOPPODirectoryAccess, then an app-cache copy, then a short list of
 * root folders, opening a fresh connection for every attempt. For images, saveImageEnhanced
 * switches to a MIUI chain when SystemDetectionUtils reports MIUI, and otherwise tries MediaStore,
 * then direct files, then a private directory. The object keeps no mutable fields, but every
 * directory check creates missing folders on disk, so diagnostics and saves can leave empty
 * directories behind. Failures never propagate: they become false, a log line through LogUtils, or
 * a line of report text.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import java.net.URLConnection

/**
 * OPPO设备兼容性工具类
 * 提供针对OPPO ColorOS系统的特殊处理
 */
object OPPOCompatibilityUtils {
    
    /**
     * Log tag passed to every LogUtils call in the object, so all strategies and reports can be
     * filtered together.
     */
    private const val TAG = "OPPOCompatibilityUtils"
    
    /**
     * 检查是否为OPPO设备
     */
    fun isOPPODevice(): Boolean {
        // Matches by substring rather than equality, so any of the six checks is enough: BRAND
        // "OnePlus" lower-cases to "oneplus" and returns true even if MODEL and MANUFACTURER match
        // nothing.
        return try {
            // A null field becomes an empty string, which contains neither keyword, so missing
            // build fields count as a non-match instead of throwing. Kotlin's lowercase() uses the
            // invariant locale, so the result does not depend on the device language.
            val brand = android.os.Build.BRAND?.lowercase() ?: ""
            val model = android.os.Build.MODEL?.lowercase() ?: ""
            val manufacturer = android.os.Build.MANUFACTURER?.lowercase() ?: ""
            
            brand.contains("oppo") || 
            brand.contains("oneplus") ||
            model.contains("oppo") ||
            model.contains("oneplus") ||
            manufacturer.contains("oppo") ||
            manufacturer.contains("oneplus")
        } catch (e: Exception) {
            // Any exception counts as "not this device", so callers only ever see true or false.
            LogUtils.e(TAG, "OPPO设备检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 获取ColorOS版本信息
     */
    fun getColorOSVersion(): String? {
        // Runs getprop in a child process and returns only the first line it prints. readLine
        // gives null when the process closes its output without writing a line, and a failed exec
        // also yields null, so callers must handle null.
        return try {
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
     * OPPO设备的特殊路径处理
     */
    fun getOPPOVideoDirectories(): List<File> {
        // List order is the order in which saves are attempted, because the video and image loops
        // stop at the first directory that succeeds. Paths are not de-duplicated: the public DCIM,
        // Movies and Pictures directories lie under the same storage root as the plain "DCIM",
        // "Movies" and "Pictures" entries below, so the same folder can appear twice.
        val directories = mutableListOf<File>()
        
        // OPPO ColorOS特殊路径
        directories.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))
        directories.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))
        directories.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
        
        // OPPO特殊路径
        directories.add(File(Environment.getExternalStorageDirectory(), "DCIM/Camera"))
        directories.add(File(Environment.getExternalStorageDirectory(), "DCIM/Video"))
        directories.add(File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Camera"))
        directories.add(File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Video"))
        directories.add(File(Environment.getExternalStorageDirectory(), "OPPO/Movies"))
        directories.add(File(Environment.getExternalStorageDirectory(), "OPPO/Pictures"))
        
        // 备用路径
        directories.add(File(Environment.getExternalStorageDirectory(), "HyShow/Videos"))
        directories.add(File(Environment.getExternalStorageDirectory(), "HyShow/Downloads"))
        
        // OPPO老旧设备路径
        directories.add(File(Environment.getExternalStorageDirectory(), "DCIM"))
        directories.add(File(Environment.getExternalStorageDirectory(), "Movies"))
        directories.add(File(Environment.getExternalStorageDirectory(), "Pictures"))
        directories.add(File(Environment.getExternalStorageDirectory(), "Download"))
        directories.add(File(Environment.getExternalStorageDirectory(), "Downloads"))
        
        // A new list of 16 File objects is built on each call; none of them is checked or created
        // here. That happens in checkOPPODirectoryAccess.
        return directories
    }
    
    /**
     * 检查OPPO目录权限
     */
    fun checkOPPODirectoryAccess(): List<DirectoryAccessInfo> {
        // Takes the list fresh each time, so the result always reflects the current on-disk state
        // and keeps the same order as getOPPOVideoDirectories.
        val directories = getOPPOVideoDirectories()
        val accessInfo = mutableListOf<DirectoryAccessInfo>()
        
        for (dir in directories) {
            val exists = dir.exists()
            // Writability is only read for directories that already exist. A missing one starts as
            // not writable and is only re-checked after mkdirs succeeds below.
            var canWrite = if (exists) dir.canWrite() else false
            // Side effect: every missing directory, including nested ones such as
            // OPPO/DCIM/Camera, is created here when possible. canCreate is therefore true only
            // for a directory that was missing and was created by this call, and is never true for
            // one that already existed.
            val canCreate = if (!exists) dir.mkdirs() else false
            // Example: "HyShow/Videos" is missing and mkdirs succeeds, so exists=false,
            // canCreate=true, and canWrite is read again, which makes the new directory usable in
            // the same pass.
            if (canCreate) {
                canWrite = dir.canWrite()
            }
            
            // The stored exists flag is the state after this check, so a directory just created is
            // recorded as existing even though the local exists was false.
            accessInfo.add(DirectoryAccessInfo(
                path = dir.absolutePath,
                exists = exists || canCreate,
                canWrite = canWrite,
                canCreate = canCreate
            ))
            
            // The log shows the pre-check exists value, so for a newly created directory the log
            // line and the returned record differ on "exists".
            LogUtils.d(TAG, "OPPO目录检查: ${dir.absolutePath}, " +
                    "存在: $exists, 可写: $canWrite, " +
                    "可创建: $canCreate")
        }
        
        // One record per input directory, in list order; failed mkdirs calls still produce a
        // record with all flags false.
        return accessInfo
    }
    
    /**
     * OPPO设备的视频保存方案
     */
    fun saveVideoOPPOCompatible(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // First success wins and returns true. Every strategy re-downloads the whole video from
        // byte zero through its own connection from createNewConnection, because an input stream
        // consumed by a failed attempt cannot be rewound.
        return try {
            LogUtils.d(TAG, "=== OPPO兼容性视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            // 检查目录访问权限
            val accessInfo = checkOPPODirectoryAccess()
            // By this point checkOPPODirectoryAccess has already created any missing directories
            // it could, before any download has started.
            val writableDirs = accessInfo.filter { it.canWrite }
            
            // When none of the listed directories is writable, only the MediaStore attempt is
            // made, since it does not write into those directories.
            if (writableDirs.isEmpty()) {
                LogUtils.e(TAG, "OPPO: 没有可写的目录")
                // The MediaStore result is returned as-is; no file-based or fallback strategy runs
                // when the directory list has no writable entry.
                return saveVideoViaMediaStore(context, fileName, createNewConnection(videoUrl))
            }
            
            // 方案1: 尝试使用MediaStore API
            val mediaStoreSuccess = saveVideoViaMediaStore(context, fileName, createNewConnection(videoUrl))
            // A true here means the insert and copy finished without an exception, so the later
            // strategies are skipped.
            if (mediaStoreSuccess) {
                LogUtils.d(TAG, "OPPO: MediaStore API保存成功")
                return true
            }
            
            // 方案2: 尝试直接文件保存
            for (dirInfo in writableDirs) {
                // Rebuilds the File from the stored absolute path; fileName is joined unchanged as
                // a child name, so every directory is tried with the same name.
                val dir = File(dirInfo.path)
                val file = File(dir, fileName)
                
                // A file with this name already in the directory is truncated and overwritten by
                // the copy, because saveVideoToFile opens it with outputStream().
                LogUtils.d(TAG, "OPPO: 尝试保存到 ${file.absolutePath}")
                
                // saveVideoToFile reports success only when the target exists with non-zero length
                // after the copy. On an exception it deletes the partial file, so the loop moves
                // on to the next directory without leftovers from a broken transfer.
                if (saveVideoToFile(file, createNewConnection(videoUrl), "OPPO兼容性")) {
                    // 通知媒体扫描器
                    notifyMediaScanner(context, file)
                    
                    // 添加到MediaStore
                    addToMediaStore(context, file)
                    
                    // Reached only after the scan broadcast and the MediaStore row; neither of
                    // those can turn success into failure, because both helpers catch and log
                    // their own errors.
                    LogUtils.d(TAG, "OPPO: 视频保存成功: ${file.absolutePath}")
                    return true
                }
            }
            
            // 方案3: 尝试使用FileProvider
            val fileProviderSuccess = saveVideoViaFileProvider(context, fileName, createNewConnection(videoUrl))
            if (fileProviderSuccess) {
                LogUtils.d(TAG, "OPPO: FileProvider保存成功")
                return true
            }
            
            // 方案4: 老旧OPPO设备的简化保存策略
            val oldOPPOSuccess = saveVideoForOldOPPO(context, fileName, createNewConnection(videoUrl))
            if (oldOPPOSuccess) {
                LogUtils.d(TAG, "OPPO: 老旧设备简化保存成功")
                return true
            }
            
            // Reached only when MediaStore, every writable directory, the cache step and the
            // root-folder step have all returned false.
            LogUtils.e(TAG, "OPPO: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            // Also catches a malformed URL, because createNewConnection builds the URL inside this
            // try and its exception ends here as false.
            LogUtils.e(TAG, "OPPO兼容性视频保存失败: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 创建新的连接
     */
    private fun createNewConnection(videoUrl: String): URLConnection {
        // URL() throws for a string it cannot parse, and the caller's catch handles that.
        // openConnection does not contact the server; the request is made on the first
        // getInputStream call.
        val url = URL(videoUrl)
        val connection = url.openConnection()
        // Both timeouts are in milliseconds: 30000 gives 30 seconds to connect and 30 seconds of
        // silence allowed between reads.
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        // A fixed mobile-browser User-Agent is sent with every strategy's request.
        connection.setRequestProperty("User-Agent", 
            "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
        connection.setRequestProperty("Accept", "*/*")
        // Requests an uncompressed body, so the bytes copied to disk are the file as served, not a
        // compressed transfer encoding.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Connection", "keep-alive")
        return connection
    }
    
    /**
     * MediaStore API保存视频
     */
    private fun saveVideoViaMediaStore(context: Context, fileName: String, connection: URLConnection): Boolean {
        // Inserts a video row, opens the provider's output stream for it and copies the download
        // into it. On a copy failure the row is removed and false is returned.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用MediaStore API保存视频")
            
            // MIME type is always video/mp4 whatever the downloaded bytes are; DISPLAY_NAME is the
            // caller's fileName unchanged.
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // From Android 10 RELATIVE_PATH places the file under Movies on the shared volume.
                // No IS_PENDING flag is set here, so the entry is visible while the download is
                // still writing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                }
            }
            
            // insert returns null when the provider refuses the row; this path returns false
            // without writing a log line.
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                return false
            }
            try {
            // use closes both streams on every exit, including when an exception is thrown
            // mid-copy and handed to the catch below.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                connection.getInputStream().use { inputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    // read returns -1 at end of stream; also assigns the count so that exactly
                    // bytesRead bytes of the buffer are written.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        // Long keeps the running total correct past 2 GB, where an Int would
                        // overflow.
                        totalBytes += bytesRead
                    }
                    
                    // Integer division truncates: 1,572,864 bytes logs as 1MB, and anything under
                    // 1 MiB logs as 0MB.
                    LogUtils.d(TAG, "OPPO MediaStore: 视频保存完成，大小: ${totalBytes / 1024 / 1024}MB")
                }
            }
            } catch (e: Exception) {
                // Removes the half-written row so a failed download leaves no broken entry in the
                // gallery. The exception is then rethrown so the outer catch logs it and returns
                // false.
                context.contentResolver.delete(uri, null, null)
                throw e
            }
            // true means insert, open and copy all completed without an exception.
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO MediaStore保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * FileProvider保存视频
     */
    private fun saveVideoViaFileProvider(context: Context, fileName: String, connection: URLConnection): Boolean {
        // The file goes into cacheDir/videos, created on demand. The mkdirs result is ignored; if
        // the folder cannot be made, the write throws and the catch returns false.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用FileProvider保存视频")
            
            // 使用应用私有目录
            val videoDir = File(context.cacheDir, "videos")
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            
            // Same name as the final target, so a leftover cache file with that name is
            // overwritten.
            val file = File(videoDir, fileName)
            // The video would stay in cacheDir/videos, out of the user's gallery, and no caller
            // takes the URI, so this is never a save: the copy is dropped and false lets the next
            // strategy run.
            if (saveVideoToFile(file, connection, "OPPO FileProvider")) {
                // 尝试获取FileProvider URI
                val uri = getFileProviderUri(context, file)
                if (uri != null) {
                    LogUtils.d(TAG, "OPPO FileProvider: 视频仅在应用缓存中，不算保存")
                }
            }
            // The cache copy is deleted on both the success and failure paths of the download, so
            // no cache space is kept.
            file.delete()
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO FileProvider保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 保存视频到文件
     */
    private fun saveVideoToFile(file: File, connection: URLConnection, strategy: String): Boolean {
        // Copies the whole stream into the file, then judges success by the file on disk rather
        // than by the byte count.
        return try {
            LogUtils.d(TAG, "保存到文件: ${file.absolutePath}")
            
            // outputStream() creates the file or truncates an existing one before any byte
            // arrives, and fails when the parent directory is missing or read-only.
            file.outputStream().use { output ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    // Same copy loop as the MediaStore path; Long totals avoid overflow on large
                    // videos.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // Logs only when the total lands exactly on a multiple of 1,048,576. With
                        // full 8192-byte reads that happens every 128 reads, but short network
                        // reads can step past a boundary and skip that line.
                        if (totalBytes % (1024 * 1024) == 0L) { // 每MB输出一次日志
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / 1024 / 1024}MB")
                        }
                    }
                    
                    // Truncated to whole MiB, so a 900 KB video logs 0MB even though it was saved.
                    LogUtils.d(TAG, "$strategy: 视频下载完成，总大小: ${totalBytes / 1024 / 1024}MB")
                }
            }
            
            // An empty response body gives a zero-length file, which is reported as failure rather
            // than success.
            if (file.exists() && file.length() > 0) {
                LogUtils.d(TAG, "$strategy: 视频文件保存成功，大小: ${file.length()} bytes")
                true
            } else {
                LogUtils.e(TAG, "$strategy: 视频文件保存失败，文件不存在或大小为0")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 保存到文件失败: ${e.message}")
            // A failed transfer removes the partial file, so a later strategy does not find a
            // truncated video under the same name.
            file.delete()
            false
        }
    }
    
    /**
     * 老旧OPPO设备的简化保存策略
     */
    private fun saveVideoForOldOPPO(context: Context, fileName: String, connection: URLConnection): Boolean {
        // Tries five top-level folders in order, creating missing ones, and stops at the first one
        // whose download succeeds.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试老旧设备简化保存策略")
            
            // These same five folders also appear in getOPPOVideoDirectories, so this step retries
            // locations the earlier loop may already have tried.
            val standardDirs = listOf(
                File(Environment.getExternalStorageDirectory(), "DCIM"),
                File(Environment.getExternalStorageDirectory(), "Movies"),
                File(Environment.getExternalStorageDirectory(), "Pictures"),
                File(Environment.getExternalStorageDirectory(), "Download"),
                File(Environment.getExternalStorageDirectory(), "Downloads")
            )
            
            // The loop continues past folders that cannot be created or written, logging each one,
            // until the list is exhausted.
            for (dir in standardDirs) {
                if (!dir.exists()) {
                    // The creation result is only logged; the canWrite check below decides whether
                    // the folder is used.
                    val created = dir.mkdirs()
                    LogUtils.d(TAG, "OPPO老旧设备: 创建目录 ${dir.absolutePath}: $created")
                }
                
                // canWrite is read after mkdirs, so a folder created in this iteration can be used
                // at once.
                if (dir.canWrite()) {
                    // Uses the caller's fileName unchanged; an existing file with that name in the
                    // folder is overwritten.
                    val file = File(dir, fileName)
                    LogUtils.d(TAG, "OPPO老旧设备: 尝试保存到 ${file.absolutePath}")
                    
                    // Each iteration opens a fresh connection to the same URL.
                    if (saveVideoToFileSimple(file, createNewConnection(connection.url.toString()), "OPPO老旧设备")) {
                        // 简单的媒体扫描通知
                        try {
                            val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            intent.data = android.net.Uri.fromFile(file)
                            context.sendBroadcast(intent)
                            LogUtils.d(TAG, "OPPO老旧设备: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "OPPO老旧设备: 通知媒体扫描器失败: ${e.message}")
                        }
                        // Returns on the first folder that produced a non-empty file; later
                        // folders are not touched.
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "OPPO老旧设备: 目录不可写: ${dir.absolutePath}")
                }
            }
            
            // Reached when every folder was either not writable or its download failed.
            LogUtils.e(TAG, "OPPO老旧设备: 所有简化策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO老旧设备保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 简化的文件保存（用于老旧设备）
     */
    private fun saveVideoToFileSimple(file: File, connection: URLConnection, strategy: String): Boolean {
        // Same flow as saveVideoToFile but with a smaller buffer, a coarser progress log and no
        // final total line.
        return try {
            LogUtils.d(TAG, "简化保存到文件: ${file.absolutePath}")
            
            file.outputStream().use { output ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(4096) // 老旧设备使用较小的缓冲区
                    var bytesRead: Int
                    var totalBytes = 0L
                    
                    // The buffer is 4096 bytes here, so a full-buffer download needs twice as many
                    // reads as the 8 KB paths.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        // The running total is a Long for the same overflow reason as in the other
                        // copy loops.
                        totalBytes += bytesRead
                        
                        // 每5MB输出一次进度
                        if (totalBytes % (5 * 1024 * 1024) == 0L) {
                            // The test above fires only on exact multiples of 5,242,880 bytes;
                            // with full 4096-byte reads that is every 1280 reads, and short reads
                            // can skip it.
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / 1024 / 1024}MB")
                        }
                    }
                }
            }
            
            // As in saveVideoToFile, a zero-length result counts as failure, so an empty body is
            // not reported as a saved video.
            if (file.exists() && file.length() > 0) {
                LogUtils.d(TAG, "$strategy: 视频文件保存成功，大小: ${file.length()} bytes")
                true
            } else {
                LogUtils.e(TAG, "$strategy: 视频文件保存失败，文件不存在或大小为0")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 简化保存失败: ${e.message}")
            // Deletes the partial file after an exception, so the next folder's attempt does not
            // compete with a truncated copy.
            file.delete()
            false
        }
    }
    
    /**
     * 通知媒体扫描器
     */
    private fun notifyMediaScanner(context: Context, file: File) {
        // Sends the scan broadcast and returns without waiting. Errors are only logged, so it
        // never affects the caller's result.
        try {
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
        // Inserts a row that points at the already-written file by absolute path and records its
        // size at this moment. The returned URI is discarded and any failure is only logged.
        try {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.DATA, file.absolutePath)
                put(MediaStore.Video.Media.SIZE, file.length())
            }
            
            // Runs after notifyMediaScanner in the caller, so the same file can be reached both by
            // the scan and by this manual insert.
            context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            LogUtils.d(TAG, "OPPO: 已添加到MediaStore")
        } catch (e: Exception) {
            LogUtils.w(TAG, "OPPO: 添加到MediaStore失败: ${e.message}")
        }
    }
    
    /**
     * 获取FileProvider URI
     */
    private fun getFileProviderUri(context: Context, file: File): android.net.Uri? {
        // Builds the authority as package name plus ".fileprovider". getUriForFile throws when no
        // matching provider or path mapping exists, and that becomes null here.
        return try {
            val authority = "${context.packageName}.fileprovider"
            androidx.core.content.FileProvider.getUriForFile(context, authority, file)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取FileProvider URI失败: ${e.message}")
            null
        }
    }
    
    /**
     * 增强的图片保存方法，专门针对OPPO设备优化
     * @param context 应用上下文
     * @param bitmap 要保存的图片
     * @param fileName 文件名
     * @return 是否保存成功
     */
    fun saveImageEnhanced(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Runs the strategies in order and returns true at the first success. Any exception thrown
        // outside the helpers is caught here and returns false.
        return try {
            LogUtils.d(TAG, "=== OPPO增强图片保存开始 ===")
            LogUtils.d(TAG, "文件名: $fileName")
            LogUtils.d(TAG, "图片尺寸: ${bitmap.width}x${bitmap.height}")
            
            // 检测系统类型，MIUI使用专门的保存策略
            if (SystemDetectionUtils.isMIUI()) {
                LogUtils.d(TAG, "检测到MIUI系统，使用MIUI特殊保存策略")
                return saveImageForMIUI(context, bitmap, fileName)
            }
            
            // 优先尝试MediaStore API
            val mediaStoreSuccess = saveImageViaMediaStore(context, bitmap, fileName)
            if (mediaStoreSuccess) {
                LogUtils.d(TAG, "OPPO: MediaStore API图片保存成功")
                return true
            }
            
            // 备用方案：直接文件保存
            val directFileSuccess = saveImageToFile(context, bitmap, fileName)
            if (directFileSuccess) {
                LogUtils.d(TAG, "OPPO: 直接文件保存成功")
                return true
            }
            
            // 最后备用：私有目录保存
            val privateSuccess = saveImageToPrivateDirectory(context, bitmap, fileName)
            if (privateSuccess) {
                LogUtils.d(TAG, "OPPO: 私有目录保存成功")
                return true
            }
            
            // Reached when neither MediaStore nor any writable directory produced the image.
            LogUtils.e(TAG, "OPPO: 所有图片保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO增强图片保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * MIUI系统专用图片保存
     */
    private fun saveImageForMIUI(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Four steps in order: app-specific Pictures, public DCIM/Camera, public Download, then
        // the private directory. The first step that writes a non-empty file returns true.
        return try {
            LogUtils.d(TAG, "=== MIUI图片保存开始（应用专属目录策略）===")
            
            // MIUI策略1: 优先使用应用专属外部存储目录
            val externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (externalFilesDir != null) {
                val file = File(externalFilesDir, fileName)
                try {
                    // saveBitmapToFile catches its own errors and returns false, so this inner
                    // catch only sees exceptions from the scan or copy calls that follow.
                    if (saveBitmapToFile(bitmap, file)) {
                        // 通知媒体扫描器
                        scanMediaFile(context, file)
                        LogUtils.d(TAG, "MIUI: 应用专属目录保存成功: ${file.absolutePath}")
                        
                        // 尝试复制到公共目录（如果可能）
                        copyToPublicDirectory(context, file, fileName)
                        // Returns true as soon as the app-specific copy exists, whether or not the
                        // public copy just attempted worked.
                        return true
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: 应用专属目录保存失败: ${e.message}")
                }
            }
            
            // MIUI策略2: 尝试DCIM/Camera目录（如果有权限）
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val cameraDir = File(dcimDir, "Camera")
            // Short-circuit: mkdirs runs only when the folder is missing, and the step is skipped
            // when it neither exists nor can be created.
            if (cameraDir.exists() || cameraDir.mkdirs()) {
                val cameraFile = File(cameraDir, fileName)
                try {
                    if (saveBitmapToFile(bitmap, cameraFile)) {
                        scanMediaFile(context, cameraFile)
                        LogUtils.d(TAG, "MIUI: DCIM/Camera目录保存成功: ${cameraFile.absolutePath}")
                        return true
                    }
                } catch (e: SecurityException) {
                    LogUtils.w(TAG, "MIUI: DCIM/Camera目录权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: DCIM/Camera目录保存失败: ${e.message}")
                }
            }
            
            // MIUI策略3: 尝试Download目录
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Same existence-or-create guard as DCIM/Camera, applied to the public Download
            // folder.
            if (downloadDir.exists() || downloadDir.mkdirs()) {
                val downloadFile = File(downloadDir, fileName)
                try {
                    if (saveBitmapToFile(bitmap, downloadFile)) {
                        scanMediaFile(context, downloadFile)
                        LogUtils.d(TAG, "MIUI: Download目录保存成功: ${downloadFile.absolutePath}")
                        return true
                    }
                } catch (e: SecurityException) {
                    LogUtils.w(TAG, "MIUI: Download目录权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "MIUI: Download目录保存失败: ${e.message}")
                }
            }
            
            // MIUI策略4: 尝试应用私有目录
            if (saveImageToPrivateDirectory(context, bitmap, fileName)) {
                LogUtils.d(TAG, "MIUI: 私有目录保存成功")
                return true
            }
            
            LogUtils.e(TAG, "MIUI: 所有保存策略都失败")
            return false
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "MIUI图片保存异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 尝试复制图片到公共目录
     */
    private fun copyToPublicDirectory(context: Context, sourceFile: File, fileName: String) {
        // Copies the app-specific image into public Pictures under the same name and asks for a
        // scan. Failures are only logged and never change the caller's result.
        try {
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            if (publicDir.exists() || publicDir.mkdirs()) {
                val publicFile = File(publicDir, fileName)
                // overwrite = true replaces an existing public file with the same name. The
                // app-specific source stays in place, so a successful copy leaves the image in two
                // places.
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
        // Writes the bitmap as JPEG at quality 100. Success is judged only by the file existing
        // with non-zero length afterwards; the Boolean that compress returns is not read here.
        return try {
            java.io.FileOutputStream(file).use { fos ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fos)
            }
            // An exception while opening or writing returns false via the catch, so callers cannot
            // tell a permission problem from an encoding failure.
            file.exists() && file.length() > 0
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存Bitmap到文件失败: ${e.message}")
            false
        }
    }
    
    /**
     * MediaScanner扫描单个文件
     */
    private fun scanMediaFile(context: Context, file: File) {
        // Connects to the media scanner service, scans the file once connected and disconnects
        // when the scan completes. The method returns right after connect, before the scan has
        // run.
        try {
            // lateinit lets the anonymous client refer to the connection it is passed into; both
            // callbacks run only after connect, by which time the variable has been assigned.
            lateinit var scannerConnection: MediaScannerConnection
            scannerConnection = MediaScannerConnection(context, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                    // A null MIME type lets the scanner derive the type from the file extension.
                    scannerConnection.scanFile(file.absolutePath, null)
                }

                override fun onScanCompleted(path: String?, uri: Uri?) {
                    LogUtils.d(TAG, "媒体扫描完成: $path")
                    // Disconnecting in the completion callback releases the service binding once
                    // this single file has been scanned.
                    scannerConnection.disconnect()
                }
            })
            scannerConnection.connect()
            
            // 同时发送广播（向后兼容）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    intent.data = android.net.Uri.fromFile(file)
                    context.sendBroadcast(intent)
                    LogUtils.d(TAG, "已发送媒体扫描广播（备用）")
                } catch (e: Exception) {
                    LogUtils.w(TAG, "发送媒体扫描广播失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Reached when creating or connecting the scanner throws; the broadcast is then the
            // only scan request made.
            LogUtils.w(TAG, "MediaScanner扫描失败: ${e.message}")
            // 备用方案
            try {
                val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = android.net.Uri.fromFile(file)
                context.sendBroadcast(intent)
                LogUtils.d(TAG, "已发送媒体扫描广播（备用方案）")
            } catch (e2: Exception) {
                LogUtils.w(TAG, "备用媒体扫描方案也失败: ${e2.message}")
            }
        }
    }
    
    /**
     * MediaStore API保存图片
     */
    private fun saveImageViaMediaStore(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Sequence on API 29 and above: insert a pending row, open its stream, compress into it,
        // then clear IS_PENDING. Below API 29 the row is written directly with no pending step.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试使用MediaStore API保存图片")
            
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // Android 10+ 需要设置IS_PENDING
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HyShow")
                    // With IS_PENDING set to 1, other apps do not see the row until the flag is
                    // cleared after a successful compress.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            
            // A null URI means the provider refused the row, so no later cleanup is needed on this
            // path.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            
            if (uri == null) {
                LogUtils.e(TAG, "OPPO MediaStore: 无法创建URI，可能是权限问题")
                return false
            }
            
            LogUtils.d(TAG, "OPPO MediaStore: URI创建成功: $uri")
            
            // A null stream with a non-null URI leaves an empty row, which is why it is deleted
            // before returning false.
            val outputStream = context.contentResolver.openOutputStream(uri)
            if (outputStream == null) {
                LogUtils.e(TAG, "OPPO MediaStore: 无法打开输出流，可能是权限问题")
                // 尝试删除失败的URI
                try {
                    context.contentResolver.delete(uri, null, null)
                } catch (e: Exception) {
                    LogUtils.w(TAG, "删除失败的URI时出错: ${e.message}")
                }
                return false
            }
            
            // use closes the stream even though the returns inside the block leave the method from
            // within the lambda.
            outputStream.use { stream ->
                val compressed = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, stream)
                if (compressed) {
                    // Android 10+ 需要清除IS_PENDING标志
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Reusing the cleared ContentValues means the update only changes
                        // IS_PENDING and leaves name, type and path as inserted. The update's row
                        // count is not checked.
                        values.clear()
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        context.contentResolver.update(uri, values, null, null)
                        LogUtils.d(TAG, "OPPO MediaStore: 图片已发布")
                    }
                    LogUtils.d(TAG, "OPPO MediaStore: 图片保存完成")
                    return true
                } else {
                    LogUtils.e(TAG, "OPPO MediaStore: 图片压缩失败")
                    // 尝试删除失败的URI
                    try {
                        // Removes the pending row so a failed encode leaves no empty entry behind.
                        context.contentResolver.delete(uri, null, null)
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "删除失败的URI时出错: ${e.message}")
                    }
                    return false
                }
            }
        } catch (e: SecurityException) {
            // Permission errors get their own log line; both catches return false.
            LogUtils.e(TAG, "OPPO MediaStore图片保存权限错误: ${e.message}")
            e.printStackTrace()
            return false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO MediaStore图片保存失败: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 直接文件保存图片
     */
    private fun saveImageToFile(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Reuses the video directory list and its access check, so images are written into the
        // same folder order as videos and missing folders are created first.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试直接保存图片到文件")
            
            val accessInfo = checkOPPODirectoryAccess()
            val writableDirs = accessInfo.filter { it.canWrite }
            
            // Only folders whose check reported canWrite are tried, in list order; the first
            // successful compress ends the method.
            for (dirInfo in writableDirs) {
                val dir = File(dirInfo.path)
                val file = File(dir, fileName)
                
                LogUtils.d(TAG, "OPPO: 尝试保存图片到 ${file.absolutePath}")
                
                try {
                    // outputStream() truncates an existing file with the same name. The return
                    // inside use still closes the stream on the way out.
                    file.outputStream().use { output ->
                        if (bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, output)) {
                            // 通知媒体扫描器
                            notifyMediaScanner(context, file)
                            
                            // 添加到MediaStore
                            addImageToMediaStore(context, file)
                            
                            LogUtils.d(TAG, "OPPO: 图片保存成功: ${file.absolutePath}")
                            return true
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "OPPO: 保存到 ${file.absolutePath} 失败: ${e.message}")
                    // A failing folder is logged and skipped. A compress that returns false also
                    // falls through to the next folder, because no return is reached.
                    continue
                }
            }
            // Returned when the list had no writable folder or every folder failed.
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO直接文件保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 私有目录保存图片
     */
    private fun saveImageToPrivateDirectory(context: Context, bitmap: android.graphics.Bitmap, fileName: String): Boolean {
        // Writes to filesDir/images and then deletes the file on every path.
        return try {
            LogUtils.d(TAG, "OPPO: 尝试保存图片到私有目录")
            
            // The directory is created on first use; the mkdirs result is ignored, and a failure
            // surfaces as an exception from the write below.
            val imageDir = File(context.filesDir, "images")
            if (!imageDir.exists()) {
                imageDir.mkdirs()
            }
            
            val file = File(imageDir, fileName)
            // The file is private to the app and is not scanned into the gallery, so it is no save
            // for the callers: it is dropped and false is returned either way.
            file.outputStream().use { output ->
                if (bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, output)) {
                    LogUtils.d(TAG, "OPPO: 图片仅在私有目录中，不算保存")
                }
            }
            // Deleted whether compress succeeded or not, so nothing accumulates in the private
            // directory.
            file.delete()
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO私有目录图片保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 添加图片到MediaStore
     */
    private fun addImageToMediaStore(context: Context, file: File) {
        // Image counterpart of addToMediaStore: registers the written JPEG by absolute path and
        // size, discards the URI and only logs failures.
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.SIZE, file.length())
            }
            
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            LogUtils.d(TAG, "OPPO: 已添加图片到MediaStore")
        } catch (e: Exception) {
            LogUtils.w(TAG, "OPPO: 添加图片到MediaStore失败: ${e.message}")
        }
    }
    
    /**
     * 诊断OPPO设备视频保存问题
     */
    fun diagnoseOPPOVideoSave(context: Context): String {
        // Builds a multi-line report and never throws for the steps wrapped in try. Because it
        // calls checkOPPODirectoryAccess, running the diagnosis also creates any missing
        // directories from the list.
        val report = StringBuilder()
        report.appendLine("=== OPPO视频保存诊断报告 ===")
        
        // 设备信息
        report.appendLine("设备信息:")
        report.appendLine("  Brand: ${android.os.Build.BRAND}")
        report.appendLine("  Model: ${android.os.Build.MODEL}")
        report.appendLine("  Manufacturer: ${android.os.Build.MANUFACTURER}")
        report.appendLine("  Android Version: ${android.os.Build.VERSION.RELEASE}")
        report.appendLine("  SDK Level: ${android.os.Build.VERSION.SDK_INT}")
        
        // ColorOS版本
        val colorOSVersion = getColorOSVersion()
        report.appendLine("ColorOS版本: $colorOSVersion")
        
        // 存储状态
        val storageState = Environment.getExternalStorageState()
        report.appendLine("存储状态: $storageState")
        // true only for the exact MEDIA_MOUNTED state; a read-only mount or a removed volume
        // reports false.
        report.appendLine("存储已挂载: ${Environment.MEDIA_MOUNTED == storageState}")
        
        // 目录检查
        report.appendLine("目录访问权限:")
        val accessInfo = checkOPPODirectoryAccess()
        for (info in accessInfo) {
            report.appendLine("  ${info.path}: 存在=${info.exists}, 可写=${info.canWrite}, 可创建=${info.canCreate}")
        }
        
        // 权限检查
        report.appendLine("权限检查:")
        try {
            // Only reads current grant state; nothing is requested from the user.
            val hasReadPermission = context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val hasWritePermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            report.appendLine("  READ_EXTERNAL_STORAGE: $hasReadPermission")
            report.appendLine("  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
            
            // These permissions exist from SDK 33. The result is only read from
            // checkSelfPermission, so nothing is requested from the user.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                val hasReadImagesPermission = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasReadVideoPermission = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                
                report.appendLine("  READ_MEDIA_IMAGES: $hasReadImagesPermission")
                report.appendLine("  READ_MEDIA_VIDEO: $hasReadVideoPermission")
            }
        } catch (e: Exception) {
            report.appendLine("  权限检查异常: ${e.message}")
        }
        
        // 系统属性
        report.appendLine("系统属性:")
        try {
            val props = listOf(
                "ro.build.version.opporom",
                "ro.build.version.release",
                "ro.build.version.sdk",
                "ro.product.brand",
                "ro.product.model",
                "ro.product.manufacturer"
            )
            
            // Each property is read by its own getprop process. A failure for one property is
            // written on its line and the loop continues with the next one.
            for (prop in props) {
                try {
                    val process = Runtime.getRuntime().exec("getprop $prop")
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    // A missing first line is printed as "null"; unlike diagnoseMediaSave, this
                    // report keeps such entries.
                    val value = reader.readLine() ?: "null"
                    reader.close()
                    process.destroy()
                    report.appendLine("  $prop: $value")
                } catch (e: Exception) {
                    report.appendLine("  $prop: 获取失败 - ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Catches anything thrown outside the per-property try, so the report still reaches
            // its closing line.
            report.appendLine("  系统属性检查异常: ${e.message}")
        }
        
        report.appendLine("=== 诊断报告结束 ===")
        return report.toString()
    }
    
    /**
     * 测试视频保存功能
     */
    fun testVideoSave(context: Context, testFileName: String = "test_video.mp4"): String {
        // Checks real write access by copying a small text file into each listed directory and
        // deleting the copy right away. It returns a report rather than a Boolean.
        val result = StringBuilder()
        result.appendLine("=== OPPO视频保存测试 ===")
        
        // 创建测试文件
        val testFile = File(context.cacheDir, testFileName)
        try {
            // writeText overwrites any existing cache file with this name and writes UTF-8 text;
            // the content is not a real video.
            testFile.writeText("This is a test video file for OPPO compatibility testing.")
            result.appendLine("测试文件创建成功: ${testFile.absolutePath}")
        } catch (e: Exception) {
            result.appendLine("测试文件创建失败: ${e.message}")
            // Without a source file there is nothing to copy, so the report ends early without its
            // closing line.
            return result.toString()
        }
        
        // 测试各种保存方法
        val directories = getOPPOVideoDirectories()
        for (dir in directories) {
            result.appendLine("测试目录: ${dir.absolutePath}")
            
            // Missing directories are created and stay on disk after the test, even though the
            // test file itself is removed.
            if (!dir.exists()) {
                val created = dir.mkdirs()
                result.appendLine("  目录创建: $created")
            }
            
            // Read after mkdirs, so a directory created just now is tested in the same pass.
            if (dir.canWrite()) {
                val targetFile = File(dir, testFileName)
                try {
                    // overwrite = true means a real file with the same name in a target directory
                    // is replaced and then deleted by the cleanup below.
                    testFile.copyTo(targetFile, overwrite = true)
                    result.appendLine("  文件复制成功: ${targetFile.absolutePath}")
                    
                    // 清理测试文件
                    val deleted = targetFile.delete()
                    // The delete result is reported, so a copy that could be written but not
                    // removed shows up as false.
                    result.appendLine("  文件删除: $deleted")
                } catch (e: Exception) {
                    result.appendLine("  文件复制失败: ${e.message}")
                }
            } else {
                result.appendLine("  目录不可写")
            }
        }
        
        // 清理测试文件
        testFile.delete()
        
        // The cache source file has been removed by this point, whatever the per-directory
        // outcomes were.
        result.appendLine("=== 测试完成 ===")
        return result.toString()
    }
    
    /**
     * 测试视频下载和保存
     */
    fun testVideoDownload(context: Context, videoUrl: String): String {
        // Runs four checks in order: URL parse, connect, first read, and a capped download. A
        // connect or first-read failure ends the report early.
        val result = StringBuilder()
        result.appendLine("=== OPPO视频下载测试 ===")
        result.appendLine("测试URL: $videoUrl")
        
        // Only the empty string is rejected here; other unparseable URLs throw from URL() and are
        // caught by the outer catch.
        if (videoUrl.isEmpty()) {
            result.appendLine("错误: 视频URL为空")
            return result.toString()
        }
        
        try {
            // 1. 基本连接测试
            result.appendLine("1. 基本连接测试:")
            val url = java.net.URL(videoUrl)
            result.appendLine("  URL解析成功: ${url.protocol}://${url.host}${url.path}")
            
            // 2. 连接测试
            result.appendLine("2. 连接建立测试:")
            // Shorter 10-second timeouts than the save path, so a slow server can fail this test
            // while a real save would still succeed.
            val connection = url.openConnection()
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
            connection.setRequestProperty("Accept", "*/*")
            
            try {
                // contentLength is -1 when the server gives no length or the length exceeds the
                // Int range.
                connection.connect()
                result.appendLine("  连接建立成功")
                result.appendLine("  Content-Type: ${connection.contentType}")
                result.appendLine("  Content-Length: ${connection.contentLength}")
                // Only HTTP and HTTPS connections have a response code; other schemes print "N/A".
                result.appendLine("  Response Code: ${if (connection is java.net.HttpURLConnection) connection.responseCode else "N/A"}")
            } catch (e: Exception) {
                result.appendLine("  连接建立失败: ${e.message}")
                return result.toString()
            }
            
            // 3. 输入流测试
            result.appendLine("3. 输入流获取测试:")
            try {
                // A single read of up to 1024 bytes; the network may return fewer, so bytesRead is
                // the real count.
                connection.getInputStream().use { inputStream ->
                    val buffer = ByteArray(1024)
                    val bytesRead = inputStream.read(buffer)
                    result.appendLine("  输入流获取成功，首次读取字节数: $bytesRead")
                    
                    if (bytesRead > 0) {
                        // 检查文件头
                        val header = String(buffer, 0, minOf(bytesRead, 20))
                        result.appendLine("  文件头信息: ${header.take(10)}...")
                        
                        // 检查视频文件格式
                        val fileSignature = String(buffer, 4, 4) // MP4文件签名
                        if (fileSignature == "ftyp") {
                            result.appendLine("  检测到MP4文件格式")
                        }
                    }
                }
            } catch (e: Exception) {
                result.appendLine("  输入流获取失败: ${e.message}")
                return result.toString()
            }
            
            // 4. 小文件下载测试
            result.appendLine("4. 小文件下载测试:")
            try {
                // A second connection is opened because the first stream has been consumed and
                // closed by use above.
                val testFile = java.io.File(context.cacheDir, "download_test.tmp")
                val testConnection = url.openConnection()
                testConnection.connectTimeout = 15000
                testConnection.readTimeout = 15000
                testConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                
                // Declared outside the use blocks so the count stays available for the report
                // after the streams are closed.
                var totalBytes = 0L
                testFile.outputStream().use { output ->
                    testConnection.getInputStream().use { input ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        
                        // read runs before the size test, so once the cap is reached one more
                        // chunk is read and dropped. With full 8192-byte reads the total stops at
                        // exactly 1,048,576 after 128 writes, while short reads can overshoot the
                        // cap by up to 8191 bytes.
                        while (input.read(buffer).also { bytesRead = it } != -1 && totalBytes < 1024 * 1024) {
                            output.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                    }
                }
                
                // An empty body counts as a failed download even when no exception occurred.
                if (testFile.exists() && testFile.length() > 0) {
                    result.appendLine("  测试下载成功，下载大小: $totalBytes bytes")
                    // The temporary file is only deleted on the success branch.
                    testFile.delete()
                } else {
                    result.appendLine("  测试下载失败，文件不存在或为空")
                }
            } catch (e: Exception) {
                result.appendLine("  测试下载失败: ${e.message}")
            }
            
        } catch (e: Exception) {
            // Catches URL parse errors and anything else not handled by the per-section tries,
            // then still closes the report.
            result.appendLine("下载测试异常: ${e.message}")
            e.printStackTrace()
        }
        
        result.appendLine("=== 下载测试完成 ===")
        return result.toString()
    }
    
    /**
     * 增强的视频保存方法，包含更多调试信息
     */
    fun saveVideoEnhanced(
        context: Context,
        videoUrl: String,
        fileName: String
    ): Boolean {
        // Validates the URL, runs testVideoDownload and logs its report without inspecting it,
        // opens and connects a connection, then delegates to saveVideoOPPOCompatible and
        // disconnects.
        return try {
            LogUtils.d(TAG, "=== OPPO增强视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            // Rejects only the empty string; malformed URLs fail later inside the try and return
            // false.
            if (videoUrl.isEmpty()) {
                LogUtils.e(TAG, "OPPO增强保存: 视频URL为空")
                return false
            }
            
            // 首先测试下载
            val downloadTest = testVideoDownload(context, videoUrl)
            LogUtils.d(TAG, "下载测试结果:\n$downloadTest")
            
            // 创建新的连接用于保存
            val connection = URL(videoUrl).openConnection()
            // Same 30-second timeouts and headers as createNewConnection, so this connection
            // behaves like the ones the strategies open.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", 
                "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36")
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Connection", "keep-alive")
            
            // Connecting here makes an unreachable server surface as an exception, and so false,
            // before any save strategy runs.
            connection.connect()
            LogUtils.d(TAG, "连接建立成功，Content-Length: ${connection.contentLength}")
            
            // 尝试保存
            val result = saveVideoOPPOCompatible(context, videoUrl, fileName, connection)
            (connection as? java.net.HttpURLConnection)?.disconnect()
            
            // The return value is saveVideoOPPOCompatible's result, logged once more here.
            if (result) {
                LogUtils.d(TAG, "OPPO增强保存: 成功")
            } else {
                LogUtils.e(TAG, "OPPO增强保存: 失败")
            }
            
            result
        } catch (e: Exception) {
            // Any exception from the probe, connect or save becomes false after logging.
            LogUtils.e(TAG, "OPPO增强保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 通用媒体保存诊断方法
     * 适用于所有设备
     */
    fun diagnoseMediaSave(context: Context): String {
        // Report for any device: build info, ROM type, permissions, a MediaStore insert/delete
        // probe, directory writability, selected properties and advice chosen by ROM type.
        val report = StringBuilder()
        report.appendLine("=== 通用媒体保存诊断报告 ===")
        
        // 设备信息
        report.appendLine("设备信息:")
        report.appendLine("  Brand: ${android.os.Build.BRAND}")
        report.appendLine("  Model: ${android.os.Build.MODEL}")
        report.appendLine("  Manufacturer: ${android.os.Build.MANUFACTURER}")
        report.appendLine("  Android Version: ${android.os.Build.VERSION.RELEASE}")
        report.appendLine("  SDK Level: ${android.os.Build.VERSION.SDK_INT}")
        
        // 系统类型
        val systemType = SystemDetectionUtils.detectSystemType()
        report.appendLine("ROM类型: $systemType")
        
        // 存储状态
        val storageState = Environment.getExternalStorageState()
        report.appendLine("存储状态: $storageState")
        report.appendLine("存储已挂载: ${Environment.MEDIA_MOUNTED == storageState}")
        
        // 权限检查
        report.appendLine("权限检查:")
        try {
            val hasReadPermission = context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val hasWritePermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            report.appendLine("  READ_EXTERNAL_STORAGE: $hasReadPermission")
            report.appendLine("  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
            
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                val hasReadImagesPermission = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasReadVideoPermission = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                
                report.appendLine("  READ_MEDIA_IMAGES: $hasReadImagesPermission")
                report.appendLine("  READ_MEDIA_VIDEO: $hasReadVideoPermission")
            }
        } catch (e: Exception) {
            report.appendLine("  权限检查异常: ${e.message}")
        }
        
        // MediaStore API测试
        report.appendLine("MediaStore测试:")
        // The probe inserts a placeholder row and removes it at once. RELATIVE_PATH is added
        // without an SDK check, and any exception from either insert lands in the single catch
        // below.
        try {
            // 测试图片保存
            val imageValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "test_image.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val imageUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues)
            // A non-null URI counts as accessible; the row is deleted immediately, so no
            // placeholder remains.
            if (imageUri != null) {
                report.appendLine("  图片MediaStore: 可访问")
                // 清理测试文件
                context.contentResolver.delete(imageUri, null, null)
            } else {
                report.appendLine("  图片MediaStore: 不可访问")
            }
            
            // 测试视频保存
            val videoValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "test_video.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            }
            // Checked independently of the image probe, so each collection's result is reported on
            // its own line, unless the image probe already threw.
            val videoUri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues)
            if (videoUri != null) {
                report.appendLine("  视频MediaStore: 可访问")
                // 清理测试文件
                context.contentResolver.delete(videoUri, null, null)
            } else {
                report.appendLine("  视频MediaStore: 不可访问")
            }
        } catch (e: Exception) {
            report.appendLine("  MediaStore测试异常: ${e.message}")
        }
        
        // 目录可写性测试
        report.appendLine("目录可写性测试:")
        // The public directories and the plain root folders can be the same paths, so some
        // directories may be reported twice.
        val testDirs = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            File(Environment.getExternalStorageDirectory(), "DCIM"),
            File(Environment.getExternalStorageDirectory(), "Pictures"),
            File(Environment.getExternalStorageDirectory(), "Movies")
        )
        
        for (dir in testDirs) {
            val exists = dir.exists()
            val canWrite = if (exists) dir.canWrite() else false
            // As in checkOPPODirectoryAccess, a missing directory is created here, and the probe
            // leaves it behind.
            val canCreate = if (!exists) dir.mkdirs() else false
            // Example: a missing folder that mkdirs creates gives exists=false, canCreate=true and
            // a writability value re-read from the new folder.
            val finalCanWrite = if (canCreate) dir.canWrite() else canWrite
            
            report.appendLine("  ${dir.absolutePath}: 存在=$exists, 可写=$finalCanWrite, 可创建=$canCreate")
        }
        
        // 系统属性检查
        report.appendLine("系统属性检查:")
        try {
            val props = listOf(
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
            
            // Properties from several ROM families are queried on every device; those that do not
            // apply are expected to produce nothing.
            for (prop in props) {
                try {
                    val process = Runtime.getRuntime().exec("getprop $prop")
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    val value = reader.readLine() ?: "null"
                    reader.close()
                    process.destroy()
                    // Lines that produced no output are skipped, and so is a property whose value
                    // is literally the text "null".
                    if (value != "null") {
                        report.appendLine("  $prop: $value")
                    }
                } catch (e: Exception) {
                    // 忽略获取失败的属性
                }
            }
        } catch (e: Exception) {
            report.appendLine("  系统属性检查异常: ${e.message}")
        }
        
        // 建议的兼容性方案
        report.appendLine("兼容性建议:")
        // MIUI, COLOROS and both HarmonyOS values get specific advice; every other SystemType
        // value falls into the else branch.
        when (systemType) {
            SystemDetectionUtils.SystemType.MIUI -> {
                report.appendLine("  - 检测到MIUI系统，注意权限管理")
                report.appendLine("  - 可能需要用户手动授权存储权限")
            }
            SystemDetectionUtils.SystemType.COLOROS -> {
                report.appendLine("  - 检测到ColorOS系统，建议使用多种保存策略")
                report.appendLine("  - 优先尝试MediaStore API，失败后尝试直接文件保存")
                report.appendLine("  - 注意检查目录权限和可写性")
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
        // The report always ends with its closing line, since every fallible section above catches
        // its own exceptions.
        return report.toString()
    }
    
    /**
     * 目录访问信息数据类
     */
    data class DirectoryAccessInfo(
        val path: String,
        val exists: Boolean,
        val canWrite: Boolean,
        val canCreate: Boolean
    )
}
