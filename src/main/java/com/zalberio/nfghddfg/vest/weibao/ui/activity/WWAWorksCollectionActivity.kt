/*
 * Shows the user's works in a two-column staggered grid, fetched from PublicRepository 20 per
 * page, and opens a result screen for finished works. initView wires the list and starts a
 * first-page load. The pull-to-refresh and load-more listeners both go through loadWorkData, which
 * allows only one request at a time. The fields isLoading, hasMoreData and currentPage are shared
 * between the listeners and the response callbacks, and they decide whether another page is
 * requested. A tap on an item is checked for status, then turned into a URL list and passed as
 * extras to QWACreationResultActivity.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityWorksCollectionWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WorkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class WWAWorksCollectionActivity : BaseActivity<ActivityWorksCollectionWeibaoBinding>() {
    
    internal var TAG = "WorksCollectionActivity"
    /**
     * Starts empty and is filled only by loadWorkData's success callback; each item click is
     * forwarded to onWorkItemClick.
     */
    internal val adapter = WorkAdapter(mutableListOf()) { opusItem ->
        onWorkItemClick(opusItem)
    }
    
    private val publicRepository = PublicRepository()
    
    // 分页相关
    internal var isLoading = false
    /**
     * Becomes false once a response has fewer than pageSize items, or none; from then on load-more
     * requests are skipped until a refresh sets it back to true.
     */
    internal var hasMoreData = true
    /**
     * One-based page index, advanced only after a full page arrives. For example, a first page of
     * 20 items moves it to 2, while a first page of 7 leaves it at 1 and ends paging.
     */
    private var currentPage = 1
    private val pageSize = 20
    
    // 数据状态相关
    private var hasData = false
    private var isFirstLoad = true // 标记是否是第一次加载
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityWorksCollectionWeibaoBinding {
        return ActivityWorksCollectionWeibaoBinding.inflate(inflater)
    }
    
    override fun initView() {
        LogUtils.d(TAG, "初始化作品集界面")
        setupRecyclerView()
        setupClickListeners()
        
        // 初始状态：显示空状态，重置所有状态
        showEmptyState()
        hasData = false
        isFirstLoad = true
        
        LogUtils.d(TAG, "初始化状态: hasData=$hasData, isFirstLoad=$isFirstLoad")
        
        // 确保RecyclerView处于正确的状态
        binding.recyclerView.post {
            // post runs this after initView returns, so the footer is set to its end state while
            // the first request started below is still pending; the response callback later sets
            // the real state.
            binding.recyclerView.loadMoreEnd()
            LogUtils.d(TAG, "初始化时强制重置加载状态")
        }
        
        // 立即开始加载数据
        loadWorkData(isRefresh = true)
    }
    
    private fun setupClickListeners() {
        ClickUtils.setOnClickListener(binding.ivBack) {
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
    }
    
    private fun setupRecyclerView() {
        // 设置瀑布流布局
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        
        // 设置加载更多
        binding.recyclerView.setLoadMoreEnabled(true)
        // Pull-to-refresh starts a new first-page load unless a request is already running.
        binding.recyclerView.setOnRefreshListener {
            LogUtils.d(TAG, "用户手动下拉刷新")
            // loadWorkData drops a refresh while a load is in flight, so the paging state is left
            // as it is then.
            if (isLoading) {
                // The spinner must be stopped here, since no request will be made to stop it.
                binding.recyclerView.setRefreshing(false)
                return@setOnRefreshListener
            }
            currentPage = 1
            hasMoreData = true
            isFirstLoad = false // 用户手动刷新，不再是第一次加载
            loadWorkData(isRefresh = true)
        }
        
        // Three cases are handled: start a load, skip because one is running, or show the end
        // footer because no pages remain.
        binding.recyclerView.setOnLoadMoreListener {
            LogUtils.d(TAG, "用户触发上拉加载更多")
            LogUtils.d(TAG, "当前状态：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.itemCount}")
            
            if (!isLoading && hasMoreData) {
                LogUtils.d(TAG, "开始上拉加载更多")
                loadWorkData(isRefresh = false)
            } else if (isLoading) {
                LogUtils.d(TAG, "跳过上拉加载：正在加载中")
            } else if (!hasMoreData) {
                LogUtils.d(TAG, "跳过上拉加载：没有更多数据")
                
                // 没有更多数据时，立即停止下拉刷新指示器
                binding.recyclerView.setRefreshing(false)
                
                // 确保立即显示"没有更多数据"提示
                binding.recyclerView.post {
                    binding.recyclerView.loadMoreEnd()
                    LogUtils.d(TAG, "没有更多数据，显示'没有更多数据了'提示")
                    
                    // 延迟后再次确保状态重置
                    Handler(Looper.getMainLooper()).postDelayed({
                        // loadMoreEnd is applied a second time 100 ms after the first one.
                        binding.recyclerView.loadMoreEnd()
                        LogUtils.d(TAG, "延迟后再次调用loadMoreEnd确保状态重置")
                    }, 100)
                }
            } else {
                LogUtils.d(TAG, "跳过上拉加载：其他原因")
                binding.recyclerView.setRefreshing(false)
                // 确保在其他情况下也重置状态
                binding.recyclerView.loadMoreComplete()
            }
        }
    }
    
    /**
     * Guarded by isLoading, so a call made during a running request is dropped rather than queued.
     * A refresh resets to page 1 before the request, so it always fetches the first page, whatever
     * had been paged before.
     */
    internal fun loadWorkData(isRefresh: Boolean = false) {
        if (isLoading) {
            LogUtils.d(TAG, "正在加载中，跳过请求")
            return
        }
        
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        LogUtils.d(TAG, "开始加载作品数据，页码: $currentPage")
        
        // The request reads currentPage at this moment; the page index only changes later in
        // onSuccess.
        publicRepository.getUserOpusList(currentPage, pageSize, object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                LogUtils.d(TAG, "获取作品集成功，数量: ${data?.size}")
                // Cleared before any UI work, so a listener that fires while this callback runs
                // can already start the next request.
                isLoading = false
                
                // 确保停止刷新状态
                binding.recyclerView.setRefreshing(false)
                
                // 更新数据状态
                hasData = !data.isNullOrEmpty()
                LogUtils.d(TAG, "数据状态更新: hasData=$hasData")
                
                // A refresh replaces the list and a load-more appends to it; a null result counts
                // as an empty list in both cases.
                if (isRefresh) {
                    // 刷新时直接设置数据，更新列表
                    adapter.setData((data ?: emptyList()).toMutableList())
                } else {
                    // 加载更多时追加数据到列表中
                    adapter.addData((data ?: emptyList()).toMutableList())
                }
                
                // A full page means more may follow. If the last page holds exactly 20 items, one
                // more request is made; it returns empty and only then does paging end.
                if (!data.isNullOrEmpty() && data.size >= pageSize) {
                    // 还有更多数据
                    currentPage++
                    hasMoreData = true
                    LogUtils.d(TAG, "还有更多数据，显示努力加载中...")
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        // 恢复到默认的加载状态
                        binding.recyclerView.loadMoreComplete()
                    }
                } else {
                    // 没有更多数据了
                    hasMoreData = false
                    LogUtils.d(TAG, "没有更多数据了，停止请求")
                    
                    if (!data.isNullOrEmpty()) {
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                            // 调用loadMoreEnd将状态设置为 "END"，这会显示"没有更多数据了"
                            binding.recyclerView.loadMoreEnd()
                            
                            // 延迟显示"数据已加载完毕"提示
                            Handler(Looper.getMainLooper()).postDelayed({
                                // showDataLoadedCompleteMessage waits another second itself, so
                                // its listener reset happens about two seconds after the response.
                                showDataLoadedCompleteMessage()
                            }, 1000)
                        }
                    } else {
                        // 没有数据时，显示"数据已加载完毕"
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                            // 调用loadMoreEnd将状态设置为 "END"
                            binding.recyclerView.loadMoreEnd()
                            
                            // 延迟显示"数据已加载完毕"
                            Handler(Looper.getMainLooper()).postDelayed({
                                showDataLoadedCompleteMessage()
                            }, 1000)
                        }
                    }
                }
                
                // 根据数据状态显示或隐藏空状态
                if (!data.isNullOrEmpty()) {
                    // 有数据，隐藏空状态
                    hideEmptyState()
                } else {
                    // 没有数据，显示空状态
                    if (isRefresh) {
                        // An empty refresh always shows the empty view. An empty load-more keeps
                        // the current list and shows the empty view only if the adapter holds
                        // nothing.
                        showEmptyState()
                    } else {
                        // 加载更多没有数据且列表为空时，显示空状态
                        if (adapter.itemCount == 0) {
                            showEmptyState()
                        }
                    }
                }
            }
            
            // currentPage and hasMoreData are left unchanged, so the next load-more asks for the
            // same page again.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取作品集失败: $errorMsg")
                isLoading = false
                
                // 确保错误状态下也正确停止刷新动画
                binding.recyclerView.setRefreshing(false)
                
                // 确保加载状态也重置
                binding.recyclerView.post {
                    binding.recyclerView.setRefreshing(false)
                    // 重置加载状态
                    binding.recyclerView.loadMoreComplete()
                }
                
                // 错误时显示空状态
                if (adapter.itemCount == 0) {
                    // With nothing loaded, a toast and the empty view appear; otherwise only a
                    // toast is shown and the current list stays visible.
                    showErrorState(errorMsg)
                } else {
                    ToastUtil.show(this@WWAWorksCollectionActivity, "加载失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * The list view is set to GONE, so it gets no touches and its refresh and load-more gestures
     * cannot be used until hideEmptyState shows it again.
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        binding.emptyView.visibility = android.view.View.VISIBLE
        binding.recyclerView.visibility = android.view.View.GONE
        
        // 空状态时，重置数据状态为false
        hasData = false
        LogUtils.d(TAG, "显示空状态，更新hasData=false")
    }
    
    /**
     * Called only from onSuccess when the response held at least one item.
     */
    private fun hideEmptyState() {
        LogUtils.d(TAG, "隐藏空状态")
        binding.emptyView.visibility = android.view.View.GONE
        binding.recyclerView.visibility = android.view.View.VISIBLE
        
        // 有数据时，设置数据状态为true
        hasData = true
        LogUtils.d(TAG, "隐藏空状态，更新hasData=true")
    }
    
    private fun showErrorState(errorMsg: String) {
        LogUtils.e(TAG, "加载失败: $errorMsg")
        ToastUtil.show(this, "加载失败: $errorMsg")
        
        // 错误时显示空状态
        showEmptyState()
        
        // 错误状态下，重置数据状态为false
        hasData = false
        LogUtils.d(TAG, "显示错误状态，重置hasData=false")
    }
    
    /**
     * isProcessing is checked before isSuccess, so an item that reports both only gets the
     * processing toast.
     */
    private fun onWorkItemClick(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d(TAG, "点击作品项: ${opusItem.name}")
        LogUtils.d(TAG, "作品ID: ${opusItem.id}")
        LogUtils.d(TAG, "模板ID: ${opusItem.moduleId}")
        LogUtils.d(TAG, "类型: ${opusItem.type}")
        LogUtils.d(TAG, "状态: ${opusItem.status}")
        
        if (opusItem.isProcessing) {
            ToastUtil.show(this, "作品正在处理中，请稍后查看")
        } else if (opusItem.isSuccess) {
            // 成功状态，跳转到作品结果展示页面
            navigateToCreationResult(opusItem)
        } else {
            ToastUtil.show(this, "作品状态异常")
        }
    }
    
    /**
     * 跳转到作品结果展示页面
     */
    private fun navigateToCreationResult(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d(TAG, "跳转到作品结果展示页面")
        
        // 判断作品类型
        val resultType = when (opusItem.type) {
            1 -> { // 图片类型
                if (opusItem.moduleType == 2) {
                    QWACreationResultActivity.RESULT_TYPE_MULTI
                } else {
                    QWACreationResultActivity.RESULT_TYPE_SINGLE
                }
            }
            2 -> { // 视频类型
                QWACreationResultActivity.RESULT_TYPE_VIDEO // 视频
            }
            else -> {
                QWACreationResultActivity.RESULT_TYPE_SINGLE
            }
        }
        
        // 获取作品图片列表
        val imageUrls = mutableListOf<String>()
        val moduleList = opusItem.moduleList
        
        // A collection with modules takes its URLs only from the modules and ignores opusItem.url;
        // any other item uses its own url. For example, modules with urls a, empty, a give a, a,
        // which becomes a after distinct below.
        if (opusItem.isCollection && moduleList != null && moduleList.isNotEmpty()) {
            // 套图类型，收集所有图片
            moduleList.forEach { module ->
                if (!module.url.isNullOrEmpty()) {
                    imageUrls.add(module.url)
                }
            }
        } else if (!opusItem.url.isNullOrEmpty()) {
            // 单图或视频类型
            imageUrls.add(opusItem.url)
        }
        
        // 检查是否是视频类型但没有视频文件
        if (resultType == QWACreationResultActivity.RESULT_TYPE_VIDEO) { // 视频类型
            // This check only matches file extensions anywhere in the URL and only logs a warning;
            // navigation still goes ahead without a match.
            val hasVideoFile = imageUrls.any { url ->
                url.contains(".mp4", ignoreCase = true) || 
                url.contains(".webm", ignoreCase = true) || 
                url.contains(".avi", ignoreCase = true) || 
                url.contains(".mov", ignoreCase = true) ||
                url.contains(".mkv", ignoreCase = true)
            }
            if (!hasVideoFile) {
                LogUtils.w(TAG, "视频类型但未找到视频文件")
            }
        }
        
        // 去重处理
        val distinctImageUrls = imageUrls.distinct()
        
        // With no usable URL, nothing is started and the user only gets a toast.
        if (distinctImageUrls.isEmpty()) {
            ToastUtil.show(this, "作品数据不完整")
            return
        }
        
        LogUtils.d(TAG, "结果类型: $resultType")
        LogUtils.d(TAG, "图片数量: ${distinctImageUrls.size}")
        LogUtils.d(TAG, "图片列表: $distinctImageUrls")
        
        // 跳转到作品结果展示页面
        val intent = android.content.Intent(this, QWACreationResultActivity::class.java).apply {
            putExtra("result_type", resultType)
            // A null id is sent as an empty string and a null name as the default title.
            putExtra("result_id", opusItem.id?.toString() ?: "")
            putExtra("result_title", opusItem.name ?: "作品")
            putStringArrayListExtra("result_images", ArrayList(distinctImageUrls))
            putExtra("from_work_fragment", true) // 标识从作品集页面跳转
        }
        startActivity(intent)
    }
    
    /**
     * 显示数据已完全加载的提示
     */
    private fun showDataLoadedCompleteMessage() {
        // Only logs here; no message is shown. After one second it hands the list view and a
        // callback to LoadMoreEndHelper.resetLoadMoreListener.
        LogUtils.d(TAG, "显示'数据已加载完毕'提示")
        
        // 延迟后重置状态
        Handler(Looper.getMainLooper()).postDelayed({
            // 使用统一的方法重置loadMore监听器和状态
            LoadMoreEndHelper.resetLoadMoreListener(binding.recyclerView) {
                LogUtils.d(TAG, "重新触发上拉加载更多")
                // Reloads the first page only when no request is running, paging has ended and the
                // adapter is empty; in every other case it only logs.
                if (!isLoading && !hasMoreData && adapter.itemCount == 0) {
                    LogUtils.d(TAG, "检测到数据为空，重新加载数据")
                    loadWorkData(isRefresh = true)
                } else {
                    LogUtils.d(TAG, "跳过重复加载：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.itemCount}")
                }
            }
        }, 1000)
    }
}
