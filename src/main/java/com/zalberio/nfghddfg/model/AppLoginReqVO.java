/*
 * Login request carrying a model id and a device identifier string, both boxed and nullable, with
 * getters, setters and a toString that prints both.
 */
package com.zalberio.nfghddfg.model;

/**
 * app登录 Request VO
 */
public class AppLoginReqVO {

    /**
     * 用户型号 id
     */
    private Integer model;

    /**
     * 设备标识符
     */
    private String udid;

    public AppLoginReqVO() {
    }

    /**
     * Stores either argument as given, null included.
     */
    public AppLoginReqVO(Integer model, String udid) {
        this.model = model;
        this.udid = udid;
    }

    public Integer getModel() {
        return model;
    }

    public String getUdid() {
        return udid;
    }

    public void setModel(Integer model) {
        this.model = model;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    @Override
    public String toString() {
        return "AppLoginReqVO{" +
                "model=" + model +
                ", udid='" + udid + '\'' +
                '}';
    }
}
