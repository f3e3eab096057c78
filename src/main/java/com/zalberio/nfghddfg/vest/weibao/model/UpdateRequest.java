/*
 * The constructor sets all four fields, toString prints each of them with the three strings
 * quoted, and there are no getters.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** Update check request. */
public class UpdateRequest {
    private int channelId;
    private String platform;
    private String version;
    private String channelCode;

    public UpdateRequest(int channelId, String platform, String version, String channelCode) {
        this.channelId = channelId;
        this.platform = platform;
        this.version = version;
        this.channelCode = channelCode;
    }

    @Override
    public String toString() {
        // A null string prints as null inside the quotes.
        return "UpdateRequest{channelId=" + channelId + ", platform='" + platform + "', version='" + version + "', channelCode='" + channelCode + "'}";
    }
}
