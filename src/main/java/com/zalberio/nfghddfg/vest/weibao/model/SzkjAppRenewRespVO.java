/*
 * Filled through setters, then queried through the is and has helpers, which treat null and empty
 * alike, so callers need no null checks of their own.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** The newest app version: code, mandatory flag (1 forced), download url and notes. */
public class SzkjAppRenewRespVO {
    private Long id;
    private Integer code;
    private Integer mandatory;
    private String url;
    private String content;
    private String appCode;
    private String createTime;

    public Integer getCode() { return code; }
    public String getUrl() { return url; }
    public String getContent() { return content; }
    /**
     * Only exactly 1 counts as mandatory; null, 0 or 2 all mean optional. The value is unboxed
     * only after the null check.
     */
    public boolean isMandatoryUpdate() { return mandatory != null && mandatory == 1; }
    public boolean hasUpdateContent() { return content != null && !content.isEmpty(); }
    public boolean hasDownloadUrl() { return url != null && !url.isEmpty(); }
    public void setId(Long id) { this.id = id; }
    public void setCode(Integer code) { this.code = code; }
    public void setMandatory(Integer mandatory) { this.mandatory = mandatory; }
    public void setUrl(String url) { this.url = url; }
    public void setContent(String content) { this.content = content; }
    public void setAppCode(String appCode) { this.appCode = appCode; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }

    @Override
    public String toString() {
        // Prints only code, mandatory and url; content, id, appCode and createTime are left out.
        return "SzkjAppRenewRespVO{code=" + code + ", mandatory=" + mandatory + ", url='" + url + "'}";
    }
}
