/*
 * Holds a tab's banner and implements Parcelable by handing the whole object to Java
 * serialization. writeToParcel writes this with writeSerializable, and CREATOR reads it back and
 * casts it. Each field is nullable with a null default, so a partial object parcels the same way.
 */
package com.zalberio.nfghddfg.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A banner of a tab: place says where it shows, type and relationParam what a tap opens.
 */
data class SzkjModuleBannerRespAPPVO(
    val id: Long? = null,
    val name: String? = null,
    val remark: String? = null,
    val content: String? = null,
    val icon: String? = null,
    val url: String? = null,
    val place: Int? = null,
    val type: Int? = null,
    val relationParam: String? = null,
    val sort: Int? = null
) : Parcelable, Serializable {

    /**
     * Because the object goes through serialization, every field type has to stay Serializable, or
     * writing throws at runtime.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SzkjModuleBannerRespAPPVO> {
            override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as SzkjModuleBannerRespAPPVO
            override fun newArray(size: Int) = arrayOfNulls<SzkjModuleBannerRespAPPVO>(size)
        }
    }
}
