/*
 * Adapts the fragment's template click handler into a two-argument function of module and
 * position.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

internal class TemplateItemClickAction(
    private val fragment: BMWVestEightFragment
) : (SzkjModuleRespAPPVO, Int) -> Unit {
    override fun invoke(module: SzkjModuleRespAPPVO, position: Int) = fragment.handleTemplateItemClick(module, position)
}
