/*
 * A suspend callback that ends a save. It closes the loading dialog, then picks the toast from
 * successCount alone, without looking at how many saves were tried.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import kotlinx.coroutines.CoroutineScope

/**
 * 根据保存成功的数量提示保存结果
 */
internal class SaveResultCompletionAction(
    private val successCount: Int,
    private val fragment: BMWVestEightFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 关闭加载对话框
        LoadingDialogUtils.dismiss()
        // Any positive count reports success, so 1 success out of 5 shows "保存成功". Zero or a
        // negative count shows failure.
        if (successCount > 0) {
            ToastUtil.show(fragment.requireContext(), "保存成功")
        } else {
            ToastUtil.show(fragment.requireContext(), "保存失败")
        }
    }
}
