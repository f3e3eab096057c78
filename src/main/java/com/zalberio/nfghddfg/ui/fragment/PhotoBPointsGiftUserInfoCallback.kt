/*
 * Finishes the points gift flow once user info has been refreshed. Both success and failure
 * dismiss the loading dialog, ask the fragment to refresh its points display, and show the fixed
 * "积分+5" toast.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

class PhotoBPointsGiftUserInfoCallback internal constructor(
    private val beforePoints: Int,
    private val fragment: BMWPhotoBFragment
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        val afterPoints = userInfo.points ?: 0
        LogUtils.d("PointsGiftPhoto", "刷新用户信息成功，积分从 $beforePoints 变为 $afterPoints")
        // A points value missing from the response counts as 0, so it also ends up here; this
        // branch only logs and does not change what the user sees.
        if (afterPoints <= beforePoints) {
            LogUtils.w("PointsGiftPhoto", "积分未增加或减少，可能是后端未加积分")
        }
        com.zalberio.nfghddfg.utils.LoadingDialogUtils.dismiss()
        // 刷新积分显示
        fragment.refreshPoints()
        fragment.context?.let { ToastUtil.show(it, "积分+5") }
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PointsGiftPhoto", "刷新用户信息失败: code=$code, msg=$errorMsg")
        com.zalberio.nfghddfg.utils.LoadingDialogUtils.dismiss()
        // 当刷新失败时，依然尝试更新本地积分显示
        fragment.refreshPoints()
        fragment.context?.let { ToastUtil.show(it, "积分+5") }
    }
}
