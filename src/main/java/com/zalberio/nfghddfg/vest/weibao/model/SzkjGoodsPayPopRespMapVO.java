/*
 * Wraps a popup configuration response as a Parcelable: five int settings, a feedback URL, a list
 * of SzkjGoodsPayPopRespVO entries, a nested TakuAdVO and an optional takuAdTime. The Parcel
 * constructor and writeToParcel must keep the same field order. Nested objects are rebuilt through
 * their own CREATOR fields, so this class also depends on the parceling of SzkjGoodsPayPopRespVO
 * and TakuAdVO staying symmetric.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SzkjGoodsPayPopRespMapVO implements Parcelable {

    private int viewType;

    private int homeType;

    private int freeTime;

    private int popTime;

    private int resultcoverTime;

    private String feedbackUrl;

    /**
     * A null list is written as null and comes back as null, not as an empty list.
     */
    private List<SzkjGoodsPayPopRespVO> list;
    private TakuAdVO takuAd;
    /**
     * Boxed rather than int so that an absent value can be told apart from 0; the flag byte used
     * in parceling keeps that distinction.
     */
    private Integer takuAdTime;

    public SzkjGoodsPayPopRespMapVO(){

    }

    protected SzkjGoodsPayPopRespMapVO(Parcel in) {
        viewType = in.readInt();
        homeType = in.readInt();
        freeTime = in.readInt();
        popTime = in.readInt();
        resultcoverTime = in.readInt();
        feedbackUrl = in.readString();
        // Builds the list by calling SzkjGoodsPayPopRespVO.CREATOR for each element, so that
        // class's read and write order must match as well.
        list = in.createTypedArrayList(SzkjGoodsPayPopRespVO.CREATOR);
        // TakuAdVO's class loader is passed so the framework can resolve the class name that
        // writeParcelable stored; a null takuAd comes back as null.
        takuAd = in.readParcelable(TakuAdVO.class.getClassLoader());
        // a leading byte marks whether the nullable takuAdTime follows
        if (in.readByte() == 0) {
            takuAdTime = null;
        } else {
            takuAdTime = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewType);
        dest.writeInt(homeType);
        dest.writeInt(freeTime);
        dest.writeInt(popTime);
        dest.writeInt(resultcoverTime);
        dest.writeString(feedbackUrl);
        dest.writeTypedList(list);
        dest.writeParcelable(takuAd, flags);
        // For example, a takuAdTime of 5 writes byte 1 and then int 5, while null writes only byte
        // 0, and the constructor then reads no int.
        if (takuAdTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(takuAdTime);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SzkjGoodsPayPopRespMapVO> CREATOR = new Creator<SzkjGoodsPayPopRespMapVO>() {
        @Override
        public SzkjGoodsPayPopRespMapVO createFromParcel(Parcel in) {
            return new SzkjGoodsPayPopRespMapVO(in);
        }

        @Override
        public SzkjGoodsPayPopRespMapVO[] newArray(int size) {
            return new SzkjGoodsPayPopRespMapVO[size];
        }
    };

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getHomeType() {
        return homeType;
    }

    public void setHomeType(int homeType) {
        this.homeType = homeType;
    }

    public int getFreeTime() {
        return freeTime;
    }

    public void setFreeTime(int freeTime) {
        this.freeTime = freeTime;
    }

    public int getPopTime() {
        return popTime;
    }

    public void setPopTime(int popTime) {
        this.popTime = popTime;
    }

    public int getResultcoverTime() {
        return resultcoverTime;
    }

    public void setResultcoverTime(int resultcoverTime) {
        this.resultcoverTime = resultcoverTime;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public void setFeedbackUrl(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }

    public List<SzkjGoodsPayPopRespVO> getList() {
        return list;
    }

    public void setList(List<SzkjGoodsPayPopRespVO> list) {
        this.list = list;
    }

    public TakuAdVO getTakuAd() {
        return takuAd;
    }

    public void setTakuAd(TakuAdVO takuAd) {
        this.takuAd = takuAd;
    }

    /**
     * May return null; assigning the result to an int unboxes it and throws NullPointerException.
     */
    public Integer getTakuAdTime() {
        return takuAdTime;
    }

    public void setTakuAdTime(Integer takuAdTime) {
        this.takuAdTime = takuAdTime;
    }
}
