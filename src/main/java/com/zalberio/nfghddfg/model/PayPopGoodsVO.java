/*
 * Holds one goods item: ids, names, prices, pay and renew settings, four content strings and
 * several numeric counts. It can pass between Android components as a Parcelable. Each field has a
 * getter and setter with no checks, and the only logic is the Parcel round trip. writeToParcel and
 * the Parcel constructor handle all 27 fields in one fixed order with matching types, and any
 * added or moved field must go to the same position in both.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPopGoodsVO implements Parcelable {
    
    private long id;
    private long areaId;
    private String name;
    private String iosId;
    private String productId;
    private String appName;
    private String description;
    private int status;
    private double price;
    private double otPrice;
    private String unit;
    private String period;
    private int payType;
    private int renew;
    private int hot;
    private String conent;
    private String conent1;
    private String conent2;
    private String conent3;
    private double rlPrice;
    private double rlRate;
    /**
     * goodboyTime and points are longs, while the counts after them are ints. The Parcel calls
     * must keep these widths.
     */
    private long goodboyTime;
    private long points;
    private int level;
    private int personaNum;
    private int objectNum;
    private int day;
    
    // Default constructor
    public PayPopGoodsVO() {}
    
    // Parcelable constructor
    protected PayPopGoodsVO(Parcel in) {
        // Reads in the exact sequence writeToParcel writes: two longs, five strings, an int, two
        // doubles, two strings, three ints, four strings, two doubles, two longs and four ints.
        this.id = in.readLong();
        this.areaId = in.readLong();
        this.name = in.readString();
        this.iosId = in.readString();
        this.productId = in.readString();
        this.appName = in.readString();
        this.description = in.readString();
        this.status = in.readInt();
        // Doubles must be read with readDouble. Reading one with a call of a different type would
        // shift every later field.
        this.price = in.readDouble();
        this.otPrice = in.readDouble();
        this.unit = in.readString();
        this.period = in.readString();
        this.payType = in.readInt();
        this.renew = in.readInt();
        this.hot = in.readInt();
        // Null strings survive the round trip: writeString records the null and readString returns
        // it.
        this.conent = in.readString();
        this.conent1 = in.readString();
        this.conent2 = in.readString();
        this.conent3 = in.readString();
        this.rlPrice = in.readDouble();
        this.rlRate = in.readDouble();
        this.goodboyTime = in.readLong();
        this.points = in.readLong();
        this.level = in.readInt();
        this.personaNum = in.readInt();
        this.objectNum = in.readInt();
        this.day = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order sets the layout that the Parcel constructor reads back, one call per
        // field, for 27 in all.
        dest.writeLong(this.id);
        dest.writeLong(this.areaId);
        dest.writeString(this.name);
        dest.writeString(this.iosId);
        dest.writeString(this.productId);
        dest.writeString(this.appName);
        dest.writeString(this.description);
        dest.writeInt(this.status);
        dest.writeDouble(this.price);
        dest.writeDouble(this.otPrice);
        dest.writeString(this.unit);
        dest.writeString(this.period);
        dest.writeInt(this.payType);
        dest.writeInt(this.renew);
        dest.writeInt(this.hot);
        dest.writeString(this.conent);
        dest.writeString(this.conent1);
        dest.writeString(this.conent2);
        dest.writeString(this.conent3);
        dest.writeDouble(this.rlPrice);
        dest.writeDouble(this.rlRate);
        dest.writeLong(this.goodboyTime);
        dest.writeLong(this.points);
        dest.writeInt(this.level);
        dest.writeInt(this.personaNum);
        dest.writeInt(this.objectNum);
        dest.writeInt(this.day);
    }
    
    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written values.
        return 0;
    }
    
    /**
     * Rebuilds instances through the Parcel constructor; newArray returns a typed array of the
     * requested size, with all entries null.
     */
    public static final Creator<PayPopGoodsVO> CREATOR = new Creator<PayPopGoodsVO>() {
        @Override
        public PayPopGoodsVO createFromParcel(Parcel in) {
            return new PayPopGoodsVO(in);
        }
        
        @Override
        public PayPopGoodsVO[] newArray(int size) {
            return new PayPopGoodsVO[size];
        }
    };
    
    // Getters and setters
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getAreaId() {
        return areaId;
    }
    
    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getIosId() {
        return iosId;
    }
    
    public void setIosId(String iosId) {
        this.iosId = iosId;
    }
    
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public double getPrice() {
        return price;
    }
    
    public void setPrice(double price) {
        // price and otPrice are stored separately, and nothing here relates or checks them.
        this.price = price;
    }
    
    public double getOtPrice() {
        return otPrice;
    }
    
    public void setOtPrice(double otPrice) {
        this.otPrice = otPrice;
    }
    
    public String getUnit() {
        return unit;
    }
    
    public void setUnit(String unit) {
        this.unit = unit;
    }
    
    public String getPeriod() {
        return period;
    }
    
    public void setPeriod(String period) {
        this.period = period;
    }
    
    public int getPayType() {
        return payType;
    }
    
    public void setPayType(int payType) {
        this.payType = payType;
    }
    
    public int getRenew() {
        return renew;
    }
    
    public void setRenew(int renew) {
        this.renew = renew;
    }
    
    public int getHot() {
        return hot;
    }
    
    public void setHot(int hot) {
        this.hot = hot;
    }
    
    public String getConent() {
        return conent;
    }
    
    public void setConent(String conent) {
        this.conent = conent;
    }
    
    public String getConent1() {
        return conent1;
    }
    
    public void setConent1(String conent1) {
        this.conent1 = conent1;
    }
    
    public String getConent2() {
        return conent2;
    }
    
    public void setConent2(String conent2) {
        this.conent2 = conent2;
    }
    
    public String getConent3() {
        return conent3;
    }
    
    public void setConent3(String conent3) {
        this.conent3 = conent3;
    }
    
    public double getRlPrice() {
        return rlPrice;
    }
    
    public void setRlPrice(double rlPrice) {
        this.rlPrice = rlPrice;
    }
    
    public double getRlRate() {
        return rlRate;
    }
    
    public void setRlRate(double rlRate) {
        this.rlRate = rlRate;
    }
    
    public long getGoodboyTime() {
        return goodboyTime;
    }
    
    public void setGoodboyTime(long goodboyTime) {
        this.goodboyTime = goodboyTime;
    }
    
    public long getPoints() {
        return points;
    }
    
    public void setPoints(long points) {
        this.points = points;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public int getPersonaNum() {
        return personaNum;
    }
    
    public void setPersonaNum(int personaNum) {
        this.personaNum = personaNum;
    }
    
    public int getObjectNum() {
        return objectNum;
    }
    
    public void setObjectNum(int objectNum) {
        this.objectNum = objectNum;
    }
    
    public int getDay() {
        return day;
    }
    
    public void setDay(int day) {
        // Like every setter in this class, this one stores the value with no range check.
        this.day = day;
    }
}
