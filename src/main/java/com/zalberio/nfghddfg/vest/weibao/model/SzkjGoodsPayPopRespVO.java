/*
 * Carries one popup's configuration: identity and channel codes, display and closing settings, a
 * list of PayPopGoodsVO items, a list of PayPopPointsVO entries and a set of retention-popup
 * fields. It implements Parcelable with 28 values written and read in one fixed order. The two
 * lists are rebuilt through the CREATOR of their element classes. Any field change must therefore
 * be made at the same position in both the Parcel constructor and writeToParcel. The getters and
 * setters add no checks, so ranges stated in the field comments, such as 0 to 10 or 0 and 1, are
 * not enforced by this class.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SzkjGoodsPayPopRespVO implements Parcelable {

    private long id;

    /**
     * 应用id
     */
    private long apkId;

    /**
     * 地区id
     */
    private long areaId;

    /**
     * Unlike most of the settings here, this is a String, so it is parceled with writeString and
     * may be null.
     */
    private String type;

    /**
     * 名称
     */
    private String name;

    /**
     * 状态（0：停用；1：启用）
     */
    private int status;

    /**
     * 是否必现弹窗（0：否；1：是）
     */
    private int necessarily;

    /**
     * 选择几个商品（支付选项）
     */
    private int num;


    private int goodsType;

    /**
     * 支付弹窗商品组ID多个用逗号隔开（第三弹窗）
     */
    private String goodsIds;

    /**
     * 自动关闭支付弹窗(0：否；1：是)
     */
    private int closeType;

    /**
     * 关闭支付弹窗透明度0-10
     */
    private int closeDiaphaneity;

    /**
     * 关闭支付弹窗时间
     */
    private int closeTime;

    /**
     * 订阅内容
     */
    private String subscribe;

    /**
     * 订阅按钮透明度0-10
     */
    private int subscribeDiaphaneity;

    /**
     * 隐形勾选透明度0-10
     */
    private int checkDiaphaneity;

    /**
     * Parceled as a long right after checkDiaphaneity and before the three code strings.
     */
    private long channelId;

    private String apkCode;

    private String appCode;

    private String channelCode;

    private String areaName;


    /**
     * Each element is parceled through PayPopGoodsVO.CREATOR; a null list stays null after
     * parceling.
     */
    private List<PayPopGoodsVO> list;

    /**
     * 积分设置相关
     */
    private List<PayPopPointsVO> pointsList;

    /**
     * 弹窗模板名
     */
    private String turlName;

    /**
     * 留存弹窗id
     */
    private long retentionId;

    /**
     * 留存弹窗-是否开启（0：否；1：是）
     */
    private int retentionType;

    /**
     * 留存弹窗-图片地址
     */
    private String retentionUrl;

    /**
     * 留存弹窗-弹窗样式
     */
    private String retentionName;

    /**
     * Leaves ids, flags and opacity values at 0, and strings and lists at null, until setters or a
     * parser fill them.
     */
    public SzkjGoodsPayPopRespVO(){

    }

    /**
     * Reads the 28 values back in exactly the order writeToParcel wrote them. A one-sided change
     * shifts every read that follows, up to retentionName.
     */
    protected SzkjGoodsPayPopRespVO(Parcel in) {
        id = in.readLong();
        apkId = in.readLong();
        areaId = in.readLong();
        type = in.readString();
        name = in.readString();
        status = in.readInt();
        necessarily = in.readInt();
        num = in.readInt();
        goodsType = in.readInt();
        // Kept as one raw string; nothing in this class splits it on commas.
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
        // The two lists sit between areaName and turlName. A mismatch inside the parceling of
        // PayPopGoodsVO or PayPopPointsVO corrupts turlName and every retention field read after
        // them.
        list = in.createTypedArrayList(PayPopGoodsVO.CREATOR);
        pointsList = in.createTypedArrayList(PayPopPointsVO.CREATOR);
        turlName = in.readString();
        retentionId = in.readLong();
        retentionType = in.readInt();
        retentionUrl = in.readString();
        retentionName = in.readString();
    }

    /**
     * Writes the values in the same order the Parcel constructor reads them. Null strings and null
     * lists are written as null and read back as null.
     */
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
        dest.writeTypedList(list);
        dest.writeTypedList(pointsList);
        dest.writeString(turlName);
        dest.writeLong(retentionId);
        dest.writeInt(retentionType);
        dest.writeString(retentionUrl);
        dest.writeString(retentionName);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay public, static and named CREATOR for the framework and for
     * SzkjGoodsPayPopRespMapVO, which passes it to createTypedArrayList.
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

    /**
     * Returns the comma-separated text as stored, which may be null.
     */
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
     * Stores the given list reference itself, so later changes to that list show through getList.
     */
    public void setList(List<PayPopGoodsVO> list) {
        this.list = list;
    }

    public List<PayPopPointsVO> getPointsList() {
        return pointsList;
    }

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

    /**
     * Returns 0 both when 0 was set and when no value was ever set.
     */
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
