/*
 * Holds five string ad settings and moves them across Android Parcels. The Parcel constructor and
 * writeToParcel handle the fields in the same fixed order, which defines the parcel layout.
 * SzkjGoodsPayPopRespMapVO embeds one instance, writing it with writeParcelable and reading it
 * back with readParcelable.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TakuAdVO implements Parcelable {
    private String kaiping;
    private String chaping;
    private String banner;
    private String draw;
    private String jilivideo;

    public TakuAdVO() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; null strings round-trip as
     * null.
     */
    protected TakuAdVO(Parcel in) {
        kaiping = in.readString();
        chaping = in.readString();
        banner = in.readString();
        draw = in.readString();
        jilivideo = in.readString();
    }

    /**
     * Android uses this CREATOR when readParcelable meets this class in SzkjGoodsPayPopRespMapVO's
     * parcel.
     */
    public static final Creator<TakuAdVO> CREATOR = new Creator<TakuAdVO>() {
        @Override
        public TakuAdVO createFromParcel(Parcel in) {
            return new TakuAdVO(in);
        }

        @Override
        public TakuAdVO[] newArray(int size) {
            return new TakuAdVO[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kaiping);
        dest.writeString(chaping);
        dest.writeString(banner);
        dest.writeString(draw);
        dest.writeString(jilivideo);
    }

    public String getKaiping() {
        return kaiping;
    }

    public void setKaiping(String kaiping) {
        this.kaiping = kaiping;
    }

    public String getChaping() {
        return chaping;
    }

    public void setChaping(String chaping) {
        this.chaping = chaping;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getDraw() {
        return draw;
    }

    public void setDraw(String draw) {
        this.draw = draw;
    }

    public String getJilivideo() {
        return jilivideo;
    }

    public void setJilivideo(String jilivideo) {
        this.jilivideo = jilivideo;
    }
}
