/*
 * Supplies the xiuxiu build's fixed values through VestSpec: identifiers, package name, filing
 * number, signing references, icon name, theme color and ad IDs. All five Activity slots are null,
 * so no screens of its own are declared. Every value is a constant.
 */
package com.zalberio.nfghddfg.vest.xiuxiu

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 秀秀AI魔效相机 专属配置
 */
class XiuxiuVestSpec : VestSpec {
    override val vestId = "xiuxiu"
    override val displayName = "秀秀AI魔效相机 (xiuxiu)"

    override val auditMainActivity: Class<out Activity>? = null
    override val vestFourActivity: Class<out Activity>? = null
    override val vestEightActivity: Class<out Activity>? = null
    override val vestTwelveActivity: Class<out Activity>? = null
    override val vestFourteenActivity: Class<out Activity>? = null

    override val appCode = "1003"
    override val apkCode = "1010"
    override val packageName = "com.kjkj.xjps"
    override val company = "蓝湾示例软件工作室"
    override val kefuEmail = "kefu@lanwan.example"
    override val beian = "粤ICP备2024343961号-1"
    override val signerFile = "pztk41765"
    /**
     * Twenty colon-separated hex byte pairs in SHA-1 fingerprint form. Of the three specs, only
     * this one fills in signerSha1.
     */
    override val signerSha1 = "69:BA:97:BE:C4:BF:CF:EB:46:B6:C1:0E:A6:0E:4A:4B:FA:4B:5A:42"

    override val launcherIconName = "xiuxiu_logo"

    override val themeColor = 0xFFE91E63.toInt()

    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
