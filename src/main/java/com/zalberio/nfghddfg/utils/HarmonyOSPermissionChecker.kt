/*
 * Decides whether the app may use shared external storage, with a different rule for each system
 * type that SystemDetectionUtils reports. Each of the two public entry points logs the device
 * details, switches on the detected type and hands off to one private check per branch. The
 * private checks read runtime grants through ContextCompat and the external storage state, and
 * some of them create folders on disk to probe for write access. The general checks mostly need
 * both read and write grants and list each denied grant in missingPermissions. The save checks
 * pass on any single grant and return an empty list, or a lone STORAGE_NOT_MOUNTED marker when
 * storage is not mounted; the object holds no state between calls, so call order does not matter.
 */
package com.zalberio.nfghddfg.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 存储权限检查器
 * 按检测到的系统类型选择对应的权限检查逻辑
 */
object HarmonyOSPermissionChecker {

    /**
     * Log tag shared by every message this object writes, so filtering on it shows the whole
     * decision path of one check.
     */
    private const val TAG = "HarmonyOSPermissionChecker"

    /**
     * 权限检查结果
     */
    data class PermissionCheckResult(
        val hasPermission: Boolean,
        val message: String,
        val missingPermissions: List<String>
    )

    /**
     * 检查存储权限
     */
    fun checkStoragePermission(context: Context): PermissionCheckResult {
        /**
         * Any Exception thrown by detection or by a branch check is caught here and turned into a
         * failed result with an empty missingPermissions list, so a detection failure reads as "no
         * permission" rather than a crash.
         */
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统存储权限检查开始 ===")

            // Detection runs again on every call because nothing here caches the type, and
            // getSystemInfo is used only for the log lines below.
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()

            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")

            // Only the five listed types get a vendor rule; every other SystemType value,
            // including any added later, falls to the standard check in the else branch.
            when (systemType) {
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    return checkHarmony2StoragePermission(context)
                }
                SystemDetectionUtils.SystemType.HARMONY_OS -> {
                    return checkHarmonyStoragePermission(context)
                }
                SystemDetectionUtils.SystemType.COLOROS -> {
                    // ColorOS使用OPPO的兼容性方法
                    LogUtils.d(TAG, "检测到ColorOS系统，使用OPPO兼容性权限检查")
                    return checkColorOSStoragePermission(context)
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    // MIUI使用小米的兼容性方法
                    LogUtils.d(TAG, "检测到MIUI系统，使用小米兼容性权限检查")
                    return checkMIUIStoragePermission(context)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    // EMUI使用华为的兼容性方法
                    LogUtils.d(TAG, "检测到EMUI系统，使用华为兼容性权限检查")
                    return checkEMUIStoragePermission(context)
                }
                else -> {
                    // Logged at warn level, unlike the vendor branches, so an unrecognised device
                    // stands out in the log.
                    LogUtils.w(TAG, "其他系统，使用标准权限检查")
                    return checkStandardStoragePermission(context)
                }
            }

        } catch (e: Exception) {
            // Only the exception message goes into the result; the stack trace is printed to
            // standard error and not kept.
            LogUtils.e(TAG, "权限检查失败: ${e.message}")
            e.printStackTrace()
            PermissionCheckResult(false, "权限检查异常: ${e.message}", emptyList())
        }
    }

    /**
     * 鸿蒙2.0设备权限检查
     */
    private fun checkHarmony2StoragePermission(context: Context): PermissionCheckResult {
        // Names are stored as short strings such as "READ_EXTERNAL_STORAGE", not as the full
        // Manifest constant values, so callers comparing against Manifest.permission will not
        // match.
        val missingPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "鸿蒙2.0: 开始检查存储权限")

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Read is checked before write, so when both are denied the list order is READ then WRITE.
        if (hasRead) {
            grantedPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "鸿蒙2.0: READ_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "鸿蒙2.0: READ_EXTERNAL_STORAGE权限缺失")
        }

        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (hasWrite) {
            grantedPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "鸿蒙2.0: WRITE_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "鸿蒙2.0: WRITE_EXTERNAL_STORAGE权限缺失")
        }

        // 检查存储状态
        val externalStorageState = Environment.getExternalStorageState()
        // Only an exact match with MEDIA_MOUNTED counts; a read-only mount reports a different
        // state string and is treated as not mounted.
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState
        LogUtils.d(TAG, "鸿蒙2.0: 存储状态: $externalStorageState, 已挂载: $isMounted")

        // 检查关键目录
        val testDirs = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )

        var canWriteToDirs = false
        val writableDirs = mutableListOf<String>()

        // A missing folder is created first, and one that cannot be created is skipped, not
        // treated as a failure, so calling this check can create the Movies, DCIM and Pictures
        // folders as a side effect.
        for (dir in testDirs) {
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtils.w(TAG, "鸿蒙2.0: 目录创建失败: ${dir.absolutePath}")
                continue
            }
            // canWriteToDirs turns true on the first writable folder and is never reset, so one
            // writable folder out of the three is enough.
            if (dir.canWrite()) {
                canWriteToDirs = true
                writableDirs.add(dir.absolutePath)
                LogUtils.d(TAG, "鸿蒙2.0: 目录可写: ${dir.absolutePath}")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0: 目录不可写: ${dir.absolutePath}")
            }
        }

        // 综合判断：基本权限 + 存储状态 + 可写目录
        val hasBasicPermissions = hasRead && hasWrite

        // All three conditions must hold. Example: read and write granted, storage mounted, but no
        // folder writable gives false with the message showing 基本权限: true, 存储挂载: true, 可写目录:
        // false, while missingPermissions stays empty.
        val finalHasPermission = hasBasicPermissions && isMounted && canWriteToDirs

        val message = if (finalHasPermission) {
            "鸿蒙2.0: 存储权限检查通过"
        } else {
            "鸿蒙2.0: 存储权限不足 - 基本权限: $hasBasicPermissions, 存储挂载: $isMounted, 可写目录: $canWriteToDirs"
        }

        // missingPermissions reflects only the two grants, so a failure caused by mount state or
        // folders has to be read from the message.
        val result = PermissionCheckResult(finalHasPermission, message, missingPermissions)
        LogUtils.d(TAG, "鸿蒙2.0权限检查结果: ${result.message}")

        return result
    }

    /**
     * 鸿蒙系统权限检查
     */
    private fun checkHarmonyStoragePermission(context: Context): PermissionCheckResult {
        // Same grant and mount test as the 鸿蒙2.0 branch but without any folder probing, so this
        // check never touches the file system.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "鸿蒙系统: 开始检查存储权限")

        // 华为/鸿蒙系统的存储状态检查
        val externalStorageState = Environment.getExternalStorageState()
        // Read before the grants only for logging order; the result is combined with the grants
        // further down regardless.
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "鸿蒙系统: 存储状态: $externalStorageState, 已挂载: $isMounted")

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        val hasBasicPermissions = hasRead && hasWrite
        // Both names are added independently, so the list holds zero, one or two entries in READ,
        // WRITE order.
        if (!hasRead) missingPermissions.add("READ_EXTERNAL_STORAGE")
        if (!hasWrite) missingPermissions.add("WRITE_EXTERNAL_STORAGE")

        // 综合判断：权限 + 存储状态
        val finalHasPermission = hasBasicPermissions && isMounted

        val message = if (finalHasPermission) {
            "鸿蒙系统: 存储权限检查通过"
        } else {
            "鸿蒙系统: 存储权限不足 - 必需权限: $hasBasicPermissions, 存储挂载: $isMounted"
        }

        // missingPermissions lists READ or WRITE when denied, so a failure caused only by unmounted
        // storage carries an empty list.
        val result = PermissionCheckResult(finalHasPermission, message, missingPermissions)
        LogUtils.d(TAG, "鸿蒙系统权限检查结果: ${result.message}")

        return result
    }

    /**
     * ColorOS权限检查
     */
    private fun checkColorOSStoragePermission(context: Context): PermissionCheckResult {
        // Follows the 鸿蒙2.0 shape but probes five folders, two of them under the OPPO path, and
        // switches the grant test on API 33 and above.
        val missingPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "ColorOS: 开始检查存储权限")

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (hasRead) {
            grantedPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "ColorOS: READ_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "ColorOS: READ_EXTERNAL_STORAGE权限缺失")
        }

        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (hasWrite) {
            grantedPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "ColorOS: WRITE_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "ColorOS: WRITE_EXTERNAL_STORAGE权限缺失")
        }

        // 检查存储状态
        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState
        LogUtils.d(TAG, "ColorOS: 存储状态: $externalStorageState, 已挂载: $isMounted")

        // 检查关键目录
        val testDirs = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            // OPPO特定的目录
            File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Camera"),
            File(Environment.getExternalStorageDirectory(), "OPPO/DCIM/Video")
        )

        var canWriteToDirs = false
        val writableDirs = mutableListOf<String>()

        for (dir in testDirs) {
            // As in the 鸿蒙2.0 branch, uncreatable folders are skipped, so this can create DCIM,
            // Movies, Pictures and the two OPPO subfolders on disk.
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtils.w(TAG, "ColorOS: 目录创建失败: ${dir.absolutePath}")
                continue
            }
            if (dir.canWrite()) {
                canWriteToDirs = true
                writableDirs.add(dir.absolutePath)
                LogUtils.d(TAG, "ColorOS: 目录可写: ${dir.absolutePath}")
            } else {
                LogUtils.w(TAG, "ColorOS: 目录不可写: ${dir.absolutePath}")
            }
        }

        // 综合判断
        val hasBasicPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the pass test uses the two media grants instead of read and write, but
            // READ and WRITE denials already added above stay in the list. Example: API 33 with
            // nothing granted lists READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO.
            val hasMediaImages = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val hasMediaVideo = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            if (!hasMediaImages) missingPermissions.add("READ_MEDIA_IMAGES")
            if (!hasMediaVideo) missingPermissions.add("READ_MEDIA_VIDEO")
            hasMediaImages && hasMediaVideo
        } else {
            // Below API 33 the media grants are never queried, so the list can hold only the READ
            // and WRITE names.
            hasRead && hasWrite
        }
        // Needs read and write (READ_MEDIA_IMAGES and READ_MEDIA_VIDEO from API 33), mounted
        // storage, and at least one writable folder from the list above.
        val finalHasPermission = hasBasicPermissions && isMounted && canWriteToDirs

        // The failure message gives all three booleans so the failing condition can be seen
        // without the debug log.
        val message = if (finalHasPermission) {
            "ColorOS: 存储权限检查通过"
        } else {
            "ColorOS: 存储权限不足 - 基本权限: $hasBasicPermissions, 存储挂载: $isMounted, 可写目录: $canWriteToDirs"
        }

        val result = PermissionCheckResult(finalHasPermission, message, missingPermissions)
        LogUtils.d(TAG, "ColorOS权限检查结果: ${result.message}")

        return result
    }

    /**
     * MIUI权限检查
     */
    private fun checkMIUIStoragePermission(context: Context): PermissionCheckResult {
        // Lenient rule: any one of four grants, or a usable app-specific folder, passes, as long
        // as storage is mounted.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "MIUI: 开始检查存储权限")

        // 检查存储状态
        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState
        LogUtils.d(TAG, "MIUI: 存储状态: $externalStorageState, 已挂载: $isMounted")

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Below API 33 the media grants count as false without being queried, so only read, write
        // or the app folder can satisfy the check on older versions.
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        val hasMediaVideo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "MIUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasMediaVideo")

        // 检查应用专属目录访问
        val testDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HyShow")
        // Only existence or successful creation is tested, not canWrite. The folder lies in the
        // app's own external files area, which needs no storage grant, so this alone can make the
        // check pass with every grant denied.
        val canAccessAppDir = testDir.exists() || testDir.mkdirs()
        LogUtils.d(TAG, "MIUI: 应用专属目录可写: $canAccessAppDir, 路径: ${testDir.absolutePath}")

        // MIUI相对宽松的权限检查
        val hasAnyPermission = hasRead || hasWrite || hasMediaImages || hasMediaVideo || canAccessAppDir

        // Denied grants are listed even when the check passes. Example: only the app folder works,
        // giving hasPermission true with both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE in
        // the list.
        if (!hasRead) missingPermissions.add("READ_EXTERNAL_STORAGE")
        if (!hasWrite) missingPermissions.add("WRITE_EXTERNAL_STORAGE")

        // Mount state overrides everything else: unmounted storage fails the check even with every
        // grant and the app folder available.
        val finalHasPermission = hasAnyPermission && isMounted

        val message = if (finalHasPermission) {
            "MIUI: 存储权限检查通过"
        } else {
            "MIUI: 存储权限不足 - 有权限: $hasAnyPermission, 存储挂载: $isMounted"
        }

        val result = PermissionCheckResult(finalHasPermission, message, missingPermissions)
        LogUtils.d(TAG, "MIUI权限检查结果: ${result.message}")

        return result
    }

    /**
     * EMUI权限检查
     */
    private fun checkEMUIStoragePermission(context: Context): PermissionCheckResult {
        // Strictest vendor rule on grants but the simplest: read and write must both be granted,
        // and neither mount state nor folders nor the API 33 media grants are consulted.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "EMUI: 开始检查存储权限")

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        if (!hasRead) missingPermissions.add("READ_EXTERNAL_STORAGE")
        if (!hasWrite) missingPermissions.add("WRITE_EXTERNAL_STORAGE")

        // Example: read granted and write denied gives false with the list containing only
        // WRITE_EXTERNAL_STORAGE.
        val finalHasPermission = hasRead && hasWrite

        val message = if (finalHasPermission) {
            "EMUI: 存储权限检查通过"
        } else {
            "EMUI: 存储权限不足"
        }

        val result = PermissionCheckResult(finalHasPermission, message, missingPermissions)
        LogUtils.d(TAG, "EMUI权限检查结果: ${result.message}")

        return result
    }

    /**
     * 标准Android权限检查
     */
    private fun checkStandardStoragePermission(context: Context): PermissionCheckResult {
        // Picks one permission pair by API level and requires both grants of that pair; mount
        // state and folders are not checked.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "标准Android: 开始检查存储权限")

        // Queried only on API 33 and above; elsewhere the value is false and is not used by the
        // level-below branch.
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        val hasMediaVideo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        // On API 33+ read and write are not consulted at all, and below 33 the media grants are
        // ignored. Example: API 30 with read granted and write denied gives false with missing
        // [WRITE_EXTERNAL_STORAGE].
        val hasStorage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasMediaImages) missingPermissions.add("READ_MEDIA_IMAGES")
            if (!hasMediaVideo) missingPermissions.add("READ_MEDIA_VIDEO")
            hasMediaImages && hasMediaVideo
        } else {
            val read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            val write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (!read) missingPermissions.add("READ_EXTERNAL_STORAGE")
            if (!write) missingPermissions.add("WRITE_EXTERNAL_STORAGE")
            read && write
        }

        val message = if (hasStorage) {
            "标准Android: 存储权限检查通过"
        } else {
            "标准Android: 存储权限不足"
        }

        // hasStorage alone decides the result here, since nothing else is combined in.
        val result = PermissionCheckResult(hasStorage, message, missingPermissions)
        LogUtils.d(TAG, "标准Android权限检查结果: ${result.message}")

        return result
    }

    /**
     * 检查用于保存操作的存储权限
     */
    fun checkStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Same dispatch and exception handling as checkStoragePermission, but each branch uses the
        // looser save variant.
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统存储权限检查（保存操作）开始 ===")

            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()

            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")

            // Each type maps to the save check of the same vendor, so a detected type gets
            // matching rules in both entry points.
            when (systemType) {
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    return checkHarmony2StoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.HARMONY_OS -> {
                    return checkHarmonyStoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.COLOROS -> {
                    LogUtils.d(TAG, "检测到ColorOS系统，使用OPPO兼容性权限检查（保存操作）")
                    return checkColorOSStoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    LogUtils.d(TAG, "检测到MIUI系统，使用小米兼容性权限检查（保存操作）")
                    return checkMIUIStoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    LogUtils.d(TAG, "检测到EMUI系统，使用华为兼容性权限检查（保存操作）")
                    return checkEMUIStoragePermissionForSave(context)
                }
                else -> {
                    LogUtils.w(TAG, "其他系统，使用标准权限检查（保存操作）")
                    return checkStandardStoragePermissionForSave(context)
                }
            }

        } catch (e: Exception) {
            // Same failure shape as the general entry point, so callers cannot tell from the
            // result which entry point failed.
            LogUtils.e(TAG, "权限检查失败: ${e.message}")
            e.printStackTrace()
            PermissionCheckResult(false, "权限检查异常: ${e.message}", emptyList())
        }
    }

    /**
     * 鸿蒙2.0设备权限检查（用于保存操作）
     */
    private fun checkHarmony2StoragePermissionForSave(context: Context): PermissionCheckResult {
        // Checks mount state first and returns early, so no grant is queried when storage is not
        // mounted.
        LogUtils.d(TAG, "鸿蒙2.0: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "鸿蒙2.0: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            // STORAGE_NOT_MOUNTED is a marker, not a permission name, and is the only value a save
            // check ever puts in missingPermissions.
            return PermissionCheckResult(
                hasPermission = false,
                message = "鸿蒙2.0: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Below API 33 this stays false without a query; READ_MEDIA_VIDEO is not read in this
        // branch at all.
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "鸿蒙2.0权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")

        // 只要有任何一个权限就允许保存操作
        val hasAnyPermission = hasRead || hasWrite || hasMediaImages

        // Any one of read, write or READ_MEDIA_IMAGES passes. Example: API 34 with only
        // READ_MEDIA_IMAGES granted gives true. The list is empty even on failure, so callers
        // learn from hasPermission alone that grants are lacking.
        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "鸿蒙2.0: 存储权限检查通过（保存操作）" else "鸿蒙2.0: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "鸿蒙2.0权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * 鸿蒙系统权限检查（用于保存操作）
     */
    private fun checkHarmonyStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Same early mount return as the 鸿蒙2.0 save check, but READ_MEDIA_VIDEO also counts here.
        LogUtils.d(TAG, "鸿蒙系统: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "鸿蒙系统: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            return PermissionCheckResult(
                hasPermission = false,
                message = "鸿蒙系统: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        val hasMediaVideo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "鸿蒙系统权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasMediaVideo")

        // Four alternatives: on API 33+ a device with only READ_MEDIA_VIDEO granted passes here,
        // while the 鸿蒙2.0 save check would fail it.
        val hasAnyPermission = hasRead || hasWrite || hasMediaImages || hasMediaVideo

        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "鸿蒙系统: 存储权限检查通过（保存操作）" else "鸿蒙系统: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "鸿蒙系统权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * ColorOS权限检查（用于保存操作）
     */
    private fun checkColorOSStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Unlike the general ColorOS check, this variant probes no folders and creates nothing on
        // disk.
        LogUtils.d(TAG, "ColorOS: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "ColorOS: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            return PermissionCheckResult(
                hasPermission = false,
                message = "ColorOS: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "ColorOS权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")

        // Any one of three grants passes; READ_MEDIA_VIDEO is not consulted in this branch.
        val hasAnyPermission = hasRead || hasWrite || hasMediaImages

        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "ColorOS: 存储权限检查通过（保存操作）" else "ColorOS: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "ColorOS权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * MIUI权限检查（用于保存操作）
     */
    private fun checkMIUIStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Mirrors the general MIUI rule, including the app-folder fallback, but returns early when
        // unmounted and leaves missingPermissions empty.
        LogUtils.d(TAG, "MIUI: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "MIUI: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            return PermissionCheckResult(
                hasPermission = false,
                message = "MIUI: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        val hasMediaVideo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "MIUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasMediaVideo")

        // 检查应用专属目录访问
        val testDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HyShow")
        // Same side effect as the general MIUI check: the app-specific folder is created if
        // missing, and its creation alone passes the save check.
        val canAccessAppDir = testDir.exists() || testDir.mkdirs()
        LogUtils.d(TAG, "MIUI: 应用专属目录可写: $canAccessAppDir, 路径: ${testDir.absolutePath}")

        val hasAnyPermission = hasRead || hasWrite || hasMediaImages || hasMediaVideo || canAccessAppDir

        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "MIUI: 存储权限检查通过（保存操作）" else "MIUI: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "MIUI权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * EMUI权限检查（用于保存操作）
     */
    private fun checkEMUIStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Unlike the general EMUI check, this one checks mount state and passes on any single
        // grant instead of requiring both read and write.
        LogUtils.d(TAG, "EMUI: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "EMUI: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            return PermissionCheckResult(
                hasPermission = false,
                message = "EMUI: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // 检查应用级别权限
        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "EMUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")

        val hasAnyPermission = hasRead || hasWrite || hasMediaImages

        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "EMUI: 存储权限检查通过（保存操作）" else "EMUI: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "EMUI权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * 标准Android权限检查（用于保存操作）
     */
    private fun checkStandardStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Unlike the general standard check, read and write are queried on every API level here
        // and a single grant is enough.
        LogUtils.d(TAG, "标准Android: 开始检查存储权限（保存操作）")

        val externalStorageState = Environment.getExternalStorageState()
        val isMounted = Environment.MEDIA_MOUNTED == externalStorageState

        LogUtils.d(TAG, "标准Android: 存储状态: $externalStorageState, 已挂载: $isMounted")

        if (!isMounted) {
            return PermissionCheckResult(
                hasPermission = false,
                message = "标准Android: 存储未挂载",
                missingPermissions = listOf("STORAGE_NOT_MOUNTED")
            )
        }

        // Below API 33 this is false without a query, so only read or write can pass on older
        // versions.
        val hasMediaImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        val hasRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        LogUtils.d(TAG, "标准Android权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasRead")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWrite")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaImages")

        // Example: API 33+ with only WRITE_EXTERNAL_STORAGE granted gives true here, while the
        // general standard check fails that device because it looks only at the media grants.
        val hasAnyPermission = hasRead || hasWrite || hasMediaImages

        val result = PermissionCheckResult(
            hasPermission = hasAnyPermission,
            message = if (hasAnyPermission) "标准Android: 存储权限检查通过（保存操作）" else "标准Android: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "标准Android权限检查结果（保存操作）: ${result.message}")
        return result
    }
}
