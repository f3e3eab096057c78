/*
 * Decides what happens after the user profile is fetched for a template creation. It first
 * dismisses the loading dialog. If the user's points cover requiredPoints, the activity proceeds
 * with creation. On a shortfall, it either opens the points purchase screen or shows a toast,
 * depending on Const.isFree.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent

import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * TemplateDetailActivity的用户积分检查回调类
 * 处理检查用户积分结果
 */
class CheckUserPointsCallback(
    private val requiredPoints: Long,
    private val activity: TemplateDetailActivity
) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        
        // A missing points value counts as zero, so null points with 10 required takes the
        // shortfall branch.
        val currentPoints = userInfo.points ?: 0
        if (currentPoints >= requiredPoints.toInt()) {
            activity.proceedWithCreation()
        } else {
            LogUtils.d("TemplateDetailActivity", "积分不足")
            // 检查是否是免费版本
            if (!Const.isFree) {
                // 跳转到积分购买页面
                val intent = Intent(activity, QZPointsBuyActivity::class.java).apply {
                    // The current balance goes to the purchase screen under the key "points".
                    putExtra("points", currentPoints)
                }
                activity.startActivity(intent)
                LogUtils.d("TemplateDetailActivity", "跳转到积分购买界面")
            } else {
                // 免费版本，提示用户暂不支持积分功能
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d("TemplateDetailActivity", "免费版本，积分购买功能已禁用")
            }
        }
    }
    
    /**
     * On failure only the dialog is closed and the error logged, so proceedWithCreation is not
     * called and creation stops here.
     */
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e("TemplateDetailActivity", "获取用户信息失败: $errorMsg")
    }
}
