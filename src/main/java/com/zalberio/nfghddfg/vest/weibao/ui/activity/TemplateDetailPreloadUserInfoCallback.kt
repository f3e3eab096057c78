/*
 * Callback for preloading the user profile. Both outcomes dismiss the loading dialog and log, and
 * this class neither stores the result nor passes it on.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * TemplateDetailActivity的预加载用户信息回调类
 * 处理用户信息预加载结果
 */
class TemplateDetailPreloadUserInfoCallback : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        // 隐藏loading
        LoadingDialogUtils.dismiss()
        // The points value may be null and is logged as it stands.
        LogUtils.d("TemplateDetailActivity", "预加载用户信息成功，积分: ${userInfo.points}")
    }
    
    override fun onError(code: Int, errorMsg: String) {
        // 隐藏loading
        LoadingDialogUtils.dismiss()
        // Failure is logged at warning level only, and the error code is not used.
        LogUtils.w("TemplateDetailActivity", "预加载用户信息失败: $errorMsg")
    }
}
