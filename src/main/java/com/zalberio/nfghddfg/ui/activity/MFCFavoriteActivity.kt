/*
 * Shows the user's favorited templates in a two-column staggered grid, paging through
 * PublicRepository.getUserModuleList twenty items at a time. Paging state lives in the activity:
 * currentPage, isLoading and isFirstLoad. Every load goes through loadFavoriteList, which is
 * called on create, on pull-to-refresh, on load-more, and by the view holder after an unfavorite.
 * A refresh restarts at page 1 and replaces the adapter's list, while load-more appends the next
 * page. Responses are applied on the UI thread, where they switch between the loading, empty and
 * content views and settle the list's refresh and load-more indicators.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityFavoriteBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.FavoriteManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.material.imageview.ShapeableImageView

/**
 * 收藏页面
 */
class MFCFavoriteActivity : BaseActivity<ActivityFavoriteBinding>() {
    
    /**
     * The adapter gets getTemplateType as a function, so each view holder can compute the
     * template-type extra without holding a reference to the activity.
     */
    private val adapter = FavoriteAdapter(::getTemplateType)
    private val publicRepository = PublicRepository()
    /**
     * This is the next page to request. It is reset to 1 on refresh and advanced only after a
     * non-empty page is shown, so a failed or empty response leaves the same page to be requested
     * again.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set before each request and cleared on the UI thread once the response is handled. While it
     * is true, every further loadFavoriteList call returns at once.
     */
    private var isLoading = false
    private var hasMoreData = true
    /**
     * Only the very first load shows the full-screen loading view. hideLoading clears this flag,
     * so later refreshes keep the current list on screen.
     */
    private var isFirstLoad = true // 标记是否是首次加载
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityFavoriteBinding = ActivityFavoriteBinding.inflate(inflater)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 友盟统计：页面访问
        UmengEventTracker.trackGalleryClick(this, "favorite")
        
        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        
        // The adapter and layout manager must be attached before loadFavoriteList, because the
        // first response calls setData on this adapter.
        setupRecyclerView()
        
        // 加载收藏列表
        loadFavoriteList(true)
        
        // 延迟检查RecyclerView状态
        binding.recyclerView.postDelayed({
            // One second after creation, logs the list's size, child count and adapter, then
            // forces an invalidate, a layout pass and a full adapter rebind, whether or not data
            // has arrived yet.
            LogUtils.d("FavoriteActivity", "=== onCreate延迟检查布局状态 ===")
            LogUtils.d("FavoriteActivity", "RecyclerView可见性: ${binding.recyclerView.visibility}")
            LogUtils.d("FavoriteActivity", "RecyclerView宽度: ${binding.recyclerView.width}")
            LogUtils.d("FavoriteActivity", "RecyclerView高度: ${binding.recyclerView.height}")
            LogUtils.d("FavoriteActivity", "RecyclerView子视图数量: ${binding.recyclerView.childCount}")
            LogUtils.d("FavoriteActivity", "适配器itemCount: ${adapter.itemCount}")
            LogUtils.d("FavoriteActivity", "当前布局管理器: ${binding.recyclerView.layoutManager?.javaClass?.simpleName}")
            LogUtils.d("FavoriteActivity", "当前适配器: ${binding.recyclerView.adapter?.javaClass?.simpleName}")
            LogUtils.d("FavoriteActivity", "适配器itemCount: ${binding.recyclerView.adapter?.itemCount}")
            
            // 强制刷新RecyclerView
            binding.recyclerView.invalidate()
            binding.recyclerView.requestLayout()
            adapter.notifyDataSetChanged()
            LogUtils.d("FavoriteActivity", "=== onCreate延迟检查完成 ===")
        }, 1000)
    }
    
    private fun setupRecyclerView() {
        // 使用2列瀑布流布局
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Two vertical spans. GAP_HANDLING_NONE turns off the manager's gap handling, so items are
        // not moved between spans to close gaps.
        layoutManager.isItemPrefetchEnabled = true
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        
        LogUtils.d("FavoriteActivity", "设置RecyclerView布局管理器: StaggeredGridLayoutManager(2, VERTICAL)")
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        
        // 设置性能优化选项
        binding.recyclerView.setItemViewCacheSize(20)
        binding.recyclerView.isDrawingCacheEnabled = true
        binding.recyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        
        // 启用加载更多功能
        binding.recyclerView.setLoadMoreEnabled(true)
        
        // 设置刷新和加载更多监听器
        binding.recyclerView.setOnRefreshListener {
            // Pull-to-refresh always asks for page 1. If a load is already running,
            // loadFavoriteList drops the refresh instead of queuing it.
            loadFavoriteList(true)
        }
        
        binding.recyclerView.setOnLoadMoreListener {
            // When a load is in flight, this load-more is dropped, and both indicators are reset
            // here so the footer does not keep spinning.
            if (!isLoading) {
                loadFavoriteList(false)
            } else {
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            }
        }
        
        // 验证布局管理器和适配器设置
        LogUtils.d("FavoriteActivity", "验证设置 - 布局管理器: ${binding.recyclerView.layoutManager?.javaClass?.simpleName}")
        LogUtils.d("FavoriteActivity", "验证设置 - 适配器: ${binding.recyclerView.adapter?.javaClass?.simpleName}")
        LogUtils.d("FavoriteActivity", "验证设置 - 适配器itemCount: ${binding.recyclerView.adapter?.itemCount}")
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d("FavoriteActivity", "显示空状态")
        // Hides the list entirely; showContent is the only path that makes it visible again after
        // a successful page.
        binding.emptyView.visibility = View.VISIBLE
        binding.recyclerView.visibility = View.GONE
    }
    
    /**
     * 显示内容
     */
    private fun showContent() {
        LogUtils.d("FavoriteActivity", "显示内容")
        // Makes the list visible and forces a relayout and full rebind. It then logs the list's
        // size now and, through post, each child's size after the next layout.
        binding.emptyView.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE
        
        // 强制RecyclerView重新布局和刷新
        binding.recyclerView.invalidate()
        binding.recyclerView.requestLayout()
        adapter.notifyDataSetChanged()
        
        // 验证RecyclerView状态
        LogUtils.d("FavoriteActivity", "RecyclerView可见性: ${binding.recyclerView.visibility}")
        LogUtils.d("FavoriteActivity", "RecyclerView适配器itemCount: ${adapter.itemCount}")
        LogUtils.d("FavoriteActivity", "RecyclerView宽度: ${binding.recyclerView.width}")
        LogUtils.d("FavoriteActivity", "RecyclerView高度: ${binding.recyclerView.height}")
        LogUtils.d("FavoriteActivity", "RecyclerView布局参数: ${binding.recyclerView.layoutParams}")
        
        // 延迟检查子视图状态
        binding.recyclerView.post {
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView宽度: ${binding.recyclerView.width}")
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView高度: ${binding.recyclerView.height}")
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView子视图数量: ${binding.recyclerView.childCount}")
            for (i in 0 until binding.recyclerView.childCount) {
                val child = binding.recyclerView.getChildAt(i)
                LogUtils.d("FavoriteActivity", "子视图[$i]: ${child.javaClass.simpleName}, 可见性: ${child.visibility}, 宽度: ${child.width}, 高度: ${child.height}")
            }
        }
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoading() {
        // Only the first load hides the list and the empty view behind the loading view; later
        // loads leave the screen as it is.
        if (isFirstLoad) {
            binding.loadingView.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.GONE
        }
    }
    
    /**
     * 隐藏加载状态
     */
    private fun hideLoading() {
        binding.loadingView.visibility = View.GONE
        isFirstLoad = false
    }
    
    /**
     * 加载收藏列表
     */
    fun loadFavoriteList(isRefresh: Boolean = false) {
        // Rejects overlapping requests, so a refresh or load-more issued while a page is loading
        // is lost rather than queued.
        if (isLoading) {
            LogUtils.d("FavoriteActivity", "正在加载中，跳过请求")
            return
        }
        
        // A refresh only rewinds the paging state here. The adapter list is replaced when the
        // response arrives, so the old items stay visible until then.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        
        // 显示加载状态
        showLoading()
        LogUtils.d("FavoriteActivity", "开始加载收藏列表，页码: $currentPage")
        
        // Both callbacks move all state changes and view updates onto the UI thread with
        // runOnUiThread. isLoading therefore stays true until that block runs.
        publicRepository.getUserModuleList(currentPage, pageSize, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                // A null body is treated the same as an empty page.
                val safeData = data ?: emptyList()
                LogUtils.d("FavoriteActivity", "获取收藏列表成功，数量: ${safeData.size}")
                runOnUiThread {
                    isLoading = false
                    hideLoading()
                    binding.recyclerView.setRefreshing(false)
                    
                    if (safeData.isEmpty()) {
                        // The empty view appears only when the first page is empty. An empty page
                        // 3 after two full pages leaves the 40 loaded items visible and just ends
                        // the load-more.
                        if (isRefresh || currentPage == 1) {
                    // 显示空状态
                    showEmptyState()
                        }
                        hasMoreData = false
                        LogUtils.d("FavoriteActivity", "没有更多数据了，停止请求")
                        // The indicator resets are posted to the list's queue, so they run after
                        // the view updates made in this block.
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                            binding.recyclerView.loadMoreComplete()
                        }
                    } else {
                    
                    // Page 1 replaces the list and later pages append. After a refresh the request
                    // used page 1, so both conditions lead to setData.
                    if (isRefresh || currentPage == 1) {
                        adapter.setData(safeData)
                    } else {
                        adapter.addData(safeData)
                    }
                    
                        // 显示内容
                        showContent()
                        
                    // Example: page 1 returns 20 items, currentPage becomes 2, and the next
                    // load-more asks for page 2.
                    currentPage++
                    
                    // 如果返回数据少于pageSize，说明没有更多数据了
                    if (safeData.size < pageSize) {
                        hasMoreData = false
                        LogUtils.d("FavoriteActivity", "数据少于pageSize，停止请求")
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                                LoadMoreEndHelper.showLoadMoreEndWithAutoHide(binding.recyclerView, 2000) {
                                    LoadMoreEndHelper.resetLoadMoreListener(binding.recyclerView) {
                                        LogUtils.d("FavoriteActivity", "重新触发上拉加载更多")
                                        if (!isLoading) {
                                            loadFavoriteList(false)
                                        }
                                    }
                                }
                        }
                    } else {
                        // A full page means another may follow, so the footer simply completes and
                        // load-more stays active.
                        hasMoreData = true
                        LogUtils.d("FavoriteActivity", "还有更多数据，显示努力加载中...")
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                            binding.recyclerView.loadMoreComplete()
                            }
                        }
                    }
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("FavoriteActivity", "获取收藏列表失败: $errorMsg")
                runOnUiThread {
                    // On failure currentPage is not advanced, so the next attempt repeats the same
                    // page. The list is made visible even if the first-load view had hidden it,
                    // the empty view is left unchanged, and the server message is shown in a
                    // toast.
                    isLoading = false
                    hideLoading()
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        binding.recyclerView.loadMoreComplete()
                    }
                    ToastUtil.show(this@MFCFavoriteActivity, "加载失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 获取模板类型
     */
    private fun getTemplateType(type: Long?): Int {
        // Type 1 and type 2 map to TYPE_SINGLE_IMAGE and TYPE_VIDEO. Null and every other value
        // fall back to TYPE_SINGLE_IMAGE.
        return when (type) {
            1L -> TYPE_SINGLE_IMAGE
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }
    
    /**
     * 收藏适配器
     */
    class FavoriteAdapter(
        private val getTemplateType: (Long?) -> Int
    ) : RecyclerView.Adapter<FavoriteViewHolder>() {
        
        /**
         * Backing list owned by the adapter; the activity changes it only through setData and
         * addData.
         */
        private val data = mutableListOf<SzkjModuleRespAPPVO>()
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
            return FavoriteViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
            // The type-mapping function is passed on at bind time so the click handler can put the
            // template type into the intent.
            holder.bind(data[position], getTemplateType)
        }
        
        override fun getItemCount(): Int = data.size
        
        fun setData(list: List<SzkjModuleRespAPPVO>) {
            LogUtils.d("FavoriteAdapter", "setData被调用，数据条数: ${list.size}")
            // A full replace is followed by notifyDataSetChanged, because positions and counts may
            // all differ from the previous page set.
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
            LogUtils.d("FavoriteAdapter", "数据设置完成，当前itemCount: $itemCount")
        }
        
        fun addData(list: List<SzkjModuleRespAPPVO>) {
            LogUtils.d("FavoriteAdapter", "addData被调用，数据条数: ${list.size}")
            // Example: with 20 items held and 20 more added, positions 20 through 39 are reported
            // as inserted, and the existing rows are not rebound.
            val startPosition = data.size
            data.addAll(list)
            notifyItemRangeInserted(startPosition, list.size)
            LogUtils.d("FavoriteAdapter", "数据添加完成，当前itemCount: $itemCount")
        }
        
        fun removeItem(position: Int) {
            if (position >= 0 && position < data.size) {
                data.removeAt(position)
                notifyItemRemoved(position)
                LogUtils.d("FavoriteAdapter", "移除第${position}项，当前itemCount: $itemCount")
            }
        }
    }
    
    /**
     * 收藏ViewHolder
     */
    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SzkjModuleRespAPPVO, getTemplateType: (Long?) -> Int) {
            // The item view's context is used both to start the detail screens and, cast back to
            // the activity, to reload after an unfavorite.
            val context = itemView.context
            val ivCover = itemView.findViewById<ShapeableImageView>(R.id.iv_cover)
            val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
            val ivStar = itemView.findViewById<ImageView>(R.id.iv_star)
            
            // 设置封面
            if (item.cover.isNullOrEmpty()) {
                ivCover.setImageResource(R.drawable.ic_avatar_cute_vest)
            } else {
                GlideUtil.load(ivCover.context, item.cover, ivCover)
            }
            
            // 设置标题
            tvTitle.text = item.name ?: "未知模板"
            
            // The star icon is fixed, and the toggle below is always sent with the current state
            // true.
            ivStar.setImageResource(R.mipmap.mark_pink3x)

            // Tapping the star asks FavoriteManager to toggle the favorite, which shows its own
            // toast; a null id is sent as 0L.
            ivStar.setOnClickListener {
                // 收藏状态是true，调用取消收藏接口
                FavoriteManager.getInstance().toggleFavoriteWithToast(
                    itemView.context,
                    item.id ?: 0L,
                    true,
                    object : FavoriteManager.FavoriteCallback {
                        // On success the whole list is reloaded from page 1 instead of removing
                        // just this row. If the view's context is not this activity, nothing is
                        // reloaded.
                        override fun onSuccess(isFavorite: Boolean) {
                            // 取消收藏成功，重新请求数据刷新列表
                            LogUtils.d("FavoriteActivity", "取消收藏成功，重新请求数据")
                            (context as? MFCFavoriteActivity)?.loadFavoriteList(true)
                        }
                        
                        override fun onError(errorMsg: String) {
                        }
                    }
                )
            }

            
            // 点击跳转到详情（根据审核模式选择不同的详情页）
            itemView.setOnClickListener {
                // Logs the tapped template's fields before opening the detail screen.
                LogUtils.d("FavoriteActivity", "=== 收藏模板点击详细信息 ===")
                LogUtils.d("FavoriteActivity", "模板名称: ${item.name}")
                LogUtils.d("FavoriteActivity", "模板ID: ${item.id}")
                LogUtils.d("FavoriteActivity", "来源: FavoriteActivity")
                LogUtils.d("FavoriteActivity", "模板积分: ${item.points}")
                LogUtils.d("FavoriteActivity", "模板玩法类型: ${item.playTypeDescription}")
                LogUtils.d("FavoriteActivity", "模板是否免费: ${item.isFree}")
                LogUtils.d("FavoriteActivity", "模板制作时长: ${item.makeTime}秒")
                LogUtils.d("FavoriteActivity", "模板是否已收藏: ${item.isSelected}")
                LogUtils.d("FavoriteActivity", "模板描述: ${item.describe}")
                LogUtils.d("FavoriteActivity", "模板封面: ${item.cover}")
                LogUtils.d("FavoriteActivity", "=== 收藏模板点击详细信息结束 ===")
                
                // View type 0 opens TemplateDetailVestActivity; any other value opens
                // TemplateDetailActivity.
                val isAuditMode = when (PayPopManager.getInstance().getViewType()) {
                    0 -> true
                    else ->false
                }
                LogUtils.d("FavoriteActivity", "是否审核模式: $isAuditMode")
                
                val intent = if (isAuditMode) {
                    // 审核模式
                    Intent(context, TemplateDetailVestActivity::class.java)
                } else {
                    // 正常模式
                    Intent(context, TemplateDetailActivity::class.java)
                }
                // template_id is sent as a string, empty when the id is null. template_type comes
                // from getTemplateType, so an unknown type is sent as TYPE_SINGLE_IMAGE.
                intent.putExtra("template_type", getTemplateType(item.type))
                intent.putExtra("template_id", item.id?.toString() ?: "")
                intent.putExtra("template_title", item.name ?: "")
                intent.putExtra("source", "FavoriteActivity") // 添加来源标识
                context.startActivity(intent)
            }
        }
    }
}
