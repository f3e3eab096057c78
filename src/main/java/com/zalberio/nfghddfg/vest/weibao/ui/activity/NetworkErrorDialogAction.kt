package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 网络错误对话框操作实现
 */
val NetworkErrorDialogAction = {
    // 无需额外操作
}
