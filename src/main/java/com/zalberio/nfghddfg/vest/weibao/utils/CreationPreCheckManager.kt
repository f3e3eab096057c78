/*
 * Runs a fixed chain of pre-flight checks before a creation job and reports one outcome through a
 * callback, and offers helpers that show a matching error dialog or open system settings.
 * startPreCheck checks app storage, then network, then image dimensions, then optionally a face,
 * and stops at the first failure. Storage and network are checked even when the image path is
 * empty. Both dimension checkers use the same bounds-only decode, and each treats an unreadable
 * image or any exception as a pass. Face results from FaceDetectionUtil are mapped onto this
 * class's ErrorType, which showErrorDialog maps again onto ErrorDialog's enum.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog

/**
 * 制作前综合检测管理器
 * 包含人脸检测、存储空间检测、网络连接检测
 */
class CreationPreCheckManager(private val context: Context) {
    
    companion object {
        /**
         * Private and used only as the tag for every LogUtils call in this class.
         */
        private const val TAG = "CreationPreCheckManager"
    }
    
    /**
     * 检测结果回调接口
     */
    interface PreCheckCallback {
        /**
         * 检测成功
         */
        fun onPreCheckSuccess()
        
        /**
         * 检测失败
         * @param errorType 错误类型
         * @param message 错误消息
         */
        fun onPreCheckFailed(errorType: ErrorType, message: String)
    }
    
    /**
     * 错误类型枚举
     */
    enum class ErrorType {
        /**
         * Each value maps one-to-one onto an ErrorDialog.ErrorType in showErrorDialog, whose when
         * has no else branch, so a value added here needs a matching branch there.
         */
        STORAGE_FULL,      // 存储空间不足
        NETWORK_ERROR,     // 网络连接失败
        IMAGE_TOO_SMALL,   // 图片尺寸不符合要求
        NO_FACE_DETECTED   // 未检测到人脸
    }
    
    /**
     * 开始制作前综合检测
     * @param imagePath 图片路径
     * @param templateType 模板类型
     * @param callback 检测结果回调
     */
    fun startPreCheck(
        imagePath: String,
        templateType: Int,
        callback: PreCheckCallback
    ) {
        // At most one callback method fires per call. For the storage, network and size checks it
        // fires before this method returns; on the face path it fires only when FaceDetectionUtil
        // calls back.
        LogUtils.d(TAG, "=== 开始制作前综合检测 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板类型: $templateType")
        
        // 检测存储空间
        if (!checkStorageSpace()) {
            LogUtils.e(TAG, "存储空间检测失败")
            callback.onPreCheckFailed(ErrorType.STORAGE_FULL, "存储空间不足")
            return
        }
        
        // 检测网络连接
        if (!checkNetworkConnection()) {
            LogUtils.e(TAG, "网络连接检测失败")
            callback.onPreCheckFailed(ErrorType.NETWORK_ERROR, "网络连接失败")
            return
        }

        // 检测图片尺寸（仅当有图片路径时）
        if (imagePath.isNotEmpty()) {
            // Only a non-empty path reaches the size check, and a false result ends the chain
            // here, so face detection never runs on an image that failed the size bounds.
            if (!checkImageSize(imagePath)) {
                LogUtils.e(TAG, "图片尺寸检测失败")
                callback.onPreCheckFailed(ErrorType.IMAGE_TOO_SMALL, "图片尺寸不符合要求")
                return
            }
        } else {
            // An empty path skips both the size check and face detection, but storage and network
            // have already passed by this point.
            LogUtils.d(TAG, "图片路径为空（人脸库模式），跳过图片尺寸和人脸检测")
            // 人脸库模式：没有图片路径，直接通过
            callback.onPreCheckSuccess()
            return
        }
        
        // 检测人脸（仅模板类型 1 和 2 需要）
        if (templateType == 1 || templateType == 2) {
            // Only template types 1 and 2 go to face detection; any other type with a correctly
            // sized image succeeds immediately.
            LogUtils.d(TAG, "模板类型需要人脸检测，开始人脸检测")
            detectFace(imagePath, callback)
        } else {
            LogUtils.d(TAG, "模板类型不需要人脸检测，检测完成")
            callback.onPreCheckSuccess()
        }
    }
    
    /**
     * 检测存储空间（不是检测整个设备内存，而是检测你的APP可使用的存储）
     * @return 是否通过检测
     */
    private fun checkStorageSpace(): Boolean {
        // Measures the filesystem behind the app's external files directory, not the whole device.
        // A null directory fails the check, and so does any exception from StatFs.
        return try {
            val appDir = context.getExternalFilesDir(null)?.absolutePath ?: return false
            val stat = android.os.StatFs(appDir)
            // Passes only when availableBytes is strictly greater than 100 * 1024 * 1024 =
            // 104,857,600 bytes, so exactly 100 MB free fails. totalBytes is read only for the log
            // line.
            val availableBytes = stat.availableBytes
            val totalBytes = stat.totalBytes
            LogUtils.d(TAG, "存储空间检测: 可用=${availableBytes / 1024 / 1024}MB, 总=${totalBytes / 1024 / 1024}MB (R5.6 修复: 不再看系统整体使用率, 只看可用空间, user 21:45 拍板方案 B)")
            // 要求可用空间 > 100MB
            availableBytes > 100 * 1024 * 1024
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储空间检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 检测网络连接
     * @return 是否通过检测
     */
    private fun checkNetworkConnection(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Both a missing active network and a null capabilities object count as no connection.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            
            // 检查网络能力
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // VALIDATED is required alongside INTERNET, so a network that offers internet but has
            // not passed the system's connectivity validation fails this check.
            val hasValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            LogUtils.d(TAG, "网络连接检测: hasInternet=$hasInternet, hasValidated=$hasValidated")
            
            // 需要有网络连接且经过验证
            hasInternet && hasValidated
        } catch (e: Exception) {
            LogUtils.e(TAG, "网络连接检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 检测图片尺寸
     * @param imagePath 图片路径
     * @return 是否通过检测
     */
    private fun checkImageSize(imagePath: String): Boolean {
        // Any exception here, including one from the brand lookup, is caught and treated as a
        // pass. This method therefore returns false only when an image is decoded and its
        // dimensions fall outside the bounds.
        return try {
            LogUtils.d(TAG, "=== 开始图片尺寸检测 ===")
            LogUtils.d(TAG, "设备信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            
            // 检查是否为OPPO设备
            val isOPPO = isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPO")
            
            // OPPO-branded devices get a 300x300 minimum and no aspect-ratio limit; all other
            // devices get a 200x200 minimum plus a 0.3 to 3.0 ratio window. For example, 250x250
            // passes elsewhere but fails on OPPO, while 1000x300 (ratio about 3.33) fails
            // elsewhere but passes on OPPO.
            if (isOPPO) {
                // OPPO专用图片尺寸检测
                checkImageSizeForOPPO(imagePath)
            } else {
                // 标准图片尺寸检测
                checkImageSizeStandard(imagePath)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片尺寸检测异常: ${e.message}")
            // 异常时默认通过
            true
        }
    }
    
    /**
     * OPPO专用图片尺寸检测
     * @param imagePath 图片路径
     * @return 是否通过检测
     */
    private fun checkImageSizeForOPPO(imagePath: String): Boolean {
        return try {
            LogUtils.d(TAG, "使用OPPO专用图片尺寸检测")
            
            val options = android.graphics.BitmapFactory.Options()
            // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
            // allocates no pixels, so even a large photo costs just a header read.
            options.inJustDecodeBounds = true
            
            // 检测图片URI，支持ContentProvider的URI
            if (imagePath.startsWith("content://")) {
                LogUtils.d(TAG, "检测到content:// URI，使用ContentResolver")
                val uri = Uri.parse(imagePath)
                val inputStream = context.contentResolver.openInputStream(uri)
                // If the resolver returns no stream, the image is passed rather than rejected.
                if (inputStream == null) {
                    LogUtils.w(TAG, "OPPO X Find无法打开content://流，默认通过")
                    return true
                }
                android.graphics.BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
            } else {
                android.graphics.BitmapFactory.decodeFile(imagePath, options)
            }
            
            val width = options.outWidth
            val height = options.outHeight
            LogUtils.d(TAG, "OPPO图片尺寸检测: ${width}x${height}")
            
            // Non-positive dimensions mean the header could not be read, and the image is passed.
            if (width <= 0 || height <= 0) {
                LogUtils.w(TAG, "OPPO无法获取图片尺寸，默认通过")
                return true
            }
            
            // OPPO设备图片尺寸限制
            val minWidth = 300
            val minHeight = 300
            val totalPixels = width * height
            
            // Both sides must be at least 300. For example, 1200x299 fails on its height alone.
            if (width < minWidth || height < minHeight) {
                LogUtils.e(TAG, "OPPO图片尺寸过小: ${width}x${height}")
                return false
            }
            
            if (totalPixels < 2500) { // OPPO设备最少像素数要求
                LogUtils.e(TAG, "OPPO图片像素数过少: ${totalPixels}")
                return false
            }
            
            LogUtils.d(TAG, "OPPO图片尺寸检测通过: ${width}x${height}, 总像素: $totalPixels")
            true
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO图片尺寸检测异常: ${e.message}")
            // 异常时默认通过
            true
        }
    }
    
    /**
     * 标准图片尺寸检测
     * @param imagePath 图片路径
     * @return 是否通过检测
     */
    private fun checkImageSizeStandard(imagePath: String): Boolean {
        return try {
            LogUtils.d(TAG, "使用标准图片尺寸检测")
            
            val options = android.graphics.BitmapFactory.Options()
            options.inJustDecodeBounds = true

            // 检测图片URI，支持ContentProvider的URI
            if (imagePath.startsWith("content://")) {
                LogUtils.d(TAG, "检测到content:// URI，使用ContentResolver")
                val uri = Uri.parse(imagePath)
                val inputStream = context.contentResolver.openInputStream(uri)
                if (inputStream == null) {
                    LogUtils.w(TAG, "无法打开content://流，默认通过")
                    return true
                }
                // Only the header is consumed before close. If decodeStream throws, the catch
                // below reports a pass.
                android.graphics.BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
            } else {
                android.graphics.BitmapFactory.decodeFile(imagePath, options)
            }
            
            val width = options.outWidth
            val height = options.outHeight
            LogUtils.d(TAG, "标准图片尺寸检测: ${width}x${height}")
            
            // 如果无法获取图片尺寸，默认通过
            if (width <= 0 || height <= 0) {
                LogUtils.w(TAG, "无法获取图片尺寸，默认通过")
                return true
            }
            
            // 标准检测标准
            val minWidth: Int
            val minHeight: Int
            val minTotalPixels: Int
            
            // 标准设备严格检测
            minWidth = 200
            minHeight = 200
            minTotalPixels = 200 * 200
            
            // 检查最小尺寸
            if (width < minWidth || height < minHeight) {
                LogUtils.e(TAG, "图片尺寸过小: ${width}x${height}")
                return false
            }
            
            // 检查总像素数
            val totalPixels = width * height
            if (totalPixels < minTotalPixels) {
                LogUtils.e(TAG, "图片像素数过少: $totalPixels")
                return false
            }
            
            // 宽高比检测
            val aspectRatio = width.toFloat() / height.toFloat()
            
            // The ratio is width divided by height, so 0.3 limits tall images and 3.0 limits wide
            // ones. For example, 600x2100 gives about 0.286 and fails, while 600x1800 gives about
            // 0.333 and passes.
            val minAspectRatio = 0.3f
            val maxAspectRatio = 3.0f
            
            if (aspectRatio < minAspectRatio || aspectRatio > maxAspectRatio) {
                LogUtils.e(TAG, "图片宽高比异常: $aspectRatio")
                return false
            }
            
            true
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准图片尺寸检测异常: ${e.message}")
            // 设备异常时默认通过
            true
        }
    }
    
    /**
     * 检测是否为OPPO设备（包括OPPO X Find）
     * @return 是否为OPPO设备
     */
    private fun isOPPODevice(): Boolean {
        return try {
            // The brand is lowercased and searched for the substring, so any brand string
            // containing it matches in any letter case. A null brand becomes an empty string and
            // never matches.
            val brand = android.os.Build.BRAND?.lowercase() ?: ""
            LogUtils.d(TAG, "设备检测 - Brand: $brand")
            
            // 品牌名中包含 oppo 即视为OPPO设备
            val isOPPO = brand.contains("oppo")
            
            LogUtils.d(TAG, "OPPO设备检测结果: $isOPPO")
            isOPPO
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO设备检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 检测人脸
     * @param imagePath 图片路径
     * @param callback 检测结果回调
     */
    private fun detectFace(imagePath: String, callback: PreCheckCallback) {
        // The caller's callback is invoked only from inside this FaceDetectionUtil callback, so
        // startPreCheck gives its face-path result only when the utility reports back.
        FaceDetectionUtil.detectFaceInImage(context, imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: result=$result, message=$message")
                
                // Each failing result maps to the ErrorType of the same name and forwards the
                // utility's own message instead of this class's fixed texts.
                when (result) {
                    FaceDetectionUtil.DetectionResult.SUCCESS -> {
                        LogUtils.d(TAG, "人脸检测通过")
                        callback.onPreCheckSuccess()
                    }
                    FaceDetectionUtil.DetectionResult.NO_FACE_DETECTED -> {
                        LogUtils.e(TAG, "未检测到人脸")
                        callback.onPreCheckFailed(ErrorType.NO_FACE_DETECTED, message)
                    }
                    FaceDetectionUtil.DetectionResult.STORAGE_FULL -> {
                        LogUtils.e(TAG, "人脸检测时发现存储空间不足")
                        callback.onPreCheckFailed(ErrorType.STORAGE_FULL, message)
                    }
                    FaceDetectionUtil.DetectionResult.NETWORK_ERROR -> {
                        LogUtils.e(TAG, "人脸检测时发现网络错误")
                        callback.onPreCheckFailed(ErrorType.NETWORK_ERROR, message)
                    }
                    FaceDetectionUtil.DetectionResult.IMAGE_TOO_SMALL -> {
                        LogUtils.e(TAG, "人脸检测时发现图片尺寸问题")
                        callback.onPreCheckFailed(ErrorType.IMAGE_TOO_SMALL, message)
                    }
                    else -> {
                        // 其他结果不处理
                    }
                }
            }
        })
    }
    
    /**
     * 显示错误对话框
     * @param errorType 错误类型
     * @param onCloseClick 关闭点击回调
     * @param onMainActionClick 主要操作点击回调
     * @param onSecondaryActionClick 次要操作点击回调
     */
    fun showErrorDialog(
        errorType: ErrorType,
        onCloseClick: () -> Unit = {},
        onMainActionClick: () -> Unit = {},
        onSecondaryActionClick: () -> Unit = {}
    ) {
        // The when has no else branch, so a new ErrorType value fails to compile until it is
        // mapped here.
        val dialogErrorType = when (errorType) {
            ErrorType.STORAGE_FULL -> ErrorDialog.ErrorType.STORAGE_FULL
            ErrorType.NETWORK_ERROR -> ErrorDialog.ErrorType.NETWORK_ERROR
            ErrorType.IMAGE_TOO_SMALL -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            ErrorType.NO_FACE_DETECTED -> ErrorDialog.ErrorType.NO_FACE_DETECTED
        }
        
        val errorDialog = ErrorDialog(context, dialogErrorType)
        errorDialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                // Every button dismisses the dialog before running the caller's lambda. The
                // lambdas default to no-ops, so an action the caller leaves unset simply closes
                // the dialog.
                errorDialog.dismiss()
                onCloseClick()
            }
            
            override fun onMainActionClick() {
                errorDialog.dismiss()
                onMainActionClick()
            }
            
            override fun onSecondaryActionClick() {
                errorDialog.dismiss()
                onSecondaryActionClick()
            }
        })
        // The dialog is built with this manager's Context, so it is shown against whatever context
        // the manager was created with.
        errorDialog.show()
    }
    
    /**
     * 打开存储空间设置
     */
    fun openStorageSettings() {
        try {
            // Any exception from launching the screen, such as no activity resolving the action,
            // is logged and swallowed, so the caller gets no signal that it failed.
            val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开存储设置失败: ${e.message}")
        }
    }
    
    /**
     * 打开网络设置
     */
    fun openNetworkSettings() {
        try {
            // Follows the same pattern as openStorageSettings, but targets the wireless settings
            // screen; failures are only logged.
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开网络设置失败: ${e.message}")
        }
    }
}
