/*
 * Gives ViewPager2 one QQPhotoBCategoryFragment per category, with the page count fixed by the
 * list passed to the constructor. Each fragment receives the category name, its modules from
 * categoryModuleMap, the shared tabId and the category id.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQPhotoBCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 分类ViewPager2适配器
 * 为每个分类创建一个Fragment实例
 */
class PhotoBCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>,
    private val tabId: Long = 0,
) : FragmentStateAdapter(fragmentActivity) {
    
    override fun getItemCount(): Int = categoryList.size
    
    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        // A null name falls back to a fixed label. The name, not the id, is the key into
        // categoryModuleMap, so categories sharing a name share a module list, and a name absent
        // from the map yields an empty list.
        val categoryName = category.name ?: "未知分类"
        // A null id is passed on as 0L.
        val categoryId = category.id ?: 0L
        
        // 根据分类名称获取对应的模块列表
        val modules = categoryModuleMap[categoryName] ?: emptyList()
        
        LogUtils.d(
            "PhotoBCategoryPagerAdapter",
            "创建Fragment: position=$position, name=$categoryName, id=$categoryId"
        )
        
        return QQPhotoBCategoryFragment.newInstance(categoryName, modules, tabId, categoryId)
    }
    
    /**
     * 更新分类数据（空实现，不做任何处理）
     */
    fun updateCategoryData(
        newCategoryList: List<SzkjModuleCategoryRespAPPVO>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
    }
}
