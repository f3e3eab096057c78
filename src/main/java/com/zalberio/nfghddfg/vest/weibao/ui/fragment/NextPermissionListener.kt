/*
 * Handles the explanation dialog shown before a single permission request. Continuing closes the
 * dialog and has the fragment request that one permission under code 100. Cancelling shows a toast
 * and clears the fragment's pending permission queue.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PermissionExplanationDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class NextPermissionListener(
    private val permissionType: String,
    private val permission: String,
    private val dialog: PermissionExplanationDialog,
    private val fragment: WatermarkCameraFragment
) : PermissionExplanationDialog.OnPermissionExplanationListener {
    override fun onContinue() {
        LogUtils.d("WatermarkCamera", "权限弹窗 $permissionType 用户同意，开始请求权限: $permission")
        dialog.closeDialog()
        fragment.requestPermissions(arrayOf(permission), 100)
    }

    override fun onCancel() {
        LogUtils.d("WatermarkCamera", "用户选择暂不使用")
        ToastUtil.show(fragment.requireContext(), "您已取消权限申请")
        // Types, index and map are reset together so that no partial queue remains after a cancel.
        fragment.pendingPermissionTypes = null
        fragment.pendingPermissionIndex = 0
        fragment.pendingPermissionMap = null
    }
}
