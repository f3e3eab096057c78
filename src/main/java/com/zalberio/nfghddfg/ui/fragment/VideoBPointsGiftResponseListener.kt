/*
 * Handles the result of the points-gift report. On success it bumps a per-day counter in shared
 * preferences and hides the gift entry once that counter reaches 5. It then refreshes user info
 * through VideoBPointsGiftUserInfoCallback, which closes the loading dialog. On error it closes
 * the dialog and shows the server message itself.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.View

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentVideoBBinding
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 积分礼包生命周期 - infoReport 回调
 */
class VideoBPointsGiftResponseListener(
    private val sp: SharedPreferencesManager,
    private val fragment: BMWVideoBFragment,
    private val beforePoints: Int
) : BaseRepository.OnResponseListener<Boolean> {
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("PointsGiftVideo", "infoReport 成功 type=3 param=points")
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            .format(Date())
        val lastDate = sp.getString("ad_points_gift_date", "")
        // The count restarts at 0 when the stored date is not today, including the first run when
        // the empty default is read; e.g. a stored 4 for today becomes 5, and a stored 5 stays 5.
        val todayCount = if (lastDate == todayStr) sp.getInt("ad_points_gift_count", 0) else 0
        val newCount = if (todayCount < 5) todayCount + 1 else todayCount
        sp.saveString("ad_points_gift_date", todayStr)
        sp.saveInt("ad_points_gift_count", newCount)
        LogUtils.d("PointsGiftVideo", "积分礼包成功次数递增，今日累计=$newCount")
        if (newCount >= 5) {
            LogUtils.d("PointsGiftVideo", "达到当日上限，隐藏积分礼包入口")
            // A binding of another type is skipped by the as? cast, and any exception while hiding
            // the entry is ignored.
            try {
                (fragment.binding as? FragmentVideoBBinding)?.pointsGiftContainer?.visibility = View.GONE
            } catch (_: Exception) {}
        }
        UserInfoManager.getInstance().refreshUserInfo(VideoBPointsGiftUserInfoCallback(beforePoints, fragment))
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PointsGiftVideo", "infoReport 失败: code=$code, msg=$errorMsg")
        LoadingDialogUtils.dismiss()
        // context is null once the fragment is detached, and the toast is then skipped.
        fragment.context?.let { ToastUtil.show(it, errorMsg) }
    }
}
