/*
 * Shows one photo category's templates in a two-column staggered grid, loaded page by page from
 * PublicRepository.getModuleList with pull-to-refresh and load-more. newInstance puts the ids in
 * the arguments but hands the first page straight to a field. initView then either shows that list
 * and moves the page counter on, or fetches page 1 itself. loadModuleData is the only fetch path:
 * isLoading blocks overlapping requests, and its success callback replaces or appends both list
 * and adapter before advancing currentPage. Tapping a template opens either
 * BannerCollectionActivity or a template detail screen, chosen per item.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentPhotoBCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 照片B分类Fragment
 * 显示照片分类内的模板列表，支持瀑布流布局
 */
class BMWPhotoBCategoryFragment : BaseFragment<FragmentPhotoBCategoryBinding>() {
    
    /**
     * Argument keys shared by newInstance and initView; a value only round-trips if both sides use
     * the same key.
     */
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        
        fun newInstance(
            categoryName: String, 
            moduleList: List<SzkjModuleRespAPPVO>,
            tabId: Long,
            categoryId: Long
        ): BMWPhotoBCategoryFragment {
            val fragment = BMWPhotoBCategoryFragment()
            val args = Bundle()
            args.putString(ARG_CATEGORY_NAME, categoryName)
            args.putLong(ARG_TAB_ID, tabId)
            args.putLong(ARG_CATEGORY_ID, categoryId)
            fragment.arguments = args
            // 直接设置moduleList，不经过Bundle传递
            fragment.moduleList = moduleList
            // tabId and categoryId go both into the fields and the Bundle, and initView reads them
            // back from the Bundle. The list lives only in the field, so a fragment the framework
            // recreates from its arguments alone starts empty and initView loads page 1 instead.
            fragment.tabId = tabId
            fragment.categoryId = categoryId
            return fragment
        }
    }
    
    private var categoryName = ""
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    private var tabId = 0L
    private var categoryId = 0L
    /**
     * Built in setupRecyclerView, so initView must run before updateData or any load callback
     * touches it.
     */
    private lateinit var adapter: TemplateAdapter
    
    // 分页相关
    private var currentPage = 1
    /**
     * Every request asks for 20 items. currentPage is the next page to request, starting at 1.
     */
    private val pageSize = 20
    /**
     * Set just before a request and cleared in both callbacks; while it is true, new loads are
     * turned away.
     */
    private var isLoading = false
    private var hasMoreData = true
    
    // 数据仓库
    private val publicRepository = PublicRepository()
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoBCategoryBinding {
        return FragmentPhotoBCategoryBinding.inflate(inflater, container, false)
    }
    
    /**
     * Arguments are read before setupRecyclerView, and the adapter must exist before setData
     * below, so this order matters.
     */
    override fun initView() {
        // 获取参数
        arguments?.let { args ->
            categoryName = args.getString(ARG_CATEGORY_NAME, "")
            // moduleList已经通过newInstance直接设置
            tabId = args.getLong(ARG_TAB_ID, 0L)
            categoryId = args.getLong(ARG_CATEGORY_ID, 0L)
        }
        
        LogUtils.d("PhotoBCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")
        
        // 初始化RecyclerView
        setupRecyclerView()
        
        // 设置初始数据
        if (moduleList.isEmpty()) {
            LogUtils.d("PhotoBCategoryFragment", "初始数据为空，开始加载数据")
            // 如果初始数据为空，直接加载数据
            loadModuleData(isRefresh = true)
        } else {
            LogUtils.d("PhotoBCategoryFragment", "初始数据不为空，数量: ${moduleList.size}")
            // 如果已有数据，直接设置
            adapter.setData(moduleList)
            // A seeded list stands in for page 1. With 20 seeded items currentPage becomes 2, so
            // the first load-more requests page 2 and appends; a page number already past 1 is
            // left alone.
            if (currentPage == 1) currentPage = 2
        }
        
        // 设置初始状态
        LogUtils.d("PhotoBCategoryFragment", "初始状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // Two vertical columns whose items may differ in height; prefetch lets upcoming items be
        // bound ahead of scrolling.
        LogUtils.d("PhotoBCategoryFragment", "setupRecyclerView被调用")
        
        // 创建瀑布流布局管理器
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        
        // 设置预加载
        layoutManager.setItemPrefetchEnabled(true)
        
        // 应用到RecyclerView
        binding?.recyclerView?.layoutManager = layoutManager
        
        // Each click forwards the item and its adapter position to onModuleClick, with sourceType
        // fixed to "photo".
        LogUtils.d("PhotoBCategoryFragment", "RecyclerView布局管理器设置完成")
        
        // 创建适配器
        adapter = TemplateAdapter(
            onTemplateClick = { module, position ->
                onModuleClick(module, position)
            },
            sourceType = "photo",
        )
        
        // 设置适配器
        binding?.recyclerView?.adapter = adapter
        
        LogUtils.d("PhotoBCategoryFragment", "TemplateAdapter设置完成")
        
        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            LogUtils.d("PhotoBCategoryFragment", "下拉刷新被触发")
            // 重置到初始状态
            loadModuleData(isRefresh = true)
        }
        
        // 设置上拉加载更多
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("PhotoBCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading")
            // While a request is running, the else branch calls loadMoreComplete at once, so the
            // footer is not left showing a load that was never started.
            if (!isLoading) {
                LogUtils.d("PhotoBCategoryFragment", "开始加载更多数据")
                loadModuleData(isRefresh = false)
            } else {
                LogUtils.d("PhotoBCategoryFragment", "正在加载中，跳过重复请求")
                // 如果正在加载中，立即重置loading状态
                binding?.recyclerView?.loadMoreComplete()
            }
        }
        
        // 确保RecyclerView启用加载更多功能
        binding?.recyclerView?.setLoadMoreEnabled(true)
        
        LogUtils.d("PhotoBCategoryFragment", "RecyclerView设置完成")
    }
    
    /**
     * 加载模块数据
     * @param isRefresh 是否为刷新操作，true表示刷新，false表示加载更多
     */
    private fun loadModuleData(isRefresh: Boolean = false) {
        // Guards both triggers. A pull-to-refresh during a running load-more is dropped here, and
        // its spinner is only cleared by the running request's callback.
        if (isLoading) {
            LogUtils.d("PhotoBCategoryFragment", "正在加载中，跳过重复请求")
            return
        }
        
        // 如果是刷新操作，重置到初始状态
        if (isRefresh) {
            // Going back to page 1 makes the success branch replace the list rather than append to
            // it.
            currentPage = 1
            hasMoreData = true
            LogUtils.d("PhotoBCategoryFragment", "刷新模式，重置页码为1")
        }
        
        isLoading = true
        
        LogUtils.d("PhotoBCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage, 刷新: $isRefresh")
        LogUtils.d("PhotoBCategoryFragment", "使用categoryId: $categoryId, tabId: $tabId")
        
        // 调用API获取模块数据
        publicRepository.getModuleList(currentPage, pageSize, tabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    isLoading = false
                    // 关闭刷新动画
                    binding?.recyclerView?.setRefreshing(false)
                    
                    // A null body is handled the same as an empty page.
                    val newData = data ?: emptyList()
                    LogUtils.d("PhotoBCategoryFragment", "数据加载成功，数量: ${newData.size}, 当前页: $currentPage")
                    
                    // Page 1 always replaces the list, even on load-more. A list seeded through
                    // newInstance counts as page 1, so the first load-more asks for page 2.
                    if (isRefresh || currentPage == 1) {
                        // 刷新或第一页，替换整个列表
                        moduleList = newData
                        LogUtils.d("PhotoBCategoryFragment", "准备调用adapter.setData，数据数量: ${newData.size}")
                        newData.take(3).forEachIndexed { index, item ->
                            LogUtils.d("PhotoBCategoryFragment", "数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        
                        // 检查 makeType = 0 的数据
                        val makeTypeZeroItems = newData.filter { it.makeType == 0L }
                        LogUtils.d("PhotoBCategoryFragment", "发现 ${makeTypeZeroItems.size} 个 makeType=0 的模板:")
                        makeTypeZeroItems.forEach { item ->
                            LogUtils.d("PhotoBCategoryFragment", "  - ${item.name} (id=${item.id}): moduleList.size=${item.moduleList?.size ?: 0}")
                        }
                        
                        adapter.setData(newData)
                        LogUtils.d("PhotoBCategoryFragment", "adapter.setData调用完成")
                    } else {
                        // 加载更多，追加到现有列表
                        moduleList = moduleList + newData
                        LogUtils.d("PhotoBCategoryFragment", "准备调用adapter.addData，新增数量: ${newData.size}, 总数量: ${moduleList.size}")
                        newData.take(3).forEachIndexed { index, item ->
                            LogUtils.d("PhotoBCategoryFragment", "新增数据[$index]: name='${item.name}', id=${item.id}")
                        }
                        adapter.addData(newData)
                        LogUtils.d("PhotoBCategoryFragment", "adapter.addData调用完成")
                    }
                    
                    // 强制刷新RecyclerView
                    binding?.recyclerView?.post {
                        LogUtils.d("PhotoBCategoryFragment", "开始强制刷新UI")
                        // Posted to the view's queue, this redraws every item after setData or
                        // addData, whatever those already notified.
                        adapter.notifyDataSetChanged()
                        LogUtils.d("PhotoBCategoryFragment", "强制刷新UI完成")
                        LogUtils.d("PhotoBCategoryFragment", "适配器当前数据数量: ${adapter.itemCount}")
                    }
                    
                    // 检查是否还有更多数据
                    if (newData.isEmpty()) {
                        // 没有更多数据，但保持允许加载更多的状态
                        LogUtils.d("PhotoBCategoryFragment", "返回空数据，可能没有更多数据了")
                        // An empty page leaves currentPage unchanged and load-more still enabled,
                        // so the next scroll to the end asks for the same page again.
                        binding?.recyclerView?.loadMoreComplete()
                    } else {
                        // 有数据，页码递增
                        hasMoreData = true
                        // Only a non-empty page advances the counter; for example, page 2
                        // returning 20 items sets currentPage to 3.
                        currentPage++
                        LogUtils.d("PhotoBCategoryFragment", "允许继续加载更多，下一页: $currentPage")
                        binding?.recyclerView?.loadMoreComplete()
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    // Clearing isLoading and both indicators keeps a failed request from blocking
                    // later loads. currentPage is not advanced, so a retry asks for the same page.
                    isLoading = false
                    // 关闭刷新动画
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()
                    
                    LogUtils.e("PhotoBCategoryFragment", "数据加载失败: $errorMsg")
                    // 发生错误时，保持 hasMoreData 状态不变，允许用户重试
                }
            })
    }
    
    /**
     * 更新数据
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        // Replaces what is shown without touching currentPage or hasMoreData, so the next
        // load-more continues from the page already reached. The adapter must already exist.
        moduleList = newModuleList
        adapter.setData(moduleList)
    }
    
    /**
     * 模块点击事件
     */
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("PhotoBCategoryFragment", "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}")
        LogUtils.d("PhotoBCategoryFragment", "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}")

        // 点击跳转
        // makeType 为 0 且 moduleType 为 2 时跳转到 BannerCollectionActivity
        if (module.makeType == 0L && module.moduleType == 2L) {
            LogUtils.d("PhotoBCategoryFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            
            // 不缓存数据，直接使用getModuleInfo接口获取详情
            LogUtils.d("PhotoBCategoryFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d("PhotoBCategoryFragment", "将使用getModuleInfo接口获取模块详情")
            
            // Only identifying data is passed: a null id is sent as 0L and a null name as an empty
            // string, and loadMode is the fixed string "moduleInfo".
            val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                putExtra("moduleId", module.id ?: 0L) // 传递模块ID，用于调用getModuleInfo接口
                putExtra("source", "PhotoBCategoryFragment")
                putExtra("loadMode", "moduleInfo") // 指定加载模式为模块信息
                putExtra("moduleName", module.name ?: "") // 传递模块名称用于显示
            }
            
            LogUtils.d("PhotoBCategoryFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("PhotoBCategoryFragment", "BannerCollectionActivity启动完成")
        } else {
            LogUtils.d("PhotoBCategoryFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
            
            // 统计照片点击事件
            UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())
            // 跳转到 TemplateDetailActivity
            val viewType = PayPopManager.getInstance().getViewType()

            // A viewType of 0 from PayPopManager opens TemplateDetailVestActivity and any other
            // value opens TemplateDetailActivity; both get the same extras.
            val activityClass = if (viewType == 0) {
                TemplateDetailVestActivity::class.java
            } else {
                TemplateDetailActivity::class.java
            }

            // Here the id is sent as a String, unlike the Long moduleId in the banner branch; a
            // null id becomes an empty string.
            val intent = Intent(requireContext(), activityClass).apply {
                putExtra("template_id", module.id?.toString() ?: "")
                putExtra("template_title", module.name ?: "")
                putExtra("source", "PhotoBCategoryFragment")
            }
            startActivity(intent)
        }
    }
}
