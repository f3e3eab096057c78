/*
 * Storage permission result handler. On a grant it logs the allGranted flag, and it reopens the
 * activity's camera dialog only when every requested permission was granted.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * 存储权限回调类
 * 处理存储权限请求结果
 *
 * @param activity 模板详情Activity实例
 */
class TemplateDetailStoragePermissionCallback(
    private val activity: TemplateDetailActivity
) : OnPermissionCallback {

    /**
     * 权限授予回调，全部授予时重新打开拍照对话框
     */
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        LogUtils.d("TemplateDetailActivity", "存储权限获取成功: $allGranted")
        if (allGranted) {
            // 权限获取成功，打开图片选择对话框
            activity.openCameraDialog()
        }
    }
}
