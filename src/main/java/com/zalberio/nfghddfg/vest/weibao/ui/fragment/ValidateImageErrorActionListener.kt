/*
 * Error dialog listener that acts like the add-face one: the take-photo and pick-image choices
 * call the fragment's matching handlers.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler

/**
 * 处理来自错误对话框的操作
 * 
 * 实现ErrorActionListener接口以响应错误对话框中的用户操作
 * 允许用户重新拍照或选择图片
 */
internal class ValidateImageErrorActionListener(private val fragment: QQMineFragment) : FaceErrorHandler.ErrorActionListener {
    override fun onTakePhoto() {
        fragment.handleTakePhoto()
    }

    override fun onPickImage() {
        fragment.handlePickImage()
    }
}
