/*
 * Holds a points package that can move between components as a Parcelable or through Java
 * serialization. writeToParcel writes the seven fields in declaration order, and CREATOR reads
 * them back in that same order into the primary constructor. The two sequences must change
 * together.
 */
package com.zalberio.nfghddfg.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A points package for sale: points (plus giftPoints) for price, shown with icon; iosId is the store's product id.
 */
data class PayPopPointsVO(
    val id: Long = 0,
    val name: String? = null,
    val iosId: String? = null,
    val price: Double = 0.0,
    val points: Long = 0,
    val giftPoints: Long = 0,
    val icon: String? = null
) : Parcelable, Serializable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(iosId)
        parcel.writeDouble(price)
        parcel.writeLong(points)
        parcel.writeLong(giftPoints)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PayPopPointsVO> {
            // The reads are matched to constructor parameters by position only. Swapping two
            // readLong calls would quietly swap points and giftPoints instead of failing. Null
            // strings written by writeString come back as null.
            override fun createFromParcel(parcel: Parcel) = PayPopPointsVO(
                parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readDouble(),
                parcel.readLong(), parcel.readLong(), parcel.readString()
            )
            override fun newArray(size: Int) = arrayOfNulls<PayPopPointsVO>(size)
        }
    }
}
