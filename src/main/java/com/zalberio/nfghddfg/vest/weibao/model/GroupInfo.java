package com.zalberio.nfghddfg.vest.weibao.model;

/** A device group: name and device count. */
public class GroupInfo {
    private String gpname;
    private int devs;

    public GroupInfo(String gpname, int devs) {
        this.gpname = gpname;
        this.devs = devs;
    }

    public String getGpname() { return gpname; }
    public int getDevs() { return devs; }
}
