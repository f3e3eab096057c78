/*
 * Turns face-detection failures into user-facing dialogs or toasts and holds no state.
 * handleDetectionError maps a DetectionResult directly to an ErrorDialog type. handleError parses
 * a raw error string, which may be JSON with "code" and "msg" fields, into a code and a message.
 * showErrorDialogByCode then picks the no-face dialog, the violation dialog or a toast. Both
 * dialog helpers adapt ErrorDialog's click callbacks onto ErrorActionListener: the main action
 * picks an image, the secondary action takes a photo, and close goes to onClose.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.FaceDetectionUtil.DetectionResult
import org.json.JSONObject

/**
 * 人脸检测错误处理工具类
 * @description 统一处理人脸检测相关的错误，显示相应的错误对话框
 */
object FaceErrorHandler {
    private const val TAG = "FaceErrorHandler"
    
    // 错误码常量
    object ErrorCode {
        // 未检测到人脸
        const val NO_FACE_DETECTED = 1008007001
        // 照片涉及违规
        const val IMAGE_VIOLATION = 1008007004
    }
    
    /**
     * 错误操作监听器
     */
    interface ErrorActionListener {
        /**
         * 关闭对话框
         */
        fun onClose() {}
        
        /**
         * 重新拍照
         */
        fun onTakePhoto()
        
        /**
         * 重新选图
         */
        fun onPickImage()
    }
    
    /**
     * 处理人脸检测结果错误
     * @param context 上下文
     * @param result 检测结果
     * @param message 错误消息
     * @param listener 操作监听器
     */
    fun handleDetectionError(
        context: Context,
        result: DetectionResult,
        message: String,
        listener: ErrorActionListener? = null
    ) {
        LogUtils.d(TAG, "处理人脸检测错误: result=$result, message=$message")
        
        when (result) {
            // Without a listener the default dialog is shown with a null click listener, so button
            // taps reach no callback from this object.
            DetectionResult.NO_FACE_DETECTED -> {
                // 未检测到人脸：优先使用传入的 listener，如果没有则使用默认方式显示
                if (listener != null) {
                    // 直接显示统一的对话框，使用传入的 ErrorActionListener
                    showNoFaceDetectedDialog(context, listener)
                } else {
                    // 使用默认方式显示错误弹窗
                    ErrorDialogUtils.showNoFaceDetectedError(context, null)
                }
            }
            
            // This case and the two after it ignore the listener; only NO_FACE_DETECTED forwards
            // button taps.
            DetectionResult.IMAGE_TOO_SMALL -> {
                // 图片尺寸过小
                ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL)
            }
            
            DetectionResult.STORAGE_FULL -> {
                // 本地存储空间不足
                ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL)
            }
            
            DetectionResult.NETWORK_ERROR -> {
                // 网络异常
                ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR)
            }
            
            // SUCCESS only logs a warning and shows nothing.
            DetectionResult.SUCCESS -> {
                // 成功结果不需要处理
                LogUtils.w(TAG, "检测成功但调用了错误处理方法，忽略")
            }
            
            else -> {
                // 其他结果不做处理
            }
        }
    }
    
    /**
     * 根据错误码和错误消息处理错误
     * @param context 上下文
     * @param errorMsg 错误消息（可能是JSON格式）
     * @param listener 操作监听器
     */
    fun handleError(
        context: Context,
        errorMsg: String,
        listener: ErrorActionListener
    ) {
        LogUtils.d(TAG, "处理错误: $errorMsg")
        
        // Both parsers work on the same raw string independently, so the code and the message can
        // come from different paths, for example code from a substring search and msg as the whole
        // raw text.
        val code = parseErrorCode(errorMsg)
        val msg = parseErrorMessage(errorMsg)
        
        LogUtils.d(TAG, "解析错误 - code: $code, message: $msg")
        
        showErrorDialogByCode(context, code, msg, errorMsg, listener)
    }
    
    /**
     * 解析错误码
     * @param errorMsg 错误消息
     * @return 错误码，解析失败返回-1
     */
    fun parseErrorCode(errorMsg: String): Int {
        // Any string containing "code", quoted or not, is parsed as JSON. Valid JSON without that
        // key yields -1 with no substring search, e.g. {"msg":"1008007001 code"} → -1. Invalid
        // JSON throws, and the catch block searches for the raw numbers instead, e.g. "err
        // 1008007001" → NO_FACE_DETECTED.
        return try {
            // 尝试直接解析 JSON 中的 code 字段
            if (errorMsg.contains("\"code\"") || errorMsg.contains("code")) {
                val json = JSONObject(errorMsg)
                json.optInt("code", -1)
            } else if (errorMsg.contains(ErrorCode.IMAGE_VIOLATION.toString())) {
                // 直接包含照片违规错误码
                ErrorCode.IMAGE_VIOLATION
            } else if (errorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString())) {
                // 直接包含未检测到人脸错误码
                ErrorCode.NO_FACE_DETECTED
            } else {
                -1
            }
        } catch (e: Exception) {
            // JSON 解析失败，尝试从字符串中提取错误码
            if (errorMsg.contains(ErrorCode.IMAGE_VIOLATION.toString())) {
                // In both branches the violation code is checked before the no-face code, so a
                // text containing both numbers resolves to IMAGE_VIOLATION.
                ErrorCode.IMAGE_VIOLATION
            } else if (errorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString())) {
                ErrorCode.NO_FACE_DETECTED
            } else {
                -1
            }
        }
    }
    
    /**
     * 解析错误消息
     * @param errorMsg 错误消息
     * @return 错误消息文本
     */
    fun parseErrorMessage(errorMsg: String): String {
        // Mirrors parseErrorCode with the "msg" key. Non-JSON text, or JSON lacking "msg", returns
        // the raw errorMsg, so the result is empty only when the raw text is empty or "msg" itself
        // is an empty string.
        return try {
            // 尝试直接解析 JSON 中的 msg 字段
            if (errorMsg.contains("\"msg\"") || errorMsg.contains("msg")) {
                val json = JSONObject(errorMsg)
                json.optString("msg", errorMsg)
            } else {
                // 直接返回原始消息
                errorMsg
            }
        } catch (e: Exception) {
            errorMsg
        }
    }
    
    /**
     * 根据错误码显示对应的错误对话框
     * @param context 上下文
     * @param code 错误码
     * @param msg 错误消息
     * @param originalErrorMsg 原始错误消息
     * @param listener 操作监听器
     */
    private fun showErrorDialogByCode(
        context: Context,
        code: Int,
        msg: String,
        originalErrorMsg: String,
        listener: ErrorActionListener
    ) {
        LogUtils.d(TAG, "显示错误弹窗 - code: $code, msg: $msg")
        
        // Only the two known codes are matched exactly; every other code, including -1, falls back
        // to keyword search.
        when (code) {
            ErrorCode.NO_FACE_DETECTED -> {
                // 未检测到人脸 (1008007001)
                showNoFaceDetectedDialog(context, listener)
            }
            
            ErrorCode.IMAGE_VIOLATION -> {
                // 照片或视频涉及违规 (1008007004)
                showPhotoViolationDialog(context, listener)
            }
            
            else -> {
                // 检查是否包含"违规"字样，如果包含则显示照片违规对话框
                if (originalErrorMsg.contains("违规") || msg.contains("违规")) {
                    // The violation keyword is checked first and searched in both the raw and
                    // parsed messages. The no-face keywords below are matched only in the raw
                    // string and are case-sensitive, so "No face" does not match.
                    LogUtils.d(TAG, "错误消息中包含'违规'字样，显示照片违规对话框")
                    showPhotoViolationDialog(context, listener)
                } else if (originalErrorMsg.contains("未检测到人脸") || originalErrorMsg.contains("人脸检测失败") ||
                           originalErrorMsg.contains("no face") || originalErrorMsg.contains("face not found") ||
                           originalErrorMsg.contains(ErrorCode.NO_FACE_DETECTED.toString())) {
                    // 检查是否是未检测到人脸错误
                    showNoFaceDetectedDialog(context, listener)
                } else {
                    // 其他错误：显示 Toast 提示，不弹窗
                    LogUtils.d(TAG, "未匹配到弹窗类型，显示Toast: $msg")
                    // Example: {"code":500,"msg":"服务器错误"} gives code 500 with no keyword hit, so
                    // the toast shows "服务器错误". An empty msg shows "操作失败" instead.
                    ToastUtil.show(context, msg.ifEmpty { "操作失败" })
                }
            }
        }
    }
    
    /**
     * 显示未检测到人脸错误对话框
     */
    private fun showNoFaceDetectedDialog(context: Context, listener: ErrorActionListener) {
        LogUtils.d(TAG, "显示未检测到人脸错误对话框")
        // This is the button mapping that handleDetectionError also reaches when it is given a
        // listener, so both entry points behave alike for no-face errors.
        ErrorDialogUtils.showNoFaceDetectedError(context, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                listener.onClose()
            }
            
            // The main button means choosing another image, and the secondary button means
            // retaking a photo; the violation dialog below uses the same mapping.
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
        // The violation dialog is shown through ErrorDialog directly rather than ErrorDialogUtils.
        ErrorDialog.show(
            context,
            ErrorDialog.ErrorType.IMAGE_VIOLATION,
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    listener.onClose()
                }
                
                override fun onMainActionClick() {
                    listener.onPickImage()
                }
                
                override fun onSecondaryActionClick() {
                    listener.onTakePhoto()
                }
            }
        )
    }
}
