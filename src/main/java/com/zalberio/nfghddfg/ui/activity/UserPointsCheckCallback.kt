/*
 * Decides what happens after fresh user info arrives for a creation request. It dismisses the
 * loading dialog first. When the points are enough it proceeds with creation; when they are short
 * it opens the points purchase screen in paid builds or shows a toast in free builds. Errors only
 * dismiss the dialog and log.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent

import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 用户积分检查回调
 */
class UserPointsCheckCallback(
    private val requiredPoints: Long,
    private val activity: TemplateDetailVestActivity
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        // Missing points count as 0, so a null balance is short unless requiredPoints is 0.
        val currentPoints = userInfo.points ?: 0

        // For example, with 30 required, a balance of 25 is short, while 30 proceeds.
        if (currentPoints >= requiredPoints.toInt()) {
            // 积分足够，直接执行创作
            activity.proceedWithCreation()
        } else {
            // 积分不足，根据版本处理
            LogUtils.d("TemplateDetailVestActivity", "积分不足")
            // 根据版本决定是否支持积分购买功能
            if (!Const.isFree) {
                // 非免费版本：跳转到积分购买界面
                val intent = Intent(activity, MFCPointsBuyActivity::class.java)
                // Passes the current balance to the purchase screen under the "points" key.
                intent.putExtra("points", currentPoints)
                activity.startActivity(intent)
                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
            } else {
                // 免费版本：显示提示信息，不跳转积分商城
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e("TemplateDetailVestActivity", "获取用户信息失败: $errorMsg")
    }
}
