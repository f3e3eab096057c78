/*
 * Receives the result of a membership redeem-code request and updates the redeem dialog and the
 * profile activity. On success it closes the dialog, shows a toast and reloads user info.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 兑换会员结果回调
 */
class RedeemMembershipCallback(
    private val dialog: RedeemCodeDialog,
    private val activity: QZMyProfileActivity
) : BaseRepository.OnResponseListener<Boolean> {
    /**
     * These steps run the same way whatever value data holds, including null.
     */
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("MineFragment", "兑换成功")
        dialog.dismiss()
        ToastUtil.show(activity, "兑换成功！")
        activity.refreshUserInfo()
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("MineFragment", "兑换失败: code=$code, errorMsg=$errorMsg")
        // On failure the dialog stays open; its button is reset before the error message is shown
        // inside it.
        dialog.resetButton()
        dialog.showError(errorMsg)
    }
}
