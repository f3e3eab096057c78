/*
 * Turns image-validation error messages into an error dialog, picking the dialog type by matching
 * substrings of the message text. The dialog path differs depending on whether
 * OPPOCompatibilityUtils reports an OPPO device. getOPPOOptimizedErrorMessage rewrites messages
 * into device-prefixed wording, and showOPPOOptimizedError checks for those prefixes first, so
 * messages are expected to be rewritten before they are shown. The object keeps no state beyond
 * its log tag, and every dialog listener callback here only writes a log line.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog.ErrorType

/**
 * OPPO设备特定的错误处理工具类
 * 针对OPPO/ColorOS设备提供特殊的错误处理和用户提示
 */
object OPPOErrorHandler {
    private const val TAG = "OPPOErrorHandler"
    
    /**
     * 显示OPPO设备图片验证错误提示
     * @param context 应用上下文
     * @param errorMessage 错误信息
     */
    fun showOPPOImageValidationError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示OPPO设备图片验证错误: $errorMessage")
        
        // 检查是否为OPPO设备
        val isOPPODevice = OPPOCompatibilityUtils.isOPPODevice()
        
        if (isOPPODevice) {
            // OPPO设备特殊处理
            showOPPOOptimizedError(context, errorMessage)
        } else {
            // 其他设备使用标准错误提示
            showStandardError(context, errorMessage)
        }
    }
    
    /**
     * 显示OPPO设备优化的错误提示
     */
    private fun showOPPOOptimizedError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示OPPO优化错误提示")
        
        // The first matching branch wins, so the device-prefixed checks run before the generic
        // ones. Only a message containing the size-too-small substring maps to IMAGE_TOO_SMALL.
        // Every other message, including unrecognised text or an empty string, falls through to
        // IMAGE_VALIDATION_ERROR. For example, the rewritten small-file message contains the
        // file-too-small substring and therefore maps to IMAGE_VALIDATION_ERROR.
        val errorType = when {
            // OPPO设备特定的错误信息
            errorMessage.contains("OPPO设备检测到图片尺寸过小") -> ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("OPPO设备检测到文件大小过小") -> ErrorType.IMAGE_VALIDATION_ERROR
            // 通用错误信息
            errorMessage.contains("尺寸过小") -> ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("尺寸过大") -> ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过小") -> ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // This branch calls the ErrorDialog.show overload that takes no message, so the dialog
        // text comes from the error type alone. The other branch passes the caller's message
        // through.
        if (errorType == ErrorType.IMAGE_TOO_SMALL) {
            // 特殊处理尺寸过小的错误，提供相册选择选项
            ErrorDialog.show(context, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "OPPO用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "OPPO用户选择相册选择")
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "OPPO用户选择去拍照")
                }
            })
        } else {
            ErrorDialog.show(context, errorType, errorMessage, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "OPPO用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "OPPO用户选择主要操作")
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "OPPO用户选择次要操作")
                }
            })
        }
    }
    
    /**
     * 显示标准错误提示（非OPPO设备）
     */
    private fun showStandardError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示标准错误提示")
        
        // Uses the same mapping without the device-prefixed cases. For example, a message
        // containing the size-too-large substring maps to IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("尺寸过大") -> ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过小") -> ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        if (errorType == ErrorType.IMAGE_TOO_SMALL) {
            // 特殊处理尺寸过小的错误，提供相册选择选项
            ErrorDialog.show(context, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                }
            })
        } else {
            ErrorDialog.show(context, errorType, errorMessage, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择主要操作")
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择次要操作")
                }
            })
        }
    }
    
    /**
     * 获取OPPO设备优化的错误信息
     * @param originalMessage 原始错误信息
     * @return 优化后的错误信息
     */
    fun getOPPOOptimizedErrorMessage(originalMessage: String): String {
        // On other devices the message is returned unchanged. The image-size-too-small check is
        // tested before the file-size checks, so a message containing both substrings gets the
        // size wording. Rewritten messages start with the device prefix that
        // showOPPOOptimizedError and isOPPOSpecificError look for.
        return if (OPPOCompatibilityUtils.isOPPODevice()) {
            when {
                originalMessage.contains("图片尺寸过小") -> {
                    "OPPO设备检测到图片尺寸过小，最小边长需要100像素。建议重新拍照或从相册选择更高分辨率的照片。"
                }
                originalMessage.contains("文件大小过小") -> {
                    "OPPO设备检测到文件大小过小，最小需要10KB。建议重新拍照或从相册选择更高质量的照片。"
                }
                originalMessage.contains("图片尺寸过大") -> {
                    "OPPO设备检测到图片尺寸过大，系统将自动压缩图片以优化性能。"
                }
                originalMessage.contains("文件大小过大") -> {
                    "OPPO设备检测到文件大小过大，系统将自动压缩图片以优化性能。"
                }
                else -> originalMessage
            }
        } else {
            originalMessage
        }
    }
    
    /**
     * 检查是否为OPPO设备特定错误
     * @param errorMessage 错误信息
     * @return 是否为OPPO设备特定错误
     */
    fun isOPPOSpecificError(errorMessage: String): Boolean {
        // The match is case-sensitive and looks anywhere in the text. Any message rewritten by
        // getOPPOOptimizedErrorMessage qualifies, while a message passed through unchanged
        // qualifies only if it contains "ColorOS" or "OPPO".
        return errorMessage.contains("OPPO设备检测到") ||
               errorMessage.contains("ColorOS") ||
               errorMessage.contains("OPPO")
    }
    
    /**
     * 获取OPPO设备建议
     * @return OPPO设备使用建议
     */
    fun getOPPODeviceSuggestions(): String {
        // On non-OPPO devices callers receive an empty string, not null. The suggestion text uses
        // newline separators, so it renders as multiple lines.
        return if (OPPOCompatibilityUtils.isOPPODevice()) {
            "OPPO设备使用建议：\n" +
            "1. 拍照时请确保光线充足\n" +
            "2. 选择相册照片时优先选择高清图片\n" +
            "3. 如遇到问题，可尝试重启应用\n" +
            "4. 确保已授予相机和存储权限"
        } else {
            ""
        }
    }
}
