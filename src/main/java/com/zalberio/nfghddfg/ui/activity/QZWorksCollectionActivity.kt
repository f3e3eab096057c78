/*
 * Shows the user's works in a two-column staggered grid and opens MFCCreationResultActivity when
 * one is tapped. Works are fetched from PublicRepository one page at a time. initView first shows
 * the empty view, then calls loadWorkData for page 1; the pull-to-refresh and load-more listeners
 * call the same method. currentPage, isLoading and hasMoreData are shared by those listeners and
 * the response callbacks: isLoading stops requests from overlapping, and currentPage advances only
 * after a full page arrives. Each response replaces or appends adapter data, then switches between
 * the empty view and the list.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityWorksCollectionBinding
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.WorkAdapter
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

/**
 * 作品集合页面
 */
class QZWorksCollectionActivity : BaseActivity<ActivityWorksCollectionBinding>() {
    
    var TAG = "WorksCollectionActivity"
    
    /**
     * Built with an empty list when the activity is constructed; its click callback sends each
     * tapped item to onWorkItemClick.
     */
    val adapter = WorkAdapter(mutableListOf()) { opusItem ->
        onWorkItemClick(opusItem)
    }
    
    private val publicRepository = PublicRepository()
    /**
     * Page number for the next request: starts at 1, goes back to 1 on every refresh, and is
     * incremented only after a reply of at least pageSize items.
     */
    private var currentPage = 1
    /**
     * A reply shorter than this is taken as the last page; for example, 13 items ends paging.
     */
    private val pageSize = 20
    /**
     * Set just before a request and cleared in both onSuccess and onError; while true, refresh and
     * load-more gestures are ignored.
     */
    private var isLoading = false
    /**
     * Cleared when a short or empty page arrives and set again by refresh; load-more requests are
     * only sent while it is true.
     */
    private var hasMoreData = true
    private var hasData = false // 标记是否有数据
    private var isFirstLoad = true // 标记是否是首次加载
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityWorksCollectionBinding {
        return ActivityWorksCollectionBinding.inflate(inflater)
    }
    
    /**
     * setupRecyclerView runs before loadWorkData, so the adapter and listeners are attached before
     * any response can update them.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化作品集界面")
        
        // 设置RecyclerView
        setupRecyclerView()
        
        // 设置点击事件
        setupClickListeners()
        
        // 初始化状态：默认显示空状态
        showEmptyState()
        hasData = false
        isFirstLoad = true
        LogUtils.d(TAG, "初始化状态: hasData=$hasData, isFirstLoad=$isFirstLoad")
        
        // 确保RecyclerView的加载状态是正确的
        binding.recyclerView.post {
            binding.recyclerView.loadMoreEnd()
            LogUtils.d(TAG, "初始化时强制重置加载状态")
        }
        
        // 加载数据
        loadWorkData(true)
    }
    
    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // 设置瀑布流布局
        binding.recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding.recyclerView.adapter = adapter
        
        // 启用上拉加载更多功能
        binding.recyclerView.setLoadMoreEnabled(true)
        
        // 设置下拉刷新监听
        binding.recyclerView.setOnRefreshListener {
            LogUtils.d(TAG, "用户手动下拉刷新")
            // A refresh during an in-flight request only stops the spinner, because loadWorkData
            // would skip the call anyway.
            if (isLoading) {
                binding.recyclerView.setRefreshing(false)
                return@setOnRefreshListener
            }
            // loadWorkData resets these two again when isRefresh is true, so the reset holds even
            // if it is called from elsewhere.
            currentPage = 1
            hasMoreData = true
            isFirstLoad = false  // 手动刷新后，不再是首次加载
            loadWorkData(isRefresh = true)
        }
        
        // 设置上拉加载更多监听
        binding.recyclerView.setOnLoadMoreListener {
            LogUtils.d(TAG, "用户触发上拉加载更多")
            LogUtils.d(TAG, "当前状态：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.itemCount}")
            // Loads the next page only when idle and more pages remain; when paging is over, the
            // end state is applied twice, once when posted and again 100 ms later.
            if (!isLoading && hasMoreData) {
                LogUtils.d(TAG, "开始上拉加载更多")
                loadWorkData(isRefresh = false)
            } else if (isLoading) {
                LogUtils.d(TAG, "跳过上拉加载：正在加载中")
            } else if (!hasMoreData) {
                LogUtils.d(TAG, "跳过上拉加载：没有更多数据")
                binding.recyclerView.setRefreshing(false)
                // 延迟执行loadMoreEnd，确保UI更新
                binding.recyclerView.post {
                    binding.recyclerView.loadMoreEnd()
                    LogUtils.d(TAG, "没有更多数据，显示'没有更多数据了'提示")
                    
                    // 延迟100ms后再次调用loadMoreEnd，确保状态正确
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding.recyclerView.loadMoreEnd()
                        LogUtils.d(TAG, "延迟后再次调用loadMoreEnd确保状态重置")
                    }, 100)
                }
            } else {
                LogUtils.d(TAG, "跳过上拉加载：其他原因")
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            }
        }
    }
    
    /**
     * 加载作品数据
     */
    fun loadWorkData(isRefresh: Boolean = false) {
        // The early return keeps at most one request in flight, and a skipped call changes no
        // paging state.
        if (isLoading) {
            LogUtils.d(TAG, "正在加载中，跳过请求")
            return
        }
        
        // A refresh always restarts from page 1, wherever paging had reached.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        
        LogUtils.d(TAG, "开始加载作品数据，页码: $currentPage")
        
        // currentPage and pageSize are read at call time; the result is applied only in the
        // listener below.
        publicRepository.getUserOpusList(
            currentPage,
            pageSize,
            object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>> {
                override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                    LogUtils.d(TAG, "获取作品集成功，数量: ${data?.size}")
                    
                    isLoading = false
                    
                    // 停止下拉刷新动画
                    binding.recyclerView.setRefreshing(false)
                    
                    // 更新数据状态
                    hasData = data?.isNotEmpty() == true
                    LogUtils.d(TAG, "数据状态更新: hasData=$hasData")
                    
                    // A refresh replaces the list and a load-more appends to it; a null reply is
                    // treated as an empty list in both cases.
                    if (isRefresh) {
                        // 刷新数据
                        adapter.setData(data ?: emptyList())
                    } else {
                        // 加载更多
                        adapter.addData(data ?: emptyList())
                    }
                    
                    // 判断是否还有更多数据
                    if (data.isNullOrEmpty() || data.size < pageSize) {
                        // 没有更多数据
                        hasMoreData = false
                        LogUtils.d(TAG, "没有更多数据了，停止请求")
                        
                        // Both branches post the same steps: stop the refresh spinner, mark
                        // loading as ended, then call showDataLoadedCompleteMessage after 1 s,
                        // which waits a further second itself.
                        if (data.isNullOrEmpty()) {
                            // 数据为空时，显示"没有更多数据了"提示
                            binding.recyclerView.post {
                                binding.recyclerView.setRefreshing(false)
                                binding.recyclerView.loadMoreEnd()
                                
                                // 使用postDelayed确保UI更新完成后再显示提示
                                Handler(Looper.getMainLooper()).postDelayed({
                                    showDataLoadedCompleteMessage()
                                }, 1000)
                            }
                        } else {
                            // 数据不为空但没有更多数据了
                            binding.recyclerView.post {
                                binding.recyclerView.setRefreshing(false)
                                binding.recyclerView.loadMoreEnd()
                                
                                // 使用postDelayed确保UI更新完成后再显示提示
                                Handler(Looper.getMainLooper()).postDelayed({
                                    showDataLoadedCompleteMessage()
                                }, 1000)
                            }
                        }
                    } else {
                        // 还有更多数据
                        currentPage++
                        hasMoreData = true
                        LogUtils.d(TAG, "还有更多数据，显示努力加载中...")
                        
                        binding.recyclerView.post {
                            // 停止下拉刷新动画
                            binding.recyclerView.setRefreshing(false)
                            
                            // 直接调用loadMoreComplete()，不需要额外的delay
                            binding.recyclerView.loadMoreComplete()
                        }
                    }
                    
                    // 根据数据状态显示/隐藏空状态视图
                    if (data.isNullOrEmpty()) {
                        if (isRefresh) {
                            showEmptyState()
                        } else {
                            // 加载更多时没有数据，检查当前是否有数据
                            if (adapter.itemCount == 0) {
                                showEmptyState()
                            }
                        }
                    } else {
                        hideEmptyState()
                    }
                }
                
                // Clears isLoading so the next gesture can retry; currentPage is left as it was,
                // so the retry asks for the same page.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e(TAG, "获取作品集失败: $errorMsg")
                    
                    isLoading = false
                    
                    // 停止下拉刷新动画
                    binding.recyclerView.setRefreshing(false)
                    
                    // 延迟执行loadMoreComplete，确保UI更新
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        binding.recyclerView.loadMoreComplete()
                    }
                    
                    // 显示错误状态
                    if (adapter.itemCount == 0) {
                        showErrorState(errorMsg)
                    } else {
                        ToastUtil.show(this@QZWorksCollectionActivity, "加载失败: $errorMsg")
                    }
                }
            }
        )
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        binding.emptyView.visibility = android.view.View.VISIBLE
        binding.recyclerView.visibility = android.view.View.GONE
        // 更新状态变量
        hasData = false
        LogUtils.d(TAG, "显示空状态，更新hasData=false")
    }
    
    /**
     * 隐藏空状态
     */
    private fun hideEmptyState() {
        // Reverses showEmptyState: shows the list, hides the empty view and sets hasData to true.
        LogUtils.d(TAG, "隐藏空状态")
        binding.emptyView.visibility = android.view.View.GONE
        binding.recyclerView.visibility = android.view.View.VISIBLE
        // 更新状态变量
        hasData = true
        LogUtils.d(TAG, "隐藏空状态，更新hasData=true")
    }
    
    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMsg: String) {
        // Shows a toast, then reuses the empty view as the error state.
        LogUtils.e(TAG, "加载失败: $errorMsg")
        ToastUtil.show(this, "加载失败: $errorMsg")
        // 显示空状态作为错误状态
        showEmptyState()
        // 重置数据状态
        hasData = false
        LogUtils.d(TAG, "显示错误状态，重置hasData=false")
    }
    
    /**
     * 作品项点击事件
     */
    private fun onWorkItemClick(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d(TAG, "点击作品项: ${opusItem.name}")
        LogUtils.d(TAG, "作品ID: ${opusItem.id}")
        LogUtils.d(TAG, "模板ID: ${opusItem.moduleId}")
        LogUtils.d(TAG, "类型: ${opusItem.type}")
        LogUtils.d(TAG, "状态: ${opusItem.status}")
        
        // 根据作品状态判断是否跳转
        when {
            // 如果作品是生成中状态，只提示不跳转
            opusItem.isProcessing() -> {
                ToastUtil.show(this, "作品正在处理中，请稍后查看")
                return
            }
            // 如果作品生成成功，跳转到结果展示页面
            opusItem.isSuccess() -> {
                navigateToCreationResult(opusItem)
            }
            // 其他状态也只提示
            else -> {
                ToastUtil.show(this, "作品状态异常")
                return
            }
        }
    }
    
    /**
     * 跳转到作品结果展示页面
     */
    private fun navigateToCreationResult(opusItem: SzkjUserOpusRespAPPVO) {
        LogUtils.d(TAG, "跳转到作品结果展示页面")
        
        // 根据作品类型确定结果类型
        val resultType = when (opusItem.type) {
            1 -> {
                val moduleType = opusItem.moduleType
                when {
                    moduleType == 1 -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
                    moduleType == 2 -> MFCCreationResultActivity.RESULT_TYPE_MULTI
                    else -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
                }
            }
            2 -> MFCCreationResultActivity.RESULT_TYPE_VIDEO  // 视频类型
            else -> MFCCreationResultActivity.RESULT_TYPE_SINGLE
        }
        
        // 从moduleList或url字段中提取图片URL
        val imageList = mutableListOf<String>()
        
        // 检查是否有moduleList
        val moduleList = opusItem.moduleList
        // A collection with a non-empty moduleList takes each module's url and skips null or empty
        // ones; otherwise only the item's own url is used.
        if (opusItem.isCollection() && moduleList != null && moduleList.isNotEmpty()) {
            // 多图作品：从moduleList中提取图片URL
            moduleList.forEach { module ->
                val moduleUrl = module.url
                if (!moduleUrl.isNullOrEmpty()) {
                    imageList.add(moduleUrl)
                }
            }
        } else {
            // 单图作品：从url字段获取
            val url = opusItem.url
            if (!url.isNullOrEmpty()) {
                imageList.add(url)
            }
        }
        
        // 对于视频类型，检查是否包含视频URL
        if (resultType == MFCCreationResultActivity.RESULT_TYPE_VIDEO) {
            // A case-insensitive substring check against five common video extensions; when none
            // matches, a warning is logged and navigation still goes ahead.
            val hasVideoUrl = imageList.any { url ->
                url.contains(".mp4", ignoreCase = true) || 
                url.contains(".webm", ignoreCase = true) || 
                url.contains(".avi", ignoreCase = true) || 
                url.contains(".mov", ignoreCase = true) || 
                url.contains(".mkv", ignoreCase = true)
            }
            
            // 没有视频URL时只记录警告
            if (!hasVideoUrl) {
                LogUtils.w(TAG, "视频类型但未找到视频文件")
            }
        }
        
        // 去重处理
        val uniqueImageList = imageList.distinct()
        
        // With no usable URL, a toast is shown and no activity is started.
        if (uniqueImageList.isNotEmpty()) {
            LogUtils.d(TAG, "结果类型: $resultType")
            LogUtils.d(TAG, "图片数量: ${uniqueImageList.size}")
            LogUtils.d(TAG, "图片列表: $uniqueImageList")
            
            val intent = Intent(this, MFCCreationResultActivity::class.java).apply {
                putExtra("result_type", resultType)
                // A null id is sent as an empty string and a null name as a default title.
                putExtra("result_id", opusItem.id?.toString() ?: "")
                putExtra("result_title", opusItem.name ?: "作品")
                putStringArrayListExtra("result_images", ArrayList(uniqueImageList))
                // 标记为从作品页面跳转
                putExtra("from_work_fragment", true)
            }
            startActivity(intent)
        } else {
            ToastUtil.show(this, "作品数据不完整")
        }
    }
    
    /**
     * 显示"数据已加载完毕"提示
     */
    private fun showDataLoadedCompleteMessage() {
        // After 1 s, passes the recycler view and a callback to
        // LoadMoreEndHelper.resetLoadMoreListener. The callback reloads page 1 only when no
        // request is running, no more pages remain and the adapter is empty; otherwise it just
        // logs the state.
        LogUtils.d(TAG, "显示'数据已加载完毕'提示")
        
        // 使用Handler确保UI更新和重新触发上拉加载更多
        Handler(Looper.getMainLooper()).postDelayed({
            // 使用LoadMoreEndHelper重置加载更多监听器
            LoadMoreEndHelper.resetLoadMoreListener(binding.recyclerView) {
                LogUtils.d(TAG, "重新触发上拉加载更多")
                
                // 检查是否还有数据，如果没有数据就重新刷新
                if (!isLoading && !hasMoreData && adapter.itemCount == 0) {
                    LogUtils.d(TAG, "检测到数据为空，重新加载数据")
                    loadWorkData(isRefresh = true)
                } else {
                    LogUtils.d(TAG, "跳过重复加载：isLoading=$isLoading, hasMoreData=$hasMoreData, itemCount=${adapter.itemCount}")
                }
            }
        }, 1000) // 延迟1秒，确保UI完全更新
    }
}
