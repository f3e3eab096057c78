package com.zalberio.nfghddfg.utils

/**
 * Paid features: open only to a member whose membership has not expired.
 */
object PayUtils {

    @JvmStatic
    fun canBusiness(): Boolean = UserInfoManager.getInstance().isActiveMember()
}
