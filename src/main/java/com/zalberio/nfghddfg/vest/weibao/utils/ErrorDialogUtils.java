/*
 * Maps each of eight named error cases to one ErrorDialog.ErrorType and shows it through
 * ErrorDialog.show, with no state of its own. Every case has a plain variant and one that takes an
 * OnErrorDialogClickListener, which is passed through unchanged. The named variants discard the
 * dialog that ErrorDialog.show returns, while showCustomError hands it back for any type.
 * testNoFaceDetectedError exercises the listener path with callbacks that only log.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog;

/**
 * 错误对话框工具类
 * 提供便捷的静态方法来显示不同类型的错误对话框
 */
public class ErrorDialogUtils {

    /**
     * 显示图片过小错误对话框
     */
    public static void showImageTooSmallError(Context context) {
        // Nothing here checks the context; as in every method of this class, it goes to
        // ErrorDialog.show exactly as given.
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL);
    }

    /**
     * 显示图片过小错误对话框（带回调）
     */
    public static void showImageTooSmallError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        // The listener receives close, main-action and secondary-action clicks, the three
        // callbacks implemented in testNoFaceDetectedError below.
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_TOO_SMALL, listener);
    }

    /**
     * 显示图片违规错误对话框
     */
    public static void showImageViolationError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_VIOLATION);
    }

    /**
     * 显示图片违规错误对话框（带回调）
     */
    public static void showImageViolationError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.IMAGE_VIOLATION, listener);
    }

    /**
     * 显示未检测到人脸错误对话框
     */
    public static void showNoFaceDetectedError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NO_FACE_DETECTED);
    }

    /**
     * 显示未检测到人脸错误对话框（带回调）
     */
    public static void showNoFaceDetectedError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NO_FACE_DETECTED, listener);
    }

    /**
     * 显示模板错误对话框
     */
    public static void showTemplateError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.TEMPLATE_ERROR);
    }

    /**
     * 显示模板错误对话框（带回调）
     */
    public static void showTemplateError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.TEMPLATE_ERROR, listener);
    }

    /**
     * 显示排队超时错误对话框
     */
    public static void showQueueTimeoutError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.QUEUE_TIMEOUT);
    }

    /**
     * 显示排队超时错误对话框（带回调）
     */
    public static void showQueueTimeoutError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.QUEUE_TIMEOUT, listener);
    }

    /**
     * 显示存储空间已满错误对话框
     */
    public static void showStorageFullError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL);
    }

    /**
     * 显示存储空间已满错误对话框（带回调）
     */
    public static void showStorageFullError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.STORAGE_FULL, listener);
    }

    /**
     * 显示网络错误对话框
     */
    public static void showNetworkError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR);
    }

    /**
     * 显示网络错误对话框（带回调）
     */
    public static void showNetworkError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.NETWORK_ERROR, listener);
    }

    /**
     * 显示通用错误对话框
     */
    public static void showGeneralError(Context context) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.GENERAL_ERROR);
    }

    /**
     * 显示通用错误对话框（带回调）
     */
    public static void showGeneralError(Context context, ErrorDialog.OnErrorDialogClickListener listener) {
        ErrorDialog.show(context, ErrorDialog.ErrorType.GENERAL_ERROR, listener);
    }

    /**
     * 显示自定义错误对话框
     */
    public static ErrorDialog showCustomError(Context context, ErrorDialog.ErrorType errorType) {
        // These are the only entry points that return the shown dialog, so a caller can keep it,
        // for example to dismiss it later. The type may be any ErrorType, including those that
        // already have named helpers above.
        return ErrorDialog.show(context, errorType);
    }

    /**
     * 显示自定义错误对话框（带回调）
     */
    public static ErrorDialog showCustomError(Context context, ErrorDialog.ErrorType errorType, ErrorDialog.OnErrorDialogClickListener listener) {
        // Same as the two-argument form, with the listener passed straight through to
        // ErrorDialog.show.
        return ErrorDialog.show(context, errorType, listener);
    }

    /**
     * 测试方法：显示未检测到人脸错误对话框
     */
    public static void testNoFaceDetectedError(Context context) {
        // 直接使用预定义的 NO_FACE_DETECTED 类型
        ErrorDialogUtils.showNoFaceDetectedError(context, new ErrorDialog.OnErrorDialogClickListener() {
            // Each callback only writes a debug log. The log text labels the main action as taking
            // a photo and the secondary one as picking from the album.
            @Override
            public void onCloseClick() {
                LogUtils.d("ErrorDialogUtils", "用户点击了关闭按钮");
            }

            @Override
            public void onMainActionClick() {
                LogUtils.d("ErrorDialogUtils", "用户点击了'去拍照'按钮");
            }

            @Override
            public void onSecondaryActionClick() {
                LogUtils.d("ErrorDialogUtils", "用户点击了'相册选择'按钮");
            }
        });
    }

}
