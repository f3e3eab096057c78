package com.zalberio.nfghddfg.vest.weibao.model;

import java.util.List;

/** A creation's state: status 1 processing, 2 done, 3 failed (as the works list reads it); result holds the request id or the result. */
public class SzkjMakeModuleRespAPPVO {
    private Integer status;
    private String result;
    private List<String> resultList;

    public Integer getStatus() { return status; }
    public String getResult() { return result; }
    public List<String> getResultList() { return resultList; }
    public boolean isProcessing() { return status != null && status == 1; }
    public boolean isSuccess() { return status != null && status == 2; }
    public boolean isFailed() { return status != null && status == 3; }
}
