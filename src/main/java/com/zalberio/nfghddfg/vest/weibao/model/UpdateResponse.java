package com.zalberio.nfghddfg.vest.weibao.model;

/** Update check reply: code 0 is success; data carries the update info when there is one. */
public class UpdateResponse {
    private int code;
    private String msg;
    private UpdateData data;

    public boolean isSuccess() { return code == 0; }
    public String getMsg() { return msg; }
    public UpdateData getData() { return data; }
    public boolean hasUpdate() { return getUpdateInfo() != null; }
    public UpdateInfo getUpdateInfo() { return data != null ? data.getUpdateInfo() : null; }

    public static class UpdateData {
        private UpdateInfo updateInfo;

        public UpdateInfo getUpdateInfo() { return updateInfo; }
    }

    @Override
    public String toString() {
        return "UpdateResponse{code=" + code + ", msg='" + msg + "'}";
    }
}
