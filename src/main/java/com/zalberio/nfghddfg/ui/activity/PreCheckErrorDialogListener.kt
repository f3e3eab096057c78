/*
 * Maps the three buttons of the pre-check error dialog onto the activity. The main action returns
 * to adding an image, the secondary action goes to taking a photo, and closing only logs.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 预检查错误对话框监听器
 */
class PreCheckErrorDialogListener(
    private val activity: VestEightActivity
) : ErrorDialog.OnErrorDialogClickListener {
    
    override fun onMainActionClick() {
        // 继续添加图片
        activity.handleAddImage()
    }
    
    override fun onSecondaryActionClick() {
        // 去拍照
        LogUtils.d(activity.TAG, "用户选择去拍照")
        activity.handleTakePhoto()
    }
    
    override fun onCloseClick() {
        // 关闭弹窗
        LogUtils.d(activity.TAG, "用户点击关闭按钮")
    }
    
}
