/*
 * Shows the user's works in a two-column staggered grid, fetched page by page from
 * PublicRepository with pull-to-refresh and load-more. onResume, the refresh listener and the
 * load-more listener all go through loadWorkData. The isLoading flag lets only one request run at
 * a time. On success, loadWorkData replaces or appends adapter data, uses the page size to decide
 * whether more pages remain, and switches between the empty view and the list. Tapping a finished
 * work packs its URLs and metadata into an Intent for QWACreationResultActivity.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.FragmentWorkWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WorkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class QQWorkFragment : BaseFragment<FragmentWorkWeibaoBinding>() {
    
    /**
     * The adapter starts empty and belongs to the fragment instance rather than the view binding;
     * every tap on an item is routed to onWorkItemClick.
     */
    private val adapter = WorkAdapter(mutableListOf()) { opusItem ->
        onWorkItemClick(opusItem)
    }
    
    private val publicRepository = PublicRepository()
    
    /**
     * currentPage is the 1-based page the next request asks for. It is reset to 1 on refresh and
     * advanced only after a full page arrives.
     */
    private var currentPage = 1
    /**
     * A page shorter than pageSize counts as the last page. For example, 20 items keep paging
     * open, while 13 items set hasMoreData to false.
     */
    private val pageSize = 20
    /**
     * isLoading is set just before the repository call and cleared in both callbacks; while it is
     * true, loadWorkData returns without queuing anything.
     */
    private var isLoading = false
    private var hasMoreData = true
    
    // 数据状态跟踪
    private var hasData = false
    
    // 首次加载状态跟踪
    private var isFirstLoad = true
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWorkWeibaoBinding {
        return FragmentWorkWeibaoBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        setupRecyclerView()
        // The empty view stays up until a successful non-empty response calls hideEmptyState.
        showEmptyState()
        
        // 初始化状态
        hasData = false
        isFirstLoad = true
        LogUtils.d("WorkFragment", "初始化状态: hasData=$hasData, isFirstLoad=$isFirstLoad")
        
        // 在视图创建完成后，强制重置加载状态
        binding?.recyclerView?.post {
            // This runs from a posted block, so it executes after the current view setup on the
            // main thread has finished.
            binding?.recyclerView?.loadMoreEnd()
            LogUtils.d("WorkFragment", "初始化时强制重置加载状态")
        }
    }
    
    override fun onResume() {
        super.onResume()
        
        binding?.recyclerView?.post {
            // After returning to this screen, the end-of-list state is applied again if paging had
            // already finished.
            if (!hasMoreData) {
                binding?.recyclerView?.loadMoreEnd()
                LogUtils.d("WorkFragment", "onResume时强制重置加载状态：没有更多数据")
            }
        }
        
        // All three branches call loadWorkData(isRefresh = true), so every resume reloads page 1
        // and replaces the adapter contents. The branches differ only in what they log and in
        // clearing isFirstLoad.
        if (isFirstLoad) {
            // 首次加载，开始加载作品数据
            LogUtils.d("WorkFragment", "首次加载，开始加载作品数据")
            loadWorkData(isRefresh = true)
            isFirstLoad = false
        } else if (!hasData) {
            // 原本没有内容，重新加载数据
            LogUtils.d("WorkFragment", "原本没有内容，重新加载作品数据")
            loadWorkData(isRefresh = true)
        } else {
            LogUtils.d("WorkFragment", "原本有内容，跳过数据加载")
            loadWorkData(isRefresh = true)
        }
    }
    
    private fun setupRecyclerView() {
        // Two vertical spans; items of different heights fill whichever column is shorter.
        binding?.recyclerView?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding?.recyclerView?.adapter = adapter
        
        binding?.recyclerView?.setLoadMoreEnabled(true)
        
        // 设置下拉刷新
        binding?.recyclerView?.setOnRefreshListener {
            LogUtils.d("WorkFragment", "用户手动下拉刷新")
            // Paging is reset only when idle. If a request is in flight, the loadWorkData call
            // below returns early, so the refresh is dropped rather than queued.
            if (!isLoading) {
                currentPage = 1
                hasMoreData = true
            }
            isFirstLoad = false
            loadWorkData(isRefresh = true)
        }
        
        // 设置上拉加载
        binding?.recyclerView?.setOnLoadMoreListener {
            LogUtils.d("WorkFragment", "用户触发上拉加载更多")
            LogUtils.d("WorkFragment", "当前状态：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.getItemCount()}")
            if (!isLoading && hasMoreData) {
                LogUtils.d("WorkFragment", "开始上拉加载更多")
                loadWorkData(isRefresh = false)
            } else if (isLoading) {
                LogUtils.d("WorkFragment", "跳过上拉加载：正在加载中")
            } else if (!hasMoreData) {
                LogUtils.d("WorkFragment", "跳过上拉加载：没有更多数据")
                // With no more pages, the spinner is stopped and loadMoreEnd is applied twice:
                // once on the next main-loop pass and again 100 ms later.
                binding?.recyclerView?.setRefreshing(false)
                
                binding?.recyclerView?.post {
                    binding?.recyclerView?.loadMoreEnd()
                    LogUtils.d("WorkFragment", "没有更多数据，显示'没有更多数据了'提示")
                    
                    // 确保状态正确重置
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding?.recyclerView?.loadMoreEnd()
                        LogUtils.d("WorkFragment", "延迟后再次调用loadMoreEnd确保状态重置")
                    }, 100)
                }
            } else {
                LogUtils.d("WorkFragment", "跳过上拉加载：其他原因")
                binding?.recyclerView?.setRefreshing(false)
                
                // 确保在其他情况下也正确重置状态
                binding?.recyclerView?.loadMoreComplete()
            }
        }
    }
    
    /**
     * 加载作品数据
     * @param isRefresh 是否为刷新
     */
    fun loadWorkData(isRefresh: Boolean = false) {
        // This guards against re-entry. A second call while one is pending is discarded, not
        // retried.
        if (isLoading) {
            LogUtils.d("WorkFragment", "正在加载中，跳过请求")
            return
        }

        
        // A refresh resets paging before the request, so this call always fetches page 1 with
        // pageSize items.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        LogUtils.d("WorkFragment", "开始加载作品数据，页码: $currentPage")
        
        publicRepository.getUserOpusList(currentPage, pageSize, object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                LogUtils.d("WorkFragment", "获取作品集成功，数量: ${data?.size}")
                
                isLoading = false
                binding?.recyclerView?.setRefreshing(false)
                
                // hasData reflects only this response. An empty load-more page sets it to false
                // even though earlier pages are still in the adapter.
                hasData = !data.isNullOrEmpty()
                LogUtils.d("WorkFragment", "数据状态更新: hasData=$hasData")
                
                // A refresh replaces the list and load-more appends to it. A null response is
                // treated as an empty list in both cases.
                if (isRefresh) {
                    adapter.setData(data ?: emptyList())
                } else {
                    adapter.addData(data ?: emptyList())
                }
                
                // Worked example with pageSize 20: a response of 20 items moves currentPage from 1
                // to 2 and keeps load-more open. A response of 7 items, or null, sets hasMoreData
                // to false, and later load-more gestures are skipped.
                if (data.isNullOrEmpty() || data.size < pageSize) {
                    hasMoreData = false
                    LogUtils.d("WorkFragment", "没有更多数据了，停止请求")
                    
                    if (!data.isNullOrEmpty()) {
                       
                        binding?.recyclerView?.post {
                            binding?.recyclerView?.setRefreshing(false)
                            binding?.recyclerView?.loadMoreEnd()
                            
                            // The 1 s delay here adds to another 1 s delay inside
                            // showDataLoadedCompleteMessage, so the helper is attached about 2 s
                            // after the response.
                            Handler(Looper.getMainLooper()).postDelayed({
                                showDataLoadedCompleteMessage()
                            }, 1000)
                        }
                    } else {
                        binding?.recyclerView?.post {
                            binding?.recyclerView?.setRefreshing(false)
                            binding?.recyclerView?.loadMoreEnd()
                            
                            Handler(Looper.getMainLooper()).postDelayed({
                                showDataLoadedCompleteMessage()
                            }, 1000)
                        }
                    }
                } else {
                    // The page number moves forward only after a full page, so the next load-more
                    // asks for the page that follows.
                    currentPage++
                    hasMoreData = true
                    
                    // 显示继续加载的提示
                    LogUtils.d("WorkFragment", "还有更多数据，显示努力加载中...")
                    binding?.recyclerView?.post {
                        binding?.recyclerView?.setRefreshing(false)
                        binding?.recyclerView?.loadMoreComplete()
                    }
                }
                
                // An empty refresh always shows the empty view. An empty load-more shows it only
                // when the adapter also holds nothing.
                if (data.isNullOrEmpty()) {
                    if (isRefresh) {
                        showEmptyState()
                    } else {
                        if (adapter.getItemCount() == 0) {
                            showEmptyState()
                        }
                    }
                } else {
                    hideEmptyState()
                }
            }
            
            // Paging state is left unchanged here. showErrorState keeps earlier pages that are
            // still in the adapter on screen.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("WorkFragment", "获取作品集失败: $errorMsg")
                
                isLoading = false
                binding?.recyclerView?.setRefreshing(false)
                
                binding?.recyclerView?.post {
                    binding?.recyclerView?.setRefreshing(false)
                    // Posted so that the load-more footer is released on the next main-loop pass.
                    // setRefreshing(false) above is repeated here.
                    binding?.recyclerView?.loadMoreComplete()
                }
                
                showErrorState(errorMsg)
            }
        })
    }
 
    /**
     * Swaps visibility between emptyView and recyclerView and keeps hasData in step with what is
     * shown.
     */
    private fun showEmptyState() {
        LogUtils.d("WorkFragment", "显示空状态")
        binding?.emptyView?.visibility = View.VISIBLE
        binding?.recyclerView?.visibility = View.GONE
        hasData = false
        LogUtils.d("WorkFragment", "显示空状态，更新hasData=false")
    }
    

    /**
     * This is the inverse of showEmptyState and is called only after a non-empty successful
     * response.
     */
    private fun hideEmptyState() {
        LogUtils.d("WorkFragment", "隐藏空状态")

        binding?.emptyView?.visibility = View.GONE
        binding?.recyclerView?.visibility = View.VISIBLE
        hasData = true
        LogUtils.d("WorkFragment", "隐藏空状态，更新hasData=true")
    }
    
    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMsg: String) {
        LogUtils.e("WorkFragment", "加载失败: $errorMsg")
        context?.let { ToastUtil.show(it, "加载失败: $errorMsg") }
        // The toast is always shown, but the list is replaced by the empty view only when no
        // earlier page is held.
        if (adapter.getItemCount() == 0) {
            showEmptyState()
            hasData = false
            LogUtils.d("WorkFragment", "显示错误状态，重置hasData=false")
        }
    }

    private fun onWorkItemClick(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d("WorkFragment", "点击作品项: ${opusItem.name}")
        LogUtils.d("WorkFragment", "作品ID: ${opusItem.id}")
        LogUtils.d("WorkFragment", "模板ID: ${opusItem.moduleId}")
        LogUtils.d("WorkFragment", "类型: ${opusItem.type}")
        LogUtils.d("WorkFragment", "状态: ${opusItem.status}")
        
        // The event is tracked before the status check, so taps on processing or abnormal works
        // are counted too.
        UmengEventTracker.trackGalleryClick(requireContext(), "result", opusItem.moduleId?.toString())
        
        // isProcessing is checked first and isSuccess second; any other status gets the generic
        // abnormal-status toast.
        if (opusItem.isProcessing) {
            // 作品正在处理中
            ToastUtil.show(requireContext(), "作品正在处理中，请稍后查看")
        } else if (opusItem.isSuccess) {
            // 作品生成成功，直接跳转到作品结果展示页面
            navigateToCreationResult(opusItem)
        } else {
            // 作品状态异常
            ToastUtil.show(requireContext(), "作品状态异常")
        }
    }
    

    /**
     * 跳转到作品结果展示页面
     */
    private fun navigateToCreationResult(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d("WorkFragment", "跳转到作品结果展示页面")
        
        // 根据作品类型确定结果类型
        val resultType = when (opusItem.type) {
            1 -> {
                // 后端类型1：根据moduleType区分
                when (opusItem.moduleType) {
                    2 -> 2
                    else -> 3
                }
            }
            2 -> 1  // type=2 -> 视频
            else -> 3
        }
        
        // 提取图片URL列表
        val imageUrls = mutableListOf<String>()
        
        // 根据是否为collection返回图片url
        if (opusItem.isCollection && !opusItem.moduleList.isNullOrEmpty()) {
            // 如果是collection，使用moduleList中的所有url
            opusItem.moduleList!!.forEach { moduleData ->
                if (!moduleData.url.isNullOrEmpty()) {
                    imageUrls.add(moduleData.url!!)
                }
            }
        } else {
            // 使用主要的url
            if (!opusItem.url.isNullOrEmpty()) {
                imageUrls.add(opusItem.url!!)
            }
        }
        
        // 对于视频类型，检查URL是否为视频文件
        if (resultType == 1) {
            // The check is a case-insensitive substring match, so ".../clip.MP4?t=1" counts as a
            // video. If no URL matches, the result is only logged and navigation still goes ahead.
            val videoExtensions = listOf(".mp4", ".webm", ".avi", ".mov", ".mkv")
            val hasVideoUrl = imageUrls.any { url ->
                videoExtensions.any { ext -> url.contains(ext, ignoreCase = true) }
            }
            if (!hasVideoUrl) {
                LogUtils.w("WorkFragment", "视频类型但未找到视频文件")
            }
        }
        
        // 去重
        val uniqueImageUrls = imageUrls.distinct()
        
        // Navigation stops if no usable URL is left after filtering.
        if (uniqueImageUrls.isEmpty()) {
            ToastUtil.show(requireContext(), "作品数据不完整")
            return
        }
        
        LogUtils.d("WorkFragment", "结果类型: $resultType")
        LogUtils.d("WorkFragment", "图片数量: ${uniqueImageUrls.size}")
        LogUtils.d("WorkFragment", "图片列表: $uniqueImageUrls")
        
        // 检查是否为积分制
        val isPointsCreated = (opusItem.points ?: 0) > 0
        LogUtils.d("WorkFragment", "作品积分: ${opusItem.points}, 是否为积分制作: $isPointsCreated")
        
        // 创建Intent
        val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity::class.java).apply {
            putExtra("result_type", resultType)
            // A null id is sent as an empty string, and a null name is replaced by a default
            // title.
            putExtra("result_id", opusItem.id?.toString() ?: "")
            putExtra("result_title", opusItem.name ?: "作品")
            putStringArrayListExtra("result_images", ArrayList(uniqueImageUrls))
            putExtra("from_work_fragment", true) // 标识是从作品界面跳转过来的
           
            // resultcoverTime is widened to Long, and null is sent as 0L.
            putExtra("EXTRA_RESULTCOVER_TIME", opusItem.resultcoverTime?.toLong() ?: 0L)
           
            putExtra("is_points_created", isPointsCreated)
        }
        
        startActivity(intent)
    }
    
    /**
     * 显示数据已加载完毕提示
     */
    private fun showDataLoadedCompleteMessage() {
        LogUtils.d("WorkFragment", "显示'数据已加载完毕'提示")
        Handler(Looper.getMainLooper()).postDelayed({
            // The callback handed to LoadMoreEndHelper reloads page 1 only when no request is
            // running, no more pages remain and the adapter is empty. In every other case it only
            // logs.
            val recyclerView = binding!!.recyclerView
            
            
            LoadMoreEndHelper.resetLoadMoreListener(recyclerView) {
                LogUtils.d("WorkFragment", "重新触发上拉加载更多")
                
                if (!isLoading && !hasMoreData && adapter.getItemCount() == 0) {
                    LogUtils.d("WorkFragment", "检测到数据为空，重新加载数据")
                    loadWorkData(isRefresh = true)
                } else {
                    LogUtils.d("WorkFragment", "跳过重复加载：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.getItemCount()}")
                }
            }
        }, 1000) // 延迟1秒
    }

}
