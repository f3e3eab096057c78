package com.zalberio.nfghddfg.model

import com.google.gson.annotations.SerializedName

/**
 * 图片转存结果VO
 */
data class SzkjUserImgRespAPPVO(
    @SerializedName("id")
    var id: Long? = null,

    @SerializedName("oldUrl")
    var oldUrl: String? = null,

    @SerializedName("url")
    var url: String? = null
)
