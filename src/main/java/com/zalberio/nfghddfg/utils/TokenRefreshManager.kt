package com.zalberio.nfghddfg.utils

import android.content.Intent
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.cache.WebViewEventBus
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO
import com.zalberio.nfghddfg.network.RetrofitManager
import com.zalberio.nfghddfg.repository.PublicRepository
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Gets a new token when the server refuses the stored one (HTTP 401): the device logs in again,
 * as the splash does. If that fails the tokens are cleared and the app's launcher screen (the
 * splash) opens for a new login.
 * Calls that come while a refresh runs wait for its result. Open H5 pages hear of either outcome.
 */
object TokenRefreshManager {

    private const val TAG = "TokenRefreshManager"

    private val waiting = ArrayList<(Boolean, String) -> Unit>()

    suspend fun refresh(): Pair<Boolean, String> = suspendCancellableCoroutine { cont ->
        refreshAsync { ok, reason -> if (cont.isActive) cont.resume(ok to reason) }
    }

    @JvmStatic
    fun refreshAsync(callback: (Boolean, String) -> Unit) {
        synchronized(waiting) {
            waiting.add(callback)
            if (waiting.size > 1) return
        }
        // the stale token is not sent with the login
        MMKVManager.clearUserAccessToken()
        PublicRepository().login(object : BaseRepository.OnResponseListener<AppAuthLoginRespVO> {
            override fun onSuccess(data: AppAuthLoginRespVO) {
                val token = data.accessToken
                if (token.isNullOrEmpty()) return onError(0, "empty token")
                TokenManager.setUserAccessToken(token)
                data.refreshToken?.let { TokenManager.setRefreshToken(it) }
                val expiresAt = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(data.expiresTime)!!.time }
                WebViewEventBus.dispatchTokenRefreshed(expiresAt.getOrDefault(0L))
                finish(true, "ok")
            }

            override fun onError(code: Int, message: String?) {
                LogUtils.w(TAG, "refresh failed: code=$code, $message")
                TokenManager.clearAll()
                WebViewEventBus.dispatchTokenInvalidated(message ?: "code $code")
                RetrofitManager.getContext()?.let { ctx ->
                    ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                        ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }
                }
                finish(false, message ?: "code $code")
            }
        })
    }

    private fun finish(ok: Boolean, reason: String) {
        val callbacks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        callbacks.forEach { it(ok, reason) }
    }
}
