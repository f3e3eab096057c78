/*
 * Result listener for fetching user info in advance on the template detail screen. Both outcomes
 * first dismiss the shared loading dialog and then log: success logs the points value and error
 * logs the message. Neither path changes activity state or passes the data on.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 预加载用户信息回调类
 * 处理模板详情页面预获取用户信息的结果
 */
class TemplateDetailPreloadUserInfoCallback : UserInfoManager.UserInfoCallback {

    /**
     * 成功获取用户信息时的回调方法
     *
     * @param userInfo 用户信息数据
     */
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        // 预加载成功，隐藏加载对话框
        LoadingDialogUtils.dismiss()
        LogUtils.d("TemplateDetailActivity", "预加载用户信息成功，积分: ${userInfo.points}")
    }

    /**
     * 获取用户信息失败时的回调方法
     *
     * @param code 错误码
     * @param errorMsg 错误信息
     */
    override fun onError(code: Int, errorMsg: String) {
        // 预加载失败，隐藏加载对话框
        LoadingDialogUtils.dismiss()
        LogUtils.w("TemplateDetailActivity", "预加载用户信息失败: $errorMsg")
    }
}
