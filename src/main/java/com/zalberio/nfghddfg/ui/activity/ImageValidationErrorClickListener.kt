/*
 * Reacts to the three buttons of the image validation error dialog. Each one dismisses the dialog
 * first. The main action then opens the gallery picker and the secondary action opens the camera,
 * both through the profile activity.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 图片验证错误弹窗点击监听器
 */
class ImageValidationErrorClickListener(
    private val errorDialog: ErrorDialog,
    private val activity: MFCMyProfileActivity
) : ErrorDialog.OnErrorDialogClickListener {
    
    override fun onCloseClick() {
        errorDialog.dismiss()
    }
    
    override fun onMainActionClick() {
        // 相册选择
        LogUtils.d(activity.TAG, "用户选择相册选择")
        errorDialog.dismiss()
        // 启动相册选择
        activity.handlePickImage()
    }
    
    override fun onSecondaryActionClick() {
        // 拍照
        LogUtils.d(activity.TAG, "用户选择去拍照")
        errorDialog.dismiss()
        // 启动相机
        activity.handleTakePhoto()
    }
}
