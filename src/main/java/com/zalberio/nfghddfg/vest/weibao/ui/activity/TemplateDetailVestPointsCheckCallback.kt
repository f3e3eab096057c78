/*
 * Decides, once user info arrives, whether TemplateDetailVestActivity may go on creating: it
 * dismisses the loading dialog, compares the user's points with the required amount, and either
 * proceeds or handles the shortfall. A failed fetch only dismisses the dialog and logs, so
 * creation does not continue.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class TemplateDetailVestPointsCheckCallback(
    private val requiredPoints: Long,
    private val activity: TemplateDetailVestActivity
) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        // Null points count as 0.
        val currentPoints = userInfo.points ?: 0
        
        // requiredPoints is converted to Int for the comparison; for example, 30 points held
        // against 50 required takes the shortfall branch.
        if (currentPoints >= requiredPoints.toInt()) {
            // 积分足够，继续创作
            activity.proceedWithCreation()
        } else {
            // 积分不足，跳转积分购买
            LogUtils.d("TemplateDetailVestActivity", "积分不足")

            if (!Const.isFree) {
                val intent = Intent(activity, QZPointsBuyActivity::class.java)
                // The purchase screen receives the current balance under the "points" key.
                intent.putExtra("points", currentPoints)
                activity.startActivity(intent)
                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
            } else {
                // 免费版本，显示提示信息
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
