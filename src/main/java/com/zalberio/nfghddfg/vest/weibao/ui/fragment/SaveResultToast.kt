/*
 * Ends a save run by dismissing the loading dialog and showing one toast. It reports success when
 * at least one image was saved, and failure when the count is zero or negative.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 显示保存结果提示
 *
 * 根据保存的成功数量显示相应的提示信息
 * 隐藏加载框并显示相应提示
 *
 * @param successCount 成功保存的图片数量
 */
fun showSaveResultToast(fragment: VestEightFragment, successCount: Int) {
    LoadingDialogUtils.dismiss()
    if (successCount > 0) {
        ToastUtil.show(fragment.requireContext(), "保存成功")
    } else {
        ToastUtil.show(fragment.requireContext(), "保存失败")
    }
}
