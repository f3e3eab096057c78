/*
 * Fields are set only by the constructors, and imgIds holds the caller's list reference itself.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import java.util.List;

/** Creation request with uploaded image ids. */
public class MakeModuleWithImgIdsRequest {
    private long moduleId;
    private List<Long> imgIds;
    private int type;
    /**
     * Null unless the four-argument constructor, which chains to the three-argument one, sets it.
     */
    private String text;

    public MakeModuleWithImgIdsRequest(long moduleId, List<Long> imgIds, int type) {
        this.moduleId = moduleId;
        this.imgIds = imgIds;
        this.type = type;
    }

    public MakeModuleWithImgIdsRequest(long moduleId, List<Long> imgIds, int type, String text) {
        this(moduleId, imgIds, type);
        this.text = text;
    }
}
