/*
 * Collects a snapshot of how ready the device is for image work (storage, app cache folders,
 * permissions, heap use and OS version) into one report built from nested mutable data classes,
 * and turns that report into compression settings. checkImageProcessingEnvironment runs five
 * private checks in a fixed order. Each check catches its own exceptions and flags only its own
 * section, so one failed check leaves the other sections filled. The cache check also creates
 * missing subfolders and deletes cached files older than 24 hours, so building a report changes
 * files on disk. getOptimizedImageProcessingParams builds a fresh report on every call and picks
 * one of three tiers, then applies a HarmonyOS 2 override last.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * 图片处理优化器
 * 确保所有图片处理与环境完好匹配
 */
object ImageProcessingOptimizer {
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
     * 存储空间信息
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
     * 缓存目录信息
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

    /**
     * 文件权限信息
     */
    data class FilePermissionInfo(
        var hasCameraPermission: Boolean = false,
        var hasStoragePermission: Boolean = false,
        var hasInternetPermission: Boolean = false,
        var hasError: Boolean = false,
        var errorMessage: String? = null
    )

    /**
     * 内存状态信息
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

    /**
     * 系统兼容性信息
     */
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
     * 执行图片处理环境检查
     */
    fun checkImageProcessingEnvironment(context: Context): ProcessingEnvironmentReport {
        // Every section starts with its defaults. If the outer catch fires, sections assigned
        // before the failure keep their values and the rest keep zeros and false.
        val report = ProcessingEnvironmentReport()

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
            // Falls back to the text meaning "unknown error" when the exception has no message, so
            // a failed report always has a non-null errorMessage.
            report.errorMessage = e.message ?: "未知错误"
        }

        return report
    }

    /**
     * 检查存储空间
     */
    private fun checkStorageSpace(context: Context): StorageSpaceInfo {
        // Fields set before an exception keep their values and the rest stay at 0 or false. A
        // partly filled section therefore comes back with hasError set to true.
        val info = StorageSpaceInfo()

        try {
            // 内部存储
            val internalDir = context.filesDir
            val internalStat = StatFs(internalDir.path)
            // Bytes are the block count times the block size, using the Long getters. For example,
            // 25,600 free blocks of 4096 bytes give 104,857,600 bytes.
            val internalAvailable = internalStat.availableBlocksLong * internalStat.blockSizeLong
            val internalTotal = internalStat.blockCountLong * internalStat.blockSizeLong

            info.internalAvailable = internalAvailable
            info.internalTotal = internalTotal
            // Integer division truncates to whole MB, so 104,857,599 bytes gives 99 MB and fails
            // the 100 MB threshold below.
            info.internalAvailableMB = internalAvailable / (1024 * 1024)
            info.internalTotalMB = internalTotal / (1024 * 1024)

            // 外部存储
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // Runs only when external storage is mounted. Otherwise the external fields stay 0
                // and isExternalSufficient ends up false.
                val externalDir = Environment.getExternalStorageDirectory()
                val externalStat = StatFs(externalDir.path)
                val externalAvailable = externalStat.availableBlocksLong * externalStat.blockSizeLong
                val externalTotal = externalStat.blockCountLong * externalStat.blockSizeLong

                info.externalAvailable = externalAvailable
                info.externalTotal = externalTotal
                info.externalAvailableMB = externalAvailable / (1024 * 1024)
                info.externalTotalMB = externalTotal / (1024 * 1024)
            }

            // 检查是否充足（至少100MB）
            info.isInternalSufficient = info.internalAvailableMB >= 100
            // Both thresholds compare the truncated MB values, so exactly 100 MB counts as
            // sufficient.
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

            // 检查压缩图片缓存目录
            val compressedDir = File(cacheDir, "compressed_images")
            info.compressedDirExists = compressedDir.exists()
            // canWrite is false for a folder that does not exist, so mkdirs then tries to create
            // it and reports true only if it made the folder. compressedDirExists was read before
            // this step, so a new report can show exists false with writable true.
            info.compressedDirWritable = compressedDir.canWrite() || compressedDir.mkdirs()

            // 检查鸿蒙兼容缓存目录
            val harmonyDir = File(cacheDir, "harmony_compressed_images")
            info.harmonyDirExists = harmonyDir.exists()
            // After this line, cleanExpiredCache deletes old files in both subfolders. It swallows
            // its own errors, so a cleanup failure never sets hasError on this section.
            info.harmonyDirWritable = harmonyDir.canWrite() || harmonyDir.mkdirs()

            // 清理过期缓存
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

        // Camera and storage permissions are delegated to XPermissionManager. The internet
        // permission is read directly from the context.
        try {
            // 检查相机权限
            info.hasCameraPermission = XPermissionManager.getInstance().hasCameraPermission(context)

            // 检查存储权限
            info.hasStoragePermission = XPermissionManager.getInstance().hasStoragePermission(context)

            // 检查网络权限
            info.hasInternetPermission = context.checkSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED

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
            // maxMemory is the heap ceiling and totalMemory is the heap allocated so far.
            // freeMemory is the unused part of the allocated heap only, so freeMemoryMB can be low
            // while the heap can still grow.
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory

            info.maxMemoryMB = maxMemory / (1024 * 1024)
            info.totalMemoryMB = totalMemory / (1024 * 1024)
            info.freeMemoryMB = freeMemory / (1024 * 1024)
            info.usedMemoryMB = usedMemory / (1024 * 1024)
            // The product is a Long, so it cannot overflow, and the percentage is truncated. For
            // example, 96 MB used of a 256 MB ceiling gives 37.
            info.memoryUsagePercent = ((usedMemory * 100) / maxMemory).toInt()

            // 检查内存是否充足（至少50MB可用）
            info.isMemorySufficient = info.freeMemoryMB >= 50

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

            // 检查鸿蒙系统
            info.isHarmonyOS = XPermissionManager.isHarmonyOS()
            info.isHarmonyOS2 = XPermissionManager.isHarmonyOS2()

            // 检查Android版本
            info.isAndroid10Plus = info.sdkVersion >= 29
            // SDK levels 29, 30 and 33 correspond to Android 10, 11 and 13.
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
            // 86,400,000 milliseconds. The L suffix makes the product a Long.
            val twentyFourHours = 24 * 60 * 60 * 1000L

            // 清理压缩图片缓存
            val compressedDir = File(cacheDir, "compressed_images")
            cleanDirectory(compressedDir, currentTime, twentyFourHours)

            // 清理鸿蒙兼容缓存
            val harmonyDir = File(cacheDir, "harmony_compressed_images")
            cleanDirectory(harmonyDir, currentTime, twentyFourHours)

            LogUtils.d(TAG, "缓存清理完成")

        } catch (e: Exception) {
            LogUtils.e(TAG, "缓存清理失败: ${e.message}")
        }
    }

    /**
     * 清理目录
     */
    private fun cleanDirectory(directory: File, currentTime: Long, maxAge: Long) {
        // A missing path, or a path that is a plain file, is skipped without logging.
        if (!directory.exists() || !directory.isDirectory) return

        var deletedCount = 0
        // listFiles returns null on an I/O error, and the method then returns without deleting
        // anything.
        val files = directory.listFiles() ?: return
        for (file in files) {
            // Only regular files are aged. Subfolders and their contents are left alone.
            if (file.isFile) {
                // For example, a file last modified 25 hours ago has an age of 90,000,000 ms,
                // which exceeds 86,400,000 and gets it deleted. The comparison is strict, so a
                // file exactly 24 hours old stays. lastModified returns 0 when it cannot be read,
                // which makes the age huge and marks the file for deletion.
                val age = currentTime - file.lastModified()
                if (age > maxAge) {
                    // A failed delete is skipped silently and is not counted.
                    if (file.delete()) {
                        deletedCount++
                    }
                }
            }
        }

        if (deletedCount > 0) {
            LogUtils.d(TAG, "清理目录 ${directory.name}: 删除了 $deletedCount 个过期文件")
        }
    }

    /**
     * 获取优化的图片处理参数
     */
    fun getOptimizedImageProcessingParams(context: Context): ImageProcessingParams {
        // The defaults of 85, 2000 and 2 MB never survive, because each branch below sets all
        // three fields.
        val params = ImageProcessingParams()

        // A full check runs on every call, including folder creation and cache cleanup, so this
        // method is not side-effect free.
        val report = checkImageProcessingEnvironment(context)

        // 根据内存与存储空间调整参数
        if (report.memoryStatus.isMemorySufficient && report.storageSpace.isInternalSufficient) {
            // This tier needs both at least 50 MB free in the allocated heap and at least 100 MB
            // of internal storage. When either fails, usage above 80 percent selects the 70/1500/2
            // MB tier regardless of which test failed. For example, 30 MB free at 85 percent gives
            // 70/1500/2 MB, and 30 MB free at 60 percent gives 85/2000/3 MB.
            params.compressionQuality = 95
            params.maxImageSize = 3000
            params.maxFileSize = 5L * 1024 * 1024 // 5MB
        } else if (report.memoryStatus.memoryUsagePercent > 80) {
            // 内存紧张时进一步降低
            params.compressionQuality = 70
            params.maxImageSize = 1500
            params.maxFileSize = 2L * 1024 * 1024 // 2MB
        } else {
            // 资源受限时降低质量
            params.compressionQuality = 85
            params.maxImageSize = 2000
            params.maxFileSize = 3L * 1024 * 1024 // 3MB
        }

        // 鸿蒙系统特殊处理
        if (report.systemCompatibility.isHarmonyOS2) {
            // 鸿蒙2.0优化参数
            params.compressionQuality = 95
            // Runs after the tier choice and overwrites it, so a HarmonyOS 2 device always gets
            // 95/3000/5 MB whatever its memory or storage.
            params.maxImageSize = 3000
            params.maxFileSize = 5L * 1024 * 1024
        }

        // Integer division prints the file size limit in whole MB.
        LogUtils.d(TAG, "优化参数: 质量=${params.compressionQuality}, 尺寸=${params.maxImageSize}, 大小=${params.maxFileSize/1024/1024}MB")
        return params
    }

    /**
     * 图片处理参数
     */
    data class ImageProcessingParams(
        var compressionQuality: Int = 85,
        var maxImageSize: Int = 2000,
        var maxFileSize: Long = 2L * 1024 * 1024
    )
}
