/*
 * Static shortcuts, each showing one ErrorDialog.ErrorType, with every scenario offered with and
 * without a click listener, plus a pair that takes any type. No state is kept here. Each call
 * delegates straight to ErrorDialog.show, and the fixed-type methods discard the dialog it
 * returns.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog;

/**
 * 错误对话框工具类
 * 提供显示ErrorDialog各种错误场景的方法
 */
public class ErrorDialogUtils {

    /**
     * 显示图片尺寸过小错误
     */
    public static void showImageTooSmallError(Context context) {
        // Without a listener, button handling is whatever ErrorDialog.show does when given none.
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL);
    }

    /**
     * 显示图片尺寸过小错误（带自定义回调）
     */
    public static void showImageTooSmallError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        // The listener is passed through unchanged, so its callbacks are invoked by ErrorDialog,
        // not by this class.
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL, listener);
    }

    /**
     * 显示图片内容违规错误
     */
    public static void showImageViolationError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_VIOLATION);
    }

    /**
     * 显示图片内容违规错误（带自定义回调）
     */
    public static void showImageViolationError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_VIOLATION, listener);
    }

    /**
     * 显示未检测到人脸错误
     */
    public static void showNoFaceDetectedError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NO_FACE_DETECTED);
    }

    /**
     * 显示未检测到人脸错误（带自定义回调）
     */
    public static void showNoFaceDetectedError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NO_FACE_DETECTED, listener);
    }


    /**
     * 显示模板选择异常错误
     */
    public static void showTemplateError(Context context) {
        // Each scenario pair differs from the others only in the ErrorType constant passed, so a
        // new scenario needs a new constant in ErrorDialog first.
        ErrorDialog.show(context, ErrorDialog.ErrorType.TEMPLATE_ERROR);
    }

    /**
     * 显示模板选择异常错误（带自定义回调）
     */
    public static void showTemplateError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.TEMPLATE_ERROR, listener);
    }

    /**
     * 显示排队超时错误
     */
    public static void showQueueTimeoutError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.QUEUE_TIMEOUT);
    }

    /**
     * 显示排队超时错误（带自定义回调）
     */
    public static void showQueueTimeoutError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.QUEUE_TIMEOUT, listener);
    }

    /**
     * 显示存储空间不足错误
     */
    public static void showStorageFullError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL);
    }

    /**
     * 显示存储空间不足错误（带自定义回调）
     */
    public static void showStorageFullError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL, listener);
    }

    /**
     * 显示网络错误
     */
    public static void showNetworkError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR);
    }

    /**
     * 显示网络错误（带自定义回调）
     */
    public static void showNetworkError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR, listener);
    }

    /**
     * 显示一般错误
     */
    public static void showGeneralError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.GENERAL_ERROR);
    }

    /**
     * 显示一般错误（带自定义回调）
     */
    public static void showGeneralError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.GENERAL_ERROR, listener);
    }

    /**
     * 显示指定类型的错误弹窗
     */
    public static ErrorDialog showCustomError(Context context, ErrorDialog.ErrorType errorType) {
        // Unlike the fixed-type helpers, this returns the shown dialog so the caller can keep a
        // reference, for example to dismiss it later.
        ErrorDialog dialog = ErrorDialog.show(context, errorType);
        
        return dialog;
    }

    /**
     * 显示指定类型的错误弹窗（带自定义回调）
     */
    public static ErrorDialog showCustomError(Context context, ErrorDialog.ErrorType errorType, 
                                           ErrorDialog.OnErrorDialogClickListener listener) {
        // The type is a parameter here, so this covers types chosen at run time as well as types
        // without a dedicated helper.
        ErrorDialog dialog = ErrorDialog.show(context, errorType, listener);
        
        return dialog;
    }

    /**
     * 错误弹窗测试方法
     * 用于测试未检测到人脸的错误场景
     */
    public static void testNoFaceDetectedError(Context context) {
        // Shows the no-face dialog with a listener whose three callbacks only log which button was
        // pressed, so no button leads anywhere beyond logging.
        showNoFaceDetectedError(context, new ErrorDialog.OnErrorDialogClickListener() {
            @Override
            public void onCloseClick() {
                // 用户点击关闭按钮
                LogUtils.d("ErrorDialogUtils", "用户点击了关闭按钮");
            }

            @Override
            public void onMainActionClick() {
                // 用户点击主要操作按钮（去拍照）
                LogUtils.d("ErrorDialogUtils", "用户点击了'去拍照'按钮");
            }

            @Override
            public void onSecondaryActionClick() {
                // 用户点击次要操作按钮（相册选择）
                LogUtils.d("ErrorDialogUtils", "用户点击了'相册选择'按钮");
            }
        });
    }
}
