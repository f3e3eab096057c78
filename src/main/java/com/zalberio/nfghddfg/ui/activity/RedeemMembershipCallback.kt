/*
 * Handles the result of the redeem-code request on the profile screen. Success closes the dialog,
 * shows a toast and refreshes the user info. An error keeps the dialog open, re-enables its button
 * and shows the server message inside it.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

/**
 * 兑换会员回调
 */
class RedeemMembershipCallback(
    private val dialog: RedeemCodeDialog,
    private val activity: MFCMyProfileActivity
) : BaseRepository.OnResponseListener<Boolean> {
    /**
     * The Boolean payload is never inspected, so even null or false counts as a successful
     * redemption.
     */
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("MineFragment", "兑换成功")
        dialog.dismiss()
        ToastUtil.show(activity, "兑换成功！")
        // 刷新用户信息
        activity.refreshUserInfo()
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("MineFragment", "兑换失败: code=$code, errorMsg=$errorMsg")
        // 重置按钮状态
        dialog.resetButton()
        // 在弹窗中展示错误信息
        dialog.showError(errorMsg)
    }
}
