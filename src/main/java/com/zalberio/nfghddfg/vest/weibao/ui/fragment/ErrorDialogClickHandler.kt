/*
 * Routes ErrorDialog's three buttons to VestEightFragment. The close button only writes a debug
 * log, the main button calls handleAddImage and the secondary button calls handleTakePhoto, so the
 * dialog itself holds no fragment logic.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * VestEightFragment 错误弹窗点击监听器
 *
 * 处理错误弹窗的各种按钮点击事件
 *
 * @param fragment VestEightFragment实例，用于调用相应方法
 */
class ErrorDialogClickHandler(private val fragment: VestEightFragment) : ErrorDialog.OnErrorDialogClickListener {

    /**
     * 关闭按钮点击回调
     *
     * 用户点击关闭按钮时记录日志
     */
    override fun onCloseClick() {
        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
    }

    /**
     * 主要按钮点击回调
     *
     * 调用添加图片方法
     */
    override fun onMainActionClick() {
        fragment.handleAddImage()
    }

    /**
     * 次要按钮点击回调
     *
     * 调用拍照方法
     */
    override fun onSecondaryActionClick() {
        fragment.handleTakePhoto()
    }
}
