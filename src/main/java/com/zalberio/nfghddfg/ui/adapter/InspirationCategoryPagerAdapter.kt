/*
 * Feeds a ViewPager2 with one child fragment per category. Each page is built from the category's
 * name and id plus the tab id given at construction. The category list is set once in the
 * constructor and decides the page count.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWInspirationCategoryFragment
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 分类的 ViewPager2 适配器
 * 每个分类对应一个子 Fragment
 */
class InspirationCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val tabId: Long = 0L  // 所属 Tab ID
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        val categoryName = category.name ?: "未知分类"
        // A missing name or id falls back to a placeholder label and 0L, so a page is still
        // created.
        val categoryId = category.id ?: 0L

        LogUtils.d("InspirationCategoryPagerAdapter", "创建Fragment: position=$position, name=$categoryName, id=$categoryId, tabId=$tabId")

        // 传递分类名、tabId 和 categoryId
        return BMWInspirationCategoryFragment.newInstance(categoryName, tabId, categoryId)
    }
}
