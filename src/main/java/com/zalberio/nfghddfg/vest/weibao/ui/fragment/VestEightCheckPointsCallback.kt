/*
 * Decides from fetched user info whether a creation can go ahead on points. On success it compares
 * the user's points, counting null as 0, with the required amount. If there are enough, it
 * continues to image validation. If not, it opens QZPointsBuyActivity with the current balance, or
 * only shows a toast when Const.isFree is set. Both callbacks dismiss the loading dialog first and
 * stop quietly if the fragment has no context.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * VestEightFragment 积分检查回调类
 *
 * 用于检查用户积分是否足够进行制作
 * 根据积分情况决定继续制作或跳转到积分购买页面
 *
 * @param requiredPoints 制作所需的积分
 * @param fragment VestEightFragment实例，用于调用相关方法
 * @param module 当前选中的模板模块对象
 */
class VestEightCheckPointsCallback(
    private val requiredPoints: Long,
    private val fragment: VestEightFragment,
    private val module: SzkjModuleRespAPPVO
) : UserInfoManager.UserInfoCallback {

    /**
     * 获取用户信息成功回调
     *
     * 检查用户当前积分是否大于等于制作所需积分
     * 积分足够：继续执行图片验证流程
     * 积分不足：根据版本类型跳转到积分购买页面或提示功能不可用
     *
     * @param userInfo 用户信息对象
     */
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LoadingDialogUtils.dismiss()
        // The dialog is dismissed before this check, so it closes even when the fragment is
        // detached.
        val context = fragment.context ?: return

        val currentPoints = userInfo.points ?: 0

        // Equal counts as enough. With 100 points and requiredPoints 100 creation continues, and
        // with 99 it does not.
        if (currentPoints >= requiredPoints.toInt()) {
            // 积分足够，继续制作
            fragment.proceedWithImageValidation(module)
        } else {
            // 积分不足，根据版本类型处理
            LogUtils.d("VestEightFragment", "积分不足")
            
            if (!Const.isFree) {
                // 正式版：跳转到积分购买页面
                val intent = Intent(context, QZPointsBuyActivity::class.java)
                intent.putExtra("points", currentPoints)
                fragment.startActivity(intent)
                LogUtils.d("VestEightFragment", "跳转到积分购买界面")
            } else {
                // 免费版：显示提示，不跳转到积分购买界面
                ToastUtil.show(context, "免费版本暂不支持积分功能")
                LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
            }
        }
    }

    /**
     * 获取用户信息失败回调
     *
     * 获取用户信息失败时记录错误日志并显示提示
     *
     * @param code 错误码
     * @param errorMsg 错误信息
     */
    override fun onError(code: Int, errorMsg: String) {
        LoadingDialogUtils.dismiss()
        LogUtils.e("VestEightFragment", "获取用户信息失败: $errorMsg")
        // The elvis return leaves without a toast when context is null, while the error log above
        // is still written.
        ToastUtil.show(fragment.context ?: return, "获取用户信息失败")
    }
}
