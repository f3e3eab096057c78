package com.zalberio.nfghddfg.model

/**
 * Phone binding: type 1 sends a code to tel, type 2 binds tel with that code.
 */
data class UserTelRequest @JvmOverloads constructor(val type: Int, val tel: String?, val code: String? = null)
