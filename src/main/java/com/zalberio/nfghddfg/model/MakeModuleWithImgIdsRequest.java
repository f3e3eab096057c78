/*
 * Bundles a module id, a list of image ids, a type code and optional text, with the Gson JSON keys
 * fixed by @SerializedName.
 */
package com.zalberio.nfghddfg.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MakeModuleWithImgIdsRequest {
    
    @SerializedName("moduleId")
    private long moduleId;
    
    @SerializedName("imgIds")
    private List<Long> imgIds;
    
    @SerializedName("type")
    private int type;
    
    @SerializedName("text")
    private String text;
    
    public MakeModuleWithImgIdsRequest(long moduleId, List<Long> imgIds, int type, String text) {
        this.moduleId = moduleId;
        // The caller's list is stored without copying, so later changes to it show up in this
        // object.
        this.imgIds = imgIds;
        this.type = type;
        this.text = text;
    }
    
    public MakeModuleWithImgIdsRequest(long moduleId, List<Long> imgIds, int type) {
        // text is not set by this constructor and stays null.
        this.moduleId = moduleId;
        this.imgIds = imgIds;
        this.type = type;
    }
    
    // Getters and setters
    public long getModuleId() {
        return moduleId;
    }
    
    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }
    
    public List<Long> getImgIds() {
        return imgIds;
    }
    
    public void setImgIds(List<Long> imgIds) {
        this.imgIds = imgIds;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
}
