/*
 * Supplies ViewPager2 with one BMWPhotoBCategoryFragment page for each category in categoryList.
 * Each page gets the category's name and id, the module list looked up in categoryModuleMap by
 * that name, and the shared tabId. The list and the map are fixed when the adapter is built, and
 * the page count is categoryList.size.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWPhotoBCategoryFragment
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 图片分类ViewPager适配器
 */
class PhotoBCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<String, List<SzkjModuleRespAPPVO>>,
    private val tabId: Long = 0L
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        // A null name falls back to a placeholder string, which is also used as the map key. A
        // nameless category therefore finds modules only if the map has an entry for that
        // placeholder.
        val categoryName = category.name ?: "未知分类"
        // A null id is passed on to the fragment as 0L.
        val categoryId = category.id ?: 0L
        // 根据分类名称从Map中获取对应的列表数据
        val modules = categoryModuleMap[categoryName] ?: emptyList()
        LogUtils.d("PhotoBCategoryPagerAdapter", "创建Fragment: position=$position, name=$categoryName, id=$categoryId")
        return BMWPhotoBCategoryFragment.newInstance(categoryName, modules, tabId, categoryId)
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
