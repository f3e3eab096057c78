package com.zalberio.nfghddfg.model

/**
 * A change to the user's face library: type 1 adds, 2 deletes (by id), 3 updates.
 */
data class UserImgReqVO @JvmOverloads constructor(val type: Int, val title: String? = null, val url: String? = null, val id: Long? = null) {
    constructor(type: Int, id: Long?) : this(type, null, null, id)
}
