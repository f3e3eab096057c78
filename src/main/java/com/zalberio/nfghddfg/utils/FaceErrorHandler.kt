/*
 * Turns face-detection failures into dialogs or toasts. Local results from FaceDetectionUtil go
 * through handleDetectionError, which maps each DetectionResult to a dialog. Server error strings
 * go through handleError, which pulls a numeric code and a message out of the text with
 * parseErrorCode and parseErrorMessage and then picks a dialog in showErrorDialogByCode. The
 * no-face and violation dialogs forward their buttons to an ErrorActionListener from the caller,
 * so the screen decides what picking or taking a new photo does.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import org.json.JSONObject

/**
 * 人脸识别错误处理工具类
 * 统一处理人脸识别相关的错误
 */
object FaceErrorHandler {
    private const val TAG = "FaceErrorHandler"
    
    /**
     * 错误代码定义
     */
    object ErrorCode {
        /** 未检测到人脸 */
        const val NO_FACE_DETECTED = 1008007001
        /** 图片违规 */
        const val IMAGE_VIOLATION = 1008007004
    }
    
    /**
     * 错误处理回调接口
     * 由调用方实现具体的UI操作
     */
    interface ErrorActionListener {
        /**
         * 从相册选择
         */
        fun onPickImage()
        
        /**
         * 拍照
         */
        fun onTakePhoto()
        
        /**
         * 关闭
         */
        fun onClose() {}
    }
    
    /**
     * 处理本地检测结果
     * 
     * @param context 上下文
     * @param result 检测结果
     * @param message 错误消息
     * @param listener 错误处理回调（可选）
     */
    fun handleDetectionError(
        context: Context,
        result: FaceDetectionUtil.DetectionResult,
        message: String,
        listener: ErrorActionListener? = null
    ) {
        LogUtils.d(TAG, "处理人脸检测错误: result=$result, message=$message")
        
        when (result) {
            FaceDetectionUtil.DetectionResult.NO_FACE_DETECTED -> {
                // Without a listener, the no-face dialog gets a null click listener, so its
                // buttons reach no caller code.
                if (listener != null) {
                    showNoFaceDetectedDialog(context, listener)
                } else {
                    ErrorDialogUtils.showNoFaceDetectedError(context, null)
                }
            }
            FaceDetectionUtil.DetectionResult.IMAGE_TOO_SMALL -> {
                ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL)
            }
            FaceDetectionUtil.DetectionResult.STORAGE_FULL -> {
                ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL)
            }
            FaceDetectionUtil.DetectionResult.NETWORK_ERROR -> {
                ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR)
            }
            // SUCCESS only logs a warning, and any result not named above shows nothing at all.
            FaceDetectionUtil.DetectionResult.SUCCESS -> {
                // 成功情况不需要显示错误
                LogUtils.w(TAG, "检测成功但调用了错误处理方法，忽略")
            }
            else -> {
                // 其他错误不处理
            }
        }
    }
    
    /**
     * 处理服务器返回的错误信息
     * 
     * @param context 上下文
     * @param errorMsg 错误信息
     * @param listener 错误处理回调
     */
    fun handleError(context: Context, errorMsg: String, listener: ErrorActionListener) {
        LogUtils.d(TAG, "处理错误: $errorMsg")
        
        val errorCode = parseErrorCode(errorMsg)
        val apiMessage = parseErrorMessage(errorMsg)
        
        LogUtils.d(TAG, "解析错误 - code: $errorCode, message: $apiMessage")
        
        // For example, {"code":500,"msg":"图片违规"} parses to code 500 and message 图片违规, and it
        // reaches the violation dialog through the text check rather than through the code.
        showErrorDialogByCode(context, errorCode, apiMessage, errorMsg, listener)
    }
    
    /**
     * 解析错误代码
     */
    fun parseErrorCode(errorMsg: String): Int {
        try {
            // 尝试从JSON格式中提取code
            if (errorMsg.contains("\"code\"") || errorMsg.contains("code")) {
                // The test matches any text containing "code", so a non-JSON message with that
                // word makes JSONObject throw, and the catch block then does the keyword search.
                val jsonObj = JSONObject(errorMsg)
                // Valid JSON without a code field returns -1 here, and the keyword search is
                // skipped.
                return jsonObj.optInt("code", -1)
            }
            
            // 检查关键字
            if (errorMsg.contains(ErrorCode.IMAGE_VIOLATION.toString())) {
                // The violation code is checked first, so text containing both codes as digits
                // yields IMAGE_VIOLATION.
                return ErrorCode.IMAGE_VIOLATION
            }
            if (errorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString())) {
                return ErrorCode.NO_FACE_DETECTED
            }
        } catch (e: Exception) {
            // 解析失败，检查关键字
            if (errorMsg.contains(ErrorCode.IMAGE_VIOLATION.toString())) {
                return ErrorCode.IMAGE_VIOLATION
            }
            if (errorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString())) {
                return ErrorCode.NO_FACE_DETECTED
            }
        }
        
        return -1
    }
    
    /**
     * 解析错误消息
     */
    fun parseErrorMessage(errorMsg: String): String {
        var apiMessage = errorMsg
        try {
            apiMessage = when {
                // Any text containing "msg" is parsed as JSON, and a parse failure or a missing
                // msg field leaves the whole original string as the message.
                errorMsg.contains("\"msg\"") || errorMsg.contains("msg") -> {
                    val jsonObj = JSONObject(errorMsg)
                    jsonObj.optString("msg", errorMsg)
                }
                else -> errorMsg
            }
        } catch (e: Exception) {
            // 解析失败，使用原始消息
            apiMessage = errorMsg
        }
        return apiMessage
    }
    
    /**
     * 根据错误代码显示对应的错误弹窗
     */
    private fun showErrorDialogByCode(
        context: Context,
        errorCode: Int,
        apiMessage: String,
        originalErrorMsg: String,
        listener: ErrorActionListener
    ) {
        LogUtils.d(TAG, "显示错误弹窗 - code: $errorCode, msg: $apiMessage")
        
        // Order matters: the parsed code wins, then 违规 in either string, then the no-face phrases
        // in the original text only, and a toast is shown only when nothing matches.
        when {
            // 1008007001：未检测到人脸
            errorCode == ErrorCode.NO_FACE_DETECTED -> {
                showNoFaceDetectedDialog(context, listener)
            }
            // 1008007004：照片违规
            errorCode == ErrorCode.IMAGE_VIOLATION -> {
                showPhotoViolationDialog(context, listener)
            }
            // 检查原始错误消息中是否包含"违规"字样
            originalErrorMsg.contains("违规") || apiMessage.contains("违规") -> {
                LogUtils.d(TAG, "错误消息中包含'违规'字样，显示照片违规对话框")
                showPhotoViolationDialog(context, listener)
            }
            // 检查其他可能的人脸检测错误（通过错误消息检查）
            originalErrorMsg.contains("未检测到人脸") || 
            originalErrorMsg.contains("人脸检测失败") ||
            originalErrorMsg.contains("no face") ||
            originalErrorMsg.contains("face not found") ||
            originalErrorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString()) -> {
                showNoFaceDetectedDialog(context, listener)
            }
            // 其他错误：显示 Toast
            else -> {
                LogUtils.d(TAG, "未匹配到弹窗类型，显示Toast: $apiMessage")
                // An empty message falls back to 操作失败, so the toast is never blank.
                ToastUtil.show(context, apiMessage.ifEmpty { "操作失败" })
            }
        }
    }
    
    /**
     * 显示未检测到人脸错误对话框
     */
    private fun showNoFaceDetectedDialog(context: Context, listener: ErrorActionListener) {
        LogUtils.d(TAG, "显示未检测到人脸错误对话框")
        // The main action maps to picking from the album and the secondary action to taking a
        // photo; onClose has an empty default body, so closing does nothing unless the listener
        // overrides it.
        ErrorDialogUtils.showNoFaceDetectedError(context, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                listener.onClose()
            }

            override fun onMainActionClick() {
                listener.onPickImage()
            }

            override fun onSecondaryActionClick() {
                listener.onTakePhoto()
            }
        })
    }
    
    /**
     * 显示照片违规错误对话框
     */
    private fun showPhotoViolationDialog(context: Context, listener: ErrorActionListener) {
        LogUtils.d(TAG, "显示照片违规错误对话框")
        // This uses the same button mapping as the no-face dialog but is shown directly through
        // ErrorDialog with the IMAGE_VIOLATION type.
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_VIOLATION, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                listener.onClose()
            }

            override fun onMainActionClick() {
                listener.onPickImage()
            }

            override fun onSecondaryActionClick() {
                listener.onTakePhoto()
            }
        })
    }
}
