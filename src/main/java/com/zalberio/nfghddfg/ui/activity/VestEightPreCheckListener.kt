/*
 * Routes the pre-check failure dialog's buttons back into the activity: the main action starts
 * album selection, the secondary action starts photo capture, and closing only logs.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

/** 前置检查失败弹窗的点击监听器 */
class VestEightPreCheckListener internal constructor(private val activity: VestEightActivity) : ErrorDialog.OnErrorDialogClickListener {
    override fun onMainActionClick() {
        LogUtils.d(activity.TAG, "用户选择相册选择")
        activity.handleAddImage()
    }

    override fun onSecondaryActionClick() {
        LogUtils.d(activity.TAG, "用户选择去拍照")
        activity.handleTakePhoto()
    }

    override fun onCloseClick() {
        LogUtils.d(activity.TAG, "用户点击关闭按钮")
    }
}
