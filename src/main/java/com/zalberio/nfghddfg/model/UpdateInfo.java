/*
 * Maps an app-update response onto Java fields through Gson, where each @SerializedName ties a
 * field to a JSON key. Fields can be renamed freely, but the keys must match the response. Two
 * derived views sit on top of the raw data: isForceUpdate turns the int flag into a boolean, and
 * getUpdateContentString joins the content lines for display. The class is not Parcelable and does
 * no validation.
 */
package com.zalberio.nfghddfg.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 应用更新信息数据模型
 * 对应接口响应数据结构
 */
public class UpdateInfo {
    
    /** 状态码 */
    @SerializedName("code")
    private int code;
    
    /** 下载链接 */
    @SerializedName("download_url")
    private String downloadUrl;
    
    /** 当前版本号 */
    @SerializedName("curversion")
    private String curversion;
    
    /** 更新标题 */
    @SerializedName("update_title")
    private String updateTitle;
    
    /** 更新内容列表 */
    @SerializedName("update_content")
    private List<String> updateContent;
    
    /** 更新类型：1-强制更新，其他-普通更新 */
    @SerializedName("isForce")
    private int isForce;
    
    /**
     * Gives Gson an instance to fill; any JSON key that is missing leaves its field at 0 or null.
     */
    public UpdateInfo() {}
    
    /**
     * 获取状态码
     * @return 状态码
     */
    public int getCode() {
        return code;
    }
    
    /**
     * 设置状态码
     * @param code 状态码
     */
    public void setCode(int code) {
        this.code = code;
    }
    
    /**
     * 获取下载链接
     * @return 下载链接
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    /**
     * 设置下载链接
     * @param downloadUrl 下载链接
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
    
    /**
     * 获取当前版本号
     * @return 当前版本号
     */
    public String getCurversion() {
        return curversion;
    }
    
    /**
     * 设置当前版本号
     * @param curversion 当前版本号
     */
    public void setCurversion(String curversion) {
        this.curversion = curversion;
    }
    
    /**
     * 获取更新标题
     * @return 更新标题
     */
    public String getUpdateTitle() {
        return updateTitle;
    }
    
    /**
     * 设置更新标题
     * @param updateTitle 更新标题
     */
    public void setUpdateTitle(String updateTitle) {
        this.updateTitle = updateTitle;
    }
    
    /**
     * 获取更新内容列表
     * @return 更新内容列表
     */
    public List<String> getUpdateContent() {
        return updateContent;
    }
    
    /**
     * 设置更新内容列表
     * @param updateContent 更新内容列表
     */
    public void setUpdateContent(List<String> updateContent) {
        this.updateContent = updateContent;
    }
    
    /**
     * 获取更新类型
     * @return 更新类型：1-强制更新，其他-普通更新
     */
    public int getIsForce() {
        return isForce;
    }
    
    /**
     * 设置更新类型
     * @param isForce 更新类型：1-强制更新，其他-普通更新
     */
    public void setIsForce(int isForce) {
        this.isForce = isForce;
    }
    
    /**
     * 是否强制更新
     * @return true：强制更新，false：普通更新
     */
    public boolean isForceUpdate() {
        // Only the exact value 1 counts as forced. A value of 0, 2, or a missing key, which leaves
        // the default 0, all return false.
        return isForce == 1;
    }
    
    /**
     * 获取更新内容字符串（用于显示）
     * @return 更新内容的字符串表示
     */
    public String getUpdateContentString() {
        // Returns an empty string instead of null, so a caller can display the result directly.
        if (updateContent == null || updateContent.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so ["a", "b", "c"] becomes "a\nb\nc" with no
        // trailing newline, and a single item comes back unchanged. A null element is appended as
        // the text "null".
        for (int i = 0; i < updateContent.size(); i++) {
            sb.append(updateContent.get(i));
            if (i < updateContent.size() - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    @Override
    public String toString() {
        // Prints the full download URL and content list. Strings are quoted, and null fields
        // appear as null.
        return "UpdateInfo{" +
                "code=" + code +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", curversion='" + curversion + '\'' +
                ", updateTitle='" + updateTitle + '\'' +
                ", updateContent=" + updateContent +
                ", isForce=" + isForce +
                '}';
    }
}
