/*
 * Stateless close handler for the network error dialog; it only writes a debug log.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的网络错误关闭操作类
 * 处理网络错误对话框的关闭事件
 */
object NetworkErrorCloseAction : () -> Unit {
    override fun invoke() {
        LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
    }
}
