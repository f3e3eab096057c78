/*
 * Supplies the meilian values of VestSpec. Five Activity entries each name a distinct class, and
 * each class is resolved by reflection only when its property is first read. All of them go
 * through the same loader, which reports any failure as null. The remaining properties are fixed
 * constants for identity, build codes, signing, icon, theme color and ad IDs.
 */
package com.zalberio.nfghddfg.vest.meilian

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 魅脸秀 Vest 配置 (packageName=com.myxz.xjps)。
 *
 * Activity 入口：
 * - auditMainActivity   -> QWAMagicInterfaceActivity（审核主界面）
 * - vestFourActivity    -> LCKVestFourActivity
 * - vestEightActivity   -> LCKVestEightActivity
 * - vestTwelveActivity  -> LCKVestTwelveActivity
 * - vestFourteenActivity-> LCKModelChangeActivity
 */
class MeilianVestSpec : VestSpec {
    override val vestId = "meilian"
    override val displayName = "AI魅脸秀/魅脸 (meilian)"

    // ---- 可选 Activity 入口：懒解析，找不到为 null ----
    override val auditMainActivity: Class<out Activity>? by lazy {
        // The lookup runs on the first read, and its outcome, null included, is kept for later
        // reads. Lazy's default synchronized mode makes concurrent first reads resolve only once.
        loadVestActivity("com.zalberio.nfghddfg.vest.meilian.ui.activity.QWAMagicInterfaceActivity")
    }
    override val vestFourActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.meilian.ui.activity.LCKVestFourActivity")
    }
    override val vestEightActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.meilian.ui.activity.LCKVestEightActivity")
    }
    override val vestTwelveActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.meilian.ui.activity.LCKVestTwelveActivity")
    }
    /**
     * A lazy val resolving its own class, so unlike a null-initialized var with a private setter,
     * this entry can be non-null.
     */
    override val vestFourteenActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.meilian.ui.activity.LCKModelChangeActivity")
    }

    /**
     * Takes a fully qualified class name. Class.forName loads and initializes that class, and any
     * Throwable, such as a missing class or an error in a static initializer, is turned into null.
     */
    private fun loadVestActivity(fqn: String): Class<out Activity>? = try {
        Class.forName(fqn) as Class<out Activity>
    } catch (_: Throwable) {
        null
    }

    override val appCode = "1012"
    override val apkCode = "1010"
    override val packageName = "com.myxz.xjps"
    override val company = "Example Studio Two"
    override val kefuEmail = "kefu02@mail.example"
    override val beian = "粤ICP备2024344804号"
    override val signerFile = "rydh93287"
    override val signerSha1 = "BE:50:7E:5E:D4:CF:34:BE:56:EF:96:A5:5A:72:5D:EA:70:20:D4:1B"
    override val launcherIconName = "meilian_logo"
    /**
     * toInt narrows the Long literal to its low 32 bits, keeping the ARGB pattern as a negative
     * Int.
     */
    override val themeColor = 0xFFEC4899.toInt()

    override val huaweiAdAppId = "YOUR_HUAWEI_AD_APP_ID"
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = "testw6vs28auh3"
    override val huaweiRewardAdId = "testx9dtjwj8hp"
}
