/*
 * Handles the user-info refresh that follows a payment. Every outcome re-enables the back button,
 * dismisses and clears the activity's membershipDialog, and shows a toast. The toast text depends
 * on whether the refreshed user is an active member. All view work is posted to the UI thread.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

class UserInfoRefreshCallback(private val activity: QWACreationResultActivity) : UserInfoManager.UserInfoCallback {
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LogUtils.d("CreationResultActivity", "用户信息刷新成功，会员状态: ${userInfo.isActiveMember()}")
        // Dismissing the dialog and showing the toast are view operations, so they run inside
        // runOnUiThread instead of on the calling thread.
        activity.runOnUiThread {
            // Both branches do the same cleanup; only the toast text differs between an active
            // member and a not-yet-updated one.
            if (userInfo.isActiveMember()) {
                LogUtils.d("CreationResultActivity", "支付成功且用户已成为会员，关闭弹窗")
                activity.enableBackButton()
                activity.membershipDialog?.dismiss()
                // The reference is cleared after dismiss, so a later safe call on membershipDialog
                // does nothing.
                activity.membershipDialog = null
                ToastUtil.show(activity, "会员权益已生效！")
            } else {
                LogUtils.w("CreationResultActivity", "支付成功但用户还不是会员，可能数据未同步")
                activity.enableBackButton()
                activity.membershipDialog?.dismiss()
                activity.membershipDialog = null
                ToastUtil.show(activity, "支付成功，会员权益更新中")
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("CreationResultActivity", "用户信息刷新失败: code=$code, errorMsg=$errorMsg")
        // A failed refresh does the same cleanup and shows the same "updating" toast as the
        // non-member branch.
        activity.runOnUiThread {
            activity.enableBackButton()
            activity.membershipDialog?.dismiss()
            activity.membershipDialog = null
            ToastUtil.show(activity, "支付成功，会员权益更新中")
        }
    }
}
