/*
 * Wraps the membership activity as a no-argument function. Invoking it resumes the flow through
 * PayPopTriggerManager.proceedAfterRewardInMembership for that activity.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.PayPopTriggerManager

/**
 * 激励广告奖励发放后的回调，转发到 PayPopTriggerManager.proceedAfterRewardInMembership。
 *
 * @param activity MembershipActivity 实例
 */
internal class PayPopTriggerCallback(
    private val activity: MembershipActivity
) : () -> Unit {

    override fun invoke() {
        // 激励广告奖励发放后继续会员页流程
        PayPopTriggerManager.proceedAfterRewardInMembership(activity)
    }
}
