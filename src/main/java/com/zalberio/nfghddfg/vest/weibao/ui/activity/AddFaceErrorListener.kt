/*
 * Sends both recovery choices of a face error handler, taking a new photo or picking an image, on
 * to the profile activity's matching handlers.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler

/**
 * 添加人脸出错时的错误处理监听器
 */
class AddFaceErrorListener(
    private val activity: QZMyProfileActivity
) : FaceErrorHandler.ErrorActionListener {
    override fun onTakePhoto() {
        activity.handleTakePhoto()
    }

    override fun onPickImage() {
        activity.handlePickImage()
    }
}
