/*
 * Maps the error dialog's buttons onto the fragment. The main button starts adding an image and
 * the secondary button starts taking a photo. Close only logs and leaves the fragment as it is.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 错误对话框点击监听器
 */
class VestEightErrorDialogClickListener(
    private val fragment: BMWVestEightFragment
) : ErrorDialog.OnErrorDialogClickListener {
    
    override fun onMainActionClick() {
        // 主按钮点击：添加图片
        fragment.handleAddImage()
    }
    
    override fun onSecondaryActionClick() {
        // 副按钮点击：拍照
        fragment.handleTakePhoto()
    }
    
    override fun onCloseClick() {
        // 关闭按钮点击：仅记录日志
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }
}
