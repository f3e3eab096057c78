/*
 * Builds a video-template home screen: a header banner carousel, a horizontal strip of shortcut
 * icons (金刚位) paged five at a time, and a category tab bar tied to a ViewPager2 and a grid overlay
 * listing all tabs. initView first shows placeholder banner and shortcut items, then
 * loadModuleData fetches the first-level tab and its second-level categories. That success starts
 * the banner request and one module request per category. Each module answer is stored in
 * categoryModuleMap under its category id, and checkAndUpdateList builds the tabs, pager and grid
 * once every category has an entry. Tab bar, pager and grid then share selectedCategoryPosition,
 * and a selection in any one of them updates the other two.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.FragmentVideoBinding
import com.zalberio.nfghddfg.model.KvItem
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.ui.adapter.VideoCategoryPagerAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.material.tabs.TabLayout
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

class BMWVideoFragment : BaseFragment<FragmentVideoBinding>() {

    /**
     * One manager instance serves the category, banner and module requests; its callbacks write
     * their results back into this fragment's fields and views.
     */
    private val categoryDataManager = CategoryDataManager()
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    
    // 分类数据管理
    internal var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Key is the category id, with a null id stored as 0L. An entry appears once that category's
     * request has answered, holding an empty list on failure, and checkAndUpdateList treats the
     * key's presence as "done".
     */
    internal val categoryModuleMap = mutableMapOf<Long, List<SzkjModuleRespAPPVO>>()
    
    /**
     * Id of the first-level tab, 0 until category data arrives; it is passed to the banner and
     * module requests and to the activities opened from banners.
     */
    private var tabId: Long = 0
    
    // ViewPager2 适配器
    private var viewPagerAdapter: VideoCategoryPagerAdapter? = null
    private var allTabsAdapter: QZAllTabsAdapter? = null
    /**
     * Index into categoryList shared by the tab bar, pager and grid overlay; it also seeds the
     * grid adapter's initial selection.
     */
    private var selectedCategoryPosition = 0

    /**
     * attachToRoot is false because the fragment framework attaches the returned root view itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoBinding {
        return FragmentVideoBinding.inflate(inflater, container, false)
    }

    /**
     * Placeholders are shown at once so the screen is not blank; loadModuleData later replaces
     * them with server data through asynchronous callbacks.
     */
    override fun initView() {

        // 设置Banner图
        setupBanner()

        // 设置金刚位列表
        setupKvList()

        // 加载模板数据
        loadModuleData()
    }

    
    private fun setupBanner() {
        // 初始化其他Banner图片
        val defaultBannerImages = listOf("", "", "")
        // The three placeholder entries give the carousel three pages until loadBannerData swaps
        // in a real adapter.
        binding?.banner?.setAdapter(object : BannerImageAdapter<String>(defaultBannerImages) {
            override fun onBindView(holder: BannerImageHolder, data: String, position: Int, size: Int) {
                GlideUtil.load(holder.imageView.context, data, holder.imageView)
            }
        })

        // Looping starts on the placeholders; loadBannerData calls start again after it installs
        // the real adapter.
        binding?.banner?.isAutoLoop(true)
        binding?.banner?.start()

        // 设置圆角
        binding?.banner?.setBannerRound(10f)
        
        // 设置Banner Gallery效果，使相邻banner图片有缩小效果
        binding?.banner?.setBannerGalleryEffect(20, 18, 1f)
        
        // 设置vip按钮 - 跳转到会员页面
        binding?.homeVipImg?.let { vipImg ->
            ClickUtils.setOnClickListener(vipImg) {
                // When Const.isFree is set the button only logs; otherwise it records a pay-page
                // event tagged "paypage_me" and opens MembershipActivity with trigger_type "me".
                if (!Const.isFree) {
                    UmengEventTracker.trackPayPage(requireContext(), "paypage_me")
                    val intent = Intent(requireContext(), MembershipActivity::class.java)
                    intent.putExtra("trigger_type", "me")
                    startActivity(intent)
                } else {
                    LogUtils.d("VideoFragment", "免费版本，会员功能已禁用")
                }
            }
        }
    }

    /**
     * 加载Banner数据
     * @param tabId 一级分类ID
     */
    private fun loadBannerData(tabId: Long) {
        LogUtils.d("VideoFragment", "开始加载Banner数据")
        // One response carries both groups, split by place: 1 feeds the header carousel and 2
        // feeds the shortcut strip, while any other place value is dropped. Each group hides its
        // own views when empty, and an error hides all of them.
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("VideoFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 筛选头部Banner (place=1)
                val headerBanners = bannerList.filter { it.place == 1 }
                
                // 筛选金刚位 (place=2)
                val kvBanners = bannerList.filter { it.place == 2 }
                
                LogUtils.d("VideoFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kvBanners.size}")
                
                // 更新Banner展示
                if (headerBanners.isNotEmpty()) {
                    // 显示Banner
                    binding?.banner?.visibility = View.VISIBLE
                    
                    // 创建简单的Banner适配器
                    val bannerAdapter = QZBannerSimpleAdapter(
                        dataList = headerBanners,
                        onItemClick = { item, position ->
                            LogUtils.d("VideoFragment", "点击Banner: ${item.name}, position: $position, type: ${item.type}, relationParam: ${item.relationParam}")
                            UmengEventTracker.trackVideoClick(requireContext(), "banner", null, item.id?.toString())
                            
                            // 根据type和relationParam进行页面跳转
                            when (item.type ?: 0) {
                                1 -> {
                                    // 跳转到Banner合集页面
                                    val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
                                    // 传递头部Banner列表
                                    intent.putExtra("bannerList", ArrayList(headerBanners))
                                    intent.putExtra("source", "VideoFragment")
                                    // 传递一级分类ID和二级分类ID
                                    intent.putExtra("parentId", tabId)
                                    intent.putExtra("categoryId", item.relationParam?.toLongOrNull() ?: 0L)
                                    intent.putExtra("moduleId", item.relationParam?.toLongOrNull() ?: 0L)
                                    startActivity(intent)
                                }
                                // relationParam is matched against categoryList ids. With ids [5,
                                // 8, 9] and relationParam "8", the index is 1, so the activity
                                // gets selectedCategoryId 8 and position 1. A missing or
                                // non-numeric id falls back to the first category at position 0,
                                // or id 0 when categoryList is empty.
                                2, 3 -> {
                                    // 跳转到更多模板页面
                                    val relationParam = item.relationParam ?: ""
                                    LogUtils.d("VideoFragment", "跳转到更多模板页面，relationParam: $relationParam")
                                    
                                    val categoryId = relationParam.toLongOrNull() ?: 0L
                                    
                                    // 找到二级分类在categoryList中的索引
                                    val categoryIndex = categoryList.indexOfFirst { it.id == categoryId }
                                    
                                    if (categoryIndex >= 0) {
                                        // 找到对应的二级分类，跳转二级分类列表页面
                                        val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                                        intent.putExtra("tabId", tabId) // 一级分类ID
                                        intent.putExtra("source", "VideoFragment")
                                        intent.putExtra("selectedCategoryId", categoryId) // 选中的二级分类ID
                                        intent.putExtra("selectedCategoryPosition", categoryIndex) // 选中的二级分类位置
                                        startActivity(intent)
                                        LogUtils.d("VideoFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $categoryIndex")
                                    } else {
                                        // 找不到对应的二级分类，使用第一个分类
                                        val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                        val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                                        intent.putExtra("tabId", tabId) // 一级分类ID
                                        intent.putExtra("source", "VideoFragment")
                                        intent.putExtra("selectedCategoryId", firstCategoryId)
                                        intent.putExtra("selectedCategoryPosition", 0)
                                        startActivity(intent)
                                        LogUtils.d("VideoFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                    }
                                }
                                // Type 4 only logs; no page is opened.
                                4 -> {
                                    // 跳转到Web页面
                                    LogUtils.d("VideoFragment", "跳转到Web页面")
                                }
                                else -> {
                                    LogUtils.w("VideoFragment", "未知的Banner类型: ${item.type ?: 0}")
                                }
                            }
                        }
                    )
                    
                    // 设置适配器
                    binding?.banner?.setAdapter(bannerAdapter)
                    binding?.banner?.start()
                    
                    LogUtils.d("VideoFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    // 隐藏Banner
                    binding?.banner?.visibility = View.GONE
                    
                    LogUtils.w("VideoFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 更新金刚位展示
                if (kvBanners.isNotEmpty()) {
                    // 显示金刚位列表和指示器
                    binding?.rvKv?.visibility = View.VISIBLE
                    binding?.kvIndicator?.visibility = View.VISIBLE
                    
                    // 转换数据格式
                    val kvItems = kvBanners.map { bannerItem ->
                        KvItem(
                            iconUrl = bannerItem.url ?: "", // 使用url作为图片地址
                            title = bannerItem.name ?: ""  // 使用name作为标题
                        )
                    }

                    kvBanners.forEach {
                        LogUtils.d("VideoFragment", "金刚位: ${it.name}, URL: ${it.url}, Icon: ${it.icon}")
                    }
                    
                    // 更新金刚位列表
                    updateKvList(kvItems)
                    
                    LogUtils.d("VideoFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    // 隐藏金刚位列表和指示器
                    binding?.rvKv?.visibility = View.GONE
                    binding?.kvIndicator?.visibility = View.GONE
                    
                    LogUtils.w("VideoFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }
            
            override fun onError(errorMsg: String) {
                // 数据获取失败时隐藏Banner和金刚位
                binding?.banner?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                binding?.kvIndicator?.visibility = View.GONE
                LogUtils.e("VideoFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * 更新金刚位列表数据
     */
    private fun updateKvList(kvItems: List<KvItem>) {
        // Replaces the strip's adapter and layout manager with server items. If the fragment has
        // no context, the method returns before touching any view.
        val kvAdapter = KvAdapter(kvItems)
        val layoutManager = LinearLayoutManager(
            context ?: return,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter

        // 更新指示器
        val totalPages = (kvItems.size + 4) / 5
        binding?.kvIndicator?.setCount(totalPages)

        // 监听滚动，更新指示器选中状态
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                binding?.kvIndicator?.setSelected(first / 5)
            }
        })
    }

    /**
     * Fills the strip with five local placeholder items and attaches the snap helper and fling
     * handling. updateKvList later replaces only the adapter and layout manager, so this snapping
     * and paging stays on the strip.
     */
    private fun setupKvList() {
        val kvItems = listOf(
            KvItem(R.drawable.placeholder_vest_mxj, title = "一键美颜"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "漫画特效"),
            KvItem(R.mipmap.home_item_23x, title = "老照片修复"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "表情编辑"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "高清化")
        )

        val kvAdapter = KvAdapter(kvItems)
        val layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )

        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter

        // 更新指示器
        val totalPages = (kvItems.size + 4) / 5
        binding?.kvIndicator?.setCount(totalPages)

        // 监听滚动，更新指示器选中状态
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                binding?.kvIndicator?.setSelected(first / 5)
            }
        })

        // 使用PagerSnapHelper实现一次只滚动一页
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding?.rvKv)

        // 设置自定义的滚动行为，确保一次只滚动一页
        val pageSize = 5 // 每页显示的项目数量

        // 监听滚动事件，确保一次只滚动一页
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // The current page comes from the first visible item, and the last page from the
            // current adapter's count, or the placeholder count if there is no adapter. A negative
            // velocityX moves to the next page and a positive one to the previous page, clamped at
            // both ends. Example: 12 items give lastPageIndex 11 / 5 = 2; with first visible 5 the
            // page is 1, and a leftward fling scrolls to position 10.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // 获取当前位置
                val currentPosition = (binding?.rvKv?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                val lastPageIndex = ((binding?.rvKv?.adapter?.itemCount ?: kvItems.size) - 1) / pageSize
                val currentPageIndex = currentPosition / pageSize

                // 根据滑动方向确定下一页
                val nextPageIndex = when {
                    velocityX < 0 && currentPageIndex < lastPageIndex -> currentPageIndex + 1
                    velocityX > 0 && currentPageIndex > 0 -> currentPageIndex - 1
                    else -> currentPageIndex
                }

                // 计算目标位置
                val targetPosition = nextPageIndex * pageSize

                // 平滑滚动到目标位置
                binding?.rvKv?.smoothScrollToPosition(targetPosition)

                // Returning true only marks the fling as handled inside the detector; it does not
                // block the RecyclerView, because the touch listener returns false.
                return true
            }
        })

        // 设置RecyclerView的触摸监听
        binding?.rvKv?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Returning false lets the RecyclerView keep its own scrolling; the detector only
            // observes the same events.
            false
        }
    }

    private fun setupVideoList() {
        // 现在由ViewPager2处理，这里不需要额外的设置
        // ViewPager2的适配器会在模板列表加载完成后创建
        LogUtils.d("VideoFragment", "setupVideoList: 现在由ViewPager2处理")
    }


    /**
     * 使用真实数据更新列表
     */
    private fun updateVideoListWithRealData() {
        // 现在由ViewPager2处理，这里不需要额外的处理
        LogUtils.d("VideoFragment", "updateVideoListWithRealData: 现在由ViewPager2处理")
    }

    /**
     * 为所有分类加载模板数据
     */
    private fun loadModuleListForCategories() {
        // Sends one request per category with no waiting between them, so answers can arrive in
        // any order. Each answer, success or failure, records an entry and calls
        // checkAndUpdateList.
        LogUtils.d("VideoFragment", "开始为每个二级分类加载模板列表数据")
        
        // 为每个分类加载模板列表
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            val categoryName = category.name ?: "未知分类"
            
            LogUtils.d("VideoFragment", "正在加载分类[$categoryName]的模板列表，categoryId: $categoryId, tabId: $tabId")
            
            categoryDataManager.getModuleList(tabId, categoryId, 1, 20, object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleResult: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("VideoFragment", "分类[$categoryName]模板列表获取成功，数量: ${moduleResult.size}")
                    
                    // 存储到Map中
                    categoryModuleMap[categoryId] = moduleResult
                    
                    // 打印模板信息
                    moduleResult.forEach { module ->
                        LogUtils.d("VideoFragment", "模板: ${module.name}, 描述: ${module.describe}, 封面: ${module.cover}")
                    }
                    
                    // 检查是否所有分类都已加载完成
                    checkAndUpdateList()
                }
                
                override fun onError(errorMsg: String) {
                    LogUtils.e("VideoFragment", "分类[$categoryName]模板列表获取失败: $errorMsg")
                    categoryModuleMap[categoryId] = emptyList()
                    checkAndUpdateList()
                }
            })
        }
    }

    /**
     * 加载模板数据
     * 分两步：
     * 1. 获取二级分类列表
     * 2. 为每个二级分类加载模板列表（存储在map中）
     */
    private fun loadModuleData() {
        LogUtils.d("VideoFragment", "开始加载模板数据")
        // On success the categories are stored, the first tab's id becomes tabId, and then the
        // banner and module loads start. On error only a log is written, so the placeholders stay
        // and no tabs are built.
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VideoFragment", "二级分类数据获取成功，数量: ${categoryList.size}")
                // The qualified this is needed because the callback parameter has the same name as
                // the field.
                this@BMWVideoFragment.categoryList = categoryList

                // 使用一级分类ID作为tabId
                tabId = tabList[0].id ?: 0L
                
                // 加载Banner数据
                loadBannerData(tabId)
                
                LogUtils.d("VideoFragment", "tabId: $tabId")
                // 打印二级分类信息
                categoryList.forEach { category ->
                    LogUtils.d("VideoFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 第二步：为每个分类加载模板列表
                loadModuleListForCategories()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("VideoFragment", "二级分类数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * 设置TabLayout
     * 使用SzkjModuleCategoryRespAPPVO列表，根据name字段展示
     */
    private fun setupTabLayout() {
        LogUtils.d("VideoFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        // Clearing first keeps tabs from an earlier setup from piling up when this runs again.
        binding?.tabLayout?.removeAllTabs()
        categoryList.forEach { category ->
            binding?.tabLayout?.let { tabLayout ->
                val tab = tabLayout.newTab().setText(category.name)
                tabLayout.addTab(tab)
            }
        }
        
        binding?.tabLayout?.let { tabLayout ->
            // 标签选择监听
            val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val position = tab.position
                    // The guard ignores tab positions that have no matching category.
                    if (position < categoryList.size) {
                        selectedCategoryPosition = position
                        
                        // 切换到对应的ViewPager2页面
                        binding?.viewPager?.setCurrentItem(position, true)
                        
                        // 更新AllTabsAdapter的选中状态
                        allTabsAdapter?.setSelectedIndex(position)
                        
                        LogUtils.d("VideoFragment", "选中Tab: ${categoryList[position].name}, position: $position")
                    }
                    // 更新自定义Tab的选中状态
                    tab.customView?.findViewById<TextView>(R.id.tv_tab)?.isSelected = true
                }
                
                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // 更新自定义Tab的选中状态
                    tab.customView?.findViewById<TextView>(R.id.tv_tab)?.isSelected = false
                }
                
                override fun onTabReselected(tab: TabLayout.Tab) {
                    // 大多数情况下不需要特殊处理
                }
            }
            
            // 在TabLayout上记录当前的监听器
            tabLayout.setTag(R.id.tab_selected_listener, tabSelectedListener)
            
            // 设置监听器来实现标签切换
            tabLayout.addOnTabSelectedListener(tabSelectedListener)
        }
        
        // 设置自定义Tab视图
        setupCustomTabs()
        
        // 完全禁用TabLayout的指示器
        binding?.tabLayout?.apply {
            // With the built-in indicator cleared, selection is shown only through the custom
            // tv_tab view's selected state.
            setSelectedTabIndicator(null)
            setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        }
        
        LogUtils.d("VideoFragment", "TabLayout设置完成")
    }
    
    /**
     * 设置自定义Tab视图
     */
    private fun setupCustomTabs() {
        // Runs after all tabs are added, so tab i lines up with categoryList[i] and gets that
        // category's name.
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            val customView = layoutInflater.inflate(R.layout.item_tab_custom, null)
            val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
            
            // 设置标签文本
            tvTab.text = categoryList[i].name
            
            // 设置初始选中状态
            tvTab.isSelected = binding?.tabLayout?.selectedTabPosition == i
            
            tab?.customView = customView
        }
    }
    
    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        LogUtils.d("VideoFragment", "开始设置ViewPager2")
        
        // 准备数据
        val categoryNames = categoryList.map { it.name ?: "未知分类" }
        val categoryModuleListMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
        
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            val modules = categoryModuleMap[categoryId] ?: emptyList()
            val categoryName = category.name ?: "未知分类"
            categoryModuleListMap[categoryName] = modules
        }
        
        // 创建ViewPager2适配器
        viewPagerAdapter = VideoCategoryPagerAdapter(requireActivity(), categoryNames, categoryModuleListMap)
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // 设置ViewPager2页面切换监听
        binding?.viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    
                    // 同步更新TabLayout的选中状态
                    binding?.tabLayout?.getTabAt(position)?.select()
                    
                    // 更新AllTabsAdapter的选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    LogUtils.d("VideoFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        })
        
        LogUtils.d("VideoFragment", "ViewPager2设置完成")
    }
    
    /**
     * 设置AllTabsAdapter
     */
    private fun setupAllTabsAdapter() {
        LogUtils.d("VideoFragment", "开始设置AllTabsAdapter")
        
        // 准备全部Tab数据
        val allTabItems = categoryList.map { it.name ?: "未知分类" }
        
        // 创建AllTabsAdapter
        allTabsAdapter = QZAllTabsAdapter(
            tabs = allTabItems,
            selectedIndex = selectedCategoryPosition,
            onTabClick = { clickedIndex ->
                if (clickedIndex < categoryList.size) {
                    selectedCategoryPosition = clickedIndex
                    
                    // 同步更新TabLayout的选中状态
                    binding?.tabLayout?.getTabAt(clickedIndex)?.select()
                    
                    // 切换ViewPager2到对应页面
                    binding?.viewPager?.setCurrentItem(clickedIndex, true)
                    
                    // 更新AllTabsAdapter的选中状态
                    allTabsAdapter?.setSelectedIndex(clickedIndex)
                    
                    // 关闭弹出面板
                    toggleAllTabsOverlay(false)
                    
                    LogUtils.d("VideoFragment", "AllTabsAdapter点击Tab: ${categoryList[clickedIndex].name}, position: $clickedIndex")
                }
            }
        )
        
        // 设置GridView适配器
        val gridView = binding?.root?.findViewById<GridView>(R.id.gvAllTabs)
        gridView?.adapter = allTabsAdapter
        
        // 设置加号按钮点击事件
        binding?.ivMoreTab?.setOnClickListener {
            toggleAllTabsOverlay(true)
        }
        
        LogUtils.d("VideoFragment", "AllTabsAdapter设置完成")
    }
    
    /**
     * 切换弹出面板的显示状态
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        // Overlay and grid are shown or hidden together.
        val overlayLayout = binding?.root?.findViewById<View>(R.id.layoutAllTabsOverlay)
        val gridView = binding?.root?.findViewById<GridView>(R.id.gvAllTabs)

        overlayLayout?.visibility = if (show) View.VISIBLE else View.GONE
        gridView?.visibility = if (show) View.VISIBLE else View.GONE

        val maskView = binding?.tabLayout?.parent as? View

        // 面板显示时隐藏TabLayout
        binding?.tabLayout?.visibility = if (show) View.INVISIBLE else View.VISIBLE
    }
    
    /**
     * 更新ViewPager2数据
     */
    private fun updateViewPagerData() {
        // Does nothing until setupViewPager has created an adapter. After that it rebuilds the
        // same name-keyed map from categoryModuleMap and installs a new adapter in place of the
        // old one.
        viewPagerAdapter?.let { adapter ->
            val categoryNames = categoryList.map { it.name ?: "未知分类" }
            val categoryModuleListMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            
            categoryList.forEach { category ->
                val categoryId = category.id ?: 0L
                val modules = categoryModuleMap[categoryId] ?: emptyList()
                val categoryName = category.name ?: "未知分类"
                categoryModuleListMap[categoryName] = modules
            }
            
            // 重新创建适配器
            val newAdapter = VideoCategoryPagerAdapter(requireActivity(), categoryNames, categoryModuleListMap)
            viewPagerAdapter = newAdapter
            binding?.viewPager?.adapter = newAdapter
        }
    }

    /**
     * 检查并更新列表
     * 检查是否所有分类的模板数据都已获取完成，只有完成后才更新分类和列表
     */
    private fun checkAndUpdateList() {
        // The tab, pager and grid are built only once every category id has an entry in
        // categoryModuleMap. A category whose request fails gets an empty list, so setup still runs.
        // With an empty categoryList no request is sent and this check never runs. Null ids all
        // map to 0L and share one key, so duplicates can make the check pass before every response
        // has arrived.
        val allDataLoaded = categoryList.all { category ->
            val categoryId = category.id ?: 0L
            categoryModuleMap.containsKey(categoryId)
        }
        
        // Setup runs only when the check passes; until then each answer just logs and waits for
        // the rest.
        if (allDataLoaded) {
            LogUtils.d("VideoFragment", "所有分类的模板数据都已获取完成，开始更新列表")
            // 初始化UI组件
            setupTabLayout()
            setupViewPager()
            setupAllTabsAdapter()
        } else {
            LogUtils.d("VideoFragment", "还有部分分类的模板数据未获取完成，继续等待")
        }
    }

    /**
     * 根据module的type获取模板类型
     */
    private fun getTemplateType(type: Long?): Int {
        // Type 2 maps to 1, and null or any other value maps to 3.
        return when (type) {
            2L -> 1
            else -> 3
        }
    }
}
