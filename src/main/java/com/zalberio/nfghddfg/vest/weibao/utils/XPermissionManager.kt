/*
 * Wraps the XXPermissions library to check and request camera, media-read and coarse-location
 * permissions, and supplies camera and gallery intents, photo file creation and URI-to-path
 * resolution. A single-permission request runs showPermissionExplanationDialog, then
 * requestActualPermission, then an XXPermissions callback. That callback closes the explanation
 * dialog, records analytics events and either forwards the result to the caller or, on permanent
 * denial, shows a settings guide dialog instead. requestAllPermissions skips the explanation
 * dialog and asks for everything at once. The only shared state is the lazily created singleton,
 * and the file and path helpers branch on whether the device reports HarmonyOS 2.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PermissionExplanationDialog
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 权限管理器
 * 使用XXPermissions库处理权限，支持鸿蒙系统适配
 * 
 * 鸿蒙系统适配说明：
 * - 权限请求统一通过XXPermissions处理
 * - 鸿蒙OS2.0：拍照时额外授予URI读写权限，并使用兼容的文件创建和图片路径获取方式
 */
class XPermissionManager {

    companion object {
        private const val TAG = "XPermissionManager"

        // 权限请求码
        const val REQUEST_TAKE_PHOTO = 2001
        const val REQUEST_PICK_IMAGE = 2002

        /**
         * Volatile so a thread that reads a non-null value here without taking the lock sees a
         * fully constructed manager, not a partly initialised one.
         */
        @Volatile
        private var instance: XPermissionManager? = null

        /**
         * Double-checked locking: the first read avoids the lock once the instance exists, and the
         * second read inside synchronized keeps two racing threads from each creating their own
         * manager.
         */
        fun getInstance(): XPermissionManager {
            return instance ?: synchronized(this) {
                instance ?: XPermissionManager().also { instance = it }
            }
        }
        
        /**
         * 检测是否为鸿蒙系统
         * @return true 表示是鸿蒙系统（包括OS和OS2.0）
         * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS()
         */
        @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS()")
        fun isHarmonyOS(): Boolean {
            return SystemDetectionUtils.isHarmonyOS()
        }
        
        /**
         * 检测是否为鸿蒙OS2.0系统
         * @return true 表示是鸿蒙OS2.0
         * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS2()
         */
        @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS2()")
        fun isHarmonyOS2(): Boolean {
            return SystemDetectionUtils.isHarmonyOS2()
        }
        
        /**
         * 获取鸿蒙系统版本信息
         * @return 鸿蒙系统版本字符串，非鸿蒙系统返回null
         * @deprecated 建议使用 SystemDetectionUtils.getSystemInfo().systemVersion
         */
        @Deprecated("建议使用 SystemDetectionUtils.getSystemInfo().systemVersion")
        fun getHarmonyOSVersion(): String? {
            // Returns the version only when the detected type is one of the two HarmonyOS types;
            // every other system type yields null even when a version string is present.
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            return when (systemInfo.systemType) {
                SystemDetectionUtils.SystemType.HARMONY_OS,
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> systemInfo.systemVersion
                else -> null
            }
        }
    }

    /**
     * 检查相机权限
     */
    fun hasCameraPermission(context: Context): Boolean {
        return XXPermissions.isGranted(context, Permission.CAMERA)
    }

    /**
     * 检查存储权限
     * 针对targetSdk 33明确检查：READ_MEDIA_IMAGES, READ_MEDIA_VIDEO
     */
    fun hasStoragePermission(context: Context): Boolean {
        // The detected system type is only logged; the result depends solely on the two media
        // permissions below.
        val systemType = SystemDetectionUtils.detectSystemType()
        
        // 检查Android 13+的新权限（targetSdk 33）
        LogUtils.d(TAG, "=== 检查存储权限 ===")
        LogUtils.d(TAG, "系统类型: $systemType")
        LogUtils.d(TAG, "Android版本: ${Build.VERSION.SDK_INT}")
        
        // Only the Android 13 media permissions are checked here; no legacy external-storage
        // permission is queried in this method.
        val hasImagePermission = XXPermissions.isGranted(context, Permission.READ_MEDIA_IMAGES)
        val hasVideoPermission = XXPermissions.isGranted(context, Permission.READ_MEDIA_VIDEO)
        
        LogUtils.d(TAG, "存储权限检查结果 (targetSdk 33):")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasImagePermission")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasVideoPermission")
        
        // Either media permission is enough. For example, images granted and video denied gives
        // true, so callers may still lack video access.
        val hasStorage = hasImagePermission || hasVideoPermission
        LogUtils.d(TAG, "最终结果: $hasStorage")
        
        return hasStorage
    }

    /**
     * 检查位置权限
     */
    fun hasLocationPermission(context: Context): Boolean {
        return XXPermissions.isGranted(context, Permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * 检查所有必要权限
     */
    fun hasAllPermissions(context: Context): Boolean {
        // Location is deliberately left out, so this is true with camera plus at least one media
        // permission even if location was never granted.
        return hasCameraPermission(context) && hasStoragePermission(context)
    }

    /**
     * 请求相机权限
     */
    fun requestCameraPermission(activity: Activity, callback: OnPermissionCallback) {
        LogUtils.d(TAG, "=== 请求相机权限 ===")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        // These calls go through the deprecated companion wrappers and their results are only
        // logged; they do not affect which dialog is shown.
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")

        // 先显示权限说明弹框
        showPermissionExplanationDialog(activity, "CAMERA", callback)
    }

    /**
     * 请求存储权限
     */
    fun requestStoragePermission(activity: Activity, callback: OnPermissionCallback) {
        LogUtils.d(TAG, "=== 请求存储权限 ===")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")

        // 先显示权限说明弹框
        showPermissionExplanationDialog(activity, "STORAGE", callback)
    }

    /**
     * 请求位置权限
     * 注意：OPPO渠道不申请定位权限，不展示弹框
     */
    fun requestLocationPermission(activity: Activity, callback: OnPermissionCallback) {
        LogUtils.d(TAG, "=== 请求位置权限 ===")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")

        // OPPO渠道：不申请权限，直接回调拒绝
        if (ChannelUtils.isOppoChannel) {
            LogUtils.d(TAG, "OPPO渠道，不需要定位权限，跳过申请")
            callback.onDenied(emptyList(), false)
            return
        }

        // 其他渠道：先显示权限说明弹框
        showPermissionExplanationDialog(activity, "LOCATION", callback)
    }

    /**
     * 请求所有必要权限
     */
    fun requestAllPermissions(activity: Activity, callback: OnPermissionCallback) {
        LogUtils.d(TAG, "=== 请求所有必要权限 ===")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")

        try {
            // 针对targetSdk 33，使用新的存储权限
            val permissions = mutableListOf(
                Permission.CAMERA
            )
            
            // 存储权限（针对Android 13+）
            permissions.addAll(listOf(
                Permission.READ_MEDIA_IMAGES,
                Permission.READ_MEDIA_VIDEO
            ))

            LogUtils.d(TAG, "请求所有权限: ${permissions.joinToString()}")

            // Requests camera and both media permissions in one system prompt, with no explanation
            // dialog and no analytics events, unlike the single-type path.
            XXPermissions.with(activity)
                .permission(permissions.toTypedArray())
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        LogUtils.d(TAG, "所有权限获取成功: $allGranted")
                        callback.onGranted(permissions, allGranted)
                    }

                    // When doNotAskAgain is true, the generic guide dialog is shown and the
                    // caller's callback is not invoked at all. Only an ordinary denial is
                    // forwarded.
                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        LogUtils.w(TAG, "部分权限被拒绝: doNotAskAgain=$doNotAskAgain")

                        if (doNotAskAgain) {
                            // 显示权限设置引导对话框
                            LogUtils.d(TAG, "用户选择了不再询问，显示权限引导对话框")
                            showPermissionGuideDialog(activity, "相关")
                        } else {
                            callback.onDenied(permissions, doNotAskAgain)
                        }
                    }
                })
        } catch (e: Exception) {
            LogUtils.e(TAG, "XXPermissions权限请求失败: ${e.message}")
            LogUtils.e(TAG, "错误类型: ${e.javaClass.simpleName}")
            e.printStackTrace()
            LogUtils.d(TAG, "尝试使用系统权限请求作为备选方案")
        }
    }

    /**
     * 显示权限说明弹框
     */
    private fun showPermissionExplanationDialog(activity: Activity, permissionType: String, callback: OnPermissionCallback) {
        // permissionType is one of the string keys CAMERA, STORAGE or LOCATION, and the same key
        // is later matched in requestActualPermission. Page-view events exist only for camera and
        // storage, so location records nothing here.
        LogUtils.d(TAG, "显示权限说明弹框: $permissionType")

        // 根据权限类型跟踪页面浏览事件
        when (permissionType) {
            "CAMERA" -> {
                UmengEventTracker.trackProcessPage(activity, "accpop_camera")
            }
            "STORAGE" -> {
                UmengEventTracker.trackProcessPage(activity, "accpop_album")
            }
        }

        try {
            // A fresh dialog is built for every request. The same instance is handed to
            // requestActualPermission so the system-result callbacks can close it.
            val dialog = PermissionExplanationDialog(activity, permissionType)

            dialog.setOnPermissionExplanationListener(object : PermissionExplanationDialog.OnPermissionExplanationListener {
                // The explanation dialog is left open on purpose while the system prompt is shown;
                // each branch of requestActualPermission closes it when the result arrives.
                override fun onContinue() {
                    LogUtils.d(TAG, "用户点击继续，开始请求权限")
                    
                    // 跟踪点击事件
                    when (permissionType) {
                        "CAMERA" -> {
                            UmengEventTracker.trackProcessClick(activity, "allow_camera")
                        }
                        "STORAGE" -> {
                            UmengEventTracker.trackProcessClick(activity, "allow_album")
                        }
                    }
                    
                    // 开始请求系统权限，弹框在权限结果回调中关闭
                    // 注意：系统权限请求完成后，会在相应的回调中跟踪sys_accpop页面浏览事件
                    requestActualPermission(activity, permissionType, dialog, callback)
                }

                // Cancelling reports an empty denial with doNotAskAgain false, and no system
                // request is made.
                override fun onCancel() {
                    LogUtils.d(TAG, "用户取消权限请求")
                    // 关闭弹框，回调失败
                    dialog.closeDialog()
                    callback.onDenied(mutableListOf(), false)
                }
            })

            dialog.show()
        } catch (e: Exception) {
            // If building or showing the dialog throws, the request proceeds with a null dialog,
            // so every later dialog?.closeDialog() becomes a no-op.
            LogUtils.e(TAG, "显示权限说明弹框失败: ${e.message}")
            // 如果弹框创建失败，直接请求权限
            requestActualPermission(activity, permissionType, null, callback)
        }
    }

    /**
     * 实际请求权限
     */
    private fun requestActualPermission(activity: Activity, permissionType: String, dialog: PermissionExplanationDialog?, callback: OnPermissionCallback) {
        LogUtils.d(TAG, "开始实际权限请求: $permissionType")

        try {
            // Every branch, including the unknown-type and exception paths, closes the dialog
            // before reporting. This keeps the explanation dialog from outliving the request.
            when (permissionType) {
                "CAMERA" -> {
                    XXPermissions.with(activity)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "相机权限获取成功: $allGranted")
                                dialog?.closeDialog()
                                // 跟踪系统权限请求结果页面浏览事件（用户允许）
                                UmengEventTracker.trackProcessPage(activity, "sys_accpop_camera")
                                // 跟踪系统权限弹框的允许点击事件
                                UmengEventTracker.trackProcessClick(activity, "allow_camera")
                                callback.onGranted(permissions, allGranted)
                            }

                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "相机权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                dialog?.closeDialog()

                                // Permanent denial swaps the caller's callback for the settings
                                // guide dialog. Callers waiting on onDenied will not hear back in
                                // that case.
                                if (doNotAskAgain) {
                                    // 显示权限设置引导对话框
                                    LogUtils.d(TAG, "用户选择了不再询问，显示相机权限引导对话框")
                                    showPermissionGuideDialog(activity, "相机")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }

                "STORAGE" -> {
                    // 针对targetSdk 33，使用新的存储权限
                    val permissions = arrayOf(
                        Permission.READ_MEDIA_IMAGES,
                        Permission.READ_MEDIA_VIDEO
                    )
                    
                    LogUtils.d(TAG, "请求存储权限 (targetSdk 33): ${permissions.joinToString()}")

                    XXPermissions.with(activity)
                        .permission(permissions)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "存储权限获取成功: $allGranted")
                                LogUtils.d(TAG, "获取的权限: $permissions")
                                dialog?.closeDialog()
                                // 跟踪系统权限请求结果页面浏览事件（用户允许）
                                UmengEventTracker.trackProcessPage(activity, "sys_accpop_album")
                                // 跟踪系统权限弹框的允许点击事件
                                UmengEventTracker.trackProcessClick(activity, "allow_album")
                                callback.onGranted(permissions, allGranted)
                            }

                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                LogUtils.w(TAG, "被拒绝的权限: $permissions")
                                dialog?.closeDialog()

                                if (doNotAskAgain) {
                                    // 显示权限设置引导对话框
                                    LogUtils.d(TAG, "用户选择了不再询问，显示存储权限引导对话框")
                                    // The label passed here must match a key in
                                    // showPermissionGuideDialog's message table; "相册访问" selects
                                    // the album-specific text.
                                    showPermissionGuideDialog(activity, "相册访问")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }

                "LOCATION" -> {
                    // The location branch records no analytics events, unlike camera and storage.
                    LogUtils.d(TAG, "请求位置权限: ACCESS_COARSE_LOCATION")
                    
                    XXPermissions.with(activity)
                        .permission(Permission.ACCESS_COARSE_LOCATION)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "位置权限获取成功: $allGranted")
                                LogUtils.d(TAG, "获取的权限: $permissions")
                                dialog?.closeDialog()
                                callback.onGranted(permissions, allGranted)
                            }

                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "位置权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                LogUtils.w(TAG, "被拒绝的权限: $permissions")
                                dialog?.closeDialog()

                                if (doNotAskAgain) {
                                    // 显示权限设置引导对话框
                                    LogUtils.d(TAG, "用户选择了不再询问，显示位置权限引导对话框")
                                    showPermissionGuideDialog(activity, "位置")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }

                else -> {
                    // An unrecognised key closes the dialog and reports an empty denial rather
                    // than throwing.
                    LogUtils.w(TAG, "未知的权限类型: $permissionType")
                    dialog?.closeDialog()
                    callback.onDenied(mutableListOf(), false)
                }
            }
        } catch (e: Exception) {
            // An exception while issuing the request is turned into an empty denial, so the caller
            // still gets exactly one callback on this path.
            LogUtils.e(TAG, "XXPermissions权限请求失败: ${e.message}")
            LogUtils.e(TAG, "错误类型: ${e.javaClass.simpleName}")
            e.printStackTrace()
            dialog?.closeDialog()
            callback.onDenied(mutableListOf(), false)
        }
    }

    /**
     * 显示权限设置引导对话框
     */
    private fun showPermissionGuideDialog(activity: Activity, permissionType: String) {
        LogUtils.d(TAG, "显示权限引导对话框: $permissionType")

        try {
            // The message is chosen by the Chinese label the callers pass: "位置", "相机" and "相册访问"
            // each have their own text. Any other label, such as the "相关" from
            // requestAllPermissions, gets the generic text.
            val message = when (permissionType) {
                "位置" -> "需要位置权限才能帮您匹配更符合所在地的模板内容，请在设置中手动开启"
                "相机" -> "需要相机权限才能拍照，请在设置中手动开启"
                "相册访问" -> "需要相册访问权限才能选择图片，请在设置中手动开启"
                else -> "需要相关权限才能继续操作，请在设置中手动开启"
            }

            // Setting setCancelable(false) means back presses and outside taps cannot dismiss the
            // dialog. The user must pick either the settings button or the cancel button, and
            // cancel only logs.
            AlertDialog.Builder(activity)
                .setTitle("权限被拒绝")
                .setMessage(message)
                .setPositiveButton("去设置") { _, _ ->
                    openAppSettings(activity)
                }
                .setNegativeButton("取消") { _, _ ->
                    LogUtils.d(TAG, "用户取消跳转设置")
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            LogUtils.e(TAG, "显示权限引导对话框失败: ${e.message}")
            // 如果对话框显示失败，直接提示用户手动设置
            Toast.makeText(activity, "请在设置中手动开启${permissionType}权限", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 打开应用设置页面
     */
    private fun openAppSettings(activity: Activity) {
        try {
            LogUtils.d(TAG, "跳转到应用设置页面")

            // The package: URI built from this app's package name makes the settings screen open
            // this app's detail page rather than a generic list.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            // 以新任务启动设置页面
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(intent)
            LogUtils.d(TAG, "成功跳转到应用设置页面")
        } catch (e: Exception) {
            LogUtils.e(TAG, "跳转应用设置页面失败: ${e.message}")
            Toast.makeText(activity, "无法自动跳转，请手动前往设置 > 应用 > HyShow > 权限", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 打开相机（使用系统权限方式）
     * 兼容鸿蒙系统
     */
    fun openCamera(activity: Activity, photoFile: File): Intent? {
        // Only builds the capture intent and never starts it; the caller launches it and reads the
        // photo from photoFile. A null return means the URI could not be created.
        return try {
            // 创建文件URI
            val photoUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // 鸿蒙2.0系统需要额外标志
                if (isHarmonyOS2()) {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
            }

            LogUtils.d(TAG, "打开相机，照片文件路径: ${photoFile.absolutePath}")
            LogUtils.d(TAG, "系统类型: 鸿蒙=${isHarmonyOS()}, 鸿蒙2.0=${isHarmonyOS2()}")
            intent
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相机失败: ${e.message}")
            null
        }
    }

    /**
     * 打开相册（使用系统权限方式）
     * 兼容鸿蒙系统
     */
    fun openGallery(activity: Activity): Intent {
        // Builds but does not start a pick intent aimed at the external images collection,
        // restricted to image MIME types.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }

        LogUtils.d(TAG, "打开相册选择图片")
        LogUtils.d(TAG, "系统类型: 鸿蒙=${isHarmonyOS()}, 鸿蒙2.0=${isHarmonyOS2()}")
        return intent
    }

    /**
     * 创建图片文件
     * 兼容鸿蒙系统
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // The file name prefix has the form JPEG_yyyyMMdd_HHmmss_. createTempFile then appends its
        // own unique digits and ".jpg", so two calls within the same second still produce distinct
        // files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"

        // 鸿蒙2.0系统文件存储适配
        return if (isHarmonyOS2()) {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性文件创建方法")
            createImageFileHarmony2(context, imageFileName)
        } else {
            LogUtils.d(TAG, "标准系统，使用标准文件创建方法")
            // getExternalFilesDir can return null when external storage is unavailable.
            // createTempFile then falls back to the JVM's default temporary directory.
            val storageDir = context.getExternalFilesDir("Photos")
            File.createTempFile(imageFileName, ".jpg", storageDir)
        }
    }

    /**
     * 鸿蒙2.0系统专用的文件创建方法
     */
    @Throws(IOException::class)
    private fun createImageFileHarmony2(context: Context, imageFileName: String): File {
        // 依次尝试以下目录，使用第一个能创建文件的目录
        val possibleDirectories = listOf(
            context.getExternalFilesDir("Photos"),
            context.getExternalFilesDir(Environment.DIRECTORY_DCIM),
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            context.getExternalFilesDir(null),
            File(context.getExternalFilesDir(null), "Camera"),
            File(context.getExternalFilesDir(null), "Photos")
        )

        // The first directory in which a temp file can actually be created wins. A failure in one
        // directory is logged and the next candidate is tried.
        for (directory in possibleDirectories) {
            if (directory != null) {
                try {
                    if (!directory.exists()) {
                        // The mkdirs result is only logged. If it failed, createTempFile throws
                        // below and the catch moves on to the next directory.
                        val created = directory.mkdirs()
                        LogUtils.d(TAG, "创建目录 ${directory.absolutePath}: $created")
                    }

                    val imageFile = File.createTempFile(imageFileName, ".jpg", directory)
                    LogUtils.d(TAG, "鸿蒙2.0文件创建成功: ${imageFile.absolutePath}")
                    return imageFile
                } catch (e: Exception) {
                    LogUtils.w(TAG, "在目录 ${directory.absolutePath} 创建文件失败: ${e.message}")
                }
            }
        }

        // 如果所有目录都失败，使用内部存储
        LogUtils.w(TAG, "鸿蒙2.0外部存储失败，使用内部存储")
        // Internal app storage is the last resort. An IOException here is not caught and
        // propagates to the caller, as declared by @Throws.
        val internalDir = context.filesDir
        return File.createTempFile(imageFileName, ".jpg", internalDir)
    }

    /**
     * 获取图片路径
     * 兼容鸿蒙系统
     */
    fun getImagePath(context: Context, uri: Uri): String? {
        // HarmonyOS 2 gets the variant that can copy content into a cache file. Other systems get
        // the query-only variant, which may return null.
        return if (isHarmonyOS2()) {
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性图片路径获取")
            getImagePathHarmony2(context, uri)
        } else {
            LogUtils.d(TAG, "标准系统，使用标准图片路径获取")
            getImagePathStandard(context, uri)
        }
    }

    /**
     * 鸿蒙2.0系统专用的图片路径获取方法
     */
    private fun getImagePathHarmony2(context: Context, uri: Uri): String? {
        return try {
            // file scheme 直接返回路径
            if (uri.scheme == "file") {
                LogUtils.d(TAG, "鸿蒙2.0: 从file scheme获取路径: ${uri.path}")
                uri.path
            } else {
                // 通过 ContentResolver 查询 _data 列
                val cursor = context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
                    null, null, null
                )

                cursor?.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
                        val path = if (columnIndex >= 0) it.getString(columnIndex) else null
                        if (!path.isNullOrEmpty()) {
                            LogUtils.d(TAG, "鸿蒙2.0获取到图片路径: $path")
                            // This return exits getImagePathHarmony2 directly from inside the
                            // inline use block, and the cursor is still closed on the way out.
                            return path
                        }
                    }
                }

                // 如果无法获取路径，将内容复制到临时文件
                val inputStream = context.contentResolver.openInputStream(uri)
                inputStream?.use { stream ->
                    val tempFile = File.createTempFile("harmony2_", ".jpg", context.cacheDir)
                    tempFile.outputStream().use { output ->
                        stream.copyTo(output)
                    }
                    LogUtils.d(TAG, "鸿蒙2.0创建临时文件: ${tempFile.absolutePath}")
                    // The absolute path is the last expression of the use lambda, so it becomes
                    // the value returned for the content-URI branch.
                    tempFile.absolutePath
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0获取图片路径失败: ${e.message}")
            null
        }
    }

    /**
     * 标准系统的图片路径获取方法
     */
    private fun getImagePathStandard(context: Context, uri: Uri): String? {
        // Starts as null and stays null on an empty cursor, a null cursor or any exception. There
        // is no copy fallback here, unlike the HarmonyOS 2 variant.
        var path: String? = null
        try {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the provider exposes no DATA column, which
                    // the catch below converts into a null result.
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    path = it.getString(columnIndex)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准方式获取图片路径失败: ${e.message}")
        }
        return path
    }
}
