/*
 * Provides the fixed identity values for the mxj vest through VestSpec. Unlike a by-name lookup,
 * the two set entries are eager class literals, so those Activities must be on the compile
 * classpath and cannot turn out null at runtime.
 */
package com.zalberio.nfghddfg.vest.mxj

import android.app.Activity
import com.zalberio.nfghddfg.ui.activity.MFCVestTwelveActivity
import com.zalberio.nfghddfg.ui.activity.VestEightActivity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 美萌相机 (MaJia6) 的装配清单。
 *
 * audit / 四 / 十四 入口为 null，八、十二入口分别为 VestEightActivity 与 MFCVestTwelveActivity。
 */
class MXJVestSpec : VestSpec {
    override val vestId = "mxj"
    override val displayName = "美萌相机 (MaJia6)"

    override val auditMainActivity: Class<out Activity>? = null
    override val vestFourActivity: Class<out Activity>? = null
    override val vestFourteenActivity: Class<out Activity>? = null
    override val vestEightActivity: Class<out Activity>? = VestEightActivity::class.java
    override val vestTwelveActivity: Class<out Activity>? = MFCVestTwelveActivity::class.java

    override val appCode = "1005"
    override val apkCode = "1010"
    override val packageName = "com.miberen.mmps"
    override val company = "Example Tech Ltd."
    override val kefuEmail = "service@vendor.example"
    override val beian = "粤ICP备0000000000号-1"
    override val signerFile = "lqxj53902"
    /**
     * Twenty colon-separated hex bytes, the usual written form of a SHA-1 certificate fingerprint.
     */
    override val signerSha1 = "E9:16:E9:3F:BC:FE:7C:65:8F:7B:B7:C4:8F:8F:04:77:17:EF:3F:DF"
    override val launcherIconName = "mxj_logo"
    /**
     * toInt() keeps the low 32 bits of this Long literal, so the result is a negative Int because
     * the alpha byte is 0xFF.
     */
    override val themeColor = 0xFFFF6B9D.toInt()    // #FFFF6B9D
    // 华为广告 ID 为空
    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
