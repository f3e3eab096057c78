package com.zalberio.nfghddfg.vest._base

import android.app.Activity

/**
 * 应用包接口：每款应用包实现本接口，提供包标识、品牌信息、Activity 入口和广告参数，
 * 由 VestConfig 在运行时选中并读取。
 *
 * @see com.zalberio.nfghddfg.vest._base.VestConfig
 */
interface VestSpec {
    /** 包标识（如 "duobian"）—— VestConfig.init 按此匹配 BuildConfig.VEST_ID */
    val vestId: String

    /** 给用户看的名称 */
    val displayName: String

    /** Activity 槽位 #4 */
    val vestFourActivity: Class<out Activity>?

    /** Activity 槽位 #8 */
    val vestEightActivity: Class<out Activity>?

    /** Activity 槽位 #12 */
    val vestTwelveActivity: Class<out Activity>?

    /** Activity 槽位 #14 */
    val vestFourteenActivity: Class<out Activity>?

    /** 主用页面 Activity 类；非空时 resolveAuditActivity 始终返回它 */
    val auditMainActivity: Class<out Activity>?

    /** Tab 键 → Activity 映射。auditMainActivity 优先，否则按 tab 分组在 #12 / #8 槽位之间回退 */
    fun resolveAuditActivity(tabKey: String): Class<out Activity>? {
        // A non-null auditMainActivity short-circuits here, so tabKey is ignored entirely.
        return auditMainActivity
            ?: if (tabKey == "works" || tabKey == "mine") {
                vestTwelveActivity ?: vestEightActivity
            } else {
                vestEightActivity ?: vestTwelveActivity
            }
    }

    /** 应用编号 */
    val appCode: String

    /** apk 编号 */
    val apkCode: String

    /** 实际包名 */
    val packageName: String

    /** 公司全称 */
    val company: String

    /** 客服邮箱 */
    val kefuEmail: String

    /** ICP 备案号 */
    val beian: String

    /** 签名密钥文件名 */
    val signerFile: String

    /** 签名密钥 SHA-1 */
    val signerSha1: String

    /** 启动图标资源名 */
    val launcherIconName: String

    /** 主题色 */
    val themeColor: Int

    /**
     * 华为广告 AppId 与广告位 ID；全部留空时 VestConfig.isHuaweiAdAvailable() 返回 false。
     */
    val huaweiAdAppId: String
    /**
     * These are checked with isNotBlank, so a whitespace-only ID counts as empty.
     */
    val huaweiSplashAdId: String
    val huaweiBannerAdId: String
    val huaweiRewardAdId: String

    /** 应用名，默认空串 */
    val appName: String get() = ""
}
