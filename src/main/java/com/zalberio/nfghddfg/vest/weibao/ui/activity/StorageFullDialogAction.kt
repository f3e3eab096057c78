package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 存储空间不足对话框操作实现
 */
val StorageFullDialogAction = {
    // 无需额外操作
}
