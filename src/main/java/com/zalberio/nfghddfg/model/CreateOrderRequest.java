/*
 * Carries the values for an order: a pay type, a goods id, a distinct id string and a type code.
 * They are set through a constructor or the setters. writeToParcel and the Parcel constructor
 * share a fixed order of int, long, String, int, and toString prints all four.
 */
package com.zalberio.nfghddfg.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateOrderRequest implements Parcelable {
    
    private int payType; // 支付类型
    private long goodsId; // 商品ID
    private String distinctId;
    private int type;
    
    // Default constructor
    public CreateOrderRequest() {}
    
    // Constructor without type
    public CreateOrderRequest(int payType, long goodsId, String distinctId) {
        // type is not set here and stays 0.
        this.payType = payType;
        this.goodsId = goodsId;
        this.distinctId = distinctId;
    }
    
    // Constructor with type
    public CreateOrderRequest(int payType, long goodsId, String distinctId, int type) {
        this.payType = payType;
        this.goodsId = goodsId;
        this.distinctId = distinctId;
        this.type = type;
    }
    
    // Parcelable constructor
    protected CreateOrderRequest(Parcel in) {
        // The order and types must match writeToParcel. goodsId is a long, so reading it as an int
        // would shift distinctId and type.
        this.payType = in.readInt();
        this.goodsId = in.readLong();
        this.distinctId = in.readString();
        this.type = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.payType);
        dest.writeLong(this.goodsId);
        dest.writeString(this.distinctId);
        dest.writeInt(this.type);
    }
    
    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }
    
    public static final Creator<CreateOrderRequest> CREATOR = new Creator<CreateOrderRequest>() {
        @Override
        public CreateOrderRequest createFromParcel(Parcel in) {
            return new CreateOrderRequest(in);
        }
        
        @Override
        public CreateOrderRequest[] newArray(int size) {
            return new CreateOrderRequest[size];
        }
    };
    
    // Getters and setters
    public int getPayType() {
        return payType;
    }
    
    public void setPayType(int payType) {
        this.payType = payType;
    }
    
    public long getGoodsId() {
        return goodsId;
    }
    
    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }
    
    public String getDistinctId() {
        return distinctId;
    }
    
    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        // distinctId is wrapped in single quotes. For example, payType 1, goodsId 5 and distinctId
        // "a" with no type give CreateOrderRequest{payType=1, goodsId=5, distinctId='a', type=0},
        // and a null id prints 'null'.
        return "CreateOrderRequest{" +
                "payType=" + payType +
                ", goodsId=" + goodsId +
                ", distinctId='" + distinctId + '\'' +
                ", type=" + type +
                '}';
    }
}
