/*
 * Shows one category's templates in a horizontal list and pages more in as the user scrolls near
 * its end. newInstance stores the ids and name in arguments, initView reads them back and builds
 * the adapter, and the scroll listener calls loadMoreTemplateData, which advances currentPage,
 * sets isLoading and asks an OnLoadMoreListener host to fetch that page. Results come back through
 * setTemplateData, which clears isLoading and replaces or appends rows. resetLoadingState rolls
 * the page back when a request gives nothing to show. While isLoading is true, neither
 * loadTemplateData nor the scroll listener starts another load.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentVestEightCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.HorizontalTemplateAdapter
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 马甲八门类别Fragment
 * 包含RecyclerView和滑动分页功能
 */
class BMWVestEightCategoryFragment : BaseFragment<FragmentVestEightCategoryBinding>() {

    companion object {
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_NAME = "category_name"

        /**
         * Only the ids and name go into the Bundle; the click callback is put straight into the
         * field, so it exists only on the instance built here.
         */
        fun newInstance(
            categoryId: Long, 
            tabId: Long, 
            categoryName: String,
            onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
        ): BMWVestEightCategoryFragment {
            val fragment = BMWVestEightCategoryFragment()
            val args = Bundle()
            args.putLong(ARG_CATEGORY_ID, categoryId)
            args.putLong(ARG_TAB_ID, tabId)
            args.putString(ARG_CATEGORY_NAME, categoryName)
            fragment.arguments = args
            fragment.onItemClick = onItemClick
            return fragment
        }
    }

    /**
     * These keep 0L and an empty name when the fragment has no arguments.
     */
    private var categoryId: Long = 0L
    private var tabId: Long = 0L
    private var categoryName: String = ""
    
    // 模板适配器
    private var templateAdapter: HorizontalTemplateAdapter? = null
    private var onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
    
    // 加载状态
    private var isLoading = false
    /**
     * currentPage is raised before a request is sent, so it holds the page being fetched, not the
     * last one shown.
     */
    private var hasMoreData = true
    private var currentPage = 1
    
    // 回调接口
    interface OnLoadMoreListener {
        /**
         * page is the page number to fetch, e.g. 2 after the first page has been shown.
         */
        fun onLoadMore(categoryId: Long, tabId: Long, page: Int)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentVestEightCategoryBinding {
        return FragmentVestEightCategoryBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        arguments?.let { args ->
            categoryId = args.getLong(ARG_CATEGORY_ID, 0L)
            tabId = args.getLong(ARG_TAB_ID, 0L)
            categoryName = args.getString(ARG_CATEGORY_NAME, "")
        }
        
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // 设置RecyclerView - 使用LinearLayoutManager实现水平滚动
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding?.rvGallery?.layoutManager = layoutManager
        
        // 禁用嵌套滚动
        binding?.rvGallery?.isNestedScrollingEnabled = false
        
        // 设置模板适配器
        templateAdapter = HorizontalTemplateAdapter { module, position ->
            onItemClick?.invoke(module, position)
        }
        
        binding?.rvGallery?.adapter = templateAdapter ?: return
        
        // 设置滚动监听，实现分页加载
        binding?.rvGallery?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // 检查是否滚动到末尾
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                // With no LinearLayoutManager both fall back to -1 and 0, and -1 >= 0 - 3 holds,
                // so the check below passes.
                val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition() ?: -1
                val totalItemCount = layoutManager?.itemCount ?: 0
                
                // 当滚动到倒数第3个item时开始加载更多
                if (lastVisibleItemPosition >= totalItemCount - 3) {
                    if (!isLoading && hasMoreData) {
                        LogUtils.d("VestEightCategoryFragment", "触发加载更多模板")
                        loadMoreTemplateData()
                    }
                }
            }
        })
    }

    /**
     * 加载模板数据
     */
    fun loadTemplateData() {
        // Resets paging to page 1 and empties the list but sends no request itself; isLoading
        // stays true until setTemplateData or resetLoadingState is called.
        LogUtils.d("VestEightCategoryFragment", "开始加载模板数据，categoryId: $categoryId, tabId: $tabId")
        
        if (isLoading) {
            LogUtils.d("VestEightCategoryFragment", "正在加载中，跳过")
            return
        }
        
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

    /**
     * 加载更多模板数据
     */
    private fun loadMoreTemplateData() {
        LogUtils.d("VestEightCategoryFragment", "加载更多模板数据，当前页: $currentPage")
        
        if (isLoading || !hasMoreData) {
            LogUtils.d("VestEightCategoryFragment", "正在加载中或没有更多数据，跳过")
            return
        }
        
        isLoading = true
        // Page 1 becomes 2 here, and that number is what the host is asked for.
        currentPage++
        
        // 通过回调通知外部加载更多数据: the activity (VestEightActivity), or BMWVestEightFragment, whose pages sit in
        // the activity's fragment manager beside it
        val loadMoreListener = activity as? OnLoadMoreListener ?: parentFragmentManager.fragments.firstOrNull { it is OnLoadMoreListener } as? OnLoadMoreListener
        // If neither the activity nor a sibling fragment implements the listener, nothing is
        // requested and isLoading stays true until resetLoadingState or setTemplateData runs.
        loadMoreListener?.onLoadMore(categoryId, tabId, currentPage)
    }

    /**
     * 设置模板数据
     */
    fun setTemplateData(moduleList: MutableList<SzkjModuleRespAPPVO>, page: Int) {
        LogUtils.d("VestEightCategoryFragment", "设置模板数据，数量: ${moduleList.size}, page: $page")
        
        if (templateAdapter == null) {
            LogUtils.d("VestEightCategoryFragment", "templateAdapter 尚未初始化，跳过")
            return
        }
        
        // The caller's page number is taken as is, so a page-1 result also restarts paging from 1.
        isLoading = false
        currentPage = page
        
        // An empty page stops further paging and leaves the list as it was, even for page 1.
        if (moduleList.isEmpty()) {
            hasMoreData = false
            LogUtils.d("VestEightCategoryFragment", "没有更多数据")
        } else {
            if (page == 1) {
                // 第一页，替换所有数据
                templateAdapter?.setData(moduleList)
            } else {
                // 其他页，追加数据
                templateAdapter?.addData(moduleList)
            }
        }
    }

    /**
     * 重置加载状态
     */
    fun resetLoadingState() {
        // Undoes the raise from loadMoreTemplateData so the next scroll asks for the same page
        // again, e.g. 3 becomes 2 and the retry requests 3; the page never drops below 1.
        isLoading = false
        if (currentPage > 1) {
            currentPage--
        }
    }

    /**
     * 更新模板选中状态
     */
    fun updateTemplateSelection(moduleId: Long?) {
        // Before setupRecyclerView has run the adapter is null and the selection is dropped.
        templateAdapter?.selectedModuleId = moduleId
    }

    /**
     * 获取类别ID
     */
    fun getCategoryId(): Long = categoryId

    /**
     * 获取Tab ID
     */
    fun getTabId(): Long = tabId

    /**
     * 检查是否有数据
     */
    fun hasData(): Boolean = templateAdapter?.itemCount ?: 0 > 0
}
