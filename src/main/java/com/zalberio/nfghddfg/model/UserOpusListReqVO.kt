/*
 * Request body for a paged opus list, giving the page number and page size.
 */
package com.zalberio.nfghddfg.model

import com.google.gson.annotations.SerializedName

data class UserOpusListReqVO(
    @SerializedName("pageNo") val pageNo: Int,
    @SerializedName("pageSize") val pageSize: Int
)
