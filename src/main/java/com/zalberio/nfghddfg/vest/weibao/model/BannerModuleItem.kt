/*
 * Builds a reduced banner item from a SzkjModuleRespAPPVO, keeping only id, text, cover, url and
 * playType, with nulls replaced by 0 or empty strings.
 */
package com.zalberio.nfghddfg.vest.weibao.model

/**
 * Banner Module Item Model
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
         * isFree and isSelected come from the response's own isFree() and isSelected() calls, not
         * from its raw numbers.
         */
        fun fromModuleResp(module: SzkjModuleRespAPPVO): BannerModuleItem {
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
