/*
 * Serves as a load-more callback that only logs a debug line and performs no loading.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.LogUtils

internal object CustomLoadMoreListener : () -> Unit {
    override fun invoke() {
        LogUtils.d("PhotoBFragment", "customLoadMoreListener被调用，但现在使用ViewPager2，跳过操作")
    }
}
