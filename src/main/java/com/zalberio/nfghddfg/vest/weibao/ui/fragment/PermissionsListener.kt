/*
 * Handles the explanation dialog for a batch of permissions. Continuing closes the dialog and
 * requests the whole array at once under code 100. Cancelling shows a toast and clears the
 * fragment's pending permission state.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PermissionExplanationDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class PermissionsListener(
    private val permissions: Array<String>,
    private val dialog: PermissionExplanationDialog,
    private val fragment: WatermarkCameraFragment
) : PermissionExplanationDialog.OnPermissionExplanationListener {
    override fun onContinue() {
        LogUtils.d("WatermarkCamera", "开始请求权限: ${permissions.joinToString()}")
        dialog.closeDialog()
        fragment.requestPermissions(permissions, 100)
    }

    override fun onCancel() {
        LogUtils.d("WatermarkCamera", "用户选择暂不使用")
        ToastUtil.show(fragment.requireContext(), "您已取消权限申请")
        // The state is cleared exactly as in NextPermissionListener, so either cancel path leaves
        // an empty queue at index 0.
        fragment.pendingPermissionTypes = null
        fragment.pendingPermissionIndex = 0
        fragment.pendingPermissionMap = null
    }
}
