/*
 * Receives user info from UserInfoManager and decides what follows a points check in
 * MFCPhotoSelectionActivity. Both outcomes first dismiss the loading dialog. With enough points
 * the activity's authorization dialog opens; otherwise Const.isFree chooses between opening
 * MFCPointsBuyActivity and showing a toast.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent

import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

class PointsCheckCallback(
    private val requiredPoints: Long,
    private val activity: MFCPhotoSelectionActivity
) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        
        // A null balance counts as 0, so with requiredPoints of 20 and no balance the not-enough
        // branch runs.
        val currentPoints = userInfo.points ?: 0
        
        // 检查积分是否足够
        if (currentPoints >= requiredPoints.toInt()) {
            // 积分足够，弹出用户授权对话框
            activity.showUserAuthorizationDialog()
        } else {
            // 积分不足
            LogUtils.d(activity.TAG, "积分不足")
            // 根据 Const.isFree 决定行为
            if (!Const.isFree) {
                // isFree = false，跳转到积分购买界面
                val intent = Intent(activity, MFCPointsBuyActivity::class.java)
                // The current balance travels under the "points" key.
                intent.putExtra("points", currentPoints)
                activity.startActivity(intent)
                LogUtils.d(activity.TAG, "跳转到积分购买界面")
            } else {
                // isFree = true，直接显示提示
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d(activity.TAG, "免费版本，积分购买功能已禁用")
            }
        }
    }
    
    /**
     * The error code is not used; only the message is logged, and the user sees a fixed toast.
     */
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e(activity.TAG, "获取用户信息失败: $errorMsg")
        ToastUtil.show(activity, "获取用户信息失败")
    }
}
