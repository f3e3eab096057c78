/*
 * Shows one category's templates as a paged two-column staggered grid and opens a detail screen
 * when an item is tapped. newInstance stores the category name, tab id and category id as
 * arguments, and initView reads them back, wires up the list and requests page 1. loadModuleData
 * fetches pages from PublicRepository. The isLoading, currentPage and hasMoreData fields, shared
 * with the refresh and load-more listeners, keep a second request from starting while one is in
 * flight. A tap picks one of two detail activities from PayPopManager's viewType and passes the
 * item's id and title as extras.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.FragmentInspirationCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.InspirationAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.InspirationItem
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager

class QQInspirationCategoryFragment : BaseFragment<FragmentInspirationCategoryWeibaoBinding>() {

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentInspirationCategoryWeibaoBinding.inflate(inflater, container, false)

    private lateinit var adapter: InspirationAdapter
    /**
     * The page number the next request will ask for; it advances only after a full page arrives.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var categoryName: String = ""
    private var tabId: Long = 0
    private var categoryId: Long = 0

    private var isLoading = false
    /**
     * Cleared when a page comes back shorter than pageSize, and reset to true by a refresh.
     */
    private var hasMoreData = true // 标记是否还有更多数据
    private val publicRepository = PublicRepository()

    override fun initView() {
        // Without arguments the defaults stay: an empty name and 0 for both ids.
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            tabId = it.getLong(ARG_TAB_ID, 0)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0)
        }

        LogUtils.d("InspirationCategoryFragment", "initView被调用，分类: $categoryName, tabId: $tabId, categoryId: $categoryId")
        // This must run before loadModuleData, because the lateinit adapter is used in the success
        // callback.
        setupRecyclerView()
        loadModuleData(isRefresh = true)
    }

    private fun setupRecyclerView() {
        // 使用交错布局管理器
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL).apply {
            // 启用预取，提高滚动流畅度
            isItemPrefetchEnabled = true
        }

        binding?.recyclerView?.layoutManager = layoutManager

        adapter = InspirationAdapter { item, position ->
            onItemClick(item, position)
        }
        binding?.recyclerView?.adapter = adapter

        // A pull-to-refresh always restarts from page 1.
        binding?.recyclerView?.setOnRefreshListener {
            loadModuleData(isRefresh = true)
        }
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("InspirationCategoryFragment", "上拉加载更多被触发，isLoading: $isLoading, hasMoreData: $hasMoreData")
            // In the else branch, loadMoreComplete is what stops the load-more footer, because no
            // request will finish it.
            if (!isLoading && hasMoreData) {
                loadModuleData(isRefresh = false)
            } else {
                // 正在加载或没有更多数据时，结束加载更多状态
                binding?.recyclerView?.loadMoreComplete()
                if (!hasMoreData) {
                    LogUtils.d("InspirationCategoryFragment", "没有更多数据，停止加载")
                }
            }
        }
        binding?.recyclerView?.setLoadMoreEnabled(true)
    }

    private fun loadModuleData(isRefresh: Boolean = false) {
        // This drops overlapping calls, including a refresh during a load-more; the refresh
        // spinner still stops because both callbacks call setRefreshing(false).
        if (isLoading) {
            LogUtils.d("InspirationCategoryFragment", "正在加载中，跳过重复请求")
            return
        }
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true // 重置加载更多状态
        }
        isLoading = true
        LogUtils.d("InspirationCategoryFragment", "开始加载数据，分类: $categoryName, 页码: $currentPage")

        // 使用API获取模板列表，传递tabId参数
        publicRepository.getModuleList(currentPage, pageSize, tabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                isLoading = false
                // binding may be null once the view is gone; the safe calls then skip UI updates
                // while the state fields still change.
                binding?.recyclerView?.setRefreshing(false)

                // A null result counts as an empty page, which also ends paging below.
                val templateList = data ?: emptyList()
                LogUtils.d("InspirationCategoryFragment", "数据加载成功，数量: ${templateList.size}")

                // Missing fields become 0L or an empty string, and every item is marked as a
                // video.
                val inspirationList = templateList.map { template ->
                    InspirationItem(
                        id = template.id ?: 0L, // 保存原始API数据库ID
                        imageUrl = template.cover ?: "", // 使用cover字段作为预览图
                        style = template.describe ?: "", // 使用describe字段作为模板名字
                        background = template.name ?: "", // 使用name字段作为背景说明
                        isVideo = true
                    )
                }

                // A load-more that is still on page 1, such as one after the first request failed,
                // also replaces the list instead of appending.
                if (isRefresh || currentPage == 1) {
                    // 刷新或第一页，设置新数据
                    adapter.setData(inspirationList)
                } else {
                    // 加载更多，追加数据
                    adapter.addData(inspirationList)
                }

                // 检查是否还有更多数据
                if (templateList.isNotEmpty() && templateList.size >= pageSize) {
                    // With pageSize 20, a 20-item reply moves currentPage from 1 to 2. A 7-item
                    // reply sets hasMoreData to false and keeps the page number.
                    hasMoreData = true
                    currentPage++
                    // 结束本次加载更多
                    binding?.recyclerView?.loadMoreComplete()
                    LogUtils.d("InspirationCategoryFragment", "还有更多数据，下一页: $currentPage")
                } else {
                    hasMoreData = false
                    // 结束加载更多状态
                    binding?.recyclerView?.loadMoreComplete()
                    LogUtils.d("InspirationCategoryFragment", "没有更多数据了，返回数量: ${templateList.size}, pageSize: $pageSize")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                // currentPage and hasMoreData stay as they were, so the next load-more asks for
                // the same page again.
                isLoading = false
                binding?.recyclerView?.setRefreshing(false)
                binding?.recyclerView?.loadMoreComplete()
                LogUtils.e("InspirationCategoryFragment", "数据加载失败: $errorMsg")
            }
        })
    }

    private fun onItemClick(item: InspirationItem, position: Int) {
        LogUtils.d("InspirationCategoryFragment", "点击灵感: ${item.style}, position: $position")

        // 判断是否是审核模式
        val isReviewMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("InspirationCategoryFragment", "是否审核模式: $isReviewMode")

        // 根据审核状态选择Activity
        val activityClass = if (isReviewMode) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }

        // 直接跳转到详情页
        val intent = Intent(requireContext(), activityClass).apply {
            // The id is sent as a string, so an item without an id arrives as "0".
            putExtra("template_id", item.id.toString()) // 使用原始的API数据库ID
            putExtra("template_title", item.style)
            putExtra("source", "InspirationCategoryFragment")
        }
        startActivity(intent)
    }

    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"

        /**
         * initView reads its ids and name only from these arguments, so creating the fragment
         * through this method keeps them in the Bundle.
         */
        fun newInstance(categoryName: String, tabId: Long, categoryId: Long): QQInspirationCategoryFragment {
            return QQInspirationCategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putLong(ARG_TAB_ID, tabId)
                    putLong(ARG_CATEGORY_ID, categoryId)
                }
            }
        }
    }
}
