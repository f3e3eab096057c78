/*
 * Keeps the signed-in user's profile in memory once it has been fetched from the repository, and
 * mirrors it into AppSharedCache so other readers see the same user. getUserInfo returns the
 * in-memory copy when there is one and refuses a second fetch while one is outstanding. Otherwise
 * it requests the profile, then stores and shares it on success. refreshUserInfo,
 * clearCachedUserInfo and updatePoints change that copy. The getters read it and fall back to
 * fixed values (empty string, 0, false, null or a placeholder) when nothing is cached.
 * cachedUserInfo and isLoading are the shared state that every method works from.
 */
package com.zalberio.nfghddfg.utils

import android.util.Log
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.cache.CacheKeys.USER
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 用户信息管理器
 * 
 * 负责获取和缓存用户信息
 */
class UserInfoManager private constructor() {
    
    companion object {
        private const val TAG = "UserInfoManager"
        
        @Volatile
        private var instance: UserInfoManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): UserInfoManager {
            return instance ?: synchronized(this) {
                instance ?: UserInfoManager().also { instance = it }
            }
        }
    }
    
    private val publicRepository = PublicRepository()
    /**
     * Null means either never fetched or cleared, and every getter below treats both cases alike.
     */
    private var cachedUserInfo: SzkjUserRespAPPVO? = null
    /**
     * This is true from the moment a request is sent until either listener branch runs. While it
     * is true, getUserInfo answers with error -1 instead of sending another request.
     */
    private var isLoading = false
    
    /**
     * 获取用户信息
     * 
     * @param callback 获取结果回调
     */
    fun getUserInfo(callback: UserInfoCallback) {
        // 如果已有缓存，直接返回
        cachedUserInfo?.let { cached ->
            Log.d(TAG, "返回缓存的用户信息")
            // A cache hit calls back before getUserInfo returns and makes no network request.
            callback.onSuccess(cached)
            return
        }
        
        // 如果正在加载，避免重复调用
        if (isLoading) {
            Log.d(TAG, "用户信息正在加载中，请稍后重试")
            // The concurrent caller is not queued for the pending result; it gets code -1 and must
            // retry on its own.
            callback.onError(-1, "正在加载中")
            return
        }
        
        isLoading = true
        Log.d(TAG, "开始获取用户信息")
        // 检查当前Token
        val currentToken = TokenManager.getUserAccessToken()
        // Only the token's length is logged, not its value.
        Log.d(TAG, "当前Token: 长度=${currentToken.length}")
        
        publicRepository.getUserInfo(object : BaseRepository.OnResponseListener<SzkjUserRespAPPVO> {
            override fun onSuccess(data: SzkjUserRespAPPVO) {
                Log.i(TAG, "获取用户信息成功: $data")
                Log.i(TAG, "用户ID: ${data.id}")
                Log.i(TAG, "用户昵称: ${data.nickname}")
                Log.i(TAG, "会员状态: ${data.status}")
                Log.i(TAG, "用户手机号: ${data.tel}")
                Log.i(TAG, "Logo标识: ${data.logo}")
                
                // The cache is filled and shared before isLoading clears and before the callback
                // runs, so code inside the callback already sees the new user through the getters.
                cachedUserInfo = data
                shareUser(data)
                isLoading = false
                
                // 验证缓存的数据
                Log.d(TAG, "缓存后的用户信息: ${cachedUserInfo.toString()}")
                Log.d(TAG, "缓存后的手机号: ${cachedUserInfo?.tel}")
                
                callback.onSuccess(data)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "获取用户信息失败: code=$code, errorMsg=$errorMsg")
                // On failure the cached user is left as it was (null when reached from
                // refreshUserInfo) and nothing is written to AppSharedCache.
                isLoading = false
                callback.onError(code, errorMsg)
            }
        })
    }
    
    /**
     * 强制刷新用户信息（忽略缓存）
     * 
     * @param callback 获取结果回调
     */
    fun refreshUserInfo(callback: UserInfoCallback) {
        Log.d(TAG, "强制刷新用户信息")
        // Clearing first makes getUserInfo skip its cache branch, while AppSharedCache keeps the
        // previous user until a new fetch succeeds. If a fetch is already in progress, this call
        // still clears the cache and then receives error -1.
        cachedUserInfo = null
        getUserInfo(callback)
    }
    
    /**
     * 获取缓存的用户信息（不触发网络请求）
     * 
     * @return 缓存的用户信息，如果没有缓存则返回null
     */
    fun getCachedUserInfo(): SzkjUserRespAPPVO? {
        return cachedUserInfo
    }
    
    /**
     * 清除用户信息缓存
     */
    fun clearCachedUserInfo() {
        Log.d(TAG, "清除缓存的用户信息")
        cachedUserInfo = null
        // Passing null writes the logged-out values: empty strings, IS_VIP false, 0 points and
        // IS_LOGIN false.
        shareUser(null)
    }

    /** The H5 page reads the current user from AppSharedCache (common.getUserInfo); null is no user. */
    private fun shareUser(u: SzkjUserRespAPPVO?) = AppSharedCache.putAll(mapOf(
        USER.UID to (u?.id?.toString() ?: ""), USER.TEL to (u?.tel ?: ""), USER.NICK to (u?.nickname ?: ""),
        USER.AVATAR to (u?.avatar ?: ""), USER.IS_VIP to (u?.isActiveMember() ?: false),
        USER.POINTS to (u?.points ?: 0), USER.IS_LOGIN to (u != null)))
    
    /**
     * 检查是否有缓存的用户信息
     * 
     * @return 是否有缓存
     */
    fun hasCachedUserInfo(): Boolean {
        return cachedUserInfo != null
    }
    
    /**
     * 检查用户是否为有效会员
     * 
     * @return 是否为有效会员
     */
    // callers use both the property and the call form
    @get:JvmName("activeMember")
    val isActiveMember: Boolean
        get() = isActiveMember()

    /**
     * Delegates to the model's own membership check and returns false when no user is cached.
     */
    fun isActiveMember(): Boolean {
        return cachedUserInfo?.isActiveMember() ?: false
    }
    
    /**
     * 获取用户ID
     * 
     * @return 用户ID，如果没有缓存则返回null
     */
    fun getUserId(): Long? {
        return cachedUserInfo?.id
    }
    
    /**
     * 获取用户昵称
     * 
     * @return 用户昵称，如果没有缓存则返回空字符串
     */
    fun getNickname(): String {
        return cachedUserInfo?.nickname ?: ""
    }
    
    /**
     * 获取用户头像
     * 
     * @return 用户头像URL，如果没有缓存则返回空字符串
     */
    fun getAvatar(): String {
        return cachedUserInfo?.avatar ?: ""
    }
    
    /**
     * 获取会员状态文本
     * 
     * @return 会员状态文本，如果没有缓存则返回空字符串
     */
    fun getMemberStatusText(): String {
        return cachedUserInfo?.getMemberStatusText() ?: ""
    }
    
    /**
     * 获取用户积分
     * 
     * @return 用户积分，如果没有缓存则返回0
     */
    fun getPoints(): Int {
        return cachedUserInfo?.points ?: 0
    }

    /** 服务端返回新积分后更新缓存（无缓存时不处理） */
    fun updatePoints(points: Int) {
        // Changes the points field of the cached object in place, then shares the whole user again
        // so the shared POINTS value matches. With no cached user, the new value is dropped.
        cachedUserInfo?.let { it.points = points; shareUser(it) }
    }
    
    /**
     * 获取用户手机号
     * 
     * @return 用户手机号，如果没有缓存则返回空字符串
     */
    fun getTel(): String {
        return cachedUserInfo?.tel ?: ""
    }
    
    /**
     * 获取脱敏的手机号
     * 
     * @return 脱敏后的手机号，如果没有缓存则返回"未绑定"
     */
    fun getMaskedTel(): String {
        // The placeholder covers only the no-cache case; a cached user without a phone gets
        // whatever the model's masking method returns.
        return cachedUserInfo?.getMaskedPhoneNumber() ?: "未绑定"
    }
    
    /**
     * 检查用户是否已绑定手机号
     * 
     * @return 是否已绑定手机号
     */
    fun hasPhoneNumber(): Boolean {
        return cachedUserInfo?.hasPhoneNumber() ?: false
    }
    
    /**
     * 获取Logo标识
     * 
     * @return Logo标识，如果没有缓存则返回0
     */
    fun getLogo(): Int {
        return cachedUserInfo?.logo ?: 0
    }
    
    /**
     * 检查用户是否有Logo
     * 
     * @return 是否有Logo
     */
    fun hasLogo(): Boolean {
        return cachedUserInfo?.hasLogo() ?: false
    }
    
    /**
     * 调试方法：打印缓存状态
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
        // Also drops the singleton, so the next getInstance creates a new manager with its own
        // repository and isLoading false. References held elsewhere still point at the old
        // manager.
        instance = null
    }
    
    /**
     * 用户信息回调接口
     */
    interface UserInfoCallback {
        /**
         * 获取成功
         * 
         * @param userInfo 用户信息
         */
        fun onSuccess(userInfo: SzkjUserRespAPPVO)
        
        /**
         * 获取失败
         * 
         * @param code 错误码
         * @param errorMsg 错误信息
         */
        fun onError(code: Int, errorMsg: String)
    }
}
