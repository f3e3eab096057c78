/*
 * Shows the user's works in a two-column staggered list, loaded page by page from
 * PublicRepository, with pull-to-refresh and load-more on the same recycler view. onResume and
 * pull-to-refresh request page 1, and the load-more listener requests the next page while
 * hasMoreData holds. The flags isLoading, hasMoreData, currentPage and hasData are set in
 * loadWorkData's callbacks and read by the listeners and the empty-state helpers. Tapping a
 * finished work opens MFCCreationResultActivity with its images and result type.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentWorkVestBinding
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MFCCreationResultActivity
import com.zalberio.nfghddfg.ui.adapter.WorkAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker

class BMWWorkVestFragment : BaseFragment<FragmentWorkVestBinding>() {
    /**
     * Written by loadWorkData, showEmptyState, hideEmptyState and showErrorState; onResume picks a
     * log message from it, but each of its branches runs the same refresh.
     */
    private var hasData = false
    /**
     * Set to true before each request and back to false in both callbacks; while it is true,
     * loadWorkData returns at once, so an extra request is dropped rather than queued.
     */
    private var isLoading = false // 防止重复加载


    /**
     * Built once per fragment instance with an empty list; each item tap is routed to
     * onWorkItemClick.
     */
    private val adapter = WorkAdapter(mutableListOf()) { opusItem ->
        onWorkItemClick(opusItem)
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWorkVestBinding {
        return FragmentWorkVestBinding.inflate(inflater, container, false)
    }

    private val publicRepository = PublicRepository()
    /**
     * Turns false once a page comes back with fewer than pageSize items; every refresh sets it
     * back to true.
     */
    private var hasMoreData = true // 是否还有更多数据
    /**
     * One-based page number sent to the repository; it only advances after a full page arrives.
     */
    private var currentPage = 1
    private val pageSize = 20 // 每页加载数量
    private var isFirstLoad = true // 标记是否首次加载

    override fun initView() {
        setupRecyclerView()
        showEmptyState() // 默认显示空数据状态
        this.hasData = false // 重置数据状态
        this.isFirstLoad = true // 重置首次加载标记
        LogUtils.d("WorkVestFragment", "初始化状态: hasData=${this.hasData}, isFirstLoad=${this.isFirstLoad}")

        // 确保在初始化时禁用上拉加载更多
        binding?.recyclerView?.post {
            // Posted to the view's message queue so it runs after the current setup work has
            // finished.
            binding?.recyclerView?.loadMoreEnd() // 结束上拉加载更多，防止初始状态显示上拉
        }
    }

    override fun onResume() {
        super.onResume()

        // 确保在显示时上拉加载更多状态正确
        binding?.recyclerView?.post {
            if (!hasMoreData) {
                binding?.recyclerView?.loadMoreEnd() // 如果已经没有更多数据，确保结束上拉加载状态
            }
        }


        // 使用 isFirstLoad 标志来判断是否是首次加载
        if (isFirstLoad) {
            // All three branches request page 1 with isRefresh, so each return to this fragment
            // replaces the adapter contents with a fresh first page.
            LogUtils.d("WorkVestFragment", "首次加载，开始加载作品数据")
            loadWorkData(isRefresh = true)
            isFirstLoad = false
        } else if (!hasData) {
            LogUtils.d("WorkVestFragment", "原本没有内容，重新加载作品数据")
            loadWorkData(isRefresh = true)
        } else {
            LogUtils.d("WorkVestFragment", "原本有内容，刷新数据")
            loadWorkData(isRefresh = true)
        }
    }

    private fun setupRecyclerView() {
        // 设置瀑布流布局，2列
        binding?.recyclerView?.layoutManager = StaggeredGridLayoutManager(
            2, // 列数，2列瀑布流显示
            StaggeredGridLayoutManager.VERTICAL // 垂直方向
        )
        binding?.recyclerView?.adapter = adapter

        // 设置上拉加载更多
        binding?.recyclerView?.setLoadMoreEnabled(true)

        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            LogUtils.d("WorkVestFragment", "用户手动下拉刷新")
            // 重置分页状态
            if (!isLoading) {
                // If a request is already running, loadWorkData below returns early, and the
                // spinner is stopped later by that request's own callback.
                currentPage = 1
                hasMoreData = true
            }
            // 标记不是首次加载
            isFirstLoad = false
            // 重新加载数据
            loadWorkData(isRefresh = true)
        }

        // 设置上拉加载更多监听器
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("WorkVestFragment", "用户触发上拉加载更多")
            // 检查是否还有更多数据，避免不必要的加载
            if (!isLoading && hasMoreData) {
                // The next page number is already stored in currentPage by the last successful
                // full page.
                LogUtils.d("WorkVestFragment", "开始上拉加载更多")
                loadWorkData(isRefresh = false)
            } else {
                // 没有更多数据时结束上拉加载
                if (!hasMoreData) {
                    // With no more pages, the footer is ended for good; the other branch only
                    // resets it, because a request that is still running will update the state
                    // itself.
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.loadMoreEnd()
                    }
                } else {
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()
                }
            }
        }
    }

    /**
     * With isRefresh it requests page 1 and replaces the adapter list; otherwise it requests
     * currentPage and appends. Example with pageSize 20: a refresh returns 20 items, so
     * currentPage becomes 2 and load-more stays on; a later load-more returns 7 items, which are
     * appended, hasMoreData turns false and loadMoreEnd is called.
     */
    private fun loadWorkData(isRefresh: Boolean = false) {
        if (isLoading) {
            LogUtils.d("WorkVestFragment", "正在加载中，跳过请求")
            return // 已经在加载中，避免重复请求
        }

        // 如果是刷新，重置页码
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }

        isLoading = true
        LogUtils.d("WorkVestFragment", "开始加载作品数据，页码: $currentPage")

        publicRepository.getUserOpusList(
            currentPage,
            pageSize,
            object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>> {
            // A null list is handled as an empty one in every step below.
            override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                LogUtils.d("WorkVestFragment", "获取作品集成功，数量: ${data?.size}")
                isLoading = false

                // 停止刷新动画
                binding?.recyclerView?.setRefreshing(false)


                // 设置是否有数据
                this@BMWWorkVestFragment.hasData = !data.isNullOrEmpty()

                // A full page is one whose size is at least pageSize; only then is currentPage
                // incremented, so a short or empty page stops paging.
                if (isRefresh) {
                    // 刷新，重置数据
                    adapter.setData(data ?: emptyList())
                } else {
                    // 加载更多，追加数据
                    adapter.addData(data ?: emptyList())
                }

                // 判断是否还有更多数据
                if (!data.isNullOrEmpty() && data.size >= pageSize) {
                    // 有更多数据，继续加载
                    hasMoreData = true
                    // 页码加一用于下次加载
                    currentPage++
                    // 只有当真的有更多数据时才启用上拉加载更多
                    binding?.recyclerView?.post {
                        // The footer reset is posted after the adapter update above has been made.
                        binding?.recyclerView?.setRefreshing(false)
                        binding?.recyclerView?.loadMoreComplete()
                    }
                } else {
                    // 没有更多数据了
                    hasMoreData = false
                    // 确保在没有更多数据时禁用上拉加载更多
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.setRefreshing(false)
                        binding?.recyclerView?.loadMoreEnd()
                    }
                }

                // 控制空数据状态显示
                if (!data.isNullOrEmpty()) {
                    hideEmptyState()
                } else {
                    // 刷新操作或adapter数据已经为空时显示空状态
                    if (isRefresh || adapter.itemCount == 0) {
                        // An empty load-more page, with items already shown, leaves the list
                        // visible.
                        showEmptyState()
                    }
                }
            }

            // currentPage and hasMoreData are left unchanged, so the next load-more retries the
            // same page.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("WorkVestFragment", "获取作品集失败: $errorMsg")
                isLoading = false

                // 停止刷新动画
                binding?.recyclerView?.setRefreshing(false)
                // 延后到主线程消息队列中结束上拉加载更多
                binding?.recyclerView?.post {
                    binding?.recyclerView?.loadMoreComplete()
                }

                // 显示错误提示
                showErrorState(errorMsg)
            }
        })
    }

    /**
     * 显示空数据状态
     */
    private fun showEmptyState() {
        LogUtils.d("WorkVestFragment", "显示空状态")
        binding?.emptyView?.visibility = View.VISIBLE
        binding?.recyclerView?.visibility = View.GONE
        this.hasData = false
    }

    /**
     * 隐藏空数据状态
     */
    private fun hideEmptyState() {
        LogUtils.d("WorkVestFragment", "隐藏空状态")
        binding?.emptyView?.visibility = View.GONE
        binding?.recyclerView?.visibility = View.VISIBLE
        this.hasData = true
    }

    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMsg: String) {
        // Shows the empty view only when the adapter holds no items.
        LogUtils.e("WorkVestFragment", "加载失败: $errorMsg")
        // 用Toast提示用户
        context?.let { ToastUtil.show(it, "加载失败: $errorMsg") }

        if (adapter.itemCount == 0) {
            // 显示空状态
            showEmptyState()

            // 设置错误后的状态
            this.hasData = false
        }
    }

    /**
     * 处理作品项点击事件
     */
    private fun onWorkItemClick(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d("WorkVestFragment", "点击作品项: ${opusItem.name}")

        // 跟踪作品图库点击
        val ctx: Context = requireContext()
        // Null when moduleId is null; the click is tracked before the status check, so taps on
        // works still processing are counted too.
        val moduleName = opusItem.moduleId?.toString() // 使用模块ID作为模块名称
        UmengEventTracker.trackGalleryClick(ctx, "result", moduleName)

        // 根据作品状态决定是否跳转
        if (opusItem.isProcessing()) {
            // 作品正在处理中，显示提示信息
            ToastUtil.show(requireContext(), "作品正在处理中，请稍后查看")
        } else if (opusItem.isSuccess()) {
            // 作品处理成功，跳转到MFCCreationResultActivity
            navigateToCreationResult(opusItem)
        } else {
            // 其他状态（如失败等），显示提示信息
            ToastUtil.show(requireContext(), "作品状态异常")
        }
    }

    /**
     * 跳转到作品结果展示页面
     */
    private fun navigateToCreationResult(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d("WorkVestFragment", "跳转到作品结果展示页面")

        // 根据作品类型和 moduleType 确定结果类型
        val resultType = when {
            // Example: type 1 with moduleType 2 gives RESULT_TYPE_MULTI, type 2 gives
            // RESULT_TYPE_VIDEO, and every other combination falls back to RESULT_TYPE_SINGLE.
            opusItem.type == 1 -> {
                when (opusItem.moduleType) {
                    1 -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
                    2 -> MFCCreationResultActivity.RESULT_TYPE_MULTI
                    else -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
                }
            }
            opusItem.type == 2 -> MFCCreationResultActivity.RESULT_TYPE_VIDEO
            else -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
        }

        // 收集图片URL
        val imageUrls: List<String> = mutableListOf<String>().apply {
            // 如果有合集，添加所有合集图片
            if (opusItem.isCollection() && !opusItem.moduleList.isNullOrEmpty()) {
                // Null or empty module URLs are skipped. A collection with an empty moduleList
                // takes the else branch and uses the main url, and distinct keeps the first
                // occurrence of each URL in order.
                opusItem.moduleList?.forEach { module ->
                    module.url?.takeIf { url -> url.isNotEmpty() }?.let { url ->
                        add(url)
                    }
                }
            } else {
                // 如果没有合集，添加主图片
                opusItem.url?.takeIf { url -> url.isNotEmpty() }?.let { url ->
                    add(url)
                }
            }
        }.distinct() // 去重，避免重复图片

        // 检查是否有有效的图片URL
        if (!imageUrls.isNullOrEmpty() && imageUrls.isNotEmpty()) {
            // 判断作品是否通过积分创建
            val isCreatedByPoints = opusItem.points?.let { it > 0 } ?: false

            // 跳转到作品结果展示Activity
            val intent = Intent(requireContext(), MFCCreationResultActivity::class.java).apply {
                putExtra("result_type", resultType)
                // A null id is sent as an empty string and a null name as the default title.
                putExtra("result_id", opusItem.id?.toString() ?: "")
                putExtra("result_title", opusItem.name ?: "作品")
                putStringArrayListExtra("result_images", ArrayList(imageUrls))
                putExtra("from_work_fragment", true) // 标记来源为作品Fragment
                // A null resultcoverTime is sent as 0.
                putExtra("EXTRA_RESULTCOVER_TIME", opusItem.resultcoverTime?.toLong() ?: 0L) // 添加时间参数
                // True only when points is non-null and greater than 0.
                putExtra("is_points_created", isCreatedByPoints) // 添加积分创建标识
            }
            // Reached only when at least one URL was collected; otherwise the toast below is shown
            // and nothing opens.
            startActivity(intent)
        } else {
            // 没有有效的图片URL，显示错误提示
            ToastUtil.show(requireContext(), "作品数据不完整")
        }
    }
}
