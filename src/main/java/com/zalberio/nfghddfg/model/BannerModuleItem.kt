/*
 * Carries one banner module's display fields; fromModuleResp builds an item from a
 * SzkjModuleRespAPPVO response, filling absent values with defaults.
 */
package com.zalberio.nfghddfg.model

/**
 * 横幅模块数据模型
 */
data class BannerModuleItem(
    val id: Long,
    val name: String,
    val describe: String,
    val cover: String,
    val url: String? = null,
    val playType: Long = 0,
    val isFree: Boolean = true,
    val isSelected: Boolean = false
) {
    companion object {
        /**
         * 从 SzkjModuleRespAPPVO 转换为 BannerModuleItem
         */
        fun fromModuleResp(module: SzkjModuleRespAPPVO): BannerModuleItem {
            // A null id or playType becomes 0 and null text becomes an empty string, but url stays
            // nullable; the two flags come from the response's isFree() and isSelected().
            return BannerModuleItem(
                id = module.id ?: 0,
                name = module.name ?: "",
                describe = module.describe ?: "",
                cover = module.cover ?: "",
                url = module.url,
                playType = module.playType ?: 0,
                isFree = module.isFree(),
                isSelected = module.isSelected()
            )
        }
    }
}
