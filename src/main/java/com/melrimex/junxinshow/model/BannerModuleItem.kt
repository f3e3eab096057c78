/*
 * Holds a slimmer banner entry than BannerModuleData, where the free and selected states are
 * Booleans rather than Long codes.
 */
package com.melrimex.junxinshow.model

/**
 * Banner模块条目数据类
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
         * 从SzkjModuleRespAPPVO转换为BannerModuleItem
         */
        fun fromModuleResp(module: SzkjModuleRespAPPVO): BannerModuleItem {
            // A null id or playType becomes 0L and null text becomes an empty string. isFree and
            // isSelected are read from the response as they are, with no fallback here.
            return BannerModuleItem(
                id = module.id ?: 0L,
                name = module.name ?: "",
                describe = module.describe ?: "",
                cover = module.cover ?: "",
                url = module.url,
                playType = module.playType ?: 0L,
                isFree = module.isFree,
                isSelected = module.isSelected
            )
        }
    }
}
