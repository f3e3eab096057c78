/*
 * Feeds a ViewPager2 with one VestEightCategoryFragment per category, passing each page its
 * category id and name, the shared tabId, and the item-click callback. Each fragment it creates is
 * remembered by page position, so callers can reach a page's fragment through getFragmentAt. A
 * null id or name falls back to 0L or "未知分类", here and in the two lookup helpers alike.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment

/**
 * Vest8分类ViewPager2适配器
 * 用于管理分类Fragment的创建
 */
class VestEightCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val tabId: Long,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : FragmentStateAdapter(fragmentActivity) {

    // 存储Fragment引用
    private val fragmentMap = mutableMapOf<Int, VestEightCategoryFragment>()

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        // Same fallbacks as getCategoryId and getCategoryName, so a page and its helper lookups
        // agree on what a category with missing fields is called.
        val categoryId = category.id ?: 0L
        val categoryName = category.name ?: "未知分类"

        val fragment = VestEightCategoryFragment.newInstance(
            categoryId,
            tabId,
            categoryName,
            onItemClick
        )

        // 保存Fragment引用
        fragmentMap[position] = fragment

        // The fragment is recorded before it is returned, and a later createFragment for the same
        // position overwrites the entry.
        return fragment
    }

    /**
     * 获取指定位置的Fragment
     */
    fun getFragmentAt(position: Int): VestEightCategoryFragment? {
        // Returns null until createFragment has been called for this position.
        return fragmentMap[position]
    }

    /**
     * 获取分类ID
     */
    fun getCategoryId(position: Int): Long {
        // Any position at or beyond the list size gives 0L.
        return if (position < categoryList.size) {
            categoryList[position].id ?: 0L
        } else {
            0L
        }
    }

    /**
     * 获取分类名称
     */
    fun getCategoryName(position: Int): String {
        return if (position < categoryList.size) {
            categoryList[position].name ?: "未知分类"
        } else {
            "未知分类"
        }
    }
}
