/*
 * Paging request body: Gson serializes page number and page size.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import com.google.gson.annotations.SerializedName

data class UserOpusListReqVO(
    @SerializedName("pageNo")
    val pageNo: Int,

    @SerializedName("pageSize")
    val pageSize: Int
)
