/*
 * Shows one inspiration category as a two-column staggered grid, filled page by page from
 * PublicRepository.getModuleList using the tab and category ids held in the fragment arguments.
 * initView reads those arguments, builds the list and its adapter, then asks for page one.
 * Pull-to-refresh restarts from page one, and load-more asks for the current page. The listeners
 * and the response callback share currentPage, isLoading and hasMoreData; the callback maps
 * modules to InspirationItem, replaces or appends the adapter data, and moves to the next page
 * only after a full page arrives.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentInspirationCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.InspirationAdapter
import com.zalberio.nfghddfg.ui.adapter.InspirationItem
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager

class BMWInspirationCategoryFragment : BaseFragment<FragmentInspirationCategoryBinding>() {
    
    private val publicRepository = PublicRepository()
    private lateinit var adapter: InspirationAdapter
    private var categoryName: String = ""
    private var tabId: Long = 0
    private var categoryId: Long = 0
    
    // 分页相关变量
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set just before each repository call and cleared in both onSuccess and onError, so only one
     * page request is in flight at a time.
     */
    private var isLoading = false
    /**
     * Becomes false once a page comes back shorter than pageSize. After that, load-more only
     * closes its spinner until a refresh sets this back to true.
     */
    private var hasMoreData = true
    
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        
        /**
         * Stores the values in the fragment arguments bundle rather than in fields, so that
         * initView can read them back from arguments.
         */
        fun newInstance(categoryName: String, tabId: Long, categoryId: Long): BMWInspirationCategoryFragment {
            val fragment = BMWInspirationCategoryFragment()
            val args = Bundle()
            args.putString(ARG_CATEGORY_NAME, categoryName)
            args.putLong(ARG_TAB_ID, tabId)
            args.putLong(ARG_CATEGORY_ID, categoryId)
            fragment.arguments = args
            return fragment
        }
    }
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentInspirationCategoryBinding {
        return FragmentInspirationCategoryBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        // 获取传递的参数
        arguments?.let {
            // When a key is missing, the defaults are an empty name and ids of 0, and these are
            // passed to the repository unchanged.
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            tabId = it.getLong(ARG_TAB_ID, 0)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0)
        }
        
        // 调试日志
        LogUtils.d("InspirationCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")
        
        // 设置RecyclerView
        setupRecyclerView()
        
        // 直接触发数据加载
        loadModuleData(true)
    }
    
    private fun setupRecyclerView() {
        // 使用瀑布流布局
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.isItemPrefetchEnabled = true
        binding?.recyclerView?.layoutManager = layoutManager

        // 创建适配器
        adapter = InspirationAdapter { item, position ->
            onItemClick(item, position)
        }
        // The adapter is assigned here, before initView calls loadModuleData, because the response
        // callback uses the lateinit adapter field.
        binding?.recyclerView?.adapter = adapter
        
        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            loadModuleData(isRefresh = true)
        }
        
        // 设置上拉加载更多
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("InspirationCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading, hasMoreData: $hasMoreData")
            // If a load is running or the list is exhausted, loadMoreComplete is still called, so
            // the load-more footer does not stay in its loading state.
            if (!isLoading && hasMoreData) {
                loadModuleData(isRefresh = false)
            } else {
                // 如果正在加载或没有更多数据，需要手动完成加载更多状态
                binding?.recyclerView?.loadMoreComplete()
                if (!hasMoreData) {
                    LogUtils.d("InspirationCategoryFragment", "没有更多数据，停止加载")
                }
            }
        }
        
        // 确保上拉加载功能已启用
        binding?.recyclerView?.setLoadMoreEnabled(true)
    }
    
    private fun loadModuleData(isRefresh: Boolean = false) {
        // A refresh or load-more that arrives during a request is dropped, not queued, so a
        // pull-to-refresh made mid-request does not reset the page.
        if (isLoading) {
            LogUtils.d("InspirationCategoryFragment", "正在加载中，跳过重复请求")
            return
        }
        
        // A refresh resets paging before the request. For example, after three full pages
        // currentPage is 4; a refresh sends page 1 and clears the end-of-list flag.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        LogUtils.d("InspirationCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage")
        
        publicRepository.getModuleList(
            currentPage, 
            pageSize, 
            tabId, 
            categoryId,
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    isLoading = false
                    binding?.recyclerView?.setRefreshing(false)
                    
                    val moduleList = data ?: emptyList()
                    LogUtils.d("InspirationCategoryFragment", "数据加载成功，数量: ${moduleList.size}")
                    
                    // 转换为InspirationItem
                    val inspirationItems = moduleList.map { module ->
                        InspirationItem(
                            module.id ?: 0L,
                            module.cover ?: "",
                            module.describe ?: "",
                            module.name ?: "",
                            true
                        )
                    }
                    
                    // Page 1 replaces the list even when it is not a refresh, so the first load
                    // does not append to stale items.
                    if (isRefresh || currentPage == 1) {
                        adapter.setData(inspirationItems)
                    } else {
                        adapter.addData(inspirationItems)
                    }
                    
                    // 判断是否还有更多数据
                    if (moduleList.isNotEmpty() && moduleList.size >= pageSize) {
                        // 还有更多数据，准备下一页
                        hasMoreData = true
                        // The page advances only when the response size reaches pageSize. With 20
                        // items the next request asks for page 2; with 13, hasMoreData becomes
                        // false and currentPage stays where it is.
                        currentPage++
                        // 重置加载更多状态，允许下次继续加载
                        binding?.recyclerView?.loadMoreComplete()
                        LogUtils.d("InspirationCategoryFragment", "还有更多数据，下一页: $currentPage")
                    } else {
                        // 没有更多数据了
                        hasMoreData = false
                        // 结束本次加载更多状态
                        binding?.recyclerView?.loadMoreComplete()
                        LogUtils.d("InspirationCategoryFragment", "没有更多数据了，返回数量: ${moduleList.size}, pageSize: $pageSize")
                    }
                }
                
                // The page number is left unchanged on failure, so the next load-more asks for the
                // same page again.
                override fun onError(code: Int, errorMsg: String) {
                    isLoading = false
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()
                    LogUtils.e("InspirationCategoryFragment", "数据加载失败: $errorMsg")
                }
            }
        )
    }
    
    private fun onItemClick(item: InspirationItem, position: Int) {
        LogUtils.d("InspirationCategoryFragment", "点击灵感: ${item.style}, position: $position")
        
        // 检查是否是审核模式
        val isAuditMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("InspirationCategoryFragment", "是否审核模式: $isAuditMode")
        
        // 根据模式跳转到不同的详情页面
        val intent = if (isAuditMode) {
            Intent(requireContext(), TemplateDetailVestActivity::class.java)
        } else {
            Intent(requireContext(), TemplateDetailActivity::class.java)
        }
        
        // The id is sent as a string. It is "0" when the module had a null id, because the mapping
        // above replaced null with 0L.
        intent.putExtra("template_id", item.id.toString())
        intent.putExtra("template_title", item.style)
        intent.putExtra("source", "InspirationCategoryFragment") // 传递来源标识
        startActivity(intent)
    }
    
}
