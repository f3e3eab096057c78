/*
 * Feeds a ViewPager2 with one QQVideoCategoryFragment per category name. Each page receives the
 * modules that categoryModuleMap lists under that name. The page count and contents come only from
 * the constructor arguments.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoCategoryFragment

/**
 * Video分类ViewPager适配器
 * 基于分类动态创建QQVideoCategoryFragment
 */
class VideoCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryNames: List<String>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        return categoryNames.size
    }

    override fun createFragment(position: Int): Fragment {
        // 根据分类名称获取对应的模块数据
        val categoryName = categoryNames[position]
        // A name with no entry in the map still gets a page, built with an empty module list.
        val categoryModules = categoryModuleMap[categoryName] ?: emptyList()
        
        // 创建QQVideoCategoryFragment并设置数据
        val fragment = QQVideoCategoryFragment.newInstance(categoryName, categoryModules)
        // 再通过updateData方法设置数据
        fragment.updateData(categoryModules)
        // The same module list is passed both to newInstance and to updateData before the fragment
        // is returned.
        return fragment
    }

    fun updateCategoryData(
        newCategoryNames: List<String>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
        // 空实现，不更新任何数据
    }
}
