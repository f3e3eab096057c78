/*
 * Shows a two-column staggered grid of templates for one tab, with category tabs, pull-to-refresh
 * and load-more. inflateBinding builds the view binding by hand and fails fast on a missing child
 * view. initView reads the Intent extras, builds the adapter in "photo" or "video" mode, requests
 * categories when tabId is nonzero, and wires the toolbar and list listeners. loadTemplates
 * requests one page of 20 using the shared page, tabId and isLoading fields. setOverlayVisible
 * swaps the tab strip for the all-categories overlay.
 */
package com.melrimex.junxinshow.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.melrimex.junxinshow.base.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.tortefen.xjhz.R
import me.jingbin.library.ByRecyclerView
import unnamed.ActivityMoreTemplateBinding
import unnamed.CategoryClickListener
import unnamed.CreationTaskManager
import unnamed.Logger
import unnamed.NavigationClickListener
import unnamed.PendingRequest
import unnamed.ResultCallback
import unnamed.TemplateAdapter
import unnamed.TemplateItem
import unnamed.TemplateListListener
import unnamed.TemplateLoadCallback
import unnamed.ViewBindingUtil

class QZMoreTemplateActivity : BaseActivity<ActivityMoreTemplateBinding>() {

    /**
     * Assigned in initView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: TemplateAdapter
    /**
     * While true, loadTemplates returns at once without sending a request.
     */
    var isLoading = false
    /**
     * Zero skips the category fetch in initView; the value is sent with every fetchTemplates call.
     */
    var tabId: Long = 0
    var selectedCategoryId: Long = 0 // 当前选中的类别ID
    var selectedCategoryPosition: Int = DEFAULT_VALUE3 // 当前选中的类别位置
    var pendingRequest: PendingRequest? = null
    var items: List<TemplateItem> = emptyList()//数据列表
    /**
     * loadTemplates sets it back to 1 on refresh but never increments it itself.
     */
    var page = 1 // 当前加载的页数
    var source: String = ""
    /**
     * One instance serves both the category request and every page request.
     */
    val repository = CreationTaskManager()

    override fun inflateBinding(inflater: LayoutInflater): ActivityMoreTemplateBinding {
        // Inflated with no parent, so root layout params come only from the XML; the root must be
        // a LinearLayout for the cast at the return.
        val view = inflater.inflate(R.layout.activity_more_template, null, false)
        // 依次查找必需的子视图，缺失时记录其 ID
        var missingId = R.id.ivMoreTab
        val ivMoreTab = ViewBindingUtil.findChildViewById(view, R.id.ivMoreTab) as ImageView?
        if (ivMoreTab != null) {
            missingId = R.id.recyclerView
            val recyclerView = ViewBindingUtil.findChildViewById(view, R.id.recyclerView) as ByRecyclerView?
            if (recyclerView != null) {
                missingId = R.id.tabLayout
                val tabLayout = ViewBindingUtil.findChildViewById(view, R.id.tabLayout) as TabLayout?
                if (tabLayout != null) {
                    missingId = R.id.toolbar
                    val toolbar = ViewBindingUtil.findChildViewById(view, R.id.toolbar) as Toolbar?
                    if (toolbar != null) {
                        missingId = R.id.tvTitle
                        // tvTitle must exist but is not passed into the binding.
                        if ((ViewBindingUtil.findChildViewById(view, R.id.tvTitle) as TextView?) != null) {
                            return ActivityMoreTemplateBinding(view as LinearLayout, ivMoreTab, recyclerView, tabLayout, toolbar)
                        }
                    }
                }
            }
        }
        // Turns the numeric id into its resource name for the exception message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun initView() {
        // 从 Intent 中获取数据，如果获取不到则使用默认值
        tabId = intent.getLongExtra("tabId", 0L)
        // A missing extra becomes "", which selects "video" below; "PHOTO" gives "photo", while
        // "", "Video" or "Photos" give "video".
        source = intent.getStringExtra("source") ?: ""
        selectedCategoryId = intent.getLongExtra("selectedCategoryId", 0L)
        selectedCategoryPosition = intent.getIntExtra("selectedCategoryPosition", DEFAULT_VALUE3)

        Logger.log("MoreTemplateActivity")
        Logger.log("MoreTemplateActivity")
        Logger.log("MoreTemplateActivity")
        Logger.log("MoreTemplateActivity")

        // 仅当来源为 Photo（且不是 Video）时使用 "photo"，否则默认 "video"
        adapter = TemplateAdapter(CategoryClickListener(0, this),
            if (!source.equals("Video", ignoreCase = true) && source.equals("Photo", ignoreCase = true)) "photo" else "video")

        // A missing tabId extra reads as 0, so no categories are requested and only a log line is
        // written.
        if (tabId == 0L ){
            Logger.log("MoreTemplateActivity")
        } else {
            Logger.log("MoreTemplateActivity")
            // 初始化模板加载回调
            val loadCallback = TemplateLoadCallback(this@QZMoreTemplateActivity)
            // 拉取分类数据
            repository.fetchCategories(tabId, loadCallback)
        }

        // 设置Toolbar的返回按钮行为
        binding.toolbar.setNavigationOnClickListener(NavigationClickListener(this, 0))
        // 设置RecyclerView的布局管理器
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL).apply {
            isItemPrefetchEnabled = true
            B()
        }
        // The layout manager is set before the adapter.
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        Logger.log("MoreTemplateActivity")
        binding.recyclerView.setLoadMoreEnabled(true) // 启用加载更多
        // Refresh and load-more each get their own TemplateListListener instance.
        binding.recyclerView.setOnRefreshListener(TemplateListListener(this@QZMoreTemplateActivity))
        binding.recyclerView.setOnLoadMoreListener(TemplateListListener(this@QZMoreTemplateActivity))
        }

    /**
     * 统一的模板加载方法
     */
    fun loadTemplates(category: Long, isRefresh: Boolean) {
        Logger.log("MoreTemplateActivity")
        // 如果当前正在加载，直接返回
        if (isLoading) {
            Logger.log("MoreTemplateActivity")
            // The call is dropped, not queued, so a refresh asked for during a load does nothing.
            return
        }
        // 如果是刷新操作，重置页码
        if (isRefresh) {
            // Only the page number resets; items is not cleared here.
            page = 1
        }
        // Set before the request so any call made while it is in flight returns early.
        isLoading = true
        Logger.log("MoreTemplateActivity")
        // 请求当前页的模板数据，每页 20 条
        repository.fetchTemplates(
            page,
            20,
            tabId,
            category,
            ResultCallback(this@QZMoreTemplateActivity, isRefresh)
        )
    }

    /**
     * 切换全部分类浮层的显示状态
     */
    fun setOverlayVisible(visible: Boolean) {
        // Looked up by id each time because the overlay is not a field of the binding.
        val overlayHorizontalLayout = findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        val tabLayoutContentsParent = binding.tabLayout.parent as View

        // INVISIBLE keeps the tab strip's space so the row does not shift; the overlay uses GONE
        // when hidden and takes no space.
        if (visible) {
            // 隐藏 TabLayout 和 ImageView
            binding.tabLayout.visibility = View.INVISIBLE
            binding.ivMoreTab.visibility = View.INVISIBLE

            // 显示 overlayLayout
            overlayHorizontalLayout.visibility = View.VISIBLE

        } else {
            // 显示 TabLayout 和 ImageView
            binding.tabLayout.visibility = View.VISIBLE
            binding.ivMoreTab.visibility = View.VISIBLE

            // 隐藏 overlayLayout
            overlayHorizontalLayout.visibility = View.GONE
        }
        Logger.log("MoreTemplateActivity")
    }

    companion object {
        /**
         * 默认类别位置
         */
        const val DEFAULT_VALUE3 = 0
    }
}
