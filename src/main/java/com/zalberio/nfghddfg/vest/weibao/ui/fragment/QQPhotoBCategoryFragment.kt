/*
 * Shows one tab and category pair of templates as a two-column staggered grid, fetched page by
 * page from PublicRepository. newInstance stores the ids in the arguments and hands over any
 * preloaded list. initView reads the arguments, builds the list view, and then either shows the
 * preloaded items or requests page 1. Pull-down refresh and pull-up paging both go through
 * loadModuleData, which uses isLoading to block overlapping requests and currentPage as the cursor
 * for the next request. A tap opens BannerCollectionActivity for grouped templates, or otherwise
 * one of two detail screens chosen by PayPopManager's viewType.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.FragmentPhotoBCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * 照片B版分类页面Fragment
 * 用于显示不同分类下的模板列表
 */
class QQPhotoBCategoryFragment : BaseFragment<FragmentPhotoBCategoryWeibaoBinding>() {

    /**
     * Filled from the arguments in initView and used here only in log output.
     */
    private var categoryName: String = ""
    /**
     * Mirrors what the adapter shows: replaced on a refresh or a page-1 result, extended on later
     * pages, and set directly by newInstance and updateData, so initView can tell whether items
     * were preloaded.
     */
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    private var tabId: Long = 0L // 一级标签ID
    private var categoryId: Long = 0L // 二级分类ID

    private val publicRepository = PublicRepository()

    /**
     * Assigned only in setupRecyclerView, so calling updateData before initView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: TemplateAdapter
    /**
     * True from the moment a request starts until onSuccess or onError clears it, so a second
     * trigger during that time is dropped rather than queued.
     */
    private var isLoading = false
    /**
     * One-based number of the next page to request; after page 1 returns 20 items it becomes 2,
     * and it stays put when a page comes back empty or fails.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var hasMoreData = true

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoBCategoryWeibaoBinding {
        return FragmentPhotoBCategoryWeibaoBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // With no arguments the fields keep their defaults, or the values newInstance already
        // assigned directly.
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            tabId = it.getLong(ARG_TAB_ID, 0L)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0L)
        }

        LogUtils.d("PhotoBCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")

        setupRecyclerView()
        
        // 如果初始数据为空，主动加载数据；如果有数据，也要设置给adapter
        if (moduleList.isEmpty()) {
            LogUtils.d("PhotoBCategoryFragment", "初始数据为空，开始加载数据")
            // A refresh load resets paging to page 1 and replaces whatever the adapter holds.
            loadModuleData(isRefresh = true)
        } else {
            LogUtils.d("PhotoBCategoryFragment", "初始数据不为空，数量: ${moduleList.size}")
            // Preloaded items are shown without a request. They count as page 1, so the first
            // pull-up asks for page 2.
            adapter.setData(moduleList)
            if (currentPage == 1) currentPage = 2
        }
        
        // 打印初始状态
        LogUtils.d("PhotoBCategoryFragment", "初始状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
    }

    private fun setupRecyclerView() {
        LogUtils.d("PhotoBCategoryFragment", "setupRecyclerView被调用")
        // Two vertical columns, so items of different heights are packed into whichever column is
        // shorter.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.isItemPrefetchEnabled = true
        binding?.recyclerView?.layoutManager = layoutManager
        LogUtils.d("PhotoBCategoryFragment", "RecyclerView布局管理器设置完成")
        
        // Each tap is forwarded together with its position to onModuleClick, which decides the
        // destination screen.
        adapter = TemplateAdapter(
            onTemplateClick = { module, position ->
                onModuleClick(module, position)
            },
            sourceType = "photo"
        )
        binding?.recyclerView?.adapter = adapter
        LogUtils.d("PhotoBCategoryFragment", "TemplateAdapter设置完成")

        // 设置刷新和加载更多监听
        binding?.recyclerView?.setOnRefreshListener {
            LogUtils.d("PhotoBCategoryFragment", "下拉刷新被触发")
            // Runs even while a request is in flight, in which case loadModuleData returns early
            // and the spinner keeps turning until that request finishes.
            loadModuleData(isRefresh = true)
        }

        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("PhotoBCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading")
            // 上拉加载时允许继续加载，不受hasMoreData限制
            if (!isLoading) {
                LogUtils.d("PhotoBCategoryFragment", "开始加载更多数据")
                loadModuleData(isRefresh = false)
            } else {
                LogUtils.d("PhotoBCategoryFragment", "正在加载中，跳过重复请求")
                // 标记加载完成，避免重复触发
                binding?.recyclerView?.loadMoreComplete()
            }
        }

        // 设置上拉加载更多
        binding?.recyclerView?.setLoadMoreEnabled(true)
        LogUtils.d("PhotoBCategoryFragment", "RecyclerView设置完成")
    }

    /**
     * 加载模块数据
     * @param isRefresh 是否是刷新操作，true表示重置页码重新加载，false表示加载下一页
     */
    private fun loadModuleData(isRefresh: Boolean = false) {
        // This second guard also covers the refresh path, which does not check isLoading before
        // calling in.
        if (isLoading) {
            LogUtils.d("PhotoBCategoryFragment", "正在加载中，跳过重复请求")
            return
        }

        // Only a refresh rewinds paging; a pull-up keeps the current currentPage value.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
            LogUtils.d("PhotoBCategoryFragment", "刷新模式，重置页码为1")
        }

        // 允许在下拉和上拉时都加载数据
        isLoading = true
        LogUtils.d("PhotoBCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage, 刷新: $isRefresh")
        LogUtils.d("PhotoBCategoryFragment", "使用categoryId: $categoryId, tabId: $tabId")

        // Both callbacks clear isLoading and stop the refresh and load-more indicators. For
        // example, page 1 returns 20 items and currentPage becomes 2; page 2 then returns 0 items,
        // so nothing is added and currentPage stays 2, and the next pull-up asks for page 2 again.
        publicRepository.getModuleList(currentPage, pageSize, tabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                isLoading = false
                
                // 停止刷新动画
                binding?.recyclerView?.setRefreshing(false)
                
                // A null body is handled as an empty page, so it clears the list on a refresh and
                // adds nothing on a pull-up.
                val newDataList = data ?: emptyList()
                LogUtils.d("PhotoBCategoryFragment", "数据加载成功，数量: ${newDataList.size}, 当前页: $currentPage")
                
                // The currentPage check matters when an earlier page-1 load came back empty:
                // currentPage stays 1, so the next pull-up replaces the list instead of appending
                // to it.
                if (isRefresh || currentPage == 1) {
                    // 刷新模式，替换所有数据
                    moduleList = newDataList
                    LogUtils.d("PhotoBCategoryFragment", "准备调用adapter.setData，数据数量: ${newDataList.size}")
                    
                    // 打印前几个数据的详细信息
                    newDataList.take(3).forEachIndexed { index, module ->
                        LogUtils.d("PhotoBCategoryFragment", "数据[$index]: name='${module.name}', id=${module.id}")
                    }
                    
                    // 检查是否有makeType=0的模板
                    val groupTemplates = newDataList.filter { it.makeType == 0L }
                    LogUtils.d("PhotoBCategoryFragment", "发现 ${groupTemplates.size} 个 makeType=0 的模板:")
                    groupTemplates.forEach { group ->
                        LogUtils.d("PhotoBCategoryFragment", "  - ${group.name} (id=${group.id}): moduleList.size=${group.moduleList?.size ?: 0}")
                    }
                    
                    adapter.setData(newDataList)
                    LogUtils.d("PhotoBCategoryFragment", "adapter.setData调用完成")
                } else {
                    // 上拉加载更多，追加数据
                    moduleList = moduleList + newDataList
                    LogUtils.d("PhotoBCategoryFragment", "准备调用adapter.addData，新增数量: ${newDataList.size}, 总数量: ${moduleList.size}")
                    
                    // 打印前几个数据的详细信息
                    newDataList.take(3).forEachIndexed { index, module ->
                        LogUtils.d("PhotoBCategoryFragment", "新增数据[$index]: name='${module.name}', id=${module.id}")
                    }
                    
                    adapter.addData(newDataList)
                    LogUtils.d("PhotoBCategoryFragment", "adapter.addData调用完成")
                }
                
                // 强制刷新UI
                binding?.recyclerView?.post {
                    LogUtils.d("PhotoBCategoryFragment", "开始强制刷新UI")
                    adapter.notifyDataSetChanged()
                    LogUtils.d("PhotoBCategoryFragment", "强制刷新UI完成")
                    
                    // 再次检查适配器状态
                    val currentDataCount = adapter.itemCount
                    LogUtils.d("PhotoBCategoryFragment", "适配器当前数据数量: $currentDataCount")
                }

                // 检查是否还有更多数据
                if (newDataList.isEmpty()) {
                    // 如果返回空数据，可能已经到最后一页了
                    LogUtils.d("PhotoBCategoryFragment", "返回空数据，可能没有更多数据了")
                    binding?.recyclerView?.loadMoreComplete()
                } else {
                    // 如果返回了数据，允许继续加载更多
                    hasMoreData = true
                    currentPage++
                    LogUtils.d("PhotoBCategoryFragment", "允许继续加载更多，下一页: $currentPage")
                    
                    // 标记加载完成，允许下次上拉加载
                    binding?.recyclerView?.loadMoreComplete()
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                // The page number and list are left unchanged, so the next pull-up retries the
                // same page.
                isLoading = false
                
                // 停止刷新动画
                binding?.recyclerView?.setRefreshing(false)
                binding?.recyclerView?.loadMoreComplete()
                
                LogUtils.e("PhotoBCategoryFragment", "数据加载失败: $errorMsg")
            }
        })
    }

    // 动态更新数据
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        // Replaces the shown items without touching currentPage, isLoading or hasMoreData, so
        // paging continues from wherever it was.
        moduleList = newModuleList
        adapter.setData(moduleList)
    }

    /**
     * makeType 0 together with moduleType 2 opens the collection screen by id, and every other
     * combination opens a detail screen; only the second path sends a photo-click analytics event.
     */
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("PhotoBCategoryFragment", "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}")

        // 打印点击项的详细信息用于调试
        LogUtils.d("PhotoBCategoryFragment", "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}")

        // 检查是否是 makeType=0 且 moduleType=2，需要跳转到BannerCollectionActivity
        if (module.makeType == 0L && module.moduleType == 2L) {
            // makeType=0且moduleType=2，跳转到BannerCollectionActivity，显示该模版包含的所有模版子项
            LogUtils.d("PhotoBCategoryFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            
                // 打印被点击模块的详细信息
                LogUtils.d("PhotoBCategoryFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
                LogUtils.d("PhotoBCategoryFragment", "将使用getModuleInfo接口获取模块详情")
                
                // A missing module id is sent as 0L, and loadMode tells the collection screen to
                // fetch the details itself by that id.
                val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                    // 直接传递模块ID，让BannerCollectionActivity通过getModuleInfo接口获取数据
                    putExtra("moduleId", module.id ?: 0L)
                    putExtra("source", "PhotoBCategoryFragment")
                    putExtra("loadMode", "moduleInfo") // 指定使用moduleInfo接口获取详情
                    putExtra("moduleName", module.name ?: "") // 传递模块名称用于页面标题
                }
                
                LogUtils.d("PhotoBCategoryFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
                startActivity(intent)
                LogUtils.d("PhotoBCategoryFragment", "BannerCollectionActivity启动完成")
        } else {
            // 其他情况跳转到TemplateDetailActivity
            LogUtils.d("PhotoBCategoryFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
            
            // 友盟统计：照片模板使用
            UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())

            // viewType为0时使用 TemplateDetailVestActivity，其他使用 TemplateDetailActivity
            val detailActivityClass = if (PayPopManager.getInstance().viewType == 0) {
                // A viewType of 0 selects the vest detail screen, and any other value selects
                // TemplateDetailActivity.
                TemplateDetailVestActivity::class.java
            } else {
                TemplateDetailActivity::class.java
            }
            
            // Unlike the collection path, the id is sent as a String under template_id, with an
            // empty string when the id is null.
            val intent = Intent(requireContext(), detailActivityClass).apply {
                putExtra("template_id", module.id?.toString() ?: "")
                putExtra("template_title", module.name ?: "")
                putExtra("source", "PhotoBCategoryFragment")
            }
            startActivity(intent)
        }
    }

    /**
     * Bundle keys shared by newInstance, which writes them, and initView, which reads them back.
     */
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        private const val ARG_TAB_ID = "tab_id" // 一级标签ID
        private const val ARG_CATEGORY_ID = "category_id" // 二级分类ID

        /**
         * 创建新的Fragment实例
         */
        fun newInstance(
            categoryName: String,
            moduleList: List<SzkjModuleRespAPPVO>,
            tabId: Long,
            categoryId: Long
        ): QQPhotoBCategoryFragment {
            // The ids go into the Bundle, but the list does not, so a fragment rebuilt from its
            // arguments alone has an empty moduleList and loads page 1 from the network.
            val fragment = QQPhotoBCategoryFragment()
            val args = Bundle().apply {
                putString(ARG_CATEGORY_NAME, categoryName)
                putLong(ARG_TAB_ID, tabId)
                putLong(ARG_CATEGORY_ID, categoryId)
            }
            fragment.arguments = args
            // 直接设置moduleList
            fragment.moduleList = moduleList
            // These match the Bundle values, so the fields are already correct before initView
            // reads the arguments again.
            fragment.tabId = tabId
            fragment.categoryId = categoryId
            return fragment
        }
    }
}
