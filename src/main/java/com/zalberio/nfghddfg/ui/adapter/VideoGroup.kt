/*
 * Pairs a title with a read-only list of module items.
 */
package com.zalberio.nfghddfg.ui.adapter

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

data class VideoGroup(
    val title: String,
    val list: List<SzkjModuleRespAPPVO>
)
