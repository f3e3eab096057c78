/*
 * Supplies the jipindan values of VestSpec. All four main Activity entries point at one reflected
 * class, and each entry resolves it through its own lazy delegate on first read, so nothing is
 * looked up when the object is built. The fourteenth entry stays null because nothing here assigns
 * it.
 */
package com.zalberio.nfghddfg.vest.jipindan

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 极简单P图秀秀（jipindan 包）Vest 配置。
 *
 * 图标 launcherIconName 使用 jipindan_logo。
 * beian 不带尾号。
 */
class JipindanVestSpec : VestSpec {
    override val vestId = "jipindan"
    override val displayName = "极简单P图秀秀 (jipindan)"
    /**
     * Each lazy calls loadVestActivity separately, so the lookup can run up to four times. A null
     * result from a failed lookup is cached as well and is never retried.
     */
    override val auditMainActivity: Class<out Activity>? by lazy { loadVestActivity() }
    override val vestFourActivity: Class<out Activity>? by lazy { loadVestActivity() }
    override val vestEightActivity: Class<out Activity>? by lazy { loadVestActivity() }
    override val vestTwelveActivity: Class<out Activity>? by lazy { loadVestActivity() }
    override var vestFourteenActivity: Class<out Activity>? = null
        private set

    /**
     * forName runs the class's static initializer. Catching Throwable maps either a missing class
     * or a failing initializer to null instead of crashing the first reader.
     */
    private fun loadVestActivity(): Class<out Activity>? = try {
        Class.forName("com.zalberio.nfghddfg.vest.jipindan.ui.activity.WWAVestEightActivity") as Class<out Activity>
    } catch (_: Throwable) {
        null
    }

    override val appCode = "1022"
    override val apkCode = "1010"
    override val packageName = "com.aiqiyu.xjps"
    override val company = "Example Studio One"
    override val kefuEmail = "kefu01@mail.example"
    override val beian = "粤ICP备2024343961号"
    override val signerFile = "hjzr42098"
    override val signerSha1 = ""
    override val launcherIconName = "jipindan_logo"
    override val themeColor = 0xFF3B82F6.toInt()

    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
