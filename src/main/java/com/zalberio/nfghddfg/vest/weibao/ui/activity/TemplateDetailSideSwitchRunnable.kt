/*
 * Retries switching the activity to targetSide until the activity reports that side as selected or
 * maxAttempts is reached. Each run bumps a shared attempt counter and calls selectSide. It then
 * shows a success hint, reposts itself on the root view 500 ms later, or shows a manual-switch
 * hint once attempts run out. The counter is an IntRef, so the count persists across reposts and
 * is visible to whoever created it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

import kotlin.jvm.internal.Ref

/**
 * TemplateDetailActivity的切换格子可执行类
 * 实现自动切换格子的逻辑
 */
class TemplateDetailSideSwitchRunnable(
    private val attemptCount: Ref.IntRef,
    private val activity: TemplateDetailActivity,
    private val targetSide: String,
    private val maxAttempts: Int
) : Runnable {
    
    override fun run() {
        // Incrementing first makes the count start at 1: with maxAttempts 3, runs 1 and 2 repost
        // and run 3 gives up.
        attemptCount.element++
        LogUtils.d("TemplateDetailActivity", "尝试切换格子，第 ${attemptCount.element} 次")
        
        // 检查当前选中的边和目标边
        val currentSide = activity.selectedSide
        // Any targetSide other than "left" reads rightFaceId, and the face ID is used only for
        // logging.
        val targetFaceId = if (targetSide == "left") activity.leftFaceId else activity.rightFaceId
        
        LogUtils.d("TemplateDetailActivity", "当前选中边: $currentSide")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "目标边人脸ID: $targetFaceId")
        
        // 总是执行切换到目标边
        LogUtils.d("TemplateDetailActivity", "执行切换到目标边: $targetSide")
        activity.selectSide(targetSide)
        
        // 检查切换是否成功
        if (activity.selectedSide == targetSide) {
            LogUtils.d("TemplateDetailActivity", "格子切换成功")
            activity.showSideSwitchHint(targetSide)
        } else {
            LogUtils.d("TemplateDetailActivity", "格子切换失败，当前边: ${activity.selectedSide}, 目标边: $targetSide")
            if (attemptCount.element < maxAttempts) {
                LogUtils.d("TemplateDetailActivity", "还有尝试次数，延迟后重试")
                // Reposting this same instance keeps the same counter, so attempts accumulate
                // across delays.
                activity.binding.root.postDelayed(this, 500)
            } else {
                LogUtils.w("TemplateDetailActivity", "已达到最大尝试次数，切换失败")
                activity.showManualSwitchHint(targetSide)
            }
        }
    }
}
