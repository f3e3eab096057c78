/*
 * Holds the bridge's fixed settings: protocol versions, timeouts, allowlists for method names,
 * pages, tabs, hosts and URL query keys, the numeric result codes and the slow-call threshold. In
 * this document, BaseJSInterface reads Code.OK, PARAM_ERROR, SYSTEM_ERROR and SLOW_THRESHOLD_MS,
 * and the other values are only declared here.
 */
package com.zalberio.nfghddfg.bridge

object BridgeConfig {

    const val VERSION = "1.1.0"
    /**
     * The set holds the current VERSION and two earlier ones; as a set of strings it matches whole
     * values only, so "1.1" would not be a member.
     */
    val SUPPORTED_VERSIONS = setOf("1.1.0", "1.0.0", "0.9.0")

    // ===== 超时（毫秒） =====
    const val DEFAULT_TIMEOUT_MS = 5_000L
    /**
     * Payment gets 60 s, twelve times the 5 s default; location uses the same length as the
     * default, and refresh uses twice it.
     */
    const val PAY_TIMEOUT_MS = 60_000L
    const val GET_LOCATION_TIMEOUT_MS = 5_000L
    const val REFRESH_TIMEOUT_MS = 10_000L

    // ===== 方法白名单 =====
    val METHOD_WHITELIST = setOf(
        "common.getHeaders",
        "common.getUserInfo",
        "common.log",
        "common.getTabList",
        "common.getCategoryList",
        "common.getTemplateList",
        "common.getBannerList",
        "common.getUserWorks",
        "common.buildH5Url",
        "common.tokenRefreshed",
        "common.tokenInvalidated",
        "router.switchTab",
        "router.openTemplate",
        "router.openPage",
        "router.toLogin",
        "pay.showVip",
        "permission.requestCamera",
        "permission.requestAlbum",
        "token.refresh"
    )

    // ===== 统一路由页面白名单 =====
    val PAGE_WHITELIST = setOf(
        "myProfile", "pointsBuy", "pointsDetail",
        "favorite", "worksCollection", "customerService", "daka", "membership",
        "privacyPolicy", "userAgreement", "category", "bannerCollection",
        "tool"
    )

    // ===== Tab 名称白名单（4个） =====
    val TAB_WHITELIST = setOf("home", "face", "works", "mine")

    // ===== Host白名单 =====
    val ALLOWED_HOSTS = setOf(
        "newhome.app.example",
        "webswaptest.app.example",
        "webswap.app.example",
        "static.app.example",
        "apitest.app.example",
        "api.app.example"
    )

    // ===== H5 URL 前缀 =====
    val H5_HOST_PREFIX = "https://webswap.app.example"

    // ===== H5 secret =====
    @JvmStatic
    val h5Secret = "YOUR_H5_SECRET"

    // ===== URL query key 白名单 =====
    val URL_QUERY_ALLOWLIST = setOf(
        "appCode", "apkCode", "areaCode", "systemType", "version",
        "from", "tabId", "channelCode", "language"
    )

    // ===== 定制参数 =====
    val APP_CODE = "mmxj"

    // ===== 错误码常量 =====
    object Code {
        /**
         * Codes are grouped by leading digit: 1xxx for request validation, 2xxx for login and
         * token state, 3xxx for permissions and user choice, 4xxx for pages and configuration,
         * 5001 for system failure and 9xxx for timeout and version. OK is 0, and call checks for
         * it before it dispatches.
         */
        const val OK = 0
        const val PARAM_ERROR = 1001
        const val METHOD_NOT_ALLOWED = 1002
        const val TS_EXPIRED = 1003
        const val PARAMS_TOO_LARGE = 1004
        const val SIGN_INVALID = 1005

        const val NOT_LOGIN = 2001
        const val TOKEN_EXPIRED = 2002
        const val TOKEN_REFRESH_FAILED = 2003

        const val PERMISSION_DENIED = 3001
        const val PERMISSION_PERMANENTLY_DENIED = 3002
        const val USER_CANCELLED = 3003

        const val PAGE_NOT_ALLOWED = 4001
        const val CONFIG_MISSING = 4002

        const val SYSTEM_ERROR = 5001
        const val TIMEOUT = 9001
        const val VERSION_MISMATCH = 9002
    }

    /**
     * The check uses a strict greater-than, so a call taking 51 ms logs a warning and one taking
     * exactly 50 ms does not.
     */
    const val SLOW_THRESHOLD_MS = 50L
}
