/*
 * Adds a bearer token from stored user data to each outgoing request. On a 401 reply it blocks
 * while the token is refreshed asynchronously, then sends the original request once more with the
 * token read again. A per-thread counter limits this to one refresh per call. A failed or
 * timed-out refresh surfaces as TokenExpiredException, which the call sees as an IOException.
 */
package com.zalberio.nfghddfg.network.interceptor

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.MMKVManager
import com.zalberio.nfghddfg.utils.TokenRefreshManager
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TokenAuthInterceptor : Interceptor {

    companion object {
        private const val TAG = "TokenAuthInterceptor"
        
        private const val MAX_RETRY = 1

        private const val REFRESH_TIMEOUT_SEC = 10L
    }

    /**
     * Kept per thread so calls running on different threads do not share an attempt count; the
     * finally below resets it.
     */
    private val retryCount = ThreadLocal.withInitial { AtomicInteger(0) }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val authed = addAuthHeader(original)

        val response = chain.proceed(authed)
        if (response.code != 401) {
            return response
        }

        val attempt = retryCount.get().getAndIncrement()
        // With MAX_RETRY at 1, only attempt 0 refreshes; a 401 that arrives while this thread's
        // counter is already 1 is given up.
        if (attempt >= MAX_RETRY) {
            LogUtils.w(TAG, "401 超过最大重试次数,放弃")
            throw TokenExpiredException("max retry reached")
        }

        try {
            LogUtils.w(TAG, "收到 401,触发 refresh,retry=$attempt")
            val refreshed = refreshSync()

            if (!refreshed.first) {
                LogUtils.e(TAG, "refresh 失败,reason=${refreshed.second}")
                response.close()
                throw TokenExpiredException("refresh failed: ${refreshed.second}")
            }

            LogUtils.i(TAG, "refresh 成功,重试原请求")
            response.close()
            // This proceed does not run the retry logic again, so a second 401 is returned to the
            // caller as it is.
            return chain.proceed(addAuthHeader(original))
        } finally {
            retryCount.get().set(0)
        }
    }

    private fun addAuthHeader(original: Request): Request {
        // The !! throws if no token is stored, and an empty token sends the request without the
        // header.
        val token = MMKVManager.getUserAccessToken()!!
        if (token.isEmpty()) {
            return original
        }
        return original.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
    }

    // Blocks the calling thread until the asynchronous refresh reports back or times out
    private fun refreshSync(): Pair<Boolean, String> {
        val latch = CountDownLatch(1)
        val resultOk = Ref.BooleanRef()
        val resultReason = Ref.ObjectRef<String>()
        resultReason.element = "unknown"

        TokenRefreshManager.refreshAsync { success, reason ->
            resultOk.element = success
            resultReason.element = reason
            latch.countDown()
        }

        // Waits at most 10 seconds; the latch also makes the callback's writes visible to this
        // thread.
        val completed = latch.await(REFRESH_TIMEOUT_SEC, TimeUnit.SECONDS)
        if (!completed) {
            LogUtils.e(TAG, "refresh 超时(${REFRESH_TIMEOUT_SEC} s)")
            return false to "timeout"
        }
        return resultOk.element to resultReason.element
    }
}
