/*
 * Routes the error dialog's three buttons to the owning activity: the main action starts adding an
 * image, and the secondary action logs and then starts taking a photo. Close only writes a log
 * entry and does nothing else here.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 - 错误弹窗点击监听器
 */
class ErrorDialogClickHandler(
    private val activity: WWAVestEightActivity
) : ErrorDialog.OnErrorDialogClickListener {
    override fun onMainActionClick() {
        // 用户选择添加图片
        activity.handleAddImage()
    }

    override fun onSecondaryActionClick() {
        // 用户选择去拍照
        LogUtils.d(activity.TAG, "用户选择去拍照")
        activity.handleTakePhoto()
    }

    override fun onCloseClick() {
        // 用户点击关闭按钮
        LogUtils.d(activity.TAG, "用户点击关闭按钮")
    }
}
