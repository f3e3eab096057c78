/*
 * A lazily created singleton that fetches one module's details through PublicRepository and turns
 * the response into a BannerModuleData for a ModuleInfoCallback. A non-null response is converted
 * and passed to onSuccess. A null response or a repository error both end in onError with only a
 * message string.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.BannerModuleData
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 模块数据管理器
 * 负责通过PublicRepository获取模块详情数据
 */
class ModuleDataManager private constructor() {
    
    private val publicRepository = PublicRepository()
    
    companion object {
        private const val TAG = "ModuleDataManager"
        
        // 单例模式
        @Volatile
        private var INSTANCE: ModuleDataManager? = null
        
        fun getInstance(): ModuleDataManager {
            // Double-checked locking: the volatile field is read without a lock first, and the
            // lock is taken only while it is still null, so concurrent first calls build one
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ModuleDataManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 获取模块详情数据
     */
    fun getModuleInfo(id: Long, callback: ModuleInfoCallback) {
        LogUtils.d(TAG, "获取模板详情: id=$id")
        
        publicRepository.getModuleInfo(id, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
            override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                data?.let { moduleInfo ->
                    val bannerData = BannerModuleData.fromModuleResp(moduleInfo)
                    LogUtils.d(TAG, "获取模板详情成功: ${bannerData.name}")
                    callback.onSuccess(bannerData)
                } ?: run {
                    LogUtils.e(TAG, "模板详情数据为空")
                    callback.onError("模板详情数据为空")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取模板详情失败: $errorMsg")
                // The error code is dropped, so callers get only the message.
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 获取示例Banner数据
     * @deprecated 使用CategoryDataManager.getBannerList()获取真实数据
     */
    @Deprecated("使用CategoryDataManager.getBannerList()获取真实数据")
    fun getSampleBannerData(): List<BannerModuleData> {
        LogUtils.w(TAG, "getSampleBannerData已废弃，请使用CategoryDataManager.getBannerList()获取真实数据")
        return emptyList()
    }
    
    /**
     * 模块详情回调接口
     */
    interface ModuleInfoCallback {
        fun onSuccess(moduleData: BannerModuleData)
        fun onError(errorMsg: String)
    }
}
