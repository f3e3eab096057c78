/*
 * Shows one category of video templates in a two-column staggered grid and pages module lists from
 * PublicRepository by tab id and category id. newInstance can hand over a first page, which
 * initView shows at once; otherwise initView asks for page 1. Pull-to-refresh and load-more both
 * go through loadModuleData, which uses isLoading as a guard and currentPage as the next page to
 * ask for. Its success callback replaces or appends the adapter's data and then moves the page on.
 * Tapping an item opens one of two activities, chosen by the item's makeType and moduleType.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentVideoBCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

class BMWVideoBCategoryFragment : BaseFragment<FragmentVideoBCategoryBinding>() {
    
    private lateinit var adapter: TemplateAdapter
    private var moduleList = emptyList<SzkjModuleRespAPPVO>()
    /**
     * Page number the next request will use: it starts at 1, becomes 2 once preloaded data is
     * shown, and goes up by one after each non-empty response.
     */
    private var currentPage = 1
    /**
     * Set before a request and cleared in both callbacks, so only one request runs at a time.
     */
    private var isLoading = false
    private val pageSize = 20
    private var hasMoreData = true
    private var tabId = 0L
    private var categoryId = 0L
    private var categoryName: String = ""
    private val publicRepository = PublicRepository()
    
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        
        // The module list is put straight into the field, not the Bundle, so initView can show it
        // without a request; the name and ids go into arguments as well as the fields.
        fun newInstance(categoryName: String, moduleList: List<SzkjModuleRespAPPVO>, tabId: Long, categoryId: Long): BMWVideoBCategoryFragment {
            return BMWVideoBCategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putLong(ARG_TAB_ID, tabId)
                    putLong(ARG_CATEGORY_ID, categoryId)
                }
                this.moduleList = moduleList
                this.tabId = tabId
                this.categoryId = categoryId
            }
        }
    }
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoBCategoryBinding {
        return FragmentVideoBCategoryBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        // Argument values replace the fields set by newInstance; a missing key gives "" or 0, and
        // with no arguments the fields keep their current values.
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            tabId = it.getLong(ARG_TAB_ID, 0L)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0L)
        }
        
        LogUtils.d("VideoBCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")
        
        // Must run before the branch below, because both paths use the lateinit adapter, which
        // throws if it has not been assigned.
        setupRecyclerView()
        
        // 根据是否有初始数据决定是否加载数据
        if (moduleList.isEmpty()) {
            LogUtils.d("VideoBCategoryFragment", "初始数据为空，开始加载数据")
            loadModuleData(true)
        } else {
            LogUtils.d("VideoBCategoryFragment", "初始数据不为空，数量: ${moduleList.size}")
            adapter.setData(moduleList)
            // Preloaded data counts as page 1, e.g. 20 items passed to newInstance give
            // currentPage 2, so the first load-more asks for page 2; a page already past 1 is left
            // alone.
            if (currentPage == 1) currentPage = 2
        }
        
        LogUtils.d("VideoBCategoryFragment", "初始状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
    }
    
    private fun setupRecyclerView() {
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.isItemPrefetchEnabled = true
        binding?.recyclerView?.layoutManager = layoutManager
        
        // The adapter reports taps through this callback together with the item's position.
        adapter = TemplateAdapter(
            { module, position ->
                onModuleClick(module, position)
            },
            "video"
        )
        binding?.recyclerView?.adapter = adapter
        
        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            // loadModuleData resets the page to 1 for a refresh; if a load is already running it
            // returns at once, and that load's callback clears the refresh indicator.
            loadModuleData(isRefresh = true)
        }
        
        // 设置上拉加载更多
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("VideoBCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading")
            // When busy, loadMoreComplete is called at once to release the footer; the running
            // request calls it again when it finishes.
            if (!isLoading) {
                LogUtils.d("VideoBCategoryFragment", "开始加载更多数据")
                loadModuleData(isRefresh = false)
            } else {
                LogUtils.d("VideoBCategoryFragment", "正在加载中，跳过重复请求")
                binding?.recyclerView?.loadMoreComplete()
            }
        }
        binding?.recyclerView?.setLoadMoreEnabled(true)
    }
    
    /**
     * 加载模块数据
     */
    private fun loadModuleData(isRefresh: Boolean = false) {
        // Second guard for callers other than the load-more listener, such as refresh and
        // initView.
        if (isLoading) {
            LogUtils.d("VideoBCategoryFragment", "正在加载中，跳过重复请求")
            return
        }
        
        // A refresh starts from page 1 again, so the success callback replaces the list instead of
        // appending to it.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
            LogUtils.d("VideoBCategoryFragment", "刷新模式，重置页码为1")
        }
        
        isLoading = true
        
        LogUtils.d("VideoBCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage, 刷新: $isRefresh")
        LogUtils.d("VideoBCategoryFragment", "使用categoryId: $categoryId, tabId: $tabId")
        
        // 使用带分类ID的分页接口
        publicRepository.getModuleList(
            currentPage,
            pageSize,
            tabId,
            categoryId,
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(response: List<com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO>?) {
                    isLoading = false
                    binding?.recyclerView?.setRefreshing(false)
                    
                    val newData = response ?: emptyList()
                    LogUtils.d("VideoBCategoryFragment", "数据加载成功，数量: ${newData.size}, 当前页: $currentPage")
                    
                    // The currentPage == 1 check also covers a load-more that starts at page 1,
                    // e.g. after the first load failed and left the page at 1, so the result
                    // replaces the list instead of being appended.
                    if (isRefresh || currentPage == 1) {
                        // 刷新或第一页，替换数据
                        moduleList = newData
                        LogUtils.d("VideoBCategoryFragment", "准备调用adapter.setData，数据数量: ${newData.size}")
                        newData.take(3).forEachIndexed { index, item ->
                            LogUtils.d("VideoBCategoryFragment", "数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        adapter.setData(newData)
                        LogUtils.d("VideoBCategoryFragment", "adapter.setData调用完成")
                    } else {
                        // 加载更多，追加数据
                        moduleList = moduleList + newData
                        LogUtils.d("VideoBCategoryFragment", "准备调用adapter.addData，新增数量: ${newData.size}, 总数量: ${moduleList.size}")
                        newData.take(3).forEachIndexed { index, item ->
                            LogUtils.d("VideoBCategoryFragment", "新增数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        // The field gets a new combined list, while the adapter is only given the
                        // new items.
                        adapter.addData(newData)
                        LogUtils.d("VideoBCategoryFragment", "adapter.addData调用完成")
                    }
                    
                    // 强制刷新UI
                    binding?.recyclerView?.post {
                        LogUtils.d("VideoBCategoryFragment", "开始强制刷新UI")
                        // Runs later on the view's message queue and rebinds every item, whatever
                        // setData or addData already notified.
                        adapter.notifyDataSetChanged()
                        LogUtils.d("VideoBCategoryFragment", "强制刷新UI完成")
                        
                        // 验证适配器数据是否正确设置
                        val adapterItemCount = adapter.itemCount
                        LogUtils.d("VideoBCategoryFragment", "适配器当前数据数量: $adapterItemCount")
                    }
                    
                    // On an empty page currentPage does not move on, e.g. an empty page 3 leaves
                    // currentPage at 3, so the next load-more asks for page 3 again.
                    if (newData.isEmpty()) {
                        // 完全没有数据，可能没有更多数据了
                        LogUtils.d("VideoBCategoryFragment", "返回空数据，可能没有更多数据了")
                        binding?.recyclerView?.loadMoreComplete()
                    } else {
                        // 还有数据，允许继续上拉加载
                        hasMoreData = true
                        // Moves on only after a non-empty page, so the next load-more asks for the
                        // page that follows the one just shown.
                        currentPage++
                        LogUtils.d("VideoBCategoryFragment", "允许继续加载更多，下一页: $currentPage")
                        binding?.recyclerView?.loadMoreComplete()
                    }
                }
                
                // On failure the page and the list stay as they were, so the next load asks for
                // the same page again.
                override fun onError(code: Int, errorMsg: String) {
                    isLoading = false
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()
                    LogUtils.d("VideoBCategoryFragment", "数据加载失败: $errorMsg")
                }
            }
        )
    }
    
    /**
     * Replaces the shown list without changing currentPage; it needs the adapter, so it must be
     * called after initView.
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        this.moduleList = newModuleList
        this.adapter.setData(moduleList)
    }
    
    /**
     * Items with makeType 0 and moduleType 2 open BannerCollectionActivity; every other item opens
     * TemplateDetailActivity.
     */
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("VideoBCategoryFragment", "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}")
        
        // 添加详细的模块信息日志
        LogUtils.d("VideoBCategoryFragment", "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}")
        
        // 检查是否为makeType=0且moduleType=2的模块
        if (module.makeType == 0L && module.moduleType == 2L) {
            LogUtils.d("VideoBCategoryFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            
            LogUtils.d("VideoBCategoryFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d("VideoBCategoryFragment", "将使用getModuleInfo接口获取模块详情")
            
            // Passes the module id as a Long, 0 when it is null, along with the loadMode and
            // source strings that BannerCollectionActivity receives.
            val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                // 传递模块id，用于调用getModuleInfo接口
                putExtra("moduleId", module.id ?: 0L)
                putExtra("source", "VideoBCategoryFragment")
                // 标记为需要调用getModuleInfo的模式
                putExtra("loadMode", "moduleInfo")
                putExtra("moduleName", module.name ?: "")
            }
            
            LogUtils.d("VideoBCategoryFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("VideoBCategoryFragment", "BannerCollectionActivity启动完成")
            // Returning here means this path records no click event and never reaches the detail
            // launch below.
            return
        }
        
        // 否则跳转到模板详情页
        LogUtils.d("VideoBCategoryFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
        
        // 统计模板点击事件
        UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())
        
        // Only this path records a click event before starting; the id is passed as a String,
        // empty when it is null, unlike the Long moduleId used above.
        val intent = Intent(requireContext(), TemplateDetailActivity::class.java).apply {
            putExtra("template_id", module.id?.toString() ?: "")
            putExtra("template_title", module.name ?: "")
            putExtra("source", "VideoBCategoryFragment")
        }
        startActivity(intent)
    }
}
