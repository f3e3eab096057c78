/*
 * Classifies the device's Android skin, first from system properties read by reflection and then
 * from the manufacturer name. getSystemInfo pairs the result with a version string and the build's
 * brand, manufacturer and model for logging.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.os.Build

/** Tells the phone's system (Harmony, MIUI, ColorOS ...) from its build properties. */
object SystemDetectionUtils {

    enum class SystemType { HARMONY_OS, HARMONY_OS_2, EMUI, MIUI, COLOROS, ORIGINOS, FLYME, ONEUI, SMARTISAN, OTHER }

    data class SystemInfo(
        val systemType: SystemType,
        val systemVersion: String?,
        val brand: String,
        val manufacturer: String,
        val model: String
    )

    /**
     * A reflection failure, a non-string result and an empty value all yield null, so a missing
     * property and a failed lookup look the same.
     */
    private fun prop(key: String): String? = try {
        val value = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java).invoke(null, key) as? String
        if (value.isNullOrEmpty()) null else value
    } catch (_: Throwable) {
        null
    }

    private fun harmonyVersion(): String? = prop("hw_sc.build.platform.version")

    fun isHarmonyOS(): Boolean = harmonyVersion() != null

    /**
     * A version such as "2.0.0" counts as version 2, while "3.0.0" is Harmony but not version 2.
     */
    fun isHarmonyOS2(): Boolean = harmonyVersion()?.startsWith("2") == true

    fun isMIUI(): Boolean = prop("ro.miui.ui.version.name") != null

    fun detectSystemType(): SystemType {
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        return when {
            // Order matters here. The Harmony 2 check must precede the general Harmony one, and
            // the property checks run before the lowercased manufacturer names, so a device with
            // the Harmony property is never reported as EMUI.
            isHarmonyOS2() -> SystemType.HARMONY_OS_2
            isHarmonyOS() -> SystemType.HARMONY_OS
            isMIUI() -> SystemType.MIUI
            prop("ro.build.version.emui") != null -> SystemType.EMUI
            manufacturer == "oppo" || manufacturer == "realme" || manufacturer == "oneplus" -> SystemType.COLOROS
            manufacturer == "vivo" -> SystemType.ORIGINOS
            manufacturer == "meizu" -> SystemType.FLYME
            manufacturer == "samsung" -> SystemType.ONEUI
            manufacturer == "smartisan" -> SystemType.SMARTISAN
            else -> SystemType.OTHER
        }
    }

    fun getSystemInfo(): SystemInfo {
        val type = detectSystemType()
        val version = when (type) {
            SystemType.HARMONY_OS, SystemType.HARMONY_OS_2 -> harmonyVersion()
            SystemType.MIUI -> prop("ro.miui.ui.version.name")
            SystemType.EMUI -> prop("ro.build.version.emui")
            else -> Build.VERSION.RELEASE
        }
        return SystemInfo(type, version, Build.BRAND.orEmpty(), Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
    }

    fun logSystemInfo(context: Context) {
        LogUtils.d("SystemDetectionUtils", "${context.packageName}: ${getSystemInfo()}")
    }
}
