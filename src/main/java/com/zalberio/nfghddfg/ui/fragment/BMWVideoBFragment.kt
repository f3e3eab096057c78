/*
 * Shows one video tab of the home screen: it fetches the tab's categories, then its banners, and
 * builds a tab row, a collapsible grid of all categories and a ViewPager2 with one page per
 * category. The three selectors stay in step through selectedCategoryPosition: tab selection
 * drives the pager, and the pager's page callback selects the tab back. Banners are split by place
 * into a header carousel and a horizontally snapping icon row. Both route clicks through
 * handleBannerClick, which opens a category list, a template detail or a banner collection screen
 * depending on banner type. Alongside, it shows the user's points, a purchase entry and a
 * rewarded-video points gift capped at five claims per local day through shared preferences.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.FragmentVideoBBinding
import com.zalberio.nfghddfg.model.KvItem
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.ui.adapter.VideoBCategoryPagerAdapter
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
import com.google.android.material.tabs.TabLayout
import com.miberen.mmps.ad.AdServiceFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 视频B版本Fragment
 * 数据流程：getCategoryData -> getBannerList
 */
class BMWVideoBFragment : BaseFragment<FragmentVideoBBinding>() {
    
    companion object {
        /**
         * Stores the tab id in the arguments bundle rather than a field, so the value comes back
         * when the system recreates the fragment; initView reads it under the same "tabId" key
         * with a default of 0.
         */
        fun newInstance(tabId: Long): BMWVideoBFragment {
            val fragment = BMWVideoBFragment()
            val args = Bundle()
            args.putLong("tabId", tabId)
            fragment.arguments = args
            return fragment
        }
    }
    
    /**
     * attachToParent is false because a fragment's view must not be attached by the inflater
     * itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoBBinding {
        return FragmentVideoBBinding.inflate(inflater, container, false)
    }
    
    /**
     * The click lambda forwards to onModuleClick; this adapter is cleared whenever the category or
     * tabId changes.
     */
    private val adapter = TemplateAdapter({ module, position ->
        // 点击模板跳转到详情页面
        onModuleClick(module, position)
    }, "video")
    /**
     * Kept across updateKvList calls so the same helper is detached and reattached on each banner
     * reload instead of a new one being stacked on the list.
     */
    private var pagerSnapHelper: PagerSnapHelper? = null
    /**
     * Built in setupAllTabsAdapter; the tab listener, the page callback and the grid click all
     * call setSelectedIndex on it so the grid highlight follows the current category.
     */
    private var allTabsAdapter: QZAllTabsAdapter? = null
    
    // 状态管理
    private val categoryDataManager = CategoryDataManager()
    /**
     * Paging state; it is reset to page 1, more data and not loading on every category switch and
     * on every tabId change.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var isLoading = false
    private var hasMoreData = true
    
    // 数据
    internal var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Starts as the argument value, then loadCategoryData replaces it with the first tab id from
     * the server; banner loading, the pager adapter and the intents built in handleBannerClick all
     * read the replaced value.
     */
    internal var tabId: Long = 0
    /**
     * Holds only the place 2 banners; it is kept because the type 3 branch of handleBannerClick
     * forwards this whole list to the collection screen.
     */
    private var kvBanners: List<SzkjModuleBannerRespAPPVO> = emptyList()
    /**
     * Index into categoryList shared by the tab row, the all-tabs grid and the ViewPager2; each of
     * their selection handlers writes it.
     */
    private var selectedCategoryPosition = 0 // 当前选中的分类位置
    private var viewPagerAdapter: VideoBCategoryPagerAdapter? = null // ViewPager2适配器
    /**
     * Held so setupViewPager can unregister the previous callback before registering a new one
     * when categories reload.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    
    /**
     * Visibility and the points fetch are set up before loadCategoryData starts the async chain;
     * the click handlers below are bound once per view creation.
     */
    override fun initView() {
        // 从Arguments中获取tabId
        tabId = arguments?.getLong("tabId", 0) ?: 0
        LogUtils.d("VideoBFragment", "初始化VideoBFragment，tabId: $tabId")
        
        // 根据Const.isFree控制积分和VIP UI显示
        updatePointsAndVipVisibility()
        
        // 初始化积分显示
        setupPointsDisplay()
        
        // 设置RecyclerView
        setupByRecyclerView()
        
        // 开始加载数据
        loadCategoryData()
        
        // 设置VIP点击事件
        binding?.homeVipImg?.let { vipImg ->
            ClickUtils.setOnClickListener(vipImg) {
                // Asks the pay popup manager to show its popup for the "me" trigger and passes an
                // empty callback.
                LogUtils.d("VideoBFragment", "点击homeVipImg按钮")
                // 使用触发时机验证功能
                PayPopTriggerManager.triggerPayPop(requireContext(), "me", { }, true)
            }
        }
        
        // 设置积分容器点击事件
        ClickUtils.setOnClickListener(binding!!.pointsContainer) {
            // Purchase is offered only in the paid build; the balance is read from UserInfoManager
            // at click time and sent as the points extra.
            if (!Const.isFree) {
                // 跳转到积分购买页面
                val intent = Intent(requireContext(), MFCPointsBuyActivity::class.java)
                // 携带当前积分数据
                intent.putExtra("points", UserInfoManager.getInstance().getPoints())
                startActivity(intent)
                LogUtils.d("VideoBFragment", "用户点击积分购买按钮，跳转到购买页，携带points=${UserInfoManager.getInstance().getPoints()}")
            } else {
                LogUtils.d("VideoBFragment", "免费版本，积分购买功能已禁用")
            }
        }
        // 积分福利入口
        setupPointsGift()
    }

    /**
     * 根据Const.isFree控制积分和VIP UI的显示/隐藏
     */
    private fun updatePointsAndVipVisibility() {
        Log.d("QQVideoBFragment", "Const.isFree:${Const.isFree}")

        // Both views follow the same flag, so the points row and the VIP icon are shown or hidden
        // together.
        try {
            if (Const.isFree) {
                // 免费版本，隐藏积分和VIP
                binding?.pointsContainer?.visibility = View.GONE
                binding?.homeVipImg?.visibility = View.GONE
                
                LogUtils.d("VideoBFragment", "免费版本：隐藏积分和VIP相关UI")
            } else {
                binding?.pointsContainer?.visibility = View.VISIBLE
                binding?.homeVipImg?.visibility = View.VISIBLE
                
                LogUtils.d("VideoBFragment", "付费版本：显示积分和VIP相关UI")
            }
        } catch (e: Exception) {
            LogUtils.e("VideoBFragment", "更新积分和VIP UI显示时出错: ${e.message}")
        }
    }

    private fun setupPointsGift() {
        // Returns without changes when the view is absent; otherwise the entry is hidden first, so
        // every early return below leaves it hidden.
        val gift = binding?.pointsGiftContainer ?: return
        // 默认隐藏，检测每日次数通过后再展示，且仅华为渠道展示
        gift.visibility = View.GONE
        // 免费版本不展示
        if (Const.isFree) return
        
        // 仅华为渠道展示
        if (!ChannelUtils.isHuaweiChannel()) return
        // OPPO不展示
        if (ChannelUtils.isOppoChannel()) return
        // 会员用户不展示
        if (UserInfoManager.getInstance().isActiveMember()) return
        //如果没有登录也不显示
        if (!TokenManager.hasUserAccessToken()) return

        // Reached only in the paid build, on the channel accepted by the channel check, for a
        // logged-in user who is not an active member.
        val sp = SharedPreferencesManager.getInstance()
        // The day key is the local date formatted as yyyyMMdd; a stored count applies only when
        // its saved date equals today, so a count of 5 saved on an earlier day reads as 0 and the
        // entry shows again.
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // These two preference keys are read here and again at click time, and written after a
        // successful report, so all three steps share one daily counter.
        val lastDay = sp.getString("ad_points_gift_date", "")
        val storedCount = sp.getInt("ad_points_gift_count", 0)
        val count = if (lastDay == today) storedCount else 0
        LogUtils.d("PointsGiftVideo", "检查今日积分礼包次数: lastDay=$lastDay today=$today count=$count")
        // Five claims per local day is the cap: counts 0 to 4 show the entry, and 5 or more keep
        // it hidden.
        if (count >= 5) {
            LogUtils.d("PointsGiftVideo", "今日积分礼包次数已达上限，隐藏入口")
            return
        }

        // 通过检测，展示入口并绑定点击
        try {
            gift.visibility = View.VISIBLE
        } catch (_: Exception) {}

        // The click is bound only when every check above passed, so a hidden entry never gets a
        // listener from this call.
        ClickUtils.setOnClickListener(gift) {
            handlePointsGiftClick()
        }
    }

    /**
     * Re-checks channel, login and the stored daily count at click time, because the entry stays
     * visible while these can change after setupPointsGift ran, for example when the day rolls
     * over or a claim completes.
     */
    private fun handlePointsGiftClick() {
        // 点击时再次校验渠道与次数
        if (!ChannelUtils.isHuaweiChannel()) return
        // 未登录不获取
        if (!TokenManager.hasUserAccessToken()) {
            // Without a token the user sees a prompt and no ad is started.
            ToastUtil.show(requireContext(), "请先登录后再获取积分")
            return
        }

        val sp = SharedPreferencesManager.getInstance()
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastDay = sp.getString("ad_points_gift_date", "")
        val storedCount = sp.getInt("ad_points_gift_count", 0)
        val count = if (lastDay == today) storedCount else 0
        LogUtils.d("PointsGiftVideo", "点击前检查次数: lastDay=$lastDay today=$today count=$count")
        if (count >= 5) {
            // A click at or over the cap hides the entry at once and tells the user instead of
            // playing the ad.
            LogUtils.d("PointsGiftVideo", "点击时已达当日上限，直接隐藏入口")
            try { binding?.pointsGiftContainer?.visibility = View.GONE } catch (_: Exception) {}
            ToastUtil.show(requireContext(), "今日次数已用完")
            return
        }

        // Captured before the ad and used only in the success log, so that log shows the balance
        // before the reward.
        val points_num = UserInfoManager.getInstance().getPoints()
        LogUtils.d("PointsGiftVideo", "点击积分礼包，当前积分: $points_num")

        // The rewarded ad needs a host activity; if the fragment has none, the click does nothing.
        val hostActivity = activity ?: return

        // 展示激励视频，播放完成且关闭后调用积分接口
        AdServiceFactory.getAdService().showRewardVideoAd(hostActivity) {
            context?.let { LoadingDialogUtils.showWithoutText(it) }
            LogUtils.d("PointsGiftVideo", "激励视频播放完成且关闭，开始调用infoReport")
            val publicRepository = PublicRepository()
            publicRepository.infoReport(3, "points", object : BaseRepository.OnResponseListener<Boolean> {
                override fun onSuccess(data: Boolean?) {
                    LoadingDialogUtils.dismiss()
                    // 记录今日领取次数
                    val reportDay = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                    val savedDay = sp.getString("ad_points_gift_date", "")
                    val savedCount = sp.getInt("ad_points_gift_count", 0)
                    val newCount = (if (savedDay == reportDay) savedCount else 0) + 1
                    sp.saveString("ad_points_gift_date", reportDay)
                    sp.saveInt("ad_points_gift_count", newCount)
                    LogUtils.d("PointsGiftVideo", "积分上报成功，领取前积分: $points_num，今日次数: $newCount")
                    // Fetches the balance again from the server so the label includes the reward.
                    refreshPoints()
                    if (newCount >= 5) {
                        binding?.pointsGiftContainer?.visibility = View.GONE
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    // Nothing is stored on failure, so a failed report does not use up one of the
                    // day's claims.
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("PointsGiftVideo", "积分上报失败: $errorMsg")
                }
            })
        }
    }
    
    /**
     * 设置积分显示
     */
    private fun setupPointsDisplay() {
        loadUserPoints()
    }
    
    /**
     * 加载用户积分
     */
    private fun loadUserPoints() {
        // Fetches the user profile and writes its points into the label; a null payload shows 0,
        // and an error also shows 0.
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
     * 刷新积分显示
     */
    fun refreshPoints() {
        // Public entry, also called after a reward claim; it runs the same network fetch as the
        // first load.
        LogUtils.d("VideoBFragment", "刷新积分显示")
        loadUserPoints()
    }
    
    /**
     * 设置新的tabId并重新加载数据
     */
    fun setTabId(newTabId: Long) {
        // Reloads only when the id actually changes. loadCategoryData then overwrites tabId with
        // the server's first tab id, so a later call with the original argument reloads again
        // whenever those ids differ.
        if (tabId != newTabId) {
            tabId = newTabId
            LogUtils.d("VideoBFragment", "设置新的tabId: $newTabId")
            
            // 重置状态
            currentPage = 1
            hasMoreData = true
            isLoading = false
            categoryList = emptyList()
            adapter.clear()
            
            // 重新加载数据
            loadCategoryData()
        }
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupByRecyclerView() {
        // VideoBFragment现在使用ViewPager2显示内容，不需要設置RecyclerView
        LogUtils.d("VideoBFragment", "setupByRecyclerView被调用，但现在使用ViewPager2，跳过设置")
    }
    
    /**
     * 加载分类数据
     * 流程：getCategoryData -> getBannerList
     */
    private fun loadCategoryData() {
        LogUtils.d("VideoBFragment", "开始加载分类数据，使用getCategoryData方法，tabId: $tabId")
        
        // 根据tabId确定分类类型
        val categoryType = when (tabId) {
            // Ids 0 to 3 pass through unchanged and any other id falls back to 0; for example,
            // tabId 7 requests category type 0.
            0L -> 0
            1L -> 1
            2L -> 2
            3L -> 3
            else -> 0
        }
        
        categoryDataManager.getCategoryData(tabId = categoryType, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                // Drops the result once the fragment is no longer added, because the setup below
                // calls requireContext and requireActivity.
                if (!isAdded) return
                LogUtils.d("VideoBFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                
                this@BMWVideoBFragment.categoryList = categoryList
                // Replaces tabId with the first top-level tab id, with null read as 0, so
                // loadBannerData below and the pager adapter use the server's id.
                tabId = tabList[0].id ?: 0
                LogUtils.d("VideoBFragment", "获取到的tabId: $tabId")

                // 打印所有二级分类信息
                categoryList.forEach { category ->
                    LogUtils.d("VideoBFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }

                // 设置TabLayout
                setupTabLayout()
                
                // 开始加载第一个分类的模板数据
                if (categoryList.isNotEmpty()) {
                    // A null id on the first category is read as 0L; the selection is reset to the
                    // first category after setupTabLayout has built the tabs.
                    val firstCategoryId = categoryList.first().id ?: 0L
                    // 设置第一个分类为选中状态
                    selectedCategoryPosition = 0
                    LogUtils.d("VideoBFragment", "开始加载第一个分类的模板数据，categoryId: $firstCategoryId, selectedCategoryPosition: $selectedCategoryPosition")
                    loadModuleDataWithCategory(firstCategoryId, true)
                }
                
                // 加载Banner数据
                loadBannerData()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("VideoBFragment", "分类数据获取失败: $errorMsg")
            }
        })
    }
    
    /**
     * 加载Banner数据
     */
    private fun loadBannerData() {
        LogUtils.d("VideoBFragment", "开始加载Banner数据，tabId: $tabId")
        
        // Runs only after the category call succeeds, because it relies on the tabId replaced
        // there.
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("VideoBFragment", "Banner数据获取成功，数量: ${bannerList.size}")
                
                // 分离place=1的头部Banner和place=2的金刚位
                val headerBanners = bannerList.filter { it.place == 1 } // 头部横幅轮播
                // Header (place 1) and icon-row (place 2) lists are filtered separately; banners
                // with any other place value appear in neither.
                kvBanners = bannerList.filter { it.place == 2 } // 金刚位
                
                LogUtils.d("VideoBFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kvBanners.size}")
                
                // 设置顶部Banner（QZBannerSimpleAdapter）
                if (headerBanners.isNotEmpty()) {
                    // Banner有数据，显示Banner并设置数据
                    binding?.banner?.visibility = View.VISIBLE
                    // The carousel click position is mapped back into headerBanners; getOrNull
                    // ignores a position outside that list.
                    val bannerAdapter = QZBannerSimpleAdapter(headerBanners) { _, position ->
                        // 点击头部Banner，复用金刚位跳转逻辑
                        headerBanners.getOrNull(position)?.let { handleBannerClick(it) }
                    }
                    binding?.banner?.adapter = bannerAdapter
                    binding?.banner?.start()
                    
                    LogUtils.d("VideoBFragment", "头部Banner数据更新完成，共${headerBanners.size}张图片")
                } else {
                    // Banner无数据，隐藏Banner控件
                    binding?.banner?.visibility = View.GONE
                    LogUtils.w("VideoBFragment", "头部Banner数据为空，已隐藏Banner")
                }
                
                // 只有在有金刚位数据时才显示金刚位和指示器
                if (kvBanners.isNotEmpty()) {
                    // The container and the list are shown together and hidden together in every
                    // branch, including onError.
                    binding?.kvContainer?.visibility = View.VISIBLE
                    binding?.rvKv?.visibility = View.VISIBLE

                    // Each banner becomes one KvItem in the same order, so a click position in the
                    // icon row indexes the matching banner in kvBanners; iconRes 0 with a URL
                    // means images load from banner.url.
                    val kvList = kvBanners.map { banner ->
                        KvItem(
                            iconRes = 0, // 不使用资源ID，使用URL
                            iconUrl = banner.url ?: "", // 使用url字段显示图片
                            title = banner.name ?: ""
                        )
                    }
                    // 打印每个金刚位的详细信息，包括URL
                    kvBanners.forEach { banner ->
                        LogUtils.d("VideoBFragment", "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, RelationParam: ${banner.relationParam}")
                    }
                    updateKvList(kvList, kvBanners) // 传递原始数据用于点击处理
                    
                    LogUtils.d("VideoBFragment", "金刚位数据更新完成，共${kvList.size}个金刚位")
                } else {
                    // 没有金刚位数据时隐藏金刚位容器和指示器
                    binding?.kvContainer?.visibility = View.GONE
                    binding?.rvKv?.visibility = View.GONE
                    LogUtils.w("VideoBFragment", "金刚位数据为空，已隐藏金刚位和指示器")
                }
            }
            
            override fun onError(errorMsg: String) {
                // Banner加载失败，隐藏Banner、金刚位和指示器
                binding?.banner?.visibility = View.GONE
                // On failure the carousel and the icon row are both hidden, so no stale banners
                // remain from a previous tab.
                binding?.kvContainer?.visibility = View.GONE
                binding?.rvKv?.visibility = View.GONE
                LogUtils.e("VideoBFragment", "Banner数据获取失败: $errorMsg，已隐藏Banner和金刚位")
            }
        })
    }
    
    /**
     * 更新金刚位列表显示
     */
    private fun updateKvList(kvItems: List<KvItem>, banners: List<SzkjModuleBannerRespAPPVO>) {
        // Creates a new KvAdapter and a horizontal LinearLayoutManager on every call; the snap
        // helper makes the row settle one page at a time.
        LogUtils.d("VideoBFragment", "更新金刚位列表，数据数量: ${kvItems.size}")
        
        // 如果数据为空，不更新列表
        if (kvItems.isEmpty()) {
            LogUtils.w("VideoBFragment", "金刚位数据为空，不更新")
            return
        }
        
        // 创建金刚位适配器
        val kvAdapter = KvAdapter(kvItems) { position ->
            // 获取对应的Banner数据并复用handleBannerClick逻辑
            val banner = banners.getOrNull(position)
            banner?.let {
                handleBannerClick(it)
            }
        }
        
        // 设置RecyclerView使用水平LinearLayoutManager
        val layoutManager = LinearLayoutManager(context ?: return, LinearLayoutManager.HORIZONTAL, false)
        binding?.rvKv?.layoutManager = layoutManager
        
        // 设置适配器
        binding?.rvKv?.adapter = kvAdapter
        
        // 设置PagerSnapHelper用于分页滚动
        val recyclerView = binding?.rvKv
        // A RecyclerView holds one fling listener, and attaching a SnapHelper while another is set
        // throws IllegalStateException, so the held helper is detached before it is attached
        // again.
        if (recyclerView != null) {
            // 先分离已存在的SnapHelper
            pagerSnapHelper?.attachToRecyclerView(null)
            
            // 如果pagerSnapHelper为null，则创建新的
            if (pagerSnapHelper == null) {
                pagerSnapHelper = PagerSnapHelper()
            }
            
            // 尝试附加到RecyclerView
            try {
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
            } catch (e: IllegalStateException) {
                // 如果已经存在SnapHelper，先使用反射获取并分离
                LogUtils.w("VideoBFragment", "SnapHelper已存在，先分离再附加: ${e.message}")
                // Fallback path: reads RecyclerView's private mOnFlingListener by reflection,
                // detaches whatever SnapHelper owns it, logs any reflection failure and then
                // attaches the held helper.
                try {
                    // 使用反射获取RecyclerView的mOnFlingListener
                    val fieldOnFlingListener = RecyclerView::class.java.getDeclaredField("mOnFlingListener")
                    fieldOnFlingListener.isAccessible = true
                    val existingListener = fieldOnFlingListener.get(recyclerView) as? SnapHelper
                    if (existingListener != null) {
                        existingListener.attachToRecyclerView(null)
                        LogUtils.d("VideoBFragment", "已分离现有的SnapHelper")
                    }
                } catch (reflectionException: Exception) {
                    LogUtils.e("VideoBFragment", "分离现有SnapHelper失败: ${reflectionException.message}", reflectionException)
                }
                // 重新附加
                pagerSnapHelper?.attachToRecyclerView(recyclerView)
            }
        }
        
        // 计算总页数（每页5个）
        val totalPages = (kvItems.size + 4) / 5
        
        LogUtils.d("VideoBFragment", "金刚位列表更新完成，adapter数量: ${kvAdapter.itemCount}, 页数: $totalPages")
    }
    
    /**
     * 加载模板列表数据（兼容旧方法）
     */
    private fun loadModuleData(isRefresh: Boolean = false) {
        // VideoBFragment现在使用ViewPager2显示内容，不需要加载普通模板列表数据
        LogUtils.d("VideoBFragment", "loadModuleData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    /**
     * 加载更多数据
     */
    private fun loadMoreData() {
        // VideoBFragment现在使用ViewPager2显示内容，不需要加载更多数据
        LogUtils.d("VideoBFragment", "loadMoreData被调用，但现在使用ViewPager2，跳过操作")
    }
    
    /**
     * 根据指定的分类ID加载模板数据
     */
    private fun loadModuleDataWithCategory(categoryId: Long, isRefresh: Boolean = false) {
        // VideoBFragment现在使用ViewPager2显示内容，不需要加载模板列表数据
        LogUtils.d("VideoBFragment", "loadModuleDataWithCategory被调用，但现在使用ViewPager2，跳过操作")
    }
    
    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        // Rebuilds the tab row from categoryList. Old listeners are cleared before removeAllTabs
        // so they do not react to the removal. The new listener is added after the tabs, so the
        // automatic selection of the first added tab does not run it.
        LogUtils.d("VideoBFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        // 先清除已存在的tabs
        binding?.tabLayout?.clearOnTabSelectedListeners()
        binding?.tabLayout?.removeAllTabs()
        
        // 添加二级分类tabs
        categoryList.forEach { category ->
            binding?.tabLayout?.newTab()?.let { tab ->
                tab.setText(category.name)
                binding?.tabLayout?.addTab(tab)
            }
        }
        
        // 设置Tab选中监听
        binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs are built one per category, so this bound check keeps categoryList indexing
                // in range.
                val position = tab.position
                if (position < categoryList.size) {
                    val selectedCategoryId = categoryList[position].id ?: 0L
                    
                    // 更新选中位置
                    selectedCategoryPosition = position
                    
                    LogUtils.d("VideoBFragment", "选中Tab: ${categoryList[position].name}, categoryId: $selectedCategoryId, position: $position")
                    
                    // After tracking, setCurrentItem fires onPageSelected, which selects this same
                    // tab again; TabLayout reports that as a reselect handled by the empty
                    // onTabReselected, so the two handlers do not recurse.
                    UmengEventTracker.trackVideoClick(requireContext(), "category", categoryId = selectedCategoryId.toString())
                    
                    // 同时切换ViewPager2页面
                    binding?.viewPager?.setCurrentItem(position, true)
                    
                    // 更新全部Tab适配器选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    // 重置状态，准备加载新分类的数据
                    currentPage = 1
                    // Paging state and the shared template adapter are reset so the new category
                    // starts from page 1.
                    hasMoreData = true
                    isLoading = false
                    adapter.clear()
                    
                    LogUtils.d("VideoBFragment", "Tab切换，重置状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")
                    
                    // 加载新分类的模板数据
                    loadModuleDataWithCategory(selectedCategoryId, isRefresh = true)
                }
                
                // 设置选中状态的样式
                tab.customView?.findViewById<TextView>(R.id.tv_tab)?.isSelected = true
            }
            
            // Clears the selected style on the custom text view that setupCustomTabs attached.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 取消选中状态的样式
                tab.customView?.findViewById<TextView>(R.id.tv_tab)?.isSelected = false
            }
            
            // Also reached when the page callback re-selects the current tab; doing nothing here
            // keeps that sync from reloading anything.
            override fun onTabReselected(tab: TabLayout.Tab) {
                // 重复选中时不重新加载数据
            }
        })
        
        // 设置自定义Tab样式
        setupCustomTabs()
        
        // 设置选中指示器为透明色，使下方背景不显示
        binding?.tabLayout?.apply {
            // The built-in indicator is removed and its color made transparent, so selection shows
            // only through the custom view's selected state.
            setSelectedTabIndicator(null)
            setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        }
        
        // 设置All Tabs adapter（用于折叠/展开的GridView）
        setupAllTabsAdapter()
        
        LogUtils.d("VideoBFragment", "TabLayout设置完成")
        
        // 同时设置ViewPager2
        setupViewPager()
    }
    
    /**
     * 设置自定义Tab样式
     */
    private fun setupCustomTabs() {
        // 遍历所有Tab，设置自定义样式
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            // Indexes categoryList by tab index, which relies on the one-tab-per-category build
            // above; the tab that addTab already selected gets the selected style.
            val tab = binding?.tabLayout?.getTabAt(i)
            val customTabView = LayoutInflater.from(requireContext()).inflate(R.layout.item_tab_custom, null)
            val tabTextView = customTabView.findViewById<TextView>(R.id.tv_tab)
            
            // 设置Tab文本
            tabTextView.text = categoryList[i].name
            
            // 设置选中状态
            tabTextView.isSelected = binding?.tabLayout?.selectedTabPosition == i
            
            // 设置自定义视图
            tab?.customView = customTabView
        }
    }

    /**
     * 设置All Tabs adapter（用于折叠/展开的GridView）
     */
    private fun setupAllTabsAdapter() {
        // 创建All Tabs adapter
        val tabNames = categoryList.map { it.name ?: "未知分类" }
        // The grid starts by highlighting selectedCategoryPosition. A grid click selects the tab,
        // which also runs the tab listener with its own pager switch and reset. The click then
        // closes the overlay.
        allTabsAdapter = QZAllTabsAdapter(tabNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                val selectedCategoryId = categoryList[position].id ?: 0L
                
                // 更新选中位置
                selectedCategoryPosition = position
                
                UmengEventTracker.trackVideoClick(requireContext(), "category", categoryId = selectedCategoryId.toString())
                
                // 切换到选中的Tab
                binding?.tabLayout?.getTabAt(position)?.select()
                
                // 切换到对应的ViewPager2页面
                binding?.viewPager?.setCurrentItem(position, true)
                
                // 更新适配器选中状态
                allTabsAdapter?.setSelectedIndex(position)
                
                // 重置状态，准备加载新分类的数据
                currentPage = 1
                hasMoreData = true
                adapter.clear()
                
                // 加载新分类的模板数据
                loadModuleDataWithCategory(selectedCategoryId, isRefresh = true)
                
                // 关闭全分类展开层
                toggleAllTabsOverlay(false)
                
                LogUtils.d("VideoBFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, categoryId: $selectedCategoryId, position: $position")
            }
        }
        
        // 设置GridView适配器（如果存在）
        val gvAllTabs = binding?.root?.findViewById<GridView>(R.id.gvAllTabs)
        // The grid and the collapse button are looked up by id on the root view, and their setup
        // is skipped if they are absent.
        gvAllTabs?.adapter = allTabsAdapter
        
        // 设置展开事件
        binding?.ivMoreTab?.let { moreTab ->
            ClickUtils.setOnClickListener(moreTab) {
                toggleAllTabsOverlay(true)
            }
        }
        
        // 设置关闭事件
        binding?.root?.findViewById<LinearLayout>(R.id.btnCollapse)?.let { collapseButton ->
            ClickUtils.setOnClickListener(collapseButton) {
                toggleAllTabsOverlay(false)
            }
        }
    }
    
    /**
     * 切换全部Tab展开层的显示状态
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        // Opening hides the tab row and the more icon with INVISIBLE, which keeps their space in
        // the layout, and shows the overlay; closing reverses this and removes the overlay with
        // GONE.
        val overlay = binding?.root?.findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        val tabContainer = binding?.tabLayout?.parent as? View
        
        if (show) {
            // 显示展开层，隐藏原Tab
            binding?.tabLayout?.visibility = View.INVISIBLE
            binding?.ivMoreTab?.visibility = View.INVISIBLE
            overlay?.visibility = View.VISIBLE
        } else {
            // 隐藏展开层，显示原Tab
            binding?.tabLayout?.visibility = View.VISIBLE
            binding?.ivMoreTab?.visibility = View.VISIBLE
            overlay?.visibility = View.GONE
        }
        
        LogUtils.d("VideoBFragment", "切换AllTabsOverlay显示状态: $show")
    }
    
    /**
     * 点击模板
     */
    private fun onModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        // The detail screen is chosen by the audit flag: viewType 0 opens
        // TemplateDetailVestActivity and any other value opens TemplateDetailActivity; a null id
        // or name is sent as an empty string.
        LogUtils.d("VideoBFragment", "点击模板: ${module.name}, position: $position")
        
        UmengEventTracker.trackVideoClick(requireContext(), "module", moduleId = module.id?.toString())
        
        // 判断是否为审核模式
        val isAuditMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("VideoBFragment", "是否审核模式: $isAuditMode")
        
        // 根据审核模式选择Activity类
        val targetActivity = if (isAuditMode) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java
        
        // 跳转到模板详情
        val intent = Intent(requireContext(), targetActivity)
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        intent.putExtra("source", "VideoBFragment")
        startActivity(intent)
    }
    
    /**
     * 处理Banner点击事件
     */
    internal fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        // Dispatches on banner.type, with null read as 0, which falls to the unknown branch and
        // shows a toast; a null relationParam becomes an empty string.
        LogUtils.d("VideoBFragment", "点击金刚位: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        UmengEventTracker.trackVideoClick(requireContext(), "banner", bannerId = banner.id?.toString())
        
        val bannerType = banner.type ?: 0
        val relationParam = banner.relationParam ?: ""
        
        when (bannerType) {
            1 -> {
                // 跳转至更多模板页面
                LogUtils.d("VideoBFragment", "跳转到更多模板页面，relationParam: $relationParam")
                
                // relationParam是分类ID，需要将其转换为position
                val categoryId = relationParam.toLongOrNull() ?: 0
                // relationParam is parsed as a category id, with non-numeric text becoming 0. For
                // example, category ids [5, 12] and relationParam "12" give position 1. An id not
                // in the list gives -1, and the else branch then sends the first category at
                // position 0.
                val categoryPosition = categoryList.indexOfFirst { it.id == categoryId }
                
                if (categoryPosition >= 0) {
                    // 找到对应的分类，跳转到更多模板页面
                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId) // 保持tabId
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", categoryId) // 传递选中的分类ID
                    intent.putExtra("selectedCategoryPosition", categoryPosition) // 传递选中的分类位置
                    startActivity(intent)
                    LogUtils.d("VideoBFragment", "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryId, position: $categoryPosition")
                } else {
                    // 如果找不到对应的分类，使用第一个分类
                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0
                    val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", tabId) // 保持tabId
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", firstCategoryId) // 传递选中的分类ID
                    intent.putExtra("selectedCategoryPosition", 0) // 默认选中第一个分类
                    startActivity(intent)
                    LogUtils.d("VideoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: $tabId, categoryId: $firstCategoryId")
                }
            }
            2 -> {
                // 跳转至模板详情界面
                LogUtils.d("VideoBFragment", "跳转到模板详情页面，relationParam: $relationParam")
                
                // 判断是否为审核模式
                val isAuditMode = PayPopManager.getInstance().viewType == 0
                // 根据审核模式选择Activity类
                val targetActivity = if (isAuditMode) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java
                
                // 跳转到模板详情
                val intent = Intent(requireContext(), targetActivity)
                // In this branch relationParam is passed unparsed as template_id, and the same
                // audit flag as in onModuleClick picks the target screen.
                intent.putExtra("template_id", relationParam)
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "VideoBFragment")
                startActivity(intent)
                LogUtils.d("VideoBFragment", "跳转到模板详情页面: ${banner.name}")
            }
            3 -> {
                // 跳转至Banner集合界面
                UmengEventTracker.trackVideoClick(requireContext(), "collect", null, null, relationParam)
                
                // The collection screen always receives the place 2 list, even when the click came
                // from the header carousel; the parsed relationParam fills both categoryId and
                // moduleId, with 0 for non-numeric text.
                val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
                // 传递Banner数据
                intent.putExtra("bannerList", ArrayList(kvBanners))
                intent.putExtra("source", "VideoBFragment")
                // 传递参数：loadMode = moduleInfo，parentId=tabId，categoryId=relationParam，moduleId=relationParam，moduleName=name
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", tabId)
                intent.putExtra("categoryId", relationParam.toLongOrNull() ?: 0L)
                intent.putExtra("moduleId", relationParam.toLongOrNull() ?: 0L)
                intent.putExtra("moduleName", banner.name ?: "")
                startActivity(intent)
                LogUtils.d("VideoBFragment", "跳转到Banner集合界面: ${banner.name}")
            }
            4 -> {
                // 跳转至Web页面，暂时不做
                LogUtils.d("VideoBFragment", "跳转到Web页面")
            }
            else -> {
                LogUtils.w("VideoBFragment", "未知的Banner类型: $bannerType")
                ToastUtil.show(requireContext(), "功能暂不可用")
            }
        }
    }

    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        // Creates a new adapter with an empty module list per category name and the current tabId;
        // the previous page callback is unregistered before the new one is registered, so reloads
        // do not stack callbacks.
        LogUtils.d("VideoBFragment", "开始设置ViewPager2")
        
        // 创建适配器，传递分类数据
        val tabNames = categoryList.map { it.name ?: "未知分类" }
        val categoryDataMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
        
        // 为每个分类创建数据（初始为空）
        categoryList.forEach { category ->
            val subcategories = emptyList<SzkjModuleRespAPPVO>() // 子分类数据，初始为空
            categoryDataMap[category.name ?: "未知分类"] = subcategories
        }
        
        viewPagerAdapter = VideoBCategoryPagerAdapter(
            requireActivity(),
            categoryList,
            categoryDataMap,
            tabId
        )
        
        // 设置适配器
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // 设置页面切换监听
        pageChangeCallback?.let { binding?.viewPager?.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                
                // A page change writes the shared position, selects the matching tab and updates
                // the grid highlight; when that tab is already selected, TabLayout only calls
                // onTabReselected.
                if (position < categoryList.size) {
                    // 更新选中位置
                    selectedCategoryPosition = position
                    
                    // 同步TabLayout选中状态
                    binding?.tabLayout?.getTabAt(position)?.select()
                    
                    // 同步All Tabs adapter选中状态
                    allTabsAdapter?.setSelectedIndex(position)
                    
                    LogUtils.d("VideoBFragment", "ViewPager2切换到页面: $position, 分类: ${categoryList[position].name}")
                }
            }
        }
        pageChangeCallback?.let { binding?.viewPager?.registerOnPageChangeCallback(it) }
        
        LogUtils.d("VideoBFragment", "ViewPager2设置完成")
    }
    
    /**
     * 更新ViewPager2的数据
     */
    private fun updateViewPagerData() {
        if (viewPagerAdapter != null) {
            // 重新创建适配器以更新数据
            val tabNames = categoryList.map { it.name ?: "未知分类" }
            val categoryDataMap = mutableMapOf<String, List<SzkjModuleRespAPPVO>>()
            
            // 为每个分类创建数据（初始为空）
            categoryList.forEach { category ->
                val subcategories = emptyList<SzkjModuleRespAPPVO>() // 子分类数据，初始为空
                categoryDataMap[category.name ?: "未知分类"] = subcategories
            }
            
            viewPagerAdapter = VideoBCategoryPagerAdapter(
                requireActivity(),
                categoryList,
                categoryDataMap,
                tabId
            )
            
            binding?.viewPager?.adapter = viewPagerAdapter
        }
    }

}
