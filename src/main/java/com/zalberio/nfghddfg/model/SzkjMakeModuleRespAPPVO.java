package com.zalberio.nfghddfg.model;

import java.util.List;

/**
 * A creation job: result is the request id (or the first result), resultList the finished
 * results; status 1 processing, 2 done, 3 failed.
 */
public class SzkjMakeModuleRespAPPVO {

    private Integer status;
    private String result;
    private List<String> resultList;

    public Integer getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public List<String> getResultList() {
        return resultList;
    }

    public boolean isProcessing() {
        return status != null && status == 1;
    }

    public boolean isSuccess() {
        return status != null && status == 2;
    }

    public boolean isFailed() {
        return status != null && status == 3;
    }
}
