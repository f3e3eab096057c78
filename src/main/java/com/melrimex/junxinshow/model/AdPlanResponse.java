/*
 * One page of an ad plan list: totalCounts, pageNum and totalPages describe the paging, and info
 * holds the AdPlanInfo entries. As a Parcelable, it writes and reads the three counts as ints
 * before the list, and the list is flattened through AdPlanInfo's own CREATOR.
 */
package com.melrimex.junxinshow.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告列表响应
 */
public class AdPlanResponse implements Parcelable {
    private int totalCounts;
    private int pageNum;
    private int totalPages;
    private List<AdPlanInfo> info;

    /**
     * Starts info as an empty list. setInfo stores whatever it is given, null included.
     */
    public AdPlanResponse() {
        this.info = new ArrayList<>();
    }

    // Parcelable 实现
    public AdPlanResponse(Parcel in) {
        totalCounts = in.readInt();
        pageNum = in.readInt();
        totalPages = in.readInt();
        // Must use AdPlanInfo.CREATOR to match writeTypedList, and must come after the three ints
        // to keep the read order aligned with writeToParcel.
        info = in.createTypedArrayList(AdPlanInfo.CREATOR);
    }

    public static final Creator<AdPlanResponse> CREATOR = new Creator<AdPlanResponse>() {
        @Override
        public AdPlanResponse createFromParcel(Parcel in) {
            return new AdPlanResponse(in);
        }

        @Override
        public AdPlanResponse[] newArray(int size) {
            return new AdPlanResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalCounts);
        dest.writeInt(pageNum);
        dest.writeInt(totalPages);
        dest.writeTypedList(info);
    }

    // Getter和Setter方法
    public int getTotalCounts() {
        return totalCounts;
    }

    public void setTotalCounts(int totalCounts) {
        this.totalCounts = totalCounts;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<AdPlanInfo> getInfo() {
        return info;
    }

    public void setInfo(List<AdPlanInfo> info) {
        this.info = info;
    }
}
