/*
 * Maps face error dialog actions for image upload onto the profile activity. Take-photo and
 * pick-image call its handlers, and close defers to the interface default.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.FaceErrorHandler

/**
 * 图片上传错误操作监听器
 */
class ImageUploadErrorListener(
    private val activity: MFCMyProfileActivity
) : FaceErrorHandler.ErrorActionListener {
    override fun onClose() {
        super.onClose()
        // 接口默认实现
    }
    
    override fun onTakePhoto() {
        activity.handleTakePhoto()
    }
    
    override fun onPickImage() {
        activity.handlePickImage()
    }
}
