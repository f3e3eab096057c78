/*
 * Maps image-validation error text to an ErrorDialog type and shows the dialog, choosing the path
 * by OPPOCompatibilityUtils.isOPPODevice(). showOPPOImageValidationError is the entry point and
 * hands off to one of two private builders. Each builder classifies the message by substring
 * matching, then calls the ErrorDialog.show overload without message text for IMAGE_TOO_SMALL and
 * the overload that also passes the raw message for every other type. The listeners in this file
 * only log clicks. The OPPO builder checks first for the "OPPO设备检测到…" prefixes that
 * getOPPOOptimizedErrorMessage produces.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog

/**
 * OPPO设备错误处理工具类
 * 专门处理OPPO设备上的图片验证错误和用户体验优化
 */
object OPPOErrorHandler {
    
    private const val TAG = "OPPOErrorHandler"
    
    /**
     * 显示OPPO设备特化的图片验证错误
     */
    fun showOPPOImageValidationError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示OPPO设备图片验证错误: $errorMessage")
        
        // 检测是否为OPPO设备
        if (OPPOCompatibilityUtils.isOPPODevice()) {
            showOPPOOptimizedError(context, errorMessage)
        } else {
            showStandardError(context, errorMessage)
        }
    }
    
    /**
     * 显示OPPO设备优化的错误提示
     */
    private fun showOPPOOptimizedError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示OPPO优化错误提示")
        
        // 根据错误消息判断错误类型
        val optimizedMessage = when {
            errorMessage.contains("OPPO设备检测到图片尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("OPPO设备检测到文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("尺寸过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            else -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
        }
        
        // 根据错误类型显示相应的对话框
        when (optimizedMessage) {
            // This overload gets no message text, so the dialog content depends on the type alone.
            // The callbacks log the album and camera choices but start neither action.
            ErrorDialog.ErrorType.IMAGE_TOO_SMALL -> {
                ErrorDialog.show(context, optimizedMessage, object : ErrorDialog.OnErrorDialogClickListener {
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
            }
            else -> {
                // For every other type, errorMessage is passed through so the dialog can show the
                // specific reason alongside the type's content.
                ErrorDialog.show(context, optimizedMessage, errorMessage, object : ErrorDialog.OnErrorDialogClickListener {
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
    }
    
    /**
     * 显示标准错误提示
     */
    private fun showStandardError(context: Context, errorMessage: String) {
        LogUtils.d(TAG, "显示标准错误提示")
        
        // Same classification as the OPPO path, minus the OPPO-prefixed cases. For example,
        // "文件大小过大" maps to IMAGE_VALIDATION_ERROR, and an empty string also falls to the else
        // branch.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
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
     * 获取OPPO设备优化的错误消息
     */
    fun getOPPOOptimizedErrorMessage(originalMessage: String): String {
        // On non-OPPO devices the input is returned unchanged, so this method only rewrites text
        // on OPPO.
        if (!OPPOCompatibilityUtils.isOPPODevice()) {
            return originalMessage
        }
        
        // Matches "图片尺寸过小" rather than the shorter "尺寸过小", so text containing only "尺寸过小" is
        // returned unchanged. Text containing both "图片尺寸过小" and "文件大小过大" gets the size-too-small
        // wording because that case is checked first.
        return when {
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
    }
    
    /**
     * 检查是否需要显示OPPO特化的错误提示
     */
    fun isOPPOSpecificError(errorMessage: String): Boolean {
        // Does not consult the device. Any message containing "OPPO" already returns true through
        // the third check, which covers the first, while "ColorOS" matches on its own.
        return errorMessage.contains("OPPO设备检测到") ||
               errorMessage.contains("ColorOS") ||
               errorMessage.contains("OPPO")
    }
    
    /**
     * 获取OPPO设备使用建议
     */
    fun getOPPODeviceSuggestions(): String {
        // Off OPPO devices this returns an empty string, not null.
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
