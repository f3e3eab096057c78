/*
 * A two-argument callback that passes a tapped template and its list position straight to the
 * activity's template click handler.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

/**
 * 模板项点击动作
 */
class TemplateItemClickAction(
    private val activity: VestEightActivity
) : (SzkjModuleRespAPPVO, Int) -> Unit {

    override fun invoke(module: SzkjModuleRespAPPVO, position: Int) {
        activity.handleTemplateItemClick(module, position)
    }
}
