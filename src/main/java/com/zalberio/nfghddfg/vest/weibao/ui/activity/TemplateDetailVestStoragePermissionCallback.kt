/*
 * Storage permission result handler; on a full grant it opens the same camera dialog as the camera
 * permission path, and a partial grant is only logged.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * 存储权限回调处理类
 */
class TemplateDetailVestStoragePermissionCallback(
    private val activity: TemplateDetailVestActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        LogUtils.d("TemplateDetailVestActivity", "存储权限获取成功: $allGranted")
        if (allGranted) {
            activity.openCameraDialog()
        }
    }
}
