package com.zalberio.nfghddfg.cache

import kotlin.jvm.JvmStatic

/**
 * AppSharedCache 的键常量.
 *
 * 约定:
 *   - header_xxx  全局请求参数
 *   - user_xxx    跟当前登录用户有关的状态
 *
 * 规则:
 *   1. 禁止自己随便拼键字符串(比如 "app_code"),
 *      杜绝 "same key different names" 一类 bug
 *   2. 新增键 需要在此处登记
 */
object CacheKeys {

    /** 取第一个 '_' 之前的前缀作为组名, 没有则返回空串 */
    @JvmStatic
    fun groupOf(key: String): String {
        // For example, "header_appCode" gives "header".
        val index = key.indexOf('_')
        // index > 0 also sends a key that starts with '_' to "", so "_x" belongs to no group.
        return if (index > 0) key.substring(0, index) else ""
    }

    /** 返回所有键列表 */
    @JvmStatic
    fun allKeys(): List<String> = HEADER.values() + USER.values()

    /** 所有 header 键 */
    private fun HEADER.values(): List<String> = listOf(
        HEADER.APP_CODE, HEADER.APK_CODE, HEADER.CHANNEL_CODE, HEADER.AREA_CODE,
        HEADER.LANGUAGE, HEADER.USER_AGENT, HEADER.DEVICE_ID, HEADER.SYSTEM_TYPE
    )

    /** 所有 user 键 */
    private fun USER.values(): List<String> = listOf(
        USER.UID, USER.TEL, USER.NICK, USER.AVATAR,
        USER.IS_VIP, USER.POINTS, USER.IS_LOGIN, USER.VIEW_TYPE
    )

    // HEADER 组:应用级参数

    object HEADER {
        /** 应用 code */
        const val APP_CODE = "header_appCode"

        /** APK code */
        const val APK_CODE = "header_apkCode"

        /** 渠道包 code */
        const val CHANNEL_CODE = "header_channelCode"

        /** 地区 code — 默认 "us" */
        const val AREA_CODE = "header_areaCode"

        /** 应用语言 — 默认 "zh" */
        const val LANGUAGE = "header_language"

        /** UA 头 */
        const val USER_AGENT = "header_userAgent"

        /** 设备 ID */
        const val DEVICE_ID = "header_deviceId"

        /** 系统类型 — 默认 "android" */
        const val SYSTEM_TYPE = "header_systemType"
    }

    // USER 组:用户状态

    object USER {

        /** 登录用户 UID */
        const val UID = "user_uid"

        /** 用户电话 */
         const val TEL = "user_tel"

        /** 用户昵称 */
         const val NICK = "user_nick"

        /** 用户头像 URL */
         const val AVATAR = "user_avatar"

        /** 是否 VIP — Boolean */
         const val IS_VIP = "user_isVip"

        /** 积分 — Int */
         const val POINTS = "user_points"

        /** 登录状态 — Boolean */
         const val IS_LOGIN = "user_isLogin"

        /** 查看类型 — Int, 默认 1 */
         const val VIEW_TYPE = "user_viewType"
    }
}
