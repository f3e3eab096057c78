/*
 * Routes the pre-check failure dialog's buttons to the fragment: the main action goes to
 * handleAddImage, the secondary to handleTakePhoto, and close only logs.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

// Click listener for the pre-check failure dialog.
internal class PreCheckAddImageListener(private val fragment: BMWVestEightFragment): ErrorDialog.OnErrorDialogClickListener {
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
