/*
 * Routes the pre-check failure dialog's buttons to VestEightFragment. The main button calls
 * handleAddImage, the secondary button calls handleTakePhoto, and close only logs.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

internal class PreCheckFailedListener(
    private val fragment: VestEightFragment
) : ErrorDialog.OnErrorDialogClickListener {
    override fun onCloseClick() {
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }

    override fun onMainActionClick() {
        fragment.handleAddImage()
    }

    override fun onSecondaryActionClick() {
        fragment.handleTakePhoto()
    }
}
