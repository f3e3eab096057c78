/*
 * Shows a two-column staggered grid of templates for one tab, split into categories, with
 * pull-to-refresh and paged load-more. Start-up reads the tab id, the source and the first
 * selection from the intent, builds the adapter and then fetches the categories. When they arrive,
 * the code builds the tab row and the all-tabs overlay grid, settles which category is selected
 * and loads its first page. The tab row, the overlay grid, refresh and load-more all go through
 * loadTemplateDataWithCategory. That method shares page, hasMoreData and isLoading with the
 * listeners, and uses a generation counter so that only the newest request's reply changes the
 * list. A tapped template opens either a banner collection screen or a template detail screen,
 * depending on its makeType and moduleType.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityMoreTemplateBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.material.tabs.TabLayout

class MFCMoreTemplateActivity : BaseActivity<ActivityMoreTemplateBinding>(){
    override fun getViewBinding(inflater: LayoutInflater): ActivityMoreTemplateBinding {
        return ActivityMoreTemplateBinding.inflate(inflater)
    }
    /**
     * Supplies both the category list and the paged module lists. categoryList and the adapter's
     * data change only inside its success callbacks.
     */
    private val publicRepository = PublicRepository()
    /**
     * Tab id from the intent. When it is 0, loadCategoryData and loadTemplateData return before
     * sending any request.
     */
    private var currentTabId: Long = 0
    /**
     * Index into categoryList for the chosen category. The value from the intent can be out of
     * range, so readers compare it with categoryList.size before indexing. setupTabLayout and
     * loadCategoryData reset an out-of-range value to 0.
     */
    var selectedCategoryPosition: Int = 0
    /**
     * Chosen category id. A value above 0 takes precedence over the position when categories are
     * matched; 0 means only the position is used.
     */
    private var selectedCategoryId: Long = 0
    var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    private lateinit var adapter:TemplateAdapter
    /**
     * Null until the categories have loaded. The tab listener calls it with ?., so a tab selection
     * before then skips the grid update.
     */
    private var allTabsAdapter: QZAllTabsAdapter? = null
    private var isAllTabsShown = false
    /**
     * True from the start of a template request until a reply of the current generation arrives.
     * The load-more listeners check it so that requests do not stack.
     */
    var isLoading = false
    /**
     * Raised once for each template request that is sent. A reply whose captured number differs
     * was superseded and is ignored completely, including its reset of isLoading.
     */
    private var loadGeneration = 0
    /**
     * Category and refresh flag of the request in flight. A new refresh compares against these to
     * decide whether it duplicates that request (same category, also a refresh) or replaces it.
     */
    private var loadingCategoryId = 0L
    private var loadingIsRefresh = false
    /**
     * Page number, starting at 1, sent with each request. Load-more raises it before the call, and
     * a failed load-more lowers it again.
     */
    var page = 1
    /**
     * Set to false when a page returns fewer than 20 items. Each refresh or category switch sets
     * it back to true.
     */
    private var hasMoreData = true
    /**
     * Caller label from the intent, used here only to pick the adapter's template type.
     */
    private var source = ""

    override fun initView() {
        super.initView()

        // 获取传递的参数
        currentTabId = intent.getLongExtra("tabId", 0L)
        source = intent.getStringExtra("source") ?: ""
        // Missing ids default to 0 and a missing position to 0, which lets setupTabLayout and
        // loadCategoryData fall back to the first category.
        selectedCategoryId = intent.getLongExtra("selectedCategoryId", 0L)
        selectedCategoryPosition = intent.getIntExtra("selectedCategoryPosition", 0)

        LogUtils.d("MoreTemplateActivity", "初始化数据: tabId=$currentTabId, source=$source")
        LogUtils.d("MoreTemplateActivity", "接收到的选中数据: selectedCategoryId=$selectedCategoryId, selectedCategoryPosition=$selectedCategoryPosition")
        LogUtils.d("MoreTemplateActivity", "初始化数据: tabId=${currentTabId}, source=$source")
        LogUtils.d("MoreTemplateActivity", "接收到的选中数据: selectedCategoryId=${selectedCategoryId}, selectedCategoryPosition=${selectedCategoryPosition}")
        // 根据source确定模板类型
        val templateType = when {
            // The checks run in order and ignore case. A source containing both words, such as
            // "PhotoVideo", is typed as video, and one containing neither, including the empty
            // default, is also video.
            source.contains("Video", ignoreCase = true) -> "video"
            source.contains("Photo", ignoreCase = true) -> "photo"
            else -> "video"
        }

        // 初始化适配器
        adapter = TemplateAdapter({ template: SzkjModuleRespAPPVO, position: Int ->
            handleTemplateClick(template, position)
        }, templateType)

        // 加载分类数据
        loadCategoryData()

        // 设置工具栏
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // 设置RecyclerView
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // 使用StaggeredGridLayoutManager实现瀑布流效果
        // 2列，垂直方向
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL).apply {
            // 启用item预取，不处理间隙
            isItemPrefetchEnabled = true
            // With GAP_HANDLING_NONE the layout manager does not rearrange items to close gaps
            // that form between the two columns, so items stay in the column they were laid out
            // in.
            gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        }

        binding.recyclerView.layoutManager = layoutManager
        // The grid stays empty until the first module reply calls setData on this adapter.
        binding.recyclerView.adapter = adapter

        LogUtils.d("MoreTemplateActivity", "已设置瀑布流布局管理器")

        // 设置加载监听器
        setupByRecyclerView()
    }

    /**
     * Routes a tapped template. Only makeType 0 together with moduleType 2 opens
     * BannerCollectionActivity with the module id and loadMode "moduleInfo". Every other
     * combination, including a null makeType or moduleType, records a click event and opens
     * TemplateDetailActivity; for example, makeType 0 with moduleType 1 goes to the detail screen.
     * The position is only logged.
     */
    private fun handleTemplateClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(
            "QZMoreTemplateActivity",
            "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}"
        )
        
        // 调试：检查模块信息
        val moduleId = module.id
        val moduleName = module.name
        val makeType = module.makeType
        LogUtils.d("QZMoreTemplateActivity",
            "模块详细信息 - id: $moduleId, name: $moduleName, makeType: $makeType")
        
        // 判断并跳转到不同页面
        // 只有当makeType=0且moduleType=2时才跳转到BannerCollectionActivity
        if (module.makeType != null && module.makeType == 0L && module.moduleType == 2L) {
            LogUtils.d("QZMoreTemplateActivity", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("QZMoreTemplateActivity", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d("QZMoreTemplateActivity", "将使用getModuleInfo接口获取模块详情")
            val intent = Intent(this, BannerCollectionActivity::class.java).apply {
                // A null id is sent as 0 and a null name as an empty string.
                putExtra("moduleId", module.id ?: 0L)
                putExtra("source", "QZMoreTemplateActivity")
                putExtra("loadMode", "moduleInfo")
                putExtra("moduleName", module.name ?: "")
            }
            LogUtils.d("QZMoreTemplateActivity", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("QZMoreTemplateActivity", "BannerCollectionActivity启动完成")
        } else {
            // 当makeType不为0或moduleType不为2时，都进入模板详情页
            LogUtils.d("QZMoreTemplateActivity", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
            UmengEventTracker.trackPhotoClick(
                this@MFCMoreTemplateActivity,
                "module",
                module.id?.toString()
            )
            val intent = Intent(this, TemplateDetailActivity::class.java).apply {
                // The detail screen receives the id as a string and under different keys from the
                // banner path; a null id becomes an empty string.
                putExtra("template_id", module.id?.toString() ?: "")
                putExtra("template_title", module.name ?: "")
                putExtra("source", "QZMoreTemplateActivity")
            }
            startActivity(intent)
        }
    }

    /**
     * Maps makeType 2 to TYPE_VIDEO. Every other value, null included, maps to TYPE_SINGLE_IMAGE.
     */
    private fun getTemplateType(makeType: Long?): Int {
        return when (makeType) {
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }

    /**
     * Wires up pull-to-refresh and load-more on the grid. Both resolve the category from
     * selectedCategoryPosition and fall back to the first category, or to id 0 when the list is
     * empty. For example, position 3 with two categories loads the first one.
     */
    private fun setupByRecyclerView() {

        // 启用加载更多功能
        binding.recyclerView.setLoadMoreEnabled(true)

        // 设置下拉刷新
        binding.recyclerView.setOnRefreshListener {
            LogUtils.d("MoreTemplateActivity", "触发下拉刷新")
            // Also reset inside loadTemplateDataWithCategory, because this call passes isRefresh
            // true.
            page = 1
            hasMoreData = true
            val currentCategoryId = if (selectedCategoryPosition < categoryList.size) {
                categoryList[selectedCategoryPosition].id ?: 0L
            } else {
                categoryList.firstOrNull()?.id ?: 0L
            }
            loadTemplateDataWithCategory(currentCategoryId, true)
        }

        // 设置上拉加载更多
        binding.recyclerView.setOnLoadMoreListener {
            LogUtils.d("MoreTemplateActivity", "触发上拉加载更多")
            // While a load is running, page is left unchanged and both indicators are closed at
            // once, so the spinner is not left open.
            if (!isLoading) {
                // Raised before the request. If the request fails, the error handler lowers it
                // again, so the next attempt asks for the same page.
                page++
                val currentCategoryId = if (selectedCategoryPosition < categoryList.size) {
                    categoryList[selectedCategoryPosition].id ?: 0L
                } else {
                    categoryList.firstOrNull()?.id ?: 0L
                }
                loadTemplateDataWithCategory(currentCategoryId, false)
            } else {
                // 防止重复请求，立即完成加载
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            }
        }
    }

    /**
     * Asks for the next page only while more data is expected and nothing is loading. Unlike the
     * load-more listener, it also checks hasMoreData.
     */
    private fun loadMoreData(categoryId: Long) {
        if (hasMoreData && !isLoading) {
            page++
            loadTemplateDataWithCategory(categoryId, false)
        }
    }

    /**
     * Rebuilds the tab row from categoryList, settles the selection, attaches the listener, swaps
     * in custom tab views and then selects the chosen tab in a post. TabLayout selects the first
     * tab as it is added, before this listener exists, so a later select of position 0 counts as a
     * reselect and does not load. Any other position fires onTabSelected.
     */
    private fun setupTabLayout() {
        binding.tabLayout.removeAllTabs()
        categoryList.forEach { category ->
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(category.name))
        }

        // 在设置适配器之前，先设置默认选中的Tab
        // 如果selectedCategoryId不为0，直接查找对应的position
        if (selectedCategoryId > 0) {
            // A passed id wins over the passed position when it matches a category. When it does
            // not match, an in-range position is kept and only an out-of-range one is reset to the
            // first category.
            val foundPosition = categoryList.indexOfFirst { it.id == selectedCategoryId }
            if (foundPosition >= 0) {
                selectedCategoryPosition = foundPosition
                LogUtils.d("MoreTemplateActivity", "根据selectedCategoryId设置position: position=$selectedCategoryPosition, categoryId=$selectedCategoryId")
            } else {
                // 如果找不到对应的分类，使用原始position
                if (selectedCategoryPosition < 0 || selectedCategoryPosition >= categoryList.size) {
                    selectedCategoryPosition = 0
                    selectedCategoryId = categoryList.firstOrNull()?.id ?: 0L
                    LogUtils.d("MoreTemplateActivity", "未找到selectedCategoryId对应的分类，使用第一个分类: position=$selectedCategoryPosition")
                }
            }
        } else {
            // 如果selectedCategoryId为0，使用原始position
            if (selectedCategoryPosition < 0 || selectedCategoryPosition >= categoryList.size) {
                selectedCategoryPosition = 0
                selectedCategoryId = categoryList.firstOrNull()?.id ?: 0L
                LogUtils.d("MoreTemplateActivity", "selectedCategoryId为0且position无效，使用第一个分类: position=$selectedCategoryPosition")
            }
        }

        // Selecting an in-range tab updates the shared selection, resets paging and refreshes that
        // category, then marks its custom view and the overlay grid. Reselecting does nothing, so
        // tapping the current tab does not reload it.
        val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                if (position < categoryList.size) {
                    val categoryId = categoryList[position].id ?: 0L
                    selectedCategoryId = categoryId
                    selectedCategoryPosition = position
                    page = 1
                    hasMoreData = true
                    loadTemplateDataWithCategory(categoryId, true)
                    LogUtils.d("MoreTemplateActivity", "选中Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position")
                }

                // 更新自定义Tab样式
                val customView = tab.customView
                // setupCustomTabs sets customView. Before that it is null, and the style update is
                // skipped.
                val tvTab = customView?.findViewById<TextView>(R.id.tv_tab)
                tvTab?.isSelected = true

                // 更新AllTabsAdapter的选中状态
                allTabsAdapter?.setSelectedIndex(position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 更新自定义Tab样式
                val customView = tab.customView
                val tvTab = customView?.findViewById<TextView>(R.id.tv_tab)
                tvTab?.isSelected = false
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Tab重新选中
            }
        }

        // 设置Tab点击事件
        binding.tabLayout.setTag(R.id.tab_selected_listener, onTabSelectedListener)
        // Added before the posted select below, so that select reaches this listener.
        binding.tabLayout.addOnTabSelectedListener(onTabSelectedListener)

        // Runs after the selection is settled, so the text of the first selected tab starts out
        // marked as selected.
        setupCustomTabs()

        // 设置Tab指示器为空
        binding.tabLayout.setSelectedTabIndicator(null)
        // With a null indicator drawable and color 0, the selected tab has no underline; selection
        // shows only through the selected state of the custom views.
        binding.tabLayout.setSelectedTabIndicatorColor(0)
        
        // 确保选中正确的Tab
        if (selectedCategoryPosition >= 0 && selectedCategoryPosition < binding.tabLayout.tabCount) {
            // 使用post确保UI更新完成后再选中Tab
            binding.tabLayout.post {
                // Runs after the current UI work has been handled. getTabAt gives null for a bad
                // index, and ?. then skips the select.
                binding.tabLayout.getTabAt(selectedCategoryPosition)?.select()
                LogUtils.d("MoreTemplateActivity", "选中Tab: position=$selectedCategoryPosition, categoryId=$selectedCategoryId")
            }
        }
    }

    /**
     * Builds the expanded grid of every category, shown as an overlay in place of the tab row. A
     * tap in the grid updates the selection, selects the matching tab, refreshes that category and
     * closes the overlay.
     */
    private fun setupAllTabsAdapter() {
        // 使用新的QZAllTabsAdapter设置第二行Tab
        val tabNames = categoryList.map { it.name ?: "未知分类" }
        allTabsAdapter = QZAllTabsAdapter(tabNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                val categoryId = categoryList[position].id ?: 0L
                selectedCategoryId = categoryId
                selectedCategoryPosition = position
                // 同步更新主TabLayout的选中状态
                binding.tabLayout.getTabAt(position)?.select()
                // 更新AllTabsAdapter的选中状态
                allTabsAdapter?.setSelectedIndex(position)
                page = 1
                hasMoreData = true
                // If the select above already started a refresh for this category, this call finds
                // that request in flight and is skipped. If the tab was already selected, the
                // select is a reselect, and this call is the one that loads.
                loadTemplateDataWithCategory(categoryId, true)
                // 点击Tab后隐藏全部Tab浮层
                toggleAllTabsOverlay(false)
                LogUtils.d("MoreTemplateActivity", "AllTabsAdapter点击Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position")
            }
        }

        val gvAllTabs = findViewById<GridView>(R.id.gvAllTabs)
        gvAllTabs.adapter = allTabsAdapter

        // The more-tabs icon opens the overlay and the collapse button closes it;
        // toggleAllTabsOverlay switches the views.
        ClickUtils.setOnClickListener(binding.ivMoreTab) {
            toggleAllTabsOverlay(true)
        }

        ClickUtils.setOnClickListener(findViewById<LinearLayout>(R.id.btnCollapse)) {
            toggleAllTabsOverlay(false)
        }
    }

    /**
     * Swaps the tab row for the overlay and back. The row and the icon become INVISIBLE rather
     * than GONE, so they keep their space, while the overlay becomes GONE when closed.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val layoutAllTabsOverlay = findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        val topContainer = binding.tabLayout.parent as View

        // 收起/展开逻辑：show=true为展开，show=false为收起
        // 展开时隐藏TabLayout，显示全部Tab浮层
        // 收起时显示TabLayout，隐藏全部Tab浮层
        binding.tabLayout.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.ivMoreTab.visibility = if (show) View.INVISIBLE else View.VISIBLE
        layoutAllTabsOverlay.visibility = if (show) View.VISIBLE else View.GONE

        LogUtils.d("MoreTemplateActivity", "切换AllTabsOverlay显示状态: $show")
    }

    /**
     * Gives each tab an inflated item_tab_custom view whose TextView shows the category name. Tab
     * and category share the index i, which lines up because setupTabLayout added one tab per
     * category in order.
     */
    private fun setupCustomTabs() {
        for (i in 0 until binding.tabLayout.tabCount) {
            val tab = binding.tabLayout.getTabAt(i)
            val customView = LayoutInflater.from(this).inflate(R.layout.item_tab_custom, null)
            val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
            tvTab.text = categoryList[i].name
            tvTab.isSelected = (i == selectedCategoryPosition) // 根据当前选中位置设置选中状态
            tab?.customView = customView
        }
    }

    /**
     * Fetches the tab's categories. On success it builds the tab row and the overlay, then chooses
     * and loads the first category to show. An empty or null reply leaves both empty and sends no
     * template request.
     */
    private fun loadCategoryData() {
        if (currentTabId == 0L) {
            LogUtils.w("MoreTemplateActivity", "currentTabId为0，无法加载分类数据")
            return
        }

        LogUtils.d("MoreTemplateActivity", "开始加载分类数据，tabId: $currentTabId")

        publicRepository.getCategoryList(currentTabId, object : BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
                // A null list counts as empty, so the tab builders below run with no entries.
                categoryList = data ?: emptyList()
                LogUtils.d("MoreTemplateActivity", "分类数据获取成功，数量: ${categoryList.size}")
                categoryList.forEachIndexed { index, category ->
                    LogUtils.d("MoreTemplateActivity", "分类[$index]: ${category.name}, ID: ${category.id}")
                }

                // 先设置分类数据
                setupTabLayout()
                // Must run after setupTabLayout has settled selectedCategoryPosition, because the
                // overlay adapter takes that position as its first selection.
                setupAllTabsAdapter()

                // 确定默认选中的分类并加载其模板数据
                if (categoryList.isNotEmpty()) {
                    // The selection is resolved again after setupTabLayout. Here, as there, an id that
                    // is not found keeps a position that is in range and otherwise falls back to the
                    // first category.
                    val categoryId: Long
                    val selectedIndex: Int
                    
                    // 如果有传递的selectedCategoryId，直接使用它
                    if (selectedCategoryId > 0) {
                        val foundIndex = categoryList.indexOfFirst { it.id == selectedCategoryId }
                        if (foundIndex >= 0) {
                            categoryId = selectedCategoryId
                            selectedIndex = foundIndex
                            selectedCategoryPosition = foundIndex
                            LogUtils.d("MoreTemplateActivity", "根据selectedCategoryId找到分类: categoryId=$categoryId, position=$selectedIndex")
                        } else {
                            val fallbackIndex = if (selectedCategoryPosition in categoryList.indices) selectedCategoryPosition else 0
                            categoryId = categoryList[fallbackIndex].id ?: 0L
                            selectedIndex = fallbackIndex
                            selectedCategoryPosition = fallbackIndex
                            selectedCategoryId = categoryId
                            LogUtils.d("MoreTemplateActivity", "未找到selectedCategoryId对应的分类，使用已选位置的分类: categoryId=$categoryId, position=$fallbackIndex")
                        }
                    } else if (selectedCategoryPosition >= 0 && selectedCategoryPosition < categoryList.size) {
                        categoryId = categoryList[selectedCategoryPosition].id ?: 0L
                        selectedIndex = selectedCategoryPosition
                        selectedCategoryId = categoryId
                        LogUtils.d("MoreTemplateActivity", "根据selectedCategoryPosition使用分类: categoryId=$categoryId, position=$selectedIndex")
                    } else {
                        categoryId = categoryList.first().id ?: 0L
                        selectedIndex = 0
                        selectedCategoryPosition = 0
                        selectedCategoryId = categoryId
                        LogUtils.d("MoreTemplateActivity", "使用第一个分类: categoryId=$categoryId")
                    }
                    
                    // 加载默认选中分类的模板数据
                    LogUtils.d("MoreTemplateActivity", "开始加载分类的模板数据，categoryId: $categoryId, position: $selectedIndex")
                    // If this request is still in flight when the posted tab select in
                    // setupTabLayout fires onTabSelected for the same category, that second
                    // refresh is skipped.
                    loadTemplateDataWithCategory(categoryId, true)
                }
            }

            // On failure categoryList stays empty, so later refreshes and load-mores use category
            // id 0.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MoreTemplateActivity", "分类数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * Loads the first category whatever the current selection is, or category 0 when no categories
     * are loaded.
     */
    private fun loadTemplateData(isRefresh: Boolean) {
        if (currentTabId == 0L) {
            LogUtils.w("MoreTemplateActivity", "currentTabId为0，无法加载模板数据")
            return
        }

        // 使用第一个分类的ID，没有分类时为0
        val currentCategoryId = if (categoryList.isNotEmpty()) {
            categoryList[0].id ?: 0L
        } else {
            0L
        }
        loadTemplateDataWithCategory(currentCategoryId, isRefresh)
    }

    /**
     * Sends one request for a page of 20 modules for this tab and category, then applies the
     * reply. On success the page replaces the list when refreshing or on page 1, and is appended
     * otherwise. A full page keeps load-more open; a shorter page shows an end footer.
     */
    fun loadTemplateDataWithCategory(categoryId: Long, isRefresh: Boolean) {
        LogUtils.d("MoreTemplateActivity", "loadTemplateDataWithCategory被调用，categoryId: $categoryId, isRefresh: $isRefresh")
        // Only one template request runs at a time. A refresh made during a load-more, or for
        // another category, replaces the request in flight, whose reply is then ignored. Any other
        // call made while one is in flight is dropped, not queued.
        if (isLoading && (!isRefresh || (loadingIsRefresh && loadingCategoryId == categoryId))) {
            LogUtils.d("MoreTemplateActivity", "正在加载中，跳过重复请求")
            return
        }

        // Set before page is read for the request below, so a refresh always asks for page 1 even
        // if a listener had raised page.
        if (isRefresh) {
            page = 1
            hasMoreData = true
        }

        isLoading = true
        loadingCategoryId = categoryId
        loadingIsRefresh = isRefresh
        // Both callbacks below capture this number. Any later call raises loadGeneration and makes
        // this request's reply do nothing.
        val generation = ++loadGeneration

        LogUtils.d("MoreTemplateActivity", "根据分类加载模板数据，categoryId: $categoryId, isRefresh: $isRefresh, page: $page")

        // The page size of 20 here matches the 20 used below to decide whether more pages exist.
        publicRepository.getModuleList(page, 20, currentTabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                // Checked before isLoading is cleared, so a superseded reply cannot end the
                // loading state of the newer request.
                if (generation != loadGeneration) return
                LogUtils.d("MoreTemplateActivity", "模板数据获取成功，数量: ${data?.size}")
                isLoading = false
                binding.recyclerView.setRefreshing(false)

                // A null reply counts as an empty page. On a refresh it clears the list, and it
                // always ends paging because 0 is below 20.
                val newData = data ?: emptyList()

                // 根据是否刷新来决定设置数据还是添加数据
                if (isRefresh || page == 1) {
                    // 刷新时设置数据
                    LogUtils.d("MoreTemplateActivity", "设置数据到适配器，数量: ${newData.size}")
                    // Page 1 also counts as a replace, so a first page loaded without isRefresh
                    // still clears the old items.
                    adapter.setData(newData)
                    LogUtils.d("MoreTemplateActivity", "适配器数据设置完成")
                } else {
                    // 加载更多时添加数据
                    LogUtils.d("MoreTemplateActivity", "添加数据到适配器，数量: ${newData.size}")
                    adapter.addData(newData)
                    LogUtils.d("MoreTemplateActivity", "适配器数据添加完成")
                }

                // 检查是否还有更多数据
                if (newData.isNotEmpty() && newData.size >= 20) {
                    // 可能还有更多数据，显示加载更多状态
                    hasMoreData = true
                    // For example, 20 items keep load-more open, while 19 items take the else
                    // branch, set hasMoreData to false and show the end footer.
                    LogUtils.d("MoreTemplateActivity", "还有更多数据，显示努力加载中...")
                    // Posted to the view's queue, so it runs after this callback returns.
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        // 显示努力加载中状态
                        binding.recyclerView.loadMoreComplete()
                    }
                } else {
                    // 没有更多数据了，显示所有数据加载完毕并自动消失
                    hasMoreData = false
                    LogUtils.d("MoreTemplateActivity", "没有更多数据了，停止请求")
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        // The end footer hides itself after 2000 ms. Its callback then installs a
                        // new load-more listener through LoadMoreEndHelper, which raises page and
                        // loads the selected category when nothing is loading, just as the
                        // listener set in setupByRecyclerView does.
                        LoadMoreEndHelper.showLoadMoreEndWithAutoHide(binding.recyclerView, 2000L) {
                            LoadMoreEndHelper.resetLoadMoreListener(binding.recyclerView) {
                                LogUtils.d("MoreTemplateActivity", "重新触发上拉加载更多")
                                if (!isLoading) {
                                    page++
                                    val currentCategoryId = if (selectedCategoryPosition < categoryList.size) {
                                        categoryList[selectedCategoryPosition].id ?: 0L
                                    } else {
                                        categoryList.firstOrNull()?.id ?: 0L
                                    }
                                    loadTemplateDataWithCategory(currentCategoryId, false)
                                }
                            }
                        }
                    }
                }
            }

            // The list and hasMoreData are left as they were. A failed load-more steps page back so
            // the same page is requested again. The refresh and load-more indicators are closed.
            override fun onError(code: Int, errorMsg: String) {
                if (generation != loadGeneration) return
                LogUtils.e("MoreTemplateActivity", "模板数据获取失败: $errorMsg")
                isLoading = false
                // For example, a failed request for page 3 steps back to 2, so the next load-more
                // asks for page 3 again. A failed refresh leaves page at 1.
                if (!isRefresh && page > 1) {
                    page--
                }
                binding.recyclerView.setRefreshing(false)
                // 加载错误时也结束刷新和加载更多状态
                binding.recyclerView.post {
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()
                }
            }
        })
    }
}
