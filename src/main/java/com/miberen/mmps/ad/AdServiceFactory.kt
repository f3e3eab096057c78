/*
 * Creates one AdServiceImpl on the first request and returns that same IAdService to every later
 * caller.
 */
package com.miberen.mmps.ad

/**
 * 广告服务工厂类
 * 负责提供广告服务的实例
 */
object AdServiceFactory {
    // 单例实例
    private var instance: IAdService? = null
    
    /**
     * 获取广告服务实例
     */
    fun getAdService(): IAdService {
        if (instance == null) {
            instance = AdServiceImpl()
        }
        return instance!!
    }
}
