/*
 * Keeps one in-memory copy of the current user's profile in a singleton, so screens can read it
 * without each sending its own request. getUserInfo returns the cached object if there is one,
 * fails with code -1 while a fetch is in flight, and otherwise fetches through PublicRepository.
 * On either outcome of that fetch it clears the loading flag, and it stores the result only on
 * success. The getters read only the cache and fall back to empty strings, 0, false, null or a
 * placeholder text, so they carry data only after a successful fetch. release also drops the
 * singleton, so the next getInstance builds a new manager.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.util.Log

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 用户信息管理器
 * 负责用户信息的获取和缓存，避免在各个页面重复请求相同数据
 */
class UserInfoManager private constructor() {

    companion object {
        private const val TAG = "UserInfoManager"

        @Volatile
        private var instance: UserInfoManager? = null

        fun getInstance(): UserInfoManager {
            return instance ?: synchronized(this) {
                instance ?: UserInfoManager().also { instance = it }
            }
        }
    }

    /**
     * A single repository instance is shared by all fetches.
     */
    private val publicRepository = PublicRepository()

    // 缓存的用户信息
    var cachedUserInfo: SzkjUserRespAPPVO? = null
        /**
         * Only this class can write it: a successful fetch sets it, and refreshUserInfo,
         * clearCachedUserInfo and release set it back to null.
         */
        private set

    // 是否正在加载用户信息
    private var isLoading = false

    /**
     * 获取用户信息
     * @param callback 结果回调
     */
    fun getUserInfo(callback: UserInfoCallback) {
        // 如果已有缓存，直接返回
        if (cachedUserInfo != null) {
            Log.d(TAG, "返回缓存的用户信息")
            callback.onSuccess(cachedUserInfo!!)
            return
        }

        // 如果正在加载，返回错误
        if (isLoading) {
            Log.d(TAG, "用户信息正在加载中，请稍后重试")
            // A second call during a fetch neither waits nor queues; it fails at once with code
            // -1, and only the first caller receives the fetched data.
            callback.onError(-1, "正在加载中")
            return
        }

        // 开始加载用户信息
        isLoading = true
        Log.d(TAG, "开始获取用户信息")
        // 只记录Token是否存在，不输出Token内容
        val token = TokenManager.getUserAccessToken()
        Log.d(TAG, "当前Token: ${if (token.isNullOrEmpty()) "未设置" else "已设置"}")

        publicRepository.getUserInfo(object : BaseRepository.OnResponseListener<SzkjUserRespAPPVO> {
            override fun onSuccess(data: SzkjUserRespAPPVO) {
                // 详细打印AppUser数据
                Log.i(TAG, "获取用户信息成功: $data")
                Log.i(TAG, "用户ID: ${data.id}")
                Log.i(TAG, "用户昵称: ${data.nickname}")
                Log.i(TAG, "会员状态: ${data.status}")
                Log.i(TAG, "用户手机号: ${data.tel}")
                Log.i(TAG, "Logo标识: ${data.logo}")

                // 缓存用户信息
                cachedUserInfo = data
                // The cache is filled before isLoading clears and before the callback runs, so
                // anything the callback reads already sees the new data.
                isLoading = false
                Log.d(TAG, "缓存后的用户信息: $cachedUserInfo")
                Log.d(TAG, "缓存后的手机号: ${cachedUserInfo?.tel}")
                callback.onSuccess(data)
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "获取用户信息失败: code=$code, errorMsg=$errorMsg")
                // Clearing the flag on failure lets the next getUserInfo retry; nothing is cached.
                isLoading = false
                callback.onError(code, errorMsg)
            }
        })
    }

    /**
     * 强制刷新用户信息（清除缓存后重新获取）
     * @param callback 结果回调
     */
    fun refreshUserInfo(callback: UserInfoCallback) {
        Log.d(TAG, "强制刷新用户信息")
        cachedUserInfo = null // 清除缓存
        // With the cache now null, getUserInfo fetches, unless a fetch is already in flight. In
        // that case this refresh gets the -1 error, and the cache stays empty until that fetch
        // completes.
        getUserInfo(callback)
    }

    /**
     * 清除缓存的用户信息
     */
    fun clearCachedUserInfo() {
        Log.d(TAG, "清除缓存的用户信息")
        cachedUserInfo = null
    }

    /**
     * 检查是否有缓存的用户信息
     */
    fun hasCachedUserInfo(): Boolean {
        return cachedUserInfo != null
    }

    /**
     * 获取缓存的会员状态
     */
    fun isActiveMember(): Boolean {
        // Like every getter below, this delegates to the cached object and never starts a fetch;
        // with no cache it returns false.
        return cachedUserInfo?.isActiveMember() ?: false
    }

    /**
     * 获取缓存的用户ID
     */
    fun getUserId(): Long? {
        return cachedUserInfo?.id
    }

    /**
     * 获取缓存的用户昵称
     */
    fun getNickname(): String {
        return cachedUserInfo?.nickname ?: ""
    }

    /**
     * 获取缓存的用户头像
     */
    fun getAvatar(): String {
        return cachedUserInfo?.avatar ?: ""
    }

    /**
     * 获取缓存的会员状态文本
     */
    fun getMemberStatusText(): String {
        return cachedUserInfo?.getMemberStatusText() ?: ""
    }

    /**
     * 获取缓存的用户积分
     */
    fun getPoints(): Int {
        return cachedUserInfo?.points ?: 0
    }

    /**
     * 获取缓存的用户手机号
     */
    fun getTel(): String {
        return cachedUserInfo?.tel ?: ""
    }

    /**
     * 获取脱敏的手机号
     * @return 脱敏后的手机号，无缓存时返回"未绑定"
     */
    fun getMaskedTel(): String {
        // With no cache it returns the placeholder; otherwise it returns whatever the model's
        // getMaskedPhoneNumber produces.
        return cachedUserInfo?.getMaskedPhoneNumber() ?: "未绑定"
    }

    /**
     * 检查是否绑定了手机号
     */
    fun hasPhoneNumber(): Boolean {
        return cachedUserInfo?.hasPhoneNumber() ?: false
    }

    /**
     * 获取缓存的Logo标识
     */
    fun getLogo(): Int {
        return cachedUserInfo?.logo ?: 0
    }

    /**
     * 检查是否有Logo标识
     */
    fun hasLogo(): Boolean {
        return cachedUserInfo?.hasLogo() ?: false
    }

    /**
     * 调试方法：检查缓存状态
     */
    fun debugCacheStatus() {
        Log.d(TAG, "=== 缓存状态调试 ===")
        Log.d(TAG, "是否有缓存: ${hasCachedUserInfo()}")
        Log.d(TAG, "缓存内容: $cachedUserInfo")
        Log.d(TAG, "手机号: ${getTel()}")
        Log.d(TAG, "脱敏手机号: ${getMaskedTel()}")
        Log.d(TAG, "是否有手机号: ${hasPhoneNumber()}")
        Log.d(TAG, "Logo: ${getLogo()}")
        Log.d(TAG, "是否有Logo: ${hasLogo()}")
        Log.d(TAG, "==================")
    }

    /**
     * 释放资源
     */
    fun release() {
        clearCachedUserInfo()
        // After this, getInstance creates a new manager with an empty cache and isLoading false. A
        // caller still holding this object keeps using the old one.
        instance = null
    }

    /**
     * 用户信息结果回调接口
     */
    interface UserInfoCallback {
        /**
         * The error code is either -1 from the in-flight check or whatever the repository
         * reported.
         */
        fun onSuccess(userInfo: SzkjUserRespAPPVO)
        fun onError(code: Int, errorMsg: String)
    }
}
