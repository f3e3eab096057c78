package com.zalberio.nfghddfg.common

import com.zalberio.nfghddfg.vest._base.VestConfig

/**
 * App-wide values: the audit switch, the session token for H5 and upload requests, and the
 * brand texts of the current vest.
 */
object Const {

    /** true in audit mode (payPop viewType 0): features are free and no pay pop-up shows */
    @JvmField
    var isFree: Boolean = false

    /** the logged-in user's access token; TokenManager keeps it in step with the stored one */
    @JvmField
    var appToken: String = ""

    val companyName: String
        get() = VestConfig.current.company

    val icpLicense: String
        get() = VestConfig.current.beian

    enum class AppType { AI_PHOTO }
}
