/*
 * Finishes the points-gift flow after the user-info refresh. It compares points with the value
 * taken before the report, closes the loading dialog, refreshes the fragment's points and toasts
 * "积分+5".
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 积分礼包生命周期 - 用户信息刷新回调
 */
class VideoBPointsGiftUserInfoCallback(
    private val beforePoints: Int,
    private val fragment: BMWVideoBFragment
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        val afterPoints = userInfo.points ?: 0
        LogUtils.d("PointsGiftVideo", "刷新用户信息成功，积分从 $beforePoints 变为 $afterPoints")
        // A null points value counts as 0; no gain, e.g. 100 before and 100 after, only logs a
        // warning, and the same toast still follows.
        if (afterPoints <= beforePoints) {
            LogUtils.w("PointsGiftVideo", "积分未增加或减少，可能是后端未加积分")
        }
        LoadingDialogUtils.dismiss()
        fragment.refreshPoints()
        fragment.context?.let { ToastUtil.show(it, "积分+5") }
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PointsGiftVideo", "刷新用户信息失败: code=$code, msg=$errorMsg")
        LoadingDialogUtils.dismiss()
        // The failure path refreshes and toasts exactly like the success path.
        fragment.refreshPoints()
        fragment.context?.let { ToastUtil.show(it, "积分+5") }
    }
}
