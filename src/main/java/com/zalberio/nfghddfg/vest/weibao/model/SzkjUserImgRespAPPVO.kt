package com.zalberio.nfghddfg.vest.weibao.model

import com.google.gson.annotations.SerializedName

/**
 * 用户照片响应VO类
 */
data class SzkjUserImgRespAPPVO(
    /**
     * id
     */
    @SerializedName("id")
    var id: Long? = null,

    /**
     * 旧url
     */
    @SerializedName("oldUrl")
    var oldUrl: String? = null,

    /**
     * 地址
     */
    @SerializedName("url")
    var url: String? = null
)
