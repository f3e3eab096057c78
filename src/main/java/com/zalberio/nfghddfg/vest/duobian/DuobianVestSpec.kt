/*
 * Supplies one app package's fixed metadata to VestConfig. String identifiers, branding, signing
 * and theme values are constants, while the Activity slots are resolved lazily from class names.
 * Slots four and fourteen reuse the class held by auditMainActivity, so whenever that class loads,
 * resolveAuditActivity returns it for every tab key.
 */
package com.zalberio.nfghddfg.vest.duobian

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * Vest: 多变P图/美美AI特效相机 (duobian)
 */
class DuobianVestSpec : VestSpec {
    override val vestId: String = "duobian"
    override val displayName: String = "多变P图/美美AI特效相机 (duobian)"

    /**
     * 按类名反射加载 Activity 类；类不存在或加载失败时返回 null。
     * 各 Activity 字段均为 by lazy，首次访问时才反射。
     */
    private fun loadVestActivity(fqn: String): Class<out Activity>? =
        runCatching { Class.forName(fqn) as? Class<out Activity> }.getOrNull()

    /**
     * Each lazy block runs its reflective lookup at most once. A null result from a missing class
     * is cached too, so later reads never retry the load.
     */
    override val auditMainActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.duobian.ui.activity.HEDModelChangeActivity")
    }

    /**
     * Delegating to auditMainActivity shares its single cached lookup instead of loading the class
     * a second time.
     */
    override val vestFourActivity: Class<out Activity>? by lazy { auditMainActivity }

    override val vestEightActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.duobian.ui.activity.HEDVestEightActivity")
    }

    override val vestTwelveActivity: Class<out Activity>? by lazy {
        loadVestActivity("com.zalberio.nfghddfg.vest.duobian.ui.activity.HEDVestTwelveActivity")
    }

    override val vestFourteenActivity: Class<out Activity>? by lazy { auditMainActivity }

    override val appCode: String = "1029"
    override val apkCode: String = "1010"
    override val packageName: String = "com.dbpt.hlhz"
    override val company: String = "示例企业"
    override val kefuEmail: String = "support@vendor.example"
    override val beian: String = "粤ICP备0000000000号"
    override val signerFile: String = "wyqp75963"
    override val signerSha1: String = ""
    override val launcherIconName: String = "meimei_logo"
    override val themeColor: Int = 0xFF8B5CF6.toInt()  // #8B5CF6

    /**
     * 华为广告参数：4 个字段均留空，
     * [com.zalberio.nfghddfg.vest._base.VestConfig.isHuaweiAdAvailable] 因此返回 false。
     */
    override val huaweiAdAppId: String = ""
    override val huaweiSplashAdId: String = ""
    override val huaweiBannerAdId: String = ""
    override val huaweiRewardAdId: String = ""
}
