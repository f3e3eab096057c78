/*
 * Handles the repository result of redeeming a code from RedeemCodeDialog. Success closes the
 * dialog, shows a toast and reloads user info; failure keeps the dialog open and shows the error.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

internal class RedeemMembershipListener(
    private val dialog: RedeemCodeDialog,
    private val fragment: BMWMineFragment
) : BaseRepository.OnResponseListener<Boolean> {
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("MineFragment", "兑换成功")
        dialog.dismiss()
        ToastUtil.show(fragment.requireContext(), "兑换成功！")
        // The Boolean payload is never read, so any onSuccess call counts as a redemption.
        fragment.refreshUserInfo()
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("MineFragment", "兑换失败: code=$code, errorMsg=$errorMsg")
        // Resets the button so the user can try another code.
        dialog.resetButton()
        dialog.showError(errorMsg)
    }
}
