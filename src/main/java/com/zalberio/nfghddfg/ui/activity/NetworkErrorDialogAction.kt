package com.zalberio.nfghddfg.ui.activity

// 网络错误对话框的 action
internal val networkErrorDialogAction: () -> Unit = {
    // 空的 action
}
