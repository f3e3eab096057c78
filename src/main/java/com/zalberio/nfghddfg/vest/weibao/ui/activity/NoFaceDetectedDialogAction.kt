package com.zalberio.nfghddfg.vest.weibao.ui.activity

/**
 * 无法检测到人脸对话框操作实现
 */
val NoFaceDetectedDialogAction = {
    // 无需额外操作
}
