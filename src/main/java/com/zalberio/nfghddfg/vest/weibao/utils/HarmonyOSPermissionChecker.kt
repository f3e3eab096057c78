/*
 * Decides whether the app may use shared storage, with one entry for general access and one for
 * saving. Each entry reads the system type from SystemDetectionUtils and hands the Context to the
 * matching private check. The checks read runtime permissions through ContextCompat and the mount
 * state through Environment, and some also probe or create folders, so running a check can leave
 * new directories behind. The general checks mostly require both legacy permissions plus extra
 * conditions, while the save checks accept any single grant once storage is mounted. The object
 * keeps no state between calls apart from its log tag.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 鸿蒙系统存储权限检查器
 * 包含鸿蒙2.0特殊处理
 */
object HarmonyOSPermissionChecker {

    private const val TAG = "HarmonyOSPermissionChecker"

    /**
     * Outcome of one check. hasPermission is the verdict, and message is a readable summary that,
     * on failure, often spells out the failing conditions. missingPermissions holds short names
     * such as READ_EXTERNAL_STORAGE, without the android.permission prefix, or the marker
     * STORAGE_NOT_MOUNTED from the save checks. An empty list does not mean success: mount or
     * folder failures in the general checks, and every denial in the save checks, still leave it
     * empty.
     */
    data class PermissionCheckResult(
        val hasPermission: Boolean,
        val message: String,
        val missingPermissions: List<String>
    )

    /**
     * 统一的存储权限检查入口
     */
    fun checkStoragePermission(context: Context): PermissionCheckResult {
        /**
         * Any Exception thrown by detection or by the chosen check is caught below and turned into
         * a failed result, so callers get a value instead of a throw.
         */
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统存储权限检查开始 ===")

            // Detection runs again on every call. The type picks the branch below, while
            // systemInfo is only logged.
            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()

            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")

            // Each listed SystemType has its own general check. Every other value, including
            // HARMONY types not named here, goes to checkStandardStoragePermission.
            when (systemType) {
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> checkHarmony2StoragePermission(context)
                SystemDetectionUtils.SystemType.HARMONY_OS -> checkHarmonyStoragePermission(context)
                SystemDetectionUtils.SystemType.COLOROS -> {
                    LogUtils.d(TAG, "检测到ColorOS系统，使用OPPO兼容性权限检查")
                    checkColorOSStoragePermission(context)
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    LogUtils.d(TAG, "检测到MIUI系统，使用小米兼容性权限检查")
                    checkMIUIStoragePermission(context)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    LogUtils.d(TAG, "检测到EMUI系统，使用华为兼容性权限检查")
                    checkEMUIStoragePermission(context)
                }
                else -> {
                    LogUtils.w(TAG, "其他系统，使用标准权限检查")
                    checkStandardStoragePermission(context)
                }
            }
        } catch (e: Exception) {
            // The failed result carries an empty list, so it can be told apart from an ordinary
            // denial only by the message text.
            LogUtils.e(TAG, "权限检查失败: ${e.message}")
            e.printStackTrace()
            PermissionCheckResult(false, "权限检查异常: ${e.message}", emptyList())
        }
    }

    /**
     * 鸿蒙2.0存储权限检查（特殊处理）
     */
    private fun checkHarmony2StoragePermission(context: Context): PermissionCheckResult {
        // Filled in the order READ, then WRITE, for whichever of the two is denied. Folder and
        // mount problems never add entries.
        val missingPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "鸿蒙2.0: 开始检查存储权限")

        // 检查READ_EXTERNAL_STORAGE权限
        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (hasReadPermission) {
            grantedPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "鸿蒙2.0: READ_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "鸿蒙2.0: READ_EXTERNAL_STORAGE权限缺失")
        }

        // 检查WRITE_EXTERNAL_STORAGE权限
        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (hasWritePermission) {
            grantedPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "鸿蒙2.0: WRITE_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "鸿蒙2.0: WRITE_EXTERNAL_STORAGE权限缺失")
        }

        // 鸿蒙2.0特殊：检查存储状态
        val storageState = Environment.getExternalStorageState()
        // MEDIA_MOUNTED is the read-write mounted state. MEDIA_MOUNTED_READ_ONLY and every other
        // state count as not mounted here.
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        // The mount state is tested but does not stop the method early. The folder probe below
        // still runs on an unmounted volume.
        LogUtils.d(TAG, "鸿蒙2.0: 存储状态: $storageState, 已挂载: $isStorageMounted")

        // 鸿蒙2.0特殊：检查文件目录可写性
        val externalDirs = listOf(
            Environment.getExternalStoragePublicDirectory("Movies"),
            Environment.getExternalStoragePublicDirectory("DCIM"),
            Environment.getExternalStoragePublicDirectory("Pictures")
        )

        // Set to true as soon as any one of the three public folders Movies, DCIM or Pictures
        // proves writable. One writable folder is enough even if the other two fail.
        var canWriteToExternalDir = false
        val writableDirs = mutableListOf<String>()

        // A missing folder is created first, so this check can add public folders to shared
        // storage. If mkdirs fails, return@forEach skips only that folder and moves to the next
        // one; it does not leave the method.
        externalDirs.forEach { dir ->
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    LogUtils.w(TAG, "鸿蒙2.0: 目录创建失败: ${dir.absolutePath}")
                    return@forEach
                }
            }

            // canWrite is asked of each folder that exists at this point, including one created a
            // moment ago.
            if (dir.canWrite()) {
                canWriteToExternalDir = true
                writableDirs.add(dir.absolutePath)
                LogUtils.d(TAG, "鸿蒙2.0: 目录可写: ${dir.absolutePath}")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0: 目录不可写: ${dir.absolutePath}")
            }
        }

        // 鸿蒙2.0权限判断逻辑
        val hasBasicPermission = hasReadPermission && hasWritePermission
        // Storage access needs the volume mounted and at least one writable folder. The verdict
        // also needs both READ and WRITE. Example: READ granted, WRITE denied and DCIM writable
        // gives false with the list [WRITE_EXTERNAL_STORAGE].
        val hasStorageAccess = isStorageMounted && canWriteToExternalDir

        val hasPermission = hasBasicPermission && hasStorageAccess
        // The failure text prints all three booleans so a log shows which condition failed.
        // missingPermissions reflects only the two permission tests.
        val message = if (hasPermission) {
            "鸿蒙2.0: 存储权限检查通过"
        } else {
            "鸿蒙2.0: 存储权限不足 - " +
                    "基本权限: $hasBasicPermission, " +
                    "存储挂载: $isStorageMounted, " +
                    "可写目录: $canWriteToExternalDir"
        }

        // grantedPermissions and writableDirs do not enter the result; only the verdict, message
        // and missing list are returned.
        val result = PermissionCheckResult(hasPermission, message, missingPermissions)
        LogUtils.d(TAG, "鸿蒙2.0权限检查结果: ${result.message}")
        return result
    }

    /**
     * 鸿蒙系统存储权限检查
     */
    private fun checkHarmonyStoragePermission(context: Context): PermissionCheckResult {
        // missingPermissions lists READ or WRITE when denied, so a failure caused only by unmounted
        // storage carries an empty list.
        val missingPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "鸿蒙系统: 开始检查存储权限")

        // 检查存储状态
        val storageState = Environment.getExternalStorageState()
        // Unlike the HARMONY_OS_2 check, this path probes no folders. It creates nothing on disk
        // and decides on permissions and mount state alone.
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "鸿蒙系统: 存储状态: $storageState, 已挂载: $isStorageMounted")

        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        // Both READ and WRITE are required together; one of them alone fails here. The save
        // variant of this check accepts any single grant.
        val hasBasicPermission = hasReadPermission && hasWritePermission
        if (!hasReadPermission) missingPermissions.add("READ_EXTERNAL_STORAGE")
        if (!hasWritePermission) missingPermissions.add("WRITE_EXTERNAL_STORAGE")
        val hasStorageAccess = isStorageMounted

        val hasPermission = hasBasicPermission && hasStorageAccess
        val message = if (hasPermission) {
            "鸿蒙系统: 存储权限检查通过"
        } else {
            "鸿蒙系统: 存储权限不足 - 必需权限: $hasBasicPermission, 存储挂载: $isStorageMounted"
        }

        // The message reports the permission pair and the mount state as two booleans, so a
        // failure shows which of the two caused it.
        val result = PermissionCheckResult(hasPermission, message, missingPermissions)
        LogUtils.d(TAG, "鸿蒙系统权限检查结果: ${result.message}")
        return result
    }

    /**
     * ColorOS（OPPO）权限检查
     */
    private fun checkColorOSStoragePermission(context: Context): PermissionCheckResult {
        val missingPermissions = mutableListOf<String>()
        val grantedPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "ColorOS: 开始检查存储权限")

        // READ and WRITE are tested and recorded on every SDK level, before the API 33 branch
        // below decides which pair actually counts toward the verdict.
        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (hasReadPermission) {
            grantedPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "ColorOS: READ_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("READ_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "ColorOS: READ_EXTERNAL_STORAGE权限缺失")
        }

        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (hasWritePermission) {
            grantedPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.d(TAG, "ColorOS: WRITE_EXTERNAL_STORAGE权限已授予")
        } else {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE")
            LogUtils.w(TAG, "ColorOS: WRITE_EXTERNAL_STORAGE权限缺失")
        }

        // ColorOS特殊：检查存储状态
        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "ColorOS: 存储状态: $storageState, 已挂载: $isStorageMounted")

        // ColorOS特殊：检查外部存储目录
        val externalStorageRoot = Environment.getExternalStorageDirectory()
        // Both names hold the same storage root from getExternalStorageDirectory. The two extra
        // paths in possibleDirs are resolved beneath it.
        val externalStoragePublic = Environment.getExternalStorageDirectory()

        // 检查多个可能的目录
        val possibleDirs = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            File(externalStorageRoot, "OPPO/DCIM/Camera"), // OPPO特有路径
            File(externalStoragePublic, "OPPO/DCIM/Video")  // OPPO特有路径
        )

        // Set once any of the five candidate folders is writable. The first three are public
        // folders named by Environment.DIRECTORY constants; the last two are nested paths under
        // the storage root.
        var canWriteToAnyDir = false
        val writableDirs = mutableListOf<String>()

        // Missing folders, including the nested ones, are created before the write test. A failed
        // mkdirs skips only that folder, so one writable public folder is still enough.
        possibleDirs.forEach { dir ->
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    LogUtils.w(TAG, "ColorOS: 目录创建失败: ${dir.absolutePath}")
                    return@forEach
                }
            }

            if (dir.canWrite()) {
                canWriteToAnyDir = true
                writableDirs.add(dir.absolutePath)
                LogUtils.d(TAG, "ColorOS: 目录可写: ${dir.absolutePath}")
            } else {
                LogUtils.w(TAG, "ColorOS: 目录不可写: ${dir.absolutePath}")
            }
        }

        // ColorOS判断逻辑：基本权限、存储挂载和可写目录都需满足
        // From API 33 the basic permissions are READ_MEDIA_IMAGES and READ_MEDIA_VIDEO.
        val hasBasicPermission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Media names are appended after any READ or WRITE names added earlier. Example: on
            // API 33 with every permission denied except READ_MEDIA_IMAGES, the list is
            // [READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_MEDIA_VIDEO].
            val hasMediaImages = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val hasMediaVideo = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            if (!hasMediaImages) missingPermissions.add("READ_MEDIA_IMAGES")
            if (!hasMediaVideo) missingPermissions.add("READ_MEDIA_VIDEO")
            hasMediaImages && hasMediaVideo
        } else {
            hasReadPermission && hasWritePermission
        }
        // A pass needs three things together: the basic pair for this SDK level, a mounted volume
        // and at least one writable folder.
        val hasStorageAccess = isStorageMounted && canWriteToAnyDir

        val hasPermission = hasBasicPermission && hasStorageAccess
        val message = if (hasPermission) {
            "ColorOS: 存储权限检查通过"
        } else {
            "ColorOS: 存储权限不足 - 基本权限: $hasBasicPermission, 存储挂载: $isStorageMounted, 可写目录: $canWriteToAnyDir"
        }

        // missingPermissions may be empty while hasPermission is false, for example when both
        // permissions are granted but no folder could be written.
        val result = PermissionCheckResult(hasPermission, message, missingPermissions)
        LogUtils.d(TAG, "ColorOS权限检查结果: ${result.message}")
        return result
    }

    /**
     * MIUI（小米）权限检查
     */
    private fun checkMIUIStoragePermission(context: Context): PermissionCheckResult {
        // Only READ and WRITE are ever added to this list, and they are added even when the check
        // passes.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "MIUI: 开始检查存储权限")

        // MIUI特殊：检查存储状态
        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "MIUI: 存储状态: $storageState, 已挂载: $isStorageMounted")

        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        // The literal 33 equals VERSION_CODES.TIRAMISU, the level that introduced the media
        // permissions. Below it both media flags are false instead of being queried.
        val hasImagesPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        val hasVideoPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        // MIUI权限结果
        LogUtils.d(TAG, "MIUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasImagesPermission")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasVideoPermission")

        // MIUI特殊检查：应用专属目录
        val appSpecificDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HyShow")
        // This flag records whether the HyShow folder under the app's external Pictures directory
        // already exists or mkdirs could create it; no write test is made. If getExternalFilesDir
        // returns null, java.io.File treats the null parent as absent, and the path becomes the
        // bare relative name.
        val hasAppSpecificAccess = if (!appSpecificDir.exists()) {
            appSpecificDir.mkdirs()
        } else {
            true
        }

        LogUtils.d(TAG, "MIUI: 应用专属目录可写: $hasAppSpecificAccess, 路径: ${appSpecificDir.absolutePath}")

        // MIUI判断逻辑：存储已挂载时只要有一个权限就允许继续
        val anyBasicPermission = hasReadPermission || hasWritePermission
        val anyMediaPermission = hasImagesPermission || hasVideoPermission
        val anyStorageAccess = hasAppSpecificAccess

        // Any one of the five signals passes once storage is mounted. Example: API 33, only
        // READ_MEDIA_VIDEO granted and mounted gives true. Because the app folder counts on its
        // own, a mounted volume where that folder exists passes with no runtime grant at all.
        val hasPermission = (anyBasicPermission || anyMediaPermission || anyStorageAccess) && isStorageMounted

        // 计算缺失的权限
        if (!hasReadPermission) missingPermissions.add("READ_EXTERNAL_STORAGE")
        // Like the READ line above, this runs after the verdict and whatever it is, so a passing
        // result can still list both legacy permissions. Media permissions are never listed.
        if (!hasWritePermission) missingPermissions.add("WRITE_EXTERNAL_STORAGE")

        val message = if (hasPermission) {
            "MIUI: 存储权限检查通过"
        } else {
            "MIUI: 存储权限不足 - 有权限: ${anyBasicPermission || anyMediaPermission || anyStorageAccess}, 存储挂载: $isStorageMounted"
        }

        // The failure message folds the five signals into a single boolean, so a log does not show
        // which of them was false.
        val result = PermissionCheckResult(hasPermission, message, missingPermissions)
        LogUtils.d(TAG, "MIUI权限检查结果: ${result.message}")
        return result
    }

    /**
     * EMUI（华为）权限检查
     */
    private fun checkEMUIStoragePermission(context: Context): PermissionCheckResult {
        // Only READ and WRITE decide this check. It has no mount test, no folder probe and no
        // media permissions, so on API 33 and above the outcome rests on the legacy pair alone.
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "EMUI: 开始检查存储权限")

        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasReadPermission) {
            missingPermissions.add("READ_EXTERNAL_STORAGE")
        }
        if (!hasWritePermission) {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE")
        }

        // Both must be granted. Example: READ granted and WRITE denied gives false with
        // [WRITE_EXTERNAL_STORAGE].
        val hasPermission = hasReadPermission && hasWritePermission
        val message = if (hasPermission) {
            "EMUI: 存储权限检查通过"
        } else {
            "EMUI: 存储权限不足"
        }

        val result = PermissionCheckResult(hasPermission, message, missingPermissions)
        LogUtils.d(TAG, "EMUI权限检查结果: ${result.message}")
        return result
    }

    /**
     * 标准Android权限检查
     */
    private fun checkStandardStoragePermission(context: Context): PermissionCheckResult {
        val missingPermissions = mutableListOf<String>()

        LogUtils.d(TAG, "标准Android: 开始检查存储权限")

        // On API 33 and above, the media pair decides and READ or WRITE are not consulted. Below
        // it, READ and WRITE must both be granted. Neither branch checks the mount state.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val hasImagesPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED

            val hasVideoPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasImagesPermission) missingPermissions.add("READ_MEDIA_IMAGES")
            if (!hasVideoPermission) missingPermissions.add("READ_MEDIA_VIDEO")

            // Both media permissions are required. Example: images granted and video denied gives
            // false with [READ_MEDIA_VIDEO].
            val hasPermission = hasImagesPermission && hasVideoPermission
            val message = if (hasPermission) "标准Android: 存储权限检查通过" else "标准Android: 存储权限不足"

            val result = PermissionCheckResult(hasPermission, message, missingPermissions)
            LogUtils.d(TAG, "标准Android权限检查结果: ${result.message}")
            return result
        } else {
            val hasReadPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            val hasWritePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasReadPermission) missingPermissions.add("READ_EXTERNAL_STORAGE")
            if (!hasWritePermission) missingPermissions.add("WRITE_EXTERNAL_STORAGE")

            val hasPermission = hasReadPermission && hasWritePermission
            val message = if (hasPermission) "标准Android: 存储权限检查通过" else "标准Android: 存储权限不足"

            val result = PermissionCheckResult(hasPermission, message, missingPermissions)
            LogUtils.d(TAG, "标准Android权限检查结果: ${result.message}")
            return result
        }
    }

    /**
     * 保存操作的存储权限检查入口
     */
    fun checkStoragePermissionForSave(context: Context): PermissionCheckResult {
        // Same dispatch and exception handling as checkStoragePermission, but each target accepts
        // a single grant. The general and save entries can therefore give different verdicts for
        // the same device state.
        return try {
            LogUtils.d(TAG, "=== 鸿蒙系统存储权限检查（保存操作）开始 ===")

            val systemType = SystemDetectionUtils.detectSystemType()
            val systemInfo = SystemDetectionUtils.getSystemInfo()

            LogUtils.d(TAG, "系统类型: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            LogUtils.d(TAG, "鸿蒙版本: ${systemInfo.systemVersion}")

            when (systemType) {
                // Each listed SystemType maps to its ForSave counterpart. Every unlisted type uses
                // the standard save check.
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> checkHarmony2StoragePermissionForSave(context)
                SystemDetectionUtils.SystemType.HARMONY_OS -> checkHarmonyStoragePermissionForSave(context)
                SystemDetectionUtils.SystemType.COLOROS -> {
                    LogUtils.d(TAG, "检测到ColorOS系统，使用OPPO兼容性权限检查（保存操作）")
                    checkColorOSStoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.MIUI -> {
                    LogUtils.d(TAG, "检测到MIUI系统，使用小米兼容性权限检查（保存操作）")
                    checkMIUIStoragePermissionForSave(context)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    LogUtils.d(TAG, "检测到EMUI系统，使用华为兼容性权限检查（保存操作）")
                    checkEMUIStoragePermissionForSave(context)
                }
                else -> {
                    LogUtils.w(TAG, "其他系统，使用标准权限检查（保存操作）")
                    checkStandardStoragePermissionForSave(context)
                }
            }
        } catch (e: Exception) {
            // This also yields an empty list, so STORAGE_NOT_MOUNTED is the only entry any result
            // from this entry can contain.
            LogUtils.e(TAG, "权限检查失败: ${e.message}")
            e.printStackTrace()
            PermissionCheckResult(false, "权限检查异常: ${e.message}", emptyList())
        }
    }

    /**
     * 鸿蒙2.0存储权限检查（保存操作）
     */
    private fun checkHarmony2StoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "鸿蒙2.0: 开始检查存储权限（保存操作）")

        // 鸿蒙2.0保存操作：只需要检查存储是否挂载和基本权限
        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "鸿蒙2.0: 存储状态: $storageState, 已挂载: $isStorageMounted")

        // Each save check returns early on a volume that is not MEDIA_MOUNTED, with the
        // STORAGE_NOT_MOUNTED marker and before any permission is queried.
        if (!isStorageMounted) {
            return PermissionCheckResult(false, "鸿蒙2.0: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // 检查基本权限
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Only READ_MEDIA_IMAGES is queried on API 33 and above. A grant of READ_MEDIA_VIDEO alone
        // does not count in this check.
        val hasMediaPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "鸿蒙2.0权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaPermission")

        // 保存操作的权限判断：只要有一个基本权限就允许保存
        val hasBasicPermission = hasReadPermission || hasWritePermission || hasMediaPermission

        // Any one of READ, WRITE or READ_MEDIA_IMAGES passes; for example, READ granted with WRITE
        // denied gives true. The missing list is empty in both outcomes, so a denial carries no
        // names.
        val result = PermissionCheckResult(
            hasPermission = hasBasicPermission,
            message = if (hasBasicPermission) "鸿蒙2.0: 存储权限检查通过（保存操作）" else "鸿蒙2.0: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "鸿蒙2.0权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * 鸿蒙系统存储权限检查（保存操作）
     */
    private fun checkHarmonyStoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "鸿蒙系统: 开始检查存储权限（保存操作）")

        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "鸿蒙系统: 存储状态: $storageState, 已挂载: $isStorageMounted")

        if (!isStorageMounted) {
            return PermissionCheckResult(false, "鸿蒙系统: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // 鸿蒙系统权限检查
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // This variant also queries READ_MEDIA_VIDEO. On API 33 and above, a video-only grant
        // passes here but not in the HARMONY_OS_2 save check.
        val hasMediaPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        val hasVideoPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "鸿蒙系统权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaPermission")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasVideoPermission")

        // 保存操作的权限判断：只要有一个媒体权限或基本权限就允许保存
        val hasMediaRelatedPermission = hasMediaPermission || hasVideoPermission
        val hasBasicPermission = hasReadPermission || hasWritePermission
        // Any one of the four permission signals is enough. No folder is probed, so this check
        // changes nothing on disk.
        val canSave = hasMediaRelatedPermission || hasBasicPermission

        val result = PermissionCheckResult(
            hasPermission = canSave,
            message = if (canSave) "鸿蒙系统: 存储权限检查通过（保存操作）" else "鸿蒙系统: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "鸿蒙系统权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * ColorOS（OPPO）权限检查（保存操作）
     */
    private fun checkColorOSStoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "ColorOS: 开始检查存储权限（保存操作）")

        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "ColorOS: 存储状态: $storageState, 已挂载: $isStorageMounted")

        if (!isStorageMounted) {
            return PermissionCheckResult(false, "ColorOS: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // ColorOS权限检查
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Unlike the general COLOROS check, no folders are probed or created here, and
        // READ_MEDIA_VIDEO is not consulted.
        val hasMediaPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "ColorOS权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaPermission")

        // Any of READ, WRITE or READ_MEDIA_IMAGES passes. This is the same rule as the
        // HARMONY_OS_2, EMUI and standard save checks.
        val canSave = hasReadPermission || hasWritePermission || hasMediaPermission

        val result = PermissionCheckResult(
            hasPermission = canSave,
            message = if (canSave) "ColorOS: 存储权限检查通过（保存操作）" else "ColorOS: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "ColorOS权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * MIUI（小米）权限检查（保存操作）
     */
    private fun checkMIUIStoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "MIUI: 开始检查存储权限（保存操作）")

        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "MIUI: 存储状态: $storageState, 已挂载: $isStorageMounted")

        if (!isStorageMounted) {
            return PermissionCheckResult(false, "MIUI: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // MIUI的特殊逻辑：检查多种权限，只要有一个就允许
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasImagesPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        val hasVideoPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "MIUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasImagesPermission")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasVideoPermission")

        // 检查应用专属目录
        val appSpecificDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HyShow")
        // Same folder test as the general MIUI check: a folder that exists, or that mkdirs can
        // create, counts as access, and the folder is created as a side effect.
        val hasAppSpecificAccess = if (!appSpecificDir.exists()) {
            appSpecificDir.mkdirs()
        } else {
            true
        }

        LogUtils.d(TAG, "MIUI: 应用专属目录可写: $hasAppSpecificAccess, 路径: ${appSpecificDir.absolutePath}")

        // MIUI的判断逻辑：只要有一个就允许
        val canSave = hasReadPermission || hasWritePermission || hasImagesPermission ||
                hasVideoPermission || hasAppSpecificAccess

        // Because the folder signal is part of the OR, a mounted volume passes whenever that
        // folder exists or can be made, whatever the runtime grants are.
        val result = PermissionCheckResult(
            hasPermission = canSave,
            message = if (canSave) "MIUI: 存储权限检查通过（保存操作）" else "MIUI: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "MIUI权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * EMUI（华为）权限检查（保存操作）
     */
    private fun checkEMUIStoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "EMUI: 开始检查存储权限（保存操作）")

        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "EMUI: 存储状态: $storageState, 已挂载: $isStorageMounted")

        if (!isStorageMounted) {
            return PermissionCheckResult(false, "EMUI: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // Unlike the general EMUI check, this path tests the mount state and accepts a media
        // grant. It can pass, for example with only READ_MEDIA_IMAGES on API 33, where the general
        // check fails.
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "EMUI权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaPermission")

        // Any one of the three grants passes. The list stays empty either way.
        val canSave = hasReadPermission || hasWritePermission || hasMediaPermission

        val result = PermissionCheckResult(
            hasPermission = canSave,
            message = if (canSave) "EMUI: 存储权限检查通过（保存操作）" else "EMUI: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "EMUI权限检查结果（保存操作）: ${result.message}")
        return result
    }

    /**
     * 标准Android保存权限检查
     */
    private fun checkStandardStoragePermissionForSave(context: Context): PermissionCheckResult {
        LogUtils.d(TAG, "标准Android: 开始检查存储权限（保存操作）")

        val storageState = Environment.getExternalStorageState()
        val isStorageMounted = Environment.MEDIA_MOUNTED == storageState

        LogUtils.d(TAG, "标准Android: 存储状态: $storageState, 已挂载: $isStorageMounted")

        if (!isStorageMounted) {
            return PermissionCheckResult(false, "标准Android: 存储未挂载", listOf("STORAGE_NOT_MOUNTED"))
        }

        // Unlike checkStandardStoragePermission, READ and WRITE are queried on every SDK level
        // here, and READ_MEDIA_VIDEO is never queried.
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasMediaPermission = if (android.os.Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        LogUtils.d(TAG, "标准Android权限检查结果:")
        LogUtils.d(TAG, "  READ_EXTERNAL_STORAGE: $hasReadPermission")
        LogUtils.d(TAG, "  WRITE_EXTERNAL_STORAGE: $hasWritePermission")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasMediaPermission")

        // Any one grant passes. Example: API 33 with only READ_MEDIA_IMAGES gives true here, while
        // the general standard check gives false because READ_MEDIA_VIDEO is missing.
        val canSave = hasReadPermission || hasWritePermission || hasMediaPermission

        val result = PermissionCheckResult(
            hasPermission = canSave,
            message = if (canSave) "标准Android: 存储权限检查通过（保存操作）" else "标准Android: 存储权限不足（保存操作）",
            missingPermissions = emptyList()
        )

        LogUtils.d(TAG, "标准Android权限检查结果（保存操作）: ${result.message}")
        return result
    }
}
