/*
 * Maps a user profile JSON object onto fields through Gson, with plain getters and setters and no
 * other logic.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息
 */
public class ProfileInfo {
    /**
     * Gson binds the JSON key named in each annotation to the field below it. Renaming a Java
     * field is therefore harmless, but changing an annotation string stops that key from being
     * read.
     */
    @SerializedName("account")
    private String account;
    @SerializedName("userName")
    private String userName;
    @SerializedName("phoneNum")
    private String phoneNum;
    /**
     * A key missing from the JSON leaves its field at the Java default: 0 for the int counts and
     * null for the Strings.
     */
    @SerializedName("devs")
    private int devs;
    @SerializedName("users")
    private int users;
    @SerializedName("upSourceTimes")
    private int upSourceTimes;
    @SerializedName("upAdvrTimes")
    private int upAdvrTimes;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public int getDevs() {
        return devs;
    }

    public void setDevs(int devs) {
        this.devs = devs;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getUpSourceTimes() {
        return upSourceTimes;
    }

    public void setUpSourceTimes(int upSourceTimes) {
        this.upSourceTimes = upSourceTimes;
    }

    public int getUpAdvrTimes() {
        return upAdvrTimes;
    }

    public void setUpAdvrTimes(int upAdvrTimes) {
        this.upAdvrTimes = upAdvrTimes;
    }
}
