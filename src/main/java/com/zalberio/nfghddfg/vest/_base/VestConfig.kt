/*
 * Holds the single VestSpec selected for the process. init picks it from a caller-supplied list by
 * matching an identifier that is read once by reflection, and current hands it to callers
 * afterward. init must run before current is read, otherwise current throws. isHuaweiAdAvailable
 * reads current and treats any failure, including a missing init, as available.
 */
package com.zalberio.nfghddfg.vest._base

import android.util.Log

/**
 * 当前应用包配置的单例入口。
 *
 * 启动时调用 VestConfig.init(specs)，按 BuildConfig.VEST_ID 选中对应的 VestSpec，
 * 之后调用方读 VestConfig.current 拿到选中包的所有元数据。
 */
object VestConfig {
    private const val TAG = "VestConfig"

    /**
     * Volatile makes the spec assigned in init visible to threads that later read current. init
     * itself is not synchronized, so concurrent calls leave whichever assignment ran last.
     */
    @Volatile
    private var currentSpec: VestSpec? = null

    /**
     * 当前选中包标识，懒加载：第一次访问时才读 BuildConfig.VEST_ID。
     *
     * BuildConfig 由 app 模块在构建期生成，这里只能在运行期反射读取；
     * 读取失败或值不是字符串时回退为 "mxj"。
     */
    private val vestId: String by lazy {
        try {
            val cls = Class.forName("com.zalberio.nfghddfg.BuildConfig")
            (cls.getDeclaredField("VEST_ID").get(null) as? String) ?: "mxj"
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "R5.6 VestConfig: 反射 BuildConfig.VEST_ID 失败, fallback to 'mxj': ${e.message}")
            "mxj"
        }
    }

    /**
     * 当前选中的 spec；未调用 init(specs) 时抛 IllegalStateException。
     */
    val current: VestSpec
        get() = currentSpec ?: throw IllegalStateException(
            "VestConfig not initialized. Call VestConfig.init() in DfnklieApplication.onCreate()"
        )

    /**
     * 按 vestId 找匹配的 spec。
     * 未找到匹配时 fallback 到 specs 的第一个并 Log.e 警告；specs 为空时抛 IllegalStateException。
     */
    fun init(specs: List<VestSpec>) {
        val id = vestId
        // The match is exact and case-sensitive, and if several specs share a vestId the earliest
        // one in the list wins.
        val matched = specs.firstOrNull { it.vestId == id }
        if (matched == null) {
            android.util.Log.e(TAG, "R5.6 VestConfig.init: VEST_ID='$id' not found in SPECS, fallback to first")
            currentSpec = specs.firstOrNull()
                ?: throw IllegalStateException("VestConfig: SPECS list is empty, need at least one VestSpec")
        } else {
            currentSpec = matched
            android.util.Log.d(TAG, "R5.6 VestConfig.init: VEST_ID='$id' -> ${matched.displayName} (${matched::class.java.simpleName})")
        }
    }

    /**
     * 华为广告可用性判定：4 个 ID 字段任一非空 → true。
     * 读取失败（如未初始化）时记录警告并按"可用"处理。
     */
    fun isHuaweiAdAvailable(): Boolean = try {
        val spec = current
        spec.huaweiAdAppId.isNotBlank()
            || spec.huaweiSplashAdId.isNotBlank()
            || spec.huaweiBannerAdId.isNotBlank()
            || spec.huaweiRewardAdId.isNotBlank()
    } catch (e: Throwable) {
        Log.w(TAG, "R5.6 VestConfig.isHuaweiAdAvailable() 失败, 兜底 true: ${e.message}")
        true
    }
}
