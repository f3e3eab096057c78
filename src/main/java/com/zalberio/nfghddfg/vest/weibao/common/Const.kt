package com.zalberio.nfghddfg.vest.weibao.common

import android.content.Context

/** The skin's global settings: free (audit) mode and the company's details. */
object Const {
    /** Free mode: the splash sets it from payPop's viewType (0 = free). */
    @JvmField
    var isFree = false

    const val companyName = "示例企业"
    const val icpLicense = "ICP备00000000号"

    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    enum class AppType { AI_PHOTO }
}
