/*
 * Vendor checks read hidden system properties through prop, which turns any failure or missing key
 * into an empty string, so each check asks whether a property is non-empty. detectSystemType tries
 * the checks in a fixed order. getSystemInfo then takes the matching property as the version and
 * falls back to the Android release. logSystemInfo only writes that result to the debug log.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.os.Build

/**
 * Tells which vendor system the device runs, from its build properties and brand.
 */
object SystemDetectionUtils {

    private const val TAG = "SystemDetectionUtils"

    enum class SystemType { HARMONY_OS, HARMONY_OS_2, MIUI, EMUI, COLOROS, ORIGINOS, ONEUI, FLYME, SMARTISAN, ANDROID }

    data class SystemInfo(
        val systemType: SystemType,
        val brand: String,
        val manufacturer: String,
        val model: String,
        val systemVersion: String
    )

    @JvmStatic
    fun isHarmonyOS(): Boolean = try {
        /**
         * Where this class is absent, Class.forName throws and the Throwable catch returns false.
         */
        val buildEx = Class.forName("com.huawei.system.BuildEx")
        "harmony".equals(buildEx.getMethod("getOsBrand").invoke(null) as? String, ignoreCase = true)
    } catch (e: Throwable) {
        false
    }

    @JvmStatic
    fun isHarmonyOS2(): Boolean = isHarmonyOS() && prop("hw_sc.build.platform.version").startsWith("2")

    @JvmStatic
    fun isMIUI(): Boolean = prop("ro.miui.ui.version.name").isNotEmpty()

    @JvmStatic
    fun detectSystemType(): SystemType {
        val brand = Build.BRAND.orEmpty().lowercase()
        // The first true branch wins. isHarmonyOS2 implies isHarmonyOS, so it must come first. A
        // device that reports both MIUI and EMUI properties counts as MIUI.
        return when {
            isHarmonyOS2() -> SystemType.HARMONY_OS_2
            isHarmonyOS() -> SystemType.HARMONY_OS
            isMIUI() -> SystemType.MIUI
            prop("ro.build.version.emui").isNotEmpty() -> SystemType.EMUI
            prop("ro.build.version.opporom").isNotEmpty() || brand in setOf("oppo", "realme", "oneplus") -> SystemType.COLOROS
            prop("ro.vivo.os.version").isNotEmpty() -> SystemType.ORIGINOS
            brand == "samsung" -> SystemType.ONEUI
            Build.DISPLAY.orEmpty().contains("flyme", ignoreCase = true) -> SystemType.FLYME
            brand == "smartisan" -> SystemType.SMARTISAN
            else -> SystemType.ANDROID
        }
    }

    @JvmStatic
    fun getSystemInfo(): SystemInfo {
        val type = detectSystemType()
        val version = when (type) {
            SystemType.HARMONY_OS, SystemType.HARMONY_OS_2 -> prop("hw_sc.build.platform.version")
            SystemType.MIUI -> prop("ro.miui.ui.version.name")
            SystemType.EMUI -> prop("ro.build.version.emui")
            SystemType.COLOROS -> prop("ro.build.version.opporom")
            SystemType.ORIGINOS -> prop("ro.vivo.os.version")
            else -> ""
        }.ifEmpty { Build.VERSION.RELEASE.orEmpty() }
        return SystemInfo(type, Build.BRAND.orEmpty(), Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(), version)
    }

    @JvmStatic
    fun logSystemInfo(context: Context) {
        LogUtils.d(TAG, "system: ${getSystemInfo()}, sdk=${Build.VERSION.SDK_INT}, package=${context.packageName}")
    }

    // android.os.SystemProperties is hidden from apps, so it is read by reflection
    private fun prop(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as? String ?: ""
    } catch (e: Throwable) {
        ""
    }
}
