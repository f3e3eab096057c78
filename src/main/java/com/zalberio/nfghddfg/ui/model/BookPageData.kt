/*
 * One page pair of modules; leftModule is required and rightModule may be null.
 */
package com.zalberio.nfghddfg.ui.model

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

data class BookPageData(
    val leftModule: SzkjModuleRespAPPVO,
    val rightModule: SzkjModuleRespAPPVO?
)
