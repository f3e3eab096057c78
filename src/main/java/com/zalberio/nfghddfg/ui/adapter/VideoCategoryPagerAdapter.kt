/*
 * Creates one BMWVideoCategoryFragment page for each name in categoryNames, so that list alone
 * sets the page count. Each page's modules come from categoryModuleMap under the same name, and a
 * name with no entry gets an empty list.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWVideoCategoryFragment

/**
 * 视频分类 ViewPager2 Adapter
 * 为每个分类创建一个独立的 Fragment 用于展示视频
 */
class VideoCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryNames: List<String>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryNames.size

    override fun createFragment(position: Int): Fragment {
        val categoryName = categoryNames[position]
        val categoryData = categoryModuleMap[categoryName] ?: emptyList()

        val fragment = BMWVideoCategoryFragment.newInstance(
            categoryName = categoryName,
            moduleList = categoryData
        )
        
        // 确保 Fragment 被创建后立即设置数据
        fragment.updateData(categoryData)
        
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
