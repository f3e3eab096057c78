/*
 * Shows the list returned by getUserOpusList as a two-column staggered grid with pull-to-refresh
 * and paged load-more, 20 items per request. initView builds the list and starts in the empty
 * state, then every onResume requests page 1 again. All fetching goes through loadWorkData:
 * isLoading drops overlapping requests, and currentPage and hasMoreData decide whether the
 * load-more footer ends up in its complete or end state. Tapping an item either shows a toast for
 * its status or opens QWACreationResultActivity with the item's de-duplicated URLs.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.FragmentWorkVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WorkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class QQWorkVestFragment : BaseFragment<FragmentWorkVestWeibaoBinding>() {

    /**
     * Created once with an empty list and reused across refreshes; each item tap is routed to
     * onWorkItemClick.
     */
    private val adapter = WorkAdapter(mutableListOf()) { opusItem ->
        onWorkItemClick(opusItem)
    }

    private val publicRepository = PublicRepository()

    // 分页相关变量
    private var currentPage = 1
    /**
     * A response counts as a full page, and another page may be requested, only when it returns at
     * least this many items.
     */
    private val pageSize = 20
    /**
     * Set to true just before the repository call and cleared in both onSuccess and onError, so
     * only one request is in flight at a time.
     */
    private var isLoading = false
    private var hasMoreData = true // 是否还有更多数据

    // 数据状态跟踪
    private var hasData = false
    /**
     * In onResume, every branch calls loadWorkData(isRefresh = true), so this flag and hasData
     * only change which log line is written.
     */
    private var isFirstLoad = true // 是否是首次加载

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWorkVestWeibaoBinding {
        return FragmentWorkVestWeibaoBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        setupRecyclerView()
        // 初始状态显示空状态
        showEmptyState()
        hasData = false
        isFirstLoad = true // 标记为首次加载
        LogUtils.d("WorkVestFragment", "初始化状态: hasData=$hasData, isFirstLoad=$isFirstLoad")
        // 初始时禁用上拉加载
        binding?.recyclerView?.post {
            // Posted so it runs after the current UI-thread work, once setupRecyclerView has
            // attached the adapter and listeners. The footer stays in its end state until a load
            // succeeds.
            binding?.recyclerView?.loadMoreEnd()
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次显示时确保上拉加载状态正确
        binding?.recyclerView?.post {
            // This only reasserts the end state. When more pages exist, the footer is left as the
            // last load set it.
            if (!hasMoreData) {
                binding?.recyclerView?.loadMoreEnd()
            }
        }
        
        // 第一次加载：无论什么情况都要加载
        if (isFirstLoad) {
            LogUtils.d("WorkVestFragment", "首次加载，开始加载作品数据")
            loadWorkData(isRefresh = true)
            // 第一次加载后，标记为非首次加载
            isFirstLoad = false
        } else {
            // 第二次及以后的加载：根据原本是否有内容来决定
            if (!hasData) {
                // 原来没有内容，重新加载数据
                LogUtils.d("WorkVestFragment", "原本没有内容，重新加载作品数据")
                loadWorkData(isRefresh = true)
            } else {
                // 原来有内容，正常加载
                LogUtils.d("WorkVestFragment", "原本有内容，刷新数据")
                loadWorkData(isRefresh = true) // 每次都刷新，确保数据最新
            }
        }
    }

    private fun setupRecyclerView() {
        // 设置瀑布流布局，两列
        binding?.recyclerView?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding?.recyclerView?.adapter = adapter

        // 设置上拉加载更多
        binding?.recyclerView?.setLoadMoreEnabled(true)

        // 设置下拉刷新监听器
        binding?.recyclerView?.setOnRefreshListener {
            LogUtils.d("WorkVestFragment", "用户手动下拉刷新")
            // 手动下拉刷新时重置所有状态
            if (!isLoading) {
                // Paging is reset only when no request is running. While one is running,
                // loadWorkData below returns early, so a pull during a load changes nothing except
                // isFirstLoad.
                currentPage = 1
                hasMoreData = true
            }
            isFirstLoad = false // 标记为非首次加载
            loadWorkData(isRefresh = true)
        }

        // 设置上拉加载更多监听器
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("WorkVestFragment", "用户触发上拉加载更多")
            // Asks for the next page only when the fragment is idle and the last response was a
            // full page.
            if (!isLoading && hasMoreData) {
                LogUtils.d("WorkVestFragment", "开始上拉加载更多")
                loadWorkData(isRefresh = false)
            } else {
                // 正在加载或没有更多数据时，结束刷新状态
                binding?.recyclerView?.setRefreshing(false)
                // The footer is reset even when no request starts, so the list is not left showing
                // a spinner.
                if (!hasMoreData) {
                    // 没有更多数据时，显示"没有更多内容了"
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.loadMoreEnd()
                    }
                } else {
                    // 正在加载时，显示完成状态
                    binding?.recyclerView?.loadMoreComplete()
                }
            }
        }
    }

    /**
     * With isRefresh, the request restarts at page 1 and the adapter's rows are replaced. Without
     * it, the request uses currentPage, which the previous full page already advanced, and the
     * rows are appended.
     */
    private fun loadWorkData(isRefresh: Boolean = false) {
        // 如果正在加载，直接返回
        if (isLoading) {
            LogUtils.d("WorkVestFragment", "正在加载中，跳过请求")
            return
        }
        
        // 如果是刷新，重置分页参数
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }

        isLoading = true
        LogUtils.d("WorkVestFragment", "开始加载作品数据，页码: $currentPage")

        publicRepository.getUserOpusList(currentPage, pageSize, object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                LogUtils.d("WorkVestFragment", "获取作品集成功，数量: ${data?.size}")
                isLoading = false
                binding?.recyclerView?.setRefreshing(false)
                
                // 更新数据状态
                hasData = !data.isNullOrEmpty()
                
                // 如果是刷新，替换数据；如果是加载更多，添加数据
                if (isRefresh) {
                    // setData replaces every row on a refresh, and addData appends the next page.
                    // A null response is treated as an empty list.
                    adapter.setData(data ?: emptyList())
                } else {
                    adapter.addData(data ?: emptyList())
                }
                
                // 检查是否还有更多数据
                if (!data.isNullOrEmpty() && data.size >= pageSize) {
                    // Example with pageSize 20: page 1 returns 20 items, so currentPage becomes 2
                    // and load-more stays enabled; page 2 returns 7, so hasMoreData becomes false
                    // and the footer ends. If the last page holds exactly 20 items, one more
                    // request returns empty before the footer ends.
                    currentPage++
                    hasMoreData = true
                    // 还有更多数据，设置为可加载状态
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.setRefreshing(false)
                        binding?.recyclerView?.loadMoreComplete()
                    }
                } else {
                    hasMoreData = false
                    // 没有更多数据了，使用 loadMoreEnd() 来正确处理状态
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.setRefreshing(false)
                        binding?.recyclerView?.loadMoreEnd()
                    }
                }
                
                // 如果没有数据，显示空状态
                if (data.isNullOrEmpty()) {
                    // When a load-more comes back empty, earlier rows stay on screen. A refresh
                    // that comes back empty hides the list, and while recyclerView is GONE the
                    // onResume refresh is what can bring it back.
                    if (isRefresh || adapter.itemCount == 0) {
                        showEmptyState()
                    }
                } else {
                    // 有数据，隐藏空状态
                    hideEmptyState()
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("WorkVestFragment", "获取作品集失败: $errorMsg")
                isLoading = false
                binding?.recyclerView?.setRefreshing(false)
                // 加载更多失败时，保持当前的加载更多状态，允许重新尝试
                binding?.recyclerView?.post {
                    // Leaves the footer in its complete state so that load-more can be triggered
                    // again. currentPage was not advanced, so a retry asks for the same page.
                    binding?.recyclerView?.loadMoreComplete()
                }
                // 显示错误状态
                showErrorState(errorMsg)
            }
        })
    }

    /**
     * Also sets hasData, which overrides the value computed from the response. The same applies to
     * hideEmptyState.
     */
    private fun showEmptyState() {
        LogUtils.d("WorkVestFragment", "显示空状态")
        binding?.emptyView?.visibility = View.VISIBLE
        binding?.recyclerView?.visibility = View.GONE
        hasData = false
    }

    private fun hideEmptyState() {
        LogUtils.d("WorkVestFragment", "隐藏空状态")
        binding?.emptyView?.visibility = View.GONE
        binding?.recyclerView?.visibility = View.VISIBLE
        hasData = true
    }

    /**
     * Shows the empty view only when the adapter holds no rows; earlier pages stay on screen.
     */
    private fun showErrorState(errorMsg: String) {
        LogUtils.e("WorkVestFragment", "加载失败: $errorMsg")
        // The toast is shown only while the fragment still has a context.
        context?.let { ToastUtil.show(it, "加载失败: $errorMsg") }
        if (adapter.itemCount == 0) {
            // 加载失败时显示空状态，而不是完全隐藏
            showEmptyState()
            hasData = false
        }
    }

    private fun onWorkItemClick(opusItem: SzkjUserOpusRespAPPVO) {
        // The analytics event is sent before the status check, so every tap is counted, including
        // taps on items that are still processing. requireContext throws if the fragment is
        // detached.
        LogUtils.d("WorkVestFragment", "点击作品项: ${opusItem.name}")

        // Track gallery item click event
        UmengEventTracker.trackGalleryClick(
            requireContext(),
            "result",
            opusItem.moduleId?.toString()
        )

        // 跳转到作品结果展示页面
        if (opusItem.isProcessing) {
            // 作品正在处理中，只显示弹窗提示，不跳转
            ToastUtil.show(requireContext(), "作品正在处理中，请稍后查看")
        } else if (opusItem.isSuccess) {
            // 作品已成功，跳转到结果展示页面
            navigateToCreationResult(opusItem)
        } else {
            // 其他状态，显示错误信息
            ToastUtil.show(requireContext(), "作品状态异常")
        }
    }

    private fun navigateToCreationResult(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d("WorkVestFragment", "跳转到作品结果展示页面")
        
        // 确定资源类型
        val resultType = when {
            // Order matters here: type 1 with moduleType 2 has to be checked before plain type 1.
            // For example, type=1 with moduleType=2 gives MULTI, type=2 gives VIDEO whatever its
            // moduleType, and any other type falls back to SINGLE.
            opusItem.type == 1 && opusItem.moduleType == 2 -> QWACreationResultActivity.RESULT_TYPE_MULTI
            opusItem.type == 1 -> QWACreationResultActivity.RESULT_TYPE_SINGLE
            opusItem.type == 2 -> QWACreationResultActivity.RESULT_TYPE_VIDEO
            else -> QWACreationResultActivity.RESULT_TYPE_SINGLE
        }
        
        // 获取作品URL列表
        val urls = mutableListOf<String>()
        // For a collection, the URLs come from its modules, skipping empty ones. A non-collection,
        // or a collection whose moduleList is null or empty, uses the item's own url instead.
        if (opusItem.isCollection && !opusItem.moduleList.isNullOrEmpty()) {
            // 合集作品，收集所有模块的URL
            opusItem.moduleList.forEach { module ->
                if (!module.url.isNullOrEmpty()) {
                    urls.add(module.url)
                }
            }
        } else {
            // 单个作品，使用作品主URL
            if (!opusItem.url.isNullOrEmpty()) {
                urls.add(opusItem.url)
            }
        }
        
        // 去重URL
        val uniqueUrls = urls.distinct()
        
        // distinct keeps the first occurrence of each URL in its original order. If no URL is
        // left, only a toast is shown and nothing is started.
        if (uniqueUrls.isEmpty()) {
            ToastUtil.show(requireContext(), "作品数据不完整")
            return
        }
        
        val intent = Intent(requireContext(), QWACreationResultActivity::class.java)
        intent.putExtra("result_type", resultType)
        // A missing id becomes an empty string, and a missing name becomes the default title.
        intent.putExtra("result_id", opusItem.id?.toString() ?: "")
        intent.putExtra("result_title", opusItem.name ?: "作品")
        intent.putStringArrayListExtra("result_images", ArrayList(uniqueUrls))
        intent.putExtra("from_work_fragment", true) // 标记来源是作品Fragment
        
        // 添加resultcoverTime
        intent.putExtra("EXTRA_RESULTCOVER_TIME", (opusItem.resultcoverTime ?: 0).toLong())
        
        // 添加积分制作标识
        val isPointsCreated = (opusItem.points ?: 0) > 0
        // A null or zero points value gives false, and a null resultcoverTime is sent as 0L.
        intent.putExtra("is_points_created", isPointsCreated)
        
        startActivity(intent)
    }
}
