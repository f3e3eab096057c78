package com.zalberio.nfghddfg.ui.activity

import android.util.Log
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * wakeup 挽留弹窗被关闭的回调，关闭后 MembershipActivity 也跟着 finish。
 *
 * @param activity MembershipActivity 实例
 */
internal class PayPopDismissCallback(
    private val activity: MembershipActivity
) : (SzkjGoodsPayPopRespVO) -> Unit {

    /**
     * The popup card argument is ignored. Any dismissal of the wakeup retention popup also
     * finishes MembershipActivity.
     */
    override fun invoke(card: SzkjGoodsPayPopRespVO) {
        // 关闭挽留弹窗后也关闭 MembershipActivity
        Log.d("MembershipActivity", "R5.6 阶段 5 wakeup 挽留弹窗关闭, finish MembershipActivity")
        activity.finish()
    }
}
