/*
 * Shows the templates of one tab in a two-column staggered grid, filtered by a category that is
 * picked from a tab strip or from an overlay grid listing every category. Start-up reads the tab
 * and a preselected category from the Intent, builds the adapter and fetches the category list. It
 * then builds both pickers from that list and loads page one of the resolved category. Refresh,
 * load-more, tab selection and overlay clicks all go through loadTemplateDataWithCategory, which
 * owns page, hasMoreData, isLoading and a request counter so that only the latest response reaches
 * the adapter. selectedCategoryId and selectedCategoryPosition are shared by the pickers and the
 * refresh and load-more listeners, and must keep pointing at the same entry of categoryList.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityMoreTemplateWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadMoreEndHelper
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.google.android.material.tabs.TabLayout

/**
 * 更多模板页面
 * 显示模板列表，使用瀑布流+Tab展示模式
 */
class QZMoreTemplateActivity : BaseActivity<ActivityMoreTemplateWeibaoBinding>() {

    /**
     * Created in initView before the category request starts and before the RecyclerView is set
     * up, so the grid and every network callback can use it.
     */
    private lateinit var adapter: TemplateAdapter
    private val publicRepository = PublicRepository()

    // 当前加载状态标记
    private var isLoading = false

    // 当前请求序号、其分类及其是否为刷新请求
    private var loadRequestId = 0
    /**
     * Together with loadingIsRefresh, this describes the request in flight, so the guard in
     * loadTemplateDataWithCategory can tell a duplicate refresh apart from one that should replace
     * it.
     */
    private var loadingCategoryId = 0L
    private var loadingIsRefresh = false

    /**
     * Null until categories arrive, and callers use safe calls, so a tab selected before then does
     * not touch the overlay.
     */
    private var allTabsAdapter: QZAllTabsAdapter? = null

    private var isAllTabsShown = false

    /**
     * Index into categoryList. It can arrive out of range from the Intent and is corrected once
     * the categories load.
     */
    private var selectedCategoryPosition = 0

    // 分类列表
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()

    // 当前选中的分类ID
    private var selectedCategoryId: Long = 0L

    // 当前请求参数
    private var page = 1
    /**
     * Zero means no tab was passed, and then both the category load and loadTemplateData return
     * without a request.
     */
    private var currentTabId: Long = 0L // 从Intent获取的tabId

    /**
     * Cleared when a page returns fewer than 20 items, and set again by any refresh or category
     * switch.
     */
    private var hasMoreData = true // 是否还有更多数据的标志

    // 数据来源
    private var source = "" // 页面数据来源标识

    override fun getViewBinding(inflater: LayoutInflater): ActivityMoreTemplateWeibaoBinding {
        return ActivityMoreTemplateWeibaoBinding.inflate(inflater)
    }

    override fun initView() {
        super.initView()

        // 获取传入的数据
        currentTabId = intent.getLongExtra("tabId", 0L)
        // A missing extra becomes an empty string, which falls through to the video marker below.
        source = intent.getStringExtra("source") ?: ""

        // 获取选中的分类ID和位置参数
        selectedCategoryId = intent.getLongExtra("selectedCategoryId", 0L)
        // Both values are only hints: a positive id wins when it is found in the list; otherwise
        // the position is range-checked, as resolved in setupTabLayout and loadCategoryData.
        selectedCategoryPosition = intent.getIntExtra("selectedCategoryPosition", 0)

        LogUtils.d("MoreTemplateActivity", "初始化数据: tabId=$currentTabId, source=$source")
        LogUtils.d(
            "MoreTemplateActivity",
            "接收到的选中数据: selectedCategoryId=$selectedCategoryId, selectedCategoryPosition=$selectedCategoryPosition"
        )

        LogUtils.d("MoreTemplateActivity", "初始化数据: tabId=$currentTabId, source=$source")
        LogUtils.d(
            "MoreTemplateActivity",
            "接收到的选中数据: selectedCategoryId=$selectedCategoryId, selectedCategoryPosition=$selectedCategoryPosition"
        )

        // 根据 source 决定 typeMarker
        val typeMarker = when {
            // Video is checked first and the match ignores case, so "homePhoto" gives photo, a
            // source holding both words gives video, and an empty source gives video.
            source.contains("Video", ignoreCase = true) -> "video"
            source.contains("Photo", ignoreCase = true) -> "photo"
            else -> "video" // 默认或其他情况
        }

        // 初始化适配器，传入类型标记
        adapter = TemplateAdapter(onTemplateClick = { template, position ->
            handleTemplateClick(template, position)
        }, sourceType = typeMarker)

        // 加载分类数据
        loadCategoryData()

        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // 初始化瀑布流RecyclerView
        initRecyclerView()
    }

    /**
     * 初始化瀑布流RecyclerView - 使用StaggeredGridLayoutManager
     */
    private fun initRecyclerView() {
        // 使用StaggeredGridLayoutManager实现瀑布流
        val layoutManager = androidx.recyclerview.widget.StaggeredGridLayoutManager(
            2, // 2列
            androidx.recyclerview.widget.StaggeredGridLayoutManager.VERTICAL
        ).apply {
            // 设置间隙处理策略
            gapStrategy = androidx.recyclerview.widget.StaggeredGridLayoutManager.GAP_HANDLING_NONE
            // 设置item预取，提升性能
            isItemPrefetchEnabled = true
        }

        // 设置RecyclerView
        binding.recyclerView.apply {
            // The explicit this selects the RecyclerView property; the right-hand side is the
            // local two-span vertical manager built above.
            this.layoutManager = layoutManager
            // Inside apply, a bare adapter refers to the RecyclerView's own property, so the
            // activity field has to be qualified.
            adapter = this@QZMoreTemplateActivity.adapter
        }

        LogUtils.d("MoreTemplateActivity", "已设置瀑布流布局管理器")

        // 设置下拉刷新和上拉加载监听
        setupByRecyclerView()
    }

    /**
     * 处理模板点击事件
     */
    private fun handleTemplateClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(
            "QZMoreTemplateActivity",
            "点击模板: ${module.name}, position: $position, makeType: ${module.makeType}"
        )
        LogUtils.d(
            "QZMoreTemplateActivity",
            "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}"
        )

        // 检查是否有BannerCollection (makeType == 0 && moduleType == 2)
        if (module.makeType == 0L && module.moduleType == 2L) {
            LogUtils.d("QZMoreTemplateActivity", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("QZMoreTemplateActivity", "module.id: ${module.id}, moduleType: ${module.moduleType}")

            // 直接跳转到BannerCollectionActivity，使用loadMode="moduleInfo"参数
            // 让BannerCollectionActivity使用getModuleInfo接口获取模块详情
            LogUtils.d("QZMoreTemplateActivity", "将使用getModuleInfo接口获取模块详情")

            // Taken only when makeType is 0 and moduleType is 2. moduleId is sent as a Long, with
            // 0 for a null id, so the receiver must read it with a Long getter.
            val intent = Intent(this, BannerCollectionActivity::class.java).apply {
                putExtra("moduleId", module.id ?: 0L)
                putExtra("source", "QZMoreTemplateActivity")
                putExtra("loadMode", "moduleInfo") // 关键点：loadMode=moduleInfo
                putExtra("moduleName", module.name ?: "") // 传递模块名称
            }
            LogUtils.d("QZMoreTemplateActivity", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("QZMoreTemplateActivity", "BannerCollectionActivity启动完成")
        } else {
            // Every other combination ends up here, including a null makeType or moduleType,
            // because comparing null with 0L is false.
            LogUtils.d(
                "QZMoreTemplateActivity",
                "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity"
            )

            // 埋点：点击photo/module
            UmengEventTracker.trackPhotoClick(
                context = this,
                clickType = "module",
                moduleId = module.id?.toString()
            )

            // 跳转到普通模板详情页
            val intent = Intent(this, TemplateDetailActivity::class.java).apply {
                // Here the id is sent as a String, empty for a null id, unlike the Long moduleId
                // of the banner branch.
                putExtra("template_id", module.id?.toString() ?: "")
                putExtra("template_title", module.name ?: "")
                putExtra("source", "QZMoreTemplateActivity") // source参数
            }
            startActivity(intent)
        }
    }

    /**
     * 根据makeType获取模板类型
     */
    private fun getTemplateType(makeType: Long?): Int {
        // A null makeType, or any value other than 1 and 2, falls back to the single-image type,
        // the same as 1.
        return when (makeType) {
            1L -> TYPE_SINGLE_IMAGE
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }

    /**
     * 初始化 ByRecyclerView 的刷新与加载更多
     */
    private fun setupByRecyclerView() {
        // 配置 RecyclerView 的加载更多功能
        binding.recyclerView.setLoadMoreEnabled(true)

        // 设置下拉刷新监听器
        binding.recyclerView.setOnRefreshListener {
            LogUtils.d("MoreTemplateActivity", "触发下拉刷新")

            // 重置状态
            page = 1
            hasMoreData = true // 恢复加载更多功能

            // 加载对应分类的数据
            val currentCategoryId = if (selectedCategoryPosition < categoryList.size) {
                // The category comes from the stored position, falls back to the first category,
                // or to 0 when the list is empty; for example, position 5 with three categories
                // uses categoryList[0].
                categoryList[selectedCategoryPosition].id ?: 0L
            } else {
                categoryList.firstOrNull()?.id ?: 0L
            }

            // This call goes through the guard, so a pull while the same category is already
            // refreshing is dropped, while a pull during a load-more replaces that load-more.
            loadTemplateDataWithCategory(currentCategoryId, true)
        }

        // 设置上拉加载更多监听器
        binding.recyclerView.setOnLoadMoreListener {
            LogUtils.d("MoreTemplateActivity", "触发上拉加载更多")
            // page is advanced only when nothing is in flight, so a blocked pull leaves it
            // unchanged; onError undoes the increment if the request fails.
            if (!isLoading) {
                page++
                val currentCategoryId = if (selectedCategoryPosition < categoryList.size) {
                    categoryList[selectedCategoryPosition].id ?: 0L
                } else {
                    categoryList.firstOrNull()?.id ?: 0L
                }
                loadTemplateDataWithCategory(currentCategoryId, false)
            } else {
                // 如果正在加载，关闭加载状态
                binding.recyclerView.setRefreshing(false)
                // When a pull is blocked, both indicators are closed so the list does not stay
                // stuck showing its loading footer.
                binding.recyclerView.loadMoreComplete()
            }
        }
    }

    /**
     * 加载更多数据
     */
    private fun loadMoreData(currentCategoryId: Long) {
        // The same advance-then-load step as the load-more listener, but it also requires
        // hasMoreData.
        if (hasMoreData && !isLoading) {
            page++
            loadTemplateDataWithCategory(currentCategoryId, false)
        }
    }

    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        // 清空现有的tabs
        binding.tabLayout.removeAllTabs()

        // 添加分类tabs
        categoryList.forEach { category ->
            binding.tabLayout.addTab(
                binding.tabLayout.newTab().setText(category.name)
            )
        }

        // 根据selectedCategoryId校正选中位置
        if (selectedCategoryId > 0L) {
            // A positive id takes priority over the passed position: with category ids 11, 12 and
            // 13 and selectedCategoryId 13, the position becomes 2 whatever was passed.
            val foundPosition = categoryList.indexOfFirst { it.id == selectedCategoryId }
            if (foundPosition >= 0) {
                selectedCategoryPosition = foundPosition
                LogUtils.d(
                    "MoreTemplateActivity",
                    "根据selectedCategoryId设置position: position=$foundPosition, categoryId=$selectedCategoryId"
                )
            } else {
                // When the id is not found, the first category is used, or id 0 when the list is
                // empty or the first id is null.
                selectedCategoryPosition = 0
                selectedCategoryId = categoryList.firstOrNull()?.id ?: 0L
                LogUtils.d("MoreTemplateActivity", "未找到selectedCategoryId对应的分类，使用第一个分类: position=0")
            }
        } else if (selectedCategoryPosition < 0 || selectedCategoryPosition >= categoryList.size) {
            // With no id, an out-of-range position (negative, or at least the list size) is reset
            // to 0. An in-range position is kept, and loadCategoryData fills in its id afterwards.
            selectedCategoryPosition = 0
            selectedCategoryId = categoryList.firstOrNull()?.id ?: 0L
            LogUtils.d("MoreTemplateActivity", "selectedCategoryId为0且position无效，使用第一个分类: position=0")
        }

        // 设置Tab选择监听器
        val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                if (position < categoryList.size) {
                    // Selecting a tab switches category: both selection fields are updated and a
                    // refresh is issued, which the guard drops if that category is already
                    // refreshing.
                    val categoryId = categoryList[position].id ?: 0L
                    selectedCategoryId = categoryId
                    selectedCategoryPosition = position

                    // 重置状态后加载分类数据
                    page = 1
                    hasMoreData = true

                    // 根据分类加载数据
                    loadTemplateDataWithCategory(categoryId, true)
                    LogUtils.d(
                        "MoreTemplateActivity",
                        "选中Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position"
                    )
                }

                // 更新Tab样式
                val tabView = tab.customView
                val tvTab = tabView?.findViewById<TextView>(R.id.tv_tab)
                // Selection is shown through the selected state of the custom view's text, because
                // the stock indicator is removed further down.
                tvTab?.isSelected = true

                // 同步更新全部Tab页面的选中状态
                allTabsAdapter?.setSelectedIndex(position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 更新未选中Tab样式
                val tabView = tab.customView
                val tvTab = tabView?.findViewById<TextView>(R.id.tv_tab)
                tvTab?.isSelected = false
            }

            // Reselecting does nothing, so calling select() on the tab that is already current
            // starts no load.
            override fun onTabReselected(tab: TabLayout.Tab) {
                // 重新选中Tab
            }
        }

        // 将监听器存储在Tab的标签中，以便后续移除
        binding.tabLayout.setTag(R.id.tab_selected_listener, tabSelectedListener)

        // 添加监听器
        binding.tabLayout.addOnTabSelectedListener(tabSelectedListener)

        // 设置自定义tab布局
        setupCustomTabs()

        // The stock indicator is hidden twice over, by dropping its drawable and by making its
        // colour transparent. The custom tab views carry the selected look instead.
        binding.tabLayout.setSelectedTabIndicator(null)
        binding.tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)

        // 根据传入的位置参数设置选中的Tab
        if (selectedCategoryPosition >= 0 && selectedCategoryPosition < binding.tabLayout.tabCount) {
            // 延迟选择tab，确保UI已完全初始化
            binding.tabLayout.post {
                // TabLayout already selects the first tab as it is added, so position 0 reaches
                // onTabReselected and loads nothing. Any other position fires onTabSelected, whose
                // refresh the guard drops while loadCategoryData's refresh of the same category is
                // still in flight.
                binding.tabLayout.getTabAt(selectedCategoryPosition)?.select()
                LogUtils.d(
                    "MoreTemplateActivity",
                    "选中Tab: position=$selectedCategoryPosition, categoryId=$selectedCategoryId"
                )
            }
        }
    }

    /**
     * 设置全部Tab页面的适配器
     */
    private fun setupAllTabsAdapter() {
        // Null names get a fixed placeholder, so the grid has one cell per category and cell
        // positions equal categoryList indices.
        val categoryNames = categoryList.map { it.name ?: "未知分类" }
        // Selecting the TabLayout tab from this handler issues a refresh through onTabSelected
        // when the tab changes, so the guard drops the explicit refresh below as a duplicate. When
        // the tab is already current, onTabReselected does nothing and the explicit call performs
        // the load.
        allTabsAdapter = QZAllTabsAdapter(categoryNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                val categoryId = categoryList[position].id ?: 0L
                selectedCategoryId = categoryId
                selectedCategoryPosition = position

                // 更新tablayout选中状态
                binding.tabLayout.getTabAt(position)?.select()

                // 更新QZAllTabsAdapter选中状态
                allTabsAdapter?.setSelectedIndex(position)

                // 重置状态并加载数据
                page = 1
                hasMoreData = true
                loadTemplateDataWithCategory(categoryId, true)
                // The overlay closes after every valid pick.
                toggleAllTabsOverlay(false)

                LogUtils.d(
                    "MoreTemplateActivity",
                    "AllTabsAdapter点击Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position"
                )
            }
        }

        // 使用QZAllTabsAdapter加载布局视图
        val gvAllTabs = findViewById<android.widget.GridView>(R.id.gvAllTabs)
        gvAllTabs.adapter = allTabsAdapter

        // 设置toggle按钮
        ClickUtils.setOnClickListener(binding.ivMoreTab) {
            // Opening the overlay hides the tab strip and the more button. The collapse button or
            // a cell click closes it again.
            toggleAllTabsOverlay(true)
        }

        // 设置收起按钮
        val btnCollapse = findViewById<android.widget.LinearLayout>(R.id.btnCollapse)
        ClickUtils.setOnClickListener(btnCollapse!!) {
            toggleAllTabsOverlay(false)
        }
    }

    /**
     * 切换全部Tab页面显示状态
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val overlay = findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        val topBarContainer = binding.tabLayout.parent as android.view.View

        // 切换显示状态
        binding.tabLayout.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.ivMoreTab.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
        // The strip and button become INVISIBLE rather than GONE, so they keep their space while
        // the overlay shows; the overlay itself is GONE when hidden.
        overlay.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE

        LogUtils.d("MoreTemplateActivity", "切换AllTabsOverlay显示状态: $show")
    }

    /**
     * 设置自定义tab样式
     */
    private fun setupCustomTabs() {
        // Must run after the tabs are added from categoryList, because tab i takes its text from
        // categoryList[i]. The first highlight comes from the already corrected
        // selectedCategoryPosition.
        for (i in 0 until binding.tabLayout.tabCount) {
            val tab = binding.tabLayout.getTabAt(i)
            val customView =
                LayoutInflater.from(this).inflate(R.layout.item_tab_custom, null)
            val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
            tvTab.text = categoryList[i].name
            tvTab.isSelected = i == selectedCategoryPosition
            tab?.customView = customView
        }
    }

    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        if (currentTabId == 0L) {
            LogUtils.w("MoreTemplateActivity", "currentTabId为0，无法加载分类数据")
            return
        }

        LogUtils.d("MoreTemplateActivity", "开始加载分类数据，tabId: $currentTabId")

        publicRepository.getCategoryList(
            currentTabId,
            object :
                BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
                    // A null body is treated as an empty list, which clears the tabs and skips the
                    // template load below.
                    categoryList = data ?: emptyList()
                    LogUtils.d("MoreTemplateActivity", "分类数据获取成功，数量: ${categoryList.size}")

                    // 逐一输出分类名称，便于调试全部分类是否完整
                    categoryList.forEachIndexed { index, category ->
                        LogUtils.d(
                            "MoreTemplateActivity",
                            "分类[${index}]: ${category.name}, ID: ${category.id}"
                        )
                    }

                    // Order matters here. setupTabLayout corrects the selection fields before the
                    // overlay adapter reads selectedCategoryPosition for its first highlight, and
                    // before the branch below picks the category to load.
                    setupTabLayout()

                    // 设置全部Tab页面的适配器
                    setupAllTabsAdapter()

                    // 根据传入的参数设置要显示的分类数据
                    if (categoryList.isNotEmpty()) {
                        // Repeats setupTabLayout's rules so both fields end up consistent; for
                        // example, id 0 with position 1 takes the second branch and fills
                        // selectedCategoryId from categoryList[1].
                        val (targetCategoryId, targetPosition) = when {
                            // 优先使用selectedCategoryId
                            selectedCategoryId > 0 -> {
                                val foundPosition = categoryList.indexOfFirst { it.id == selectedCategoryId }
                                if (foundPosition >= 0) {
                                    val foundCategoryId = selectedCategoryId
                                    selectedCategoryPosition = foundPosition // 确保position也被更新
                                    LogUtils.d("MoreTemplateActivity", "根据selectedCategoryId找到分类: categoryId=$foundCategoryId, position=$foundPosition")
                                    Pair(foundCategoryId, foundPosition)
                                } else {
                                    // 如果找不到指定的分类，使用第一个分类
                                    val firstCategoryId = categoryList.first().id ?: 0L
                                    selectedCategoryPosition = 0 // 更新position为第一个
                                    selectedCategoryId = firstCategoryId // 更新selectedCategoryId
                                    LogUtils.d("MoreTemplateActivity", "未找到selectedCategoryId对应的分类，使用第一个分类: categoryId=$firstCategoryId")
                                    Pair(firstCategoryId, 0)
                                }
                            }
                            // 其次使用selectedCategoryPosition
                            selectedCategoryPosition >= 0 && selectedCategoryPosition < categoryList.size -> {
                                val categoryId = categoryList[selectedCategoryPosition].id ?: 0L
                                selectedCategoryId = categoryId // 更新selectedCategoryId
                                LogUtils.d("MoreTemplateActivity", "根据selectedCategoryPosition使用分类: categoryId=$categoryId, position=$selectedCategoryPosition")
                                Pair(categoryId, selectedCategoryPosition)
                            }
                            // 最后使用第一个分类
                            else -> {
                                val firstCategoryId = categoryList.first().id ?: 0L
                                selectedCategoryPosition = 0 // 确保position也被更新
                                selectedCategoryId = firstCategoryId // 更新selectedCategoryId
                                LogUtils.d("MoreTemplateActivity", "使用第一个分类: categoryId=$firstCategoryId")
                                Pair(firstCategoryId, 0)
                            }
                        }
                        
                        LogUtils.d("MoreTemplateActivity", "开始加载分类的模板数据，categoryId: $targetCategoryId, position: $targetPosition")
                        // The screen's first template load runs as a refresh, so page starts at 1,
                        // and the tab selection posted earlier cannot start a second load of this
                        // category.
                        loadTemplateDataWithCategory(targetCategoryId, true)
                    }
                }

                // The failure is only logged, and no tabs are built and no template load is
                // started here.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("MoreTemplateActivity", "分类数据获取失败: $errorMsg")
                }
            }
        )
    }

    /**
     * 加载模板数据
     */
    private fun loadTemplateData(isRefresh: Boolean) {
        if (currentTabId == 0L) {
            LogUtils.w("MoreTemplateActivity", "currentTabId为0，无法加载模板数据")
            return
        }

        // 根据分类加载数据
        val categoryId = if (categoryList.isNotEmpty()) {
            // Always uses the first category regardless of the current selection, or 0 when no
            // categories are loaded.
            categoryList[0].id ?: 0L // 使用第一个分类的ID
        } else {
            0L // 没有分类数据时使用0
        }

        loadTemplateDataWithCategory(categoryId, isRefresh)
    }

    /**
     * 根据分类ID加载模板数据
     */
    private fun loadTemplateDataWithCategory(categoryId: Long, isRefresh: Boolean) {
        LogUtils.d(
            "MoreTemplateActivity",
            "loadTemplateDataWithCategory被调用，categoryId: $categoryId, isRefresh: $isRefresh"
        )

        // Every load path goes through this guard. A refresh or tab switch made while a refresh of
        // the same category is in flight is ignored rather than queued; one made during a
        // load-more, or for another category, supersedes the request in flight.
        if (isLoading && (!isRefresh || (loadingIsRefresh && loadingCategoryId == categoryId))) {
            LogUtils.d("MoreTemplateActivity", "正在加载中，跳过重复请求")
            return
        }

        // Reached when idle or when replacing a request. For example, if a load-more for page 3 is
        // in flight and the user switches tab, isRefresh is true and loadingIsRefresh is false, so
        // the switch proceeds and the page-3 response is later discarded by its id.
        if (isRefresh) {
            page = 1
            hasMoreData = true
        }

        // Set before the request starts and cleared in both onSuccess and onError, so every
        // finished current request releases the guard.
        isLoading = true // 设置加载状态为true
        loadingCategoryId = categoryId
        loadingIsRefresh = isRefresh
        // Each call takes a new id. Callbacks compare it with loadRequestId, so a replaced request
        // neither touches the adapter nor clears isLoading, which now belongs to the newer
        // request.
        val requestId = ++loadRequestId

        // 根据分类加载数据
        LogUtils.d(
            "MoreTemplateActivity",
            "根据分类加载模板数据，categoryId: $categoryId, isRefresh: $isRefresh, page: $page"
        )

        // Requests pages of 20 items; the same 20 decides below whether more pages exist.
        publicRepository.getModuleList(
            page,
            20,
            currentTabId,
            categoryId, // 使用传入的categoryId
            object :
                BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    if (requestId != loadRequestId) return
                    val templates = data ?: emptyList()
                    LogUtils.d("MoreTemplateActivity", "模板数据获取成功，数量: ${data?.size}")

                    isLoading = false // 设置加载状态为false
                    binding.recyclerView.setRefreshing(false) // 关闭下拉刷新

                    // A refresh or a first page replaces the list, and any later page is appended
                    // to it.
                    if (isRefresh || page == 1) {
                        // 刷新或第一页数据，设置数据
                        LogUtils.d("MoreTemplateActivity", "设置数据到适配器，数量: ${templates.size}")
                        adapter.setData(templates)
                        LogUtils.d("MoreTemplateActivity", "适配器数据设置完成")
                    } else {
                        // 加载更多数据
                        LogUtils.d("MoreTemplateActivity", "添加数据到适配器，数量: ${templates.size}")
                        adapter.addData(templates)
                        LogUtils.d("MoreTemplateActivity", "适配器数据添加完成")
                    }

                    // 检查是否还有更多数据
                    if (templates.isEmpty() || templates.size < 20) {
                        // 没有更多数据了
                        hasMoreData = false
                        // A page shorter than 20 ends paging: 20 items keep hasMoreData true,
                        // while 7 or 0 items clear it.
                        LogUtils.d("MoreTemplateActivity", "没有更多数据了，停止请求")

                        // 关闭当前的加载状态
                        binding.recyclerView.post {
                            // Posted to the view's queue. The end footer shows for 2000 ms, then a
                            // new load-more listener is installed that repeats the
                            // advance-then-load step of setupByRecyclerView.
                            binding.recyclerView.setRefreshing(false)
                            // 使用公共工具类显示加载结束并自动隐藏
                            LoadMoreEndHelper.showLoadMoreEndWithAutoHide(binding.recyclerView, 2000L) {
                                // 延迟后的操作：重新设置上拉加载更多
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
                    } else {
                        // 还有更多数据，显示正常的加载更多
                        hasMoreData = true
                        // A full page of 20 re-enables load-more, and loadMoreComplete clears the
                        // footer so the next pull can fire.
                        LogUtils.d("MoreTemplateActivity", "还有更多数据，显示努力加载中...")
                        
                        // 确保正常的加载更多状态显示
                        binding.recyclerView.post {
                            binding.recyclerView.setRefreshing(false)
                            binding.recyclerView.loadMoreComplete()
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("MoreTemplateActivity", "模板数据获取失败: $errorMsg")
                    // The failure is logged even for a replaced request, but only the current
                    // request changes any state.
                    if (requestId != loadRequestId) return
                    if (!isRefresh && page > 1) {
                        // Undoes the increment the caller made before a load-more, so a retry asks
                        // for the same page: if page 3 fails, page goes back to 2 and the next
                        // pull requests 3 again.
                        page--
                    }
                    // Releases the guard so the next refresh or load-more can start.
                    isLoading = false // 错误时也要设置加载状态为false
                    binding.recyclerView.setRefreshing(false) // 关闭下拉刷新

                    // 错误时也要重置加载更多状态
                    binding.recyclerView.post {
                        binding.recyclerView.setRefreshing(false)
                        binding.recyclerView.loadMoreComplete()
                    }
                }
            })
    }
}
