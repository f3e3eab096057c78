/*
 * Decides what follows once the user's profile has been fetched before creating from a template.
 * On success it dismisses the loading dialog and compares the user's points with requiredPoints.
 * Enough points continues creation in the activity. Too few opens the points purchase screen, or
 * shows a toast when Const.isFree is set. On error it only dismisses the dialog and logs.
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
 * 用户积分回调类
 * 处理获取用户积分成功后的逻辑分发
 *
 * @param requiredPoints 所需的积分数量
 * @param activity 模板详情Activity实例
 */
class UserPointsCallback(
    private val requiredPoints: Long,
    private val activity: TemplateDetailActivity
) : UserInfoManager.UserInfoCallback {

    /**
     * 成功获取用户信息时的回调方法
     *
     * @param userInfo 用户信息数据
     */
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        // 获取用户信息成功，关闭加载对话框
        LoadingDialogUtils.dismiss()
        // A missing points value counts as 0, so it fails any positive requirement.
        val userPoints = userInfo.points ?: 0
        // requiredPoints is converted to Int for the comparison. For example, 50 against 80 takes
        // the insufficient branch, while 80 against 80 proceeds.
        if (userPoints >= requiredPoints.toInt()) {
            // 积分充足，直接进入创作
            activity.proceedWithCreation()
        } else {
            // 积分不足，跳转到积分购买界面
            LogUtils.d("TemplateDetailActivity", "积分不足")
            
            // 使用 Const.isFree 来判断是否跳转购买界面
            if (!Const.isFree) {
                // 非免费版本，正常跳转到购买界面
                val intent = Intent(activity, MFCPointsBuyActivity::class.java)
                // The current balance is handed to the purchase screen under the "points" extra.
                intent.putExtra("points", userPoints)
                activity.startActivity(intent)
                LogUtils.d("TemplateDetailActivity", "跳转到积分购买界面")
            } else {
                // 免费版本，积分购买功能已禁用
                ToastUtil.show(activity, "免费版本暂不支持积分功能")
                LogUtils.d("TemplateDetailActivity", "免费版本，积分购买功能已禁用")
            }
        }
    }

    /**
     * 获取用户信息失败时的回调方法
     *
     * @param code 错误码
     * @param errorMsg 错误信息
     */
    override fun onError(code: Int, errorMsg: String) {
        // 获取用户信息失败，关闭加载对话框
        LoadingDialogUtils.dismiss()
        LogUtils.e("TemplateDetailActivity", "获取用户信息失败: $errorMsg")
    }
}
