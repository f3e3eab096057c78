/*
 * Fields are set only by the constructor. model is boxed, so it may be null, as may udid.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** Device login request: model and device id. */
public class AppLoginReqVO {
    private Integer model;
    private String udid;

    public AppLoginReqVO(Integer model, String udid) {
        this.model = model;
        this.udid = udid;
    }

    public Integer getModel() { return model; }
    public String getUdid() { return udid; }
}
