/*
 * Holds one purchasable item's data and lets Android pass it between components as a Parcelable.
 * The Parcel constructor and writeToParcel handle the same 27 fields in the same order. The static
 * CREATOR is what the framework calls to rebuild instances and arrays of them. Apart from that
 * pairing, the class is plain fields whose getters and setters store and return values unchanged.
 * Lists of these objects travel inside SzkjGoodsPayPopRespVO, which rebuilds them through this
 * CREATOR.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPopGoodsVO implements Parcelable {

    private long id;

    private long areaId;

    private String name;

    private String iosId;

    private String productId;

    private String appName;

    /**
     * 商品描述
     */
    private String description;

    /**
     * 商品状态
     */
    private int status;

    private double price;

    private double otPrice;

    private String unit;

    private String period;

    private int payType;

    /**
     * 续费类型
     */
    private int renew;

    /**
     * 是否热销（0：否；1：是）
     */
    private int hot;

    private String conent;

    private String conent1;

    private String conent2;

    private String conent3;

    private double rlPrice;

    private double rlRate;

    private long goodboyTime;

    private long points;

    private int level;

    private int personaNum;

    private int objectNum;

    private int day;

    /**
     * Leaves every primitive at 0 and every String at null, so a freshly built item has hot,
     * status and renew all 0 until a setter or a parser fills them.
     */
    public PayPopGoodsVO(){

    }

    /**
     * Reads fields back strictly in the order writeToParcel wrote them. Adding, removing or
     * reordering a field on only one side shifts every later read; for example, reading a long
     * where an int was written garbles all the values after it.
     */
    protected PayPopGoodsVO(Parcel in) {
        id = in.readLong();
        areaId = in.readLong();
        name = in.readString();
        iosId = in.readString();
        productId = in.readString();
        appName = in.readString();
        description = in.readString();
        status = in.readInt();
        // Doubles cross the Parcel bit for bit, so a price of 9.9 written there reads back as
        // exactly the same double.
        price = in.readDouble();
        otPrice = in.readDouble();
        unit = in.readString();
        period = in.readString();
        payType = in.readInt();
        renew = in.readInt();
        hot = in.readInt();
        conent = in.readString();
        conent1 = in.readString();
        conent2 = in.readString();
        conent3 = in.readString();
        rlPrice = in.readDouble();
        rlRate = in.readDouble();
        goodboyTime = in.readLong();
        points = in.readLong();
        level = in.readInt();
        personaNum = in.readInt();
        objectNum = in.readInt();
        day = in.readInt();
    }

    /**
     * Writes the 27 fields in the same order the Parcel constructor reads them. Null Strings are
     * written as null and come back as null, so no field needs a default before parceling. flags
     * goes unused because no field here is itself a Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(areaId);
        dest.writeString(name);
        dest.writeString(iosId);
        dest.writeString(productId);
        dest.writeString(appName);
        dest.writeString(description);
        dest.writeInt(status);
        dest.writeDouble(price);
        dest.writeDouble(otPrice);
        dest.writeString(unit);
        dest.writeString(period);
        dest.writeInt(payType);
        dest.writeInt(renew);
        dest.writeInt(hot);
        dest.writeString(conent);
        dest.writeString(conent1);
        dest.writeString(conent2);
        dest.writeString(conent3);
        dest.writeDouble(rlPrice);
        dest.writeDouble(rlRate);
        dest.writeLong(goodboyTime);
        dest.writeLong(points);
        dest.writeInt(level);
        dest.writeInt(personaNum);
        dest.writeInt(objectNum);
        dest.writeInt(day);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework looks up this public static field by the name CREATOR, so it must keep that
     * name. createFromParcel hands the whole Parcel to the protected constructor.
     */
    public static final Creator<PayPopGoodsVO> CREATOR = new Creator<PayPopGoodsVO>() {
        @Override
        public PayPopGoodsVO createFromParcel(Parcel in) {
            return new PayPopGoodsVO(in);
        }

        @Override
        public PayPopGoodsVO[] newArray(int size) {
            // Only allocates an array of nulls of the requested size; the slots are filled
            // afterwards.
            return new PayPopGoodsVO[size];
        }
    };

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

    /**
     * Stores any int unchanged; the 0/1 meaning given in the field comment is not enforced here.
     */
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

    /**
     * Returns 0 both when 0 was set and when nothing was set or parceled, so the two cases look
     * the same to callers.
     */
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
