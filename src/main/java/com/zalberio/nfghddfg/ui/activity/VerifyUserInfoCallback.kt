/*
 * Checks the reloaded user info. When the user is an active member, it cancels pending retention
 * popup tasks, shows a toast and closes the activity 500 ms later on the main thread. A user who
 * is not a member, or a failed reload, leaves the screen unchanged apart from a log line.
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
 * 验证用户信息回调
 */
class VerifyUserInfoCallback(
    private val activity: MembershipActivity
) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("MembershipActivity", "用户信息刷新成功，会员状态: ${userInfo.isActiveMember}")

        // 若 isActiveMember 为 true，说明用户已成为会员，关闭会员界面
        if (userInfo.isActiveMember) {
            Log.d("MembershipActivity", "用户已成为会员，自动关闭会员界面")
            // The cancel, toast and delayed finish are all posted to the UI thread, because this
            // callback may arrive on another thread.
            activity.runOnUiThread {
                // 先取消挽留弹窗的延迟任务
                PayPopTriggerManager.cancelPendingTasks()
                Log.d("MembershipActivity", "已取消挽留弹窗的延迟任务")
                Toast.makeText(activity, "会员权益已生效！", Toast.LENGTH_SHORT).show()
                // 延迟关闭界面，让用户看到提示
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.finish()
                }, 500)
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        Log.e("MembershipActivity", "刷新用户信息失败: $errorMsg")
        // 失败时仅记录日志
    }
}
