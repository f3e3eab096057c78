package com.zalberio.nfghddfg.vest.weibao.model;

/** Login reply: user id, tokens and whether a phone number is bound. */
public class AppAuthLoginRespVO {
    private Long userId;
    private String accessToken;
    private String refreshToken;
    private String expiresTime;
    private Integer telnumType;

    public Long getUserId() { return userId; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getExpiresTime() { return expiresTime; }
    public Integer getTelnumType() { return telnumType; }
}
