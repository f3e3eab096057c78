/*
 * Camera permission callback for TemplateDetailActivity that logs the result and opens the
 * activity's camera dialog only when every requested permission was granted.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * TemplateDetailActivity的相机权限申请回调类
 */
class TemplateDetailCameraPermissionCallback(
    private val activity: TemplateDetailActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        LogUtils.d("TemplateDetailActivity", "相机权限获取成功: $allGranted")
        if (allGranted) {
            activity.openCameraDialog()
        }
    }
}
