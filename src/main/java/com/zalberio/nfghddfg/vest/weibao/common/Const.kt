package com.zalberio.nfghddfg.vest.weibao.common

import android.content.Context
import com.zalberio.nfghddfg.common.Const as AppConst

/** The skin's global settings: free (audit) mode and the company's details, those of the app's Const. */
object Const {
    /** Free mode: the splash sets it from payPop's viewType (0 = free). */
    var isFree: Boolean
        get() = AppConst.isFree
        set(value) { AppConst.isFree = value }

    val companyName: String get() = AppConst.companyName
    val icpLicense: String get() = AppConst.icpLicense

    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    enum class AppType { AI_PHOTO }
}
