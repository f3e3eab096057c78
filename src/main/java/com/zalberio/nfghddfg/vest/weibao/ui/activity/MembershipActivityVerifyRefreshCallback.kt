/*
 * Handles a user-info refresh used to check membership. Only when the returned user is an active
 * member does it cancel pending retention popup tasks, show a benefits toast and finish the
 * activity after 500 ms. A non-member result or an error changes nothing on screen and only writes
 * a log line.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class MembershipActivityVerifyRefreshCallback(
    private val activity: MembershipActivity
) : UserInfoManager.UserInfoCallback {

    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("MembershipActivity", "用户信息刷新成功，会员状态: ${userInfo.isActiveMember()}")

        // 检查是否已成为会员
        if (userInfo.isActiveMember()) {
            Log.d("MembershipActivity", "用户已成为会员，自动关闭会员界面")
            activity.runOnUiThread {
                // 取消挽留弹窗的待执行任务
                PayPopTriggerManager.cancelPendingTasks()
                Log.d("MembershipActivity", "已取消挽留弹窗的延迟任务")
                // 显示成功提示
                Toast.makeText(activity, "会员权益已生效！", Toast.LENGTH_SHORT).show()
                // This delay is shorter than the 1000 ms used by the post-payment refresh
                // callback.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.finish()
                }, 500) // 延迟500ms关闭
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        Log.e("MembershipActivity", "刷新用户信息失败: $errorMsg")
    }
}
