/*
 * Holds a user profile mapped by Gson from JSON, with every field nullable, and adds helpers that
 * turn raw fields into display values. Membership is judged from status, and only an active
 * member's text shows the trimmed expiry date. The phone helpers share one emptiness check, so an
 * unbound number reads the same everywhere.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import com.google.gson.annotations.SerializedName

/**
 * 用户信息响应VO
 * 用于移动端用户信息展示
 */
data class SzkjUserRespAPPVO(
    // 用户主键id
    @SerializedName("id")
    var id: Long? = null,

    // 昵称
    @SerializedName("nickname")
    var nickname: String? = null,

    // 头像
    @SerializedName("avatar")
    var avatar: String? = null,

    // 套餐id
    @SerializedName("goodsId")
    var goodsId: Long? = null,

    // 会员状态（1是会员）
    @SerializedName("status")
    var status: Int? = null,

    // 会员过期时间
    @SerializedName("endTime")
    var endTime: String? = null,

    // 积分
    @SerializedName("points")
    var points: Int? = null,

    // 手机号码
    @SerializedName("tel")
    var tel: String? = null,

    // 标识，非0视为有
    @SerializedName("logo")
    var logo: Int? = null,

    // 体验会员标识
    @SerializedName("wasvip")
    var wasvip: Int? = null
) {
    /**
     * 判断用户是否是有效会员
     */
    fun isActiveMember(): Boolean {
        // Only exactly 1 counts as a member; a null or any other number gives false.
        return status == 1
    }

    /**
     * 获取会员状态文本
     */
    fun getMemberStatusText(): String {
        // Any non-member gets the expired text, even when endTime is set.
        return if (isActiveMember()) {
            "会员有效期至 ${formatEndTime()}"
        } else {
            "会员已过期"
        }
    }

    /**
     * 格式化过期时间
     */
    private fun formatEndTime(): String {
        if (endTime.isNullOrEmpty()) {
            return "未知"
        }

        return endTime?.let {
            // 尝试提取日期部分（"T" 之前的内容）
            try {
                if (it.contains("T")) {
                    // Keeps the text before the first "T", so "yyyy-MM-ddTHH:mm:ss" becomes
                    // "yyyy-MM-dd"; text without "T" is returned whole.
                    it.substring(0, it.indexOf("T"))
                } else {
                    it
                }
            } catch (e: Exception) {
                it
            }
        } ?: "未知"
    }

    /**
     * 判断是否有手机号
     */
    fun hasPhoneNumber(): Boolean {
        return !tel.isNullOrEmpty()
    }

    /**
     * 获取脱敏后的手机号
     */
    fun getMaskedPhoneNumber(): String {
        if (!hasPhoneNumber()) {
            return "未绑定"
        }

        // 脱敏处理，只显示前3位和后4位
        return if (tel!!.length >= 7) {
            // For "13812345678" the result is "138****5678"; at exactly seven characters nothing
            // is hidden and the stars are only inserted.
            val prefix = tel!!.substring(0, 3)
            val suffix = tel!!.substring(tel!!.length - 4)
            "$prefix****$suffix"
        } else {
            // Numbers shorter than seven characters are returned unmasked.
            tel!!
        }
    }

    /**
     * 判断标识是否存在且不为0
     */
    fun hasLogo(): Boolean {
        // Both null and 0 mean no logo.
        return logo != null && logo != 0
    }
}
