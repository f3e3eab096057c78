/*
 * Callback for a user-info preload: both outcomes dismiss the loading dialog, then log either the
 * points on success or the message on failure, with no other effect.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 预加载用户信息回调
 */
class TemplateDetailVestPreloadUserInfoCallback : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        LogUtils.d("TemplateDetailVestActivity", "预加载用户信息成功，积分: ${userInfo.points}")
    }

    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.w("TemplateDetailVestActivity", "预加载用户信息失败: $errorMsg")
    }
}
