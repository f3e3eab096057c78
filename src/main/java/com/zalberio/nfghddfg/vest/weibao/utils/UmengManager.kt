package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.zalberio.nfghddfg.BuildConfig

/** Umeng analytics: pre-init at start, full init after the privacy agreement. */
object UmengManager {
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"

    fun preInit(context: Context) {
        UMConfigure.preInit(context, APP_KEY, BuildConfig.CHANNEL_CODE)
    }

    fun init(context: Context) {
        UMConfigure.init(context, APP_KEY, BuildConfig.CHANNEL_CODE, UMConfigure.DEVICE_TYPE_PHONE, "")
    }
}
