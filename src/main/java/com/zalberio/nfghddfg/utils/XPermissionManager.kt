/*
 * Wraps runtime permission checks and requests built on XXPermissions, together with the camera,
 * gallery and image-file helpers that depend on those permissions. A single-permission request
 * logs device details and shows PermissionExplanationDialog. When the user continues,
 * requestActualPermission asks the system, closes the dialog, records tracking events and hands
 * the result to the caller's OnPermissionCallback. On a "do not ask again" denial it shows a guide
 * dialog that can open the app settings screen instead. Permission types pass between these steps
 * as the strings "CAMERA", "STORAGE" and "LOCATION", so the when blocks must keep matching
 * spellings. The file and path helpers branch on isHarmonyOS2() to choose between a standard route
 * and a chain of fallbacks.
 */
package com.zalberio.nfghddfg.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.ui.dialog.PermissionExplanationDialog
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no instance state. Every method works only on the Context or Activity passed in, so the
 * shared instance from getInstance is a convenience; the default constructor is still public, so
 * separate instances can also be created.
 */
class XPermissionManager {
    
    companion object {
        private const val TAG = "XPermissionManager"
        
        /**
         * 请求码
         */
        const val REQUEST_TAKE_PHOTO = 2001
        /**
         * Neither request code is read anywhere inside this class; they are constants exposed for
         * callers.
         */
        const val REQUEST_PICK_IMAGE = 2002
        
        @Volatile
        private var instance: XPermissionManager? = null
        
        fun getInstance(): XPermissionManager {
            // Double-checked locking: once the instance exists, the fast path skips the lock. The
            // second null check inside synchronized stops two threads that both saw null from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: XPermissionManager().also { instance = it }
            }
        }
        
        /**
         * 判断是否为鸿蒙系统
         * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS()
         */
        @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS()")
        fun isHarmonyOS(): Boolean = SystemDetectionUtils.isHarmonyOS()
        
        /**
         * 判断是否为鸿蒙2.0系统
         * @deprecated 建议使用 SystemDetectionUtils.isHarmonyOS2()
         */
        @Deprecated("建议使用 SystemDetectionUtils.isHarmonyOS2()")
        fun isHarmonyOS2(): Boolean = SystemDetectionUtils.isHarmonyOS2()
        
        /**
         * 获取鸿蒙版本
         * @deprecated 建议使用 SystemDetectionUtils.getSystemInfo().systemVersion
         */
        @Deprecated("建议使用 SystemDetectionUtils.getSystemInfo().systemVersion")
        fun getHarmonyOSVersion(): String? {
            // A version is returned only when the detected type is one of the two HARMONY_OS
            // values, so a non-null result also means one of those types was detected; every other
            // type yields null.
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            return if (systemInfo.systemType == SystemDetectionUtils.SystemType.HARMONY_OS || 
                       systemInfo.systemType == SystemDetectionUtils.SystemType.HARMONY_OS_2) {
                systemInfo.systemVersion
            } else null
        }
    }
    
    /**
     * 检查是否有相机权限
     */
    fun hasCameraPermission(context: Context): Boolean {
        // Only CAMERA is checked; no storage permission is needed to call this.
        return XXPermissions.isGranted(context, Manifest.permission.CAMERA)
    }
    
    /**
     * 检查是否有存储权限
     */
    fun hasStoragePermission(context: Context): Boolean {
        // systemType is computed only for the log line; the result below does not depend on it.
        val systemType = SystemDetectionUtils.detectSystemType()
        LogUtils.d(TAG, "=== 检查存储权限 ===")
        LogUtils.d(TAG, "系统类型: $systemType")
        LogUtils.d(TAG, "Android版本: ${Build.VERSION.SDK_INT}")
        
        // targetSdk 33: 只需要检查图片和视频权限
        val hasImages = XXPermissions.isGranted(context, Manifest.permission.READ_MEDIA_IMAGES)
        val hasVideo = XXPermissions.isGranted(context, Manifest.permission.READ_MEDIA_VIDEO)
        
        LogUtils.d(TAG, "存储权限检查结果 (targetSdk 33):")
        LogUtils.d(TAG, "  READ_MEDIA_IMAGES: $hasImages")
        LogUtils.d(TAG, "  READ_MEDIA_VIDEO: $hasVideo")
        
        // For example, READ_MEDIA_IMAGES granted and READ_MEDIA_VIDEO denied gives true. That
        // means hasAllPermissions can pass even though the video permission was refused.
        val result = hasImages || hasVideo  // 至少有一个权限即可
        LogUtils.d(TAG, "最终结果: $result")
        
        return result
    }
    
    /**
     * 检查是否有位置权限
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Only coarse location is checked, matching the single permission that the LOCATION branch
        // of requestActualPermission asks for.
        return XXPermissions.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    
    /**
     * 检查是否有所有必要权限
     */
    fun hasAllPermissions(context: Context): Boolean {
        // Location is not part of this check, so a true result says nothing about location access.
        return hasCameraPermission(context) && hasStoragePermission(context)
    }
    
    /**
     * 请求相机权限
     */
    fun requestCameraPermission(
        activity: Activity,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "=== 请求相机权限 ===")
        LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
        // These detection calls feed the log only and do not change the request flow.
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")
        
        // The callback is not called here. It fires later, from the dialog's cancel path or from
        // the system result inside requestActualPermission, so the caller must not assume a
        // synchronous answer.
        showPermissionExplanationDialog(activity, "CAMERA", callback)
    }
    
    /**
     * 请求存储权限
     */
    fun requestStoragePermission(
        activity: Activity,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "=== 请求存储权限 ===")
        LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")
        
        // "STORAGE" selects the album tracking names and the READ_MEDIA_IMAGES plus
        // READ_MEDIA_VIDEO request further down.
        showPermissionExplanationDialog(activity, "STORAGE", callback)
    }
    
    /**
     * 请求位置权限
     */
    fun requestLocationPermission(
        activity: Activity,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "=== 请求位置权限 ===")
        LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
        
        // OPPO渠道跳过定位权限申请
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d(TAG, "OPPO渠道，不需要定位权限，跳过申请")
            callback.onDenied(emptyList(), false)
            return
        }
        
        // "LOCATION" maps to an empty tracking name in showPermissionExplanationDialog, so the
        // dialog is shown without a page event.
        showPermissionExplanationDialog(activity, "LOCATION", callback)
    }
    
    /**
     * 请求所有必要权限
     * 注意：需要分别请求图片和视频权限
     */
    fun requestAllPermissions(
        activity: Activity,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "=== 请求所有必要权限 ===")
        LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${isHarmonyOS2()}")
        
        try {
            val permissions = mutableListOf<String>()
            permissions.add(Manifest.permission.CAMERA)
            // 使用新的Android 13+存储权限
            permissions.addAll(listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            ))
            
            LogUtils.d(TAG, "请求所有权限: ${permissions.joinToString()}")
            
            // Unlike the single-permission requests, this path shows no explanation dialog and
            // records no tracking events. CAMERA and both media permissions go to the system in
            // one XXPermissions request.
            XXPermissions.with(activity)
                .permission(permissions.toTypedArray())
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                        LogUtils.d(TAG, "所有权限获取成功: $allGranted")
                        // allGranted is passed through unchanged, so the caller can tell a full
                        // grant from a partial one.
                        callback.onGranted(permissions, allGranted)
                    }
                    
                    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                        LogUtils.w(TAG, "部分权限被拒绝: doNotAskAgain=$doNotAskAgain")
                        // With doNotAskAgain true, only the guide dialog is shown and the caller's
                        // callback is not invoked. The label "相关" has no case of its own in
                        // showPermissionGuideDialog and falls through to the generic message.
                        if (doNotAskAgain) {
                            LogUtils.d(TAG, "用户选择了不再询问，显示权限引导对话框")
                            showPermissionGuideDialog(activity, "相关")
                        } else {
                            callback.onDenied(permissions, doNotAskAgain)
                        }
                    }
                })
        } catch (e: Exception) {
            // On an exception here the failure is only logged; the caller's callback receives
            // neither onGranted nor onDenied.
            LogUtils.e(TAG, "XXPermissions权限请求失败: ${e.message}")
            LogUtils.e(TAG, "错误类型: ${e.javaClass.simpleName}")
            e.printStackTrace()
            
            LogUtils.d(TAG, "尝试使用系统权限请求作为备选方案")
        }
    }
    
    /**
     * 显示权限说明弹框
     */
    private fun showPermissionExplanationDialog(
        activity: Activity,
        permissionType: String,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "显示权限说明弹框: $permissionType")
        
        // 埋点记录权限说明弹框展示
        val processPageName = when (permissionType) {
            "CAMERA" -> "accpop_camera"
            "STORAGE" -> "accpop_album"
            else -> ""
        }
        if (processPageName.isNotEmpty()) {
            UmengEventTracker.trackProcessPage(activity, processPageName)
        }
        
        // 显示权限说明弹框
        try {
            val dialog = PermissionExplanationDialog(activity, permissionType)
            // The listener keeps a reference to this dialog so the result handlers can close it
            // after the system prompt returns, not before.
            dialog.setOnPermissionExplanationListener(object : PermissionExplanationDialog.OnPermissionExplanationListener {
                override fun onContinue() {
                    LogUtils.d(TAG, "用户点击继续，开始请求权限")
                    
                    // 埋点记录权限申请发起
                    val buttonId = when (permissionType) {
                        "CAMERA" -> "allow_camera"
                        "STORAGE" -> "allow_album"
                        else -> ""
                    }
                    if (buttonId.isNotEmpty()) {
                        UmengEventTracker.trackProcessClick(activity, buttonId)
                    }
                    
                    // 用户点击继续，开始真正的权限申请
                    requestActualPermission(activity, permissionType, dialog, callback)
                }
                
                override fun onCancel() {
                    LogUtils.d(TAG, "用户取消权限请求")
                    // 用户点击取消，直接返回拒绝结果
                    dialog.closeDialog()
                    // A cancel reports a denial with an empty list and doNotAskAgain false, so no
                    // guide dialog follows.
                    callback.onDenied(ArrayList(), false)
                }
            })
            dialog.show()
        } catch (e: Exception) {
            LogUtils.e(TAG, "显示权限说明弹框失败: ${e.message}")
            // 如果弹框显示失败，直接请求权限
            requestActualPermission(activity, permissionType, null, callback)
        }
    }
    
    /**
     * 实际的权限申请
     */
    private fun requestActualPermission(
        activity: Activity,
        permissionType: String,
        dialog: PermissionExplanationDialog?,
        callback: OnPermissionCallback
    ) {
        LogUtils.d(TAG, "开始实际权限请求: $permissionType")
        
        try {
            // Each branch closes the dialog before reporting. A permanent denial turns into a
            // guide dialog instead of a callback. Any other type string goes to the else branch
            // and is reported as denied.
            when (permissionType) {
                "CAMERA" -> {
                    XXPermissions.with(activity)
                        .permission(Manifest.permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "相机权限获取成功: $allGranted")
                                dialog?.closeDialog()
                                
                                // 埋点记录系统弹框允许点击
                                UmengEventTracker.trackProcessPage(activity, "sys_accpop_camera")
                                UmengEventTracker.trackProcessClick(activity, "allow_camera")
                                
                                callback.onGranted(permissions, allGranted)
                            }
                            
                            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "相机权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                dialog?.closeDialog()
                                if (doNotAskAgain) {
                                    LogUtils.d(TAG, "用户选择了不再询问，显示相机权限引导对话框")
                                    // "相机" must match a case in showPermissionGuideDialog to get
                                    // the camera-specific message rather than the generic one.
                                    showPermissionGuideDialog(activity, "相机")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }
                "STORAGE" -> {
                    // targetSdk 33: 使用新的Android 13+存储权限
                    val storagePermissions = arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                    )
                    LogUtils.d(TAG, "请求存储权限 (targetSdk 33): ${storagePermissions.joinToString()}")
                    // Both media permissions are requested together. hasStoragePermission then
                    // treats either one being granted as sufficient.
                    XXPermissions.with(activity)
                        .permission(storagePermissions)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "存储权限获取成功: $allGranted")
                                LogUtils.d(TAG, "获取的权限: $permissions")
                                dialog?.closeDialog()
                                
                                // 埋点记录系统弹框允许点击
                                UmengEventTracker.trackProcessPage(activity, "sys_accpop_album")
                                UmengEventTracker.trackProcessClick(activity, "allow_album")
                                
                                callback.onGranted(permissions, allGranted)
                            }
                            
                            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                LogUtils.w(TAG, "被拒绝的权限: $permissions")
                                dialog?.closeDialog()
                                if (doNotAskAgain) {
                                    LogUtils.d(TAG, "用户选择了不再询问，显示存储权限引导对话框")
                                    // "相册访问" selects the album-specific message in
                                    // showPermissionGuideDialog.
                                    showPermissionGuideDialog(activity, "相册访问")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }
                "LOCATION" -> {
                    LogUtils.d(TAG, "请求位置权限: ACCESS_COARSE_LOCATION")
                    // Only ACCESS_COARSE_LOCATION is requested. The grant path records no tracking
                    // events, unlike the camera and storage branches.
                    XXPermissions.with(activity)
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                                LogUtils.d(TAG, "位置权限获取成功: $allGranted")
                                LogUtils.d(TAG, "获取的权限: $permissions")
                                dialog?.closeDialog()
                                callback.onGranted(permissions, allGranted)
                            }
                            
                            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                                LogUtils.w(TAG, "位置权限被拒绝: doNotAskAgain=$doNotAskAgain")
                                LogUtils.w(TAG, "被拒绝的权限: $permissions")
                                dialog?.closeDialog()
                                if (doNotAskAgain) {
                                    LogUtils.d(TAG, "用户选择了不再询问，显示位置权限引导对话框")
                                    showPermissionGuideDialog(activity, "位置")
                                } else {
                                    callback.onDenied(permissions, doNotAskAgain)
                                }
                            }
                        })
                }
                else -> {
                    // An unrecognized type string is reported as a denial with an empty list
                    // rather than thrown.
                    LogUtils.w(TAG, "未知的权限类型: $permissionType")
                    dialog?.closeDialog()
                    callback.onDenied(ArrayList(), false)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "XXPermissions权限请求失败: ${e.message}")
            LogUtils.e(TAG, "错误类型: ${e.javaClass.simpleName}")
            e.printStackTrace()
            
            // If XXPermissions throws, the dialog is still closed, so it is not left on screen,
            // and the caller gets a plain denial.
            dialog?.closeDialog()
            callback.onDenied(ArrayList(), false)
        }
    }
    
    /**
     * 显示权限引导对话框
     */
    private fun showPermissionGuideDialog(activity: Activity, permissionType: String) {
        LogUtils.d(TAG, "显示权限引导对话框: $permissionType")
        
        try {
            // Callers pass Chinese labels, not the "CAMERA"-style keys. Any label without its own
            // case, such as "相关" from requestAllPermissions, gets the generic text.
            val message = when (permissionType) {
                "相机" -> "需要相机权限才能拍照，请在设置中手动开启"
                "相册访问" -> "需要相册访问权限才能选择图片，请在设置中手动开启"
                "位置" -> "需要位置权限才能帮您匹配更符合所在地的模板内容，请在设置中手动开启"
                else -> "需要相关权限才能继续操作，请在设置中手动开启"
            }
            
            // setCancelable(false) means back or an outside tap cannot dismiss the dialog; the
            // user must pick settings or cancel. Neither button reports back to the original
            // callback.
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
            // 如果对话框显示失败，直接显示Toast
            Toast.makeText(activity, "请在设置中手动开启${permissionType}权限", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * 打开应用设置页面
     */
    fun openAppSettings(activity: Activity) {
        try {
            LogUtils.d(TAG, "跳转到应用设置页面")
            // The package URI opens this app's own details page. FLAG_ACTIVITY_NEW_TASK lets the
            // start succeed from this context and puts settings in its own task.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            LogUtils.d(TAG, "成功跳转到应用设置页面")
        } catch (e: Exception) {
            // This is reached, for example, when no activity on the device handles the settings
            // action; the Toast points the user to the manual route instead.
            LogUtils.e(TAG, "跳转应用设置页面失败: ${e.message}")
            // 如果跳转失败，显示手动设置提示
            Toast.makeText(
                activity,
                "无法自动跳转，请手动前往设置 > 应用 > HyShow > 权限",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    
    /**
     * 打开相机
     */
    fun openCamera(activity: Activity, photoFile: File): Intent? {
        return try {
            // The authority must equal packageName + ".fileprovider" as declared in the manifest.
            // A file outside the provider's configured paths makes getUriForFile throw, and the
            // catch below turns that into a null return.
            val photoURI = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile
            )
            
            val intent = android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Only the intent is built here; the caller starts it. The camera app writes the photo
            // into photoFile through this URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            
            // 鸿蒙2.0需要额外的标志
            if (isHarmonyOS2()) {
                intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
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
     * 打开相册选择图片
     */
    fun openGallery(activity: Activity): android.content.Intent {
        // Only the intent is built and returned; the caller must launch it and read the picked URI
        // from the result.
        val intent = android.content.Intent(android.content.Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        
        LogUtils.d(TAG, "打开相册选择图片")
        LogUtils.d(TAG, "系统类型: 鸿蒙=${isHarmonyOS()}, 鸿蒙2.0=${isHarmonyOS2()}")
        return intent
    }
    
    /**
     * 创建图片文件
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // 创建时间戳作为文件名
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The second-resolution timestamp alone can repeat, but createTempFile appends generated
        // characters between prefix and suffix, giving names of the form
        // JPEG_yyyyMMdd_HHmmss_<generated>.jpg, so two calls in the same second still get distinct
        // files.
        val imageFileName = "JPEG_${timeStamp}_"
        
        return if (isHarmonyOS2()) {
            // 鸿蒙2.0系统使用兼容性更好的方式
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性文件创建方法")
            createImageFileHarmony2(context, imageFileName)
        } else {
            // 其他系统使用标准方式
            LogUtils.d(TAG, "标准系统，使用标准文件创建方法")
            // getExternalFilesDir can return null when external storage is unavailable. With a
            // null directory, createTempFile falls back to the JVM's default temporary directory
            // instead of failing.
            val storageDir: File? = context.getExternalFilesDir("Photos")
            File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",        /* suffix */
                storageDir      /* directory */
            )
        }
    }
    
    /**
     * 鸿蒙2.0系统创建文件
     */
    @Throws(IOException::class)
    private fun createImageFileHarmony2(context: Context, imageFileName: String): File {
        // 鸿蒙2.0尝试多个可能的目录
        val possibleDirs = listOf(
            context.getExternalFilesDir("Photos"),
            context.getExternalFilesDir("DCIM"),
            context.getExternalFilesDir("Pictures"),
            context.getExternalFilesDir(null),
            File(context.getExternalFilesDir(null), "Camera"),
            File(context.getExternalFilesDir(null), "Photos")
        )
        
        for (dir in possibleDirs) {
            if (dir != null) {
                try {
                    // A missing directory is created first. If mkdirs fails, createTempFile
                    // throws, and the catch moves on to the next candidate.
                    if (!dir.exists()) {
                        val created = dir.mkdirs()
                        LogUtils.d(TAG, "创建目录 ${dir.absolutePath}: $created")
                    }
                    val file = File.createTempFile(imageFileName, ".jpg", dir)
                    LogUtils.d(TAG, "鸿蒙2.0文件创建成功: ${file.absolutePath}")
                    return file
                } catch (e: Exception) {
                    // A failure in one directory is logged and swallowed so the next candidate
                    // gets a try.
                    LogUtils.w(TAG, "在目录 ${dir.absolutePath} 创建文件失败: ${e.message}")
                }
            }
        }
        
        // 如果都失败了，使用内部存储
        LogUtils.w(TAG, "鸿蒙2.0外部存储失败，使用内部存储")
        // This last attempt is not caught, so an IOException here reaches the caller, as the
        // @Throws on createImageFile declares.
        return File.createTempFile(imageFileName, ".jpg", context.filesDir)
    }
    
    /**
     * 从URI获取图片路径（兼容性方法）
     */
    fun getImagePath(context: Context, uri: Uri): String? {
        // Both branches return null on failure rather than throwing, so callers only need a null
        // check.
        return if (isHarmonyOS2()) {
            // 鸿蒙2.0系统使用更宽松的获取方式
            LogUtils.d(TAG, "鸿蒙2.0系统，使用兼容性图片路径获取")
            getImagePathHarmony2(context, uri)
        } else {
            // 其他系统使用标准方式
            LogUtils.d(TAG, "标准系统，使用标准图片路径获取")
            getImagePathStandard(context, uri)
        }
    }
    
    /**
     * 鸿蒙2.0系统获取图片路径
     */
    private fun getImagePathHarmony2(context: Context, uri: Uri): String? {
        return try {
            // 首先尝试直接获取文件路径
            if (uri.scheme == "file") {
                val path = uri.path
                LogUtils.d(TAG, "鸿蒙2.0: 从file scheme获取路径: $path")
                return path
            }
            
            // 尝试从MediaStore获取
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
            )
            
            // A null cursor, an empty cursor or an empty DATA value all fall through to the copy
            // step below.
            val cursor = context.contentResolver.query(uri, projection, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
                    val path = if (columnIndex >= 0) it.getString(columnIndex) else null
                    // A missing column, or an empty or null DATA value, falls through to the copy
                    // step instead of being returned.
                    if (!path.isNullOrEmpty()) {
                        LogUtils.d(TAG, "鸿蒙2.0获取到图片路径: $path")
                        return path
                    }
                }
            }
            
            // 如果还是获取不到，尝试创建临时文件
            val inputStream = context.contentResolver.openInputStream(uri)
            inputStream?.let { stream ->
                stream.use { input ->
                    val tempFile = File.createTempFile("harmony2_", ".jpg", context.cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    LogUtils.d(TAG, "鸿蒙2.0创建临时文件: ${tempFile.absolutePath}")
                    return tempFile.absolutePath
                }
            }
            
            null
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0获取图片路径失败: ${e.message}")
            null
        }
    }
    
    /**
     * 标准方式获取图片路径
     */
    private fun getImagePathStandard(context: Context, uri: Uri): String? {
        return try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            // Only the DATA column is requested. A null cursor or an empty result gives null, and
            // unlike the other branch there is no copy fallback.
            val cursor = context.contentResolver.query(uri, projection, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    // getColumnIndexOrThrow throws when DATA is absent. The catch below turns that
                    // into null, so such URIs resolve to null on this path.
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    it.getString(columnIndex)
                } else null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准方式获取图片路径失败: ${e.message}")
            null
        }
    }
}
