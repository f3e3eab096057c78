/*
 * Closes the result activity's membership dialog once a post-payment user-info refresh answers.
 * Both success and error paths re-enable the back button, dismiss the dialog and clear the
 * activity's reference to it. Only the toast text differs, depending on whether the refreshed user
 * is an active member.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

private const val TAG = "CreationResultActivity"

/**
 * 会员权益验证刷新后的 UI 更新逻辑
 */
class MembershipRefreshCallback(private val activity: MFCCreationResultActivity) : UserInfoManager.UserInfoCallback {
    /**
     * Views are touched only inside runOnUiThread, so this method can be called from any thread.
     */
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        LogUtils.d(TAG, "用户信息刷新成功，会员状态: ${userInfo.isActiveMember}")
        activity.runOnUiThread {
            // 无论是否已是会员都关闭弹窗，仅提示文案不同
            if (userInfo.isActiveMember) {
                LogUtils.d(TAG, "支付成功且用户已成为会员，关闭弹窗")
                activity.enableBackButton()
                activity.membershipDialog?.dismiss()
                // Clearing the field after dismiss means a later null check on membershipDialog
                // sees no dialog.
                activity.membershipDialog = null
                ToastUtil.show(activity, "会员权益已生效！")
            } else {
                LogUtils.w(TAG, "支付成功但用户还不是会员，可能数据未同步")
                activity.enableBackButton()
                activity.membershipDialog?.dismiss()
                activity.membershipDialog = null
                ToastUtil.show(activity, "支付成功，会员权益更新中")
            }
        }
    }
    
    /**
     * A failed refresh still closes the dialog and shows the same toast as the non-member success
     * branch, so the user is not left behind the dialog.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e(TAG, "用户信息刷新失败: code=$code, errorMsg=$errorMsg")
        activity.runOnUiThread {
            activity.enableBackButton()
            activity.membershipDialog?.dismiss()
            activity.membershipDialog = null
            ToastUtil.show(activity, "支付成功，会员权益更新中")
        }
    }
}
