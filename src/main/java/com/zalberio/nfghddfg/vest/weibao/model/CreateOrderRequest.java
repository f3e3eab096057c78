/*
 * Fields are written only by the constructors and have no getters.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** Order request: pay type, goods and device id. */
public class CreateOrderRequest {
    private int payType;
    private long goodsId;
    private String distinctId;
    /**
     * Boxed, so it stays null when the three-argument constructor is used; the four-argument one
     * chains to it and then sets type.
     */
    private Integer type;

    public CreateOrderRequest(int payType, long goodsId, String distinctId) {
        this.payType = payType;
        this.goodsId = goodsId;
        this.distinctId = distinctId;
    }

    public CreateOrderRequest(int payType, long goodsId, String distinctId, int type) {
        this(payType, goodsId, distinctId);
        this.type = type;
    }
}
