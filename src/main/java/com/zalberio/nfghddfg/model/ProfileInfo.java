/*
 * Holds account profile data in three strings and four int counters, each bound by @SerializedName
 * to a JSON key of the same name. No constructor is declared, so the implicit no-argument one is
 * used, and keys missing from the JSON leave the strings null and the counters 0.
 */
package com.zalberio.nfghddfg.model;

import com.google.gson.annotations.SerializedName;

public class ProfileInfo {
    /**
     * The annotation, not the field name, decides the JSON key, so renaming a field keeps the
     * mapping.
     */
    @SerializedName("account")
    private String account;
    @SerializedName("userName")
    private String userName;
    @SerializedName("phoneNum")
    private String phoneNum;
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
