/*
 * Checks the device's readiness for image work and turns the result into compression settings.
 * checkImageProcessingEnvironment runs five independent probes in a fixed order: storage, cache
 * directories, permissions, heap memory and OS version. Each probe fills its own mutable info
 * object, and the five are collected into one ProcessingEnvironmentReport. The cache probe has
 * side effects: it may create two subdirectories and delete files in them older than a day.
 * getOptimizedImageProcessingParams runs the full check on every call and maps memory, storage and
 * HarmonyOS 2 status onto one of three quality tiers.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * 图片处理优化器
 * 检查图片处理环境并给出相应的处理参数
 */
object ImageProcessingOptimizer {
    
    /**
     * Log tag shared by every message from this object.
     */
    private const val TAG = "ImageProcessingOptimizer"
    
    /**
     * 环境检查结果
     */
    data class ProcessingEnvironmentReport(
        var storageSpace: StorageSpaceInfo = StorageSpaceInfo(),
        var cacheDirectory: CacheDirectoryInfo = CacheDirectoryInfo(),
        var filePermissions: FilePermissionInfo = FilePermissionInfo(),
        var memoryStatus: MemoryStatusInfo = MemoryStatusInfo(),
        var systemCompatibility: SystemCompatibilityInfo = SystemCompatibilityInfo(),
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    /**
     * Raw byte counts sit beside whole-megabyte values; the MB fields are what the sufficiency
     * checks compare. External fields stay 0 when external storage is not mounted.
     */
    data class StorageSpaceInfo(
        var internalAvailable: Long = 0,
        var internalTotal: Long = 0,
        var internalAvailableMB: Long = 0,
        var internalTotalMB: Long = 0,
        var externalAvailable: Long = 0,
        var externalTotal: Long = 0,
        var externalAvailableMB: Long = 0,
        var externalTotalMB: Long = 0,
        var isInternalSufficient: Boolean = false,
        var isExternalSufficient: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    /**
     * The exists flags record the state before any mkdirs call in checkCacheDirectory, so a
     * directory created during the check still reads false here.
     */
    data class CacheDirectoryInfo(
        var cacheDirExists: Boolean = false,
        var cacheDirWritable: Boolean = false,
        var cacheDirPath: String = "",
        var compressedDirExists: Boolean = false,
        var compressedDirWritable: Boolean = false,
        var harmonyDirExists: Boolean = false,
        var harmonyDirWritable: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    data class FilePermissionInfo(
        var hasCameraPermission: Boolean = false,
        var hasStoragePermission: Boolean = false,
        var hasInternetPermission: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    /**
     * All MB fields are truncated by integer division, so a value under 1 MB reads as 0.
     */
    data class MemoryStatusInfo(
        var maxMemoryMB: Long = 0,
        var totalMemoryMB: Long = 0,
        var freeMemoryMB: Long = 0,
        var usedMemoryMB: Long = 0,
        var memoryUsagePercent: Int = 0,
        var isMemorySufficient: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    data class SystemCompatibilityInfo(
        var androidVersion: String = "",
        var sdkVersion: Int = 0,
        var deviceBrand: String = "",
        var deviceModel: String = "",
        var isHarmonyOS: Boolean = false,
        var isHarmonyOS2: Boolean = false,
        var isAndroid10Plus: Boolean = false,
        var isAndroid11Plus: Boolean = false,
        var isAndroid13Plus: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )
    
    /**
     * 执行完整的环境检查
     */
    fun checkImageProcessingEnvironment(context: Context): ProcessingEnvironmentReport {
        // Starts with default sub-objects so a failure partway through still returns a complete
        // report, with the unfinished sections left at their defaults.
        val report = ProcessingEnvironmentReport()
        
        // Every probe catches its own exceptions and records them in its own
        // hasError/errorMessage. The top-level hasError is set only when an exception escapes to
        // this outer catch.
        try {
            // 1. 检查存储空间
            report.storageSpace = checkStorageSpace(context)
            
            // 2. 检查缓存目录
            report.cacheDirectory = checkCacheDirectory(context)
            
            // 3. 检查文件权限
            report.filePermissions = checkFilePermissions(context)
            
            // 4. 检查内存状态
            report.memoryStatus = checkMemoryStatus()
            
            // 5. 检查系统兼容性
            report.systemCompatibility = checkSystemCompatibility()
            
            LogUtils.d(TAG, "环境检查完成: $report")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "环境检查失败: ${e.message}")
            report.hasError = true
            // Unlike the sub-checks, which may store a null message, the top-level errorMessage
            // always falls back to a fixed text.
            report.errorMessage = e.message ?: "未知错误"
        }
        return report
    }
    
    /**
     * 检查存储空间
     */
    private fun checkStorageSpace(context: Context): StorageSpaceInfo {
        val info = StorageSpaceInfo()
        try {
            val internalDir = context.filesDir
            val internalStat = StatFs(internalDir.path)
            // Bytes equal blocks times block size. For example, 25,600 free blocks of 4,096 bytes
            // gives 104,857,600 bytes, which is exactly 100 MB and passes the threshold below.
            val internalAvailable = internalStat.availableBlocksLong * internalStat.blockSizeLong
            val internalTotal = internalStat.blockCountLong * internalStat.blockSizeLong
            info.internalAvailable = internalAvailable
            info.internalTotal = internalTotal
            info.internalAvailableMB = internalAvailable / 1024 / 1024
            info.internalTotalMB = internalTotal / 1024 / 1024
            
            // External space is measured only when the state string equals MEDIA_MOUNTED;
            // read-only or absent media leave every external field at 0.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val externalDir = Environment.getExternalStorageDirectory()
                val externalStat = StatFs(externalDir.path)
                val externalAvailable = externalStat.availableBlocksLong * externalStat.blockSizeLong
                val externalTotal = externalStat.blockCountLong * externalStat.blockSizeLong
                info.externalAvailable = externalAvailable
                info.externalTotal = externalTotal
                info.externalAvailableMB = externalAvailable / 1024 / 1024
                info.externalTotalMB = externalTotal / 1024 / 1024
            }
            
            // 至少需要100MB可用空间
            info.isInternalSufficient = info.internalAvailableMB >= 100
            // With the external values left at 0 when unmounted, this flag is false in that case
            // as well.
            info.isExternalSufficient = info.externalAvailableMB >= 100
            
            LogUtils.d(TAG, "存储空间检查: 内部=${info.internalAvailableMB}MB/${info.internalTotalMB}MB, 外部=${info.externalAvailableMB}MB/${info.externalTotalMB}MB")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储空间检查失败: ${e.message}")
            info.hasError = true
            info.errorMessage = e.message
        }
        return info
    }
    
    /**
     * 检查缓存目录
     */
    private fun checkCacheDirectory(context: Context): CacheDirectoryInfo {
        val info = CacheDirectoryInfo()
        try {
            val cacheDir = context.cacheDir
            info.cacheDirExists = cacheDir.exists()
            info.cacheDirWritable = cacheDir.canWrite()
            info.cacheDirPath = cacheDir.absolutePath
            
            // Only this directory and the harmony one are created and cleaned here; the main cache
            // directory is read and never modified.
            val compressedDir = File(cacheDir, "compressed_images")
            info.compressedDirExists = compressedDir.exists()
            // mkdirs is tried only when canWrite is false. For a directory that already exists but
            // is not writable, mkdirs returns false, so the flag stays false.
            info.compressedDirWritable = compressedDir.canWrite() || compressedDir.mkdirs()
            
            val harmonyDir = File(cacheDir, "harmony_compressed_images")
            info.harmonyDirExists = harmonyDir.exists()
            info.harmonyDirWritable = harmonyDir.canWrite() || harmonyDir.mkdirs()
            
            // 清理过期的缓存文件
            cleanExpiredCache(context)
            
            LogUtils.d(TAG, "缓存目录检查: 主缓存=${info.cacheDirWritable}, 压缩缓存=${info.compressedDirWritable}, 鸿蒙缓存=${info.harmonyDirWritable}")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "缓存目录检查失败: ${e.message}")
            info.hasError = true
            info.errorMessage = e.message
        }
        return info
    }
    
    /**
     * 检查文件权限
     */
    private fun checkFilePermissions(context: Context): FilePermissionInfo {
        val info = FilePermissionInfo()
        try {
            // Camera and storage results come from XPermissionManager, while the internet check
            // asks the Context directly.
            info.hasCameraPermission = XPermissionManager.getInstance().hasCameraPermission(context)
            info.hasStoragePermission = XPermissionManager.getInstance().hasStoragePermission(context)
            info.hasInternetPermission = context.checkSelfPermission(Manifest.permission.INTERNET) == 
                android.content.pm.PackageManager.PERMISSION_GRANTED
            
            LogUtils.d(TAG, "权限检查: 相机=${info.hasCameraPermission}, 存储=${info.hasStoragePermission}, 网络=${info.hasInternetPermission}")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "权限检查失败: ${e.message}")
            info.hasError = true
            info.errorMessage = e.message
        }
        return info
    }
    
    /**
     * 检查内存状态
     */
    private fun checkMemoryStatus(): MemoryStatusInfo {
        val info = MemoryStatusInfo()
        try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            // Used memory means the currently allocated heap minus its free part, not a share of
            // the process limit.
            val usedMemory = totalMemory - freeMemory
            
            info.maxMemoryMB = maxMemory / 1024 / 1024
            info.totalMemoryMB = totalMemory / 1024 / 1024
            info.freeMemoryMB = freeMemory / 1024 / 1024
            info.usedMemoryMB = usedMemory / 1024 / 1024
            // The percentage is taken against the heap ceiling maxMemory and truncated. For
            // example, 192 MB used of a 256 MB maximum gives 75.
            info.memoryUsagePercent = (usedMemory * 100 / maxMemory).toInt()
            
            // Measures only free space inside the heap already allocated. A small but growable
            // heap can fail this test even when maxMemory leaves plenty of room.
            info.isMemorySufficient = info.freeMemoryMB >= 50 // 至少50MB可用内存
            
            LogUtils.d(TAG, "内存状态: 最大=${info.maxMemoryMB}MB, 已用=${info.usedMemoryMB}MB, 空闲=${info.freeMemoryMB}MB, 使用率=${info.memoryUsagePercent}%")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "内存状态检查失败: ${e.message}")
            info.hasError = true
            info.errorMessage = e.message
        }
        return info
    }
    
    /**
     * 检查系统兼容性
     */
    private fun checkSystemCompatibility(): SystemCompatibilityInfo {
        val info = SystemCompatibilityInfo()
        try {
            info.androidVersion = Build.VERSION.RELEASE
            info.sdkVersion = Build.VERSION.SDK_INT
            info.deviceBrand = Build.BRAND
            info.deviceModel = Build.MODEL
            
            info.isHarmonyOS = XPermissionManager.isHarmonyOS()
            info.isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            
            // API levels 29, 30 and 33 are Android 10, 11 and 13 respectively.
            info.isAndroid10Plus = info.sdkVersion >= 29
            info.isAndroid11Plus = info.sdkVersion >= 30
            info.isAndroid13Plus = info.sdkVersion >= 33
            
            LogUtils.d(TAG, "系统兼容性: ${info.deviceBrand} ${info.deviceModel}, Android ${info.androidVersion}, 鸿蒙=${info.isHarmonyOS}, 鸿蒙2.0=${info.isHarmonyOS2}")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "系统兼容性检查失败: ${e.message}")
            info.hasError = true
            info.errorMessage = e.message
        }
        return info
    }
    
    /**
     * 清理过期缓存
     */
    private fun cleanExpiredCache(context: Context) {
        try {
            val cacheDir = context.cacheDir
            val currentTime = System.currentTimeMillis()
            // 86,400,000 ms.
            val maxAge = 24 * 60 * 60 * 1000L // 24小时
            
            // 清理图片压缩缓存
            val compressedDir = File(cacheDir, "compressed_images")
            cleanDirectory(compressedDir, currentTime, maxAge)
            
            // 清理鸿蒙压缩缓存
            val harmonyDir = File(cacheDir, "harmony_compressed_images")
            cleanDirectory(harmonyDir, currentTime, maxAge)
            
            LogUtils.d(TAG, "缓存清理完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "缓存清理失败: ${e.message}")
        }
    }
    
    /**
     * 清理指定目录
     */
    private fun cleanDirectory(directory: File, currentTime: Long, maxAge: Long) {
        // A missing path or a plain file is ignored, so cleanup before the directory first exists
        // is a no-op.
        if (!directory.exists() || !directory.isDirectory) return
        
        // listFiles returns null on an I/O error, which is treated like an empty directory.
        val files = directory.listFiles() ?: return
        var deletedCount = 0
        
        // Non-recursive: only regular files at the top level are candidates, and subdirectories
        // are left alone. A file is removed only when its age strictly exceeds maxAge, so one
        // modified 25 hours ago goes and one exactly 24 hours old stays. A failed delete is
        // skipped silently and not counted.
        files.forEach { file ->
            if (file.isFile && currentTime - file.lastModified() > maxAge) {
                if (file.delete()) {
                    deletedCount++
                }
            }
        }
        
        if (deletedCount > 0) {
            LogUtils.d(TAG, "清理目录 ${directory.name}: 删除了 $deletedCount 个过期文件")
        }
    }
    
    /**
     * 根据环境检查结果优化图片处理参数
     */
    fun getOptimizedImageProcessingParams(context: Context): ImageProcessingParams {
        val params = ImageProcessingParams()
        // Every call repeats the full environment check, including directory creation and
        // expired-file cleanup.
        val report = checkImageProcessingEnvironment(context)
        
        // 根据内存和存储状态调整
        if (report.memoryStatus.isMemorySufficient && report.storageSpace.isInternalSufficient) {
            params.compressionQuality = 95
            params.maxImageSize = 3000
            params.maxFileSize = 5 * 1024 * 1024L   // 5MB
        } else if (report.memoryStatus.memoryUsagePercent > 80) {
            params.compressionQuality = 70
            params.maxImageSize = 1500
            params.maxFileSize = 2 * 1024 * 1024L   // 2MB
        } else {
            params.compressionQuality = 85
            params.maxImageSize = 2000
            params.maxFileSize = 3 * 1024 * 1024L   // 3MB
        }
        
        // 鸿蒙2.0系统使用高质量参数
        if (report.systemCompatibility.isHarmonyOS2) {
            params.compressionQuality = 95
            params.maxImageSize = 3000
            params.maxFileSize = 5 * 1024 * 1024L  // 5MB
        }
        
        // The MB figure is truncated, although every tier here is a whole number of megabytes.
        LogUtils.d(TAG, "优化参数: 质量=${params.compressionQuality}, 尺寸=${params.maxImageSize}, 大小=${params.maxFileSize / 1024 / 1024}MB")
        
        return params
    }
    
    /**
     * 优化的图片处理参数
     */
    data class ImageProcessingParams(
        var compressionQuality: Int = 85,
        var maxImageSize: Int = 2000,
        var maxFileSize: Long = 2 * 1024 * 1024
    )
}
