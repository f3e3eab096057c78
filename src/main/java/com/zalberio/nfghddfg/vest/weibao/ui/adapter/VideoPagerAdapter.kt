/*
 * Gives ViewPager2 one QQVideoPageFragment per category, and the page count equals the size of the
 * category list. Each fragment gets the shared tabId together with its category's id and name.
 * Every created fragment is stored in a map keyed by position, which lets getFragmentAt and
 * getAllFragments reach pages that already exist.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoPageFragment
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * ViewPager2 适配器
 * 使用 FragmentStateAdapter + QQVideoPageFragment
 */
class VideoPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val tabId: Long,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>
) : FragmentStateAdapter(fragmentActivity) {

    // 缓存 Fragment 实例
    private val fragmentMap = mutableMapOf<Int, QQVideoPageFragment>()

    override fun getItemCount(): Int = categoryList.size

    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        LogUtils.d("VideoPagerAdapter", "createFragment position=$position, categoryName=${category.name}")
        // A null category id becomes 0L, and a null name becomes the fallback label "未知分类".
        val fragment = QQVideoPageFragment.newInstance(
            tabId,
            category.id ?: 0L,
            category.name ?: "未知分类"
        )
        // If the pager creates this position again, the new fragment replaces the old entry for
        // it.
        fragmentMap[position] = fragment
        LogUtils.d("VideoPagerAdapter", "createFragment done, position=$position, fragment cached")
        return fragment
    }

    /**
     * 获取 Fragment 实例
     */
    fun getFragmentAt(position: Int): QQVideoPageFragment? {
        // Returns null for any position whose fragment has not been created yet.
        return fragmentMap[position]
    }

    /**
     * 获取所有 Fragment
     */
    fun getAllFragments(): List<QQVideoPageFragment> {
        // mutableMapOf keeps insertion order, so the list follows the order of first creation, not
        // the order of pages.
        return fragmentMap.values.toList()
    }
}
