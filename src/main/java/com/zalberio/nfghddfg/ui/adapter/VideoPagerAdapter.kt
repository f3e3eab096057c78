/*
 * Gives ViewPager2 one BMWVideoPageFragment per category, built from the fixed tabId and that
 * category's id and name. Each fragment is stored by page position when createFragment runs, so
 * callers can reach live pages later. Lookups return only fragments this adapter has created.
 */
package com.zalberio.nfghddfg.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWVideoPageFragment
import com.zalberio.nfghddfg.utils.LogUtils

class VideoPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val tabId: Long,
    private val categoryList: List<SzkjModuleCategoryRespAPPVO>
) : FragmentStateAdapter(fragmentActivity) {
    
    /**
     * A recreated position overwrites its earlier entry. A position that createFragment has not
     * reached has no entry.
     */
    private val fragmentMap = mutableMapOf<Int, BMWVideoPageFragment>()
    
    override fun getItemCount(): Int = categoryList.size
    
    override fun createFragment(position: Int): Fragment {
        val category = categoryList[position]
        LogUtils.d("VideoPagerAdapter", "createFragment position=$position, categoryName=${category.name}")
        val fragment = BMWVideoPageFragment.newInstance(
            tabId,
            category.id ?: 0L,
            category.name ?: "未知分类"
        )
        fragmentMap[position] = fragment
        LogUtils.d("VideoPagerAdapter", "createFragment done, position=$position, fragment cached")
        return fragment
    }
    
    /**
     * Returns null for any page that has not been created yet.
     */
    fun getFragmentAt(position: Int): BMWVideoPageFragment? {
        return fragmentMap[position]
    }
    
    fun getAllFragments(): List<BMWVideoPageFragment> {
        // Returns a snapshot copy in first-creation order, because mutableMapOf keeps insertion
        // order.
        return fragmentMap.values.toList()
    }
}
