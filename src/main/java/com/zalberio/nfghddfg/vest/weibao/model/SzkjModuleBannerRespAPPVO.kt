/*
 * Holds one banner record (text, links, placement and ordering numbers) and lets Android pass it
 * between components as a Parcelable. writeToParcel and CREATOR.createFromParcel must walk the
 * fields in exactly the same order. Each nullable number is written as a 0/1 presence flag,
 * followed by its value only when present. Strings go through writeString, which carries null by
 * itself. Changing the order or a flag on one side without the other shifts every later read.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import android.os.Parcel
import android.os.Parcelable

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
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A lone 0 marks null; otherwise 1 comes first, then the value, so id 42 is written as 1
        // then 42.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeString(name)
        parcel.writeString(remark)
        parcel.writeString(content)
        parcel.writeString(icon)
        parcel.writeString(url)
        if (place == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(place)
        }
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
        parcel.writeString(relationParam)
        if (sort == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sort)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SzkjModuleBannerRespAPPVO> = object : Parcelable.Creator<SzkjModuleBannerRespAPPVO> {
            // Arguments are positional, so each read must match the write at the same step; the
            // flag is read first, and the value is read only when the flag is not 0.
            override fun createFromParcel(parcel: Parcel) = SzkjModuleBannerRespAPPVO(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )

            // Android uses this to size typed arrays when unparceling lists; the slots start as
            // null.
            override fun newArray(size: Int) = arrayOfNulls<SzkjModuleBannerRespAPPVO>(size)
        }
    }
}
