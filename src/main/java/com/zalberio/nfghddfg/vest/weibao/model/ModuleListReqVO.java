/*
 * Fields are set once by the constructor. tabId and categoryId are boxed, so either may be null.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** One page of a category's templates. */
public class ModuleListReqVO {
    private int pageNo;
    private int pageSize;
    private Long tabId;
    private Long categoryId;

    public ModuleListReqVO(int pageNo, int pageSize, Long tabId, Long categoryId) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.tabId = tabId;
        this.categoryId = categoryId;
    }
}
