/*
 * Shows template modules as a paged book: banner shortcuts along the top, a row of category tabs,
 * and a main area that shows two modules per page and turns pages on a horizontal fling. initView
 * sets up the three RecyclerViews and the click and touch listeners, then loadCategoryData fetches
 * tabs and categories. It picks currentTabId, builds the category tabs, and starts both the first
 * module load and the banner load. Modules arrive in requests of pageSize, are paired into
 * BookPageData entries in bookPageDataList, and more are fetched when the reader reaches the end.
 * A tap on a page opens a detail or collection screen for the tapped module, and the back key must
 * be pressed twice within two seconds to leave.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityMagicInterfaceWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BookPageAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FunctionBookAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VerticalTabAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.model.BookPageData
import com.zalberio.nfghddfg.vest.weibao.ui.widget.BookPageLayoutManager
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.EmojiFilterUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

/**
 * Network callbacks, touch listeners and delayed Handler runnables all read and write the plain
 * mutable fields below directly.
 */
class QWAMagicInterfaceActivity : BaseActivity<ActivityMagicInterfaceWeibaoBinding>() {
    /**
     * Used as the log tag for every LogUtils call in this class; no code in this class reassigns
     * it.
     */
    var TAG = "MagicInterfaceActivity"
    
    private lateinit var functionBookAdapter: FunctionBookAdapter
    private lateinit var verticalTabAdapter: VerticalTabAdapter
    private lateinit var bookPageAdapter: BookPageAdapter
    
    /**
     * Handed to FunctionBookAdapter when it is built and afterwards only changed in place (clear
     * and addAll) and then followed by a notify call, never replaced by a new list.
     */
    private val functionBookDataList = mutableListOf<SzkjModuleBannerRespAPPVO>()
    /**
     * Stays 0 until the category reply arrives. It is then sent with every module and banner
     * request and passed as tabId or parentId to the screens this one opens.
     */
    private var currentTabId: Long = 0
    /**
     * The category whose modules fill the book; load-more requests from checkAndLoadMore reuse it,
     * so it must change only together with a refresh.
     */
    private var currentCategoryId: Long = 0
    /**
     * Reapplied to the tab adapter after every successful module load, so the highlighted tab
     * follows the data that is actually shown.
     */
    private var selectedTabPosition: Int = 0
    /**
     * Blocks loadCategoryData while a category request is in flight; both of its callbacks clear
     * it.
     */
    private var isLoadingData: Boolean = false // 数据加载状态标志
    
    // 分页加载相关变量
    private var isLoadingMore = false
    /**
     * Raised on each refresh and captured by each module request; a reply whose captured value no
     * longer matches is ignored, so a slow reply for an old tab cannot add pages to a new one.
     */
    private var moduleRequestSeq = 0 // 刷新请求序号，用于丢弃过期的回调
    /**
     * True during the one-second page-turn overlay; both gesture handlers and playPageAnimation
     * itself refuse to act while it is set.
     */
    private var isVideoPlaying = false // 动画状态标志
    
    // 页面翻转相关变量
    private var currentPagePosition = 0
    /**
     * Set together with targetPagePosition by goToPreviousPage and goToNextPage; the animation's
     * end or failure path reads both, applies the jump and clears them.
     */
    private var pendingPageChange = false
    /**
     * -1 means no turn is waiting; any other value is the book page to jump to when the animation
     * finishes.
     */
    private var targetPagePosition = -1
    
    // 防误触相关变量
    private var lastBackPressTime = 0L // 上次按返回键时间
    /**
     * Maximum gap in milliseconds between two back presses for the second one to leave the screen.
     */
    private val backPressInterval = 2000L // 双击间隔时间（毫秒）

    
    // 数据管理
    private val categoryDataManager = CategoryDataManager()
    /**
     * Supplies the paged module list used by loadModuleDataForCategory.
     */
    private val publicRepository = PublicRepository()
    
    // 权限管理
    private val permissionManager = XPermissionManager.getInstance()
    
    /**
     * Replaced as a whole by each successful category reply; the tab id is chosen from it.
     */
    private var tabList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Indexes here match tab positions in verticalTabAdapter, because the tab labels are built by
     * mapping this list in order.
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * The full banner reply, kept for the type-3 banner intent and for getBannerById.
     */
    private var bannerList: List<SzkjModuleBannerRespAPPVO> = emptyList()
    
    // 分页数据变量
    private var currentPage = 1
    /**
     * Modules per request; since two modules share a page, a full reply of 20 yields 10 book
     * pages.
     */
    private val pageSize = 20
    /**
     * Cleared when a reply brings fewer than pageSize modules; checkAndLoadMore then stops asking
     * for more until a refresh sets it again.
     */
    private var hasMoreData = true
    
    /**
     * Each entry pairs two consecutive modules from the reply; the last entry of an odd-sized
     * reply has a null right side.
     */
    private val bookPageDataList = mutableListOf<BookPageData>() // 两个图册一组的数据
    
    /**
     * Inflates the layout binding whose views every setup method below uses through binding.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityMagicInterfaceWeibaoBinding {
        return ActivityMagicInterfaceWeibaoBinding.inflate(inflater)
    }
    
    /**
     * The adapters must exist before loadCategoryData runs, because its callbacks notify
     * bookPageAdapter, verticalTabAdapter and functionBookAdapter. Any exception thrown during
     * setup is logged and shown as a toast, and setup stops at that point.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化魔法界面")
        
        try {
            // 设置金刚位功能书籍
            setupFunctionBooks()
            // 设置右侧的图册列表
            setupRecyclerView()
            // 设置其他点击事件
            setupClickListeners()
            // 加载分类数据
            loadCategoryData()
            
            LogUtils.d(TAG, "魔法界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化魔法界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    

    /**
     * 设置金刚位图片
     */
    private fun setupFunctionBooks() {
        // 初始化空数据，后续从Banner接口加载
        functionBookDataList.clear()
        
        // 初始化金刚位适配器
        functionBookAdapter = FunctionBookAdapter(functionBookDataList) { banner ->
            handleBannerClick(banner)
        }
        
        // 设置水平排列
        binding.rvBooksContainer.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Banner taps go through the lambda to handleBannerClick; the list starts empty and is
        // filled only when gold banners arrive.
        binding.rvBooksContainer.adapter = functionBookAdapter
        
        // 添加翻页效果
        val snapHelper = PagerSnapHelper()
        // Makes a horizontal fling settle on one banner at a time instead of stopping between
        // items.
        snapHelper.attachToRecyclerView(binding.rvBooksContainer)
    }



    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        // 防止重复加载
        if (isLoadingData) {
            LogUtils.d(TAG, "正在加载数据中，跳过重复请求")
            return
        }
        // The flag is set before the asynchronous request starts, so a second call made while the
        // request is running returns at the check above.
        isLoadingData = true
        
        LogUtils.d(TAG, "开始加载分类数据 currentTabId:${currentTabId}")
        
        // Passes 0 and true as they stand; the success callback receives the tab list and the
        // category list together.
        categoryDataManager.getCategoryData(0, true, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                
                // 保存数据
                this@QWAMagicInterfaceActivity.tabList = tabList
                // Both lists are stored before the tab id is chosen and the tabs are built, since
                // setupVerticalTabs and the tab click callback read categoryList.
                this@QWAMagicInterfaceActivity.categoryList = categoryList
                
                // 设置默认选中"视频"Tab（作为tabId使用），找不到时使用第一个Tab
                currentTabId = if (tabList.size >= 2) {
                    // 找到"视频"Tab
                    tabList.find { it.id == 1L || it.name == "视频" }?.id ?: tabList[0].id ?: 0L
                } else {
                    // With two or more tabs, the first tab whose id is 1 or whose name is 视频 is
                    // chosen; if none matches, tab 0's id is used, or 0 if that id is null. With
                    // one tab its id is used, and with none the id is 0. Example: tabs (5, 图片) and
                    // (1, x) give currentTabId 1.
                    tabList.firstOrNull()?.id ?: 0L
                }
                
                LogUtils.d(TAG, "获取到的currentTabId: $currentTabId")
                
                // 调试：打印所有二级分类
                categoryList.forEach { category ->
                    LogUtils.d(TAG, "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 设置分类Tab
                setupVerticalTabs()
                
                // 加载第一个分类的模板数据
                if (categoryList.isNotEmpty()) {
                    // A null id on the first category becomes 0, and that 0 is still sent as the
                    // category of the request.
                    currentCategoryId = categoryList[0].id ?: 0L
                    selectedTabPosition = 0
                    
                    LogUtils.d(TAG, "开始加载第一个分类的模板数据，categoryId: ${currentCategoryId}")
                    // A refresh load starts from page 1. With an empty category list no module
                    // request is made and the book stays empty, but banners still load.
                    // isLoadingData is cleared only after both loads have been started, so the
                    // flag covers only the category request.
                    loadModuleDataForCategory(currentCategoryId, true) // 第一次加载，刷新数据
                }
                
                // 获取Banner数据
                loadBannerData()
                
                // 重置加载状态
                isLoadingData = false
            }
            
            // Only logs and shows a toast; nothing retries, and the tabs and book keep whatever
            // they showed before.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                ToastUtil.show(this@QWAMagicInterfaceActivity, "数据加载失败: $errorMsg")
                
                // 重置加载状态
                isLoadingData = false
            }
        })
    }
    
    /**
     * 设置分类Tab（适配器管理选中状态）
     */
    private fun setupVerticalTabs() {
        // Labels follow categoryList order, so a tab position can index categoryList directly; a
        // null name falls back to 未知分类, and cleanText gets the same fallback text.
        val tabNames = categoryList.map { category ->
            val originalName = category.name ?: "未知分类"
            val cleanedName = EmojiFilterUtils.cleanText(originalName, "未知分类")
            LogUtils.d(TAG, "原始名称: $originalName -> 清理后: $cleanedName")
            cleanedName
        }
        // A new adapter replaces the earlier one each time categories load. A tab click updates
        // the selection fields, centres the tab and starts a refresh, which discards pending
        // replies for the old category.
        verticalTabAdapter = VerticalTabAdapter(tabNames) { position ->
            selectedTabPosition = position
            currentCategoryId = categoryList[position].id ?: 0L
            
            LogUtils.d(TAG, "选择Tab: $position, categoryId: $currentCategoryId")
            
            // 滑动Tab到中间位置
            scrollTabToCenter(position)
            
            // 加载对应分类的模板数据
            loadModuleDataForCategory(currentCategoryId, true) // 切换Tab时刷新数据
        }
        
        // The tabs are laid out horizontally, which is why scrollTabToCenter measures and scrolls
        // only along x.
        binding.rvVerticalTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvVerticalTabs.adapter = verticalTabAdapter
    }
    
    /**
     * 滑动Tab到中间位置
     */
    private fun scrollTabToCenter(position: Int) {
        // Only a LinearLayoutManager can report item views here; with any other manager the method
        // does nothing.
        val layoutManager = binding.rvVerticalTabs.layoutManager as? LinearLayoutManager ?: return
        
        // 检查adapter是否有数据
        if (verticalTabAdapter.itemCount <= 0) {
            return
        }
        
        // 检查RecyclerView是否已经布局
        val recyclerViewWidth = binding.rvVerticalTabs.width
        // A width of 0 means the RecyclerView has not been laid out yet, so the call is posted
        // again and repeats until a width is known.
        if (recyclerViewWidth <= 0) {
            // 如果RecyclerView还没有布局，延迟执行滑动
            binding.rvVerticalTabs.post {
                scrollTabToCenter(position)
            }
            return
        }
        
        // 获取目标位置的view
        val targetView = layoutManager.findViewByPosition(position)
        // Example: an item with left 300 and width 100 has its centre at 350; in a 400-wide
        // RecyclerView the centre is 200, so the list scrolls 150 px to bring the tab to the
        // middle. A negative distance scrolls the other way.
        if (targetView != null) {
            val itemLeft = targetView.left
            val itemWidth = targetView.width
            val itemCenter = itemLeft + itemWidth / 2
            val screenCenter = recyclerViewWidth / 2
            val scrollDistance = itemCenter - screenCenter
            
            LogUtils.d(TAG, "滑动tab到中间: position=$position, itemCenter=$itemCenter, screenCenter=$screenCenter, scrollDistance=$scrollDistance")
            
            // 使用smoothScrollBy滑动到中间
            binding.rvVerticalTabs.smoothScrollBy(scrollDistance, 0)
        } else {
            // 如果view还没有布局，先滚动到该位置，然后延迟滑动到中间
            layoutManager.scrollToPosition(position)
            
            // 延迟执行滑动，确保view已经布局完成
            binding.rvVerticalTabs.post {
                // After scrollToPosition has brought the item on screen, the same centring maths
                // runs with the width captured before posting; if the view is still missing,
                // nothing more happens.
                val delayedTargetView = layoutManager.findViewByPosition(position)
                if (delayedTargetView != null) {
                    val itemLeft = delayedTargetView.left
                    val itemWidth = delayedTargetView.width
                    val itemCenter = itemLeft + itemWidth / 2
                    val screenCenter = recyclerViewWidth / 2
                    val scrollDistance = itemCenter - screenCenter
                    
                    LogUtils.d(TAG, "延迟滑动tab到中间: position=$position, itemCenter=$itemCenter, screenCenter=$screenCenter, scrollDistance=$scrollDistance")
                    
                    binding.rvVerticalTabs.smoothScrollBy(scrollDistance, 0)
                }
            }
        }
    }
    
    /**
     * 设置主内容区域的RecyclerView
     */
    private fun setupRecyclerView() {
        // The first callback opens a page's left module and the second its right module; both
        // receive the page data and its adapter position.
        bookPageAdapter = BookPageAdapter(
            bookPageDataList,
            { bookData, position ->
                handleBookPageClick(bookData, position)
            },
            { bookData, position ->
                handleRightPageClick(bookData, position)
            }
        )

        // The book is configured in one run block on the RecyclerView, so layoutManager and
        // adapter here refer to the RecyclerView's own properties.
        binding.rvBookContent.run {
            isNestedScrollingEnabled = false // 禁用嵌套滚动
            isScrollContainer = false
            // The custom manager is what checkAndLoadMore asks for the last visible position; if
            // another manager were set, load-more would return early.
            layoutManager = BookPageLayoutManager(this@QWAMagicInterfaceActivity)
            adapter = bookPageAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {})
            
            isClickable = true // 确保RecyclerView可以点击
            isFocusable = true // 确保RecyclerView可以获得焦点
        }
        
        // 初始化手势检测器
        setupGestureDetector()
        
        // 添加手势检测到透明覆盖层
        setupGestureDetection()
    }
    
    /**
     * 设置手势检测器
     */
    private lateinit var gestureDetector: android.view.GestureDetector
    /**
     * Checked by both gesture handlers together with isVideoPlaying; no code in this class assigns
     * it after initialisation.
     */
    private var isGestureEnabled = true
    
    /**
     * The detector is fed events by the two touch listeners below; only its fling callback turns
     * pages.
     */
    private fun setupGestureDetector() {
        gestureDetector = android.view.GestureDetector(this, object : android.view.GestureDetector.SimpleOnGestureListener() {
            // A fling turns a page only when horizontal travel beats vertical travel and exceeds
            // 30 px. Example: deltaX -120 and deltaY 20 go to the next page, and deltaX 120 goes
            // back one page.
            override fun onFling(e1: android.view.MotionEvent?, e2: android.view.MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // 检查是否应该启用手势
                if (!isGestureEnabled || isVideoPlaying) {
                    LogUtils.d(TAG, "手势被禁用或视频播放中，跳过手势处理")
                    return false
                }
                
                // When the down event is null, the start is taken as 0, so the delta becomes the
                // end coordinate itself.
                val deltaX = e2.x - (e1?.x ?: 0f)
                val deltaY = e2.y - (e1?.y ?: 0f)
                
                LogUtils.d(TAG, "GestureDetector onFling: deltaX=$deltaX, deltaY=$deltaY, velocityX=$velocityX, velocityY=$velocityY")
                
                // 检查是否是水平滑动
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 30f) {
                    if (deltaX > 0) {
                        // 向右滑动，上一页
                        LogUtils.d(TAG, "GestureDetector检测到向右滑动，准备上一页")
                        goToPreviousPage()
                    } else {
                        // 向左滑动，下一页
                        LogUtils.d(TAG, "GestureDetector检测到向左滑动，准备下一页")
                        goToNextPage()
                    }
                    return true
                }
                return false
            }
            
            // Returns true for a horizontal drag over 50 px so the detector treats the move as
            // handled, but it never changes the page itself.
            override fun onScroll(e1: android.view.MotionEvent?, e2: android.view.MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // 只在特定情况下处理 onScroll
                if (!isGestureEnabled || isVideoPlaying) {
                    return false
                }
                
                val deltaX = e2.x - (e1?.x ?: 0f)
                val deltaY = e2.y - (e1?.y ?: 0f)
                
                // 如果是水平滑动且距离足够大，认为是有效滑动
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 50f) {
                    LogUtils.d(TAG, "GestureDetector onScroll: deltaX=$deltaX, deltaY=$deltaY")
                    return true
                }
                return false
            }
            
            // Its true result is what the detector returns for ACTION_DOWN, and it lets the
            // detector keep tracking the gesture.
            override fun onDown(e: android.view.MotionEvent): Boolean {
                LogUtils.d(TAG, "GestureDetector onDown: x=${e.x}, y=${e.y}")
                return true
            }
        })
    }
    
    /**
     * 设置手势检测（包括翻页手势和点击检测）
     */
    private var startX = 0f
    /**
     * startX and startY hold where the current touch began, in overlay coordinates, and are reset
     * on each ACTION_DOWN.
     */
    private var startY = 0f
    private var hasMoved = false
    /**
     * hasMoved and isDragging are always set together, so either one alone decides between a tap
     * and a drag.
     */
    private var isDragging = false
    
    /**
     * The overlay sits over the book and turns each touch into either a tap, which opens a module,
     * or a gesture, which is passed to gestureDetector.
     */
    private fun setupGestureDetection() {
        // 为透明覆盖层添加触摸监听
        binding.gestureOverlay.setOnTouchListener { _, event ->
            LogUtils.d(TAG, "覆盖层触摸事件: action=${event.action}, x=${event.x}, y=${event.y}")
            
            // 先处理基本的触摸状态跟踪
            when (event.action) {
                // Starts a new touch: the origin is recorded and the drag flags are cleared, so
                // the UP handler can tell a tap from a drag.
                android.view.MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    hasMoved = false
                    isDragging = false
                    LogUtils.d(TAG, "ACTION_DOWN: startX=$startX, startY=$startY")
                }
                
                android.view.MotionEvent.ACTION_MOVE -> {
                    val deltaX = Math.abs(event.x - startX)
                    val deltaY = Math.abs(event.y - startY)
                    
                    // Once the finger travels more than 15 px on either axis the touch counts as a
                    // drag until the next ACTION_DOWN, even if it comes back to the start.
                    if (deltaX > 15 || deltaY > 15) {
                        hasMoved = true
                        isDragging = true
                        LogUtils.d(TAG, "ACTION_MOVE: deltaX=$deltaX, deltaY=$deltaY, 开始拖拽")
                    }
                }
                
                android.view.MotionEvent.ACTION_UP -> {
                    LogUtils.d(TAG, "ACTION_UP: hasMoved=$hasMoved, isDragging=$isDragging")
                    
                    // 如果没有移动、拖拽或手势，直接处理点击
                    if (!hasMoved && !isDragging) {
                        LogUtils.d(TAG, "检测到点击事件，处理点击")
                        if (bookPageDataList.isNotEmpty()) {
                            val currentPosition = currentPagePosition
                            if (currentPosition >= 0 && currentPosition < bookPageDataList.size) {
                                val bookData = bookPageDataList[currentPosition]
                                // The halves are split by the screen width, not the overlay width.
                                // Example: on a 1080 px screen a tap at x 300 is below 540 and
                                // opens the left module, and a tap at x 700 opens the right one.
                                val screenWidth = resources.displayMetrics.widthPixels
                                val x = event.x
                                
                                LogUtils.d(TAG, "点击坐标: x=$x, 屏幕宽度=$screenWidth")
                                
                                if (x < screenWidth / 2) {
                                    // 点击左侧页面
                                    LogUtils.d(TAG, "点击左侧页面: ${bookData.leftModule.name}")
                                    handleBookPageClick(bookData, currentPosition)
                                } else {
                                    // 点击右侧页面
                                    if (bookData.rightModule != null) {
                                        LogUtils.d(TAG, "点击右侧页面: ${bookData.rightModule!!.name}")
                                        handleRightPageClick(bookData, currentPosition)
                                    } else {
                                        LogUtils.d(TAG, "右侧页面为空，点击左侧页面: ${bookData.leftModule.name}")
                                        handleBookPageClick(bookData, currentPosition)
                                    }
                                }
                            }
                        }
                        // A tap is consumed here, so the detector never sees this UP event.
                        return@setOnTouchListener true
                    }
                    
                    // 处理手势检测（但不处理点击）
                    val gestureHandled = gestureDetector.onTouchEvent(event)
                    if (gestureHandled) {
                        LogUtils.d(TAG, "GestureDetector处理了手势")
                        return@setOnTouchListener true
                    }
                }
            }
            
            // 处理手势检测
            gestureDetector.onTouchEvent(event)
            // Returning true claims the whole touch stream for the overlay, so the MOVE and UP
            // events of the same touch come back to this listener.
            true
        }
        
        // 额外的触摸监听，确保点击事件能被捕获
        binding.rvBookContent.setOnTouchListener { _, event ->
            LogUtils.d(TAG, "RecyclerView触摸事件: action=${event.action}")
            
            // Here every ACTION_UP on a valid page opens that page's left module, whatever the
            // finger did before.
            when (event.action) {
                android.view.MotionEvent.ACTION_UP -> {
                    LogUtils.d(TAG, "RecyclerView检测到点击事件")
                    if (bookPageDataList.isNotEmpty()) {
                        val currentPosition = currentPagePosition
                        if (currentPosition >= 0 && currentPosition < bookPageDataList.size) {
                            val bookData = bookPageDataList[currentPosition]
                            LogUtils.d(TAG, "RecyclerView点击第${currentPosition}页")
                            handleBookPageClick(bookData, currentPosition)
                            // Returning true for that UP keeps the RecyclerView's own handling
                            // from seeing it.
                            return@setOnTouchListener true
                        }
                    }
                }
            }
            
            // 让手势检测器处理其他事件
            gestureDetector.onTouchEvent(event)
            // Returning false lets the RecyclerView handle every other event normally after the
            // detector has seen it.
            false
        }
    }
    
    /**
     * 处理点击事件
     */
    private fun handleClickEvent(x: Float, y: Float) {
        // x and y are screen coordinates; x is turned into a coordinate inside rvBookContent
        // before choosing a side. y is only logged.
        LogUtils.d(TAG, "处理点击事件: x=$x, y=$y")
        
        try {
            if (bookPageDataList.isNotEmpty()) {
                val currentPosition = currentPagePosition
                LogUtils.d(TAG, "当前页面位置: $currentPosition, 数据列表大小: ${bookPageDataList.size}")
                
                if (currentPosition >= 0 && currentPosition < bookPageDataList.size) {
                    var bookData = bookPageDataList[currentPosition]
                    
                    // 获取RecyclerView在屏幕上的位置
                    val location = IntArray(2)
                    binding.rvBookContent.getLocationOnScreen(location)
                    // Example: with the RecyclerView's left edge at screen x 40 and a width of
                    // 1000, a tap at x 600 gives 560, which is not below 500, so the right side is
                    // chosen.
                    val rvX = location[0]
                    
                    // 转换为相对于RecyclerView的坐标
                    val relativeX = x - rvX
                    
                    LogUtils.d(TAG, "RecyclerView位置: $rvX, ${location[1]}")
                    LogUtils.d(TAG, "RecyclerView尺寸: ${binding.rvBookContent.width} x ${binding.rvBookContent.height}")
                    LogUtils.d(TAG, "相对X坐标: relativeX=$relativeX")
                    
                    // 根据点击位置判断是左侧还是右侧
                    val screenWidth = binding.rvBookContent.width
                    val isLeftSide = relativeX < screenWidth / 2
                    
                    if (isLeftSide) {
                        LogUtils.d(TAG, "点击左侧页面: ${bookData.leftModule.name}")
                    } else {
                        LogUtils.d(TAG, "点击右侧页面")
                        val rightModule = bookData.rightModule
                        if (rightModule != null) {
                            LogUtils.d(TAG, "右侧页面: ${rightModule.name}")
                            // 点击右侧，创建只包含右侧模板的BookPageData
                            bookData = BookPageData(rightModule, null)
                        } else {
                            LogUtils.d(TAG, "右侧页面为空，使用左侧页面")
                        }
                    }
                    
                    LogUtils.d(TAG, "准备跳转到详情页: ${bookData.leftModule.name}")
                    handleBookPageClick(bookData, currentPosition)
                } else {
                    LogUtils.w(TAG, "无效的页面位置: $currentPosition")
                }
            } else {
                LogUtils.w(TAG, "数据列表为空")
            }
        } catch (e: Exception) {
            // Any exception is only logged; no toast is shown and no screen opens.
            LogUtils.e(TAG, "处理点击事件时发生错误", e)
        }
    }
    
    /**
     * 去到上一页
     */
    private fun goToPreviousPage() {
        // Only records the target page and starts the animation; currentPagePosition changes when
        // the animation ends or fails.
        LogUtils.d(TAG, "goToPreviousPage: currentPagePosition=$currentPagePosition")
        
        // Page 0 has no previous page, so a right fling there is only logged.
        if (currentPagePosition > 0) {
            val previousPosition = currentPagePosition - 1
            targetPagePosition = previousPosition
            pendingPageChange = true
            
            LogUtils.d(TAG, "准备上一页: 从 $currentPagePosition 到 $previousPosition")
            
            // 先播放翻页动画
            playPageAnimation()
        } else {
            LogUtils.d(TAG, "已经是第一页，无法向前")
        }
    }
    
    /**
     * 去到下一页
     */
    private fun goToNextPage() {
        // With an empty adapter maxPosition is -1, so the check below fails and checkAndLoadMore
        // returns at its empty-data check.
        val maxPosition = bookPageAdapter.itemCount - 1
        LogUtils.d(TAG, "goToNextPage: currentPagePosition=$currentPagePosition, maxPosition=$maxPosition")
        
        // Below the last page a turn is queued behind the animation; on the last page the method
        // only asks for more data and does not move.
        if (currentPagePosition < maxPosition) {
            val nextPosition = currentPagePosition + 1
            targetPagePosition = nextPosition
            pendingPageChange = true
            
            LogUtils.d(TAG, "准备下一页: 从 $currentPagePosition 到 $nextPosition")
            
            // 先播放翻页动画
            playPageAnimation()
        } else {
            LogUtils.d(TAG, "已经是最后一页，尝试加载更多")
            // 检查是否需要加载更多
            checkAndLoadMore()
        }
    }
    
    /**
     * 设置其他点击事件
     */
    private fun setupClickListeners() {
        // 视频换脸按钮 - 暂时只提示
        ClickUtils.setOnClickListener(binding.ivVideoFaceSwap) {
            // Only shows a toast; no screen opens.
            LogUtils.d(TAG, "点击视频换脸按钮")
            ToastUtil.show(this, "视频换脸功能开发中...")
        }
        
        // 作品集按钮 - 跳转到作品收集
        ClickUtils.setOnClickListener(binding.ivWorksCollection) {
            // Opens the works collection screen with no extras.
            startActivity(Intent(this, WWAWorksCollectionActivity::class.java))
        }
        
        // 个人资料按钮 - 跳转到我的档案
        ClickUtils.setOnClickListener(binding.ivMyProfile) {
            LogUtils.d(TAG, "点击我的按钮")
            // Opens the profile screen with no extras.
            startActivity(Intent(this, QZMyProfileActivity::class.java))
        }
        
        // 添加RecyclerView直接点击事件测试
        ClickUtils.setOnClickListener(binding.rvBookContent) {
            // A click on the RecyclerView opens the left module of the page given by
            // currentPagePosition, the same result as a tap on the left half.
            LogUtils.d(TAG, "RecyclerView被直接点击")
            // 尝试直接处理点击，点击左侧
            if (bookPageDataList.isNotEmpty()) {
                val currentPosition = currentPagePosition
                if (currentPosition >= 0 && currentPosition < bookPageDataList.size) {
                    val bookData = bookPageDataList[currentPosition]
                    LogUtils.d(TAG, "测试点击第${currentPosition}页")
                    handleBookPageClick(bookData, currentPosition)
                }
            }
        }
    }
    
    /**
     * 为指定分类加载模板数据
     * @param categoryId 分类ID
     * @param isRefresh 是否刷新（true=刷新数据，false=加载更多）
     */
    private fun loadModuleDataForCategory(categoryId: Long, isRefresh: Boolean) {
        LogUtils.d(TAG, "开始加载模板数据，categoryId: $categoryId, refresh: $isRefresh")
        
        // The list is cleared and paging reset before the in-flight check below, which only
        // applies to load-more requests. A refresh marks earlier replies as stale.
        if (isRefresh) {
            // The bump must happen before the request below captures the value, so that only this
            // request's reply can pass the check in the callbacks.
            moduleRequestSeq++
            // 刷新数据时重置分页状态
            val itemCount = bookPageDataList.size
            bookPageDataList.clear()
            if (itemCount > 0) {
                // The removal is reported with the size taken before clear; when the list was
                // already empty, no notify call is made.
                bookPageAdapter.notifyItemRangeRemoved(0, itemCount)
            }
            currentPage = 1
            // A refresh restarts paging at page 1 and assumes more data until the reply says
            // otherwise.
            hasMoreData = true
        }
        
        // 如果已经在加载更多，避免重复请求
        if (isLoadingMore && !isRefresh) {
            LogUtils.d(TAG, "正在加载更多数据中，跳过重复请求")
            return
        }
        
        // Set for refreshes too, so checkAndLoadMore cannot stack a load-more on top of a refresh
        // before the refresh reply arrives.
        isLoadingMore = true
        // Captured now so each reply can be matched against the counter when it arrives.
        val requestSeq = moduleRequestSeq
        LogUtils.d(TAG, "加载第${currentPage}页数据，每页${pageSize}条")
        
        // currentPage goes out as it stands; it was reset to 1 for a refresh and left at the next
        // unread page for a load-more.
        publicRepository.getModuleList(currentPage, pageSize, currentTabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(dataList: List<SzkjModuleRespAPPVO>?) {
                // A reply for a request that a later refresh replaced returns here without
                // touching isLoadingMore; the newer request's reply clears it.
                if (requestSeq != moduleRequestSeq) return
                // 重置加载状态
                isLoadingMore = false
                
                // A null list is treated as empty, which yields no pages and marks the end of the
                // data.
                val moduleList = dataList ?: emptyList()
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                
                // 判断是否还有更多数据
                if (moduleList.size < pageSize) {
                    hasMoreData = false
                    LogUtils.d(TAG, "已加载完所有数据")
                } else {
                    hasMoreData = true
                    currentPage++
                    LogUtils.d(TAG, "还有更多数据，下一页: $currentPage")
                }
                
                // 先转换数据
                val newPageDataList = mutableListOf<BookPageData>()
                // Modules are paired two at a time. Example: 5 modules give the pages (m0, m1),
                // (m2, m3) and (m4, null), so the pages hold the modules in reply order.
                for (i in moduleList.indices step 2) {
                    val leftModule = moduleList[i]
                    val rightModule = if (i + 1 < moduleList.size) moduleList[i + 1] else null
                    
                    // 调试日志
                    LogUtils.d(TAG, "创建页面数据: 左侧=${leftModule.name}, 右侧=${rightModule?.name ?: "无"}")
                    
                    // 创建翻页数据（左右两个页面）
                    val bookPageData = BookPageData(leftModule, rightModule)
                    newPageDataList.add(bookPageData)
                }
                
                // 更新数据：先更新数据源，再通知适配器
                val oldSize = bookPageDataList.size
                bookPageDataList.addAll(newPageDataList)
                
                // An empty list before this reply means a first load or a refresh, so the whole
                // adapter is rebound; otherwise only the appended range is reported.
                if (oldSize == 0) {
                    // 首次加载，使用 notifyDataSetChanged
                    bookPageAdapter.notifyDataSetChanged()
                } else {
                    // 增量加载，使用 notifyItemRangeInserted
                    bookPageAdapter.notifyItemRangeInserted(oldSize, newPageDataList.size)
                }
                
                // The tab highlight is applied only after data arrives for the selected category,
                // not when the tab is tapped.
                verticalTabAdapter.setSelectedPosition(selectedTabPosition)
                
                // 首次加载时重置当前页面位置到第一页
                if (oldSize == 0) {
                    // After a first load or a refresh, taps and turns count from page 0 again;
                    // this matches the RecyclerView only if it is also showing its first item.
                    currentPagePosition = 0
                }
                
                LogUtils.d(TAG, "模板数据加载完成，共${newPageDataList.size}条数据，总数据量: ${bookPageDataList.size}")
            }
            
            override fun onError(code: Int, errorMsg: String) {
                // Stale failures are ignored like stale successes. currentPage is left as it was,
                // so the next load-more asks for the same page again.
                if (requestSeq != moduleRequestSeq) return
                // 重置加载状态
                isLoadingMore = false
                
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                ToastUtil.show(this@QWAMagicInterfaceActivity, "模板数据加载失败: $errorMsg")
            }
        })
    }
    
    /**
     * 播放页面翻转动画
     */
    private fun playPageAnimation() {
        // 检查是否已经在播放动画
        if (isVideoPlaying) {
            // While an animation is running, a second call returns here; the pending target that
            // the caller just set stays for the running timer to use.
            LogUtils.d(TAG, "动画正在播放中，跳过")
            return
        }
        
        try {
            // Set before any view changes, so gestures are blocked for the whole overlay period,
            // including the failure path below.
            isVideoPlaying = true
            
            // 先显示video容器
            binding.videoContainer.visibility = android.view.View.VISIBLE
            binding.videoContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            binding.ivPageAnimation.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // Brings the animation container to the front so it is drawn over the book and the
            // gesture overlay while it plays.
            binding.videoContainer.bringToFront()
            
            // 使用Glide加载GIF
            try {
                // Glide loads the GIF into the image view; the catch below covers only exceptions
                // thrown while the load is being set up.
                com.bumptech.glide.Glide.with(this)
                    .asGif()
                    .load(R.drawable.placeholder_vest_weibao)
                    .into(binding.ivPageAnimation)
            } catch (e: Exception) {
                // 如果Glide失败，使用原生方式
                LogUtils.e(TAG, "Glide加载GIF失败，使用原生方式", e)
                // Fallback: the same resource is set as a plain drawable.
                val drawable = resources.getDrawable(R.drawable.placeholder_vest_weibao, null)
                binding.ivPageAnimation.setImageDrawable(drawable)
            }
            
            binding.ivPageAnimation.visibility = android.view.View.VISIBLE
            
            LogUtils.d(TAG, "开始播放GIF翻页动画")
            
            // 1秒后隐藏动画
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    // Runs on the main looper 1000 ms later, whether or not the GIF has finished a
                    // loop.
                    LogUtils.d(TAG, "GIF翻页动画播放完成")
                    
                    // 隐藏动画
                    binding.videoContainer.visibility = android.view.View.GONE
                    binding.ivPageAnimation.visibility = android.view.View.GONE
                    // Cleared before the jump so that gestures work again once the book is on the
                    // new page.
                    isVideoPlaying = false
                    
                    // 如果有待处理的页面切换，则直接跳转到目标位置
                    if (pendingPageChange && targetPagePosition >= 0) {
                        LogUtils.d(TAG, "动画完成，直接跳转到位置: $targetPagePosition")
                        
                        // 直接跳转到目标页面
                        binding.rvBookContent.scrollToPosition(targetPagePosition)
                        // The page index follows the RecyclerView jump, so taps made after this
                        // point resolve against the new page.
                        currentPagePosition = targetPagePosition
                        
                        // 重置待处理标志
                        pendingPageChange = false
                        targetPagePosition = -1
                        
                        // 检查是否需要加载更多
                        checkAndLoadMore()
                    }
            }, 1000) // 1秒后播放结束
        } catch (e: Exception) {
            // On failure the overlay is hidden and the queued jump is applied at once; unlike the
            // timed path, no load-more check follows.
            LogUtils.e(TAG, "播放GIF翻页动画失败", e)
            binding.videoContainer.visibility = android.view.View.GONE
            binding.ivPageAnimation.visibility = android.view.View.GONE
            isVideoPlaying = false
            
            // 如果动画播放失败，直接跳转到目标位置
            if (pendingPageChange && targetPagePosition >= 0) {
                LogUtils.d(TAG, "动画播放失败，直接跳转到位置: $targetPagePosition")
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
        // Nothing is requested while any module request is in flight or after a short reply has
        // marked the end of the data.
        if (isLoadingMore || !hasMoreData) {
            LogUtils.d(TAG, "不需要加载更多: isLoadingMore=$isLoadingMore, hasMoreData=$hasMoreData")
            return
        }
        
        // Returns if the book does not use BookPageLayoutManager, since the last visible position
        // comes from that type.
        val layoutManager = binding.rvBookContent.layoutManager as? BookPageLayoutManager ?: return
        val itemCount = bookPageAdapter.itemCount
        
        // 检查是否有数据
        if (itemCount <= 0) {
            LogUtils.d(TAG, "没有数据，跳过加载更多")
            return
        }
        
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        // Example: with 10 pages the threshold is 8, so more data is requested once page 8 or 9 is
        // the last visible item.
        val loadMoreThreshold = itemCount - 2 // 在最后2个item时加载更多
        
        LogUtils.d(TAG, "检查加载更多: lastVisiblePosition=$lastVisiblePosition, loadMoreThreshold=$loadMoreThreshold, itemCount=$itemCount")
        
        if (lastVisiblePosition >= loadMoreThreshold) {
            LogUtils.d(TAG, "触发加载更多数据")
            // Passing false appends the next page of the current category instead of clearing the
            // book.
            loadModuleDataForCategory(currentCategoryId, false) // 加载更多数据
        }
    }
    
    /**
     * 加载Banner数据
     */
    private fun loadBannerData() {
        // Uses the tab id chosen in the category callback just before this call, so banners follow
        // the same tab as the modules.
        LogUtils.d(TAG, "开始加载Banner数据，tabId: $currentTabId")
        
        categoryDataManager.getBannerList(currentTabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d(TAG, "Banner数据获取成功，数量: ${bannerList.size}")
                // The full reply is kept for the type-3 banner intent and for getBannerById,
                // whatever the place values are.
                this@QWAMagicInterfaceActivity.bannerList = bannerList
                
                // 使用本地过滤筛选头部banner（place=1）和金刚位banner（place=2）
                val headerBanners = bannerList.filter { it.place == 1 }
                // Only place 2 banners reach the strip; place 1 banners are counted in the log and
                // not shown here.
                val goldBanners = bannerList.filter { it.place == 2 }
                
                LogUtils.d(TAG, "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${goldBanners.size}")
                
                // 更新金刚位数据
                if (goldBanners.isNotEmpty()) {
                    // When the reply has no place 2 banners, the strip keeps its earlier contents.
                    updateFunctionBooksFromBanners(goldBanners)
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "Banner数据获取失败: $errorMsg")
            }
        })
    }
    
    /**
     * 根据Banner数据更新功能书籍
     */
    private fun updateFunctionBooksFromBanners(banners: List<SzkjModuleBannerRespAPPVO>) {
        // Replaces the strip's contents with at most six banners that have both a name and a url.
        LogUtils.d(TAG, "根据Banner数据更新功能书籍，数量: ${banners.size}")
        
        // 清空现有数据
        functionBookDataList.clear()
        
        // The list is cleared before this check, so an empty argument leaves the list empty and
        // returns without notifying the adapter.
        if (banners.isEmpty()) {
            LogUtils.d(TAG, "没有Banner数据，隐藏功能书籍区域")
            return
        }
        
        // 取前6个banner（限制为6个，不足6个按实际数量显示）
        val validBanners = banners.take(6).filter { banner ->
            banner.name?.isNotEmpty() == true && banner.url?.isNotEmpty() == true
        }
        
        // The first six banners are taken and then filtered, so invalid ones among them lower the
        // count. Example: with 8 banners where the second has no url, 5 are shown even if the
        // seventh is valid.
        if (validBanners.isEmpty()) {
            LogUtils.d(TAG, "过滤后没有有效的Banner数据，隐藏功能书籍区域")
            return
        }
        
        // 添加有效的banner数据（最多6个）
        functionBookDataList.addAll(validBanners)
        
        // 更新适配器
        functionBookAdapter.notifyDataSetChanged()
        
        // 显示功能书籍区域
        binding.rvBooksContainer.visibility = android.view.View.VISIBLE
        
        // The debug loop below logs every banner passed in, including ones that were filtered out.
        LogUtils.d(TAG, "功能书籍更新完成，共${validBanners.size}个")
        
        // 调试：打印所有金刚位的信息
        banners.forEach { banner ->
            LogUtils.d(TAG, "金刚位: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, RelationParam: ${banner.relationParam}")
        }
    }
    
    /**
     * 根据ID获取Banner
     */
    private fun getBannerById(bannerId: Long?): SzkjModuleBannerRespAPPVO? {
        // Searches the last stored banner reply; a null id matches a banner whose id is also null,
        // and no match returns null.
        return bannerList.find { it.id == bannerId }
    }
    
    /**
     * 处理Banner点击事件
     */
    private fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        LogUtils.d(TAG, "点击Banner: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")

        // A null type becomes 0 and reaches the else branch below, which shows a toast.
        val bannerType = banner.type ?: 0
        // A null relationParam becomes an empty string; it then parses to 0 for types 1 and 3 and
        // goes out as an empty template id for type 2.
        val relationParam = banner.relationParam ?: ""
        when (bannerType) {
            1 -> {
                // 具体的模板选择 - 跳转到更多模板界面
                LogUtils.d(TAG, "跳转到更多模板页面，relationParam: $relationParam")
                // Example: relationParam 12 selects the category whose id is 12; text that is not
                // a number parses to 0 and usually finds no category.
                val relationParamId = relationParam.toLongOrNull() ?: 0L
                val categoryPosition = categoryList.indexOfFirst { it.id == relationParamId }

                // A matching category sends its own id and tab position; otherwise the first
                // category is sent with position 0.
                if (categoryPosition >= 0) {
                    val intent = Intent(this, QZMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", currentTabId)
                    intent.putExtra("source", "MagicInterfaceActivity")
                    intent.putExtra("selectedCategoryId", relationParamId)
                    intent.putExtra("selectedCategoryPosition", categoryPosition)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到更多模板页面，tabId: $currentTabId, categoryId: $relationParamId, position: $categoryPosition")
                } else {
                    // With an empty category list the fallback category id is 0.
                    val firstCategoryId = categoryList.firstOrNull()?.id ?: 0L
                    val intent = Intent(this, QZMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", currentTabId)
                    intent.putExtra("source", "MagicInterfaceActivity")
                    intent.putExtra("selectedCategoryId", firstCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    startActivity(intent)
                    LogUtils.d(TAG, "未找到对应分类，使用第一个分类跳转，tabId: $currentTabId, categoryId: $firstCategoryId")
                }
            }
            2 -> {
                // 模板正式内容 - 跳转到模板详情页面
                LogUtils.d(TAG, "跳转到模板详情页面，relationParam: $relationParam")
                // A view type of 0 opens TemplateDetailVestActivity and any other value opens
                // TemplateDetailActivity, using the same extras.
                val viewType = PayPopManager.getInstance().getViewType()
                val intent = if (viewType == 0) {
                    Intent(this, TemplateDetailVestActivity::class.java)
                } else {
                    Intent(this, TemplateDetailActivity::class.java)
                }
                // relationParam goes out as a string template id, unparsed.
                intent.putExtra("template_id", relationParam)
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "MagicInterfaceActivity")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到模板详情页面: ${banner.name}")
            }
            3 -> {
                // Banner展示集合界面
                val intent = Intent(this, BannerCollectionActivity::class.java)
                // The whole stored banner list is copied into an ArrayList so it can travel as a
                // Serializable extra, not only the clicked banner.
                intent.putExtra("bannerList", ArrayList(bannerList))
                intent.putExtra("source", "MagicInterfaceActivity")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", currentTabId)
                intent.putExtra("categoryId", relationParam.toLongOrNull() ?: 0L)
                // The same parsed relationParam is sent as both the category id and the module id.
                intent.putExtra("moduleId", relationParam.toLongOrNull() ?: 0L)
                intent.putExtra("moduleName", banner.name ?: "")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到Banner集合界面: ${banner.name}")
            }
            // Type 4 only writes a log line; no screen opens.
            4 -> {
                // Web页面类型，仅记录日志
                LogUtils.d(TAG, "跳转到Web页面")
            }
            else -> {
                // Unknown types, including the 0 that a null type becomes, get a generic toast.
                LogUtils.w(TAG, "未知的Banner类型: $bannerType")
                ToastUtil.show(this, "功能暂不可用")
            }
        }
    }
    
    /**
     * 处理书页点击事件
     */
    private fun handleBookPageClick(bookData: BookPageData, position: Int) {
        // Always opens the left module, whichever side it is called for; callers that want the
        // right module pass a page with that module on the left.
        LogUtils.d(TAG, "点击书页: 位置$position, 左侧: ${bookData.leftModule.name}, 右侧: ${bookData.rightModule?.name ?: "无"}")
        
        // 直接进入左侧模块详情页面
        handleModuleClick(bookData.leftModule, position)
    }
    
    /**
     * 处理右侧页面点击事件
     */
    private fun handleRightPageClick(bookData: BookPageData, position: Int) {
        // A page without a right module only logs a warning; nothing opens.
        LogUtils.d(TAG, "点击右侧页面: 位置$position, 右侧: ${bookData.rightModule?.name ?: "无"}")
        
        // 进入右侧模块详情页面
        bookData.rightModule?.let { rightModule ->
            handleModuleClick(rightModule, position)
        } ?: run {
            LogUtils.w(TAG, "右侧模块数据为空")
        }
    }
    
    /**
     * 处理模块点击事件
     */
    private fun handleModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        // Missing values default to makeType 0 and moduleType 1, so a module with a null makeType
        // and moduleType 2 still opens the collection screen.
        val makeType = module.makeType ?: 0L
        val moduleType = module.moduleType ?: 1L
        
        LogUtils.d(TAG, "模块信息: name=${module.name}, makeType=$makeType, moduleType=$moduleType")
        
        // Only the pair makeType 0 and moduleType 2 opens BannerCollectionActivity; every other
        // combination opens a template detail screen.
        if (makeType == 0L && moduleType == 2L) {
            // makeType为0且moduleType为2的情况，跳转到BannerCollectionActivity
            LogUtils.d(TAG, "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            val intent = Intent(this, BannerCollectionActivity::class.java)
            intent.putExtra("moduleId", module.id ?: 0L)
            intent.putExtra("source", "MagicInterfaceActivity")
            intent.putExtra("loadMode", "moduleInfo")
            intent.putExtra("moduleName", module.name ?: "")
            startActivity(intent)
            LogUtils.d(TAG, "跳转到BannerCollectionActivity: ${module.name}")
        } else {
            // 其他情况，跳转到模板详情页面
            LogUtils.d(TAG, "makeType=$makeType, moduleType=$moduleType，跳转到TemplateDetailActivity")
            
            // Same view type choice as for type-2 banners: 0 opens TemplateDetailVestActivity and
            // anything else opens TemplateDetailActivity.
            val viewType = PayPopManager.getInstance().getViewType()
            val intent = if (viewType == 0) {
                Intent(this, TemplateDetailVestActivity::class.java)
            } else {
                Intent(this, TemplateDetailActivity::class.java)
            }
            // The module id is sent as a string, and a null id becomes an empty string.
            intent.putExtra("template_id", module.id?.toString() ?: "")
            intent.putExtra("template_title", module.name ?: "")
            intent.putExtra("source", "MagicInterfaceActivity")
            startActivity(intent)
            LogUtils.d(TAG, "跳转到模板详情页面: ${module.name}")
            
        }
    }
    
    /**
     * If the screen is destroyed during the page-turn overlay, the overlay views are hidden and
     * the playing flag is cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        // 清理动画状态
        if (isVideoPlaying) {
            binding.ivPageAnimation.visibility = android.view.View.GONE
            binding.videoContainer.visibility = android.view.View.GONE
            isVideoPlaying = false
        }
    }
    

    
    /**
     * 检查并申请定位权限
     * OPPO渠道包不需要定位权限，跳过申请流程
     */
    private fun checkAndRequestLocationPermission() {
        // OPPO渠道包不需要定位权限
        if (ChannelUtils.isOppoChannel) {
            LogUtils.d(TAG, "OPPO渠道，不需要定位权限，跳过申请")
            return
        }
        
        // The stored flag records that a request has already been started once; checking it
        // alongside the live permission state keeps the prompt from returning on every launch.
        val sp = SharedPreferencesManager.getInstance()
        val hasRequestedLocation = sp.getBoolean("has_requested_location_permission", false)
        val hasLocationPermission = permissionManager.hasLocationPermission(this)
        
        LogUtils.d(TAG, "位置权限检查: hasPermission=$hasLocationPermission, hasRequested=$hasRequestedLocation")
        
        // 如果已有权限，无需申请
        if (hasLocationPermission) {
            // With the permission already held, neither the flag nor the config value is changed.
            LogUtils.d(TAG, "已有位置权限，无需申请")
            return
        }
        
        // 如果已经申请过，不再重复申请
        if (hasRequestedLocation) {
            LogUtils.d(TAG, "已申请过位置权限，不再重复申请")
            return
        }
        
        // 500ms后申请定位权限
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Rechecks the activity state 500 ms later, so no permission request starts for a
            // screen that is closing or already destroyed.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "开始申请位置权限")
                // The flag is saved only when the request actually starts; if the screen closes
                // within the delay, a later visit will try again.
                sp.saveBoolean("has_requested_location_permission", true)
                
                permissionManager.requestLocationPermission(this, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            // 完全授权
                            LogUtils.d(TAG, "位置权限申请成功")
                            // Full grant sets WwaConfig.AFAllowLocate to true.
                            com.zalberio.nfghddfg.vest.weibao.config.WwaConfig.AFAllowLocate = true
                            ToastUtil.show(this@QWAMagicInterfaceActivity, "位置权限申请成功，将为您推荐附近模板")
                        } else {
                            // 部分授权
                            LogUtils.d(TAG, "位置权限部分授权")
                            // A partial grant sets the flag to true whenever at least one
                            // permission came back granted.
                            com.zalberio.nfghddfg.vest.weibao.config.WwaConfig.AFAllowLocate = permissions.isNotEmpty()
                            ToastUtil.show(this@QWAMagicInterfaceActivity, "位置权限部分授权，您可以在设置中手动开启")
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        // 完全拒绝
                        LogUtils.d(TAG, "位置权限申请被拒绝")
                        // A denial, with or without do-not-ask-again, sets the flag to false.
                        com.zalberio.nfghddfg.vest.weibao.config.WwaConfig.AFAllowLocate = false
                        ToastUtil.show(this@QWAMagicInterfaceActivity, "位置权限申请被拒绝，您可以在设置中手动开启")
                    }
                })
            }
        }, 500) // 延迟500ms申请定位权限
    }
    
    /**
     * 处理返回键事件
     * 第一次点击返回键显示提示，第二次点击退出应用
     */
    override fun onBackPressed() {
        // Example: a first press at time t only stores t and shows a toast; a press at t plus 1500
        // ms is within 2000 ms and leaves, while a press at t plus 2500 ms stores the new time and
        // shows the toast again.
        val currentTime = System.currentTimeMillis()
        
        // 如果2秒内再次按返回键，退出应用
        if (currentTime - lastBackPressTime <= backPressInterval) {
            LogUtils.d(TAG, "双击返回键，退出应用")
            // Only the second press inside the interval reaches the default back handling, which
            // closes this activity.
            super.onBackPressed()
        } else {
            // 第一次按返回键，显示提示
            lastBackPressTime = currentTime
            ToastUtil.show(this, "再按一次返回键退出应用")
            LogUtils.d(TAG, "第一次按返回键，显示提示")
        }
    }

}
