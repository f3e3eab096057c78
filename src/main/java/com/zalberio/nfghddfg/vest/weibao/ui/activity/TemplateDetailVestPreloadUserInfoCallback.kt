/*
 * Callback for preloading user info: both success and failure dismiss the loading dialog and log,
 * with the points on success and a warning on failure, and change no state here.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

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
