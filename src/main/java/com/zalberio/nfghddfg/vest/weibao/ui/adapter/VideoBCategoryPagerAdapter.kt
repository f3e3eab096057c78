/*
 * Feeds a ViewPager2 with one QQVideoBCategoryFragment per category. Each page gets the category's
 * name and id, the shared tabId, and the modules found under that category's name in
 * categoryModuleMap. Pages are built only from the lists given at construction.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoBCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * VideoB分类ViewPager适配器
 * 基于分类数据动态创建QQVideoBCategoryFragment
 */
class VideoBCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>,
    private val tabId: Long = 0L
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun createFragment(position: Int): Fragment {
        // 获取分类信息
        val category = categoryList[position]
        // The name doubles as the lookup key into categoryModuleMap. A category with a null name
        // is looked up as "未知分类", and any name missing from the map gets an empty module list.
        val categoryName = category.name ?: "未知分类"
        val categoryId = category.id ?: 0L
        
        // 获取分类对应的模块数据
        val modules = categoryModuleMap[categoryName] ?: emptyList()
        
        LogUtils.d("VideoBCategoryPagerAdapter", "创建Fragment: position=${position}, name=${categoryName}, id=${categoryId}")
        
        // 创建Fragment，传递必要数据
        return QQVideoBCategoryFragment.newInstance(categoryName, modules, tabId, categoryId)
    }

    fun updateCategoryData(
        newCategoryList: List<SzkjModuleCategoryRespAPPVO>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
        // 空实现，不更新任何数据
    }
}
