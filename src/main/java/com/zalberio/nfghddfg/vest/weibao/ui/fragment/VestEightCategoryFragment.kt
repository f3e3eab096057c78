/*
 * Shows one category's templates in a horizontal, paged list and asks a host to fetch further
 * pages as the user scrolls toward the end. Creation passes the category id, tab id and name
 * through fragment arguments, and initView reads them back before building the list. Scrolling
 * calls loadMoreTemplateData, which bumps the page and calls onLoadMore on the host. The host
 * answers with setTemplateData, or with resetLoadingState on failure. The isLoading, hasMoreData
 * and currentPage fields are shared by these calls and keep requests from overlapping or running
 * past the last page.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.FragmentVestEightCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.HorizontalTemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class VestEightCategoryFragment : BaseFragment<FragmentVestEightCategoryWeibaoBinding>() {

    companion object {
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_NAME = "category_name"

        /**
         * The ids and name go into the argument Bundle, while the click callback is kept only as a
         * field on this instance.
         */
        fun newInstance(
            categoryId: Long,
            tabId: Long,
            categoryName: String,
            onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
        ): VestEightCategoryFragment {
            val fragment = VestEightCategoryFragment()
            val args = Bundle().apply {
                putLong(ARG_CATEGORY_ID, categoryId)
                putLong(ARG_TAB_ID, tabId)
                putString(ARG_CATEGORY_NAME, categoryName)
            }
            fragment.arguments = args
            fragment.onItemClick = onItemClick
            return fragment
        }
    }

    private var categoryId: Long = 0
    private var tabId: Long = 0
    private var categoryName: String = ""
    private var onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null

    /**
     * The paging state starts at page 1 with loading off and more data assumed.
     */
    private var templateAdapter: HorizontalTemplateAdapter? = null
    private var currentPage = 1
    private var isLoading = false
    private var hasMoreData = true

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentVestEightCategoryWeibaoBinding {
        return FragmentVestEightCategoryWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * Arguments are read before setupRecyclerView, so the ids are set before any load-more request
     * can carry them.
     */
    override fun initView() {
        arguments?.let {
            categoryId = it.getLong(ARG_CATEGORY_ID, 0)
            tabId = it.getLong(ARG_TAB_ID, 0)
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
        }

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding?.rvGallery?.layoutManager = layoutManager

        // 设置不嵌套滚动
        binding?.rvGallery?.isNestedScrollingEnabled = false

        // Clicks are forwarded to onItemClick when it is set and dropped when it is null.
        templateAdapter = HorizontalTemplateAdapter { module, position ->
            onItemClick?.invoke(module, position)
        }
        binding?.rvGallery?.adapter = templateAdapter

        // 监听滚动加载更多
        binding?.rvGallery?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val lm = recyclerView.layoutManager as? LinearLayoutManager
                // Missing values fall back to -1 and 0, so an empty list still passes the check
                // below, because -1 >= 0 - 3.
                val lastVisibleItem = lm?.findLastVisibleItemPosition() ?: -1
                val totalItemCount = lm?.itemCount ?: 0

                // 当滑动到倒数第3个元素时加载更多
                if (lastVisibleItem >= totalItemCount - 3 && !isLoading && hasMoreData) {
                    LogUtils.d("VestEightCategoryFragment", "触发加载更多模板")
                    loadMoreTemplateData()
                }
            }
        })
    }

    /**
     * This resets paging to page 1 and empties the list. isLoading stays true until
     * setTemplateData or resetLoadingState clears it.
     */
    fun loadTemplateData() {
        LogUtils.d("VestEightCategoryFragment", "开始加载模板数据，categoryId: $categoryId, tabId: $tabId")

        if (isLoading) {
            LogUtils.d("VestEightCategoryFragment", "正在加载中，跳过")
            return
        }

        // Before initView has run there is no adapter, so the call is ignored and no state
        // changes.
        if (templateAdapter == null) {
            LogUtils.d("VestEightCategoryFragment", "templateAdapter 尚未初始化，跳过")
            return
        }

        isLoading = true
        currentPage = 1
        hasMoreData = true

        // 清空现有数据
        templateAdapter?.setData(emptyList())
    }

    private fun loadMoreTemplateData() {
        LogUtils.d("VestEightCategoryFragment", "加载更多模板数据，当前页: $currentPage")

        if (isLoading || !hasMoreData) {
            LogUtils.d("VestEightCategoryFragment", "正在加载中或没有更多数据，跳过")
            return
        }

        isLoading = true
        // The page is advanced before the request. For example, from page 2 the host is asked for
        // page 3, and resetLoadingState rolls it back on failure.
        currentPage++
        // 通知宿主加载下一页: the activity (WWAVestEightActivity), or VestEightFragment, whose pages sit in the
        // activity's fragment manager beside it
        (activity as? OnLoadMoreListener ?: parentFragmentManager.fragments.firstOrNull { it is OnLoadMoreListener } as? OnLoadMoreListener)
            ?.onLoadMore(categoryId, tabId, currentPage)
    }

    /**
     * This is the public entry for a host, and it uses the same guards as a scroll-triggered load.
     */
    fun loadMoreDataFromActivity() = loadMoreTemplateData()

    /**
     * The page argument from the host replaces the local counter. Page 1 replaces the list and
     * later pages append to it.
     */
    fun setTemplateData(moduleList: List<SzkjModuleRespAPPVO>, page: Int) {
        LogUtils.d("VestEightCategoryFragment", "设置模板数据，数量: ${moduleList.size}, page: $page")

        if (templateAdapter == null) {
            LogUtils.d("VestEightCategoryFragment", "templateAdapter 尚未初始化，跳过")
            return
        }

        isLoading = false
        currentPage = page

        // An empty page stops further scroll loads, but the rows already shown stay in place.
        if (moduleList.isEmpty()) {
            hasMoreData = false
            LogUtils.d("VestEightCategoryFragment", "没有更多数据")
            return
        }

        if (page == 1) {
            templateAdapter?.setData(moduleList)
        } else {
            templateAdapter?.addData(moduleList)
        }
    }

    /**
     * The page is never taken below 1, so a failed first load leaves it at 1.
     */
    fun resetLoadingState() {
        isLoading = false
        if (currentPage > 1) {
            currentPage--
        }
    }

    fun updateTemplateSelection(moduleId: Long?) {
        templateAdapter?.setSelectedModuleId(moduleId)
    }

    fun getCategoryId(): Long = categoryId
    fun getTabId(): Long = tabId

    /**
     * This returns false until the adapter exists and holds at least one item.
     */
    fun hasData(): Boolean {
        val adapter = templateAdapter
        return if (adapter != null) {
            adapter.itemCount > 0
        } else {
            false
        }
    }

    // 加载更多监听器
    interface OnLoadMoreListener {
        /**
         * The page passed is the one this fragment has just advanced to, not the last page it
         * loaded.
         */
        fun onLoadMore(categoryId: Long, tabId: Long, page: Int)
    }
}
