/*
 * Receives the user's current info and decides whether creation can go on. It closes the loading
 * dialog first in both onSuccess and onError. If the fragment has no context, it stops silently.
 * With enough points, control passes to the fragment's image validation. With too few, the app
 * opens the points-purchase screen, or, when Const.isFree is set, only shows a toast.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 用户信息检查回调类
 * 用于检查用户积分是否足够进行创作
 */
class UserPointsCheckCallback(
    private val requiredPoints: Long,
    private val fragment: BMWVestEightFragment,
    private val module: SzkjModuleRespAPPVO
) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        val context = fragment.context ?: return
        // Null points are treated as zero, so a user with no points value always falls into the
        // insufficient branch unless requiredPoints is zero or less.
        val userPoints = userInfo.points ?: 0
        
        // The comparison is inclusive. For example, 30 points against a requirement of 30 passes,
        // but 29 does not.
        if (userPoints >= requiredPoints.toInt()) {
            // 积分充足，继续进行图片校验
            fragment.proceedWithImageValidation(module)
        } else {
            // 积分不足
            LogUtils.d("VestEightFragment", "积分不足")
            
            // 检查是否为免费版本
            if (!Const.isFree) {
                // 非免费版本，跳转到积分购买界面
                val intent = Intent(context, MFCPointsBuyActivity::class.java)
                // The purchase screen receives the current balance under the "points" extra.
                intent.putExtra("points", userPoints)
                fragment.startActivity(intent)
                LogUtils.d("VestEightFragment", "跳转到积分购买界面")
            } else {
                // 免费版本，禁用积分功能，仅提示
                ToastUtil.show(context, "免费版本暂不支持积分功能")
                LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
            }
        }
    }
    
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e("VestEightFragment", "获取用户信息失败: $errorMsg")
        // When the fragment is detached, `?: return` skips the toast; the error has already been
        // logged.
        ToastUtil.show(fragment.context ?: return, "获取用户信息失败")
    }
}
