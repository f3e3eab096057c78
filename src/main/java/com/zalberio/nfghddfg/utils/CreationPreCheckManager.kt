/*
 * Runs a fixed chain of checks before creation starts: free storage, a validated network, the
 * image's dimensions, and for template types 1 and 2 a face check through FaceDetectionUtil. It
 * reports the first failure, or success, through PreCheckCallback. startPreCheck fixes the order,
 * and each synchronous check returns early on failure, so a later check runs only after the
 * earlier ones pass. The face step hands the final verdict to FaceDetectionUtil's callback.
 * showErrorDialog maps an ErrorType onto ErrorDialog's own enum, and the two settings openers
 * launch system screens; the class keeps no state beyond the Context it was built with.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import java.io.InputStream

/**
 * 制作前综合检测管理器
 */
class CreationPreCheckManager(private val context: Context) {

    companion object {
        /**
         * Tag passed to every LogUtils call in this class.
         */
        private const val TAG = "CreationPreCheckManager"
    }

    /**
     * 检测结果回调接口
     */
    interface PreCheckCallback {
        /**
         * Called when every check that applies has passed, including when the image path is empty
         * and only storage and network were checked.
         */
        fun onPreCheckSuccess()
        /**
         * Receives the first failing check's type; message is a fixed string for the local checks,
         * but for face detection it is whatever FaceDetectionUtil supplied.
         */
        fun onPreCheckFailed(errorType: ErrorType, message: String)
    }

    /**
     * 错误类型枚举
     */
    enum class ErrorType {
        /**
         * Each constant has a matching case in showErrorDialog's mapping, so adding one here
         * requires adding one there or that when stops compiling.
         */
        STORAGE_FULL,           // 存储空间不足
        NETWORK_ERROR,          // 网络连接问题
        IMAGE_TOO_SMALL,        // 图片尺寸不符合要求
        NO_FACE_DETECTED        // 未检测到人脸
    }

    /**
     * 开始制作前综合检测
     * @param imagePath 图片路径，为空时跳过图片尺寸和人脸检测
     * @param templateType 模板类型（1、2 需要人脸检测）
     * @param callback 检测结果回调
     */
    fun startPreCheck(
        imagePath: String,
        templateType: Int,
        callback: PreCheckCallback
    ) {
        // Order matters: storage, then network, then image size, then face detection. Every
        // failure branch returns, so each call produces at most one callback from the checks in
        // this method.
        LogUtils.d(TAG, "=== 开始制作前综合检测 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板类型: $templateType")

        // 1. 存储空间检测
        if (!checkStorageSpace()) {
            LogUtils.e(TAG, "存储空间检测失败")
            callback.onPreCheckFailed(ErrorType.STORAGE_FULL, "存储空间不足")
            return
        }

        // 2. 网络连接检测
        if (!checkNetworkConnection()) {
            LogUtils.e(TAG, "网络连接检测失败")
            callback.onPreCheckFailed(ErrorType.NETWORK_ERROR, "网络连接失败")
            return
        }

        // 3. 根据模板类型进行不同的检测
        if (imagePath.isNotEmpty()) {
            // 3.1 图片尺寸检测（对于所有模板类型）
            if (!checkImageSize(imagePath)) {
                LogUtils.e(TAG, "图片尺寸检测失败")
                callback.onPreCheckFailed(ErrorType.IMAGE_TOO_SMALL, "图片尺寸不符合要求")
                return
            }

            // 3.2 模板类型为 1 或 2 时进行人脸检测
            if (templateType == 1 || templateType == 2) {
                LogUtils.d(TAG, "模板类型需要人脸检测，开始人脸检测")
                // From here the outcome is reported only inside detectFace's callback, so this
                // method returns before the result is known whenever FaceDetectionUtil answers
                // later.
                detectFace(imagePath, callback)
            } else {
                LogUtils.d(TAG, "模板类型不需要人脸检测，检测完成")
                // Any template type other than 1 or 2, for example 0 or 3, succeeds once the size
                // check passes.
                callback.onPreCheckSuccess()
            }
        } else {
            LogUtils.d(TAG, "图片路径为空（人脸库模式），跳过图片尺寸和人脸检测")
            // An empty path skips both image checks, so storage and network alone decide the
            // result.
            callback.onPreCheckSuccess()
        }
    }

    /**
     * 存储空间检测：只看可用空间，大于 100MB 通过
     */
    private fun checkStorageSpace(): Boolean {
        // Unlike the image checks, any exception here fails the check and blocks creation.
        return try {
            // A null external files directory fails the check outright instead of falling back to
            // another path.
            val filesDir = context.getExternalFilesDir(null)?.absolutePath ?: return false
            val stat = StatFs(filesDir)

            val availableBytes = stat.availableBytes
            val totalBytes = stat.totalBytes

            // Integer division truncates, so the logged sizes round down; for example, 104,857,599
            // bytes logs as 99MB.
            val availableMB = availableBytes / 1024 / 1024
            val totalMB = totalBytes / 1024 / 1024

            LogUtils.d(
                TAG,
                "存储空间检测: 可用=${availableMB}MB, 总=${totalMB}MB " +
                        "(R5.6 修复: 不再看系统整体使用率, 只看可用空间, user 21:45 拍板方案 B)"
            )

            // The threshold is 104,857,600 bytes and the comparison is strict: exactly 100 MiB
            // fails and 150 MiB passes. The total size is only logged and does not affect the
            // result.
            availableBytes > 100 * 1024 * 1024
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储空间检测异常: ${e.message}")
            false // 检测失败时阻止制作
        }
    }

    /**
     * 检测网络连接
     */
    private fun checkNetworkConnection(): Boolean {
        // Returns false when there is no active network or no capabilities object, before any
        // capability is read.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            LogUtils.d(TAG, "网络连接检测: hasInternet=$hasInternet, hasValidated=$hasValidated")

            // Both flags must be set; a network that claims internet access but has not been
            // validated, such as one behind a captive portal, fails.
            hasInternet && hasValidated
        } catch (e: Exception) {
            LogUtils.e(TAG, "网络连接检测异常: ${e.message}")
            false
        }
    }

    /**
     * 检测图片尺寸
     * OPPO 设备与其他设备使用不同的检测：
     *   - OPPO: 最小 300×300
     *   - 标准: 最小 200×200 (40000 像素)，并检查宽高比
     */
    private fun checkImageSize(imagePath: String): Boolean {
        // Dispatches to one of two threshold sets by device brand; an exception anywhere in the
        // dispatch counts as a pass.
        return try {
            LogUtils.d(TAG, "=== 开始图片尺寸检测 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")

            // The brand check lowercases Build.BRAND and tests whether it contains the substring,
            // so any brand string that includes it selects the stricter branch.
            val isOPPO = isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPO")

            if (isOPPO) {
                checkImageSizeForOPPO(imagePath)
            } else {
                checkImageSizeStandard(imagePath)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片尺寸检测异常: ${e.message}")
            true // 检测异常时默认通过，避免阻止制作
        }
    }

    /**
     * OPPO专用图片尺寸检测
     * - 最小尺寸: 300×300
     * - 最少像素: 2500
     */
    private fun checkImageSizeForOPPO(imagePath: String): Boolean {
        return try {
            LogUtils.d(TAG, "使用OPPO专用图片尺寸检测")
            // inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
            // allocating pixels, so checking a large image stays cheap.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            if (imagePath.startsWith("content://")) {
                LogUtils.d(TAG, "检测到content:// URI，使用ContentResolver")
                val uri = Uri.parse(imagePath)
                val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream.close()
                } else {
                    LogUtils.w(TAG, "OPPO X Find无法打开content://流，默认通过")
                    // When openInputStream returns null, the check passes instead of blocking
                    // creation.
                    return true // OPPO设备上无法打开流时，默认通过检测
                }
            } else {
                BitmapFactory.decodeFile(imagePath, options)
            }

            val width = options.outWidth
            val height = options.outHeight

            LogUtils.d(TAG, "OPPO图片尺寸检测: ${width}x${height}")

            // A failed bounds decode leaves the dimensions at zero or below; that case passes too,
            // so an unreadable file reaches face detection or succeeds.
            if (width <= 0 || height <= 0) {
                LogUtils.w(TAG, "OPPO无法获取图片尺寸，默认通过")
                return true // 无法获取尺寸时默认通过
            }

            // OPPO 设备的最小尺寸要求
            val minWidth = 300
            val minHeight = 300
            val minPixels = 2500

            // Both sides must be at least 300 here: 300×299 fails even though its pixel count is
            // large.
            if (width < minWidth || height < minHeight) {
                LogUtils.e(TAG, "OPPO图片尺寸过小: ${width}x${height}")
                return false
            }

            val pixelCount = width * height
            if (pixelCount < minPixels) {
                LogUtils.e(TAG, "OPPO图片像素数过少: $pixelCount")
                return false
            }

            LogUtils.d(TAG, "OPPO图片尺寸检测通过: ${width}x${height}, 总像素: $pixelCount")
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO图片尺寸检测异常: ${e.message}")
            true // 检测异常时默认通过，避免阻止制作
        }
    }

    /**
     * 标准设备图片尺寸检测
     * - 阈值: 200×200 (40000 像素)
     * - 宽高比: 0.3 ~ 3.0
     */
    private fun checkImageSizeStandard(imagePath: String): Boolean {
        return try {
            LogUtils.d(TAG, "使用标准图片尺寸检测")
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            if (imagePath.startsWith("content://")) {
                LogUtils.d(TAG, "检测到content:// URI，使用ContentResolver")
                val uri = Uri.parse(imagePath)
                val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream.close()
                } else {
                    LogUtils.w(TAG, "无法打开content://流，默认通过")
                    return true
                }
            } else {
                BitmapFactory.decodeFile(imagePath, options)
            }

            val width = options.outWidth
            val height = options.outHeight

            LogUtils.d(TAG, "标准图片尺寸检测: ${width}x${height}")

            // Same rule as the other branch: unknown dimensions count as a pass.
            if (width <= 0 || height <= 0) {
                LogUtils.w(TAG, "无法获取图片尺寸，默认通过")
                return true
            }

            // 标准要求
            val minWidth = 200
            val minHeight = 200
            val minPixels = 200 * 200

            // Minimum is 200 on each side, so 200×200 passes and 199×400 fails.
            if (width < minWidth || height < minHeight) {
                LogUtils.e(TAG, "图片尺寸过小: ${width}x${height}")
                return false
            }

            val pixelCount = width * height
            if (pixelCount < minPixels) {
                LogUtils.e(TAG, "图片像素数过少: $pixelCount")
                return false
            }

            // Width over height as a float; for example, 1000×250 gives 4.0.
            val aspectRatio = width.toFloat() / height.toFloat()
            // Allowed range is 0.3 to 3.0, inclusive at both ends. 600×200 gives 3.0 and passes,
            // 1000×250 gives 4.0 and fails, and 200×700 gives about 0.286 and fails.
            if (aspectRatio < 0.3f || aspectRatio > 3.0f) {
                LogUtils.e(TAG, "图片宽高比异常: $aspectRatio")
                return false
            }

            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准图片尺寸检测异常: ${e.message}")
            // Any exception while decoding counts as a pass, matching the other branch.
            true
        }
    }

    /**
     * 检测是否为OPPO设备
     */
    private fun isOPPODevice(): Boolean {
        return try {
            // A null brand becomes an empty string, so the check returns false instead of
            // throwing.
            val brand = Build.BRAND?.lowercase() ?: ""
            LogUtils.d(TAG, "设备检测 - Brand: $brand")

            // 检测OPPO设备
            val isOPPO = brand.contains("oppo")
            LogUtils.d(TAG, "OPPO设备检测结果: $isOPPO")

            isOPPO
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO设备检测失败: ${e.message}")
            false
        }
    }

    /**
     * 通用人脸检测
     */
    private fun detectFace(imagePath: String, callback: PreCheckCallback) {
        // Every DetectionResult is forwarded to exactly one PreCheckCallback method;
        // FaceDetectionUtil's message is passed through unchanged.
        FaceDetectionUtil.detectFaceInImage(context, imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: result=$result, message=$message")

                // Used as a statement, this when does not have to cover every enum value, but it
                // currently maps each of the five shown results.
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
                }
            }
        })
    }

    /**
     * 显示错误弹窗
     * @param errorType 错误类型
     * @param onCloseClick 关闭按钮回调
     * @param onMainActionClick 主要操作回调
     * @param onSecondaryActionClick 次要操作回调
     */
    fun showErrorDialog(
        errorType: ErrorType,
        onCloseClick: () -> Unit = {},
        onMainActionClick: () -> Unit = {},
        onSecondaryActionClick: () -> Unit = {}
    ) {
        // Exhaustive mapping between the two enums with matching names; the when expression fails
        // to compile if either enum gains a value without a branch here.
        val errorDialogType = when (errorType) {
            ErrorType.STORAGE_FULL -> ErrorDialog.ErrorType.STORAGE_FULL
            ErrorType.NETWORK_ERROR -> ErrorDialog.ErrorType.NETWORK_ERROR
            ErrorType.IMAGE_TOO_SMALL -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            ErrorType.NO_FACE_DETECTED -> ErrorDialog.ErrorType.NO_FACE_DETECTED
        }

        // The dialog is built with this class's Context, so showing it needs a Context that can
        // host a dialog, normally an Activity.
        val errorDialog = ErrorDialog(context, errorDialogType)

        errorDialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                // Each handler dismisses the dialog before running the caller's lambda, so a
                // lambda that opens a settings screen or starts a new check does not leave the
                // dialog on top.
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

        // Returns right after show(); the caller's lambdas run later, on button clicks.
        errorDialog.show()
    }

    /**
     * 打开系统存储设置
     */
    fun openStorageSettings() {
        // A missing settings activity or a Context that cannot start activities is logged and
        // swallowed, so the caller gets no signal that nothing opened.
        try {
            // No FLAG_ACTIVITY_NEW_TASK is added, so this relies on the Context being one that can
            // start an activity directly.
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
            // Opens the wireless settings screen; failures are handled the same way as in
            // openStorageSettings.
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开网络设置失败: ${e.message}")
        }
    }
}
