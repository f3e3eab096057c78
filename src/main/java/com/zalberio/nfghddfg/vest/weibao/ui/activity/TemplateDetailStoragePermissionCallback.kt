/*
 * Storage permission callback for TemplateDetailActivity that opens the same camera dialog as the
 * camera callback, but only when every requested permission was granted; a partial grant is only
 * logged.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * TemplateDetailActivity的存储权限申请回调类
 */
class TemplateDetailStoragePermissionCallback(
    private val activity: TemplateDetailActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        LogUtils.d("TemplateDetailActivity", "存储权限获取成功: $allGranted")
        if (allGranted) {
            activity.openCameraDialog()
        }
    }
}
