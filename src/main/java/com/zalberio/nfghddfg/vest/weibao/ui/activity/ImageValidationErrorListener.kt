/*
 * Handles the three buttons of an image-check error dialog: close only dismisses it, the main
 * button starts picking an image, and the secondary button starts taking a photo.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 图片验证错误对话框监听器
 */
class ImageValidationErrorListener(
    private val errorDialog: ErrorDialog,
    private val activity: QZMyProfileActivity
) : ErrorDialog.OnErrorDialogClickListener {
    override fun onCloseClick() {
        errorDialog.dismiss()
    }

    override fun onMainActionClick() {
        // 主按钮：从相册选择
        LogUtils.d(activity.TAG, "用户选择相册选择")
        // The dialog is dismissed before the activity's handler runs, on both action paths.
        errorDialog.dismiss()
        activity.handlePickImage()
    }

    override fun onSecondaryActionClick() {
        // 次按钮：去拍照
        LogUtils.d(activity.TAG, "用户选择去拍照")
        errorDialog.dismiss()
        activity.handleTakePhoto()
    }
}
