/*
 * Handles the same pre-check failure dialog clicks with the same mapping as
 * PreCheckAddImageListener: add image, take photo, or log on close.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

// Click listener for the pre-check failure dialog.
internal class PreCheckTakePhotoListener(private val fragment: BMWVestEightFragment): ErrorDialog.OnErrorDialogClickListener {
    override fun onMainActionClick() {
        fragment.handleAddImage()
    }

    override fun onSecondaryActionClick() {
        fragment.handleTakePhoto()
    }

    override fun onCloseClick() {
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }
}
