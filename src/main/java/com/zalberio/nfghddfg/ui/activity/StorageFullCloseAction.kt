/*
 * Stateless no-argument callback for a storage-full close action; invoking it only writes a debug
 * log line.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 存储空间不足关闭操作回调
 */
internal object StorageFullCloseAction : () -> Unit {
    /**
     * 存储空间不足时的关闭回调方法
     */
    override fun invoke() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
