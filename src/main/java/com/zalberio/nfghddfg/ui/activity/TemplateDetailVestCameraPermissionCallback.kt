/*
 * Once all requested camera permissions are granted, reopens the activity's camera dialog; a
 * partial grant only logs.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * 相机权限回调
 */
class TemplateDetailVestCameraPermissionCallback(
    private val activity: TemplateDetailVestActivity
) : OnPermissionCallback {
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        LogUtils.d("TemplateDetailVestActivity", "相机权限获取成功: $all")
        if (all) {
            // 权限全部获取后重新打开相机弹窗
            activity.openCameraDialog()
        }
    }
}
