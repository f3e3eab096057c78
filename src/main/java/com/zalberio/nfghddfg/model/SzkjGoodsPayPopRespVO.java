/*
 * Describes one entry of a pop-up configuration and moves it across Android Parcels. It mixes long
 * ids, int settings, strings and two nested lists (PayPopGoodsVO and PayPopPointsVO), each rebuilt
 * through that type's CREATOR. The Parcel constructor and writeToParcel walk the same 28 fields in
 * the same order and with the same primitive widths. A change to one method therefore needs the
 * matching change in the other, at the same position. Instances travel inside
 * SzkjGoodsPayPopRespMapVO, whose list is written with writeTypedList and read with this class's
 * CREATOR.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Plain holder with no checks; every field can be set to any value, including null for the strings
 * and lists.
 */
public class SzkjGoodsPayPopRespVO implements Parcelable {

    /**
     * Ids in this class (id, apkId, areaId, channelId, retentionId) are longs and travel as 8-byte
     * values. Declaring one as int without updating both parcel methods misaligns every field
     * after it.
     */
    private long id;
    private long apkId;
    private long areaId;
    private String type;
    private String name;
    private int status;
    private int necessarily;
    private int num;
    private int goodsType;
    /**
     * Kept as a single string; nothing here splits or checks it.
     */
    private String goodsIds;
    private int closeType;
    private int closeDiaphaneity;
    private int closeTime;
    private String subscribe;
    private int subscribeDiaphaneity;
    private int checkDiaphaneity;
    private long channelId;
    private String apkCode;
    private String appCode;
    private String channelCode;
    private String areaName;
    /**
     * The two lists are separate typed lists, written one after the other, so their relative order
     * in the parcel matters.
     */
    private List<PayPopGoodsVO> list;
    private List<PayPopPointsVO> pointsList;
    private String turlName;
    private long retentionId;
    private int retentionType;
    private String retentionUrl;
    private String retentionName;


    public SzkjGoodsPayPopRespVO() {
    }

    /**
     * The read type must match the write type at each position. If readInt were used where
     * writeLong wrote id, apkId would start in the middle of that long, and every later field
     * would be garbage.
     */
    protected SzkjGoodsPayPopRespVO(Parcel in) {
        id = in.readLong();
        apkId = in.readLong();
        areaId = in.readLong();
        // readString gives back null where null was written, so string fields survive a round trip
        // unchanged, including null.
        type = in.readString();
        name = in.readString();
        status = in.readInt();
        necessarily = in.readInt();
        num = in.readInt();
        goodsType = in.readInt();
        goodsIds = in.readString();
        closeType = in.readInt();
        closeDiaphaneity = in.readInt();
        closeTime = in.readInt();
        subscribe = in.readString();
        subscribeDiaphaneity = in.readInt();
        checkDiaphaneity = in.readInt();
        channelId = in.readLong();
        apkCode = in.readString();
        appCode = in.readString();
        channelCode = in.readString();
        areaName = in.readString();
        // Each list is rebuilt through its element type's CREATOR; a null list comes back null,
        // while an empty list comes back as an empty ArrayList.
        list = in.createTypedArrayList(PayPopGoodsVO.CREATOR);
        pointsList = in.createTypedArrayList(PayPopPointsVO.CREATOR);
        turlName = in.readString();
        retentionId = in.readLong();
        retentionType = in.readInt();
        retentionUrl = in.readString();
        retentionName = in.readString();
    }

    /**
     * CREATOR is the hook used by createTypedArrayList in SzkjGoodsPayPopRespMapVO to rebuild each
     * entry of its list.
     */
    public static final Creator<SzkjGoodsPayPopRespVO> CREATOR = new Creator<SzkjGoodsPayPopRespVO>() {
        @Override
        public SzkjGoodsPayPopRespVO createFromParcel(Parcel in) {
            return new SzkjGoodsPayPopRespVO(in);
        }

        @Override
        public SzkjGoodsPayPopRespVO[] newArray(int size) {
            return new SzkjGoodsPayPopRespVO[size];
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
        dest.writeLong(id);
        dest.writeLong(apkId);
        dest.writeLong(areaId);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeInt(necessarily);
        dest.writeInt(num);
        dest.writeInt(goodsType);
        dest.writeString(goodsIds);
        dest.writeInt(closeType);
        dest.writeInt(closeDiaphaneity);
        dest.writeInt(closeTime);
        dest.writeString(subscribe);
        dest.writeInt(subscribeDiaphaneity);
        dest.writeInt(checkDiaphaneity);
        dest.writeLong(channelId);
        dest.writeString(apkCode);
        dest.writeString(appCode);
        dest.writeString(channelCode);
        dest.writeString(areaName);
        // writeTypedList writes each element through its own writeToParcel, so element classes
        // must keep their own read and write orders in step.
        dest.writeTypedList(list);
        dest.writeTypedList(pointsList);
        dest.writeString(turlName);
        dest.writeLong(retentionId);
        dest.writeInt(retentionType);
        dest.writeString(retentionUrl);
        dest.writeString(retentionName);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getApkId() {
        return apkId;
    }

    public void setApkId(long apkId) {
        this.apkId = apkId;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNecessarily() {
        return necessarily;
    }

    public void setNecessarily(int necessarily) {
        this.necessarily = necessarily;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public String getGoodsIds() {
        return goodsIds;
    }

    public void setGoodsIds(String goodsIds) {
        this.goodsIds = goodsIds;
    }

    public int getCloseType() {
        return closeType;
    }

    public void setCloseType(int closeType) {
        this.closeType = closeType;
    }

    public int getCloseDiaphaneity() {
        return closeDiaphaneity;
    }

    public void setCloseDiaphaneity(int closeDiaphaneity) {
        this.closeDiaphaneity = closeDiaphaneity;
    }

    public int getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(int closeTime) {
        this.closeTime = closeTime;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public int getSubscribeDiaphaneity() {
        return subscribeDiaphaneity;
    }

    public void setSubscribeDiaphaneity(int subscribeDiaphaneity) {
        this.subscribeDiaphaneity = subscribeDiaphaneity;
    }

    public int getCheckDiaphaneity() {
        return checkDiaphaneity;
    }

    public void setCheckDiaphaneity(int checkDiaphaneity) {
        this.checkDiaphaneity = checkDiaphaneity;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getApkCode() {
        return apkCode;
    }

    public void setApkCode(String apkCode) {
        this.apkCode = apkCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public List<PayPopGoodsVO> getList() {
        return list;
    }

    /**
     * Stores the given list reference directly, so later changes to that list by the caller are
     * seen by this object and by any parcel written afterwards.
     */
    public void setList(List<PayPopGoodsVO> list) {
        this.list = list;
    }

    public List<PayPopPointsVO> getPointsList() {
        return pointsList;
    }

    /**
     * Like setList, this keeps the caller's list reference without copying it.
     */
    public void setPointsList(List<PayPopPointsVO> pointsList) {
        this.pointsList = pointsList;
    }

    public String getTurlName() {
        return turlName;
    }

    public void setTurlName(String turlName) {
        this.turlName = turlName;
    }

    public long getRetentionId() {
        return retentionId;
    }

    public void setRetentionId(long retentionId) {
        this.retentionId = retentionId;
    }

    public int getRetentionType() {
        return retentionType;
    }

    public void setRetentionType(int retentionType) {
        this.retentionType = retentionType;
    }

    public String getRetentionUrl() {
        return retentionUrl;
    }

    public void setRetentionUrl(String retentionUrl) {
        this.retentionUrl = retentionUrl;
    }

    public String getRetentionName() {
        return retentionName;
    }

    public void setRetentionName(String retentionName) {
        this.retentionName = retentionName;
    }
}
