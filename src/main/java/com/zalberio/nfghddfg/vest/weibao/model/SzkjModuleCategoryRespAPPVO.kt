/*
 * Holds one module category as Gson maps it from the JSON keys in SerializedName, and makes it
 * Parcelable. Nullable numbers go through writeValue and readValue, which store a type tag with
 * the value, so null needs no separate flag. The secondary constructor reads the fields in the
 * order writeToParcel writes them.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 板块分类
 */
data class SzkjModuleCategoryRespAPPVO(
    @SerializedName("id") val id: Long? = null,      // id
    @SerializedName("name") val name: String? = null,    // 名称
    @SerializedName("sort") val sort: Int? = null,        // 排序
    @SerializedName("createTime") val createTime: String? = null, // 创建时间
    @SerializedName("type") val type: Int? = null        // 类型
) : Parcelable {
    /**
     * readValue returns an untyped object; the safe cast gives null when null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(sort)
        parcel.writeString(createTime)
        parcel.writeValue(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<SzkjModuleCategoryRespAPPVO> {
        override fun createFromParcel(parcel: Parcel): SzkjModuleCategoryRespAPPVO {
            return SzkjModuleCategoryRespAPPVO(parcel)
        }

        override fun newArray(size: Int): Array<SzkjModuleCategoryRespAPPVO?> {
            return arrayOfNulls(size)
        }
    }
}
