/*
 * Supplies one QQInspirationCategoryFragment per category to a ViewPager2, passing each category's
 * name and id along with the single tabId given to the constructor. The page count follows the
 * category list passed in, which this adapter never changes.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQInspirationCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 灵感分类页面适配器
 * 每个分类使用一个 QQInspirationCategoryFragment
 */
class InspirationCategoryPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val tabId: Long = 0
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        // A missing name or id falls back to a placeholder label and 0L, so the fragment factory
        // always receives non-null arguments.
        val name = category.name ?: "未知分类"
        val id = category.id ?: 0L
        
        LogUtils.d("InspirationCategoryPagerAdapter", "创建Fragment: position=$position, name=$name, id=$id, tabId=$tabId")
        
        return QQInspirationCategoryFragment.newInstance(
            name,
            tabId,
            id
        )
    }
}
