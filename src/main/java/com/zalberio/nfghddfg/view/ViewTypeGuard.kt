package com.zalberio.nfghddfg.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.vest._base.VestConfig

/**
 * Audit mode (payPop viewType 0) shows the vest's audit screens instead of the app's own.
 */
object ViewTypeGuard {

    private const val TAG = "ViewTypeGuard"

    /**
     * In audit mode opens the current vest's audit screen for tabKey and returns true; otherwise,
     * or when the vest has no such screen, returns false and the caller goes on.
     */
    @JvmStatic
    fun checkOrJumpToVest(context: Context, source: String, tabKey: String?): Boolean {
        // no payPop data yet counts as normal mode (viewType 1)
        val viewType = PayPopManager.getInstance().payPopData?.viewType ?: 1
        if (viewType != 0) return false
        val target = try {
            VestConfig.current.resolveAuditActivity(tabKey ?: "home")
        } catch (e: Throwable) {
            null
        }
        if (target == null || target.isInstance(context)) return false
        Const.isFree = true
        LogUtils.d(TAG, "$source: viewType=0 -> ${target.simpleName}")
        val intent = Intent(context, target)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
