package com.zalberio.nfghddfg.model

/**
 * 首页模块数据模型
 * 
 * 支持从 SzkjModuleRespAPPVO 转换
 */
data class BannerModuleData(
    /** 模块 ID */
    val id: Long,
    
    /** 模块名称 */
    val name: String,
    
    /** 模块描述 */
    val describe: String,
    
    /** 封面图 URL */
    val cover: String,
    
    /** 跳转 URL */
    val url: String? = null,
    
    /** 模块类型 */
    val type: Long = 0,
    
    /** 模块类别 */
    val moduleType: Long = 0,
    
    /** 播放类型 */
    val playType: Long = 0,
    
    /** 是否免费 */
    val free: Long = 0,
    
    /** 是否已选中 */
    val isSelect: Long = 0,
    
    /** 积分数 */
    val points: Long = 0,
    
    /** 制作时间 */
    val makeTime: Long = 0
) {
    companion object {
        /**
         * 从 SzkjModuleRespAPPVO 转换为 BannerModuleData
         * 
         * @param moduleResp 模块响应对象
         * @return BannerModuleData 对象
         */
        fun fromModuleResp(moduleResp: SzkjModuleRespAPPVO): BannerModuleData {
            // Null numeric fields become 0 and null strings become "", except url, which stays
            // nullable. Selection comes from the isSelect() method rather than a property, so free
            // and isSelect keep the response's Long codes.
            return BannerModuleData(
                id = moduleResp.id ?: 0,
                name = moduleResp.name ?: "",
                describe = moduleResp.describe ?: "",
                cover = moduleResp.cover ?: "",
                url = moduleResp.url,
                type = moduleResp.type ?: 0,
                moduleType = moduleResp.moduleType ?: 0,
                playType = moduleResp.playType ?: 0,
                free = moduleResp.free ?: 0,
                isSelect = moduleResp.isSelect ?: 0,
                points = moduleResp.points ?: 0,
                makeTime = moduleResp.makeTime ?: 0
            )
        }
    }
}
