/*
 * Wraps handleTemplateItemClick as a (SzkjModuleRespAPPVO, Int) -> Unit function, passing the
 * clicked module and its position to the fragment unchanged.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * VestEightFragment 模板项点击回调
 *
 * 用于处理用户点击模板项的场景
 *
 * @param fragment VestEightFragment实例，用于调用模板项点击处理方法
 */
class TemplateItemClickAction(private val fragment: VestEightFragment) : (SzkjModuleRespAPPVO, Int) -> Unit {
    override fun invoke(module: SzkjModuleRespAPPVO, position: Int) {
        fragment.handleTemplateItemClick(module, position)
    }
}
