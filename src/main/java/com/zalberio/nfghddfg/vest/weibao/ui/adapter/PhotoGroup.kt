/*
 * Pairs a section title with the modules listed under it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

data class PhotoGroup(
    val title: String,
    val list: List<SzkjModuleRespAPPVO>
)
