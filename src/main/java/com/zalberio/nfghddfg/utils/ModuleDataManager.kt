/*
 * Fetches one module's details through a PublicRepository and gives the caller either a
 * BannerModuleData built from the response or an error message. The class is a lazily created
 * process-wide singleton, so every caller shares one repository.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.BannerModuleData
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 模块数据管理器
 * 负责处理模块数据的获取
 */
class ModuleDataManager private constructor() {
    
    private val publicRepository = PublicRepository()
    
    companion object {
        private const val TAG = "ModuleDataManager"
        
        @Volatile
        private var instance: ModuleDataManager? = null
        
        fun getInstance(): ModuleDataManager {
            // The @Volatile field lets the unlocked read see a fully built instance, and the
            // second null check inside synchronized stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: ModuleDataManager().also { instance = it }
            }
        }
    }

    /**
     * 模块详情回调
     */
    interface ModuleInfoCallback {
        fun onSuccess(moduleData: BannerModuleData)
        fun onError(errorMsg: String)
    }
    
    /**
     * 获取模块详情
     * @param id 模块ID
     * @param callback 回调
     */
    fun getModuleInfo(id: Long, callback: ModuleInfoCallback) {
        LogUtils.d(TAG, "获取模板详情: id=$id")
        
        publicRepository.getModuleInfo(id, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
            override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                // A success with null data becomes onError with a fixed message, so onSuccess only
                // ever receives a converted BannerModuleData.
                if (data != null) {
                    val moduleData = BannerModuleData.fromModuleResp(data)
                    LogUtils.d(TAG, "获取模板详情成功: ${moduleData.name}")
                    callback.onSuccess(moduleData)
                } else {
                    LogUtils.e(TAG, "模板详情数据为空")
                    callback.onError("模板详情数据为空")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取模板详情失败: $errorMsg")
                // The numeric error code is dropped here; only the message reaches the callback.
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 获取示例模块数据（已废弃，返回空列表）
     */
    @Deprecated("使用CategoryDataManager.getBannerList()获取真实数据")
    fun getSampleBannerData(): List<BannerModuleData> {
        LogUtils.w(TAG, "getSampleBannerData已废弃，请使用CategoryDataManager.getBannerList()获取真实数据")
        return emptyList()
    }
}
