/*
 * Handles a camera permission request for MFCPhotoSelectionActivity: a full grant calls
 * handleTakePhoto, while a partial grant or a denial logs an error and shows the same
 * camera-permission toast.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.hjq.permissions.OnPermissionCallback

class PhotoSelectionCameraPermissionCallback(
    private val activity: MFCPhotoSelectionActivity
) : OnPermissionCallback {
    
    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        if (allGranted) {
            LogUtils.d(activity.TAG, "相机权限获取成功")
            activity.handleTakePhoto()
        } else {
            LogUtils.e(activity.TAG, "相机权限获取失败")
            ToastUtil.show(activity, "需要相机权限才能拍照")
        }
    }
    
    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        LogUtils.e(activity.TAG, "相机权限被拒绝")
        ToastUtil.show(activity, "需要相机权限才能拍照")
    }
}
