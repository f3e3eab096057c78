/*
 * Handles the reply to a user-info request. On success it compares the user's points with the
 * required amount and either continues to image validation or, if the points fall short, opens the
 * points purchase screen. When the free flag is set, it shows a toast instead of opening that
 * screen. Both success and error dismiss the loading dialog first.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * 用户信息回调类
 */
class UserPointsCallback(
    private val requiredPoints: Long,
    private val activity: WWAVestEightActivity,
    private val module: SzkjModuleRespAPPVO
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        // Missing points count as zero, so a null value always takes the shortfall branch unless
        // zero points are required.
        val points = userInfo.points ?: 0

        // requiredPoints is narrowed to Int for this comparison; for example, 30 points against 50
        // required goes to the else branch.
        if (points >= requiredPoints.toInt()) {
            // 积分足够，继续验证流程
            activity.proceedWithImageValidation(module)
        } else {
            LogUtils.d(activity.TAG, "积分不足")
            if (!Const.isFree) {
                // 传递用户积分信息到购买界面
                val intent = Intent(activity, QZPointsBuyActivity::class.java)
                intent.putExtra("points", points)
                activity.startActivity(intent)
                LogUtils.d(activity.TAG, "跳转到积分购买界面")
            } else {
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d(activity.TAG, "免费版本，积分购买功能已禁用")
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e(activity.TAG, "获取用户信息失败: $errorMsg")
        ToastUtil.show(activity, "获取用户信息失败")
    }
}
