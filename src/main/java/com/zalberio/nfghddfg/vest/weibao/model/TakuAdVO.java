/*
 * Holds five ad-related String values and parcels them as five strings in declaration order. The
 * Parcel constructor must read them in that same order. CREATOR rebuilds instances for
 * SzkjGoodsPayPopRespMapVO, which reads this object with readParcelable.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TakuAdVO implements Parcelable {

    private String kaiping;

    private String chaping;

    private String banner;

    private String draw;

    private String jilivideo;

    public TakuAdVO(){

    }

    /**
     * Reads back in the order writeToParcel wrote. All five values are Strings, so swapping two
     * lines on only one side would silently swap two values instead of failing.
     */
    protected TakuAdVO(Parcel in) {
        kaiping = in.readString();
        chaping = in.readString();
        banner = in.readString();
        draw = in.readString();
        jilivideo = in.readString();
    }

    /**
     * Null values are written as null and come back as null, so no defaults are needed before
     * parceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kaiping);
        dest.writeString(chaping);
        dest.writeString(banner);
        dest.writeString(draw);
        dest.writeString(jilivideo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
