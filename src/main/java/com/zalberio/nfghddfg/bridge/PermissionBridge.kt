/*
 * Turns a camera or photo-album permission request into one callback with two flags, granted and
 * refused for good, using XXPermissions. A permission that is already granted is answered at once,
 * without showing a request. Otherwise the library's grant or deny result is passed on as the two
 * flags.
 */
package com.zalberio.nfghddfg.bridge

import android.Manifest
import android.content.Context
import android.os.Build
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import org.json.JSONObject

/**
 * Bridge - 权限：H5 asks for the camera or the photo album; the callback gets whether it is
 * granted and whether the user refused for good.
 */
object PermissionBridge {

    fun requestCamera(context: Context, params: JSONObject, callback: (Boolean, Boolean) -> Unit) =
        request(context, Manifest.permission.CAMERA, callback)

    /**
     * From API 33 on, gallery images are read under READ_MEDIA_IMAGES, so that is asked for; older
     * releases ask for READ_EXTERNAL_STORAGE instead.
     */
    fun requestAlbum(context: Context, params: JSONObject, callback: (Boolean, Boolean) -> Unit) =
        request(context, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE, callback)

    private fun request(context: Context, permission: String, callback: (Boolean, Boolean) -> Unit) {
        if (XXPermissions.isGranted(context, permission)) {
            callback(true, false)
            return
        }
        XXPermissions.with(context)
            .permission(permission)
            .request(object : OnPermissionCallback {
                // Only one permission is requested, so allGranted reports that one; the second
                // flag is false because nothing was refused.
                override fun onGranted(permissions: List<String>, allGranted: Boolean) = callback(allGranted, false)

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) = callback(false, doNotAskAgain)
            })
    }
}
