/*
 * Supplies the faceplay values of VestSpec as fixed properties: identity, build codes, package,
 * signing details, icon, theme color and ad IDs. Four Activity entries all resolve the same class
 * by reflection while the object is being constructed. A failed lookup yields null instead of
 * aborting construction. The fourteenth entry stays null.
 */
package com.zalberio.nfghddfg.vest.faceplay

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * Faceplay Vest 配置。
 *
 * 所有 Activity 入口都指向 faceplay 的 MainActivity，找不到时为 null。
 *
 * 主题色取 0xFF2196F3（"#2196F3"）。
 */
class FaceplayVestSpec : VestSpec {
    override val vestId = "faceplay"
    override val displayName = "Faceplay"
    /**
     * Class.forName also initializes the class, so its static setup runs here during construction;
     * catching Throwable turns a missing class or a failing initializer into null.
     */
    override val auditMainActivity: Class<out Activity>? = try {
        Class.forName("com.zalberio.nfghddfg.vest.faceplay.base.MainActivity") as Class<out Activity>
    } catch (_: Throwable) {
        null
    }
    override val vestFourActivity: Class<out Activity>? = try {
        Class.forName("com.zalberio.nfghddfg.vest.faceplay.base.MainActivity") as Class<out Activity>
    } catch (_: Throwable) {
        null
    }
    override val vestEightActivity: Class<out Activity>? = try {
        Class.forName("com.zalberio.nfghddfg.vest.faceplay.base.MainActivity") as Class<out Activity>
    } catch (_: Throwable) {
        null
    }
    override val vestTwelveActivity: Class<out Activity>? = try {
        Class.forName("com.zalberio.nfghddfg.vest.faceplay.base.MainActivity") as Class<out Activity>
    } catch (_: Throwable) {
        null
    }
    /**
     * Only this class can assign it through the private setter, and its body never does, so it
     * always reads null.
     */
    override var vestFourteenActivity: Class<out Activity>? = null
        private set

    override val appCode = "1015"
    override val apkCode = "1010"
    override val packageName = "com.facepl.xjhz"
    override val company = "Example Studio One"
    override val kefuEmail = "kefu01@mail.example"
    override val beian = "粤ICP备2024343961号-1"
    override val signerFile = "bmvs65831"
    override val signerSha1 = "97:A0:64:C9:E4:63:ED:44:AD:D4:FD:AE:4D:D1:90:A1:31:AC:41:99"
    override val launcherIconName = "faceplay_logo"
    /**
     * The hex literal exceeds Int range and so is a Long; toInt keeps the low 32 bits, giving the
     * same ARGB bit pattern as a negative Int.
     */
    override val themeColor = 0xFF2196F3.toInt()

    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
