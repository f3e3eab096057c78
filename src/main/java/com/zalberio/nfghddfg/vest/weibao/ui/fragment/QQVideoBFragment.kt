/*
 * Shows a tabbed category screen. On init it shows or hides the points and VIP UI based on a free
 * flag and fetches the user's points. It then loads categories for the tab and builds a TabLayout,
 * an all-tabs grid overlay and a ViewPager2 with one page per category. Last, it loads banners and
 * splits them into a header carousel and a horizontally snapping kv row. The TabLayout, pager and
 * grid stay in step through selectedCategoryPosition: each one's handler pushes a new index into
 * the other two. Banner loading starts only from the category success callback, so it uses the
 * tabId that callback set.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentVideoBWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VideoBCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * Fragment whose view comes from FragmentVideoBWeibaoBinding; setup runs from initView, and the
 * public refreshPoints, setTabId and handleBannerClick let other code reload points, switch tabs
 * or replay a kv click.
 */
class QQVideoBFragment : BaseFragment<FragmentVideoBWeibaoBinding>() {
    
    /**
     * Starts from the "tabId" argument or setTabId. Each successful category load then overwrites
     * it with the first returned tab's id. That value is what banner requests and every outgoing
     * intent carry.
     */
    private var tabId: Long = 0
    
    /**
     * Item clicks go to onModuleClick with the module and its position. The list is cleared
     * whenever the category or the tab changes.
     */
    private val adapter = TemplateAdapter({ module, position ->
        onModuleClick(module, position)
    }, "video")
    private val categoryDataManager = CategoryDataManager()
    /**
     * Paging state below is reset to page 1, more data available and not loading on every tab or
     * category switch.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var isLoading = false
    private var hasMoreData = true
    
    /**
     * The order of this list defines the index used by the tabs, the pager pages and the grid, so
     * index i in all three means categoryList[i].
     */
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    /**
     * The place-2 subset of the latest banner response; the whole list goes to
     * BannerCollectionActivity when a type-3 kv item is clicked.
     */
    private var kvBanners = listOf<SzkjModuleBannerRespAPPVO>()
    
    /**
     * Kept across updateKvList calls so the same helper is detached and reattached instead of a
     * new one competing for the RecyclerView's fling listener.
     */
    private var pagerSnapHelper: PagerSnapHelper? = null
    
    /**
     * Assigned only in setupAllTabsAdapter, so the tab and page callbacks check isInitialized
     * before using it.
     */
    private lateinit var allTabsAdapter: QZAllTabsAdapter
    private var selectedCategoryPosition = 0
    /**
     * Assigned in setupViewPager; updateViewPagerData rebuilds only after that has happened.
     */
    private lateinit var viewPagerAdapter: VideoBCategoryPagerAdapter
    /**
     * Held so the previous callback can be unregistered before a new one is registered, leaving
     * one callback on the pager after repeated setups.
     */
    private var pageChangeCallback: androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback? = null

    /**
     * Inflates without attaching to the container (last argument false), which the fragment view
     * setup requires.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoBWeibaoBinding {
        return FragmentVideoBWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * Order matters: UI visibility first, then points, then categories, whose success callback
     * builds tabs, pager and banners. The tabId argument falls back to 0 when arguments are null
     * or lack the key.
     */
    override fun initView() {
        tabId = arguments?.getLong("tabId", 0) ?: 0
        LogUtils.d("VideoBFragment", "初始化VideoBFragment，tabId: ${tabId}")
        
        updatePointsAndVipVisibility()
        setupPointsDisplay()
        
        setupByRecyclerView()
        
        loadCategoryData()
        
        binding?.homeVipImg?.let {
            ClickUtils.setOnClickListener(it) {
                LogUtils.d("VideoBFragment", "点击homeVipImg按钮")
                // A null callback value means no pay popup applies. A value with necessarily == 1
                // returns from the lambda early; any other value falls through.
                PayPopTriggerManager.triggerPayPop(requireContext(), "me", { payPopVo ->
                    if (payPopVo != null) {
                        LogUtils.d("VideoBFragment", "检测到付费弹窗配置或挽留弹窗关闭")
                        if (payPopVo.necessarily == 1) {
                            LogUtils.d("VideoBFragment", "硬卡模式，不继续流程")
                            return@triggerPayPop
                        }
                        LogUtils.d("VideoBFragment", "非硬卡模式，继续流程")
                    } else {
                        LogUtils.d("VideoBFragment", "无需显示付费弹窗，继续流程")
                    }
                }, true)
            }
        }
        
        // Uses binding!!, so this relies on the binding being set when initView runs; the purchase
        // page opens only when Const.isFree is false and receives the current points as the
        // "points" extra.
        ClickUtils.setOnClickListener(binding!!.pointsContainer) {
            if (!Const.isFree) {
                val intent = Intent(requireContext(), QZPointsBuyActivity::class.java)
                intent.putExtra("points", com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.getInstance().getPoints())
                startActivity(intent)
                LogUtils.d("VideoBFragment", "用户点击积分购买按钮，跳转到购买页，携带points=${com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.getInstance().getPoints()}")
            } else {
                LogUtils.d("VideoBFragment", "免费版本，积分购买功能已禁用")
            }
        }
    }

    /**
     * Both views become GONE in the free build and VISIBLE otherwise; any exception is caught and
     * logged so the rest of initView still runs.
     */
    private fun updatePointsAndVipVisibility() {
        Log.d("QQVideoBFragment","Const.isFree:"+Const.isFree)
        try {
            if (Const.isFree){
                //免费版本：隐藏积分和VIP相关UI
                binding?.pointsContainer?.visibility = View.GONE
                binding?.homeVipImg?.visibility = View.GONE
                LogUtils.d("VideoBFragment", "免费版本：隐藏积分和VIP相关UI")
            }else{
                //付费版本：显示积分和VIP相关UI
                binding?.pointsContainer?.visibility = View.VISIBLE
                binding?.homeVipImg?.visibility = View.VISIBLE
                LogUtils.d("VideoBFragment", "付费版本：显示积分和VIP相关UI")
            }
            
        } catch (e: Exception) {
            LogUtils.e("VideoBFragment", "更新积分和VIP UI显示时出错: ${e.message}")
        }
    }

    private fun setupPointsDisplay() {
        loadUserPoints()
    }
    
    /**
     * Creates a new PublicRepository per call. Success shows the returned points, or 0 when data
     * or points is null; an error shows "0". If binding is null when a callback arrives, the safe
     * calls skip the text update.
     */
    private fun loadUserPoints() {
        val publicRepository = PublicRepository()
        publicRepository.getUserInfo(object : BaseRepository.OnResponseListener<SzkjUserRespAPPVO> {
            override fun onSuccess(data: SzkjUserRespAPPVO?) {
                val points = data?.points ?: 0
                binding?.tvPointsValue?.text = points.toString()
                LogUtils.d("VideoBFragment", "获取用户积分成功: $points")
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VideoBFragment", "获取用户积分失败: $errorMsg")
                binding?.tvPointsValue?.text = "0"
            }
        })
    }
    
    /**
     * Public entry for other screens to re-fetch and redisplay the points after they change.
     */
    fun refreshPoints() {
        LogUtils.d("VideoBFragment", "刷新积分显示")
        loadUserPoints()
    }
    
    /**
     * Does nothing when the id is unchanged. Otherwise it resets paging, empties categories and
     * the module list, then reloads. loadCategoryData maps the id into 0..3, so for example
     * setTabId(7) requests tab 0.
     */
    fun setTabId(newTabId: Long) {
        if (tabId != newTabId) {
            tabId = newTabId
            LogUtils.d("VideoBFragment", "设置新的tabId: $newTabId")
            
            currentPage = 1
            hasMoreData = true
            isLoading = false
            categoryList = listOf()
            adapter.clear()
            
            loadCategoryData()
        }
    }
    
    private fun setupByRecyclerView() {
        LogUtils.d("VideoBFragment", "setupByRecyclerView被调用，但现在使用ViewPager2，跳过设置")
    }
    
    private fun loadCategoryData() {
        LogUtils.d("VideoBFragment", "开始加载分类数据，使用getCategoryData方法，tabId: $tabId")
        
        categoryDataManager.getCategoryData(
            tabId = when (tabId) {
                0L -> 0
                1L -> 1
                2L -> 2
                3L -> 3
                else -> 0
            },
            callback = object : CategoryDataManager.CategoryDataCallback {
                override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                    // The callback can arrive after the fragment is detached; continuing would
                    // reach requireContext and requireActivity in setupTabLayout, which throw when
                    // not attached.
                    if (!isAdded) return
                    LogUtils.d("VideoBFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                    this@QQVideoBFragment.categoryList = categories
                    
                    // A null id on the first tab becomes 0L; from here on banners and intents use
                    // this value, not the requested index.
                    tabId = tabList[0].id ?: 0L
                    LogUtils.d("VideoBFragment", "获取到的tabId: $tabId")
                    
                    for (category in categories) {
                        LogUtils.d("VideoBFragment", "二级分类: ${category.name}, ID: ${category.id}")
                    }
                    
                    // Tabs, grid and pager are built before the first category is selected, so
                    // their index 0 exists when selectedCategoryPosition is set.
                    setupTabLayout()
                    
                    // With no categories nothing is selected, but banners still load below.
                    if (categories.isNotEmpty()) {
                        val firstCategoryId = categories.first().id ?: 0L
                        selectedCategoryPosition = 0
                        LogUtils.d("VideoBFragment", "开始加载第一个分类的模板数据，categoryId: $firstCategoryId, selectedCategoryPosition: $selectedCategoryPosition")
                        loadModuleDataWithCategory(firstCategoryId, true)
                    }
                    
                    // Runs last so the request uses the tabId assigned above.
                    loadBannerData()
                }

                // Failure is only logged; tabs, pager and banners keep whatever they showed
                // before.
                override fun onError(errorMsg: String) {
                    LogUtils.e("VideoBFragment", "分类数据获取失败: $errorMsg")
                }
            }
        )
    }
    
    private fun loadBannerData() {
        LogUtils.d("VideoBFragment", "开始加载Banner数据，tabId: $tabId")
        
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("VideoBFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // Banners with place 1 feed the header carousel and place 2 the kv row; any other
                // place value is dropped.
                val headerBanners = bannerList.filter { it.place == 1 }
                kvBanners = bannerList.filter { it.place == 2 }
                
                LogUtils.d("VideoBFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kvBanners.size}")
                
                if (headerBanners.isNotEmpty()) {
                    binding?.banner?.visibility = View.VISIBLE
                    
                    // Header clicks branch on the banner's type. Unlike handleBannerClick, type 2
                    // here always opens TemplateDetailActivity, and type 3 passes the header list.
                    val simpleAdapter = QZBannerSimpleAdapter(headerBanners) { banner, position ->
                        LogUtils.d("VideoBFragment", "点击Banner: ${banner.name}, position: $position, type: ${banner.type}, relationParam: ${banner.relationParam}")
                        
                        UmengEventTracker.trackVideoClick(requireContext(), "banner", bannerId = banner.id?.toString())
                        
                        // A null type becomes 0 and falls to the else branch, which only logs.
                        when (banner.type ?: 0) {
                            1 -> {
                                LogUtils.d("VideoBFragment", "跳转到更多模板页面，relationParam: ${banner.relationParam ?: ""}")
                                
                                // Null, empty or non-numeric relationParam parses to 0. Example:
                                // "15" gives 15, and indexOfFirst returns that category's index,
                                // or -1 when no category has id 15.
                                val targetCategoryId = (banner.relationParam ?: "").toLongOrNull() ?: 0L
                                val targetCategoryIndex = categoryList.indexOfFirst { it.id == targetCategoryId }
                                
                                if (targetCategoryIndex >= 0) {
                                    val intent = android.content.Intent(requireContext(), QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "VideoBFragment")
                                    intent.putExtra("selectedCategoryId", targetCategoryId)
                                    intent.putExtra("selectedCategoryPosition", targetCategoryIndex)
                                    startActivity(intent)
                                    LogUtils.d("VideoBFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $targetCategoryId, position: $targetCategoryIndex")
                                } else {
                                    // With no match the first category and position 0 are sent; an
                                    // empty categoryList sends id 0.
                                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                                    val intent = android.content.Intent(requireContext(), QZMoreTemplateActivity::class.java)
                                    intent.putExtra("tabId", tabId)
                                    intent.putExtra("source", "VideoBFragment")
                                    intent.putExtra("selectedCategoryId", firstCategoryId)
                                    intent.putExtra("selectedCategoryPosition", 0)
                                    startActivity(intent)
                                    LogUtils.d("VideoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                                }
                            }
                            // The id is parsed and turned back into a string, so "abc" is sent as
                            // "0" and "0015" as "15".
                            2 -> {
                                UmengEventTracker.trackPhotoClick(requireContext(), "module",
                                    ((banner.relationParam ?: "").toLongOrNull() ?: 0L).toString())
                                
                                val intent = android.content.Intent(requireContext(), TemplateDetailActivity::class.java)
                                intent.putExtra("template_id", ((banner.relationParam ?: "").toLongOrNull() ?: 0L).toString())
                                intent.putExtra("template_title", banner.name ?: "")
                                intent.putExtra("source", "VideoBFragment")
                                startActivity(intent)
                            }
                            // The same parsed relationParam goes in both categoryId and moduleId;
                            // parentId carries the tabId set by the category load.
                            3 -> {
                                val intent = android.content.Intent(requireContext(), BannerCollectionActivity::class.java)
                                intent.putExtra("bannerList", ArrayList(headerBanners))
                                intent.putExtra("source", "VideoBFragment")
                                intent.putExtra("loadMode", "moduleInfo")
                                intent.putExtra("parentId", tabId)
                                intent.putExtra("categoryId", (banner.relationParam ?: "").toLongOrNull() ?: 0L)
                                intent.putExtra("moduleId", (banner.relationParam ?: "").toLongOrNull() ?: 0L)
                                intent.putExtra("moduleName", banner.name ?: "")
                                startActivity(intent)
                            }
                            // Type 4 only logs; no page is opened.
                            4 -> {
                                LogUtils.d("VideoBFragment", "跳转到Web页面")
                            }
                            else -> {
                                LogUtils.w("VideoBFragment", "未知的Banner类型: ${banner.type ?: 0}")
                            }
                        }
                    }
                    
                    // The adapter is set before start() so the carousel starts with these banners.
                    binding?.banner?.adapter = simpleAdapter
                    binding?.banner?.start()
                    LogUtils.d("VideoBFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    binding?.banner?.visibility = View.GONE
                    LogUtils.w("VideoBFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                if (kvBanners.isNotEmpty()) {
                    binding?.kvContainer?.visibility = View.VISIBLE
                    binding?.rvKv?.visibility = View.VISIBLE
                    
                    // The icon comes from banner.url, not banner.icon; null url or name becomes
                    // "".
                    val kvItems = kvBanners.map { banner ->
                        KvItem(
                            iconUrl = banner.url ?: "",
                            title = banner.name ?: ""
                        )
                    }
                    
                    for (banner in kvBanners) {
                        LogUtils.d("VideoBFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, RelationParam: ${banner.relationParam}")
                    }
                    
                    // Both lists are passed in the same order so a clicked kv position maps back
                    // to its banner.
                    updateKvList(kvItems, kvBanners)
                    LogUtils.d("VideoBFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    binding?.kvContainer?.visibility = View.GONE
                    binding?.rvKv?.visibility = View.GONE
                    LogUtils.w("VideoBFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }

            // On failure the carousel and both kv views are hidden, whatever they showed before.
            override fun onError(errorMsg: String) {
                binding?.banner?.visibility = View.GONE
                binding?.kvContainer?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                LogUtils.e("VideoBFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * Builds a new KvAdapter with a horizontal LinearLayoutManager on rvKv and attaches the shared
     * PagerSnapHelper so flings settle on one position.
     */
    private fun updateKvList(kvItems: List<KvItem>, banners: List<SzkjModuleBannerRespAPPVO>) {
        LogUtils.d("VideoBFragment", "更新金刚位列表，数据数量: ${kvItems.size}")
        
        // An empty list returns early, keeping the previous adapter and snap helper in place.
        if (kvItems.isEmpty()) {
            LogUtils.w("VideoBFragment", "金刚位数据为空，不更新")
            return
        }
        
        // The bounds check guards against a position outside banners when the two lists differ in
        // length.
        val kvAdapter = KvAdapter(kvItems) { position ->
            if (position < banners.size) {
                val banner = banners[position]
                handleBannerClick(banner)
            }
        }
        
        // If the fragment has no context, the method returns here before the layout manager and
        // adapter are set.
        val layoutManager = LinearLayoutManager(context ?: return, LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter
        
        // Rounds up to groups of five: 7 items give (7 + 4) / 5 = 2, 5 items give 1, 1 item gives
        // 1.
        val pageCount = (kvItems.size + 4) / 5
        
        // A RecyclerView takes one OnFlingListener, and SnapHelper.attachToRecyclerView throws
        // IllegalStateException when another is set. Detaching the held helper first clears its
        // own listener before reattaching.
        binding?.rvKv?.let { recyclerView ->
            pagerSnapHelper?.attachToRecyclerView(null)
            
            if (pagerSnapHelper == null) {
                pagerSnapHelper = PagerSnapHelper()
            }
            // If a different SnapHelper still holds the listener, the catch detaches it and tries
            // again.
            try {
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
            } catch (e: IllegalStateException) {
                LogUtils.w("VideoBFragment", "SnapHelper已存在，先分离再附加: ${e.message}")
                try {
                    // Reads RecyclerView's private mOnFlingListener by reflection. If the field is
                    // missing or access fails, the error is logged and the retry below still runs.
                    val field = RecyclerView::class.java.getDeclaredField("mOnFlingListener")
                    field.isAccessible = true
                    val currentOnFlingListener = field.get(recyclerView)
                    if (currentOnFlingListener != null && currentOnFlingListener is SnapHelper) {
                        currentOnFlingListener.attachToRecyclerView(null)
                        LogUtils.d("VideoBFragment", "已分离现有的SnapHelper")
                    }
                } catch (ex: Exception) {
                    LogUtils.e("VideoBFragment", "分离现有SnapHelper失败: ${ex.message}", ex)
                }
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
            }
        }
        
        LogUtils.d("VideoBFragment", "金刚位列表更新完成，adapter数量: ${kvAdapter.itemCount}, 页数: $pageCount")
    }

    private fun loadModuleData(isRefresh: Boolean = false) {
        LogUtils.d("VideoBFragment", "loadModuleData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    private fun loadMoreData() {
        LogUtils.d("VideoBFragment", "loadMoreData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    private fun loadModuleDataWithCategory(categoryId: Long, isRefresh: Boolean = false) {
        LogUtils.d("VideoBFragment", "loadModuleDataWithCategory被调用，但现在使用ViewPager2，跳过操作")
    }
    
    /**
     * Rebuilds the tabs from categoryList, then sets up the custom tab views, the grid overlay and
     * the pager, in that order.
     */
    private fun setupTabLayout() {
        LogUtils.d("VideoBFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        // Listeners are cleared before the tabs are removed, and the new listener is added only
        // after all tabs exist. The automatic selection of the first added tab therefore fires no
        // handler.
        binding?.tabLayout?.clearOnTabSelectedListeners()
        binding?.tabLayout?.removeAllTabs()
        
        for (category in categoryList) {
            // Asserts the binding and tab exist; tabs are added in categoryList order, so tab i is
            // category i.
            binding?.tabLayout?.addTab(binding?.tabLayout?.newTab()?.setText(category.name)!!)
        }
        
        binding?.tabLayout?.addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                // The bounds check ignores a selection whose index has no category, though the
                // text highlight below still runs.
                if (tab.position < categoryList.size) {
                    val categoryId = categoryList[tab.position].id ?: 0L
                    
                    selectedCategoryPosition = tab.position
                    LogUtils.d("VideoBFragment", "选中Tab: ${categoryList[tab.position].name}, categoryId: $categoryId, position: ${tab.position}")
                    
                    UmengEventTracker.trackVideoClick(requireContext(), "category", categoryId = categoryId.toString())
                    
                    // The pager's page callback then selects this same tab again; TabLayout sends
                    // that to onTabReselected, which is empty, so the two handlers do not loop.
                    binding?.viewPager?.setCurrentItem(tab.position, true)
                    
                    if (this@QQVideoBFragment::allTabsAdapter.isInitialized) {
                        allTabsAdapter.setSelectedIndex(tab.position)
                    }
                    
                    // Resets paging and empties the module list before requesting the new
                    // category's data.
                    currentPage = 1
                    hasMoreData = true
                    isLoading = false
                    adapter.clear()
                    LogUtils.d("VideoBFragment", "Tab切换，重置状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
                    
                    loadModuleDataWithCategory(categoryId, true)
                }
                
                // The tab text's isSelected flag drives its selected-state styling;
                // onTabUnselected clears it.
                tab.customView?.findViewById<TextView>(R.id.tv_tab)?.let { textView ->
                    textView.isSelected = true
                }
            }

            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                tab.customView?.findViewById<TextView>(R.id.tv_tab)?.let { textView ->
                    textView.isSelected = false
                }
            }

            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
            }
        })
        
        // Runs after the tabs exist, because it walks tabCount and indexes categoryList by tab
        // position.
        setupCustomTabs()
        
        // The null drawable and colour 0 remove the built-in underline, leaving the custom tab
        // views to show selection.
        binding?.tabLayout?.setSelectedTabIndicator(null)
        binding?.tabLayout?.setSelectedTabIndicatorColor(0)
        
        setupAllTabsAdapter()
        
        LogUtils.d("VideoBFragment", "TabLayout设置完成")
        
        setupViewPager()
    }
    
    /**
     * For each tab it inflates item_tab_custom with no parent and sets the text from
     * categoryList[i]. The selected flag is set only on the currently selected tab, which is the
     * first one after a rebuild.
     */
    private fun setupCustomTabs() {
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            val customView = LayoutInflater.from(requireContext()).inflate(R.layout.item_tab_custom, null)
            val textView = customView.findViewById<TextView>(R.id.tv_tab)
            // The index is safe because setupTabLayout just created exactly one tab per category.
            textView.text = categoryList[i].name
            
            val isSelected = binding?.tabLayout?.selectedTabPosition == i
            textView.isSelected = isSelected
            
            tab?.customView = customView
        }
    }
    
    private fun setupAllTabsAdapter() {
        // A null name is shown as a fixed placeholder. The grid opens with
        // selectedCategoryPosition highlighted, so a rebuild keeps the last chosen index.
        val tabNames = categoryList.map { it.name ?: "未知分类" }
        // The property is reassigned on every setupTabLayout call, and the click handler below
        // refers to the property, so it always uses the latest instance.
        allTabsAdapter = QZAllTabsAdapter(tabNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                // A null id becomes 0L.
                val categoryId = categoryList[position].id ?: 0L
                
                selectedCategoryPosition = position
                
                UmengEventTracker.trackVideoClick(requireContext(), "category", categoryId = categoryId.toString())
                
                // Selecting the tab also runs the TabLayout listener, which moves the pager,
                // updates the grid and resets paging with the same index. The steps below repeat
                // that work.
                binding?.tabLayout?.getTabAt(position)?.select()
                
                binding?.viewPager?.setCurrentItem(position, true)
                
                allTabsAdapter.setSelectedIndex(position)
                
                currentPage = 1
                hasMoreData = true
                adapter.clear()
                
                loadModuleDataWithCategory(categoryId, true)
                
                // Closing the overlay after a choice restores the tab strip and the more button.
                toggleAllTabsOverlay(false)
                
                LogUtils.d("VideoBFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position")
            }
        }
        
        // Found by id on the root view; if the layout lacks gvAllTabs the adapter is not attached.
        val gridView = binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)
        gridView?.adapter = allTabsAdapter
        
        // The more button opens the overlay and btnCollapse closes it; both click handlers are set
        // again on every rebuild.
        binding?.ivMoreTab?.let { ivMoreTab ->
            ClickUtils.setOnClickListener(ivMoreTab) {
                toggleAllTabsOverlay(true)
            }
        }
        
        binding?.root?.findViewById<android.widget.LinearLayout>(R.id.btnCollapse)?.let { btnCollapse ->
            ClickUtils.setOnClickListener(btnCollapse) {
                toggleAllTabsOverlay(false)
            }
        }
    }
    
    /**
     * When shown, the tab strip and more button turn INVISIBLE, keeping their space, and the
     * overlay turns VISIBLE. Hiding reverses this and sets the overlay to GONE.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val layoutAllTabsOverlay = binding?.root?.findViewById<android.widget.LinearLayout>(R.id.layoutAllTabsOverlay)
        val tabLayoutContainer = binding?.tabLayout?.parent as? View
        
        if (show) {
            binding?.tabLayout?.visibility = View.INVISIBLE
            binding?.ivMoreTab?.visibility = View.INVISIBLE
            layoutAllTabsOverlay?.visibility = View.VISIBLE
        } else {
            binding?.tabLayout?.visibility = View.VISIBLE
            binding?.ivMoreTab?.visibility = View.VISIBLE
            layoutAllTabsOverlay?.visibility = View.GONE
        }
        
        LogUtils.d("VideoBFragment", "切换AllTabsOverlay显示状态: $show")
    }
    
    
    /**
     * PayPopManager's viewType == 0 selects TemplateDetailVestActivity, otherwise
     * TemplateDetailActivity; a null module id is sent as "".
     */
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("VideoBFragment", "点击模板: ${module.name}, position: $position")
        
        UmengEventTracker.trackVideoClick(requireContext(), "module", moduleId = module.id?.toString())
        
        val isApproveMode = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().viewType == 0
        LogUtils.d("VideoBFragment", "是否审核模式: $isApproveMode")
        
        val intent = Intent(requireContext(), if (isApproveMode) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java)
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        intent.putExtra("source", "VideoBFragment")
        startActivity(intent)
    }
    
    /**
     * Handles kv clicks through KvAdapter. Type 2 chooses the detail activity by viewType and
     * sends relationParam unparsed. Type 3 logs a collect event and passes kvBanners. Any unknown
     * type also shows a toast.
     */
    fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        LogUtils.d("VideoBFragment", "点击金刚位: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        UmengEventTracker.trackVideoClick(requireContext(), "banner", bannerId = banner.id?.toString())
        
        when (banner.type ?: 0) {
            1 -> {
                LogUtils.d("VideoBFragment", "跳转到更多模板页面，relationParam: ${banner.relationParam ?: ""}")
                
                // Same parsing as the header click: null or non-numeric relationParam gives 0, and
                // a missing category gives index -1, which takes the fallback branch.
                val targetCategoryId = (banner.relationParam ?: "").toLongOrNull() ?: 0L
                val targetCategoryIndex = categoryList.indexOfFirst { it.id == targetCategoryId }
                
                if (targetCategoryIndex >= 0) {
                    val intent = android.content.Intent(requireContext(), QZMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId)
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", targetCategoryId)
                    intent.putExtra("selectedCategoryPosition", targetCategoryIndex)
                    startActivity(intent)
                    LogUtils.d("VideoBFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $targetCategoryId, position: $targetCategoryIndex")
                } else {
                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                    val intent = android.content.Intent(requireContext(), QZMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId)
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", firstCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    startActivity(intent)
                    LogUtils.d("VideoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                }
            }
            2 -> {
                LogUtils.d("VideoBFragment", "跳转到模板详情页面，relationParam: ${banner.relationParam ?: ""}")
                val isApproveMode = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().viewType == 0
                val intent = android.content.Intent(requireContext(), if (isApproveMode) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java)
                // The raw relationParam string is passed, or "" when null, unlike the header path,
                // which parses it to a number first.
                intent.putExtra("template_id", banner.relationParam ?: "")
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "VideoBFragment")
                startActivity(intent)
                LogUtils.d("VideoBFragment", "跳转到模板详情页面: ${banner.name}")
            }
            3 -> {
                // Only this kv type-3 path logs a collect event; the header type-3 path does not.
                UmengEventTracker.trackVideoClick(requireContext(), "collect", collectId = banner.relationParam ?: "")
                
                val intent = android.content.Intent(requireContext(), BannerCollectionActivity::class.java)
                intent.putExtra("bannerList", ArrayList(kvBanners))
                intent.putExtra("source", "VideoBFragment")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", tabId)
                intent.putExtra("categoryId", (banner.relationParam ?: "").toLongOrNull() ?: 0L)
                intent.putExtra("moduleId", (banner.relationParam ?: "").toLongOrNull() ?: 0L)
                intent.putExtra("moduleName", banner.name ?: "")
                startActivity(intent)
                LogUtils.d("VideoBFragment", "跳转到Banner集合界面: ${banner.name}")
            }
            4 -> {
                LogUtils.d("VideoBFragment", "跳转到Web页面")
            }
            else -> {
                LogUtils.w("VideoBFragment", "未知的Banner类型: ${banner.type ?: 0}")
                ToastUtil.show(requireContext(), "功能暂不可用")
            }
        }
    }
    
    /**
     * Builds a new pager adapter from categoryList and tabId, then re-registers the page callback
     * that keeps the tab strip and grid in step with swipes.
     */
    private fun setupViewPager() {
        LogUtils.d("VideoBFragment", "开始设置ViewPager2")
        
        val tabNames = categoryList.map { it.name ?: "未知分类" }
        
        // Keyed by category name with empty lists, so two categories with the same name, or two
        // null names, share one entry.
        val categoryTemplateMap = mutableMapOf<String, List<com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO>>()
        
        for (category in categoryList) {
            val categoryId = category.id?.toLong() ?: 0L
            val categoryName = category.name ?: "未知分类"
            
            categoryTemplateMap[categoryName] = emptyList()
        }
        
        viewPagerAdapter = VideoBCategoryPagerAdapter(
            fragmentActivity = requireActivity(),
            categoryList = categoryList,
            categoryModuleMap = categoryTemplateMap,
            tabId = tabId
        )
        
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // The old callback is removed first so a rebuild leaves one callback, not one per call.
        pageChangeCallback?.let { binding?.viewPager?.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                
                // The bounds check ignores positions outside categoryList. Selecting the tab runs
                // the TabLayout listener, which resets paging for this index as well.
                if (position < categoryList.size) {
                    selectedCategoryPosition = position
                    
                    binding?.tabLayout?.getTabAt(position)?.select()
                    
                    if (this@QQVideoBFragment::allTabsAdapter.isInitialized) {
                        allTabsAdapter.setSelectedIndex(position)
                    }
                    
                    LogUtils.d("VideoBFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        }
        pageChangeCallback?.let { binding?.viewPager?.registerOnPageChangeCallback(it) }
        
        LogUtils.d("VideoBFragment", "ViewPager2设置完成")
    }
    
    /**
     * Does nothing before setupViewPager has run. Otherwise it swaps in a new adapter built from
     * the current categories and tabId, leaving the registered page callback in place.
     */
    private fun updateViewPagerData() {
        if (::viewPagerAdapter.isInitialized) {
            val tabNames = categoryList.map { it.name ?: "未知分类" }
            val categoryTemplateMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            
            for (category in categoryList) {
                val categoryId = category.id?.toLong() ?: 0L
                val categoryName = category.name ?: "未知分类"
                
                categoryTemplateMap[categoryName] = emptyList()
            }
            
            viewPagerAdapter = VideoBCategoryPagerAdapter(
                fragmentActivity = requireActivity(),
                categoryList = categoryList,
                categoryModuleMap = categoryTemplateMap,
                tabId = tabId
            )
            
            binding?.viewPager?.adapter = viewPagerAdapter
        }
    }
    
    companion object {
        /**
         * Stores tabId under "tabId", the key initView reads when the fragment starts.
         */
        fun newInstance(tabId: Long): QQVideoBFragment {
            val fragment = QQVideoBFragment()
            val args = Bundle()
            args.putLong("tabId", tabId)
            fragment.arguments = args
            return fragment
        }
    }
}
