/*
 * A suspend callback for a failed save: it closes the loading dialog and shows the captured
 * exception's message. If that message is null, the template prints "null". The scope argument is
 * not used.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import kotlinx.coroutines.CoroutineScope

/**
 * 显示保存失败提示
 */
internal class SaveFailureToastAction(
    private val fragment: BMWVestEightFragment,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 关闭加载对话框
        LoadingDialogUtils.dismiss()
        ToastUtil.show(fragment.requireContext(), "保存失败：${e.message}")
    }
}
