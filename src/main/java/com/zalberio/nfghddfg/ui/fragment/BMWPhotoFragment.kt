/*
 * Builds a photo page with a header image carousel, a paged horizontal row of shortcut icons with
 * a page indicator, and a category area made of a tab strip, a ViewPager2 and a grid overlay
 * listing every category. initView first shows local placeholder content, then fetches the
 * category tree. When that succeeds it stores categoryList, takes tabId from the second tab, loads
 * banners for that tab and requests templates for every category at once. Each template reply,
 * whether success or failure, writes an entry into categoryModuleMap, and once every category id
 * has an entry the tabs, pager and grid are built. The three category views stay in step through
 * selectedCategoryPosition and by calling into each other's selection callbacks.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentPhotoBinding
import com.zalberio.nfghddfg.model.KvItem
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.ui.adapter.PhotoCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.material.tabs.TabLayout
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/**
 * State here is written from network callbacks and read by the view setup code, so categoryList
 * and categoryModuleMap must be filled before checkAndUpdateList builds the tabs, pager and grid.
 */
class BMWPhotoFragment : BaseFragment<FragmentPhotoBinding>() {
    
    /**
     * One manager instance serves the category, banner and template requests. The callbacks reach
     * views only through binding?., so when binding is null those view updates are skipped.
     */
    private val categoryDataManager = CategoryDataManager()

    /**
     * Holds the category index that the tab strip, pager and grid agree on. It starts at 0, every
     * selection path writes it, and setupAllTabsAdapter reads it for the grid's first highlight.
     */
    private var selectedCategoryPosition = 0
    /**
     * Stays 0 until the category reply sets it. It is then used for the banner request, every
     * template request and the intents opened from banner clicks.
     */
    private var tabId: Long = 0L
    
    /**
     * Assigned only in setupViewPager or updateViewPagerData, which is why updateViewPagerData
     * checks isInitialized first.
     */
    private lateinit var viewPagerAdapter: PhotoCategoryPagerAdapter
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoBinding {
        return FragmentPhotoBinding.inflate(inflater, container, false)
    }
    
    /**
     * The order is needed: the carousel and shortcut row get local content first so they show
     * something while loadModuleData waits on the network, and later replies replace that content.
     */
    override fun initView() {
        setupBanner()
        setupKvList()
        loadModuleData()
    }
    
    /**
     * Installs a three-item carousel whose images are loaded through GlideUtil. loadBannerData
     * swaps in the server adapter later, and this round-corner and gallery styling is kept on the
     * same banner view.
     */
    private fun setupBanner() {
        val list = listOf("", "", "")
        binding?.banner?.setAdapter(object : BannerImageAdapter<String>(list) {
            override fun onBindView(
                holder: BannerImageHolder,
                data: String,
                position: Int,
                size: Int
            ) {
                GlideUtil.load(holder.imageView.context, data, holder.imageView)
            }
        })
        
        // 设置自动轮播
        binding?.banner?.isAutoLoop(true)
        binding?.banner?.start()
        
        // 设置Banner圆角
        binding?.banner?.setBannerRound(10f)
        
        // 设置中间高亮，两边远小逐级缩放效果
        binding?.banner?.setBannerGalleryEffect(12, 12, 1.0f)
    }
    
    /**
     * Requests banners for the given tab and splits them by place: 1 fills the carousel and 2
     * fills the shortcut row, while any other place value is dropped. For example, places [1, 2,
     * 1, 3] give two carousel items and one shortcut.
     */
    private fun loadBannerData(tabId: Long) {
        LogUtils.d("PhotoFragment", "开始加载Banner数据")
        
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("PhotoFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 根据place字段分组处理Banner数据
                val headerBanners = bannerList.filter { it.place == 1 } // place=1为头部Banner
                val goldBanners = bannerList.filter { it.place == 2 }   // place=2为金刚位
                
                LogUtils.d("PhotoFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${goldBanners.size}")
                
                // Visibility is set again on every reply because an earlier error may have hidden
                // the carousel.
                if (headerBanners.isNotEmpty()) {
                    // 显示Banner
                    binding?.banner?.visibility = View.VISIBLE
                    
                    // 创建头部Banner适配器及点击处理
                    val headerAdapter = QZBannerSimpleAdapter(headerBanners) { banner, position ->
                        val name = banner.name
                        // This click lambda runs only when a carousel item is tapped, so it reads
                        // categoryList as it stands at that moment and not as it was when the
                        // adapter was built.
                        val type = banner.type
                        val relationParam = banner.relationParam
                        
                        LogUtils.d("PhotoFragment", "点击Banner: $name, position: $position, type: $type, relationParam: $relationParam")
                        
                        // 添加友盟事件统计 - 点击头部Banner
                        UmengEventTracker.trackPhotoClick(requireContext(), "banner", bannerId = banner.id?.toString())
                        
                        // A null type becomes 0 and falls into the else branch. A missing
                        // relationParam is turned into a string whose toLongOrNull() gives null,
                        // so the ids derived from it fall back to 0L.
                        val publishType = banner.type ?: 0
                        val relationParamValue = banner.relationParam ?: ""
                        
                        // 根据publishType处理头部Banner点击
                        when (publishType) {
                            // Type 1 opens the collection screen with all carousel banners, copied
                            // into an ArrayList for the extra. The same parsed relationParam is
                            // sent as both categoryId and moduleId: "42" gives 42L for both, and
                            // "abc" gives 0L for both.
                            1 -> {
                                // type=1跳转到Banner合集页面
                                val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
                                
                                // 传递头部Banner数据
                                val bannerFromServer = headerBanners
                                
                                // 添加必要的参数
                                intent.putExtra("bannerList", ArrayList(bannerFromServer))
                                intent.putExtra("source", "PhotoFragment")
                                // This tabId is the function parameter, which shadows the field;
                                // it holds the value that loadModuleData passed in.
                                intent.putExtra("parentId", tabId)
                                intent.putExtra("categoryId", relationParamValue.toLongOrNull() ?: 0L)
                                intent.putExtra("moduleId", relationParamValue.toLongOrNull() ?: 0L)
                                
                                startActivity(intent)
                            }
                            // Types 2 and 3 look up the category by id and send both the id and
                            // its index. For example, with category ids [7, 9, 12] and
                            // relationParam "9", the target index is 1.
                            2, 3 -> {
                                // type=2/3为模版分类，使用relationParam作为分类ID
                                LogUtils.d("PhotoFragment", "跳转到更多模板页面，relationParam: $relationParamValue")
                                val categoryId = relationParamValue.toLongOrNull() ?: 0L
                                
                                // 查找对应的分类索引
                                val targetCategoryIndex = categoryList.indexOfFirst { it.id == categoryId }
                                // When no category matches, for example relationParam "5" against
                                // [7, 9, 12], the first category (id 7) is sent with position 0.
                                // If categoryList is empty, the id sent is 0L.
                                if (targetCategoryIndex >= 0) {
                                    // 跳转到更多模板页面
                                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", categoryId)
                                    intent.putExtra("selectedCategoryPosition", targetCategoryIndex)
                                    startActivity(intent)
                                    
                                    LogUtils.d("PhotoFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $targetCategoryIndex")
                                } else {
                                    // 如果没找到对应的分类，使用第一个分类
                                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", firstCategoryId)
                                    intent.putExtra("selectedCategoryPosition", 0)
                                    startActivity(intent)
                                    
                                    LogUtils.d("PhotoFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                }
                            }
                            4 -> {
                                // type=4为Web页面，仅输出日志
                                LogUtils.d("PhotoFragment", "跳转到Web页面")
                            }
                            else -> {
                                LogUtils.w("PhotoFragment", "未知的Banner类型: $publishType")
                            }
                        }
                    }
                    
                    // 设置适配器并输出确认信息
                    binding?.banner?.setAdapter(headerAdapter)
                    
                    // 开始轮播
                    binding?.banner?.start()
                    
                    LogUtils.d("PhotoFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    // 隐藏Banner
                    binding?.banner?.visibility = View.GONE
                    LogUtils.w("PhotoFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 处理金刚位数据
                if (goldBanners.isNotEmpty()) {
                    // 显示金刚位
                    binding?.rvKv?.visibility = View.VISIBLE
                    // The row and its indicator are always shown or hidden together, in this reply
                    // and in the error path.
                    binding?.kvIndicator?.visibility = View.VISIBLE
                    
                    // 转换金刚位数据为KvItem
                    val kvItems = goldBanners.map { 
                        // Each place=2 banner becomes a KvItem that uses url as the icon image and
                        // name as the title, with nulls replaced. The banner's icon field is only
                        // logged.
                        KvItem(
                            iconUrl = it.url ?: "", 
                            title = it.name ?: ""
                        )
                    }
                    
                    // 输出每个金刚位的详细信息
                    goldBanners.forEach { banner ->
                        LogUtils.d("PhotoFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}")
                    }
                    
                    // 更新金刚位列表
                    updateKvList(kvItems)
                    
                    LogUtils.d("PhotoFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    // 隐藏金刚位
                    binding?.rvKv?.visibility = View.GONE
                    binding?.kvIndicator?.visibility = View.GONE
                    LogUtils.w("PhotoFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }
            
            // On failure all three banner views are hidden. The placeholder adapters from
            // setupBanner and setupKvList stay attached but cannot be seen.
            override fun onError(errorMsg: String) {
                // 隐藏Banner和金刚位
                binding?.banner?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                binding?.kvIndicator?.visibility = View.GONE
                LogUtils.e("PhotoFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * Replaces the row's layout manager and adapter and resizes the indicator at five items per
     * page. For example, 12 items give (12 + 4) / 5 = 3 pages. An empty list returns early and
     * leaves the previous content in place.
     */
    private fun updateKvList(kvItems: List<KvItem>) {
        LogUtils.d("PhotoFragment", "更新金刚位列表，数据数量: ${kvItems.size}")
        
        if (kvItems.isEmpty()) {
            LogUtils.w("PhotoFragment", "金刚位数据为空，不更新")
            return
        }
        
        val kvAdapter = KvAdapter(kvItems)
        
        // 设置LayoutManager
        val layoutManager = LinearLayoutManager(context ?: return, LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        
        // 设置适配器
        binding?.rvKv?.adapter = kvAdapter
        
        // 计算总页数（每页5个item）
        val totalPages = (kvItems.size + 4) / 5 // 向上取整
        
        // 设置指示器
        binding?.kvIndicator?.setCount(totalPages)
        
        // 监听RecyclerView滚动变化，直接计算当前页面位置
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The page is the first visible item divided by five, so first visible item 7 gives
            // page 1. An empty row reports -1, and -1 / 5 is 0 in Kotlin integer division, so page
            // 0 is selected.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The cast relies on a LinearLayoutManager having been set on this row, which both
                // this method and setupKvList do.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val currentPage = firstVisibleItem / 5 // 每页5个item
                binding?.kvIndicator?.setSelected(currentPage)
            }
        })
        
        // 按页吸附滚动；先移除之前已绑定的吸附监听，避免重复绑定时报错
        binding?.rvKv?.onFlingListener = null
        // setupKvList has already attached a snap helper, so every call to this method finds an
        // existing fling listener that must be cleared first.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding?.rvKv)
        
        LogUtils.d("PhotoFragment", "金刚位列表更新完成，adapter数量: ${kvAdapter.itemCount}, 页数: $totalPages")
    }
    
    /**
     * Fills the row with five fixed items, which makes exactly one indicator page. It also
     * installs the fling detector and touch listener; updateKvList leaves these in place, so they
     * keep working after the server items replace the fixed ones.
     */
    private fun setupKvList() {
        // 准备金刚位数据（固定定义）
        val kvItems = listOf(
            KvItem(R.drawable.placeholder_vest_mxj, title = "证件照"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "写真模板"),
            KvItem(R.mipmap.home_item_23x, title = "风格滤镜"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "拼图"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "美白磨皮")
        )
        
        // 创建适配器
        val kvAdapter = KvAdapter(kvItems)
        
        // 设置LayoutManager
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        
        // 设置适配器
        binding?.rvKv?.adapter = kvAdapter
        
        // 计算总页数（每页5个item）
        val totalPages = (kvItems.size + 4) / 5 // 向上取整
        
        // 设置指示器
        binding?.kvIndicator?.setCount(totalPages)
        
        // 监听RecyclerView滚动变化，直接计算当前页面位置
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val currentPage = firstVisibleItem / 5 // 每页5个item
                binding?.kvIndicator?.setSelected(currentPage)
            }
        })
        
        // 按页吸附滚动
        val snapHelper = PagerSnapHelper()
        // This is the first snap helper attached to the row, so no fling listener has to be
        // cleared here.
        snapHelper.attachToRecyclerView(binding?.rvKv)
        
        // 添加左右滑动切换页面的功能
        val itemsPerPage = 5 // 每页显示5个item
        // The detector reads the layout manager and item count that the row holds when the
        // fling happens, so it follows whatever updateKvList installs later.
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // Moves one page per fling, limited to the range from the first page to the last. With
            // 12 items, lastPage is (12 - 1) / 5 = 2. If the first visible item is 6 (page 1), a
            // fling with velocityX -800 goes to page 2 and scrolls to item 10. A fling with
            // velocityX 0 keeps page 1 and scrolls back to item 5.
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Returning false when the layout manager is not linear leaves the fling unhandled
                // by this detector.
                val currentLayoutManager = binding?.rvKv?.layoutManager as? LinearLayoutManager ?: return false
                val currentPosition = currentLayoutManager.findFirstVisibleItemPosition()
                // The adapter's current count is preferred, and the fixed list size is used only
                // when no adapter is set. A count of 0 gives (0 - 1) / 5 = 0, so lastPage is 0.
                val lastPage = ((binding?.rvKv?.adapter?.itemCount ?: kvItems.size) - 1) / itemsPerPage
                var currentPage = currentPosition / itemsPerPage
                
                // 向左滑动（velocityX为负数），切换到下一页
                if (velocityX < 0 && currentPage < lastPage) {
                    currentPage++
                }
                // 向右滑动（velocityX为正数），切换到上一页
                else if (velocityX > 0 && currentPage > 0) {
                    currentPage--
                }
                // The target is the first item of the chosen page, so smooth scrolling lines the
                // page's first item up with the start of the row.
                val targetPosition = currentPage * itemsPerPage
                binding?.rvKv?.smoothScrollToPosition(targetPosition)
                return true
            }
        })
        
        // 将触摸事件交给手势检测器
        binding?.rvKv?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false // 不消费事件，让RecyclerView正常处理滑动
        }
        
        // 设置刷新和加载更多监听
        binding?.recyclerView?.setOnRefreshListener {
        }
        
        binding?.recyclerView?.setOnLoadMoreListener {
        }
    }
    
    private fun setupPhotoList() {
        // 现在由ViewPager2处理
        LogUtils.d("PhotoFragment", "setupPhotoList: 现在由ViewPager2处理")
    }
    
    private fun updatePhotoListWithRealData() {
        // 现在由ViewPager2处理
        LogUtils.d("PhotoFragment", "updatePhotoListWithRealData: 现在由ViewPager2处理")
    }
    
    // 为每个二级分类加载模板列表数据
    private fun loadModuleListForCategories() {
        // Sends one template request per category at the same time, and the replies can arrive in
        // any order. Categories with a null id share key 0L, so the first reply for a shared key
        // marks all of those categories as finished. An empty categoryList sends nothing, so
        // checkAndUpdateList is never reached from here.
        LogUtils.d("PhotoFragment", "开始为每个二级分类加载模板列表数据")
        
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            val categoryName = category.name ?: "未知分类"
            
            LogUtils.d("PhotoFragment", "正在加载分类[$categoryName]的模板列表，categoryId: $categoryId, tabId: $tabId")
            
            categoryDataManager.getModuleList(tabId, categoryId, 1, 20, object : CategoryDataManager.ModuleListCallback {
                // Storing the list before calling checkAndUpdateList matters, because the
                // completion test looks only at which keys are present in categoryModuleMap.
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("PhotoFragment", "分类[$categoryName]模板列表获取成功，数量: ${moduleList.size}")
                    
                    // 保存到Map中
                    categoryModuleMap[categoryId] = moduleList
                    
                    // 测试数据获取：输出模板关键信息
                    moduleList.forEach { module ->
                        LogUtils.d("PhotoFragment", "模板: ${module.name}, 描述: ${module.describe}, 封面: ${module.cover}")
                    }
                    
                    // 如果所有分类数据都获取完成，更新界面
                    checkAndUpdateList()
                }
                
                // Storing an empty list on failure still marks the category as finished, so one
                // failed request does not block the build; that category's page shows no
                // templates.
                override fun onError(errorMsg: String) {
                    LogUtils.e("PhotoFragment", "分类[$categoryName]模板列表获取失败: $errorMsg")
                    categoryModuleMap[categoryId] = emptyList()
                    checkAndUpdateList()
                }
            })
        }
    }
    
    // 获取模版数据
    private fun loadModuleData() {
        // Fetches the category tree, then starts the banner and template loads that depend on it.
        LogUtils.d("PhotoFragment", "开始加载模板数据")
        
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("PhotoFragment", "二级分类数据获取成功，数量: ${categoryList.size}")
                // The callback parameter shadows the field, hence this@. The list is stored before
                // the banner and template loads because the banner clicks and the completion check
                // read it. tabId comes from the second entry of tabList, with a null id giving 0L.
                this@BMWPhotoFragment.categoryList = categoryList
                
                // 获取tabId（使用第二个tab的id）
                tabId = tabList[1].id ?: 0L
                
                // 先加载Banner数据
                loadBannerData(tabId)
                LogUtils.d("PhotoFragment", "tabId: $tabId")
                
                // 测试数据获取：输出分类关键信息
                categoryList.forEach { category ->
                    LogUtils.d("PhotoFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 为每个二级分类加载模板列表数据
                loadModuleListForCategories()
            }
            
            // On failure only a log is written: no banner or template request is sent, and the
            // tabs, pager and grid are never built, so the placeholders stay.
            override fun onError(errorMsg: String) {
                LogUtils.e("PhotoFragment", "二级分类数据获取失败: $errorMsg")
            }
        })
    }
    
    // 设置TabLayout
    private fun setupTabLayout() {
        // Rebuilds the tabs from categoryList. The listener is added before the custom views, and
        // the custom views read the current selection to set their first highlighted state.
        LogUtils.d("PhotoFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        // 移除所有现有的tab
        binding?.tabLayout?.removeAllTabs()
        
        // 添加tab
        categoryList.forEach { category ->
            binding?.tabLayout?.let { tabLayout ->
                val tab = tabLayout.newTab().setText(category.name)
                // TabLayout selects the first tab added to an empty strip. That selection happens
                // before the listener is registered, so it fires no callback, and setupCustomTabs
                // reads selectedTabPosition 0 to highlight it.
                tabLayout.addTab(tab)
            }
        }
        
        // 设置tab选择监听器
        val newListener = object : TabLayout.OnTabSelectedListener {
            // The bounds check keeps positions outside categoryList from reaching the pager or the
            // grid. Moving the pager makes onPageSelected select this same tab again, which
            // TabLayout reports as a reselect, and onTabReselected does nothing, so the chain
            // stops there.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    // 同步ViewPager2
                    binding?.viewPager?.setCurrentItem(position, true)
                    // 更新AllTabsAdapter的选中状态
                    if (this@BMWPhotoFragment::allTabsAdapter.isInitialized) {
                        allTabsAdapter.setSelectedIndex(position)
                    }
                    LogUtils.d("PhotoFragment", "选中Tab: ${categoryList[position].name}, position: $position")
                }
                
                // 更新自定义tab的选中状态
                val customView = tab.customView
                // The custom view is null until setupCustomTabs runs, and the safe calls skip the
                // highlight in that case.
                val tabTextView = customView?.findViewById<TextView>(R.id.tv_tab)
                tabTextView?.isSelected = true
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 更新自定义tab的未选中状态
                val customView = tab.customView
                val tabTextView = customView?.findViewById<TextView>(R.id.tv_tab)
                tabTextView?.isSelected = false
            }
            
            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        }
        
        // 保存监听器引用到TabLayout的tag中
        binding?.tabLayout?.setTag(R.id.tab_selected_listener, newListener)
        binding?.tabLayout?.addOnTabSelectedListener(newListener)
        
        // 设置自定义tab视图
        setupCustomTabs()
        
        // 设置TabLayout样式
        binding?.tabLayout?.setSelectedTabIndicator(null) // 去掉底部指示器
        // Both the indicator drawable and its color are cleared, so the selection is shown only
        // through the custom text view's selected state.
        binding?.tabLayout?.setSelectedTabIndicatorColor(0) // 设置指示器颜色为透明
        
        LogUtils.d("PhotoFragment", "TabLayout设置完成")
    }
    
    // 设置自定义tab视图
    private fun setupCustomTabs() {
        // 为每个tab设置自定义视图
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            // Assumes the tab count equals categoryList.size, which holds because setupTabLayout
            // has just built one tab per category; a mismatch would index past the list.
            val tab = binding?.tabLayout?.getTabAt(i)
            // The layout is inflated without a parent and then handed to the tab as its custom
            // view.
            val customView = layoutInflater.inflate(R.layout.item_tab_custom, null)
            val tabTextView = customView.findViewById<TextView>(R.id.tv_tab)
            tabTextView.text = categoryList[i].name
            
            // 设置选中状态
            val isSelected = if (binding?.tabLayout?.selectedTabPosition == i) true else false
            tabTextView.isSelected = isSelected
            
            tab?.customView = customView
        }
    }
    
    // 设置ViewPager2
    private fun setupViewPager() {
        // Pages are keyed by category name, with null names replaced by one fallback label. Two
        // categories with the same name share one map entry, and the later category's templates
        // overwrite the earlier one's. A category with no stored list gets an empty list.
        LogUtils.d("PhotoFragment", "开始设置ViewPager2")
        
        // 准备标题和数据
        val titles = categoryList.map { it.name ?: "未知分类" }
        val categoryModuleDataMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
        
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            val moduleList = categoryModuleMap[categoryId] ?: emptyList()
            val categoryName = category.name ?: "未知分类"
            categoryModuleDataMap[categoryName] = moduleList
        }
        
        // 创建ViewPager2适配器
        viewPagerAdapter = PhotoCategoryPagerAdapter(
            requireActivity(),
            titles,
            categoryModuleDataMap
        )
        
        // 设置适配器
        binding?.viewPager?.setAdapter(viewPagerAdapter)
        
        // 设置页面切换监听
        binding?.viewPager?.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            // Selecting the tab runs the tab listener, which asks the pager for the page it is
            // already on. The isInitialized guard matters because this callback is registered
            // before setupAllTabsAdapter creates the grid adapter.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    // 同步TabLayout
                    val tab = binding?.tabLayout?.getTabAt(position)
                    tab?.select()
                    // 同步AllTabsAdapter
                    if (this@BMWPhotoFragment::allTabsAdapter.isInitialized) {
                        allTabsAdapter.setSelectedIndex(position)
                    }
                    LogUtils.d("PhotoFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        })
        
        LogUtils.d("PhotoFragment", "ViewPager2设置完成")
    }
    
    // 设置AllTabsAdapter
    private fun setupAllTabsAdapter() {
        // Builds the grid overlay listing every category title, with the first highlight taken
        // from selectedCategoryPosition. The arrow opens the overlay, and a click in the grid
        // updates the tab strip, pager and grid, then closes the overlay.
        LogUtils.d("PhotoFragment", "开始设置AllTabsAdapter")
        
        // 准备数据
        val titles = categoryList.map { it.name ?: "未知分类" }
        
        // 创建适配器
        allTabsAdapter = QZAllTabsAdapter(titles, selectedCategoryPosition) { position ->
            // 选中某个tab
            if (position < categoryList.size) {
                selectedCategoryPosition = position
                // 同步TabLayout
                binding?.tabLayout?.getTabAt(position)?.select()
                // 同步ViewPager2
                binding?.viewPager?.setCurrentItem(position, true)
                // The lambda refers to allTabsAdapter while it is still being constructed. This
                // works because the lambda runs only on a later click, after the lateinit
                // assignment has finished.
                allTabsAdapter.setSelectedIndex(position)
                // 收起全部tab悬浮层
                toggleAllTabsOverlay(false)
                LogUtils.d("PhotoFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, position: $position")
            }
        }
        
        // 设置到GridView
        val gridView = binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)
        gridView?.adapter = allTabsAdapter
        
        // 设置点击事件
        // 箭头点击
        binding?.ivMoreTab?.setOnClickListener {
            toggleAllTabsOverlay(true)
        }
        
        LogUtils.d("PhotoFragment", "AllTabsAdapter设置完成")
    }

    
    // 切换全部tab悬浮层
    private fun toggleAllTabsOverlay(show: Boolean) {
        // The overlay and grid are looked up by id on each call. When the overlay opens, the tab
        // strip is made INVISIBLE rather than GONE, so it keeps its space and the layout below
        // does not move.
        val layoutAllTabsOverlay = binding?.root?.findViewById<android.view.View>(R.id.layoutAllTabsOverlay)
        val gridView = binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)
        
        if (show) {
            layoutAllTabsOverlay?.visibility = android.view.View.VISIBLE
            gridView?.visibility = android.view.View.VISIBLE
        } else {
            layoutAllTabsOverlay?.visibility = android.view.View.GONE
            gridView?.visibility = android.view.View.GONE
        }
        
        // 同步TabLayout的显示状态
        binding?.tabLayout?.let { tabLayout ->
            val parent = tabLayout.parent as? android.view.View
            // 直接通过TabLayout的visibility来控制整个区域的显示
            tabLayout.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
        }
    }
    
    // 更新ViewPager2数据
    private fun updateViewPagerData() {
        if (::viewPagerAdapter.isInitialized) {
            val titles = categoryList.map { it.name ?: "未知分类" }
            val categoryModuleDataMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            
            categoryList.forEach { category ->
                val categoryId = category.id ?: 0L
                val moduleList = categoryModuleMap[categoryId] ?: emptyList()
                val categoryName = category.name ?: "未知分类"
                categoryModuleDataMap[categoryName] = moduleList
            }
            
            viewPagerAdapter = PhotoCategoryPagerAdapter(
                requireActivity(),
                titles,
                categoryModuleDataMap
            )
            
            binding?.viewPager?.setAdapter(viewPagerAdapter)
        }
    }
    

    
    /**
     * Replaced as a whole in loadModuleData. Every tab, pager, grid and banner-click path indexes
     * into it, so positions stay valid only while it is not replaced.
     */
    var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Keyed by category id, with null ids mapped to 0L. The presence of a key, even one holding an
     * empty list, means that category's request has finished.
     */
    var categoryModuleMap: MutableMap<Long, List<SzkjModuleRespAPPVO>> = mutableMapOf()
    private var moduleList = emptyList<SzkjModuleRespAPPVO>()
    /**
     * Created last in checkAndUpdateList, after the tab and pager listeners that call it are
     * registered, which is why those listeners check isInitialized.
     */
    private lateinit var allTabsAdapter: QZAllTabsAdapter

    // 检查并更新列表
    fun checkAndUpdateList() {
        // 检查是否所有二级分类的模板数据都已获取完成
        val allCategoriesCompleted = categoryList.all { category ->
            val categoryId = category.id ?: 0L
            // all() is true for an empty categoryList, but in that case no request is sent, so
            // this check never runs. With three categories, the first two replies leave it false,
            // and the third makes it true.
            categoryModuleMap.containsKey(categoryId)
        }
        
        // Builds the views in order: tabs, then pager, then grid. setupCustomTabs needs the tabs,
        // and the grid adapter is created after both listeners, which guard against it being
        // missing.
        if (allCategoriesCompleted) {
            LogUtils.d("PhotoFragment", "所有分类的模板数据都已获取完成，开始更新列表")
            // 设置 TabLayout
            setupTabLayout()
            // 设置 ViewPager2
            setupViewPager()
            // 设置 AllTabsAdapter
            setupAllTabsAdapter()
        } else {
            LogUtils.d("PhotoFragment", "还有部分分类的模板数据未获取完成，继续等待")
        }
    }

    // 根据模板类型获取对应的display_style
    private fun getTemplateType(type: Long?): Int {
        return when (type) {
            1L -> 3 // 模式1
            2L -> 1 // 模式2
            else -> 3 // 默认使用模式1
        }
    }
}
