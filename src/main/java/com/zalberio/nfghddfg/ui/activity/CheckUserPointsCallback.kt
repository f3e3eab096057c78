/*
 * Handles the result of a user-info lookup before a creation starts. It first hides the loading
 * dialog, then compares the user's points with the module's required points. If there are enough
 * points, it hands the module back to the activity for image validation. If not, it opens the
 * points purchase screen, or shows a notice when Const.isFree is set.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 用户信息回调
 */
class CheckUserPointsCallback(
    private val requiredPoints: Long,
    private val activity: VestEightActivity,
    private val module: SzkjModuleRespAPPVO
) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        
        // 获取用户的积分
        val userPoints = userInfo.points ?: 0
        
        // A null balance counts as 0, so with requiredPoints 30, a user with null or 20 points
        // takes the shortfall branch, and a user with 30 or more goes on.
        if (userPoints >= requiredPoints.toInt()) {
            // 积分足够，继续创作流程
            activity.proceedWithImageValidation(module)
        } else {
            // 积分不足
            LogUtils.d(activity.TAG, "积分不足")
            
            // 仅在非免费版本时跳转购买页面
            if (!Const.isFree) {
                val intent = Intent(activity, MFCPointsBuyActivity::class.java)
                intent.putExtra("points", userPoints)
                activity.startActivity(intent)
                LogUtils.d(activity.TAG, "跳转到积分购买界面")
            } else {
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d(activity.TAG, "免费版本，积分购买功能已禁用")
            }
        }
    }
    
    /**
     * Errors only hide the dialog and show a toast; the creation flow does not continue.
     */
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e(activity.TAG, "获取用户信息失败: $errorMsg")
        ToastUtil.show(activity, "获取用户信息失败")
    }
}
