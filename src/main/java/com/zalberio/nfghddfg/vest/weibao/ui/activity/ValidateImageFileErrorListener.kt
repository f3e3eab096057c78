/*
 * Routes the photo and image-pick choices of a face error handler raised while checking an image
 * file to the profile activity's handlers.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler

/**
 * 验证图片文件时错误处理监听器
 */
class ValidateImageFileErrorListener(
    private val activity: QZMyProfileActivity
) : FaceErrorHandler.ErrorActionListener {
    override fun onTakePhoto() {
        activity.handleTakePhoto()
    }

    override fun onPickImage() {
        activity.handlePickImage()
    }
}
