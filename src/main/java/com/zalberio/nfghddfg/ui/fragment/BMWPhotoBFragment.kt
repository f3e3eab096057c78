/*
 * Builds a photo-template home screen: it shows the user's points and a VIP entry, loads
 * categories and then banners through CategoryDataManager, and keeps a TabLayout, an
 * all-categories grid overlay and a ViewPager2 on the same category. The categoryList stored by
 * loadCategoryData supplies the tab labels, the overlay names, the pager pages and the lookup in
 * handleBannerClick, so it is assigned before setupTabLayout builds any of them. Banners are
 * requested only after categories succeed, because that request uses the tabId picked from the
 * returned tab list. A points-gift entry, capped per day, plays a rewarded video and then reports
 * it through PublicRepository. Template and banner clicks start other activities, with the target
 * and extras chosen by the banner type or by PayPopManager's viewType.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.FragmentPhotoBBinding
import com.zalberio.nfghddfg.model.KvItem
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.ui.adapter.PhotoBCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.miberen.mmps.ad.AdServiceFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every view access goes through the nullable binding with safe calls, so a network callback that
 * arrives after the view is destroyed changes nothing on screen instead of throwing.
 */
class BMWPhotoBFragment : BaseFragment<FragmentPhotoBBinding>() {
    
    companion object {
        /**
         * Stores the tab id under the "tabId" key, which initView reads back with a default of 0
         * when the fragment is created without arguments.
         */
        fun newInstance(tabId: Long): BMWPhotoBFragment {
            val fragment = BMWPhotoBFragment()
            val args = Bundle()
            args.putLong("tabId", tabId)
            fragment.arguments = args
            return fragment
        }
    }
    
    /**
     * Item clicks are forwarded to onModuleClick with the clicked module and its position. The
     * list is cleared whenever the selected category or the tab id changes.
     */
    private val adapter = TemplateAdapter({ module, position ->
        onModuleClick(module, position)
    }, "photo")
    /**
     * currentPage, isLoading and hasMoreData are reset to 1, false and true together whenever the
     * category or tab changes.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var isLoading = false
    private var hasMoreData = true
    
    /**
     * Starts from the arguments, then loadCategoryData overwrites it with the id picked from the
     * fetched tab list. The value is passed to the banner request, the pager adapter and the
     * extras of the more-templates and banner-collection screens.
     */
    internal var tabId: Long = 0L
    
    /**
     * One manager instance serves both the category request and the banner request.
     */
    private val categoryDataManager = CategoryDataManager()
    
    /**
     * Its order defines the index used by the tabs, the overlay grid and the pager pages, which is
     * why every position handler first checks position < categoryList.size.
     */
    internal var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    
    /**
     * Holds only the place == 2 banners from the last banner load; the type 3 click branch passes
     * this whole list to BannerCollectionActivity.
     */
    private var kvBanners: List<SzkjModuleBannerRespAPPVO> = emptyList()
    
    
    
    private var viewPager: ViewPager2? = null
    private var viewPagerAdapter: PhotoBCategoryPagerAdapter? = null

    /**
     * Shared selection index, updated by the tab listener, the overlay grid and the pager
     * callback, and passed to QZAllTabsAdapter as its starting selection.
     */
    private var selectedCategoryPosition = 0
    
    private var allTabsAdapter: QZAllTabsAdapter? = null
    /**
     * Kept in a field so that setupViewPager can unregister the previous callback before
     * registering a new one when the tabs are rebuilt, which stops a second callback from syncing
     * the tabs twice.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoBBinding {
        return FragmentPhotoBBinding.inflate(inflater, container, false)
    }
    
    /**
     * tabId is read from the arguments first. The visibility of the points and VIP views is set
     * before the points request starts. setupPointsGift runs last and hides its container before
     * checking anything.
     */
    override fun initView() {
        tabId = arguments?.getLong("tabId", 0L) ?: 0L
        LogUtils.d("PhotoBFragment", "初始化PhotoBFragment，tabId: $tabId")
        
        updatePointsAndVipVisibility()
        setupPointsDisplay()
        
        setupByRecyclerView()
        setupHomeVipImgClick()
        loadCategoryData()
        
        setupPointsGift()
    }
    
    /**
     * In the free build (Const.isFree) both the points container and the VIP image are hidden;
     * otherwise both are shown. Any exception while doing so is only logged.
     */
    private fun updatePointsAndVipVisibility() {
        try {
            if (Const.isFree) {
                binding?.pointsContainer?.visibility = View.GONE
                binding?.homeVipImg?.visibility = View.GONE
                LogUtils.d("PhotoBFragment", "免费版本：隐藏积分和VIP相关UI")
            } else {
                binding?.pointsContainer?.visibility = View.VISIBLE
                binding?.homeVipImg?.visibility = View.VISIBLE
                LogUtils.d("PhotoBFragment", "付费版本：显示积分和VIP相关UI")
            }
        } catch (e: Exception) {
            LogUtils.e("PhotoBFragment", "更新积分和VIP UI显示时出错: ${e.message}")
        }
    }

    /**
     * The container is hidden first, so every early return below leaves the entry hidden. It stays
     * hidden in the free build, when the channel checks fail, for an active member, or without a
     * user access token.
     */
    private fun setupPointsGift() {
        val container = binding?.pointsGiftContainer ?: return
        container.visibility = View.GONE
        if (Const.isFree) return
        if (!ChannelUtils.isHuaweiChannel()) return
        if (ChannelUtils.isOppoChannel()) return
        if (UserInfoManager.getInstance().isActiveMember) return
        if (!TokenManager.hasUserAccessToken()) return
        
        val sp = SharedPreferencesManager.getInstance()
        // The stored day is compared with today's yyyyMMdd string; when they differ, the stored
        // count is treated as 0. For example, a count of 5 saved on an earlier day still shows the
        // entry, while 5 saved today hides it.
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        var lastDay = sp.getString("ad_points_gift_date", "")
        var count = sp.getInt("ad_points_gift_count", 0)
        if (lastDay != today) count = 0
        LogUtils.d("PointsGiftPhoto", "检查今日积分礼包次数: lastDay=$lastDay today=$today count=$count")
        
        // The daily limit is 5, the same limit handlePointsGiftClick checks again on click.
        if (count >= 5) {
            LogUtils.d("PointsGiftPhoto", "今日积分礼包次数已达上限，隐藏入口")
            return
        }
        
        try { container.visibility = View.VISIBLE } catch (_: Exception) {}
        // The click goes through ClickUtils instead of a plain listener; the gift flow itself runs
        // in handlePointsGiftClick.
        ClickUtils.setOnClickListener(container) {
            handlePointsGiftClick()
        }
    }
    
    /**
     * Repeats the channel, login and daily-count checks at click time, because the user may log
     * out or reach the limit while the fragment stays on screen.
     */
    private fun handlePointsGiftClick() {
        if (!ChannelUtils.isHuaweiChannel()) return
        if (!TokenManager.hasUserAccessToken()) {
            ToastUtil.show(requireContext(), "请先登录后再获取积分")
            return
        }
        
        val sp = SharedPreferencesManager.getInstance()
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastDay = sp.getString("ad_points_gift_date", "")
        // Uses the same rule as setupPointsGift: the stored count counts only when the stored day
        // equals today, otherwise it is 0.
        val count = if (lastDay == today) sp.getInt("ad_points_gift_count", 0) else 0
        LogUtils.d("PointsGiftPhoto", "点击前检查次数: lastDay=$lastDay today=$today count=$count")
        
        // When the limit is reached, the entry is hidden at once and a toast is shown, with no ad
        // played.
        if (count >= 5) {
            LogUtils.d("PointsGiftPhoto", "点击时已达当日上限，直接隐藏入口")
            try { binding?.pointsGiftContainer?.visibility = View.GONE } catch (_: Exception) {}
            ToastUtil.show(requireContext(), "今日次数已用完")
            return
        }
        
        // The points are read before the ad plays, and this value is given to
        // PhotoBPointsGiftResponseListener together with the preferences and this fragment.
        val currentPoints = UserInfoManager.getInstance().getPoints()
        LogUtils.d("PointsGiftPhoto", "点击积分礼包，当前积分: $currentPoints")
        
        // Without a host activity the rewarded video cannot be shown, so the click does nothing.
        val activity = activity ?: return
        // The lambda runs when the ad service calls back after the video; it shows a loading
        // dialog if a context is still attached, then sends the report, whose outcome is handled
        // by PhotoBPointsGiftResponseListener.
        AdServiceFactory.getAdService().showRewardVideoAd(activity) {
            context?.let { LoadingDialogUtils.showWithoutText(it) }
            LogUtils.d("PointsGiftPhoto", "激励视频播放完成且关闭，开始调用infoReport")
            PublicRepository().infoReport(3, "points", PhotoBPointsGiftResponseListener(sp, this@BMWPhotoBFragment, currentPoints))
        }
    }
    
    
    private fun setupPointsDisplay() {
        loadUserPoints()
    }
    
    /**
     * Each call creates a new PublicRepository. A null response or null points field shows 0, and
     * a failed request also sets the text to "0".
     */
    private fun loadUserPoints() {
        val publicRepository = PublicRepository()
        publicRepository.getUserInfo(object : BaseRepository.OnResponseListener<SzkjUserRespAPPVO> {
            override fun onSuccess(data: SzkjUserRespAPPVO?) {
                val points = data?.points ?: 0
                binding?.tvPointsValue?.text = points.toString()
                LogUtils.d("PhotoBFragment", "获取用户积分成功: $points")
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PhotoBFragment", "获取用户积分失败: $errorMsg")
                binding?.tvPointsValue?.text = "0"
            }
        })
    }
    
    /**
     * Public entry point so that other screens can re-fetch and redisplay the points after they
     * change.
     */
    fun refreshPoints() {
        LogUtils.d("PhotoBFragment", "刷新积分显示")
        loadUserPoints()
    }
    
    /**
     * The VIP image opens the pay popup through PayPopTriggerManager with the source "me", an
     * empty callback and the flag true.
     */
    private fun setupHomeVipImgClick() {
        binding?.homeVipImg?.let { imageView ->
            ClickUtils.setOnClickListener(imageView) {
                LogUtils.d("PhotoBFragment", "点击homeVipImg按钮")
                
                PayPopTriggerManager.triggerPayPop(
                    requireContext(),
                    "me",
                    { },
                    true
                )
            }
        }
    }
    
    /**
     * Runs only when the id actually changes. It clears the paging state, the category list and
     * the template list, then reloads categories. That reload replaces tabId again with the id
     * chosen from the fetched tab list.
     */
    fun setTabId(newTabId: Long) {
        if (tabId != newTabId) {
            tabId = newTabId
            LogUtils.d("PhotoBFragment", "设置新的tabId: $newTabId")

            currentPage = 1
            hasMoreData = true
            isLoading = false
            categoryList = emptyList()
            adapter.clear()

            loadCategoryData()
        }
    }
    
    private fun setupByRecyclerView() {
        LogUtils.d("PhotoBFragment", "setupByRecyclerView被调用，但现在使用ViewPager2，跳过设置")
    }
    
    /**
     * Callbacks may arrive after the fragment is detached; onSuccess returns early when isAdded is
     * false.
     */
    private fun loadCategoryData() {
        LogUtils.d("PhotoBFragment", "开始加载分类数据，使用getCategoryData方法")
        
        // 使用getCategoryData方法获取分类数据
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                if (!isAdded) return
                LogUtils.d("PhotoBFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                // Stored before setupTabLayout and setupViewPager, which both read this field
                // rather than the callback parameter.
                this@BMWPhotoBFragment.categoryList = categoryList
                
                // tabList只有一个时取第一个，否则取第二个
                if (tabList.size == 1) {
                    this@BMWPhotoBFragment.tabId = tabList[0].id ?: 0L
                } else {
                    this@BMWPhotoBFragment.tabId = tabList[1].id ?: 0L
                }
                LogUtils.d("PhotoBFragment", "获取到的tabId: ${this@BMWPhotoBFragment.tabId}")
                
                // 打印获取到的二级分类信息
                categoryList.forEach { category ->
                    LogUtils.d("PhotoBFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 设置TabLayout
                setupTabLayout()
                
                // 加载第一个分类的模板列表
                if (categoryList.isNotEmpty()) {
                    val firstCategoryId = categoryList.first().id ?: 0L
                    selectedCategoryPosition = 0
                    LogUtils.d("PhotoBFragment", "开始加载第一个分类的模板数据，categoryId: $firstCategoryId, selectedCategoryPosition: $selectedCategoryPosition")
                    loadModuleDataWithCategory(firstCategoryId, true)
                }
                
                // 加载Banner数据
                loadBannerData()
            }
            
            // On failure the tabs and pager are not rebuilt, and the banner, shortcut list and
            // indicator are hidden. Views are reached through safe calls, so a missing view does
            // nothing here.
            override fun onError(errorMsg: String) {
                // 分类数据获取失败时，隐藏Banner和金刚位
                binding?.banner?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                binding?.kvIndicator?.visibility = View.GONE
                
                LogUtils.e("PhotoBFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * Requests banners for the current tabId and splits them by place into the header carousel and
     * the shortcut row. Each part is shown only when it has items.
     */
    private fun loadBannerData() {
        LogUtils.d("QQPhotoBFragment", "开始加载Banner数据，tabId: $tabId")
        
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                // Same detach guard as the category callback.
                if (!isAdded) return
                LogUtils.d("QQPhotoBFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 根据place字段分离头部banner和金刚位
                val headerBanners = bannerList.filter { it.place == 1 } // place == 1 是头部banner
                // Banners with any place other than 1 or 2 are dropped from both lists.
                kvBanners = bannerList.filter { it.place == 2 } // place == 2 是金刚位
                
                LogUtils.d("QQPhotoBFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kvBanners.size}")
                
                // 设置头部Banner
                if (headerBanners.isNotEmpty()) {
                    binding?.banner?.visibility = View.VISIBLE
                    // The click lambda indexes headerBanners with the carousel position, so the
                    // adapter must be given this same list in the same order.
                    val bannerAdapter = QZBannerSimpleAdapter(
                        headerBanners, 
                        { _, position -> handleBannerClick(headerBanners[position]) }
                    )
                    binding?.banner?.setAdapter(bannerAdapter)
                    // The carousel starts only after its adapter is set.
                    binding?.banner?.start()
                    
                    LogUtils.d("QQPhotoBFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    binding?.banner?.visibility = View.GONE
                    LogUtils.w("QQPhotoBFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 设置金刚位
                if (kvBanners.isNotEmpty()) {
                    binding?.kvContainer?.visibility = View.VISIBLE
                    binding?.rvKv?.visibility = View.VISIBLE
                    // Null url or name becomes an empty string. Each item keeps the index of its
                    // banner in kvBanners, which updateKvList relies on to map clicks back.
                    val kvItems = kvBanners.map { banner ->
                        KvItem(iconUrl = banner.url ?: "", title = banner.name ?: "")
                    }
                    
                    // 打印每个金刚位的详细信息
                    kvBanners.forEach { banner ->
                        LogUtils.d("QQPhotoBFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, RelationParam: ${banner.relationParam}")
                    }
                    
                    updateKvList(kvItems, kvBanners)
                    LogUtils.d("QQPhotoBFragment", "金刚位数据更新完成，共${kvItems.size}个金刚位")
                } else {
                    binding?.kvContainer?.visibility = View.GONE
                    binding?.rvKv?.visibility = View.GONE
                    LogUtils.w("QQPhotoBFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }
            
            // A failed banner request hides the carousel and the shortcut row; the categories and
            // pager built earlier stay.
            override fun onError(errorMsg: String) {
                // 获取失败时隐藏Banner和金刚位
                binding?.banner?.visibility = View.GONE
                binding?.kvContainer?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                
                LogUtils.e("QQPhotoBFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * Returns without changes for an empty list. Otherwise it sets a horizontal layout manager and
     * adapter, sizes the page indicator, and adds page snapping.
     */
    private fun updateKvList(kvItems: List<KvItem>, originalBanners: List<SzkjModuleBannerRespAPPVO>) {
        LogUtils.d("PhotoBFragment", "更新金刚位列表，数据数量: ${kvItems.size}")
        
        if (kvItems.isEmpty()) {
            LogUtils.w("PhotoBFragment", "金刚位数据为空，不更新")
            return
        }
        
        // 使用原始的banner数据创建点击监听器
        val kvAdapter = KvAdapter(kvItems, { position -> handleBannerClick(originalBanners[position]) })
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = kvAdapter
        
        // 每页显示5个项目
        val visibleItemsPerPage = 5
        // Ceiling division by 5: 12 items give (12 + 4) / 5 = 3 pages, 5 items give 1 page, and 1
        // item gives 1 page.
        val totalPages = (kvItems.size + visibleItemsPerPage - 1) / visibleItemsPerPage
        binding?.kvIndicator?.setCount(totalPages)
        
        // 添加滚动监听器来更新指示器选中状态
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The selected indicator dot is the first visible position divided by 5; for example,
            // first visible item 7 selects page 1.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The cast holds because the layout manager set above is a LinearLayoutManager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val currentPage = firstVisibleItemPosition / visibleItemsPerPage
                binding?.kvIndicator?.setSelected(currentPage)
            }
        })
        
        // 添加 PagerSnapHelper 让 RecyclerView 支持分页效果（类似ViewPager）
        val snapHelper = PagerSnapHelper()
        // PagerSnapHelper makes a fling or scroll settle on a single item instead of stopping
        // anywhere.
        snapHelper.attachToRecyclerView(binding?.rvKv)
        
        LogUtils.d("PhotoBFragment", "金刚位列表更新完成，adapter数量: ${kvAdapter.itemCount}, 页数: $totalPages")
    }
    
    
    private fun setupKvList() {
        // 创建KC1模板数据
        val kvItems = listOf(
            KvItem(R.drawable.placeholder_vest_mxj, title = "证件照"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "写真模板"),
            KvItem(R.mipmap.home_item_23x, title = "风格滤镜"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "拼图"),
            KvItem(R.drawable.placeholder_vest_mxj, title = "美白磨皮")
        )
        
        // 设置Adapter
        val adapter = KvAdapter(kvItems)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        binding?.rvKv?.adapter = adapter
        
        // 计算页数并更新指示器
        val totalItems = kvItems.size
        val visibleItemsPerPage = 5
        val totalPages = (totalItems + visibleItemsPerPage - 1) / visibleItemsPerPage
        binding?.kvIndicator?.setCount(totalPages)
        
        // 添加滚动监听器来更新指示器选中状态
        binding?.rvKv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val currentPage = firstVisibleItemPosition / visibleItemsPerPage
                binding?.kvIndicator?.setSelected(currentPage)
            }
        })
        
        // 添加 PagerSnapHelper 让 RecyclerView 支持分页效果（类似ViewPager）
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding?.rvKv)
        
        // 添加手势检测器处理自由滑动
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // 按页滑动到上一页或下一页
                val currentPage = layoutManager.findFirstVisibleItemPosition() / visibleItemsPerPage
                val maxPage = (kvItems.size - 1) / visibleItemsPerPage
                val targetPage = (if (velocityX < 0) currentPage + 1 else currentPage - 1).coerceIn(0, maxPage)
                binding?.rvKv?.smoothScrollToPosition(targetPage * visibleItemsPerPage)
                return true
            }
        })
        binding?.rvKv?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false
        }
    }
    
    private fun loadModuleData(isRefresh: Boolean = false) {
        // 现在使用ViewPager2，这个方法不再需要执行任何操作
        LogUtils.d("PhotoBFragment", "loadModuleData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    private fun loadMoreData() {
        // 现在使用ViewPager2，这个方法不再需要执行任何操作
        LogUtils.d("PhotoBFragment", "loadMoreData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    private fun loadModuleDataWithCategory(categoryId: Long, isRefresh: Boolean = false) {
        // 现在使用ViewPager2，这个方法不再需要执行任何操作
        LogUtils.d("PhotoBFragment", "loadModuleDataWithCategory被调用，但现在使用ViewPager2，跳过操作")
    }

    
    /**
     * Clears the old listeners and tabs first, so a rebuild after setTabId does not leave
     * duplicate tabs or duplicate callbacks. The first addTab selects tab 0 before the listener is
     * attached, so that initial selection fires no callback.
     */
    private fun setupTabLayout() {
        LogUtils.d("PhotoBFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        // 清除现有的tabs
        binding?.tabLayout?.clearOnTabSelectedListeners()
        binding?.tabLayout?.removeAllTabs()
        
        // 添加分类tabs
        categoryList.forEach { category ->
            binding?.tabLayout?.addTab(binding?.tabLayout?.newTab()?.setText(category.name)!!)
        }
        
        // 设置tab点击监听
        binding?.tabLayout?.addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            // A user-picked tab moves the pager, updates the overlay selection, and resets paging
            // and the template list.
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                val position = tab.position
                
                // The guard keeps a tab position that has no matching category from indexing past
                // the list.
                if (position < categoryList.size) {
                    val categoryId = categoryList[position].id ?: 0L
                    selectedCategoryPosition = position
                    
                    LogUtils.d("PhotoBFragment", "选中Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position")
                    
                    // 同步ViewPager2的当前页面
                    binding?.viewPager?.setCurrentItem(position, true)
                    
                    // 更新AllTabs适配器的选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    // 重置分页状态
                    currentPage = 1
                    hasMoreData = true
                    adapter.clear()
                    
                    // 根据分类ID加载对应的模板列表
                    loadModuleDataWithCategory(categoryId, true)
                }
                
                // 选中状态
                tab.customView?.findViewById<android.widget.TextView>(R.id.tv_tab)?.isSelected = true
            }
            
            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                // 取消选中状态
                tab.customView?.findViewById<android.widget.TextView>(R.id.tv_tab)?.isSelected = false
            }
            
            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                // 重新选中，不需要处理
            }
        })
        
        // 设置自定义tab视图
        setupCustomTabs()
        
        // 移除所有可能的选中指示器
        binding?.tabLayout?.setSelectedTabIndicator(null)
        binding?.tabLayout?.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        
        // 设置AllTabs适配器
        setupAllTabsAdapter()
        
        LogUtils.d("PhotoBFragment", "TabLayout设置完成")
        
        // 设置ViewPager2
        setupViewPager()
    }
    
    /**
     * Inflates item_tab_custom once per tab with no parent and writes categoryList[i].name into
     * it. This relies on the tabs having been added from categoryList in the same order.
     */
    private fun setupCustomTabs() {
        // 设置自定义tab视图
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            val customView = LayoutInflater.from(requireContext()).inflate(R.layout.item_tab_custom, null)
            val tabText = customView.findViewById<android.widget.TextView>(R.id.tv_tab)
            tabText.text = categoryList[i].name
            
            // 设置选中状态
            if (binding?.tabLayout != null && binding?.tabLayout?.selectedTabPosition == i) {
                tabText.isSelected = true
            } else {
                tabText.isSelected = false
            }
            
            tab?.customView = customView
        }
    }
    
    /**
     * Null category names are replaced with a placeholder label so that the grid always has one
     * label per category. A grid click selects the matching tab, moves the pager, resets paging
     * and closes the overlay.
     */
    private fun setupAllTabsAdapter() {
        // 使用分类名称字符串列表来显示，名称为空时使用默认值
        val categoryNames = categoryList.map { it.name ?: "未知分类" }
        
        // 创建适配器
        allTabsAdapter = QZAllTabsAdapter(categoryNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                val categoryId = categoryList[position].id ?: 0L
                selectedCategoryPosition = position

                UmengEventTracker.trackPhotoClick(requireContext(), "category", categoryId = categoryId.toString())

                // 同步主TabLayout的选中状态
                binding?.tabLayout?.getTabAt(position)?.select()
                
                // 同步ViewPager2的当前页面
                binding?.viewPager?.setCurrentItem(position, true)
                
                // 更新AllTabs适配器的选中状态
                allTabsAdapter?.setSelectedIndex(position)
                
                // 重置分页状态
                currentPage = 1
                hasMoreData = true
                // This path also clears isLoading, which the tab listener leaves unchanged.
                isLoading = false
                adapter.clear()
                
                LogUtils.d("PhotoBFragment", "Tab切换，重置状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
                
                // 根据分类ID加载对应的模板列表
                loadModuleDataWithCategory(categoryId, true)
                
                // 隐藏全部tabs物品
                toggleAllTabsOverlay(false)
                
                LogUtils.d("PhotoBFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, categoryId: $categoryId, position: $position")
            }
        }
        
        // 设置适配器到GridView
        val allTabsGridView = binding?.root?.findViewById<android.widget.GridView>(R.id.gvAllTabs)
        allTabsGridView?.adapter = allTabsAdapter
        
        // 设置点击监听器
        binding?.ivMoreTab?.let { moreTabView ->
            ClickUtils.setOnClickListener(moreTabView) {
                toggleAllTabsOverlay(true)
            }
        }
        
        // 设置收起按钮点击监听器
        binding?.root?.findViewById<android.widget.LinearLayout>(R.id.btnCollapse)?.let { collapseButton ->
            ClickUtils.setOnClickListener(collapseButton) {
                toggleAllTabsOverlay(false)
            }
        }
    }
    
    /**
     * Opening the overlay hides the TabLayout and more button with INVISIBLE, so they keep their
     * space, and shows the overlay. Closing it reverses this and sets the overlay to GONE.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val allTabsOverlay = binding?.root?.findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        
        // 获取Header容器
        val headerLayout = binding?.tabLayout?.parent as? View
        
        if (show) {
            // 展开时隐藏TabLayout和更多按钮，显示全部分类浮层
            binding?.tabLayout?.visibility = View.INVISIBLE
            binding?.ivMoreTab?.visibility = View.INVISIBLE
            allTabsOverlay?.visibility = View.VISIBLE
        } else {
            // 收起时显示TabLayout和更多按钮，隐藏全部分类浮层
            binding?.tabLayout?.visibility = View.VISIBLE
            binding?.ivMoreTab?.visibility = View.VISIBLE
            allTabsOverlay?.visibility = View.GONE
        }
        
        LogUtils.d("PhotoBFragment", "切换AllTabsOverlay显示状态: $show")
    }
    
    /**
     * Sends a click event, then opens the template detail. The target is
     * TemplateDetailVestActivity when PayPopManager's viewType is 0, and TemplateDetailActivity
     * otherwise.
     */
    private fun onModuleClick(module: com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("PhotoBFragment", "点击模板: ${module.name}, position: $position")

        UmengEventTracker.trackPhotoClick(requireContext(), "nodule", moduleId = module.id?.toString())

        // 检查PayPopManager的viewType，决定跳转到哪个详情页
        val viewType = PayPopManager.getInstance().viewType
        val isViewTypeZero = (viewType == 0)
        
        LogUtils.d("PhotoBFragment", "是否审核模式: $isViewTypeZero")
        
        // 根据viewType决定跳转到哪个Activity
        val targetActivityClass = if (isViewTypeZero) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }
        
        val intent = Intent(requireContext(), targetActivityClass)
        // A null module id is sent as an empty string, and a null name as an empty title.
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        intent.putExtra("source", "PhotoBFragment")
        startActivity(intent)
    }
    
    /**
     * Chooses the action from banner.type; a null type becomes 0 and falls into the else branch.
     */
    internal fun handleBannerClick(banner: com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO) {
        LogUtils.d("PhotoBFragment", "点击金刚位: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")

        UmengEventTracker.trackPhotoClick(requireContext(), "banner", bannerId = banner.id?.toString())

        val type = banner.type ?: 0
        when (type) {
            // relationParam is read as a category id; a non-numeric or missing value becomes 0.
            // Its index in categoryList is found by linear search. For example, "42" matching the
            // fourth category gives position 3.
            1 -> {
                val relationParam = banner.relationParam ?: ""
                LogUtils.d("PhotoBFragment", "跳转到更多模板页面，relationParam: $relationParam")

                val targetCategoryId = relationParam.toLongOrNull() ?: 0L

                var targetPosition = -1
                for (i in categoryList.indices) {
                    if (categoryList[i].id == targetCategoryId) {
                        targetPosition = i
                        break
                    }
                }
                
                if (targetPosition >= 0) {
                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId)
                    intent.putExtra("source", "PhotoBFragment")
                    intent.putExtra("selectedCategoryId", targetCategoryId)
                    intent.putExtra("selectedCategoryPosition", targetPosition)
                    startActivity(intent)
                    
                    LogUtils.d("PhotoBFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $targetCategoryId, position: $targetPosition")
                } else {
                    // 如果没找到对应分类，使用第一个分类
                    val defaultCategoryId = categoryList.firstOrNull()?.id ?: 0L
                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId)
                    intent.putExtra("source", "PhotoBFragment")
                    intent.putExtra("selectedCategoryId", defaultCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    startActivity(intent)
                    
                    LogUtils.d("PhotoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $defaultCategoryId")
                }
            }
            // relationParam is passed as the template id without parsing. The target activity
            // follows the same viewType rule as onModuleClick.
            2 -> {
                val templateId = banner.relationParam ?: ""
                LogUtils.d("PhotoBFragment", "跳转到模板详情页面，relationParam: $templateId")
                
                val viewType = PayPopManager.getInstance().viewType
                val isViewTypeZero = (viewType == 0)
                
                val targetActivityClass = if (isViewTypeZero) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                
                val intent = Intent(requireContext(), targetActivityClass)
                intent.putExtra("template_id", templateId)
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "PhotoBFragment")
                startActivity(intent)
                
                LogUtils.d("PhotoBFragment", "跳转到模板详情页面: ${banner.name}")
            }
            // The same parsed relationParam is sent as both categoryId and moduleId, with 0 when
            // it is not a number. The current shortcut banners are copied into an ArrayList for
            // the intent.
            3 -> {
                val categoryId = banner.relationParam ?: ""

                UmengEventTracker.trackPhotoClick(requireContext(), "collect", collectId = categoryId)

                val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
                intent.putExtra("bannerList", ArrayList(kvBanners))
                intent.putExtra("source", "PhotoBFragment")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", tabId)
                intent.putExtra("categoryId", categoryId.toLongOrNull() ?: 0L)
                intent.putExtra("moduleId", categoryId.toLongOrNull() ?: 0L)
                intent.putExtra("moduleName", banner.name ?: "")
                startActivity(intent)
                
                LogUtils.d("PhotoBFragment", "跳转到Banner集合界面: ${banner.name}")
            }
            4 -> {
                // 这个类型的处理逻辑待定

                LogUtils.d("PhotoBFragment", "跳转到Web页面")
            }
            else -> {
                LogUtils.w("PhotoBFragment", "未知的Banner类型: $type")
                ToastUtil.show(requireContext(), "功能暂不可用")
            }
        }
    }
    
    /**
     * Creates a fresh PhotoBCategoryPagerAdapter hosted by the activity. Each page's template list
     * starts empty, and the map is keyed by category name.
     */
    private fun setupViewPager() {
        LogUtils.d("PhotoBFragment", "开始设置ViewPager2")
        
        // 创建分类标题列表
        val categoryTitles = categoryList.map { it.name ?: "未知分类" }
        
        // 为每个分类创建空的模板列表映射
        val emptyCategoryModuleMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
        // Because the key is the name, two categories with the same name, or two with null names
        // that both become the placeholder, share one map entry.
        categoryList.forEach { category ->
            emptyCategoryModuleMap[category.name ?: "未知分类"] = emptyList()
        }
        
        // 初始化ViewPager2适配器，并传入必要参数
        viewPagerAdapter = PhotoBCategoryPagerAdapter(
            requireActivity(),
            categoryList,
            emptyCategoryModuleMap,
            tabId
        )
        
        // 设置ViewPager2
        binding?.viewPager?.let { viewPager ->
            viewPager.adapter = viewPagerAdapter
            
            // 设置页面切换监听
            pageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
            // A swipe updates the shared index, selects the matching tab, and updates the overlay
            // selection. Selecting the tab runs onTabSelected, whose setCurrentItem targets the
            // page already shown.
            pageChangeCallback = object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (position < categoryList.size) {
                        selectedCategoryPosition = position
                        
                        // 同步TabLayout的选中状态
                        binding?.tabLayout?.getTabAt(position)?.select()
                        
                        // 更新AllTabs适配器的选中状态
                        allTabsAdapter?.setSelectedIndex(position)
                        
                        LogUtils.d("PhotoBFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                    }
                }
            }
            pageChangeCallback?.let { viewPager.registerOnPageChangeCallback(it) }
        }
        
        LogUtils.d("PhotoBFragment", "ViewPager2设置完成")
    }
    
    private fun updateViewPagerData() {
        // 更新ViewPager2的数据
        if (viewPagerAdapter != null) {
            // 为每个分类创建空的模板列表映射
            val emptyCategoryModuleMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            categoryList.forEach { category ->
                emptyCategoryModuleMap[category.name ?: "未知分类"] = emptyList()
            }
            
            // 重新创建Adapter以更新数据
            viewPagerAdapter = PhotoBCategoryPagerAdapter(
                requireActivity(),
                categoryList,
                emptyCategoryModuleMap,
                tabId
            )
            binding?.viewPager?.adapter = viewPagerAdapter
        }
    }
    
    private val customLoadMoreListener: () -> Unit = {}
    
}
