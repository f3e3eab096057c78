/*
 * Handles the user-info refresh that follows a successful payment. On success it updates the
 * activity's user display and shows a benefits toast. If the user is now an active member, it also
 * cancels pending retention popup tasks and closes the activity after one second. On error it only
 * shows a toast saying the update is still in progress.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class MembershipActivityRefreshUserInfoCallback(
    private val activity: MembershipActivity
) : UserInfoManager.UserInfoCallback {

    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("MembershipActivity", "用户信息刷新成功，会员状态: ${userInfo.isActiveMember()}")

        activity.runOnUiThread {
            // 更新用户界面信息
            activity.updateUserInfoDisplay()
            // 显示会员权益生效提示
            Toast.makeText(activity, "会员权益已生效！", Toast.LENGTH_SHORT).show()

            // 已成为会员时自动关闭界面
            if (userInfo.isActiveMember()) {
                Log.d("MembershipActivity", "支付成功且用户已成为会员，自动关闭会员界面")
                // 取消挽留弹窗的待执行任务
                PayPopTriggerManager.cancelPendingTasks()
                Log.d("MembershipActivity", "已取消挽留弹窗的延迟任务")
                // Posting with a 1000 ms delay lets the toast appear before the activity finishes.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.finish()
                }, 1000) // 延迟1秒关闭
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
