/*
 * Routes the retake and gallery choices of a face error dialog back to QQMineFragment's
 * handleTakePhoto and handlePickImage.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler

/**
 * 添加人脸出错时错误对话框的操作处理
 * 
 * 拍照或从相册选择图片，关闭使用接口默认实现
 */
internal class AddFaceErrorActionListener(private val fragment: QQMineFragment) : FaceErrorHandler.ErrorActionListener {
    override fun onTakePhoto() {
        fragment.handleTakePhoto()
    }

    override fun onPickImage() {
        fragment.handlePickImage()
    }
}
