/*
 * Retries switching the activity's selected cell to a target side by reposting itself on the root
 * view until the switch holds or attempts run out. The counter lives in a shared Ref.IntRef, so
 * every rerun of this same Runnable bumps one count. Each run forces selectSide and then rereads
 * selectedSide to confirm. On success it shows a switch hint; once attempts are used up it shows a
 * manual-switch hint.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

import kotlin.jvm.internal.Ref

/**
 * 切换格子重试运行任务
 * 处理切换左右格子的重试逻辑
 *
 * @param attemptCount 当前尝试次数的引用
 * @param activity 模板详情Activity实例
 * @param targetSide 目标边（"left" 或 "right"）
 * @param maxAttempts 最大尝试次数
 */
class SwitchSideRunnable(
    private val attemptCount: Ref.IntRef,
    private val activity: TemplateDetailActivity,
    private val targetSide: String,
    private val maxAttempts: Int
) : Runnable {

    /**
     * 运行切换格子的重试逻辑
     */
    override fun run() {
        // 使用 IntRef 来处理递归调用中的变量更新问题
        attemptCount.element++
        LogUtils.d("TemplateDetailActivity", "尝试切换格子，第 ${attemptCount.element} 次")
        
        // 多重验证当前选中边
        val currentSide = activity.selectedSide
        val targetFaceId = if (targetSide == "left") activity.leftFaceId else activity.rightFaceId
        LogUtils.d("TemplateDetailActivity", "当前选中边: $currentSide")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "目标边人脸ID: $targetFaceId")
        
        // 强制执行切换到目标边
        LogUtils.d("TemplateDetailActivity", "执行切换到目标边: $targetSide")
        activity.selectSide(targetSide)
        
        // 验证切换结果
        if (activity.selectedSide == targetSide) {
            LogUtils.d("TemplateDetailActivity", "格子切换成功")
            activity.showSideSwitchHint(targetSide)
        } else {
            LogUtils.d("TemplateDetailActivity", "格子切换失败，当前边: ${activity.selectedSide}, 目标边: $targetSide")
            // The count is incremented before this check. Starting from 0 with maxAttempts 3, runs
            // see counts 1, 2 and 3, so at most two retries are posted.
            if (attemptCount.element < maxAttempts) {
                LogUtils.d("TemplateDetailActivity", "还有尝试次数，延迟后重试")
                // The same instance is reposted, so the next run keeps using this counter and
                // target.
                activity.binding.root.postDelayed(this, 500) // 延迟500ms后重试
            } else {
                LogUtils.w("TemplateDetailActivity", "已达到最大尝试次数，切换失败")
                activity.showManualSwitchHint(targetSide)
            }
        }
    }
}
