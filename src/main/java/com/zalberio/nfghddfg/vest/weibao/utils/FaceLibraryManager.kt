/*
 * Keeps one shared, in-memory copy of the face-library list fetched through PublicRepository, so
 * that later requests are answered without a network call. getFaceList returns the cache when it
 * is set. While a fetch is running, it rejects further calls with an error; otherwise it starts a
 * fetch whose success fills the cache. refreshFaceList and clearCachedFaceList drop the cache so
 * that the next getFaceList fetches again, while the read-only accessors never start a fetch.
 * release also clears the singleton reference, so the next getInstance builds a new manager.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.util.Log
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 人脸库管理器
 * 负责获取人脸库列表并缓存在内存中
 */
class FaceLibraryManager private constructor() {
    
    companion object {
        private const val TAG = "FaceLibraryManager"
        
        @Volatile
        private var INSTANCE: FaceLibraryManager? = null
        
        fun getInstance(): FaceLibraryManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FaceLibraryManager().also { INSTANCE = it }
            }
        }
    }
    
    private val publicRepository = PublicRepository()
    private var cachedFaceList: List<SzkjUserImgRespAPPVO>? = null
    /**
     * This is true only while a getUserImgList request is outstanding. Both onSuccess and onError
     * reset it, so a failed fetch does not block later calls.
     */
    private var isLoading = false
    
    /**
     * 获取人脸库列表
     * @param callback 回调接口
     */
    fun getFaceList(callback: FaceListCallback) {
        // 如果已经有缓存数据，直接返回
        if (cachedFaceList != null) {
            Log.d(TAG, "返回缓存的人脸库列表，数量: ${cachedFaceList!!.size}")
            callback.onSuccess(cachedFaceList!!)
            return
        }
        
        // 如果正在加载中，避免重复请求
        if (isLoading) {
            Log.d(TAG, "人脸库列表正在加载中，请稍后重试")
            // A caller arriving during a fetch is not queued, so it must retry on its own, and
            // only the caller that started the fetch receives the list.
            callback.onError("正在加载中")
            return
        }
        
        isLoading = true
        Log.d(TAG, "开始获取人脸库列表")
        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                val faceList = data as List<SzkjUserImgRespAPPVO>
                Log.i(TAG, "获取人脸库列表成功，数量: ${faceList.size}")
                cachedFaceList = faceList
                isLoading = false
                callback.onSuccess(faceList)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                Log.e(TAG, "获取人脸库列表失败: $errorMsg")
                isLoading = false
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 强制刷新人脸库列表
     * @param callback 回调接口
     */
    fun refreshFaceList(callback: FaceListCallback) {
        Log.d(TAG, "强制刷新人脸库列表")
        // Clearing the cache first makes getFaceList skip its cache branch. If a fetch is already
        // running, this call gets the loading error instead.
        cachedFaceList = null
        getFaceList(callback)
    }
    
    /**
     * 清除缓存的人脸库列表
     */
    fun clearCachedFaceList() {
        Log.d(TAG, "清除缓存的人脸库列表")
        cachedFaceList = null
    }
    
    /**
     * 获取缓存的人脸库列表
     * @return 人脸库列表，如果没有缓存则返回null
     */
    fun getCachedFaceList(): List<SzkjUserImgRespAPPVO>? {
        return cachedFaceList
    }
    
    /**
     * 检查是否有缓存的人脸库列表
     * @return 是否有缓存
     */
    fun hasCachedFaceList(): Boolean {
        return cachedFaceList != null
    }
    
    /**
     * 检查人脸库是否为空
     * @return 是否为空
     */
    fun isFaceListEmpty(): Boolean {
        // This returns true both when nothing is cached and when the cached list has zero entries,
        // and hasCachedFaceList tells these two cases apart.
        return cachedFaceList.isNullOrEmpty()
    }
    
    /**
     * 获取人脸库数量
     * @return 人脸库数量
     */
    fun getFaceListSize(): Int {
        return cachedFaceList?.size ?: 0
    }
    
    /**
     * 人脸库列表回调接口
     */
    interface FaceListCallback {
        fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>)
        fun onError(errorMsg: String)
    }
    
    /**
     * 释放资源
     */
    fun release() {
        clearCachedFaceList()
        INSTANCE = null
    }
}
