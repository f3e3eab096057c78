package com.zalberio.nfghddfg.model

/**
 * The newest app version: code is its version code, url the package, mandatory 1 forces it.
 */
data class SzkjAppRenewRespVO(
    var id: Long? = null,
    var code: Int? = null,
    var mandatory: Int? = null,
    var url: String? = null,
    var content: String? = null,
    var appCode: String? = null,
    var createTime: String? = null
) {
    fun isMandatoryUpdate(): Boolean = mandatory == 1

    fun hasUpdateContent(): Boolean = !content.isNullOrBlank()

    fun hasDownloadUrl(): Boolean = !url.isNullOrBlank()
}
