/*
 * Supplies the fixed values for the weibao_new build through the VestSpec interface: identifiers,
 * package name, filing number, signing references, icon name, theme color and ad IDs. All five
 * Activity slots are null, so this spec declares no screens of its own. Every value is a plain
 * constant, so no order of access matters.
 */
package com.zalberio.nfghddfg.vest.weibao_new

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 微曝光相机 新壳 专属配置
 * 包名 com.mrdzbai.ztfd
 */
class WeibaoNewVestSpec : VestSpec {
    override val vestId = "weibao_new"
    override val displayName = "微曝光相机 (weibao_new)"

    override val auditMainActivity: Class<out Activity>? = null
    override val vestFourActivity: Class<out Activity>? = null
    override val vestEightActivity: Class<out Activity>? = null
    override val vestTwelveActivity: Class<out Activity>? = null
    override val vestFourteenActivity: Class<out Activity>? = null

    override val appCode = "1038"
    override val apkCode = "1010"
    override val packageName = "com.mrdzbai.ztfd"
    override val company = "蓝湾示例软件工作室"
    override val kefuEmail = "kefu@lanwan.example"
    override val beian = "粤ICP备2024343961号"
    override val signerFile = "r9m2k5x8p1"
    override val signerSha1 = ""

    override val launcherIconName = "weibao_logo"

    /**
     * The leading 0xFF is the opaque alpha byte of an ARGB color, which puts the literal above
     * Int.MAX_VALUE, so toInt() is needed to keep the same 32 bits in an Int.
     */
    override val themeColor = 0xFF06B6D4.toInt()

    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
