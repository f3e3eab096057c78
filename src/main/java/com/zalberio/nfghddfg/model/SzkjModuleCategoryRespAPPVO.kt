/*
 * Holds a template tab or category with all-nullable fields. Its Parcelable side writes the object
 * with writeSerializable and reads it back with readSerializable plus a cast, so it relies on its
 * field types staying Serializable.
 */
package com.zalberio.nfghddfg.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A tab or category of templates.
 */
data class SzkjModuleCategoryRespAPPVO(
    val id: Long? = null,
    val name: String? = null,
    val sort: Int? = null,
    val createTime: String? = null,
    val type: Int? = null
) : Parcelable, Serializable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SzkjModuleCategoryRespAPPVO> {
            override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as SzkjModuleCategoryRespAPPVO
            override fun newArray(size: Int) = arrayOfNulls<SzkjModuleCategoryRespAPPVO>(size)
        }
    }
}
