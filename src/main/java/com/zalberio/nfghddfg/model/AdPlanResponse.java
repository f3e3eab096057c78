/*
 * Holds one page of ad plan results: three paging counters plus the AdPlanInfo entries on that
 * page, parcelable as a whole. The entries are written with writeTypedList and rebuilt through
 * AdPlanInfo.CREATOR, so each one uses AdPlanInfo's own Parcel layout.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdPlanResponse implements Parcelable {
    
    private int totalCounts;
    private int pageNum;
    private int totalPages;
    private List<AdPlanInfo> info;
    
    // Default constructor
    public AdPlanResponse() {
        // The list starts empty, so getInfo on a newly built object returns a list, not null.
        this.info = new ArrayList<>();
    }
    
    // Parcelable constructor
    protected AdPlanResponse(Parcel in) {
        this.totalCounts = in.readInt();
        this.pageNum = in.readInt();
        this.totalPages = in.readInt();
        // Read after the three ints, in writeToParcel's order. If writeTypedList was given a null
        // list, this returns null.
        this.info = in.createTypedArrayList(AdPlanInfo.CREATOR);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalCounts);
        dest.writeInt(this.pageNum);
        dest.writeInt(this.totalPages);
        dest.writeTypedList(this.info);
    }
    
    @Override
    public int describeContents() {
        return 0;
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
    
    // Getters and setters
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
        // The list is stored as given, and null is accepted.
        this.info = info;
    }
}
