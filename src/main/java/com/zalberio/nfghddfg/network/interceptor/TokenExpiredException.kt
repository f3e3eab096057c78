package com.zalberio.nfghddfg.network.interceptor

/**
 * Unchecked; thrown when a 401 cannot be resolved by refreshing the token.
 */
class TokenExpiredException(message: String) : RuntimeException(message)
