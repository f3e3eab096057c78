/*
 * Reacts to the three buttons of an image validation ErrorDialog: close only dismisses it, the
 * main action opens the gallery picker, and the secondary action opens the camera.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 图片验证错误对话框的点击事件处理器
 * 
 * 根据用户选择(重新拍照或选择图片)执行相应操作
 */
internal class ImageValidationErrorDialogListener(
        private val errorDialog: ErrorDialog,
        private val fragment: QQMineFragment
) : ErrorDialog.OnErrorDialogClickListener {
    override fun onCloseClick() {
        // 用户点击关闭按钮
        errorDialog.dismiss()
    }

    override fun onMainActionClick() {
        // 用户点击主要操作按钮（选择相册）
        LogUtils.d("MineFragment", "用户选择相册选择")
        // Each action button dismisses the dialog before calling the fragment handler.
        errorDialog.dismiss()
        fragment.handlePickImage()
    }

    override fun onSecondaryActionClick() {
        // 用户点击次要操作按钮（去拍照）
        LogUtils.d("MineFragment", "用户选择去拍照")
        errorDialog.dismiss()
        fragment.handleTakePhoto()
    }
}
