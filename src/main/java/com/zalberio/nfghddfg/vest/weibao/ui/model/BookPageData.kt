package com.zalberio.nfghddfg.vest.weibao.ui.model

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * 分发页数据模型
 */
data class BookPageData(
    val leftModule: SzkjModuleRespAPPVO,
    val rightModule: SzkjModuleRespAPPVO?
)
