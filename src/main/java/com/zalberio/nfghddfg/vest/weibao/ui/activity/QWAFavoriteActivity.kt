/*
 * Shows the signed-in user's saved templates in a two-column staggered list, one page at a time
 * from PublicRepository, with pull-to-refresh and load-more. The paging fields are read and
 * changed only by loadFavoriteList, and the repository callbacks update them on the main thread,
 * along with which of the loading, empty or list views is visible. FavoriteAdapter holds the rows
 * and FavoriteViewHolder binds each one. Tapping a star in a row removes that favorite and then
 * reloads from page 1 through the activity. Tapping a row opens one of two detail screens, chosen
 * by PayPopManager's view type.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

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
import com.zalberio.nfghddfg.databinding.ActivityFavoriteWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.google.android.material.imageview.ShapeableImageView

class QWAFavoriteActivity : BaseActivity<ActivityFavoriteWeibaoBinding>() {

    /**
     * Built with a bound reference to getTemplateType, so each row gets the activity's
     * type-to-template mapping when it is bound.
     */
    private val adapter = FavoriteAdapter(::getTemplateType)
    private val publicRepository = PublicRepository()
    
    // 分页参数
    private var currentPage = 1
    /**
     * currentPage is the next page to request. It starts at 1 and goes up only after a non-empty
     * page arrives. pageSize is both the request size and the threshold for deciding the last
     * page.
     */
    private val pageSize = 20
    /**
     * Re-entry guard for loadFavoriteList. It is set before the request and cleared only inside
     * the success and error callbacks.
     */
    private var isLoading = false
    /**
     * Set to false when a page comes back empty or shorter than pageSize, and set back to true on
     * refresh or when a full page arrives.
     */
    private var hasMoreData = true
    /**
     * Cleared by hideLoading after the first response, success or failure, so only the very first
     * request hides the list behind the loading view.
     */
    private var isFirstLoad = true // 标记是否是首次加载

    override fun getViewBinding(inflater: LayoutInflater): ActivityFavoriteWeibaoBinding {
        return ActivityFavoriteWeibaoBinding.inflate(inflater)
    }

    /**
     * setupRecyclerView runs before the first loadFavoriteList, so the adapter is already attached
     * when setData fires its change notification.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Umeng统计：收藏页面点击
        UmengEventTracker.trackGalleryClick(this, "favorite")

        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        setupRecyclerView()
        
        // 直接从接口获取数据
        loadFavoriteList(true)
        
        // 添加延迟检查，确保布局已经完成
        binding.recyclerView.postDelayed({
            // Runs one second after onCreate whether or not the first page has arrived. It only
            // logs layout state and then forces a relayout.
            LogUtils.d("FavoriteActivity", "=== onCreate延迟检查布局状态 ===")
            LogUtils.d("FavoriteActivity", "RecyclerView可见性: ${binding.recyclerView.visibility}")
            LogUtils.d("FavoriteActivity", "RecyclerView宽度: ${binding.recyclerView.width}")
            LogUtils.d("FavoriteActivity", "RecyclerView高度: ${binding.recyclerView.height}")
            LogUtils.d("FavoriteActivity", "RecyclerView子视图数量: ${binding.recyclerView.childCount}")
            LogUtils.d("FavoriteActivity", "适配器itemCount: ${adapter.itemCount}")
            
            // 检查布局管理器
            val layoutManager = binding.recyclerView.layoutManager
            LogUtils.d("FavoriteActivity", "当前布局管理器: ${layoutManager?.javaClass?.simpleName}")
            
            // 检查适配器
            val adapter = binding.recyclerView.adapter
            LogUtils.d("FavoriteActivity", "当前适配器: ${adapter?.javaClass?.simpleName}")
            LogUtils.d("FavoriteActivity", "适配器itemCount: ${adapter?.itemCount}")
            
            // 强制刷新布局
            binding.recyclerView.invalidate()
            binding.recyclerView.requestLayout()
            // The local val adapter above shadows the field, so the qualified reference is needed
            // to rebind the activity's own adapter.
            this@QWAFavoriteActivity.adapter.notifyDataSetChanged()
            LogUtils.d("FavoriteActivity", "=== onCreate延迟检查完成 ===")
        }, 1000) // 延迟1秒执行
    }

    /**
     * Attaches the layout manager and adapter, then wires refresh to a page-1 reload and load-more
     * to the next page.
     */
    private fun setupRecyclerView() {
        // 设置瀑布流布局管理器
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.isItemPrefetchEnabled = true // 启用预取，提升性能
        // With GAP_HANDLING_NONE, the staggered grid does not move items between spans to close
        // gaps after changes.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE // 避免间隙
        
        LogUtils.d("FavoriteActivity", "设置RecyclerView布局管理器: StaggeredGridLayoutManager(2, VERTICAL)")
        
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        
        // 增加缓存机制，优化滑动性能
        binding.recyclerView.setItemViewCacheSize(20) // 增加缓存数量（增加瀑布流缓存）
        binding.recyclerView.isDrawingCacheEnabled = true // 启用绘制缓存
        binding.recyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH // 高质量绘制缓存
        
        // 启用加载更多功能
        binding.recyclerView.isLoadMoreEnabled = true
        
        // 设置ByRecyclerView的刷新监听
        binding.recyclerView.setOnRefreshListener {
            // Pull-to-refresh always passes true, which resets paging to page 1 and replaces the
            // list.
            loadFavoriteList(true)
        }
        
        // 设置ByRecyclerView的加载更多监听
        binding.recyclerView.setOnLoadMoreListener {
            // If a request is already running, the indicators are still cleared so the footer does
            // not stay in its loading state.
            if (!isLoading) {
                loadFavoriteList(false)
            } else {
                // 如果正在加载中，也要清掉刷新状态
                binding.recyclerView.isRefreshing = false
                binding.recyclerView.loadMoreComplete()
            }
        }
        
        // 验证设置
        val actualLayoutManager = binding.recyclerView.layoutManager
        LogUtils.d("FavoriteActivity", "验证设置 - 布局管理器: ${actualLayoutManager?.javaClass?.simpleName}")
        
        val actualAdapter = binding.recyclerView.adapter
        LogUtils.d("FavoriteActivity", "验证设置 - 适配器: ${actualAdapter?.javaClass?.simpleName}")
        LogUtils.d("FavoriteActivity", "验证设置 - 适配器itemCount: ${actualAdapter?.itemCount}")
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        // Used only when page 1, or a refresh, returns no items.
        LogUtils.d("FavoriteActivity", "显示空状态")
        binding.emptyView.visibility = View.VISIBLE
        binding.recyclerView.visibility = View.GONE
    }

    /**
     * 显示内容
     */
    private fun showContent() {
        // Besides switching visibility, this triggers a full rebind every time a page is shown.
        LogUtils.d("FavoriteActivity", "显示内容")
        binding.emptyView.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE
        
        // 强制刷新布局
        binding.recyclerView.invalidate()
        binding.recyclerView.requestLayout()
        adapter.notifyDataSetChanged()
        
        // 检查RecyclerView状态
        LogUtils.d("FavoriteActivity", "RecyclerView可见性: ${binding.recyclerView.visibility}")
        LogUtils.d("FavoriteActivity", "RecyclerView适配器itemCount: ${adapter.itemCount}")
        LogUtils.d("FavoriteActivity", "RecyclerView宽度: ${binding.recyclerView.width}")
        LogUtils.d("FavoriteActivity", "RecyclerView高度: ${binding.recyclerView.height}")
        LogUtils.d("FavoriteActivity", "RecyclerView布局参数: ${binding.recyclerView.layoutParams}")
        
        // 添加延迟检查，确保布局已经完成
        binding.recyclerView.post {
            // post runs after the pending layout pass, so these sizes reflect the new visibility
            // rather than the values from before it.
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView宽度: ${binding.recyclerView.width}")
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView高度: ${binding.recyclerView.height}")
            LogUtils.d("FavoriteActivity", "延迟检查 - RecyclerView子视图数量: ${binding.recyclerView.childCount}")
            
            // 检查子视图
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
        // 首次加载时显示loading
        if (isFirstLoad) {
            // Later requests (refresh, load-more, reload after unstar) keep the current list
            // visible instead of swapping in the loading view.
            binding.loadingView.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.GONE
        }
    }

    /**
     * 隐藏加载状态
     */
    private fun hideLoading() {
        // Called from both callbacks, so a failed first load also ends first-load mode.
        binding.loadingView.visibility = View.GONE
        isFirstLoad = false // 标记首次加载完成
    }

    /**
     * 加载收藏列表
     * @param isRefresh 是否是刷新操作
     */
    fun loadFavoriteList(isRefresh: Boolean = false) {
        // A second call while one is in flight is dropped, including the refresh triggered by
        // unstarring a row. In that case the list is not reloaded.
        if (isLoading) {
            LogUtils.d("FavoriteActivity", "正在加载中，跳过请求")
            return
        }
        
        // Resetting here means the page-1 request below replaces the adapter contents instead of
        // appending to them.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        
        isLoading = true
        showLoading()
        
        LogUtils.d("FavoriteActivity", "开始加载收藏列表，页码: $currentPage")
        
        // The isRefresh flag is captured by the callbacks, so they know which mode started this
        // request.
        publicRepository.getUserModuleList(
            currentPage, 
            pageSize, 
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    // A null body is handled exactly like an empty page.
                    val list = data ?: emptyList()
                    LogUtils.d("FavoriteActivity", "获取收藏列表成功，数量: ${list.size}")
                    
                    runOnUiThread {
                        // UI updates and the paging flags are changed inside runOnUiThread, which
                        // runs the block on the main thread.
                        isLoading = false
                        hideLoading()
                        
                        // 立即清除下拉刷新和加载更多状态
                        binding.recyclerView.isRefreshing = false
                        
                        if (list.isEmpty()) {
                            // 获取到空数据或空列表，结束刷新，不再请求
                            if (isRefresh || currentPage == 1) {
                                // An empty page 3, for example, keeps the items already shown and
                                // only stops paging. The empty view appears only for refresh or
                                // page 1.
                                showEmptyState()
                            }
                            hasMoreData = false
                            LogUtils.d("FavoriteActivity", "没有更多数据了，停止请求")
                            
                            // 立即清除所有加载状态
                            binding.recyclerView.post {
                                // Clears the indicators again after the current frame, in case a
                                // refresh or load-more state was set after the direct reset above.
                                binding.recyclerView.isRefreshing = false
                                binding.recyclerView.loadMoreComplete()
                            }
                        } else {
                            // 刷新或第一页，新数据回来后只显示数据
                            if (isRefresh || currentPage == 1) {
                                // Refresh and page 1 replace everything, and later pages append.
                                // Example: a second page of 20 items after 20 existing ones
                                // inserts at positions 20 to 39.
                                adapter.setData(list)
                            } else {
                                // 加载更多，增量添加数据
                                adapter.addData(list)
                            }
                            showContent()
                            // Advanced only after items arrive. A full first page moves
                            // currentPage from 1 to 2, so the next load-more asks for page 2.
                            currentPage++
                            
                            // 判断是否还有更多数据：最后一次获取的list少于pageSize就停止请求
                            if (list.size < pageSize) {
                                // A short page marks the end. With pageSize 20, a page of 7 items
                                // stops paging.
                                hasMoreData = false
                                LogUtils.d("FavoriteActivity", "数据少于pageSize，停止请求")
                                
                                // 立即清除所有下拉刷新和加载更多相关的状态
                                binding.recyclerView.post {
                                    binding.recyclerView.isRefreshing = false
                                    // Shows the end-of-list footer for 2000 ms, then installs a
                                    // fresh load-more listener, so pulling up again still requests
                                    // the next page.
                                    LoadMoreEndHelper.showLoadMoreEndWithAutoHide(binding.recyclerView, 2000L) {
                                        // 重置回调并允许再次上拉触发
                                        LoadMoreEndHelper.resetLoadMoreListener(binding.recyclerView) {
                                            LogUtils.d("FavoriteActivity", "重新触发上拉加载更多")
                                            if (!isLoading) {
                                                loadFavoriteList(false)
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A full page of exactly 20 items keeps paging on, even if the
                                // next page turns out to be empty.
                                hasMoreData = true
                                LogUtils.d("FavoriteActivity", "还有更多数据，显示努力加载中...")
                                
                                // 立即清除下拉刷新状态
                                binding.recyclerView.post {
                                    binding.recyclerView.isRefreshing = false
                                    binding.recyclerView.loadMoreComplete()
                                }
                            }
                        }
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("FavoriteActivity", "获取收藏列表失败: $errorMsg")
                    
                    runOnUiThread {
                        isLoading = false
                        hideLoading()
                        // Both views are hidden only while the first-load loading view is up. The
                        // list is shown then, so the screen is not left blank after a failed first
                        // load.
                        if (binding.recyclerView.visibility != View.VISIBLE && binding.emptyView.visibility != View.VISIBLE) {
                            showContent()
                        }
                        
                        // 立即清除下拉刷新和加载更多状态
                        binding.recyclerView.isRefreshing = false
                        binding.recyclerView.post {
                            binding.recyclerView.isRefreshing = false
                            binding.recyclerView.loadMoreComplete()
                        }
                        
                        // 显示错误信息，不自动重试
                        ToastUtil.show(this@QWAFavoriteActivity, "加载失败: $errorMsg")
                    }
                }
            }
        )
    }

    /**
     * 根据模块类型获取对应的模板类型
     */
    private fun getTemplateType(type: Long?): Int {
        // Maps the module type to a template type. For example, 1 gives TYPE_SINGLE_IMAGE, 2 gives
        // TYPE_VIDEO, and null or any other value such as 3 falls back to TYPE_SINGLE_IMAGE.
        return when (type) {
            1L -> TYPE_SINGLE_IMAGE
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }


    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looks up the row's views on every bind and replaces the previous item's listeners, so
         * recycled rows do not keep handlers from earlier items.
         */
        fun bind(item: SzkjModuleRespAPPVO, getTemplateType: (Long?) -> Int) {
            val context = itemView.context
            val ivCover = itemView.findViewById<ShapeableImageView>(R.id.iv_cover)
            val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
            val ivStar = itemView.findViewById<ImageView>(R.id.iv_star)

            // 设置封面图，支持服务端图或默认头像
            if (item.cover.isNullOrEmpty()) {
                // Null and empty cover strings both use the bundled drawable, so Glide is called
                // only with a non-empty value.
                ivCover.setImageResource(R.drawable.ic_avatar_cute_vest)
            } else {
                GlideUtil.load(ivCover.context, item.cover, ivCover)
            }

            // 设置标题
            tvTitle.text = item.name ?: "未知模板"
            
            // 收藏列表页面，星星始终是已收藏状态（粉色）
            ivStar.setImageResource(R.mipmap.mark_pink3x)

            // 为星星按钮设置点击事件 - 使用单例管理器
            ivStar.setOnClickListener {
                // Every row on this screen is a favorite, so the current state is always passed as
                // true. A null id is sent as 0.
                FavoriteManager.getInstance().toggleFavoriteWithToast(
                    itemView.context,
                    item.id ?: 0L,
                    true, // 收藏页面，当前状态是已收藏
                    object : FavoriteManager.FavoriteCallback {
                        // On success the whole list reloads from page 1 instead of removing just
                        // this row. This works only when the row's context is this activity.
                        override fun onSuccess(isFavorite: Boolean) {
                            // 收藏状态改变成功，重新请求数据
                            LogUtils.d("FavoriteActivity", "取消收藏成功，重新请求数据")
                            (context as? QWAFavoriteActivity)?.loadFavoriteList(true)
                        }
                        
                        // Failures leave the list as it is. Nothing in this callback handles them.
                        override fun onError(errorMsg: String) {
                            // 忽略错误
                        }
                    }
                )
            }

            // 设置点击事件
            itemView.setOnClickListener {
                // 添加详细的点击信息日志
                LogUtils.d("FavoriteActivity", "=== 收藏模板点击详细信息 ===")
                LogUtils.d("FavoriteActivity", "模板名称: ${item.name}")
                LogUtils.d("FavoriteActivity", "模板ID: ${item.id}")
                LogUtils.d("FavoriteActivity", "来源: FavoriteActivity")
                LogUtils.d("FavoriteActivity", "模板积分: ${item.points}")
                LogUtils.d("FavoriteActivity", "模板玩法类型: ${item.getPlayTypeDescription()}")
                LogUtils.d("FavoriteActivity", "模板是否免费: ${item.isFree()}")
                LogUtils.d("FavoriteActivity", "模板制作时长: ${item.makeTime}秒")
                LogUtils.d("FavoriteActivity", "模板是否已收藏: ${item.isSelected()}")
                LogUtils.d("FavoriteActivity", "模板描述: ${item.describe}")
                LogUtils.d("FavoriteActivity", "模板封面: ${item.cover}")
                LogUtils.d("FavoriteActivity", "=== 收藏模板点击详细信息结束 ===")
                
                // 判断是否为审核模式
                val isReviewMode = PayPopManager.getInstance().getViewType() == 0

                // A view type of 0 selects TemplateDetailVestActivity, and any other value selects
                // TemplateDetailActivity.
                LogUtils.d("FavoriteActivity", "是否审核模式: $isReviewMode")

                // 审核模式下跳转到马甲详情页，否则跳转到详情页
                val activityClass = if (isReviewMode) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }

                // Both detail screens receive the same extras. The source extra lets the target
                // tell that it was opened from this list.
                val intent = Intent(context, activityClass)
                intent.putExtra("template_type", getTemplateType(item.type))
                // The id is passed as a string, and a null id becomes an empty string.
                intent.putExtra("template_id", item.id?.toString() ?: "")
                intent.putExtra("template_title", item.name ?: "")
                // 添加来源标识，标识是从收藏页面跳转过来的
                intent.putExtra("source", "FavoriteActivity")
                context.startActivity(intent)
            }
        }
    }

    /**
     * Owns its own mutable copy of the rows. The activity changes it only through setData and
     * addData.
     */
    class FavoriteAdapter(private val getTemplateType: (Long?) -> Int) : RecyclerView.Adapter<FavoriteViewHolder>() {
        private val data: MutableList<SzkjModuleRespAPPVO> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
            return FavoriteViewHolder(view)
        }

        override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
            holder.bind(data[position], getTemplateType)
        }

        override fun getItemCount(): Int = data.size

        /**
         * Copies the list into its own storage and notifies a full data change, because every
         * position may have changed.
         */
        fun setData(list: List<SzkjModuleRespAPPVO>) {
            LogUtils.d("FavoriteAdapter", "setData被调用，数据条数: ${list.size}")
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
            LogUtils.d("FavoriteAdapter", "数据设置完成，当前itemCount: ${itemCount}")
        }

        fun addData(list: List<SzkjModuleRespAPPVO>) {
            LogUtils.d("FavoriteAdapter", "addData被调用，数据条数: ${list.size}")
            // startPosition is the old size, so only the new range is animated. Appending 5 items
            // to 12 reports positions 12 to 16.
            val startPosition = data.size
            data.addAll(list)
            notifyItemRangeInserted(startPosition, list.size)
            LogUtils.d("FavoriteAdapter", "数据添加完成，当前itemCount: ${itemCount}")
        }

        fun removeItem(position: Int) {
            // Out-of-range positions, such as -1 or data.size, are ignored instead of throwing.
            if (position in 0 until data.size) {
                data.removeAt(position)
                notifyItemRemoved(position)
                LogUtils.d("FavoriteAdapter", "移除第${position}项，当前itemCount: ${itemCount}")
            }
        }
    }
}
