/*
 * Load-more callback whose invocation only writes a debug log; nothing is loaded or scrolled.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 自定义加载更多监听器
 */
private object CustomLoadMoreListener : () -> Unit {
    override fun invoke() {
        LogUtils.d("PhotoBFragment", "customLoadMoreListener被调用，但现在使用ViewPager2，跳过操作")
    }
}
