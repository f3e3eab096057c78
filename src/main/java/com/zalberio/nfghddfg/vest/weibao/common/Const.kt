package com.zalberio.nfghddfg.vest.weibao.common

import android.content.Context
import com.zalberio.nfghddfg.common.Const as AppConst
import com.zalberio.nfghddfg.vest.weibao.WeibaoVestSpec

/** The skin's global settings: free (audit) mode and the company's details, those of the app's Const. */
object Const {
    /** Free mode: the splash sets it from payPop's viewType (0 = free). */
    var isFree: Boolean
        get() = AppConst.isFree
        set(value) { AppConst.isFree = value }

    /** The app's vest texts; where no app set up VestConfig (the skin on its own, MagicicApplicationWeibao), the skin's spec. */
    val companyName: String get() = try { AppConst.companyName } catch (e: IllegalStateException) { WeibaoVestSpec().company }
    val icpLicense: String get() = try { AppConst.icpLicense } catch (e: IllegalStateException) { WeibaoVestSpec().beian }

    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    enum class AppType { AI_PHOTO }
}
