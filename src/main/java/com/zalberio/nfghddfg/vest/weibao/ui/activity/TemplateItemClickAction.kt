/*
 * Adapts a (module, position) click callback to the activity, passing both values unchanged to its
 * template click handler.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * 模板列表项点击操作
 */
class TemplateItemClickAction(private val activity: WWAVestEightActivity) : (SzkjModuleRespAPPVO, Int) -> Unit {
    override fun invoke(module: SzkjModuleRespAPPVO, position: Int) {
        activity.handleTemplateItemClick(module, position)
    }
}
