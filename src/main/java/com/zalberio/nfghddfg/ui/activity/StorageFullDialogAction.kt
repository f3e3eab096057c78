package com.zalberio.nfghddfg.ui.activity

// 存储空间不足对话框的 action
internal val storageFullDialogAction: () -> Unit = {
    // 空的 action
}
