/*
 * After a points gift report succeeds, updates a per-day success count in shared preferences and
 * hides the gift entry once today's count reaches five. It then refreshes user info through a
 * callback that carries the points held before the report. On error, it dismisses the loading
 * dialog and shows the server's message.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.View

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 积分礼包点击响应监听器
 */
class PhotoBPointsGiftResponseListener internal constructor(
    private val sp: SharedPreferencesManager,
    private val fragment: BMWPhotoBFragment,
    private val beforePoints: Int
) : BaseRepository.OnResponseListener<Boolean> {
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("PointsGiftPhoto", "infoReport 成功 type=3 param=points")
        // 成功次数累计，上限 5 次
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val savedDate = sp.getString("ad_points_gift_date", "")
        val prevCount = sp.getInt("ad_points_gift_count", 0)
        // The count restarts when the stored date is not today and stops growing at 5. For
        // example, a count of 3 saved today becomes 4, while one saved on an earlier day becomes
        // 1.
        var count = if (savedDate == today) prevCount else 0
        if (count < 5) {
            count += 1
        }
        sp.saveString("ad_points_gift_date", today)
        sp.saveInt("ad_points_gift_count", count)
        LogUtils.d("PointsGiftPhoto", "积分礼包成功次数递增，今日累计=$count")
        if (count >= 5) {
            LogUtils.d("PointsGiftPhoto", "达到当日上限，隐藏积分礼包入口")
            try {
                fragment.binding?.pointsGiftContainer?.visibility = View.GONE
            } catch (_: Exception) { }
        }
        // 刷新用户信息
        UserInfoManager.getInstance().refreshUserInfo(PhotoBPointsGiftUserInfoCallback(beforePoints, fragment))
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PointsGiftPhoto", "infoReport 失败: code=$code, msg=$errorMsg")
        com.zalberio.nfghddfg.utils.LoadingDialogUtils.dismiss()
        fragment.context?.let { ToastUtil.show(it, errorMsg) }
    }
}
