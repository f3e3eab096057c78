package com.zalberio.nfghddfg.vest.weibao.model;

/** Creation request with a face of the library. */
public class MakeModuleRequest {
    private long moduleId;
    private int faceId;
    private String content;

    public MakeModuleRequest(long moduleId, int faceId, String content) {
        this.moduleId = moduleId;
        this.faceId = faceId;
        this.content = content;
    }
}
