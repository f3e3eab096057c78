/*
 * Receives the result of the user info reload after a payment. On success it redraws the user info
 * and shows a toast. If the user is now an active member, it also cancels pending retention popup
 * tasks and closes the activity one second later. A failed reload only shows a toast saying the
 * benefits are still updating.
 */
package com.zalberio.nfghddfg.ui.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 支付成功后刷新用户信息的回调
 */
class RefreshUserInfoAfterPaymentCallback(
    private val activity: MembershipActivity
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("MembershipActivity", "用户信息刷新成功，会员状态: ${userInfo.isActiveMember}")
        activity.runOnUiThread {
            activity.updateUserInfoDisplay()

            // This toast is shown even when isActiveMember is false; only active members get the
            // cancel and the delayed close.
            Toast.makeText(activity, "会员权益已生效！", Toast.LENGTH_SHORT).show()

            // 若支付成功后检测到用户已成为会员，则自动关闭会员界面
            if (userInfo.isActiveMember) {
                Log.d("MembershipActivity", "支付成功且用户已成为会员，自动关闭会员界面")
                // 取消挽留弹窗的延迟任务
                PayPopTriggerManager.cancelPendingTasks()
                Log.d("MembershipActivity", "已取消挽留弹窗的延迟任务")
                // The 1000 ms delay is posted to the main looper, so finish runs on the UI thread
                // after the toast has appeared.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.finish()
                }, 1000)
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        Log.e("MembershipActivity", "用户信息刷新失败: $errorMsg")
        activity.runOnUiThread {
            Toast.makeText(activity, "会员权益更新中，请稍后查看", Toast.LENGTH_SHORT).show()
        }
    }
}
