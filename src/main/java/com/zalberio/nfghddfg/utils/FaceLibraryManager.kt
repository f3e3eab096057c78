/*
 * Keeps one in-memory copy of the face library list fetched through PublicRepository, so after a
 * successful fetch later lookups need no request. getFaceList is the only path to the network: it
 * returns the cache if present, gives an error while a request is in flight, and otherwise starts
 * a request whose success fills the cache. The other methods only clear or read the cache.
 */
package com.zalberio.nfghddfg.utils

import android.util.Log
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 人脸库列表管理器
 * 负责管理人脸库数据的缓存和异步请求
 */
class FaceLibraryManager private constructor() {
    
    
    companion object {
        private const val TAG = "FaceLibraryManager"
        
        // 单例实例
        @Volatile
        private var INSTANCE: FaceLibraryManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): FaceLibraryManager {
            // The unlocked read serves the common case, and the second read inside the lock keeps
            // racing first callers from creating two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FaceLibraryManager().also { INSTANCE = it }
            }
        }
    }
    
    // 人脸列表缓存
    private var cachedFaceList: List<SzkjUserImgRespAPPVO>? = null
    
    // 请求状态标记
    private var isLoading = false
    
    // Repository实例
    private val publicRepository = PublicRepository()
    
    /**
     * 人脸列表回调接口
     */
    interface FaceListCallback {
        /**
         * 成功回调
         * @param faceList 人脸列表数据
         */
        fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>)
        
        /**
         * 失败回调
         * @param errorMsg 错误信息
         */
        fun onError(errorMsg: String)
    }
    
    /**
     * 异步获取人脸列表
     * 如果缓存存在则直接返回，否则发起接口请求
     * @param callback 回调接口
     */
    fun getFaceList(callback: FaceListCallback) {
        // 如果有缓存数据，直接返回
        cachedFaceList?.let { cachedData ->
            Log.d(TAG, "返回缓存的人脸库列表，数量: ${cachedData.size}")
            // An empty server list is cached too, so it comes back here without a new request.
            callback.onSuccess(cachedData)
            return
        }
        
        // 如果正在加载中，避免重复请求
        if (isLoading) {
            Log.d(TAG, "人脸库列表正在加载中，请稍后重试")
            // A caller that arrives during an in-flight request gets an error instead of being
            // queued, and must call again later to get the list.
            callback.onError("正在加载中")
            return
        }
        
        // 标记为加载中
        isLoading = true
        Log.d(TAG, "开始获取人脸库列表")
        
        // 调用接口获取数据
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>) {
                Log.i(TAG, "获取人脸库列表成功，数量: ${data.size}")
                
                // 缓存数据
                cachedFaceList = data
                isLoading = false
                
                // 通知成功
                callback.onSuccess(data)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "获取人脸库列表失败: $errorMsg")
                // Failures are not cached, and the flag is cleared before notifying so the
                // callback can retry at once instead of hitting the loading guard.
                isLoading = false
                
                // 通知失败
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 强制刷新人脸列表
     * 清除缓存并重新获取
     * @param callback 回调接口
     */
    fun refreshFaceList(callback: FaceListCallback) {
        // During an in-flight request the cache is still dropped, but this callback gets the
        // loading error instead of the list.
        Log.d(TAG, "强制刷新人脸库列表")
        
        // 清除缓存
        cachedFaceList = null
        
        // 重新获取
        getFaceList(callback)
    }
    
    /**
     * 清除缓存的人脸列表
     */
    fun clearCachedFaceList() {
        Log.d(TAG, "清除缓存的人脸库列表")
        cachedFaceList = null
    }
    
    /**
     * 检查是否有缓存数据
     * @return true表示有缓存，false表示无缓存
     */
    fun hasCachedFaceList(): Boolean {
        return cachedFaceList != null
    }
    
    /**
     * 获取缓存的人脸列表
     * @return 缓存的人脸列表，如果无缓存则返回null
     */
    fun getCachedFaceList(): List<SzkjUserImgRespAPPVO>? {
        return cachedFaceList
    }
    
    /**
     * 检查人脸库是否为空
     * @return true表示为空，false表示不为空
     */
    fun isFaceListEmpty(): Boolean {
        // True both before any fetch and after fetching an empty list.
        return cachedFaceList.isNullOrEmpty()
    }
    
    /**
     * 获取人脸库数量
     * @return 人脸库数量，如果无数据则返回0
     */
    fun getFaceListSize(): Int {
        return cachedFaceList?.size ?: 0
    }
    
    /**
     * 释放资源
     */
    fun release() {
        clearCachedFaceList()
        // The next getInstance then builds a fresh manager with an empty cache, while callers
        // still holding this instance keep using it.
        INSTANCE = null
    }
}
