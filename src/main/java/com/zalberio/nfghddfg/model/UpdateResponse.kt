package com.zalberio.nfghddfg.model

/**
 * The update check's reply: code 0 is success; data holds the update when there is one.
 */
data class UpdateResponse(val code: Int = 0, val msg: String? = null, val data: UpdateData? = null) {

    data class UpdateData(val updateInfo: UpdateInfo? = null)

    fun isSuccess(): Boolean = code == 0

    fun hasUpdate(): Boolean = data?.updateInfo != null

    fun getUpdateInfo(): UpdateInfo? = data?.updateInfo
}
