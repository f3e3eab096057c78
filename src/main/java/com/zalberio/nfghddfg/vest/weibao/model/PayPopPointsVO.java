/*
 * Built only from a Parcel, through CREATOR or a subclass, and written back by writeToParcel. The
 * getters expose every field except icon.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A points pack of the payPop list: points, gift points, price and icon. */
public class PayPopPointsVO implements Parcelable {
    private long id;
    private String name;
    private String iosId;
    private double price;
    private long points;
    private long giftPoints;
    private String icon;

    protected PayPopPointsVO(Parcel in) {
        // Reads must follow the exact order and types of writeToParcel: id, name, iosId, price,
        // points, giftPoints, icon. Swapping any two would shift every later field.
        id = in.readLong();
        name = in.readString();
        iosId = in.readString();
        price = in.readDouble();
        points = in.readLong();
        giftPoints = in.readLong();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(iosId);
        dest.writeDouble(price);
        dest.writeLong(points);
        dest.writeLong(giftPoints);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Android finds this field by its name CREATOR when unparceling. newArray returns an array of
     * nulls for the caller to fill.
     */
    public static final Creator<PayPopPointsVO> CREATOR = new Creator<PayPopPointsVO>() {
        @Override
        public PayPopPointsVO createFromParcel(Parcel in) { return new PayPopPointsVO(in); }

        @Override
        public PayPopPointsVO[] newArray(int size) { return new PayPopPointsVO[size]; }
    };

    public long getId() { return id; }
    public String getName() { return name; }
    public String getIosId() { return iosId; }
    public double getPrice() { return price; }
    public long getPoints() { return points; }
    public long getGiftPoints() { return giftPoints; }
}
