/*
 * Builds one BMWVideoBCategoryFragment page per category and hands each page its module list along
 * with tabId and the category id. The module list is looked up by category name rather than by id,
 * so the map keys must match the category names exactly. A category that has no entry in the map
 * gets an empty list instead of failing.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWVideoBCategoryFragment
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 视频分类 Tab 页面适配器
 * 根据 分类 数据动态创建 视频分类 Fragment
 */
class VideoBCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>,
    private val tabId: Long = 0L
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        val categoryName = category.name ?: "未知分类"
        val categoryId = category.id ?: 0L
        // A category with a null name is looked up under "未知分类", so the map key decides whether
        // such a page gets any data.
        val categoryData = categoryModuleMap[categoryName] ?: emptyList()
        LogUtils.d("VideoBCategoryPagerAdapter", "创建Fragment: position=$position, name=$categoryName, id=$categoryId")
        return BMWVideoBCategoryFragment.newInstance(categoryName, categoryData, tabId, categoryId)
    }

    /**
     * 更新分类数据（当前为空实现）
     */
    fun updateCategoryData(
        newCategoryList: List<SzkjModuleCategoryRespAPPVO>,
        newCategoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>
    ) {
    }
}
