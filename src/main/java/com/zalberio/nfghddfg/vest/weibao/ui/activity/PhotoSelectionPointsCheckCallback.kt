/*
 * Receives the user info fetched for a points check on the photo selection screen. Success and
 * error both dismiss the loading dialog first. Enough points then open the authorization dialog,
 * and too few either open the points purchase screen or, when Const.isFree is set, only show a
 * toast.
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
 * 积分检查回调类
 * 积分足够时显示用户授权对话框，
 * 积分不足时跳转积分购买界面（免费版本仅提示）
 */
class PhotoSelectionPointsCheckCallback(
    private val requiredPoints: Long,
    private val activity: QZPhotoSelectionActivity
) : UserInfoManager.UserInfoCallback {

    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        val userPoints = userInfo.points ?: 0

        // Equal counts pass: with 30 required and 30 held, the authorization dialog opens; a null
        // points value counts as 0.
        if (userPoints >= requiredPoints.toInt()) {
            activity.showUserAuthorizationDialog()
        } else {
            LogUtils.d(activity.TAG, "积分不足")
            if (!Const.isFree) {
                val intent = Intent(activity, QZPointsBuyActivity::class.java)
                // The current balance goes to the purchase screen under the "points" key.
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
     * 获取用户信息失败回调
     */
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e(activity.TAG, "获取用户信息失败: $errorMsg")
        ToastUtil.show(activity, "获取用户信息失败")
    }
}
