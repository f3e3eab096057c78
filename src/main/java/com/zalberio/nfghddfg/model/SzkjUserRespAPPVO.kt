/*
 * Holds a user's profile and membership data that Gson fills from the JSON keys named in the
 * annotations, and derives display values from it: membership text from status and endTime, a
 * masked phone number from tel, and a logo flag. The JvmName renames move the generated getters
 * aside so the explicit call-form functions can keep those JVM names.
 */
package com.zalberio.nfghddfg.model

import com.google.gson.annotations.SerializedName

data class SzkjUserRespAPPVO(
    @SerializedName("id") var id: Long? = null,
    @SerializedName("nickname") var nickname: String? = null,
    @SerializedName("avatar") var avatar: String? = null,
    @SerializedName("goodsId") var goodsId: Long? = null,
    @SerializedName("status") var status: Int? = null,
    @SerializedName("endTime") var endTime: String? = null,
    @SerializedName("points") var points: Int? = null,
    @SerializedName("tel") @get:JvmName("telValue") var tel: String? = null,
    @SerializedName("logo") var logo: Int? = null,
    @SerializedName("wasvip") var wasvip: Int? = null
) {

    /**
     * Active means status is exactly 1. A null status or any other value counts as expired.
     */
    @get:JvmName("activeMember")
    val isActiveMember: Boolean
        get() = status == 1

    @get:JvmName("memberStatus")
    val memberStatusText: String
        get() = if (isActiveMember) "会员有效期至 ${formatEndTime()}" else "会员已过期"

    // callers use both the property and the call form
    fun isActiveMember(): Boolean = isActiveMember

    fun getMemberStatusText(): String = memberStatusText

    fun getTel(): String? = tel

    // Keeps only the date part of an ISO date-time ("yyyy-MM-ddTHH:mm:ss")
    private fun formatEndTime(): String {
        if (endTime.isNullOrEmpty()) return "未知"
        return try {
            if (endTime?.contains("T") == true) {
                endTime?.substring(0, endTime!!.indexOf("T")) ?: endTime.orEmpty()
            } else {
                endTime.orEmpty()
            }
        } catch (e: Exception) {
            endTime.orEmpty()
        }
    }

    fun hasPhoneNumber(): Boolean {
        return !tel.isNullOrEmpty()
    }

    /**
     * Numbers of seven or more characters keep the first three and last four, e.g. "12345678901"
     * becomes "123****8901". Shorter ones are shown unmasked, and a null or empty number gives the
     * unbound placeholder.
     */
    fun getMaskedPhoneNumber(): String {
        return if (hasPhoneNumber()) {
            val phone = tel!!
            if (phone.length >= 7) {
                "${phone.substring(0, 3)}****${phone.substring(phone.length - 4)}"
            } else {
                phone
            }
        } else {
            "未绑定"
        }
    }

    fun hasLogo(): Boolean {
        return logo != null && logo != 0
    }
}
