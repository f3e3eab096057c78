/*
 * Supplies the xiulian build's values through VestSpec. Unlike specs whose Activity slots are
 * null, it resolves its five Activity entries by class name on first access. Each lazy property
 * calls loadVestActivity once and then caches the result, which is either the Class or null. The
 * other values are fixed constants.
 */
package com.zalberio.nfghddfg.vest.xiulian

import android.app.Activity
import com.zalberio.nfghddfg.vest._base.VestSpec

/**
 * 秀脸潮颜相机 专属配置
 * 包名 com.jjdpt.hzxj（app_code 1023）
 */
class XiulianVestSpec : VestSpec {
    override val vestId = "xiulian"
    override val displayName = "秀脸潮颜相机 (xiulian)"

    // 各 Activity 统一走 Class.forName 按类名加载，找不到时为 null。
    // MainVest14Activity 同时作为审核态入口与 vestFourteen 入口。
    override val auditMainActivity by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.xiulian.base.MainVest14Activity") }
    override val vestFourActivity by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.xiulian.ui.activity.JDLVestFourActivity") }
    override val vestEightActivity by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.xiulian.ui.activity.JDLVestEightActivity") }
    override val vestTwelveActivity by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.xiulian.ui.activity.JDLVestTwelveActivity") }
    override val vestFourteenActivity by lazy { loadVestActivity("com.zalberio.nfghddfg.vest.xiulian.base.MainVest14Activity") }

    /**
     * Any Throwable raised while looking up or initializing the named class, such as
     * ClassNotFoundException, is turned into null. Class.forName also runs the class's static
     * initializer the first time it loads the class.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadVestActivity(fqn: String): Class<out Activity>? = try {
        Class.forName(fqn) as Class<out Activity>
    } catch (e: Throwable) {
        null
    }

    override val appCode = "1023"
    override val apkCode = "1010"
    override val packageName = "com.jjdpt.hzxj"
    override val company = "青禾示例软件工作室"
    override val kefuEmail = "kefu@qinghe.example"
    override val beian = "粤ICP备2024344804号"
    override val signerFile = "snkf20387"
    override val signerSha1 = ""

    override val launcherIconName = "xiulian_logo"

    /**
     * As in the other specs, the 0xFF alpha prefix pushes the literal past Int range, so toInt()
     * keeps its bits as a signed Int.
     */
    override val themeColor = 0xFFE91E63.toInt()

    override val huaweiAdAppId = ""
    override val huaweiSplashAdId = ""
    override val huaweiBannerAdId = ""
    override val huaweiRewardAdId = ""
}
