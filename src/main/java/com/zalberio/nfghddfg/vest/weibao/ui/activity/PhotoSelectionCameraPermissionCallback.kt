/*
 * Handles the camera permission result for the photo selection screen: a full grant starts photo
 * capture through the activity, while a partial grant or a denial logs an error and shows the same
 * toast.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.hjq.permissions.OnPermissionCallback

/**
 * 相机权限回调类
 */
class PhotoSelectionCameraPermissionCallback(
    private val activity: QZPhotoSelectionActivity
) : OnPermissionCallback {

    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        // A partial grant still blocks capture.
        if (allGranted) {
            LogUtils.d(activity.TAG, "相机权限获取成功")
            activity.handleTakePhoto()
        } else {
            LogUtils.e(activity.TAG, "相机权限获取失败")
            ToastUtil.show(activity, "需要相机权限才能拍照")
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        LogUtils.e(activity.TAG, "相机权限被拒绝")
        ToastUtil.show(activity, "需要相机权限才能拍照")
    }
}
