/*
 * Pairs a group name with an int count, devs. Both are set in the only constructor, since there is
 * no no-argument one, and both can be changed through the setters.
 */
package com.zalberio.nfghddfg.model;

public class GroupInfo {
    private String gpname;
    private int devs;

    public String getGpname() {
        return gpname;
    }

    public void setGpname(String gpname) {
        this.gpname = gpname;
    }

    public int getDevs() {
        return devs;
    }

    public void setDevs(int devs) {
        this.devs = devs;
    }

    public GroupInfo(String gpname, int devs) {
        this.gpname = gpname;
        this.devs = devs;
    }
}
