/*
 * Downloads a video from an already opened URLConnection into the gallery or a fallback folder.
 * The chain of save attempts depends on the ROM type that SystemDetectionUtils reports. saveVideo
 * picks one routine per system, and each routine walks an ordered list of attempts, returning true
 * at the first success, so later attempts run only after earlier ones return false. An attempt
 * either inserts a MediaStore row and streams into its URI, or writes a plain File in a public,
 * cache or private folder, followed by a media-scan broadcast for public folders. Every attempt
 * reads by calling getInputStream on the one connection passed down from saveVideo, and failures
 * are logged and returned as false rather than thrown.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream
import java.net.URLConnection
import kotlin.io.use

/**
 * 鸿蒙系统专用视频保存工具类
 * 专门解决鸿蒙系统上视频保存到相册的问题
 */
object HarmonyOSVideoSaver {
    /**
     * Log tag shared by every message this object writes through LogUtils; the strategy labels
     * passed down the call chain are appended to messages only and never affect where a file goes.
     */
    private const val TAG = "HarmonyOSVideoSaver"
    
    /**
     * 鸿蒙系统专用视频保存方法
     */
    fun saveVideo(
        context: Context,
        videoUrl: String,
        fileName: String,
        connection: URLConnection
    ): Boolean {
        // The result is whatever the chosen routine returns; an exception from system detection or
        // the dispatch itself is caught here and becomes false. videoUrl is only logged, except on
        // ColorOS, where it is also passed to OPPOCompatibilityUtils.
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统视频保存开始 ===")
            LogUtils.d(TAG, "视频URL: $videoUrl")
            LogUtils.d(TAG, "文件名: $fileName")
            
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            
            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")
            
            // This when is the only place the system type is read. For example, a device reported
            // as MIUI goes to saveVideoForMIUI, while any type not listed falls to
            // saveVideoStandard, which has no file-based fallback.
            when (systemType) {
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
     * 鸿蒙2.0专用保存方法
     */
    private fun saveVideoForHarmony2(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "鸿蒙2.0: 开始保存视频")
            LogUtils.d(TAG, "鸿蒙2.0: 视频URL: $videoUrl")
            
            // 多种保存策略
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "鸿蒙2.0 Movies",
                Environment.DIRECTORY_DCIM to "鸿蒙2.0 DCIM",
                Environment.DIRECTORY_PICTURES to "鸿蒙2.0 Pictures"
            )
            
            // Tries MediaStore with RELATIVE_PATH Movies, then DCIM, then Pictures, and stops at
            // the first success. Below Android 10 the directory is not written into the row, so
            // there the three tries differ only in their log label.
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // 最终备选方案：保存到外部存储
            if (saveVideoToExternalStorage(context, fileName, connection, "鸿蒙2.0 外部存储")) {
                return true
            }
            
            // Reached only after all three MediaStore inserts and every folder tried by
            // saveVideoToExternalStorage have returned false.
            LogUtils.e(TAG, "鸿蒙2.0: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 鸿蒙专用保存方法
     */
    private fun saveVideoForHarmony(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "鸿蒙系统: 开始保存视频")
            LogUtils.d(TAG, "鸿蒙系统: 视频URL: $videoUrl")
            
            // 鸿蒙专用策略
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "鸿蒙 Movies"
            )
            
            // Same shape as the HarmonyOS 2 routine, but with a single MediaStore target, Movies,
            // before the public-folder fallback.
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // 备选方案
            if (saveVideoToExternalStorage(context, fileName, connection, "鸿蒙 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "鸿蒙系统: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * ColorOS专用保存方法
     */
    private fun saveVideoForColorOS(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        // This is the longest chain. It tries OPPOCompatibilityUtils first, then MediaStore in
        // Movies, DCIM and Pictures, then the public folders and the OPPO folder list. After those
        // come the cache folder checked through FileProvider and finally the app's private files
        // folder. Each step runs only if every earlier one returned false.
        return try {
            LogUtils.d(TAG, "ColorOS: 开始保存视频")
            LogUtils.d(TAG, "ColorOS: 尝试使用OPPO兼容性工具")
            
            // 优先使用OPPO兼容性工具
            if (OPPOCompatibilityUtils.saveVideoOPPOCompatible(context, videoUrl, fileName, connection)) {
                LogUtils.d(TAG, "ColorOS: OPPO兼容性保存成功")
                return true
            }
            
            LogUtils.d(TAG, "ColorOS: OPPO兼容性工具失败，尝试传统方法")
            
            // 传统保存策略
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "ColorOS Movies",
                Environment.DIRECTORY_DCIM to "ColorOS DCIM",
                Environment.DIRECTORY_PICTURES to "ColorOS Pictures"
            )
            
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // 保存到外部存储
            if (saveVideoToExternalStorage(context, fileName, connection, "ColorOS 外部存储")) {
                return true
            }
            
            // OPPO专用保存路径
            if (saveVideoToOPPODirectory(context, fileName, connection)) {
                return true
            }
            
            // 使用FileProvider保存
            if (saveVideoViaFileProvider(context, fileName, connection)) {
                return true
            }
            
            // 尝试保存到私有目录
            if (saveVideoToPrivateDirectory(context, fileName, connection)) {
                return true
            }
            
            // Reached only when the private-folder write, the last place tried, has also failed.
            LogUtils.e(TAG, "ColorOS: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * OPPO专用保存路径
     */
    private fun saveVideoToOPPODirectory(context: Context, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "ColorOS: 尝试保存到OPPO专用目录")
            
            // Candidate folders are tried in this order, each under the root of external storage,
            // with the two OPPO-prefixed paths last; fileName is appended to whichever folder is
            // writable.
            val oppoPaths = listOf(
                File(Environment.getExternalStorageDirectory(), "DCIM/Camera"),
                File(Environment.getExternalStorageDirectory(), "DCIM/Video"),
                File(Environment.getExternalStorageDirectory(), "Movies"),
                File(Environment.getExternalStorageDirectory(), "Pictures"),
                File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Camera"),
                File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Video")
            )
            
            for (directory in oppoPaths) {
                // A missing folder is created, but the mkdirs result is only logged; canWrite
                // below decides whether the folder is used at all.
                if (!directory.exists()) {
                    val created = directory.mkdirs()
                    LogUtils.d(TAG, "ColorOS: 创建OPPO目录 ${directory.absolutePath}: $created")
                }
                
                if (directory.canWrite()) {
                    val videoFile = File(directory, fileName)
                    LogUtils.d(TAG, "ColorOS: 尝试保存到 ${videoFile.absolutePath}")
                    
                    // The first folder whose write leaves a non-empty file ends the loop with
                    // true; a failed write moves on to the next folder in the list.
                    if (saveVideoToFile(videoFile, connection, "ColorOS OPPO目录")) {
                        // 通知媒体扫描器
                        try {
                            // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI asks the
                            // media scanner to index the new file so it shows in the gallery. A
                            // failure to send is only logged and still returns true, since the
                            // file is already written.
                            val mediaScanIntent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            mediaScanIntent.data = Uri.fromFile(videoFile)
                            context.sendBroadcast(mediaScanIntent)
                            LogUtils.d(TAG, "ColorOS: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "ColorOS: 通知媒体扫描器失败: ${e.message}")
                        }
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "ColorOS: OPPO目录不可写: ${directory.absolutePath}")
                }
            }
            
            LogUtils.e(TAG, "ColorOS: 所有OPPO目录都不可用")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS: OPPO目录保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * MIUI专用保存方法
     */
    private fun saveVideoForMIUI(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "MIUI: 开始保存视频")
            LogUtils.d(TAG, "MIUI: 视频URL: $videoUrl")
            
            // 小米专用策略
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "MIUI Movies"
            )
            
            // Same two steps as saveVideoForHarmony: one MediaStore try in Movies, then the
            // public-folder fallback.
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // 备选方案
            if (saveVideoToExternalStorage(context, fileName, connection, "MIUI 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "MIUI: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "MIUI视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * EMUI专用保存方法
     */
    private fun saveVideoForEMUI(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "EMUI: 开始保存视频")
            LogUtils.d(TAG, "EMUI: 视频URL: $videoUrl")
            
            // 华为专用策略
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "EMUI Movies"
            )
            
            // Same chain as the MIUI routine; only the log labels differ.
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // 备选方案
            if (saveVideoToExternalStorage(context, fileName, connection, "EMUI 外部存储")) {
                return true
            }
            
            LogUtils.e(TAG, "EMUI: 所有保存策略都失败")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "EMUI视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 标准Android保存方法
     */
    private fun saveVideoStandard(context: Context, videoUrl: String, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "标准Android: 开始保存视频")
            LogUtils.d(TAG, "标准Android: 视频URL: $videoUrl")
            
            val strategies = listOf(
                Environment.DIRECTORY_MOVIES to "标准Android Movies"
            )
            
            for ((directory, strategy) in strategies) {
                if (saveVideoViaMediaStore(context, fileName, connection, directory, strategy)) {
                    return true
                }
            }
            
            // With no file-based fallback here, a failed MediaStore insert or write ends the whole
            // save with false.
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准Android视频保存异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 通过MediaStore保存视频
     */
    private fun saveVideoViaMediaStore(
        context: Context,
        fileName: String,
        connection: URLConnection,
        directory: String,
        strategy: String
    ): Boolean {
        return try {
            LogUtils.d(TAG, "尝试策略: $strategy")
            
            // fileName is used unchanged as the display name. The MIME type is always video/mp4,
            // whatever the download contains. RELATIVE_PATH is only the top-level directory name,
            // for example Environment.DIRECTORY_MOVIES; the column exists from Android 10.
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, directory)
                }
            }
            
            // insert returns null when the provider cannot create the row; that case is logged and
            // returns false before any byte is read from the connection.
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            
            if (uri != null) {
                // If the write fails, the freshly inserted row is deleted so no empty gallery
                // entry remains, and run then yields false. An exception thrown by delete is
                // caught by the outer try and also gives false.
                saveVideoToUri(context, uri, connection, strategy) || run {
                    context.contentResolver.delete(uri, null, null)
                    false
                }
            } else {
                LogUtils.w(TAG, "$strategy: 无法创建MediaStore URI")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: MediaStore保存失败: ${e.message}")
            false
        }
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
        return try {
            LogUtils.d(TAG, "尝试策略: $strategy")
            
            // Tried in this order: public Movies, DCIM, Pictures, then a HyShow folder at the
            // storage root. The same fileName is used in each, and File.outputStream overwrites
            // any existing file with that name.
            val externalDirs = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                File(Environment.getExternalStorageDirectory(), "HyShow")
            )
            
            for (directory in externalDirs) {
                // As in saveVideoToOPPODirectory, creation is attempted but only canWrite decides
                // whether this folder is used.
                if (!directory.exists()) {
                    val created = directory.mkdirs()
                    LogUtils.d(TAG, "$strategy: 创建目录 ${directory.absolutePath}: $created")
                }
                
                if (directory.canWrite()) {
                    val videoFile = File(directory, fileName)
                    LogUtils.d(TAG, "$strategy: 尝试保存到 ${videoFile.absolutePath}")
                    
                    if (saveVideoToFile(videoFile, connection, strategy)) {
                        // 通知媒体扫描器
                        try {
                            // Same media-scan notice as the OPPO folder path; a send failure is
                            // logged and the save still counts as done.
                            val mediaScanIntent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            mediaScanIntent.data = Uri.fromFile(videoFile)
                            context.sendBroadcast(mediaScanIntent)
                            LogUtils.d(TAG, "$strategy: 已通知媒体扫描器")
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "$strategy: 通知媒体扫描器失败: ${e.message}")
                        }
                        return true
                    }
                } else {
                    LogUtils.w(TAG, "$strategy: 目录不可写: ${directory.absolutePath}")
                }
            }
            
            // Reached when every folder was unwritable or every write left a missing or empty
            // file.
            LogUtils.e(TAG, "$strategy: 所有目录都不可用")
            false
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 外部存储保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 保存视频到URI
     */
    private fun saveVideoToUri(context: Context, uri: Uri, connection: URLConnection, strategy: String): Boolean {
        return try {
            LogUtils.d(TAG, "保存到URI: $strategy")
            
            // The copy uses 8192-byte chunks. A null output stream, or any exception while opening
            // or copying, is reported as false.
            val outputStream: OutputStream? = context.contentResolver.openOutputStream(uri) ?: return false
            // use closes both the content-resolver stream and the connection's input stream, also
            // when read or write throws midway.
            outputStream?.use { os ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var totalBytes = 0L
                    var bytesRead: Int
                    
                    // read returns -1 at end of stream; also keeps each count, so write copies
                    // only the bytes actually filled in the buffer.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        os.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每下载1MB打印一次日志
                        if (totalBytes % (1024 * 1024) == 0L) {
                            // This log fires only when the running total is an exact multiple of
                            // 1,048,576. For example, 128 full reads of 8192 bytes reach exactly 1
                            // MB, but after one short read of 4000 bytes the total skips past
                            // later multiples and those marks are not logged.
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                    
                    // Integer division rounds down, so 1.5 MB is logged as 1MB and anything under
                    // 1 MB as 0MB.
                    LogUtils.d(TAG, "$strategy: 视频下载完成，总大小: ${totalBytes / (1024 * 1024)}MB")
                }
            }
            
            LogUtils.d(TAG, "$strategy: 视频保存成功")
            // True is returned without checking the byte count, so a stream that yields no bytes
            // still counts as saved on this path.
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 保存到URI失败: ${e.message}")
            false
        }
    }
    
    /**
     * 保存视频到文件
     */
    private fun saveVideoToFile(file: File, connection: URLConnection, strategy: String): Boolean {
        return try {
            LogUtils.d(TAG, "保存到文件: ${file.absolutePath}")
            
            // outputStream creates the file, or truncates an existing one, before the first byte
            // is read from the connection.
            file.outputStream().use { outputStream ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var totalBytes = 0L
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        
                        // 每下载1MB打印一次日志
                        if (totalBytes % (1024 * 1024) == 0L) {
                            LogUtils.d(TAG, "$strategy: 已下载: ${totalBytes / (1024 * 1024)}MB")
                        }
                    }
                    
                    LogUtils.d(TAG, "$strategy: 视频下载完成，总大小: ${totalBytes / (1024 * 1024)}MB")
                }
            }
            
            // Success needs the file to exist with at least one byte. A zero-byte result returns
            // false but, unlike the exception path below, leaves the empty file in place.
            if (file.exists() && file.length() > 0) {
                LogUtils.d(TAG, "$strategy: 视频文件保存成功，大小: ${file.length()} bytes")
                true
            } else {
                LogUtils.e(TAG, "$strategy: 视频文件保存失败，文件不存在或大小为0")
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "$strategy: 保存到文件失败: ${e.message}")
            // Removes a partly written file after a read or write error, so the next attempt or
            // the user does not find a truncated video there.
            file.delete()
            false
        }
    }
    
    /**
     * 获取文件的FileProvider URI
     */
    private fun getFileProviderUri(context: Context, file: File): Uri? {
        // The authority is the package name plus .fileprovider. getUriForFile throws when no
        // provider with that authority is declared or the file lies outside its configured paths,
        // and either case yields null here.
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
    private fun saveVideoViaFileProvider(context: Context, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "尝试使用FileProvider保存视频")
            
            // 创建缓存目录
            val cacheDir = File(context.cacheDir, "videos")
            // Files go to cacheDir/videos, which lies in app storage that the system may clear
            // when space runs low.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            
            val tempFile = File(cacheDir, fileName)
            
            // 保存到临时文件
            if (saveVideoToFile(tempFile, connection, "FileProvider")) {
                // 获取FileProvider URI
                val fileUri = getFileProviderUri(context, tempFile)
                // Success is decided by whether a content URI can be built for the cached file;
                // callers receive only the Boolean, and no media-scan broadcast is sent for this
                // location.
                if (fileUri != null) {
                    LogUtils.d(TAG, "FileProvider: 视频保存成功")
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "FileProvider保存失败: ${e.message}")
            false
        }
    }
    
    /**
     * 尝试保存到私有目录
     */
    private fun saveVideoToPrivateDirectory(context: Context, fileName: String, connection: URLConnection): Boolean {
        return try {
            LogUtils.d(TAG, "尝试保存到应用私有目录")
            
            val videoDir = File(context.filesDir, "videos")
            // filesDir/videos lies in app-internal storage; unlike the public-folder paths, no
            // media-scan broadcast follows a write here.
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            
            val videoFile = File(videoDir, fileName)
            
            // The result is exactly saveVideoToFile's, so a missing or empty file here ends the
            // ColorOS chain with false.
            if (saveVideoToFile(videoFile, connection, "私有目录")) {
                LogUtils.d(TAG, "私有目录: 视频保存成功")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "私有目录保存失败: ${e.message}")
            false
        }
    }
}
