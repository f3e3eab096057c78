/*
 * Camera permission result handler for the vest template activity. When every requested permission
 * is granted, it opens the activity's camera dialog; a partial grant is only logged.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * 相机权限回调处理类
 */
class TemplateDetailVestCameraPermissionCallback(
    private val activity: TemplateDetailVestActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        LogUtils.d("TemplateDetailVestActivity", "相机权限获取成功: $allGranted")
        if (allGranted) {
            activity.openCameraDialog()
        }
    }
}
