/*
 * Routes error dialog button clicks back to the owning activity, logging each choice under the
 * activity's TAG before acting.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class PreCheckFailedListener(
    private val activity: WWAVestEightActivity
) : ErrorDialog.OnErrorDialogClickListener {
    
    override fun onMainActionClick() {
        LogUtils.d(activity.TAG, "用户选择相册选择")
        activity.handleAddImage()
    }
    
    override fun onSecondaryActionClick() {
        LogUtils.d(activity.TAG, "用户选择去拍照")
        activity.handleTakePhoto()
    }
    
    /**
     * Closing only logs, and unlike the other two buttons it calls no activity method.
     */
    override fun onCloseClick() {
        LogUtils.d(activity.TAG, "用户点击关闭按钮")
    }
}
