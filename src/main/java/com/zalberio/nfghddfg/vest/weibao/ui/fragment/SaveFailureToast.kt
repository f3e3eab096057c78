/*
 * Ends a failed save by dismissing the loading dialog, then shows the exception message in a
 * toast. A null message is printed as "null".
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 显示保存失败提示
 *
 * 在保存过程中发生异常时显示错误信息
 * 隐藏加载框并显示错误提示
 *
 * @param e 保存过程中的异常对象
 */
fun showSaveFailureToast(fragment: VestEightFragment, e: Exception) {
    LoadingDialogUtils.dismiss()
    ToastUtil.show(fragment.requireContext(), "保存失败：${e.message}")
}
