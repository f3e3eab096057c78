/*
 * Builds one BMWVestEightCategoryFragment page per category, passing the category id, the shared
 * tabId, the name and the optional click callback. A missing id becomes 0L and a missing name
 * becomes "未知分类", both when a page is built and in the lookup helpers. Every fragment that gets
 * built is recorded by position, so callers can reach a page that has already been created.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment

/**
 * 分类 Tab 页面适配器。
 * 根据 分类 数据动态创建 BMWVestEightCategoryFragment。
 */
class VestEightCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val tabId: Long,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : FragmentStateAdapter(fragmentActivity) {

    // 存储所有创建过的 Fragment 实例
    private val fragmentMap = mutableMapOf<Int, BMWVestEightCategoryFragment>()

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        // Null fields fall back here, so a category with no id still gets a page, with id 0L.
        val moduleCategoryId = category.id ?: 0L
        val moduleCategoryName = category.name ?: "未知分类"
        val fragment = BMWVestEightCategoryFragment.newInstance(moduleCategoryId, tabId, moduleCategoryName, onItemClick)
        // A later call for the same position replaces the stored fragment; getFragmentAt returns
        // null for any position whose page has not been built yet.
        fragmentMap[position] = fragment
        return fragment
    }

    /**
     * 获取指定位置的 Fragment 实例
     */
    fun getFragmentAt(position: Int): BMWVestEightCategoryFragment? {
        return fragmentMap[position]
    }

    /**
     * 获取指定位置的分类 ID
     */
    fun getCategoryId(position: Int): Long {
        // Positions at or beyond the list size give 0L, the same value used for a category whose
        // id is null.
        return if (position < categoryList.size) {
            categoryList[position].id ?: 0L
        } else {
            0L
        }
    }

    /**
     * 获取指定位置的分类名称
     */
    fun getCategoryName(position: Int): String {
        // Positions past the end give the same fallback name that createFragment uses for a null
        // name.
        return if (position < categoryList.size) {
            categoryList[position].name ?: "未知分类"
        } else {
            "未知分类"
        }
    }
}
