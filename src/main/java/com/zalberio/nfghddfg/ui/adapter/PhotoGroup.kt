/*
 * A title paired with its module items, compared and copied by value because it is a data class.
 */
package com.zalberio.nfghddfg.ui.adapter

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

data class PhotoGroup(
    val title: String,
    val list: List<SzkjModuleRespAPPVO>
)
