/*
 * Shows one category's templates in a two-column grid, starting from a list handed in by
 * newInstance or, when that list is empty, from page 1 of PublicRepository.getModuleList.
 * Pull-to-refresh and load-more on the recycler view both go through loadModuleData, which shares
 * currentPage and the isLoading flag with the response callbacks, so only one request runs at a
 * time. A successful response either replaces or appends to moduleList and the adapter, and moves
 * the page forward only when items came back. Tapping an item opens BannerCollectionActivity or
 * TemplateDetailActivity, chosen by its makeType and moduleType.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.FragmentVideoBCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * QQ分类Fragment
 * 用于显示具体的分类内容
 */
class QQVideoBCategoryFragment : BaseFragment<FragmentVideoBCategoryWeibaoBinding>() {
    
    private var categoryName: String = ""
    /**
     * Mirrors what the adapter shows; it is not put into the arguments, so a fragment rebuilt from
     * its arguments alone starts empty and fetches page 1 itself.
     */
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    private var tabId: Long = 0L
    private var categoryId: Long = 0L
    /**
     * Created in setupRecyclerView from initView, so updateData and the load callbacks need
     * initView to have run first.
     */
    private lateinit var adapter: TemplateAdapter
    
    // 分页参数
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set just before a request and cleared in both onSuccess and onError; while true,
     * loadModuleData returns at once.
     */
    private var isLoading = false
    private var hasMoreData = true
    
    // 仓库实例
    private val publicRepository = PublicRepository()
    
    
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        
        // Category name, tabId and categoryId go into the arguments and onto the fields, while the
        // module list goes only onto the field; initView later reloads the three argument values
        // over the fields.
        fun newInstance(
            categoryName: String,
            moduleList: List<SzkjModuleRespAPPVO>,
            tabId: Long,
            categoryId: Long
        ): QQVideoBCategoryFragment {
            val fragment = QQVideoBCategoryFragment()
            val args = Bundle().apply {
                putString(ARG_CATEGORY_NAME, categoryName)
                putLong(ARG_TAB_ID, tabId)
                putLong(ARG_CATEGORY_ID, categoryId)
            }
            fragment.arguments = args
            fragment.moduleList = moduleList
            fragment.tabId = tabId
            fragment.categoryId = categoryId
            return fragment
        }
    }
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoBCategoryWeibaoBinding {
        return FragmentVideoBCategoryWeibaoBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        // 获取参数
        arguments?.let {
            // When arguments are missing, the values set directly by newInstance stay in place.
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            tabId = it.getLong(ARG_TAB_ID, 0L)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0L)
        }
        
        LogUtils.d("VideoBCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")
        
        setupRecyclerView()
        // 没有初始数据时才加载数据
        if (moduleList.isEmpty()) {
            LogUtils.d("VideoBCategoryFragment", "初始数据为空，开始加载数据")
            loadModuleData(true)
        } else {
            LogUtils.d("VideoBCategoryFragment", "初始数据不为空，数量: ${moduleList.size}")
            adapter.setData(moduleList)
            // The handed-in list counts as page 1, so the first load-more asks for page 2 instead
            // of fetching page 1 a second time.
            if (currentPage == 1) currentPage = 2
        }
        
        LogUtils.d("VideoBCategoryFragment", "初始状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
    }
    
    private fun setupRecyclerView() {
        // Two vertical columns; staggered cells let items of different heights pack without gaps.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.isItemPrefetchEnabled = true
        
        binding?.recyclerView?.layoutManager = layoutManager
        
        adapter = TemplateAdapter({ module, position ->
            onModuleClick(module, position)
        }, "video")
        
        binding?.recyclerView?.adapter = adapter
        
        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            // Refresh resets paging inside loadModuleData; if a request is already running, this
            // pull is dropped by the isLoading guard.
            loadModuleData(true)
        }
        
        // 设置上拉加载更多
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("VideoBCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading")
            // A second trigger while busy never reaches loadModuleData; the else branch only ends
            // the load-more indicator.
            if (!isLoading) {
                LogUtils.d("VideoBCategoryFragment", "开始加载更多数据")
                loadModuleData(false)
            } else {
                LogUtils.d("VideoBCategoryFragment", "正在加载中，跳过重复请求")
                // 如果正在加载中，取消加载更多状态
                binding?.recyclerView?.loadMoreComplete()
            }
        }
        
        // 开启加载更多
        binding?.recyclerView?.setLoadMoreEnabled(true)
    }
    
    /**
     * Sends one page request of pageSize items for the current tabId and categoryId; the callbacks
     * below decide whether the page replaces or extends the list. Example: refresh asks page 1 and
     * 20 items arrive, so currentPage becomes 2; load-more returns 20 more and it becomes 3; an
     * empty page leaves it at 3.
     */
    private fun loadModuleData(isRefresh: Boolean = false) {
        // 防止重复请求
        if (isLoading) {
            LogUtils.d("VideoBCategoryFragment", "正在加载中，跳过重复请求")
            return
        }
        
        // Resetting here, before the request, means the success branch sees currentPage 1 and
        // replaces the list instead of appending.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
            LogUtils.d("VideoBCategoryFragment", "刷新模式，重置页码为1")
        }
        
        // Set before the call so a refresh and a load-more fired close together cannot both send
        // requests.
        isLoading = true
        LogUtils.d("VideoBCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage, 刷新: $isRefresh")
        
        // 使用传入的categoryId
        LogUtils.d("VideoBCategoryFragment", "使用categoryId: $categoryId, tabId: $tabId")
        
        // 调用获取模块列表的API
        publicRepository.getModuleList(
            currentPage, 
            pageSize, 
            tabId, 
            categoryId,
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    isLoading = false
                    binding?.recyclerView?.setRefreshing(false)
                    
                    // This local name hides the field, which is why the field is written through
                    // this@QQVideoBCategoryFragment below; a null body is treated as an empty
                    // page.
                    val moduleList = data ?: emptyList()
                    LogUtils.d("VideoBCategoryFragment", "数据加载成功，数量: ${moduleList.size}, 当前页: $currentPage")
                    
                    // currentPage is still 1 on a first load even when isRefresh is false, as in
                    // the initView call, so that case also replaces rather than appends.
                    if (isRefresh || currentPage == 1) {
                        // 刷新数据时替换现有数据
                        this@QQVideoBCategoryFragment.moduleList = moduleList
                        LogUtils.d("VideoBCategoryFragment", "准备调用adapter.setData，数据数量: ${moduleList.size}")
                        moduleList.take(3).forEachIndexed { index, item ->
                            LogUtils.d("VideoBCategoryFragment", "数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        adapter.setData(moduleList)
                        LogUtils.d("VideoBCategoryFragment", "adapter.setData调用完成")
                    } else {
                        // 加载更多时追加数据
                        this@QQVideoBCategoryFragment.moduleList = this@QQVideoBCategoryFragment.moduleList + moduleList
                        // The field is reassigned to a new combined list and the adapter only gets
                        // the new items, so both stay in the same order.
                        LogUtils.d("VideoBCategoryFragment", "准备调用adapter.addData，新增数量: ${moduleList.size}, 总数量: ${this@QQVideoBCategoryFragment.moduleList.size}")
                        moduleList.take(3).forEachIndexed { index, item ->
                            LogUtils.d("VideoBCategoryFragment", "新增数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        adapter.addData(moduleList)
                        LogUtils.d("VideoBCategoryFragment", "adapter.addData调用完成")
                    }
                    
                    // 确保UI正确显示数据
                    binding?.recyclerView?.post {
                        // Posted to the view's queue, so the full redraw runs after the setData or
                        // addData call above has finished.
                        LogUtils.d("VideoBCategoryFragment", "开始强制刷新UI")
                        adapter.notifyDataSetChanged()
                        LogUtils.d("VideoBCategoryFragment", "强制刷新UI完成")
                        LogUtils.d("VideoBCategoryFragment", "适配器当前数据数量: ${adapter.itemCount}")
                    }
                    
                    
                    
                    // 检查是否还有更多数据
                    if (moduleList.isEmpty()) {
                        // 返回空数据，说明没有更多数据了
                        LogUtils.d("VideoBCategoryFragment", "返回空数据，可能没有更多数据了")
                        // An empty page leaves currentPage where it was, so the next load-more
                        // asks for the same page again.
                        binding?.recyclerView?.loadMoreComplete()
                    } else {
                        // 有数据返回，恢复hasMoreData为true，并增加页码
                        hasMoreData = true
                        // Only a non-empty page moves the page forward.
                        currentPage++  // 增加页码，准备下次加载
                        LogUtils.d("VideoBCategoryFragment", "允许继续加载更多，下一页: $currentPage")
                        binding?.recyclerView?.loadMoreComplete()
                    }
                }
                
                // The page number is not changed, so a later refresh or load-more retries the same
                // request.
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
     * Replaces the list and the grid contents but leaves currentPage as it was, so later load-more
     * pages follow whatever page came last.
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        moduleList = newModuleList
        adapter.setData(moduleList)
    }
    
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("VideoBCategoryFragment", "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}")
        LogUtils.d("VideoBCategoryFragment", "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}")
        
        // makeType为0且moduleType为2时跳转到BannerCollectionActivity
        if (module.makeType == 0L && module.moduleType == 2L) {
            // Both values must match; for example, makeType 0 with moduleType 1 skips this branch
            // and opens the template detail page.
            LogUtils.d("VideoBCategoryFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("VideoBCategoryFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            
            LogUtils.d("VideoBCategoryFragment", "将使用getModuleInfo接口获取模块详情")
            
            // A null id is sent as 0 and a null name as an empty string, so the extras are always
            // present.
            val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
            // 传递正确的参数名：moduleId
            intent.putExtra("moduleId", module.id ?: 0L)
            intent.putExtra("source", "VideoBCategoryFragment")
            // 添加标识，表示使用getModuleInfo接口
            intent.putExtra("loadMode", "moduleInfo")
            // 传递模块名称
            intent.putExtra("moduleName", module.name ?: "")
            
            LogUtils.d("VideoBCategoryFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("VideoBCategoryFragment", "BannerCollectionActivity启动完成")
            return
        }
        
        // 其他情况跳转到模板详情页
        LogUtils.d("VideoBCategoryFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
        
        // Only this detail-page path records a click event; the banner path above returns before
        // reaching it.
        UmengEventTracker.trackPhotoClick(requireContext(), "module",
            module.id?.toString())
        // The id goes out as a string here, unlike the Long moduleId sent to
        // BannerCollectionActivity, with an empty string when it is null.
        val intent = Intent(requireContext(), TemplateDetailActivity::class.java)
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        intent.putExtra("source", "VideoBCategoryFragment")
        startActivity(intent)
    }
    
}
