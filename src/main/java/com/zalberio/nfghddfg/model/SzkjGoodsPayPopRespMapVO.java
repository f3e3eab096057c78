/*
 * Holds a pop-up configuration and carries it across Android Parcels: several int values, a
 * feedback URL, a list of SzkjGoodsPayPopRespVO entries, a nested TakuAdVO and a nullable Integer.
 * Parcel data is positional, so writeToParcel and the Parcel constructor must handle the fields in
 * the same order. Android rebuilds instances through CREATOR, which calls that constructor. The
 * nested list and ad object are written by their own writeToParcel and read back through their own
 * CREATOR or class loader.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

// 弹窗参数配置实体
public class SzkjGoodsPayPopRespMapVO implements Parcelable {

    private int viewType;  // 选择视图类型
    private int homeType;
    private int freeTime; // 免费权限体验时间
    private int popTime; // 付费弹窗倒计时时间
    private int resultcoverTime; // 支付结果遮罩时间
    private String feedbackUrl; // 反馈网页地址
    private List<SzkjGoodsPayPopRespVO> list;
    private TakuAdVO takuAd;
    /**
     * Boxed so it can be null; the parcel format marks null with a leading byte instead of a
     * value.
     */
    private Integer takuAdTime;


    /**
     * Leaves the ints at 0 and the references null until the setters fill them.
     */
    public SzkjGoodsPayPopRespMapVO() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added to only one side shifts every
     * later read.
     */
    protected SzkjGoodsPayPopRespMapVO(Parcel in) {
        viewType = in.readInt();
        homeType = in.readInt();
        freeTime = in.readInt();
        popTime = in.readInt();
        resultcoverTime = in.readInt();
        feedbackUrl = in.readString();
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        list = in.createTypedArrayList(SzkjGoodsPayPopRespVO.CREATOR);
        // Uses TakuAdVO's class loader so the nested type can be resolved; a null ad written by
        // writeParcelable reads back as null.
        takuAd = in.readParcelable(TakuAdVO.class.getClassLoader());
        // A marker of 0 means null. For example, takuAdTime = 30 is written as byte 1 then int 30,
        // and is read back as 30.
        if (in.readByte() == 0) {
            takuAdTime = null;
        } else {
            takuAdTime = in.readInt();
        }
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

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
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
        // This must mirror the marker check in the Parcel constructor.
        if (takuAdTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(takuAdTime);
        }
    }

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

    public Integer getTakuAdTime() {
        return takuAdTime;
    }

    public void setTakuAdTime(Integer takuAdTime) {
        this.takuAdTime = takuAdTime;
    }
}
