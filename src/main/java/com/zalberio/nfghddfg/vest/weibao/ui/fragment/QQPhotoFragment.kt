/*
 * Builds a photo home screen with three parts: a banner carousel, a horizontally paged row of
 * shortcut items, and a category area that links a TabLayout, a ViewPager2 and an all-categories
 * grid. initView first fills the carousel and row with local placeholders, then loadModuleData
 * fetches the categories and tab list. From those it picks tabId, loads the banners for that tab
 * and fires one template request per category. Each answer writes into categoryModuleMap and calls
 * checkAndUpdateList, which builds the tabs, pager and grid once every category id has an entry.
 * After that, selectedCategoryPosition and the three selection listeners keep the tabs, pager and
 * grid pointing at the same category index.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentPhotoWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PhotoCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

class QQPhotoFragment : BaseFragment<FragmentPhotoWeibaoBinding>() {

    // 数据管理器
    private val categoryDataManager = CategoryDataManager()
    /**
     * Stays 0 until loadModuleData succeeds. The banner request, the template requests and the
     * intent extras all read it from then on.
     */
    private var tabId: Long = 0L

    // 分类及模板数据
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    /**
     * Kept in server order. Its index is the shared position used by tabs, pager pages and grid
     * cells, so all three must be built from the same list.
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Keyed by category id, with a null id mapped to 0. Only the presence of a key marks a
     * category as answered, because a failed request stores an empty list.
     */
    private var categoryModuleMap: MutableMap<Long, List<SzkjModuleRespAPPVO>> = mutableMapOf()

    // ViewPager2相关
    private var viewPagerAdapter: PhotoCategoryPagerAdapter? = null

    /**
     * Null until setupAllTabsAdapter runs. The tab and page listeners call it through ?. so a
     * selection made before then skips the grid.
     */
    private var allTabsAdapter: QZAllTabsAdapter? = null

    /**
     * The last category index selected from any of the three views. It seeds the grid's initial
     * highlight when the grid adapter is created.
     */
    private var selectedCategoryPosition = 0

    /**
     * Inflates without attaching to the container; attaching is left to the fragment machinery.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoWeibaoBinding {
        return FragmentPhotoWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * The placeholders are set up first so the banner and shortcut row have content and a layout
     * manager before the network answers. loadModuleData later replaces both through its
     * callbacks.
     */
    override fun initView() {
        setupBanner()
        setupKvList()
        loadModuleData()
    }

    /**
     * Shows three placeholder entries through GlideUtil until loadBannerData installs a real
     * adapter. Rounding and the gallery effect are set here once and are not repeated when the
     * adapter is swapped.
     */
    private fun setupBanner() {
        // 先显示默认图片，后续再替换为真实数据
        val placeholderImageUrls = listOf(
            "",
            "",
            ""
        )

        // 简单直接的Banner适配器
        binding?.banner?.setAdapter(object : BannerImageAdapter<String>(placeholderImageUrls) {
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

        // 圆角
        binding?.banner?.apply {
            setBannerRound(10f)
            setBannerGalleryEffect(12, 12, 1.0f)
        }
    }

    /**
     * Splits the answer by place: 1 goes to the carousel and 2 to the shortcut row, and any other
     * place value is dropped. For places [1, 2, 2, 3] the result is one carousel page, two
     * shortcuts and one ignored item. An empty group hides its view, and an error hides all three
     * views.
     */
    private fun loadBannerData(tabId: Long) {
        LogUtils.d("PhotoFragment", "开始加载Banner数据")
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("PhotoFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 按位置分离Banner和金刚位数据
                val headBanners = bannerList.filter { it.place == 1 } // 头部Banner
                val kvBanners = bannerList.filter { it.place == 2 } // 金刚位
                
                LogUtils.d("PhotoFragment", "头部Banner数量: ${headBanners.size}, 金刚位数量: ${kvBanners.size}")
                
                // 更新头部Banner数据
                if (headBanners.isNotEmpty()) {
                    binding?.banner?.visibility = View.VISIBLE
                    
                    // 创建新的适配器，确保数据正确显示
                    val bannerAdapter = QZBannerSimpleAdapter(headBanners) { banner, position ->
                        val bannerTitle = banner.name
                        val bannerType = banner.type
                        val relationParam = banner.relationParam

                        LogUtils.d("PhotoFragment", "点击Banner: $bannerTitle, position: $position, type: $bannerType, relationParam: $relationParam")

                        // 统计点击事件
                        UmengEventTracker.trackPhotoClick(requireContext(), "banner", null, banner.id?.toString())

                        val bannerTypeOrZero = banner.type ?: 0
                        val relationParamOrEmpty = banner.relationParam ?: ""

                        when (bannerTypeOrZero) {
                            1 -> {
                                // 跳转到专用Banner展示页
                                val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity::class.java)
                                // Passes the whole carousel list, not just the clicked item, along
                                // with the same parsed relationParam as both categoryId and
                                // moduleId.
                                intent.putExtra("bannerList", ArrayList(headBanners))
                                intent.putExtra("source", "PhotoFragment")
                                intent.putExtra("parentId", tabId)
                                intent.putExtra("categoryId", relationParamOrEmpty.toLongOrNull() ?: 0L)
                                intent.putExtra("moduleId", relationParamOrEmpty.toLongOrNull() ?: 0L)
                                startActivity(intent)
                            }
                            2 -> {
                                // 跳转到更多模板页面，并指定分类
                                LogUtils.d("PhotoFragment", "跳转到更多模板页面，relationParam: $relationParamOrEmpty")
                                val categoryId = relationParamOrEmpty.toLongOrNull() ?: 0L
                                // indexOfFirst returns -1 when no category matches. A
                                // relationParam of "abc" parses to 0, which only matches a
                                // category whose id is 0.
                                val categoryPosition = categoryList.indexOfFirst { it.id == categoryId }
                                
                                if (categoryPosition >= 0) {
                                    val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", categoryId)
                                    intent.putExtra("selectedCategoryPosition", categoryPosition)
                                    startActivity(intent)
                                    LogUtils.d("PhotoFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $categoryPosition")
                                } else {
                                    // 如果找不到对应的分类，使用第一个分类
                                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                    val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", firstCategoryId)
                                    intent.putExtra("selectedCategoryPosition", 0)
                                    startActivity(intent)
                                    LogUtils.d("PhotoFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                }
                            }
                            // Same handling as type 2: find the category's position, or fall back
                            // to the first category.
                            3 -> {
                                // 跳转到更多模板页面，并指定分类
                                LogUtils.d("PhotoFragment", "跳转到更多模板页面，relationParam: $relationParamOrEmpty")
                                val categoryId = relationParamOrEmpty.toLongOrNull() ?: 0L
                                val categoryPosition = categoryList.indexOfFirst { it.id == categoryId }
                                
                                if (categoryPosition >= 0) {
                                    val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", categoryId)
                                    intent.putExtra("selectedCategoryPosition", categoryPosition)
                                    startActivity(intent)
                                    LogUtils.d("PhotoFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $categoryPosition")
                                } else {
                                    // 如果找不到对应的分类，使用第一个分类
                                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                    val intent = android.content.Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "PhotoFragment")
                                    intent.putExtra("selectedCategoryId", firstCategoryId)
                                    intent.putExtra("selectedCategoryPosition", 0)
                                    startActivity(intent)
                                    LogUtils.d("PhotoFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                }
                            }
                            // Only logs; no page is opened for this type.
                            4 -> {
                                // 跳转Web页面
                                LogUtils.d("PhotoFragment", "跳转到Web页面")
                            }
                            else -> {
                                LogUtils.w("PhotoFragment", "未知的Banner类型: $bannerTypeOrZero")
                            }
                        }
                    }
                    // Replaces the placeholder adapter. start() then restarts auto looping over
                    // the new pages.
                    binding?.banner?.setAdapter(bannerAdapter)
                    binding?.banner?.start()
                    
                    LogUtils.d("PhotoFragment", "头部Banner数据更新完成，共${headBanners.size}张图片")
                } else {
                    binding?.banner?.visibility = View.GONE
                    LogUtils.w("PhotoFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 更新金刚位数据
                if (kvBanners.isNotEmpty()) {
                    binding?.rvKv?.visibility = View.VISIBLE
                    binding?.kvIndicator?.visibility = View.VISIBLE
                    
                    // Uses the banner's url as the icon address, not its icon field. Null url or
                    // name becomes "".
                    val kvItems = kvBanners.map { banner ->
                        com.zalberio.nfghddfg.vest.weibao.model.KvItem(
                            iconUrl = banner.url ?: "",
                            title = banner.name ?: ""
                        )
                    }
                    
                    // 打印金刚位数据信息
                    kvBanners.forEach { banner ->
                        LogUtils.d("PhotoFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}")
                    }
                    
                    updateKvList(kvItems)
                    LogUtils.d("PhotoFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    binding?.rvKv?.visibility = View.GONE
                    binding?.kvIndicator?.visibility = View.GONE
                    LogUtils.w("PhotoFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }

            override fun onError(errorMsg: String) {
                // 获取失败时隐藏Banner区域
                binding?.banner?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                binding?.kvIndicator?.visibility = View.GONE
                LogUtils.e("PhotoFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }

    // 更新KV位置数据
    private fun updateKvList(kvItems: List<KvItem>) {
        LogUtils.d("PhotoFragment", "更新金刚位列表，数据数量: ${kvItems.size}")
        
        // 如果没有数据，不更新
        if (kvItems.isEmpty()) {
            LogUtils.w("PhotoFragment", "金刚位数据为空，不更新")
            return
        }
        
        // 创建新的适配器实例
        val kvAdapter = KvAdapter(kvItems)
        // If the fragment has no context, the method returns here and leaves the placeholder row
        // untouched.
        val layoutManager = LinearLayoutManager(context ?: return, LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter

        // 计算页数
        val pageCount = (kvItems.size + 4) / 5
        binding?.kvIndicator?.setCount(pageCount)

        // 监听滚动，更新指示器
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val firstVisible = lm.findFirstVisibleItemPosition()
                // The first visible item 7 gives page 7 / 5 = 1.
                val page = firstVisible / 5
                binding?.kvIndicator?.setSelected(page)
            }
        })

        // 吸附到每页
        val snapHelper = androidx.recyclerview.widget.PagerSnapHelper()
        // SnapHelper.attachToRecyclerView throws IllegalStateException if another fling listener
        // is already installed. setupKvList has already attached one, so this guard skips a second
        // attach.
        if (binding?.rvKv?.onFlingListener == null) snapHelper.attachToRecyclerView(binding?.rvKv)
        
        LogUtils.d("PhotoFragment", "金刚位列表更新完成，adapter数量: ${kvAdapter.itemCount}, 页数: $pageCount")
    }

    /**
     * Installs five local shortcuts, which fill one page, together with the scroll indicator, the
     * page snapping and the fling paging. updateKvList later swaps the adapter but keeps the fling
     * and touch handling set here.
     */
    private fun setupKvList() {
        // 后续可被接口数据替换
        val kvList = listOf(
            KvItem(R.drawable.placeholder_vest_weibao, title = "证件照"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "写真模板"),
            KvItem(R.mipmap.home_item_23x, title = "风格滤镜"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "拼图"),
            KvItem(R.drawable.placeholder_vest_weibao, title = "美白磨皮")
        )

        val kvAdapter = KvAdapter(kvList)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter

        // 每页5个，计算页数
        val pageSize = 5
        val pageCount = (kvList.size + 4) / 5
        binding?.kvIndicator?.setCount(pageCount)

        // 监听滚动，更新指示器
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val firstVisible = lm.findFirstVisibleItemPosition()
                val page = firstVisible / 5
                binding?.kvIndicator?.setSelected(page)
            }
        })

        // 吸附到每页
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding?.rvKv)

        // 快速滑动时按整页翻页
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // A negative velocityX (finger moving left) advances one page, and a positive one goes
            // back, within 0..lastPage. With firstVisible 6 and 12 items, page is 1 and lastPage
            // is 2, so a leftward fling targets item 2 * 5 = 10.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val firstVisible = (binding?.rvKv?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                // Counts the items the row holds now, which updateKvList may have replaced.
                val totalCount = binding?.rvKv?.adapter?.itemCount ?: kvList.size
                var page = firstVisible / pageSize
                // Kotlin integer division truncates toward zero, so 0 items give (0 - 1) / 5 = 0
                // and the page stays at 0.
                val lastPage = (totalCount - 1) / pageSize
                if (velocityX < 0f && page < lastPage) {
                    page++
                } else if (velocityX > 0f && page > 0) {
                    page--
                }
                val targetPosition = page * pageSize
                binding?.rvKv?.smoothScrollToPosition(targetPosition)
                return true
            }
        })
        // Returning false lets the RecyclerView still handle every event itself. The detector only
        // adds a page-wise smooth scroll on top.
        binding?.rvKv?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false
        }

        // Both listeners are empty, so pull-to-refresh and load-more gestures trigger no loading.
        binding?.recyclerView?.setOnRefreshListener { }
        binding?.recyclerView?.setOnLoadMoreListener { }
    }

    private fun setupPhotoList() {
        // 这个方法现在由ViewPager2处理，不再需要单独设置RecyclerView
        LogUtils.d("PhotoFragment", "setupPhotoList: 现在由ViewPager2处理")
    }

    private fun updatePhotoListWithRealData() {
        // 这个方法现在由ViewPager2处理，不再需要单独更新
        LogUtils.d("PhotoFragment", "updatePhotoListWithRealData: 现在由ViewPager2处理")
    }

    /**
     * Issues one request per category, all with the same tabId and the fixed arguments 1 and 20.
     * Each result is keyed by the category's id.
     */
    private fun loadModuleListForCategories() {
        LogUtils.d("PhotoFragment", "开始为每个二级分类加载模板列表数据")
        // Requests run in parallel and may finish in any order. Each answer writes its own map
        // entry (an empty list on failure) and re-checks completeness. If categoryList is empty,
        // no callback ever fires, so checkAndUpdateList is never reached.
        categoryList.forEach { category ->
            val categoryId = category.id ?: 0L
            // The fallback name is used only in log lines.
            val categoryName = category.name ?: "未知分类"
            
            LogUtils.d("PhotoFragment", "正在加载分类[${categoryName}]的模板列表，categoryId: $categoryId, tabId: $tabId")
            
            categoryDataManager.getModuleList(tabId, categoryId, 1, 20, object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("PhotoFragment", "分类[${categoryName}]模板列表获取成功，数量: ${moduleList.size}")
                    // A repeated answer for the same id overwrites the earlier list.
                    categoryModuleMap[categoryId] = moduleList
                    
                    // 打印模板数据
                    moduleList.forEach { module ->
                        LogUtils.d("PhotoFragment", "模板: ${module.name}, 描述: ${module.describe}, 封面: ${module.cover}")
                    }
                    
                    // 检查是否所有分类的数据都已获取完成
                    checkAndUpdateList()
                }
                
                override fun onError(errorMsg: String) {
                    LogUtils.e("PhotoFragment", "分类[${categoryName}]模板列表获取失败: $errorMsg")
                    // Storing an empty list, instead of skipping the entry, lets the completeness
                    // check pass so the tabs still appear when a category fails.
                    categoryModuleMap[categoryId] = emptyList()
                    checkAndUpdateList()
                }
            })
        }
    }

    /**
     * The category list must be stored before loadModuleListForCategories runs, because that
     * method loops over the field, not the callback argument. On error only a log is written, so
     * the tabs never appear and the banner keeps its placeholders.
     */
    private fun loadModuleData() {
        LogUtils.d("PhotoFragment", "开始加载模板数据")
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("PhotoFragment", "二级分类数据获取成功，数量: ${categoryList.size}")
                this@QQPhotoFragment.categoryList = categoryList
                // Requires tabList to hold at least two entries; with fewer, indexing throws
                // IndexOutOfBoundsException. A null id yields tabId 0.
                tabId = tabList[1].id ?: 0L

                // 加载Banner数据
                loadBannerData(tabId)

                LogUtils.d("PhotoFragment", "tabId: $tabId")
                
                
                // 打印二级分类数据
                categoryList.forEach { category ->
                    LogUtils.d("PhotoFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 为每个二级分类加载对应的模板列表
                loadModuleListForCategories()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("PhotoFragment", "二级分类数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * removeAllTabs first, so a repeated run does not append duplicate tabs. Tabs are created from
     * categoryList in order, which keeps tab index equal to category index.
     */
    private fun setupTabLayout() {
        LogUtils.d("PhotoFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        // 设置TabLayout
        binding?.tabLayout?.removeAllTabs()
        
        // 先添加TabLayout的tab，但不设置自定义视图
        categoryList.forEach { category ->
            binding?.tabLayout?.addTab(binding?.tabLayout?.newTab()?.setText(category.name)!!)
        }

        // 设置Tab切换监听器
        val tabSelectedListener = object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            // The bounds check guards categoryList[position]. The custom view stays null until
            // setupCustomTabs has run, so the ?. calls do nothing for earlier selections.
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                val position = tab.position
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    binding?.viewPager?.setCurrentItem(position, true)
                    
                    // 同时更新AllTabsAdapter的选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    LogUtils.d("PhotoFragment", "选中Tab: ${categoryList[position].name}, position: $position")
                }
                
                // 更新自定义Tab的选中状态
                val customView = tab.customView
                // Drives the custom TextView's selected state so its selector styling follows the
                // tab selection.
                customView?.findViewById<android.widget.TextView>(com.zalberio.nfghddfg.R.id.tv_tab)?.isSelected = true
            }
            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                // 更新自定义Tab的未选中状态
                val customView = tab.customView
                customView?.findViewById<android.widget.TextView>(com.zalberio.nfghddfg.R.id.tv_tab)?.isSelected = false
            }
            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {}
        }
        
        // 设置新的监听器
        binding?.tabLayout?.setTag(com.zalberio.nfghddfg.R.id.tab_selected_listener, tabSelectedListener)
        binding?.tabLayout?.addOnTabSelectedListener(tabSelectedListener)

        // 在TabLayout设置完成后，为每个Tab设置自定义视图
        setupCustomTabs()

        // 隐藏TabLayout自带指示器，使用自定义实现
        binding?.tabLayout?.setSelectedTabIndicator(null)
        binding?.tabLayout?.setSelectedTabIndicatorColor(0)

        LogUtils.d("PhotoFragment", "TabLayout设置完成")
    }

    /**
     * Assumes tabCount equals categoryList.size, because categoryList[i] is read for each tab
     * index.
     */
    private fun setupCustomTabs() {
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            val view = layoutInflater.inflate(com.zalberio.nfghddfg.R.layout.item_tab_custom, null)
            val tvTab = view.findViewById<android.widget.TextView>(com.zalberio.nfghddfg.R.id.tv_tab)
            tvTab.text = categoryList[i].name
            // 设置初始选择状态
            tvTab.isSelected = binding?.tabLayout?.selectedTabPosition == i
            tab?.customView = view
        }
    }

    /**
     * Page data is handed to the adapter keyed by category name. associate keeps the last pair for
     * a repeated key, so two categories both named "A" share the later one's templates. Categories
     * with null ids all read the list stored under 0.
     */
    private fun setupViewPager() {
        LogUtils.d("PhotoFragment", "开始设置ViewPager2")
        
        // 准备分类标题和数据
        val categoryTitles = categoryList.map { it.name ?: "未知分类" }
        val categoryDataMap = categoryList.associate { category ->
            val categoryId = category.id ?: 0L
            val moduleList = categoryModuleMap[categoryId] ?: emptyList()
            (category.name ?: "未知分类") to moduleList
        }
        
        // 创建适配器
        viewPagerAdapter = PhotoCategoryPagerAdapter(requireActivity(), categoryTitles, categoryDataMap)
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // 设置页面切换监听
        binding?.viewPager?.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            // Selecting an already selected tab makes TabLayout report a reselect, which is empty
            // here. That stops the page-to-tab-to-page echo from repeating.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    
                    // 同步更新TabLayout选中状态
                    binding?.tabLayout?.getTabAt(position)?.select()
                    
                    // 同时更新AllTabsAdapter的选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    LogUtils.d("PhotoFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        })
        
        LogUtils.d("PhotoFragment", "ViewPager2设置完成")
    }

    /**
     * The grid is built from the same titles in the same order, so a grid index maps to a tab and
     * a page. Clicking a cell syncs the tab, the pager and the highlight, then closes the overlay.
     */
    private fun setupAllTabsAdapter() {
        LogUtils.d("PhotoFragment", "开始设置AllTabsAdapter")
        
        val categoryTitles = categoryList.map { it.name ?: "未知分类" }
        
        allTabsAdapter = QZAllTabsAdapter(categoryTitles, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                selectedCategoryPosition = position
                
                // 更新TabLayout选中状态
                binding?.tabLayout?.getTabAt(position)?.select()
                
                // 更新主页面选中状态
                binding?.viewPager?.setCurrentItem(position, true)
                
                // 更新AllTabsAdapter的选中状态
                allTabsAdapter?.setSelectedIndex(position)
                
                // 隐藏遮罩
                toggleAllTabsOverlay(false)
                
                LogUtils.d("PhotoFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, position: $position")
            }
        }
        
        // 通过findViewById获取GridView
        val gvAllTabs = binding?.root?.findViewById<android.widget.GridView>(com.zalberio.nfghddfg.R.id.gvAllTabs)
        gvAllTabs?.adapter = allTabsAdapter
        
        // 设置更多Tab按钮点击事件
        binding?.ivMoreTab?.setOnClickListener {
            // Only opens the overlay. It closes again when a grid cell is clicked.
            toggleAllTabsOverlay(true)
        }
        
        LogUtils.d("PhotoFragment", "AllTabsAdapter设置完成")
    }

    /**
     * Shows or hides the overlay and grid together. The TabLayout is made INVISIBLE rather than
     * GONE while open, so it keeps its space in the layout.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        // 通过findViewById获取遮罩相关的View
        val layoutAllTabsOverlay = binding?.root?.findViewById<android.view.View>(com.zalberio.nfghddfg.R.id.layoutAllTabsOverlay)
        val gvAllTabs = binding?.root?.findViewById<android.widget.GridView>(com.zalberio.nfghddfg.R.id.gvAllTabs)
        
        layoutAllTabsOverlay?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        gvAllTabs?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        
        // TabLayout的父容器（当前未使用）
        val tabParent = binding?.tabLayout?.parent as? View
        
        // 隐藏TabLayout
        binding?.tabLayout?.visibility = if (show) android.view.View.INVISIBLE else android.view.View.VISIBLE
    }

    /**
     * Does nothing until setupViewPager has created the first adapter. Otherwise it rebuilds the
     * title list and name-keyed data the same way and replaces the adapter.
     */
    private fun updateViewPagerData() {
        // 重新设置ViewPager2数据
        if (viewPagerAdapter == null) return
                    val categoryTitles = categoryList.map { it.name ?: "未知分类" }
        val categoryDataMap = categoryList.associate { category ->
            val categoryId = category.id ?: 0L
            val moduleList = categoryModuleMap[categoryId] ?: emptyList()
            (category.name ?: "未知分类") to moduleList
        }
        viewPagerAdapter = PhotoCategoryPagerAdapter(requireActivity(), categoryTitles, categoryDataMap)
        binding?.viewPager?.adapter = viewPagerAdapter
    }

    // 检查并更新列表，只有所有分类数据都获取完成后才更新
    private fun checkAndUpdateList() {
        // 检查是否所有分类的数据都已获取完成
        val allCategoriesLoaded = categoryList.all { category ->
            val categoryId = category.id ?: 0L
            // Any category with a null id is stored under key 0. A single response for key 0
            // therefore counts as loaded for all of them.
            categoryModuleMap.containsKey(categoryId)
        }
        
        // Order matters: tabs come first so the pager's page callback has tabs to select, and the
        // grid last. Any later answer that finds the map complete runs all three setups again.
        if (allCategoriesLoaded) {
            LogUtils.d("PhotoFragment", "所有分类的模板数据都已获取完成，开始更新列表")
            
            // 设置TabLayout
            setupTabLayout()
            
            // 设置ViewPager2
            setupViewPager()
            
            // 设置并显示所有Tabs下拉布局
            setupAllTabsAdapter()
        } else {
            LogUtils.d("PhotoFragment", "还有部分分类的模板数据未获取完成，继续等待")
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
