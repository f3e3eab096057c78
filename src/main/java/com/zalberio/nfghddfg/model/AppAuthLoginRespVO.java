/*
 * Plain holder for a login result: user id, access and refresh tokens, an expiry time kept as a
 * string, and a phone-number status. It has getters, setters and a toString that lists all five
 * fields, both tokens included.
 */
package com.zalberio.nfghddfg.model;

/**
 * App  登录 Response VO
 */
public class AppAuthLoginRespVO {

    /**
     * 用户 id
     */
    private Long userId;
    /**
     * 访问令牌
     */
    private String accessToken;
    /**
     * 刷新令牌
     */
    private String refreshToken;
    /**
     * 过期时间
     */
    private String expiresTime;

    /**
     * 手机号状态
     */
    private Integer telnumType;

    /**
     * Leaves every field null.
     */
    public AppAuthLoginRespVO() {
    }

    /**
     * Leaves telnumType null; the five-argument constructor below also sets it.
     */
    public AppAuthLoginRespVO(Long userId, String accessToken, String refreshToken, String expiresTime) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresTime = expiresTime;
    }

    public AppAuthLoginRespVO(Long userId, String accessToken, String refreshToken, String expiresTime, Integer telnumType) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresTime = expiresTime;
        this.telnumType = telnumType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns a boxed Integer that is null when never set, so unboxing it into an int throws
     * NullPointerException. The same holds for getUserId.
     */
    public Integer getTelnumType() {
        return telnumType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresTime(String expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTelnumType(Integer telnumType) {
        this.telnumType = telnumType;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "AppAuthLoginRespVO{" +
                "userId=" + userId +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresTime='" + expiresTime + '\'' +
                ", telnumType=" + telnumType +
                '}';
    }
}
