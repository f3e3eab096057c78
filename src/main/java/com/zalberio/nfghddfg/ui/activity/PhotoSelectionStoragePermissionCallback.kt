/*
 * Handles a storage permission request for MFCPhotoSelectionActivity: only a full grant opens the
 * album through handleChooseFromAlbum, while a partial grant or a denial is just logged, with no
 * message to the user.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

class PhotoSelectionStoragePermissionCallback(
    private val activity: MFCPhotoSelectionActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        if (allGranted) {
            LogUtils.d(activity.TAG, "存储权限获取成功")
            activity.handleChooseFromAlbum()
        } else {
            LogUtils.e(activity.TAG, "存储权限获取失败")
        }
    }
    
    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        LogUtils.e(activity.TAG, "存储权限被拒绝")
    }
}
