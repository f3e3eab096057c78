package com.zalberio.nfghddfg.ui.activity

// 无人脸对话框的 action
internal val noFaceDetectedDialogAction: () -> Unit = {
    // 空的 action
}
