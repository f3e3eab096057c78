/*
 * Holds one banner module with every field non-null except url. The companion converter builds it
 * from a SzkjModuleRespAPPVO and fills in defaults for anything the response leaves out.
 */
package com.melrimex.junxinshow.model

/**
 * 轮播模块数据类
 */
data class BannerModuleData(
    val id: Long,
    val name: String,
    val describe: String,
    val cover: String,
    val url: String? = null,
    val type: Long = 0,
    val moduleType: Long = 0,
    val playType: Long = 0,
    val free: Long = 0,
    val isSelect: Long = 0,
    val points: Long = 0,
    val makeTime: Long = 0
) {
    /**
     * 从SzkjModuleRespAPPVO转换为BannerModuleData
     */
    companion object {
        /**
         * Each null numeric field becomes 0 and each null text field becomes an empty string, so a
         * response carrying only an id still yields a complete object. Only url keeps its null and
         * is passed through as given.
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
