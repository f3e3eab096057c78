/*
 * Handles the three buttons of an ErrorDialog shown by BMWMineFragment. Close only dismisses, the
 * main action opens image picking, and the secondary action opens the camera.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LogUtils

internal class MineErrorDialogClickListener(
    private val errorDialog: ErrorDialog,
    private val fragment: BMWMineFragment
) : ErrorDialog.OnErrorDialogClickListener {
    override fun onCloseClick() {
        errorDialog.dismiss()
    }

    override fun onMainActionClick() {
        LogUtils.d("MineFragment", "用户选择相册选择")
        // Each action dismisses the dialog before handing control to the fragment.
        errorDialog.dismiss()
        fragment.handlePickImage()
    }

    override fun onSecondaryActionClick() {
        LogUtils.d("MineFragment", "用户选择去拍照")
        errorDialog.dismiss()
        fragment.handleTakePhoto()
    }
}
