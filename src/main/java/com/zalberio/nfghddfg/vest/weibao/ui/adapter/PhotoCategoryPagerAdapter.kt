/*
 * Supplies one fragment per category name to a ViewPager2, pairing each name with its module list
 * from the map so that each page shows the modules of its category.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQPhotoCategoryFragment

/**
 * 图片分类页面适配器
 * 用于分类标签内滚动的 ViewPager2
 */
class PhotoCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryNames: List<String>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
) : FragmentStateAdapter(fragmentActivity) {
    
    /**
     * The page count follows the name list, not the map, so a map key with no matching name never
     * gets a page.
     */
    override fun getItemCount(): Int = categoryNames.size
    
    override fun createFragment(position: Int): Fragment {
        val categoryName = categoryNames[position]
        // A name without a map entry gets an empty list, so its page is still created instead of
        // failing on a missing key.
        val categoryModules = categoryModuleMap[categoryName] ?: emptyList()
        return QQPhotoCategoryFragment.newInstance(categoryName, categoryModules).apply {
            // 确保数据已设置
            updateData(categoryModules)
        }
    }
    
    /**
     * 更新分类数据（目前为空实现）
     */
    fun updateCategoryData(
        newCategoryNames: List<String>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
    }
}
