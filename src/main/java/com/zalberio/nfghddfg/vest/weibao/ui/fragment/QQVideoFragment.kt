/*
 * Builds a video home screen with a banner carousel, a horizontal row of shortcut items with a
 * page indicator, and a tab strip that drives a ViewPager2 of template lists, one page per
 * category. initView first shows placeholder banner images and five local shortcut items, then
 * asks CategoryDataManager for categories. Once categories arrive, the banner and shortcut row are
 * rebuilt from banner data, and one template request is sent per category. Each reply lands in
 * categoryModuleMap and calls checkAndUpdateList. When every category id has an entry, it builds
 * the tabs, the pager and the grid overlay. The tab strip, the pager and the grid all write
 * selectedCategoryPosition, and each one's listener pushes the new position to the other two.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentVideoWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VideoCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/**
 * View updates go through binding?., so they are skipped whenever binding is null, while click
 * handlers call requireContext() directly.
 */
class QQVideoFragment : BaseFragment<FragmentVideoWeibaoBinding>() {
    /**
     * One manager instance serves this fragment, and every network call below goes through it with
     * an anonymous callback object.
     */
    private val categoryDataManager = CategoryDataManager()
    /**
     * Stays 0 until category data arrives, then holds the first tab's id (0 if that id is null).
     * It is passed to the banner request, every template request and the activities launched from
     * banner taps.
     */
    private var tabId: Long = 0L
    private var moduleList = listOf<SzkjModuleRespAPPVO>()
    /**
     * Replaced as a whole on category success, and its order defines tab indexes, pager pages and
     * grid cells, so a position from any of those is an index into this list.
     */
    private var categoryList = listOf<com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO>()
    
    // 存储每个二级分类的模板列表数据
    private val categoryModuleMap = mutableMapOf<Long, List<SzkjModuleRespAPPVO>>()
    
    // ViewPager相关
    private lateinit var viewPagerAdapter: VideoCategoryPagerAdapter
    
    // AllTabsAdapter
    private lateinit var allTabsAdapter: QZAllTabsAdapter
    
    // 选中的Tab位置
    private var selectedCategoryPosition = 0

    /**
     * Passes false for attach so the view is only inflated here and the fragment machinery adds it
     * to container.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoWeibaoBinding {
        return FragmentVideoWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * The placeholder banner and local shortcut row are set up before loadModuleData, so the
     * screen has content until the asynchronous callbacks replace or hide them.
     */
    override fun initView() {
        setupBanner()
        setupKvList()
        loadModuleData()
    }

    /**
     * Installs a placeholder banner adapter that loadBannerData later swaps out, and wires the VIP
     * image click.
     */
    private fun setupBanner() {
        // 先显示占位图片，等待API数据加载完成后再更新
        val placeholderImages = listOf(
            "",
            "",
            ""
        )

        binding?.banner?.apply {
            adapter = object : BannerImageAdapter<String>(placeholderImages) {
                override fun onBindView(holder: BannerImageHolder, data: String, position: Int, size: Int) {
                    GlideUtil.load(
                        holder.imageView.context,
                        data,
                        holder.imageView
                    )
                }
            }
            // The carousel starts looping on the placeholders; loadBannerData calls start() again
            // after giving it a new adapter.
            isAutoLoop(true)
            start()
            // 设置banner圆角和gallery效果
            setBannerRound(10f) // 设置圆角
            setBannerGalleryEffect(20, 18, 1f)
        }

        // 设置会员按钮点击事件
        binding?.homeVipImg?.let { homeVipImg ->
            ClickUtils.setOnClickListener(homeVipImg) {
                // When Const.isFree is true the tap only logs; otherwise it records the pay page
                // exposure with "paypage_me" and opens MembershipActivity with trigger_type "me".
                if (!Const.isFree) {
                    // 打点：会员页面曝光
                    UmengEventTracker.trackPayPage(requireContext(), "paypage_me")
                    
                    startActivity(Intent(requireContext(), MembershipActivity::class.java).apply {
                        putExtra("trigger_type", "me")
                    })
                } else {
                    LogUtils.d("VideoFragment", "免费版本，会员功能已禁用")
                }
            }
        }
    }

    /**
     * Called once from the category success path with the first tab's id. It sorts the reply by
     * place: 1 goes to the scrolling banner and 2 to the fixed shortcut row.
     */
    private fun loadBannerData(tabId: Long) {
        LogUtils.d("VideoFragment", "开始加载Banner数据")
        
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("VideoFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 根据place字段分类显示数据
                // place = 1: 头部Banner（滚动）
                // place = 2: 金刚位（固定区域）
                val headerBanners = bannerList.filter { it.place == 1 }
                // An entry whose place is neither 1 nor 2, including null, falls into neither list
                // and is not shown anywhere.
                val kingKongItems = bannerList.filter { it.place == 2 }
                
                LogUtils.d("VideoFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kingKongItems.size}")
                
                // 1. 更新头部Banner（place = 1）
                if (headerBanners.isNotEmpty()) {
                    // A non-empty header list replaces the placeholder adapter. The click lambda
                    // captures headerBanners and the tabId argument, so later taps use the values
                    // from this reply.
                    binding?.banner?.visibility = android.view.View.VISIBLE
                    
                    val bannerAdapter = QZBannerSimpleAdapter(headerBanners) { banner, position ->
                        LogUtils.d("VideoFragment", "点击Banner: ${banner.name}, position: $position, type: ${banner.type}, relationParam: ${banner.relationParam}")
                        
                        // 打点：视频模块 banner点击
                        UmengEventTracker.trackVideoClick(requireContext(), "banner", bannerId = banner.id?.toString())
                        
                        // A null type is treated as 0 and reaches the else branch. Type 1 opens
                        // the banner collection, types 2 and 3 open the more-templates screen, and
                        // other values only log.
                        when (banner.type ?: 0) {
                            1 -> {
                                // 跳转到金刚位/banner集合页面
                                val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                                    // The whole header list is sent, not only the tapped banner,
                                    // wrapped in an ArrayList so it fits the Serializable putExtra
                                    // overload.
                                    putExtra("bannerList", ArrayList(headerBanners))
                                    putExtra("source", "VideoFragment") // 添加来源信息
                                    putExtra("parentId", tabId) // 添加tabId
                                    // 如果有relationParam，作为categoryId或moduleId传递
                                    val paramId = banner.relationParam?.toLongOrNull() ?: 0L
                                    // The same parsed relationParam goes out as both categoryId
                                    // and moduleId. For example "12" becomes 12L, while null or
                                    // "abc" becomes 0L.
                                    putExtra("categoryId", paramId)
                                    putExtra("moduleId", paramId)
                                }
                                startActivity(intent)
                            }
                            2, 3 -> {
                                // 跳转到更多模板页面
                                LogUtils.d("VideoFragment", "跳转到更多模板页面，relationParam: ${banner.relationParam ?: ""}")
                                val categoryId = banner.relationParam?.toLongOrNull() ?: 0L
                                
                                // 找到对应的分类索引
                                val position = categoryList.indexOfFirst { category ->
                                    category.id == categoryId
                                }
                                
                                // indexOfFirst gives the tab position for the parsed id. With
                                // category ids [5, 9, 12], relationParam "9" gives position 1. "7"
                                // gives -1 and falls to the else branch, which sends id 5 with
                                // position 0. With an empty categoryList that branch sends id 0.
                                if (position >= 0) {
                                    val intent = Intent(requireContext(), QZMoreTemplateActivity::class.java).apply {
                                        putExtra("tabId", tabId)
                                        putExtra("source", "VideoFragment")
                                        putExtra("selectedCategoryId", categoryId)
                                        putExtra("selectedCategoryPosition", position)
                                    }
                                    startActivity(intent)
                                    LogUtils.d("VideoFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $position")
                                } else {
                                    // 如果找不到对应的分类，使用第一个分类
                                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                    val intent = Intent(requireContext(), QZMoreTemplateActivity::class.java).apply {
                                        putExtra("tabId", tabId)
                                        putExtra("source", "VideoFragment")
                                        putExtra("selectedCategoryId", firstCategoryId)
                                        putExtra("selectedCategoryPosition", 0)
                                    }
                                    startActivity(intent)
                                    LogUtils.d("VideoFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                }
                            }
                            4 -> {
                                // 跳转到Web页面
                                LogUtils.d("VideoFragment", "跳转到Web页面")
                            }
                            else -> {
                                LogUtils.w("VideoFragment", "未知的Banner类型: ${banner.type ?: 0}")
                            }
                        }
                    }
                    
                    // start() is called again after the adapter swap so the carousel runs on the
                    // real images.
                    binding?.banner?.apply {
                        adapter = bannerAdapter
                        start()
                    }
                    
                    LogUtils.d("VideoFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    // An empty header list hides the banner view, including the placeholders set
                    // in setupBanner.
                    binding?.banner?.visibility = android.view.View.GONE
                    LogUtils.w("VideoFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 2. 更新金刚位（place = 2，固定区域）
                if (kingKongItems.isNotEmpty()) {
                    // Each place-2 entry becomes a KvItem whose image comes from url and whose
                    // title comes from name, with null turned into an empty string.
                    binding?.rvKv?.visibility = android.view.View.VISIBLE
                    binding?.kvIndicator?.visibility = android.view.View.VISIBLE
                    
                    // 将SzkjModuleBannerRespAPPVO转换为KvItem
                    val kvItems = kingKongItems.map { banner ->
                        KvItem(
                            iconUrl = banner.url ?: "",
                            title = banner.name ?: ""
                        )
                    }
                    
                    // The icon field is only written to the log; the row shows url as the image.
                    kingKongItems.forEach { banner ->
                        LogUtils.d("VideoFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}")
                    }
                    
                    // 调用updateKvList方法更新金刚位列表
                    updateKvList(kvItems)
                    LogUtils.d("VideoFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    binding?.rvKv?.visibility = android.view.View.GONE
                    binding?.kvIndicator?.visibility = android.view.View.GONE
                    LogUtils.w("VideoFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }
            
            // On failure all three views are hidden, so the placeholders from initView do not stay
            // on screen.
            override fun onError(errorMsg: String) {
                // 如果API失败，隐藏Banner和金刚位
                binding?.banner?.visibility = android.view.View.GONE
                binding?.rvKv?.visibility = android.view.View.GONE
                binding?.kvIndicator?.visibility = android.view.View.GONE
                LogUtils.e("VideoFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }

    // 更新 Kv 列表的方法
    private fun updateKvList(kvItems: List<KvItem>) {
        // Builds a fresh adapter and layout manager on each call. The snap helper and fling
        // detector from setupKvList are attached to the RecyclerView itself, so they keep working
        // on this new adapter.
        val kvAdapter = KvAdapter(kvItems)
        // If the fragment has no context, the method returns before touching any view.
        val kvLayoutManager = LinearLayoutManager(context ?: return, RecyclerView.HORIZONTAL, false)
        
        binding?.rvKv?.layoutManager = kvLayoutManager
        binding?.rvKv?.adapter = kvAdapter
        
        // 计算总页数并更新指示器
        val totalPages = (kvItems.size + 4) / 5
        // Rounds up to whole pages of five: 7 items give (7+4)/5 = 2, 5 items give 1 and 0 items
        // give 0.
        binding?.kvIndicator?.setCount(totalPages)
        
        // 添加滚动监听
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Takes the page index from the first visible item. Position 6 gives page 1, and
                // NO_POSITION (-1) divided by 5 truncates to page 0.
                val currentPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val pageIndex = currentPosition / 5
                binding?.kvIndicator?.setSelected(pageIndex)
            }
        })
    }

    /**
     * Shows five local drawable items until a place-2 banner reply replaces them through
     * updateKvList. It also attaches the page indicator, a snap helper and a fling detector.
     */
    private fun setupKvList() {
        // 创建5个金刚位数据
        val kvItems = listOf(
            KvItem(R.drawable.placeholder_vest_weibao, title = "一键美颜"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "漫画特效"),
            KvItem(R.mipmap.home_item_23x, title = "老照片修复"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "表情编辑"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "高清化"),
        )
        
        val kvAdapter = KvAdapter(kvItems)
        val kvLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        
        binding?.rvKv?.layoutManager = kvLayoutManager
        binding?.rvKv?.adapter = kvAdapter
        
        // 计算总页数并更新指示器
        val totalPages = (kvItems.size + 4) / 5 // 每页5个，向上取整
        // With the five local items this gives one page, so the indicator has a single dot.
        binding?.kvIndicator?.setCount(totalPages)
        
        // 添加滚动监听
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val currentPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val pageIndex = currentPosition / 5
                binding?.kvIndicator?.setSelected(pageIndex)
            }
        })
        
        // 启用按页面滚动
        val snapHelper = PagerSnapHelper()
        // The touch listener below returns false, so the RecyclerView still gets every event. Its
        // own scrolling and this snap helper therefore run alongside the detector's
        // smoothScrollToPosition.
        snapHelper.attachToRecyclerView(binding?.rvKv)
        
        // 添加手势检测器处理快速滑动
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Falls back to position 0 if the layout manager is missing or not linear.
                val currentPosition = (binding?.rvKv?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                val itemsPerPage = 5 // 每页5个item
                var currentPage = currentPosition / itemsPerPage
                // This is the index of the last page, not a count. It reads the current adapter's
                // count, so it follows whatever list updateKvList installed, and uses the local
                // five only when no adapter is set. For example, 12 items give 11/5 = 2, so pages
                // run 0..2.
                val totalPages = ((binding?.rvKv?.adapter?.itemCount ?: kvItems.size) - 1) / itemsPerPage
                
                // A negative velocityX (finger moving left) moves one page forward and a positive
                // one moves one page back, clamped to 0..last. From first visible item 7 (page 1),
                // a left fling on 12 items goes to page 2 and scrolls toward item 10.
                if (velocityX < 0 && currentPage < totalPages) {
                    // 显示下一页
                    currentPage++
                } else if (velocityX > 0 && currentPage > 0) {
                    // 显示上一页
                    currentPage--
                }
                binding?.rvKv?.smoothScrollToPosition(currentPage * itemsPerPage)
                // The detector reports the fling as handled, but the touch listener still returns
                // false, so the RecyclerView keeps the event too.
                return true
            }
        })
        
        binding?.rvKv?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false
        }
    }
    
    private fun setupVideoList() {
        // 现在由ViewPager2处理，不再需要RecyclerView
        LogUtils.d("VideoFragment", "setupVideoList: 现在由ViewPager2处理")
    }

    private fun updateVideoListWithRealData() {
        // 现在由ViewPager2处理，不再需要RecyclerView
        LogUtils.d("VideoFragment", "updateVideoListWithRealData: 现在由ViewPager2处理")
    }

    /**
     * Sends one template request per category, all at once. Replies may come back in any order,
     * because each one stores under its category id and then calls checkAndUpdateList. With an
     * empty categoryList no request is sent, so the tabs and pager are never built from here.
     */
    private fun loadModuleListForCategories() {
        LogUtils.d("VideoFragment", "开始为每个二级分类加载模板列表数据")
        
        // 为每个二级分类加载模板数据
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            // The id and name are captured per category, so each callback logs and stores under
            // its own category even when the replies interleave.
            val categoryName = category.name ?: "未知分类"
            
            LogUtils.d("VideoFragment", "正在加载分类[$categoryName]的模板列表，categoryId: $categoryId, tabId: $tabId")
            
            categoryDataManager.getModuleList(tabId, categoryId, 1, 20, object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("VideoFragment", "分类[$categoryName]模板列表获取成功，数量: ${moduleList.size}")
                    
                    // 存储到Map中
                    categoryModuleMap[categoryId] = moduleList
                    
                    // 输出每个模板的详细信息
                    moduleList.forEach { module ->
                        LogUtils.d("VideoFragment", "模板: ${module.name}, 描述: ${module.describe}, 封面: ${module.cover}")
                    }
                    
                    // 检查是否所有分类都加载完成
                    checkAndUpdateList()
                }
                
                override fun onError(errorMsg: String) {
                    LogUtils.e("VideoFragment", "分类[$categoryName]模板列表获取失败: $errorMsg")
                    // A failed request still stores an empty list, so the completion check can
                    // pass and that category gets an empty page.
                    categoryModuleMap[categoryId] = emptyList()
                    checkAndUpdateList()
                }
            })
        }
    }
    
    /**
     * Requests categories with 0 as the argument. Both lists arrive together: the first tab
     * supplies tabId, and categoryList supplies the pager pages.
     */
    private fun loadModuleData() {
        LogUtils.d("VideoFragment", "开始加载模板数据")
        
        // 使用CategoryDataManager获取二级分类数据
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            // The parameter categoryList shadows the field, so the field is set through
            // this@QQVideoFragment. It and tabId must be set before loadBannerData and
            // loadModuleListForCategories, since both read them.
            override fun onSuccess(tabList: List<com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO>, categoryList: List<com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VideoFragment", "二级分类数据获取成功，数量: ${categoryList.size}")
                
                // 存储二级分类数据
                this@QQVideoFragment.categoryList = categoryList
                
                // 获取tabId
                tabId = tabList[0].id ?: 0L
                
                // 加载Banner数据
                loadBannerData(tabId)
                
                LogUtils.d("VideoFragment", "tabId: $tabId")
                
                // 输出二级分类详细信息
                categoryList.forEach { category ->
                    LogUtils.d("VideoFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 为每个二级分类加载模板列表
                loadModuleListForCategories()
                
                // setupTabLayout() 和 setupViewPager() 将在所有模板列表加载完成后调用
            }
            
            // Only logs, so the placeholder banner and local shortcut row stay, and no tabs or
            // pager are built.
            override fun onError(errorMsg: String) {
                LogUtils.e("VideoFragment", "二级分类数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * Rebuilds the tab strip from categoryList in list order, so tab i matches categoryList[i] and
     * pager page i.
     */
    private fun setupTabLayout() {
        LogUtils.d("VideoFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        // 清除现有的tab
        binding?.tabLayout?.removeAllTabs()
        
        // 添加二级分类标签
        categoryList.forEach { category ->
            binding?.tabLayout?.addTab(binding?.tabLayout?.newTab()?.setText(category.name)!!)
        }
        
        // 设置Tab选择监听器（用于滑动时的Tab切换，不移除之前的监听器）
        val tabSelectedListener = object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                val position = tab.position
                // Ignores positions past the end of categoryList. A tab selection moves the pager,
                // and the pager's callback selects this tab again; that second select is a
                // reselect, which ends the round trip.
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    // 切换ViewPager到对应页面
                    binding?.viewPager?.setCurrentItem(position, true)
                    // 更新AllTabsAdapter的选中状态
                    if (::allTabsAdapter.isInitialized) {
                        // checkAndUpdateList runs setupAllTabsAdapter after this method, so the
                        // guard skips the grid update until the grid adapter exists.
                        allTabsAdapter.setSelectedIndex(position)
                    }
                    LogUtils.d("VideoFragment", "选中Tab: ${categoryList[position].name}, position: $position")
                }
                // 更新自定义Tab样式
                val customView = tab.customView
                // The custom view is null until setupCustomTabs sets it, and the safe calls make
                // the style update a no-op in that case.
                val tvTab = customView?.findViewById<android.widget.TextView>(R.id.tv_tab)
                tvTab?.isSelected = true
            }
            
            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                // 更新自定义Tab样式
                val customView = tab.customView
                val tvTab = customView?.findViewById<android.widget.TextView>(R.id.tv_tab)
                tvTab?.isSelected = false
            }
            
            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {}
        }
        // 保存监听器引用
        binding?.tabLayout?.setTag(R.id.tab_selected_listener, tabSelectedListener)
        binding?.tabLayout?.addOnTabSelectedListener(tabSelectedListener)
        
        // 设置自定义Tab视图
        setupCustomTabs()
        
        // 隐藏TabLayout的默认指示器
        binding?.tabLayout?.setSelectedTabIndicator(null)
        binding?.tabLayout?.setSelectedTabIndicatorColor(0)
        
        LogUtils.d("VideoFragment", "TabLayout设置完成")
    }
    
    /**
     * Gives each tab a custom view with a tv_tab label and marks it selected when it matches the
     * selected tab. TabLayout selects the first tab added to an empty strip, so tab 0 starts
     * selected.
     */
    private fun setupCustomTabs() {
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            // Inflates with a null parent, so the layout's own root layout params are not applied
            // here.
            val customView = layoutInflater.inflate(R.layout.item_tab_custom, null)
            val tvTab = customView.findViewById<android.widget.TextView>(R.id.tv_tab)
            
            // 设置Tab文本
            tvTab.text = categoryList[i].name
            
            // 设置选中状态
            val isSelected = binding?.tabLayout?.selectedTabPosition == i
            tvTab.isSelected = isSelected
            
            // 设置自定义视图
            tab?.customView = customView
        }
    }
    
    /**
     * Builds the pager adapter from the category names and a map keyed by name. Two categories
     * with the same name, or both with a null name, share one key, and the later category's
     * templates overwrite the earlier ones.
     */
    private fun setupViewPager() {
        LogUtils.d("VideoFragment", "开始设置ViewPager2")
        
        // 准备分类列表
        val categoryNameList = categoryList.map { it.name ?: "未知分类" }
        
        // 准备分类模板Map（用于ViewPager2适配器）
        val categoryTemplateMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
        categoryList.forEachIndexed { index, category ->
            val categoryId = category.id ?: 0L
            // A category id missing from categoryModuleMap gets an empty list.
            val templates = categoryModuleMap[categoryId] ?: emptyList()
            val categoryName = category.name ?: "未知分类"
            categoryTemplateMap[categoryName] = templates
        }
        
        // 设置ViewPager2适配器
        viewPagerAdapter = VideoCategoryPagerAdapter(requireActivity(), categoryNameList, categoryTemplateMap)
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // 设置页面切换监听
        binding?.viewPager?.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            // Keeps the tab strip and the grid in step with swipes. Selecting the tab fires the
            // tab listener, which sets the same pager item and so does not move the pager again.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    // 同步TabLayout选中状态
                    binding?.tabLayout?.getTabAt(position)?.select()
                    // 更新AllTabsAdapter选中状态
                    if (::allTabsAdapter.isInitialized) {
                        allTabsAdapter.setSelectedIndex(position)
                    }
                    LogUtils.d("VideoFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        })
        
        LogUtils.d("VideoFragment", "ViewPager2设置完成")
    }
    
    /**
     * Creates the grid of all category names for the overlay, starting on
     * selectedCategoryPosition. A cell tap moves the tab strip and the pager, marks the cell and
     * closes the overlay.
     */
    private fun setupAllTabsAdapter() {
        LogUtils.d("VideoFragment", "开始设置AllTabsAdapter")
        
        // 准备分类名称列表
        val categoryNameList = categoryList.map { it.name ?: "未知分类" }
        
        // 创建AllTabsAdapter
        allTabsAdapter = QZAllTabsAdapter(
            tabs = categoryNameList,
            selectedIndex = selectedCategoryPosition,
            onTabClick = { position ->
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    // 同步TabLayout选中状态
                    binding?.tabLayout?.getTabAt(position)?.select()
                    // 切换ViewPager2到对应页面
                    binding?.viewPager?.setCurrentItem(position, true)
                    // 更新AllTabsAdapter选中状态
                    allTabsAdapter.setSelectedIndex(position)
                    // 隐藏分类面板
                    toggleAllTabsOverlay(false)
                    LogUtils.d("VideoFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, position: $position")
                }
            }
        )
        
        // 设置GridView适配器
        binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)?.adapter = allTabsAdapter
        
        // 设置more按钮点击事件 - 显示分类选择面板
        binding?.ivMoreTab?.setOnClickListener {
            // The more button only opens the overlay; closing it happens through a grid cell tap.
            toggleAllTabsOverlay(true)
        }
        
        LogUtils.d("VideoFragment", "AllTabsAdapter设置完成")
    }
    
    /**
     * Showing the overlay sets the tab strip to INVISIBLE, which keeps its space so the layout
     * does not shift. Hiding the overlay sets the panel and grid to GONE and makes the tab strip
     * visible again.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val layoutAllTabsOverlay = binding?.root?.findViewById<android.view.View>(R.id.layoutAllTabsOverlay)
        val gvAllTabs = binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)
        
        if (show) {
            // 显示分类选择面板
            layoutAllTabsOverlay?.visibility = android.view.View.VISIBLE
            gvAllTabs?.visibility = android.view.View.VISIBLE
            
            (binding?.tabLayout?.parent as? android.view.View)?.let { _ ->
            }
            binding?.tabLayout?.visibility = android.view.View.INVISIBLE
        } else {
            // 隐藏分类选择面板
            layoutAllTabsOverlay?.visibility = android.view.View.GONE
            gvAllTabs?.visibility = android.view.View.GONE
            
            // 恢复TabLayout
            binding?.tabLayout?.visibility = android.view.View.VISIBLE
        }
    }
    
    private fun updateViewPagerData() {
        // 更新ViewPager数据
        if (::viewPagerAdapter.isInitialized) {
            val categoryNameList = categoryList.map { it.name ?: "未知分类" }
            val categoryTemplateMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            
            categoryList.forEach { category ->
                val categoryId = category.id ?: 0L
                val templates = categoryModuleMap[categoryId] ?: emptyList()
                val categoryName = category.name ?: "未知分类"
                categoryTemplateMap[categoryName] = templates
            }
            
            // 重新设置适配器数据
            viewPagerAdapter = VideoCategoryPagerAdapter(requireActivity(), categoryNameList, categoryTemplateMap)
            binding?.viewPager?.adapter = viewPagerAdapter
        }
    }
    
    /**
     * Each template reply calls this method. The three setup calls build the views in order: tabs
     * first, then the pager, then the grid, which is why the listeners above check allTabsAdapter
     * with isInitialized.
     */
    private fun checkAndUpdateList() {
        // 检查所有分类是否都加载完成
        val allLoaded = categoryList.all { category ->
            val categoryId = category.id ?: 0L
            categoryModuleMap.containsKey(categoryId)
        }
        
        // This runs after every category answer, but only passes once every category id has an
        // entry. A failed load adds an empty list. Categories with a null id all share key 0.
        if (allLoaded) {
            LogUtils.d("VideoFragment", "所有分类的模板数据都已获取完成，开始更新列表")
            // 在数据加载完成后设置TabLayout、ViewPager和AllTabsAdapter
            setupTabLayout()
            // The pager must exist before the grid is created, because a grid tap calls
            // setCurrentItem on it.
            setupViewPager()
            setupAllTabsAdapter()
        } else {
            LogUtils.d("VideoFragment", "还有部分分类的模板数据未获取完成，继续等待")
        }
    }
    
    private fun getTemplateType(type: Long?): Int {
        return when (type) {
            1L -> 3
            2L -> 1
            else -> 3
        }
    }
}
