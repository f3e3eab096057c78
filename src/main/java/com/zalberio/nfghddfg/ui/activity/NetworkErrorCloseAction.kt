/*
 * Stateless no-argument callback for a network-failure close action; invoking it only writes a
 * debug log line.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 网络请求失败关闭操作回调
 */
internal object NetworkErrorCloseAction : () -> Unit {
    /**
     * 网络请求失败时的关闭回调方法
     */
    override fun invoke() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
