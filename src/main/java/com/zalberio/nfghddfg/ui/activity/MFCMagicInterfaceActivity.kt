/*
 * Drives a home screen that fetches tabs and categories, then shows one category's templates as
 * two-per-spread book pages turned through a one-second overlay animation, with a horizontal strip
 * of banner shortcuts. initView builds the shortcut and page adapters and the touch handling
 * first, then starts the category request; its success callback picks the tab, builds the category
 * tabs, requests the first category's templates and then the banners. Template paging state
 * (currentPage, hasMoreData, isLoadingMore and a request sequence number) is shared by the scroll
 * listener, the gesture handlers and the network callbacks, and the sequence number makes
 * responses to superseded requests return early. Taps on a page, a shortcut or a tab are resolved
 * into an Intent for a collection, template detail or template list screen, or into a template
 * reload.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityMagicInterfaceBinding
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BookPageAdapter
import com.zalberio.nfghddfg.ui.adapter.FunctionBookAdapter
import com.zalberio.nfghddfg.ui.adapter.VerticalTabAdapter
import com.zalberio.nfghddfg.ui.model.BookPageData
import com.zalberio.nfghddfg.ui.widget.BookPageLayoutManager
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.EmojiFilterUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import kotlin.math.abs

/**
 * 魔法界面Activity
 * 分类Tabs + 书册翻页列表 + 功能书籍
 */
class MFCMagicInterfaceActivity : BaseActivity<ActivityMagicInterfaceBinding>() {

    /**
     * Log tag passed to every LogUtils call here; it is a var, so it can be reassigned at runtime.
     */
    var TAG = "MagicInterfaceActivity"
    
    /**
     * Created only in setupVerticalTabs inside the category success callback, which runs it before
     * its first template request; template success callbacks then call setSelectedPosition on it.
     */
    private lateinit var verticalTabAdapter: VerticalTabAdapter
    /**
     * Built in setupRecyclerView on bookPageDataList itself, so the activity edits that list in
     * place and then issues the matching notify call.
     */
    private lateinit var bookPageAdapter: BookPageAdapter
    
    private lateinit var functionBookAdapter: FunctionBookAdapter
    /**
     * Each entry is one spread with a required left module and an optional right one; its index is
     * the page position used by currentPagePosition, targetPagePosition and the load-more
     * threshold.
     */
    private val bookPageDataList = ArrayList<BookPageData>()
    /**
     * The same list instance is handed to functionBookAdapter, so updates clear and refill it
     * rather than replacing it.
     */
    private val functionBookDataList = ArrayList<SzkjModuleBannerRespAPPVO>()
    
    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()
    private val permissionManager = XPermissionManager.getInstance()
    
    /**
     * Chosen in the category success callback and read at request time by every template request,
     * the banner request and the Intents built from banners, so it is 0 until categories arrive.
     */
    private var currentTabId: Long = 0
    /**
     * Category of the spreads on screen; checkAndLoadMore passes it when appending, so it must
     * match the category whose list is shown.
     */
    private var currentCategoryId: Long = 0
    private var tabList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    private var bannerList: List<SzkjModuleBannerRespAPPVO> = emptyList() // 缓存Banner列表用于查询
    /**
     * Index into categoryList of the selected tab, reapplied to the tab adapter after each
     * successful template load.
     */
    private var selectedTabPosition = 0
    
    /**
     * Guards only the category request; both callbacks clear it, so a call made while a request is
     * outstanding is dropped, not queued.
     */
    private var isLoadingData = false // 加载状态，防止重复请求

    // 分页相关
    private var currentPage = 1
    /**
     * Also serves as the end-of-data signal: a response with fewer items than this sets
     * hasMoreData to false.
     */
    private val pageSize = 20 // 每页模板数量
    private var isLoadingMore = false
    /**
     * Bumped by every refresh; each request keeps the value it started with and its callbacks
     * return early once the value has moved on, so switching from category A to B turns A's late
     * response into a no-op.
     */
    private var moduleRequestSeq = 0
    /**
     * Starts true, is set back to true on refresh, and becomes false when a page comes back
     * shorter than pageSize.
     */
    private var hasMoreData = true
    
    // 视频相关
    private var isVideoPlaying = false
    
    // 手势检测相关
    private lateinit var gestureDetector: GestureDetector
    /**
     * Index of the spread treated as current for taps; it changes only when a page turn finishes
     * or fails, or to 0 after a refresh load, not when the RecyclerView itself scrolls.
     */
    private var currentPagePosition = 0
    /**
     * Set together with targetPagePosition by the page-turn methods and consumed when the
     * animation ends; a target of -1 means none is pending.
     */
    private var pendingPageChange = false
    private var targetPagePosition = -1
    
    // 双击返回键相关
    private var lastBackPressTime = 0L
    /**
     * Largest gap in milliseconds between two back presses for the second one to reach the default
     * back handling.
     */
    private val backPressInterval = 2000L // 2秒内双击返回键退出应用
    
    // 其他手势状态
    private var startX = 0f
    private var startY = 0f
    /**
     * Set on ACTION_MOVE once the finger is more than 15 px from the down point in either axis and
     * cleared on ACTION_DOWN; with isDragging it decides whether ACTION_UP is a tap.
     */
    private var hasMoved = false // 标记是否发生过移动
    private var isDragging = false // 标记是否正在拖拽
    /**
     * Read by onFling and onScroll; while false both ignore the gesture.
     */
    private var isGestureEnabled = true // 手势是否启用
    

    
    override fun getViewBinding(layoutInflater: LayoutInflater): ActivityMagicInterfaceBinding {
        return ActivityMagicInterfaceBinding.inflate(layoutInflater)
    }
    
    /**
     * The shortcut and page adapters are lateinit and must exist before loadCategoryData, whose
     * callbacks notify them, so the setup order here is required.
     */
    override fun initView() {
        LogUtils.d(TAG,"初始化魔法界面")
        
        // The catch covers errors thrown during this setup; errors thrown from callbacks that run
        // later are outside it.
        try {
            // 初始化功能书籍
            setupFunctionBooks()
            
            // 初始化RecyclerView
            setupRecyclerView()
            
            // 初始化点击事件
            setupClickListeners()
            
            // 加载分类数据
            loadCategoryData()
            
            LogUtils.d(TAG,"魔法界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG,"初始化魔法界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    
    /**
     * 初始化功能书籍（使用Banner数据）
     */
    private fun setupFunctionBooks() {
        // 清空数据列表
        functionBookDataList.clear()
        
        // 创建适配器，传入点击监听器
        functionBookAdapter = FunctionBookAdapter(functionBookDataList) { banner ->
            handleBannerClick(banner)
        }
        
        // 设置横向线性布局管理器
        binding.rvBooksContainer.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // The adapter starts with the emptied list; entries arrive only after the banner request
        // returns place-2 items.
        binding.rvBooksContainer.adapter = functionBookAdapter
        
        // 添加分页效果，类似bookPageLayoutManager
        val snapHelper = PagerSnapHelper()
        // Snaps each fling to one item, so the shortcut strip moves a single book at a time.
        snapHelper.attachToRecyclerView(binding.rvBooksContainer)
    }
    
    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        // 检查是否正在加载数据
        if (isLoadingData) {
            LogUtils.d(TAG,"正在加载数据中，跳过重复请求")
            return
        }
        
        // Set before the request starts, so a repeat call made before either callback runs is
        // ignored.
        isLoadingData = true
        LogUtils.d(TAG,"开始加载分类数据 currentTabId:${currentTabId}")
        
        // The success path must call setupVerticalTabs before loadModuleDataForCategory, because
        // the template callback uses verticalTabAdapter, and it starts the banner request after
        // currentTabId is set, since that request is keyed by it. isLoadingData is cleared once
        // those requests are started, not when they finish.
        categoryDataManager.getCategoryData(0, true, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categoryList: List<SzkjModuleCategoryRespAPPVO>
            ) {
                LogUtils.d(TAG,"分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                
                // The qualified names store the callback's lists on the activity, since the
                // parameters shadow the fields; tab clicks, banner clicks and later loads index
                // these stored copies.
                this@MFCMagicInterfaceActivity.tabList = tabList
                this@MFCMagicInterfaceActivity.categoryList = categoryList
                
                // 设置当前TabId（优先使用ID为1或名称为"视频"的Tab，否则使用第一个）
                currentTabId = if (tabList.size >= 2) {
                    // With two or more tabs, takes the first tab whose id is 1 or whose name
                    // equals the literal, then the first tab's id, then 0; ids [5, 1, 7] give 1,
                    // and ids [5, 7] with no matching name give 5.
                    tabList.find { it.id == 1L || it.name == "视频" }?.id ?: tabList[0].id ?: 0L
                } else {
                    // Uses the only tab's id, and 0 when tabList is empty or that id is null.
                    tabList.firstOrNull()?.id ?: 0L
                }
                
                LogUtils.d(TAG,"获取到的currentTabId: $currentTabId")
                
                // 打印二级分类信息
                categoryList.forEach { category ->
                    LogUtils.d(TAG,"二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 设置竖直Tabs
                setupVerticalTabs()
                
                // 默认加载第一个二级分类的模板数据
                if (categoryList.isNotEmpty()) {
                    // A null id becomes 0 and is still sent as the category filter.
                    currentCategoryId = categoryList[0].id ?: 0L
                    selectedTabPosition = 0
                    LogUtils.d(TAG,"开始加载第一个分类的模板数据，categoryId: $currentCategoryId")
                    // A refresh load, so any spreads from an earlier tab are cleared and paging
                    // starts from page 1.
                    loadModuleDataForCategory(currentCategoryId, true)
                }
                
                // 获取Banner数据用于功能书籍
                loadBannerData()
                
                // 重置加载状态
                isLoadingData = false
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG,"分类数据获取失败: $errorMsg")
                // The error text is shown to the user as received, and nothing retries the
                // request.
                ToastUtil.show(this@MFCMagicInterfaceActivity, "数据加载失败: $errorMsg")
                // 重置加载状态
                isLoadingData = false
            }
        })
    }
    
    /**
     * 设置竖直Tabs
     */
    private fun setupVerticalTabs() {
        // 获取分类名称列表并清理emoji
        val categoryNames = categoryList.map { 
            // A null name becomes the placeholder text, which is also passed to
            // EmojiFilterUtils.cleanText as its second argument.
            val originalName = it.name ?: "未知分类"
            val cleanedName = EmojiFilterUtils.cleanText(originalName, "未知分类")
            LogUtils.d(TAG,"原始名称: $originalName -> 清理后: $cleanedName")
            cleanedName
        }
        
        // Names are mapped from categoryList in the same order, so the clicked position indexes
        // categoryList directly; every click starts a refresh, even on the tab already selected.
        verticalTabAdapter = VerticalTabAdapter(categoryNames) { position ->
            selectedTabPosition = position
            currentCategoryId = categoryList[position].id ?: 0L
            LogUtils.d(TAG,"选择Tab: $position, categoryId: $currentCategoryId")
            
            // 点击tab后，滑动到中间
            scrollTabToCenter(position)
            
            // 加载对应分类的模板数据
            loadModuleDataForCategory(currentCategoryId, true)
        }
        
        // 设置水平线性布局管理器（一排显示）
        binding.rvVerticalTabs.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        binding.rvVerticalTabs.adapter = verticalTabAdapter
    }
    
    /**
     * 滑动tab到中间
     */
    private fun scrollTabToCenter(position: Int) {
        // Returns without scrolling if the tabs use some other layout manager.
        val layoutManager = binding.rvVerticalTabs.layoutManager as? LinearLayoutManager ?: return
        
        // 确保适配器已设置且有数据
        if (verticalTabAdapter.itemCount <= 0) return
        
        // 获取RecyclerView的宽度
        val recyclerViewWidth = binding.rvVerticalTabs.width
        // The width stays 0 until the view is laid out; posting re-runs this method on a later
        // main-thread pass, and keeps doing so while the width is still 0.
        if (recyclerViewWidth <= 0) {
            // 如果宽度为0，延迟执行
            binding.rvVerticalTabs.post {
                scrollTabToCenter(position)
            }
            return
        }
        
        // 获取选中项的视图
        val selectedView = layoutManager.findViewByPosition(position)
        if (selectedView != null) {
            // 计算选中项中心位置
            val selectedCenter = selectedView.left + selectedView.width / 2
            val screenCenter = recyclerViewWidth / 2
            // A positive distance moves the content left; an item at left 300 with width 100 has
            // center 350, a 600 px wide list has center 300, so it scrolls by 50.
            val scrollDistance = selectedCenter - screenCenter
            
            LogUtils.d(TAG,"滑动tab到中间: position=$position, itemCenter=$selectedCenter, screenCenter=$screenCenter, scrollDistance=$scrollDistance")
            
            // 使用smoothScrollBy实现平滑滑动
            binding.rvVerticalTabs.smoothScrollBy(scrollDistance, 0)
        } else {
            // 如果视图不可见，先滚动到该位置，然后计算中心
            layoutManager.scrollToPosition(position)
            // An off-screen item has no view, so the list first jumps to it and measures on the
            // next pass; if the view is still missing, nothing more happens.
            binding.rvVerticalTabs.post {
                val view = layoutManager.findViewByPosition(position)
                if (view != null) {
                    val selectedCenter = view.left + view.width / 2
                    // Uses the width read before posting, not a fresh measurement.
                    val screenCenter = recyclerViewWidth / 2
                    val scrollDistance = selectedCenter - screenCenter
                    
                    LogUtils.d(TAG,"延迟滑动tab到中间: position=$position, itemCenter=$selectedCenter, screenCenter=$screenCenter, scrollDistance=$scrollDistance")
                    binding.rvVerticalTabs.smoothScrollBy(scrollDistance, 0)
                }
            }
        }
    }
    
    /**
     * 初始化书册RecyclerView
     */
    private fun setupRecyclerView() {
        // The first lambda handles a left-page click and the second a right-page click; both
        // receive the spread and its adapter position.
        bookPageAdapter = BookPageAdapter(
            bookPageDataList,
            { bookData, position ->
                handleBookPageClick(bookData, position)
            },
            { bookData, position ->
                handleRightPageClick(bookData, position)
            }
        )
        
        // 设置RecyclerView属性以避免滚动冲突
        binding.rvBookContent.isNestedScrollingEnabled = false
        binding.rvBookContent.isScrollContainer = false
        
        // 使用 BookPageLayoutManager 实现分页效果
        binding.rvBookContent.layoutManager = BookPageLayoutManager(this)
        // checkAndLoadMore casts to this type and returns when the cast fails, so another layout
        // manager would turn load-more off.
        binding.rvBookContent.adapter = bookPageAdapter
        
        // 添加滚动监听，实现无限加载
        binding.rvBookContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Load-more is checked only when a scroll settles to idle, not on every scroll frame.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkAndLoadMore()
                }
            }
        })
        
        // 设置RecyclerView为可点击
        binding.rvBookContent.isClickable = true
        binding.rvBookContent.isFocusable = true
        
        // 初始化手势检测器
        setupGestureDetector()
        
        // 设置手势检测
        setupGestureDetection()
    }
    

    
    /**
     * 初始化手势检测器
     */
    private fun setupGestureDetector() {
        // Only onFling turns pages; onDown and onScroll just report whether the detector should
        // treat the events as handled. Both gesture callbacks return false while isVideoPlaying is
        // set, which also blocks a second page turn during the one-second animation.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // 检查手势是否启用
                if (!isGestureEnabled || isVideoPlaying) {
                    LogUtils.d(TAG,"手势被禁用或视频播放中，跳过手势处理")
                    return false
                }
                
                // A null starting event counts as coordinate 0, so the delta becomes the end
                // coordinate itself.
                val deltaX = e2.x - (e1?.x ?: 0f)
                val deltaY = e2.y - (e1?.y ?: 0f)
                
                LogUtils.d(TAG,"GestureDetector onFling: deltaX=$deltaX, deltaY=$deltaY, velocityX=$velocityX, velocityY=$velocityY")
                
                // Horizontal travel must beat vertical travel and exceed 30 px; deltaX -80 with
                // deltaY 20 turns to the next page, while deltaX 25 returns false.
                if (abs(deltaX) > abs(deltaY) && abs(deltaX) > 30) {
                    if (deltaX > 0) {
                        LogUtils.d(TAG,"GestureDetector检测到向右滑动，准备上一页")
                        goToPreviousPage()
                    } else {
                        LogUtils.d(TAG,"GestureDetector检测到向左滑动，准备下一页")
                        goToNextPage()
                    }
                    return true
                } else {
                    return false
                }
            }
            
            // Returns true for every down event, so the detector keeps tracking the gesture that
            // follows.
            override fun onDown(e: MotionEvent): Boolean {
                LogUtils.d(TAG,"GestureDetector onDown: x=${e.x}, y=${e.y}")
                return true
            }
            
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // 检查手势是否启用
                if (!isGestureEnabled || isVideoPlaying) {
                    return false
                }
                
                // 检测是否是水平滑动
                val deltaX = e2.x - (e1?.x ?: 0f)
                val deltaY = e2.y - (e1?.y ?: 0f)
                
                // Uses a 50 px threshold, above onFling's 30; a true result only changes the
                // detector's return value and turns no page.
                if (abs(deltaX) > abs(deltaY) && abs(deltaX) > 50) {
                    LogUtils.d(TAG,"GestureDetector onScroll: deltaX=$deltaX, deltaY=$deltaY")
                    return true // 拦截水平滑动
                }
                return false
            }
        })
    }
    
    /**
     * 设置手势检测
     */
    private fun setupGestureDetection() {
        // 为手势覆盖层设置触摸监听器
        binding.gestureOverlay.setOnTouchListener { _, event ->
            LogUtils.d(TAG,"覆盖层触摸事件: action=${event.action}, x=${event.x}, y=${event.y}")
            
            // ACTION_DOWN and ACTION_MOVE only record state and fall through to the detector call
            // after the when; other actions, such as cancel, go straight to it.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    hasMoved = false
                    isDragging = false
                    LogUtils.d(TAG,"ACTION_DOWN: startX=$startX, startY=$startY")
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.x - startX)
                    val deltaY = abs(event.y - startY)
                    
                    // 如果移动距离超过阈值，则认为是滑动手势
                    if (deltaX > 15 || deltaY > 15) {
                        // Once either axis passes 15 px, both flags stay set until the next
                        // ACTION_DOWN, so moving back to the start point still is not a tap.
                        hasMoved = true
                        isDragging = true
                        LogUtils.d(TAG,"ACTION_MOVE: deltaX=$deltaX, deltaY=$deltaY, 开始拖拽")
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // ACTION_UP is a tap only if no move passed 15 px; otherwise it is given to
                    // the detector, and when that returns false, control continues to the detector
                    // call after the when.
                    LogUtils.d(TAG,"ACTION_UP: hasMoved=$hasMoved, isDragging=$isDragging")
                    
                    // 如果没有发生移动，则认为是点击事件
                    if (!hasMoved && !isDragging) {
                        LogUtils.d(TAG,"检测到点击事件，处理点击")
                        
                        // 处理点击事件
                        if (bookPageDataList.isNotEmpty() && currentPagePosition in bookPageDataList.indices) {
                            // The spread comes from currentPagePosition, not from where the
                            // RecyclerView is scrolled, and nothing happens if that index is
                            // outside the list.
                            val currentPageData = bookPageDataList[currentPagePosition]
                            
                            val screenWidth = resources.displayMetrics.widthPixels
                            val clickX = event.x
                            
                            LogUtils.d(TAG,"点击坐标: x=$clickX, 屏幕宽度=$screenWidth")
                            
                            // The side is judged against half the display width: on a 1080 px wide
                            // display x = 700 opens the right module, or the left one when the
                            // spread has no right page.
                            if (clickX < screenWidth / 2) {
                                LogUtils.d(TAG,"点击左侧页面: ${currentPageData.leftModule.name}")
                                handleBookPageClick(currentPageData, currentPagePosition)
                            } else {
                                if (currentPageData.rightModule != null) {
                                    LogUtils.d(TAG,"点击右侧页面: ${currentPageData.rightModule.name}")
                                    handleRightPageClick(currentPageData, currentPagePosition)
                                } else {
                                    LogUtils.d(TAG,"右侧页面为空，点击左侧页面: ${currentPageData.leftModule.name}")
                                    handleBookPageClick(currentPageData, currentPagePosition)
                                }
                            }
                        }
                        
                        // A tap is consumed here without passing ACTION_UP to the detector, even
                        // when there is no page data.
                        return@setOnTouchListener true
                    }
                    
                    // 让GestureDetector处理所有事件（包括滑动手势）
                    if (gestureDetector.onTouchEvent(event)) {
                        LogUtils.d(TAG,"GestureDetector处理了手势")
                        return@setOnTouchListener true
                    }
                }
            }
            
            // 继续传递事件给GestureDetector
            gestureDetector.onTouchEvent(event)
            // The listener always returns true, so the overlay keeps the whole gesture itself.
            true
        }
        
        // 为RecyclerView也设置触摸监听器来处理点击
        binding.rvBookContent.setOnTouchListener { _, event ->
            LogUtils.d(TAG,"RecyclerView触摸事件: action=${event.action}")
            
            // Any ACTION_UP with page data opens the current spread's left module, whatever the
            // position or distance moved, and is consumed; other events return false so the
            // RecyclerView's own handling continues.
            if (event.action == MotionEvent.ACTION_UP) {
                LogUtils.d(TAG,"RecyclerView检测到点击事件")
                
                if (bookPageDataList.isNotEmpty() && currentPagePosition in bookPageDataList.indices) {
                    val currentPageData = bookPageDataList[currentPagePosition]
                    LogUtils.d(TAG,"RecyclerView点击第${currentPagePosition}页")
                    
                    // 直接处理点击，不检查具体区域
                    handleBookPageClick(currentPageData, currentPagePosition)
                    return@setOnTouchListener true
                }
            }
            
            // 让GestureDetector处理所有事件
            gestureDetector.onTouchEvent(event)
            return@setOnTouchListener false
        }
    }
    
    /**
     * 处理点击事件
     */
    private fun handleClickEvent(x: Float, y: Float) {
        // Expects screen coordinates: x is made relative to the RecyclerView by subtracting its
        // on-screen left edge.
        LogUtils.d(TAG,"处理点击事件: x=$x, y=$y")
        
        try {
            if (bookPageDataList.isNotEmpty()) {
                LogUtils.d(TAG,"当前页面位置: $currentPagePosition, 数据列表大小: ${bookPageDataList.size}")
                if (currentPagePosition in bookPageDataList.indices) {
                    var currentPageData = bookPageDataList[currentPagePosition]
                    
                    // 检查点击位置，如果是右侧则使用右侧模块
                    val recyclerViewLocation = IntArray(2)
                    binding.rvBookContent.getLocationOnScreen(recyclerViewLocation)
                    // With the list's left edge at 40 px, x = 600 and width 1000, relativeX is
                    // 560, which is not below 500, so the right page is chosen.
                    val relativeX = x - recyclerViewLocation[0]
                    
                    LogUtils.d(TAG,"RecyclerView位置: ${recyclerViewLocation[0]}, ${recyclerViewLocation[1]}")
                    LogUtils.d(TAG,"RecyclerView尺寸: ${binding.rvBookContent.width} x ${binding.rvBookContent.height}")
                    LogUtils.d(TAG,"相对X坐标: relativeX=$relativeX")
                    
                    if (relativeX < binding.rvBookContent.width / 2) {
                        LogUtils.d(TAG,"点击左侧页面: ${currentPageData.leftModule.name}")
                    } else {
                        // 如果点击在右侧，使用右侧模块
                        LogUtils.d(TAG,"点击右侧页面")
                        val rightModule = currentPageData.rightModule
                        if (rightModule != null) {
                            LogUtils.d(TAG,"右侧页面: ${rightModule.name}")
                            // Wrapping the right module as a new spread's left page lets
                            // handleBookPageClick, which always opens the left module, open it;
                            // position still refers to the real spread.
                            currentPageData = BookPageData(rightModule, null)
                        } else {
                            LogUtils.d(TAG,"右侧页面为空，使用左侧页面")
                        }
                    }
                    
                    // 跳转到详情页
                    LogUtils.d(TAG,"准备跳转到详情页: ${currentPageData.leftModule.name}")
                    handleBookPageClick(currentPageData, currentPagePosition)
                } else {
                    LogUtils.w(TAG,"无效的页面位置: $currentPagePosition")
                }
            } else {
                LogUtils.w(TAG,"数据列表为空")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG,"处理点击事件时发生错误", e)
        }
    }
    
    /**
     * 向前翻页
     */
    private fun goToPreviousPage() {
        LogUtils.d(TAG,"goToPreviousPage: currentPagePosition=$currentPagePosition")
        // There is no wrap-around: at position 0 the swipe does nothing.
        if (currentPagePosition > 0) {
            targetPagePosition = currentPagePosition - 1
            pendingPageChange = true
            LogUtils.d(TAG,"准备上一页: 从 $currentPagePosition 到 $targetPagePosition")
            playPageAnimation()
        } else {
            LogUtils.d(TAG,"已经是第一页，无法向前")
        }
    }
    
    /**
     * 向后翻页
     */
    private fun goToNextPage() {
        // The upper bound comes from the adapter's item count at swipe time.
        val maxPosition = bookPageAdapter.itemCount - 1
        LogUtils.d(TAG,"goToNextPage: currentPagePosition=$currentPagePosition, maxPosition=$maxPosition")
        // With 3 spreads maxPosition is 2; a swipe from 2 is refused and runs a load-more check,
        // which may append spreads for a later swipe.
        if (currentPagePosition < maxPosition) {
            targetPagePosition = currentPagePosition + 1
            pendingPageChange = true
            LogUtils.d(TAG,"准备下一页: 从 $currentPagePosition 到 $targetPagePosition")
            playPageAnimation()
        } else {
            LogUtils.d(TAG,"已经是最后一页，尝试加载更多")
            
            // 检查是否需要加载更多数据
            checkAndLoadMore()
        }
    }
    
    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 视频换脸按钮
        ClickUtils.setOnClickListener(binding.ivVideoFaceSwap) {
            LogUtils.d(TAG,"点击视频换脸按钮")
            // Only shows a toast; no screen is opened.
            ToastUtil.show(this, "视频换脸功能开发中...")
        }
        
        // 作品集按钮
        ClickUtils.setOnClickListener(binding.ivWorksCollection) {
            val intent = Intent(this, QZWorksCollectionActivity::class.java)
            startActivity(intent)
        }
        
        // 我的按钮
        ClickUtils.setOnClickListener(binding.ivMyProfile) {
            LogUtils.d(TAG,"点击我的按钮")
            val intent = Intent(this, MFCMyProfileActivity::class.java)
            startActivity(intent)
        }
        
        // RecyclerView本身也添加点击监听（备用方案）
        ClickUtils.setOnClickListener(binding.rvBookContent) {
            LogUtils.d(TAG,"RecyclerView被直接点击")
            
            // 直接测试点击处理
            if (bookPageDataList.isNotEmpty() && currentPagePosition in bookPageDataList.indices) {
                // Opens the current spread's left module, the same action as the RecyclerView
                // touch listener.
                val currentPageData = bookPageDataList[currentPagePosition]
                LogUtils.d(TAG,"测试点击第${currentPagePosition}页")
                handleBookPageClick(currentPageData, currentPagePosition)
            }
        }
    }
    
    /**
     * 根据分类加载模板数据
     */
    private fun loadModuleDataForCategory(categoryId: Long, isRefresh: Boolean) {
        // Callers pass true to start a category afresh and false to append its next page;
        // categoryId is the filter, while currentTabId is read from the field at request time.
        LogUtils.d(TAG,"开始加载模板数据，categoryId: $categoryId, refresh: $isRefresh")
        
        // A refresh clears the list, resets paging and drops any load in flight, so its own
        // request always starts and a response to an older request is ignored.
        if (isRefresh) {
            // 刷新：清空数据
            val oldSize = bookPageDataList.size
            bookPageDataList.clear()
            if (oldSize > 0) {
                // Removal is notified before the reload, so the adapter matches the emptied list
                // while the request is outstanding.
                bookPageAdapter.notifyItemRangeRemoved(0, oldSize)
            }
            currentPage = 1
            hasMoreData = true
            isLoadingMore = false
            moduleRequestSeq++
        }
        
        // A refresh has just cleared the flag, so only append calls can stop here.
        if (isLoadingMore) {
            LogUtils.d(TAG,"正在加载更多数据中，跳过重复请求")
            return
        }
        
        isLoadingMore = true
        // Captured per request for the staleness check in both callbacks.
        val requestSeq = moduleRequestSeq
        LogUtils.d(TAG,"加载第${currentPage}页数据，每页${pageSize}条")
        
        publicRepository.getModuleList(currentPage, pageSize, currentTabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>?) {
                // A stale response returns before touching isLoadingMore, because the newer
                // request owns that flag.
                if (requestSeq != moduleRequestSeq) return
                isLoadingMore = false
                
                // A null list is handled as empty, which also marks the end of data.
                val moduleListData = moduleList ?: emptyList()
                LogUtils.d(TAG,"模板数据获取成功，数量: ${moduleListData.size}")
                
                // 判断是否还有更多数据
                if (moduleListData.size < pageSize) {
                    // With pageSize 20, a response of 20 items advances to the next page number
                    // and keeps paging on; 13 items stop paging and leave currentPage unchanged.
                    hasMoreData = false
                    LogUtils.d(TAG,"已加载完所有数据")
                } else {
                    hasMoreData = true
                    currentPage++
                    LogUtils.d(TAG,"还有更多数据，下一页: ${currentPage}")
                }
                
                // 转换数据：两个模板为一组，用于左右两页
                val newBookPageData = mutableListOf<BookPageData>()
                // Pairs consecutive modules into spreads: 5 modules give (0, 1), (2, 3) and (4,
                // none), so 3 spreads whose last has no right page.
                for (i in moduleListData.indices step 2) {
                    val leftModule = moduleListData.getOrNull(i)
                    val rightModule = moduleListData.getOrNull(i + 1)
                    
                    LogUtils.d(TAG,"创建页面数据: 左侧=${leftModule?.name}, 右侧=${rightModule?.name ?: "无"}")
                    
                    if (leftModule != null) {
                        newBookPageData.add(BookPageData(leftModule, rightModule))
                    }
                }
                
                // 添加到现有数据
                val previousSize = bookPageDataList.size
                // New spreads go after existing ones; on refresh the list was emptied earlier, so
                // previousSize is 0 and the full-list notify is used.
                bookPageDataList.addAll(newBookPageData)
                
                // 通知适配器数据变化
                if (previousSize == 0) {
                    // 首次加载，使用 notifyDataSetChanged
                    bookPageAdapter.notifyDataSetChanged()
                } else {
                    // 追加数据，使用 notifyItemRangeInserted
                    bookPageAdapter.notifyItemRangeInserted(previousSize, newBookPageData.size)
                }
                
                // 更新Tab选中位置
                verticalTabAdapter.setSelectedPosition(selectedTabPosition)
                
                // 刷新时重置到第一页
                if (isRefresh) {
                    // isRefresh is the argument captured by this callback, so only a load started
                    // as a refresh resets the page index.
                    currentPagePosition = 0
                }
                
                LogUtils.d(TAG,"模板数据加载完成，共${newBookPageData.size}条数据，总数据量: ${bookPageDataList.size}")
            }
            
            override fun onError(code: Int, message: String) {
                if (requestSeq != moduleRequestSeq) return
                // Clearing the flag without advancing currentPage lets the next idle scroll retry
                // the same page.
                isLoadingMore = false
                LogUtils.e(TAG,"模板数据获取失败: $message")
                ToastUtil.show(this@MFCMagicInterfaceActivity, "模板数据加载失败: $message")
            }
        })
    }
    
    /**
     * 播放翻页动画
     */
    private fun playPageAnimation() {
        // isVideoPlaying marks the animation as running; a call during it returns here without
        // applying the new target, and the gesture callbacks check the same flag.
        if (isVideoPlaying) {
            LogUtils.d(TAG,"动画正在播放中，跳过")
            return
        }
        
        try {
            isVideoPlaying = true
            binding.videoContainer.visibility = View.VISIBLE // 显示视频容器，遮挡整个页面
            binding.videoContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            binding.ivPageAnimation.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            binding.videoContainer.bringToFront() // 确保容器在最上层
            
            // 使用 Glide 加载 GIF 动画
            try {
                // The plain drawable below is used only if the Glide call itself throws.
                Glide.with(this)
                    .asGif()
                    .load(R.drawable.placeholder_vest_mxj)
                    .into(binding.ivPageAnimation)
            } catch (e: Exception) {
                LogUtils.e(TAG,"Glide加载GIF失败，使用原生方式", e)
                // 备用方案：尝试使用原生方式加载
                val drawable = resources.getDrawable(R.drawable.placeholder_vest_mxj, null)
                binding.ivPageAnimation.setImageDrawable(drawable)
            }
            
            binding.ivPageAnimation.visibility = View.VISIBLE
            
            LogUtils.d(TAG,"开始播放GIF翻页动画")
            
            // 1秒后直接隐藏视频
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main thread after 1000 ms: hides the overlay, clears the flag and
                // then applies any stored target.
                LogUtils.d(TAG,"GIF翻页动画播放完成")
                
                // 直接隐藏视频容器
                binding.videoContainer.visibility = View.GONE
                binding.ivPageAnimation.visibility = View.GONE
                
                isVideoPlaying = false
                
                // 动画完成，直接跳转到目标位置
                if (pendingPageChange && targetPagePosition >= 0) {
                    LogUtils.d(TAG,"动画完成，直接跳转到位置: $targetPagePosition")
                
                // 直接滚动到目标位置
                binding.rvBookContent.scrollToPosition(targetPagePosition)
                // The jump has no scroll animation; currentPagePosition follows the target so
                // later taps open the new spread.
                currentPagePosition = targetPagePosition
                pendingPageChange = false
                // Reset to -1 so a later callback with no new target does nothing.
                targetPagePosition = -1
                
                // 检查是否需要加载更多数据（滑动到末尾时再加载）
                checkAndLoadMore()
                }
            }, 1000)
            
        } catch (e: Exception) {
            // If setup throws, the overlay is hidden and the target applied at once, with no
            // load-more check afterwards.
            LogUtils.e(TAG,"播放GIF翻页动画失败", e)
            binding.videoContainer.visibility = View.GONE
            binding.ivPageAnimation.visibility = View.GONE
            isVideoPlaying = false
            
            // 发生错误时，直接跳转
            if (pendingPageChange && targetPagePosition >= 0) {
                LogUtils.d(TAG,"动画播放失败，直接跳转到位置: $targetPagePosition")
                binding.rvBookContent.scrollToPosition(targetPagePosition)
                currentPagePosition = targetPagePosition
                pendingPageChange = false
                targetPagePosition = -1
            }
        }
    }
    
    /**
     * 检查并加载更多数据
     */
    private fun checkAndLoadMore() {
        // Nothing loads while a request is outstanding or after a short page has ended paging.
        if (isLoadingMore || !hasMoreData) {
            LogUtils.d(TAG,"不需要加载更多: isLoadingMore=$isLoadingMore, hasMoreData=$hasMoreData")
            return
        }
        
        // Any other layout manager makes this check a no-op.
        val layoutManager = binding.rvBookContent.layoutManager as? BookPageLayoutManager ?: return
        
        // 检查是否有数据
        val totalItemCount = bookPageAdapter.itemCount
        if (totalItemCount <= 0) {
            LogUtils.d(TAG,"没有数据，跳过加载更多")
            return
        }
        
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        // Loads when the last visible spread is within two of the end: with 10 spreads the
        // threshold is 8, so last visible 8 or 9 triggers and 7 does not.
        val loadMoreThreshold = totalItemCount - 2 // 剩余2页时开始加载
        
        LogUtils.d(TAG,"检查加载更多: lastVisiblePosition=$lastVisiblePosition, loadMoreThreshold=$loadMoreThreshold, itemCount=$totalItemCount")
        
        if (lastVisiblePosition >= loadMoreThreshold) {
            LogUtils.d(TAG,"触发加载更多数据")
            // An append request for the category on screen.
            loadModuleDataForCategory(currentCategoryId, false)
        }
    }
    
    /**
     * 加载Banner数据
     */
    private fun loadBannerData() {
        LogUtils.d(TAG,"开始加载Banner数据，tabId: $currentTabId")
        
        // Called only from the category success callback, after currentTabId has been chosen.
        categoryDataManager.getBannerList(currentTabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(banners: List<SzkjModuleBannerRespAPPVO>) {
                // The full response, every place included, is cached for getBannerById and for the
                // list sent by type-3 clicks.
                LogUtils.d(TAG, "Banner数据获取成功，数量: ${banners.size}")
                
                // 缓存Banner列表
                this@MFCMagicInterfaceActivity.bannerList = banners
                
                // 过滤出place=1的头部Banner
                val headerBanners = banners.filter { it.place == 1 }
                
                // 过滤出place=2的金刚位数据
                val functionBanners = banners.filter { it.place == 2 }
                
                // Place-1 banners are counted and logged only.
                LogUtils.d(TAG, "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${functionBanners.size}")
                
                // 更新功能书籍（仅当有金刚位数据时）
                if (functionBanners.isNotEmpty()) {
                    // Without place-2 banners the strip keeps whatever it already shows.
                    updateFunctionBooksFromBanners(functionBanners)
                }
                
                // 头部Banner暂不处理
            }
            
            override fun onError(message: String) {
                LogUtils.e(TAG, "Banner数据获取失败: $message")
                // Banner加载失败不影响主要功能
            }
        })
    }
    
    /**
     * 根据Banner数据更新功能书籍
     */
    private fun updateFunctionBooksFromBanners(banners: List<SzkjModuleBannerRespAPPVO>) {
        LogUtils.d(TAG, "根据Banner数据更新功能书籍，数量: ${banners.size}")
        
        // The shared list is emptied before the checks, so the early returns below leave it empty;
        // they do not notify the adapter or change the strip's visibility.
        functionBookDataList.clear()
        
        // 如果没有Banner数据，直接返回
        if (banners.isEmpty()) {
            LogUtils.d(TAG, "没有Banner数据，隐藏功能书籍区域")
            return
        }
        
        // 取前6个Banner，过滤掉name或url为空的数据
        val filteredBanners = banners.take(6)
            .filter { banner ->
                // 过滤条件：name和url都不为空
                val hasValidName = !banner.name.isNullOrEmpty()
                // Only the first six banners reach this filter, so invalid entries still use up
                // places: 8 banners where the second lacks a url give 5 books, and the 7th and 8th
                // are never considered.
                val hasValidUrl = !banner.url.isNullOrEmpty()
                hasValidName && hasValidUrl
            }
        
        // 如果过滤后没有数据，直接返回
        if (filteredBanners.isEmpty()) {
            LogUtils.d(TAG, "过滤后没有有效的Banner数据，隐藏功能书籍区域")
            return
        }
        
        functionBookDataList.addAll(filteredBanners)
        
        // 刷新适配器数据
        functionBookAdapter.notifyDataSetChanged()
        
        // 显示功能书籍区域
        binding.rvBooksContainer.visibility = View.VISIBLE
        
        // The loop below logs the unfiltered input, not only the books shown.
        LogUtils.d(TAG, "功能书籍更新完成，共${functionBookDataList.size}个")
        
        // 打印金刚位信息
        banners.forEach { banner ->
            LogUtils.d(TAG, "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, RelationParam: ${banner.relationParam}")
        }
    }

    
    /**
     * 根据ID获取Banner数据
     */
    private fun getBannerById(bannerId: Long?): SzkjModuleBannerRespAPPVO? {
        // Returns the first cached banner with an equal id, or null when none matches; a null
        // argument matches only a banner whose id is also null.
        return bannerList.find { it.id == bannerId }
    }
    
    /**
     * 处理Banner点击事件
     */
    private fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        LogUtils.d(TAG, "点击Banner: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        // A null type becomes 0, which reaches the else branch; a null relationParam becomes empty
        // text.
        val bannerType = banner.type ?: 0
        val relationParam = banner.relationParam ?: ""
        
        when (bannerType) {
            1 -> {
                // 跳转更多模板页面
                // 根据relationParam查找对应的分类在categoryList中的位置
                LogUtils.d(TAG, "跳转到更多模板页面，relationParam: $relationParam")
                
                // 查找categoryId匹配relationParam的二级分类位置
                val categoryId = relationParam.toLongOrNull() ?: 0L
                // relationParam is parsed as a category id, and text that is not a number becomes
                // 0; "42" with category ids [10, 42] gives position 1.
                val categoryPosition = categoryList.indexOfFirst { it.id == categoryId }
                
                if (categoryPosition >= 0) {
                    val intent = Intent(this, MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", currentTabId)
                    intent.putExtra("source", "MagicInterfaceActivity")
                    intent.putExtra("selectedCategoryId", categoryId)
                    intent.putExtra("selectedCategoryPosition", categoryPosition)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到更多模板页面，tabId: $currentTabId, categoryId: $categoryId, position: $categoryPosition")
                } else {
                    // 如果找不到对应的分类，使用第一个分类
                    val defaultCategoryId = categoryList.firstOrNull()?.id ?: 0L
                    // Without a match the first category is sent with position 0; with no
                    // categories at all the id is 0.
                    val intent = Intent(this, MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", currentTabId)
                    intent.putExtra("source", "MagicInterfaceActivity")
                    intent.putExtra("selectedCategoryId", defaultCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    startActivity(intent)
                    LogUtils.d(TAG, "未找到对应分类，使用第一个分类跳转，tabId: $currentTabId, categoryId: $defaultCategoryId")
                }
            }
            2 -> {
                // 跳转模板详情页面
                // 根据PayPopManager.getInstance().viewType类型跳转对应的页面
                LogUtils.d(TAG, "跳转到模板详情页面，relationParam: $relationParam")
                
                // viewType 0 picks TemplateDetailVestActivity and any other value
                // TemplateDetailActivity, the same rule as handleModuleClick.
                val targetActivity = if (PayPopManager.getInstance().viewType == 0) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                
                val intent = Intent(this, targetActivity)
                // The raw relationParam text, not parsed, becomes the template id; it is empty
                // when the banner had none.
                intent.putExtra("template_id", relationParam)
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "MagicInterfaceActivity")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到模板详情页面: ${banner.name}")
            }
            3 -> {
                // 跳转Banner集合界面（隶属于模板信息）
                val intent = Intent(this, BannerCollectionActivity::class.java)
                // The cached banner list is copied into an ArrayList and goes through the
                // Serializable putExtra overload.
                intent.putExtra("bannerList", ArrayList(bannerList))
                intent.putExtra("source", "MagicInterfaceActivity")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", currentTabId)  // tabId
                // The same parsed number is sent as both categoryId and moduleId.
                intent.putExtra("categoryId", relationParam.toLongOrNull() ?: 0L)  // categoryId
                intent.putExtra("moduleId", relationParam.toLongOrNull() ?: 0L)  // moduleId
                intent.putExtra("moduleName", banner.name ?: "")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到Banner集合界面: ${banner.name}")
            }
            // Only logs; no page is opened.
            4 -> {
                // 跳转Web页面
                LogUtils.d(TAG, "跳转到Web页面")
            }
            else -> {
                LogUtils.w(TAG, "未知的Banner类型: $bannerType")
                ToastUtil.show(this, "功能暂不可用")
            }
        }
    }
    
    /**
     * 处理书册页面点击事件（左侧页面）
     */
    private fun handleBookPageClick(bookData: BookPageData, position: Int) {
        LogUtils.d(TAG, "点击书页: 位置$position, 左侧: ${bookData.leftModule.name}, 右侧: ${bookData.rightModule?.name ?: "无"}")
        // Always opens the left module; handleClickEvent relies on this by wrapping a right module
        // as a left one.
        handleModuleClick(bookData.leftModule, position)
    }
    
    /**
     * 处理右侧页面点击事件
     */
    private fun handleRightPageClick(bookData: BookPageData, position: Int) {
        LogUtils.d(TAG, "点击右侧页面: 位置$position, 右侧: ${bookData.rightModule?.name ?: "无"}")
        // A spread without a right page only logs a warning.
        bookData.rightModule?.let { module ->
            handleModuleClick(module, position)
        } ?: run {
            LogUtils.w(TAG, "右侧模块数据为空")
        }
    }
    
    /**
     * 处理模块点击事件
     * 根据makeType和moduleType判断跳转逻辑：
     * 1. makeType=0, moduleType=2: 跳转到BannerCollectionActivity（Banner集合）
     * 2. 其他情况: 跳转到模板详情页面（TemplateDetailActivity）
     */
    private fun handleModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        // A null makeType counts as 0 and a null moduleType as 1, so a module with no makeType but
        // moduleType 2 still opens the collection screen.
        val makeType = module.makeType ?: 0L
        val moduleType = module.moduleType ?: 1L
        
        LogUtils.d(TAG, "模块信息: name=${module.name}, makeType=$makeType, moduleType=$moduleType")
        
        when {
            // makeType=0 且 moduleType=2: Banner集合
            makeType == 0L && moduleType == 2L -> {
                LogUtils.d(TAG, "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
                
                val intent = Intent(this, BannerCollectionActivity::class.java)
                intent.putExtra("moduleId", module.id ?: 0L)
                intent.putExtra("source", "MagicInterfaceActivity")
                intent.putExtra("loadMode", "moduleInfo")  // 使用moduleInfo模式加载
                intent.putExtra("moduleName", module.name ?: "")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到BannerCollectionActivity: ${module.name}")
            }
            
            // 其他情况: 跳转到模板详情页面
            else -> {
                LogUtils.d(TAG, "makeType=$makeType, moduleType=$moduleType，跳转到TemplateDetailActivity")
                
                val targetActivity = if (PayPopManager.getInstance().viewType == 0) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                val intent = Intent(this, targetActivity)
                // A null id becomes an empty template id string.
                intent.putExtra("template_id", module.id?.toString() ?: "")
                intent.putExtra("template_title", module.name ?: "")
                intent.putExtra("source", "MagicInterfaceActivity")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到模板详情页面: ${module.name}")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // 清理资源
        if (isVideoPlaying) {
            // Hides the animation overlay only if it is still shown when the activity is
            // destroyed.
            binding.ivPageAnimation.visibility = View.GONE
            binding.videoContainer.visibility = View.GONE
            isVideoPlaying = false
        }
    }

    /**
     * 检查并申请位置权限（OPPO渠道除外）
     */
    private fun checkAndRequestLocationPermission() {
        // OPPO渠道不需要定位权限
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d(TAG, "OPPO渠道，不需要定位权限，跳过申请")
            return
        }
        
        // The stored flag is read before the permission check, but only matters when the
        // permission is missing.
        val sharedPreferencesManager = SharedPreferencesManager.getInstance()
        val hasRequestedLocationPermission = sharedPreferencesManager.getBoolean("has_requested_location_permission", false)
        
        val hasPermission = permissionManager.hasLocationPermission(this)
        
        LogUtils.d(TAG, "位置权限检查: hasPermission=$hasPermission, hasRequested=$hasRequestedLocationPermission")
        
        // 如果已有权限，直接继续后续流程
        if (hasPermission) {
            LogUtils.d(TAG, "已有位置权限，无需申请")
            return
        }
        
        // 如果从未申请过权限，则进行申请
        if (!hasRequestedLocationPermission) {
            // 延迟500ms申请权限，确保Activity完全显示
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked after the 500 ms delay, so the request is skipped if the activity has
                // finished in the meantime. The flag is saved before the request, so the prompt is
                // tried at most once per stored preferences, whatever the user answers.
                if (!isFinishing && !isDestroyed) {
                    LogUtils.d(TAG, "开始申请位置权限")
                    
                    // 保存已申请状态
                    sharedPreferencesManager.saveBoolean("has_requested_location_permission", true)
                    
                    permissionManager.requestLocationPermission(this, object : OnPermissionCallback {
                        // Both results are only logged; nothing else depends on them.
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            LogUtils.d(TAG, "位置权限申请结果: allGranted=$allGranted")
                        }

                        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                            LogUtils.d(TAG, "位置权限被拒绝: doNotAskAgain=$doNotAskAgain")
                        }
                    })
                }
            }, 500)
        } else {
            LogUtils.d(TAG, "已申请过位置权限，不再重复申请")
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // With a previous press at 10000 ms, a press at 11500 gives a gap of 1500, at most 2000,
        // and runs the default back handling; a press at 12500 gives 2500, so the hint is shown
        // and the window restarts from that press.
        if (currentTime - lastBackPressTime <= backPressInterval) {
            // 2秒内双击返回键，退出应用
            LogUtils.d(TAG, "双击返回键，退出应用")
            super.onBackPressed()
        } else {
            // 第一次按返回键，显示提示
            lastBackPressTime = currentTime
            ToastUtil.show(this, "再按一次返回键退出应用")
            LogUtils.d(TAG, "第一次按返回键，显示提示")
        }
    }
}
