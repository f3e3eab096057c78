/*
 * Supplies the fixed VestSpec values for the weibao variant: identifiers, display strings, app and
 * package codes, branding and ad slot IDs. Activity classes are resolved by name through
 * reflection, lazily on first access, so they need no compile-time reference, and a class that
 * cannot be loaded yields null instead of a crash.
 */
package com.zalberio.nfghddfg.vest.weibao

import android.app.Activity

import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * weibao 马甲配置。
 */
class WeibaoVestSpec : VestSpec {

    override val vestId: String = "weibao"
    override val displayName: String = "微曝光相机 (weibao)"

    /**
     * Resolves the same class name as vestEightActivity, so the audit main page and VestEight open
     * the same screen.
     */
    override val auditMainActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestEightActivity")
    }

    /** VestFour 与审核主页相同 */
    override val vestFourActivity: Class<out Activity>? by lazy { auditMainActivity }

    /**
     * Each lazy property does its own Class.forName lookup, but only once, on first read.
     */
    override val vestEightActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestEightActivity")
    }

    override val vestTwelveActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestTwelveActivity")
    }

    /** 没有 VestFourteen 页面 */
    override val vestFourteenActivity: Class<out Activity>? = null

    override val appCode: String = "1039"
    override val apkCode: String = "1010"
    override val packageName: String = "com.tortefen.xjhz"
    override val company: String = "示例企业"
    override val kefuEmail: String = "support@mail.example"
    override val beian: String = "ICP备00000000号"
    override val signerFile: String = "3q9t5z7p1x"
    override val signerSha1: String = ""
    override val launcherIconName: String = "weibao_logo"
    override val themeColor: Int = -15419226

    override val huaweiAdAppId: String = ""
    override val huaweiSplashAdId: String = ""
    override val huaweiBannerAdId: String = ""
    override val huaweiRewardAdId: String = ""

    /**
     * Catching Throwable also turns linkage errors such as NoClassDefFoundError into null, so
     * callers see null for any class that cannot be loaded and must check for it.
     */
    private fun loadVestActivity(fqn: String): Class<out Activity>? {
        return try {
            Class.forName(fqn) as Class<out Activity>
        } catch (_: Throwable) {
            null
        }
    }
}
