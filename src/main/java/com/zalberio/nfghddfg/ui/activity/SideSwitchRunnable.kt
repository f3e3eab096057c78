/*
 * Retries selecting a target side on the activity until the selection holds or the attempt limit
 * is reached. The counter lives in a shared IntRef, so each repost of this same runnable continues
 * the count. Success shows a switch hint, and final failure shows a manual-switch hint.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

import kotlin.jvm.internal.Ref

/**
 * 格子切换重试任务
 */
class SideSwitchRunnable(
    private val attemptCount: Ref.IntRef,
    private val activity: TemplateDetailVestActivity,
    private val targetSide: String,
    private val maxAttempts: Int
) : Runnable {
    override fun run() {
        // The counter is bumped before the check, so with maxAttempts 3 the run that makes it 3 is
        // the last one and is never reposted.
        attemptCount.element++
        LogUtils.d("TemplateDetailVestActivity", "尝试切换格子，第 ${attemptCount.element} 次")

        val currentSide = activity.selectedSide
        // Only "left" maps to the left face ID; any other string reads the right one, which is
        // used here just for logging.
        val targetFaceId = if (targetSide == "left") activity.leftFaceId else activity.rightFaceId

        LogUtils.d("TemplateDetailVestActivity", "当前选中边: $currentSide")
        LogUtils.d("TemplateDetailVestActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailVestActivity", "目标边人脸ID: $targetFaceId")

        // 执行切换
        LogUtils.d("TemplateDetailVestActivity", "执行切换到目标边: $targetSide")
        activity.selectSide(targetSide)

        // 验证切换结果
        if (activity.selectedSide == targetSide) {
            LogUtils.d("TemplateDetailVestActivity", "格子切换成功")
            // 切换成功后显示提示文字
            activity.showSideSwitchHint(targetSide)
        } else {
            LogUtils.d("TemplateDetailVestActivity", "格子切换失败，当前边: ${activity.selectedSide}, 目标边: $targetSide")

            // 如果还有尝试次数，继续重试
            if (attemptCount.element < maxAttempts) {
                LogUtils.d("TemplateDetailVestActivity", "还有尝试次数，延迟后重试")
                // Reposts this same instance after 500 ms, reusing the shared counter.
                activity.binding.root.postDelayed(this, 500)
            } else {
                LogUtils.w("TemplateDetailVestActivity", "已达到最大尝试次数，切换失败")
                // 最终失败后显示手动切换提示
                activity.showManualSwitchHint(targetSide)
            }
        }
    }
}
