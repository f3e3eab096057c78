package com.zalberio.nfghddfg.network.interceptor

/**
 * Thrown when a 401 cannot be resolved by refreshing the token. An IOException, so OkHttp hands it
 * to the call's onFailure.
 */
class TokenExpiredException(message: String) : java.io.IOException(message)
