/*
 * Receives the result of a membership code redemption made from a RedeemCodeDialog. On success it
 * closes the dialog, shows a toast and refreshes user info. On error it leaves the dialog open,
 * resets its button and shows the returned message.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 兑换会员码请求的回调
 * 
 * 成功: 关闭对话框、显示成功提示、刷新用户信息
 * 失败: 恢复按钮并显示错误信息
 */
internal class RedeemMembershipListener(
    private val dialog: RedeemCodeDialog,
    private val fragment: QQMineFragment
) : BaseRepository.OnResponseListener<Boolean> {
    /**
     * The Boolean payload is not read, so any onSuccess call counts as a redemption.
     */
    override fun onSuccess(data: Boolean?) {
        LogUtils.d("MineFragment", "兑换成功")
        dialog.dismiss()
        ToastUtil.show(fragment.requireContext(), "兑换成功！")
        // 刷新用户信息，更新会员状态
        fragment.refreshUserInfo()
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("MineFragment", "兑换失败: code=$code, errorMsg=$errorMsg")
        dialog.resetButton()
        dialog.showError(errorMsg)
    }
}
