package com.zalberio.nfghddfg.vest.weibao.model;

/** Phone operation: type 1 sends a code, 2 binds with the code. */
public class UserTelRequest {
    private int type;
    private String tel;
    private String code;

    public UserTelRequest(int type, String tel) {
        this.type = type;
        this.tel = tel;
    }

    public UserTelRequest(int type, String tel, String code) {
        this(type, tel);
        this.code = code;
    }
}
