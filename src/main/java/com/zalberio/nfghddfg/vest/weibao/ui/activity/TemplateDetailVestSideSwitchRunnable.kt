/*
 * Switches TemplateDetailVestActivity to a target side and retries until the switch holds: each
 * run counts an attempt, calls selectSide and then checks selectedSide, showing the switch hint on
 * success. Any side other than "left" looks up the right face ID, which is only logged.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import kotlin.jvm.internal.Ref

class TemplateDetailVestSideSwitchRunnable(
    private val attemptCount: Ref.IntRef,
    private val activity: TemplateDetailVestActivity,
    private val targetSide: String,
    private val maxAttempts: Int
) : Runnable {
    override fun run() {
        // The IntRef is shared with the caller, so the count carries across reposts of this same
        // instance.
        attemptCount.element++
        LogUtils.d("TemplateDetailVestActivity", "尝试切换格子，第 ${attemptCount.element} 次")
        
        val currentSide = activity.selectedSide
        val targetFaceId = if (targetSide == "left") activity.leftFaceId else activity.rightFaceId
        
        LogUtils.d("TemplateDetailVestActivity", "当前选中边: $currentSide")
        LogUtils.d("TemplateDetailVestActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailVestActivity", "目标边人脸ID: $targetFaceId")
        
        LogUtils.d("TemplateDetailVestActivity", "执行切换到目标边: $targetSide")
        activity.selectSide(targetSide)
        
        if (activity.selectedSide == targetSide) {
            LogUtils.d("TemplateDetailVestActivity", "格子切换成功")
            activity.showSideSwitchHint(targetSide)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "格子切换失败，当前边: ${activity.selectedSide}, 目标边: $targetSide")
            // For example, with maxAttempts 3, failures 1 and 2 repost after 500 ms and the third
            // shows the manual switch hint.
            if (attemptCount.element < maxAttempts) {
                LogUtils.d("TemplateDetailVestActivity", "还有尝试次数，延迟后重试")
                activity.binding.root.postDelayed(this, 500)
            } else {
                LogUtils.w("TemplateDetailVestActivity", "已达到最大尝试次数，切换失败")
                activity.showManualSwitchHint(targetSide)
            }
        }
    }
}
