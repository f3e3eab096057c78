/*
 * Turns a SzkjModuleRespAPPVO response into a banner module value whose fields are all non-null
 * except url. The companion factory copies each field, replacing a null with 0 or an empty string.
 * Unlike BannerModuleItem, free and isSelect stay as raw Long values instead of Booleans.
 */
package com.zalberio.nfghddfg.vest.weibao.model

/**
 * Banner Module Data Model
 */
data class BannerModuleData(
    val id: Long,              // 模块ID
    val name: String,          // 模块标题
    val describe: String,      // 模块描述
    val cover: String,         // 封面图标 URL
    val url: String? = null,   // 跳转URL
    val type: Long = 0,        // 类型
    val moduleType: Long = 0,  // 模块类型
    val playType: Long = 0,    // 打开方式
    val free: Long = 0,        // 是否免费
    val isSelect: Long = 0,    // 是否已解锁
    val points: Long = 0,      // 积分
    val makeTime: Long = 0     // 制作时间
) {
    companion object {
        /**
         * A response with every field null still yields an object, with id 0, empty name, describe
         * and cover, url null and every other number 0.
         */
        fun fromModuleResp(moduleResp: SzkjModuleRespAPPVO): BannerModuleData {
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
