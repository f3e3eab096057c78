package com.zalberio.nfghddfg.utils

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.zalberio.nfghddfg.BuildConfig

/**
 * Umeng start-up: preInit at application start (it collects nothing), init once the user agreed
 * to the privacy policy.
 */
object UmengManager {

    private const val TAG = "UmengManager"
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"

    @JvmStatic
    fun preInit(context: Context) {
        try {
            UMConfigure.preInit(context.applicationContext, APP_KEY, BuildConfig.CHANNEL_CODE)
        } catch (e: Throwable) {
            LogUtils.e(TAG, "preInit 失败: ${e.message}")
        }
    }

    @JvmStatic
    fun init(context: Context) {
        try {
            UMConfigure.init(context.applicationContext, APP_KEY, BuildConfig.CHANNEL_CODE, UMConfigure.DEVICE_TYPE_PHONE, "")
        } catch (e: Throwable) {
            LogUtils.e(TAG, "init 失败: ${e.message}")
        }
    }
}
