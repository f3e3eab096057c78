/*
 * Supplies ViewPager2 with one BMWPhotoCategoryFragment page for each name in categoryNames. Each
 * page gets the modules stored under that name in categoryModuleMap, or an empty list when the
 * name has no entry. The page count follows categoryNames.size.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWPhotoCategoryFragment

// ViewPager适配器
class PhotoCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryNames: List<String>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryNames.size

    override fun createFragment(position: Int): Fragment {
        val categoryName = categoryNames[position]
        val modules = categoryModuleMap[categoryName] ?: emptyList()
        
        val fragment = BMWPhotoCategoryFragment.newInstance(categoryName, modules)
        // The same modules list is also handed to the fragment through updateData, after
        // newInstance and before the page is returned.
        fragment.updateData(modules)
        
        return fragment
    }
    
    /**
     * 更新分类数据（当前为空实现）
     */
    fun updateCategoryData(
        newCategoryNames: List<String>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
    }
}
