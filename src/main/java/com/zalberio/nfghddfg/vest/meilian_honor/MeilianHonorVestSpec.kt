/*
 * Provides the fixed identity values for the meilian_honor vest through VestSpec. Its entry
 * Activities are found by fully qualified class name at runtime rather than referenced at compile
 * time. Each entry property is lazy, so the lookup runs once on first read and its result, null
 * included, is cached.
 */
package com.zalberio.nfghddfg.vest.meilian_honor

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * AI魅脸秀 的装配清单。
 *
 * 各入口 Activity 按类名懒加载，类不存在时为 null。
 */
class MeilianHonorVestSpec : VestSpec {

    override val vestId = "meilian_honor"
    override val displayName = "AI魅脸秀 (meilian_honor)"

    /**
     * The audit entry and the fourteen entry name the same class string, so both resolve to the
     * same Class, or both to null.
     */
    override val auditMainActivity: Class<out Activity>? by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.meilian_honor.ui.activity.QWAMagicInterfaceActivity") }
    override val vestFourActivity: Class<out Activity>? by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.meilian_honor.ui.activity.LCKVestFourActivity") }
    override val vestEightActivity: Class<out Activity>? by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.meilian_honor.ui.activity.LCKVestEightActivity") }
    override val vestTwelveActivity: Class<out Activity>? by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.meilian_honor.ui.activity.LCKVestTwelveActivity") }
    override val vestFourteenActivity: Class<out Activity>? by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.meilian_honor.ui.activity.QWAMagicInterfaceActivity") }

    override val appCode = "1041"
    override val apkCode = "1010"
    override val packageName = "com.aimlx.xjhz"
    override val company = "Example Tech Ltd."
    override val kefuEmail = "service@vendor.example"
    override val beian = "粤ICP备0000000000号"
    override val signerFile = "j4h8d2f6v0"
    override val signerSha1 = ""
    override val launcherIconName = "meilian_logo"
    /**
     * The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as a Long; toInt() keeps
     * the low 32 bits as an ARGB colour, which comes out negative because the alpha byte is 0xFF.
     */
    override val themeColor = 0xFFEC4899.toInt()    // #FFEC4899
    // 华为广告 ID 为空
    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""

    // 按类名反射加载 Activity，加载失败时返回 null
    @Suppress("UNCHECKED_CAST")
    private fun loadVestActivity(fqn: String): Class<out Activity>? = try {
        // Class.forName also runs the class's static initialisation; any Throwable from lookup or
        // initialisation becomes null rather than reaching the caller.
        Class.forName(fqn) as Class<out Activity>
    } catch (e: Throwable) {
        null
    }
}
