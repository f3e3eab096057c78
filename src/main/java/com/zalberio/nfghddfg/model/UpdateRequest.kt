package com.zalberio.nfghddfg.model

/**
 * The update check's request.
 */
data class UpdateRequest(val appId: Int, val platform: String?, val version: String?, val channel: String?)
