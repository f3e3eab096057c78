/*
 * Handles the storage permission result for the photo selection screen: only a full grant opens
 * album selection, and a partial grant or a denial is just logged, with no message to the user.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback

/**
 * 存储权限回调类
 */
class PhotoSelectionStoragePermissionCallback(
    private val activity: QZPhotoSelectionActivity
) : OnPermissionCallback {

    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        if (allGranted) {
            LogUtils.d(activity.TAG, "存储权限获取成功")
            activity.handleChooseFromAlbum()
        } else {
            LogUtils.e(activity.TAG, "存储权限获取失败")
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        LogUtils.e(activity.TAG, "存储权限被拒绝")
    }
}
