/*
 * Holds update-check data that Gson parses from the keys named in the annotations. Two helpers
 * derive values from it: isForceUpdate turns the isForce flag into a boolean, and
 * getUpdateContentString joins the content list into newline-separated text.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateInfo {
    @SerializedName("code")
    private int code;
    @SerializedName("download_url")
    private String downloadUrl;
    @SerializedName("curversion")
    private String curversion;
    @SerializedName("update_title")
    private String updateTitle;
    @SerializedName("update_content")
    private List<String> updateContent;
    /**
     * isForceUpdate compares this with exactly 1, so any other value, such as 0 or 2, counts as a
     * normal update.
     */
    @SerializedName("isForce")
    private int isForce;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCurversion() {
        return curversion;
    }

    public void setCurversion(String curversion) {
        this.curversion = curversion;
    }

    public String getUpdateTitle() {
        return updateTitle;
    }

    public void setUpdateTitle(String updateTitle) {
        this.updateTitle = updateTitle;
    }

    public List<String> getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(List<String> updateContent) {
        this.updateContent = updateContent;
    }

    public int getIsForce() {
        return isForce;
    }

    public void setIsForce(int isForce) {
        this.isForce = isForce;
    }

    /**
     * 判断是否强制更新
     *
     * @return true表示强制更新，false表示普通更新
     */
    public boolean isForceUpdate() {
        return isForce == 1;
    }

    /**
     * 获取更新内容的格式化文本
     *
     * @return 格式化的更新内容，每个更新项占一行
     */
    public String getUpdateContentString() {
        // Null and empty lists both give the empty string, so callers never receive null from this
        // method.
        if (updateContent == null || updateContent.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < updateContent.size(); i++) {
            builder.append(updateContent.get(i));
            // Adds a newline only between items; for example, ["Fix A", "Fix B"] gives "Fix A\nFix
            // B" with no trailing newline.
            if (i < updateContent.size() - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Null fields print as the word null, for example downloadUrl='null', and updateContent
        // prints in the List's own toString form.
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
