package com.android.mt.wxapi

/**
 * Immutable holder for an access token, refresh token, expiry, scope and two user identifiers.
 */
data class WXLogin(
    val access_token: String,
    val expires_in: Int,
    val openid: String,
    val refresh_token: String,
    val scope: String,
    val unionid: String
)
