/*
 * Stateless close handler for the storage-full dialog; it only writes a debug log.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的存储空间不足关闭操作类
 * 处理存储空间不足对话框的关闭事件
 */
object StorageFullCloseAction : () -> Unit {
    override fun invoke() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
