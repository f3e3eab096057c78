/*
 * Drives a screen with two carousels: a horizontal strip of KV items that starts with bundled
 * mipmap icons and switches to place-2 banners when they arrive, and a gallery banner of module
 * cards fetched page by page. Gallery loading starts in loadGalleryData, which picks a tab and
 * category through CategoryDataManager and hands off to loadModuleData. That method recurses
 * across categories and random pages, skipping ids already in displayedModuleIds, until nine
 * modules are collected or the shared retryCount reaches five; updateBannerData then binds them.
 * When the user reaches the last few cards, loadNextPage runs the same fetch, filter and retry
 * cycle through loadModuleDataForNextPage and appends the result, with isLoadingNextPage allowing
 * one preload at a time. Clicks on either carousel open other activities chosen by the type fields
 * of the tapped item.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityModelVestBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.ModelVestKvAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.ModuleVestBannerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import com.youth.banner.listener.OnPageChangeListener

/**
 * Views come from the binding created in getViewBinding. Data callbacks and main-thread posts both
 * read and write the fields below, and there is no locking around them.
 */
class ModelVestActivity : BaseActivity<ActivityModelVestBinding>() {

    /**
     * Log tag passed to every LogUtils call in this class.
     */
    var TAG = "ModelVestActivity"

    /**
     * One manager serves every category, module-list and banner request here, and each request
     * reports back through a callback object rather than a return value.
     */
    private val categoryDataManager = CategoryDataManager()
    /**
     * Position of the selected category inside currentCategories. When a first page runs dry,
     * loadModuleData moves this index forward by one, so it has to stay a valid index into that
     * list.
     */
    private var currentCategoryIndex = 0
    /**
     * Counts the extra requests in the current fetch cycle. loadModuleData and
     * loadModuleDataForNextPage both read and increase this one field. Each resets it to 0 on
     * success, on error and when the cap is hit, so a new cycle starts counting from zero.
     */
    private var retryCount = 0
    private var currentTabId = 0
    /**
     * Cap for retryCount. Once it reaches 5, a cycle stops asking for more pages and uses whatever
     * it has collected.
     */
    private val maxRetries = 5

    /**
     * Second-level categories from the latest successful category response. The category-advance
     * step in loadModuleData and the category lookup in handleBannerClick both read this list.
     */
    private var currentCategories = listOf<SzkjModuleCategoryRespAPPVO>()
    /**
     * Stays true until the first category response that has categories, or the first error. While
     * it is true, the first tab and the first category are used instead of random picks.
     */
    private var isFirstLoad = true  // 标识是否首次加载

    // 已经显示过的模块ID记录，用于去重逻辑
    private val displayedModuleIds = mutableSetOf<Long>()

    // 存储已收集的所有模块数据，用于第一页展示
    private val collectedModules = mutableListOf<SzkjModuleRespAPPVO>()

    // 目标数据条数，固定为9条
    private val targetDataCount = 9

    //权限
    private val permissionManager = XPermissionManager.getInstance()

    // 页码管理相关
    private var currentPage = 1
    /**
     * Every module card the gallery shows, in display order. The initial load replaces the list
     * with up to nine items, and each preload appends up to nine more. Example: after the first
     * load and two full preloads it holds 9 + 9 + 9 = 27.
     */
    private var allModuleList = listOf<SzkjModuleRespAPPVO>()  // 存储所有已加载的Banner数据

    // Banner位置保存相关
    private var savedBannerPosition = -1

    // Banner预加载阈值
    private val preloadThreshold = 3  // 剩余3页时触发预加载

    // 当前Banner适配器引用
    private var currentAdapter: ModuleVestBannerAdapter? = null

    // Banner数据相关
    private var bannerList = listOf<SzkjModuleBannerRespAPPVO>()
    /**
     * Last position reported by onPageSelected or set after a restore. It is the fallback when the
     * gallery cannot report its own current item.
     */
    private var currentBannerPosition = 0
    /**
     * Lets only one preload run at a time. loadNextPage sets it, and every exit path of that cycle
     * must clear it. If one path left it set, no further page would ever be preloaded.
     */
    private var isLoadingNextPage = false

    /**
     * Inflates the binding that BaseActivity exposes as binding; everything in initView depends on
     * it.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityModelVestBinding {
        return ActivityModelVestBinding.inflate(inflater)
    }

    /**
     * The gallery listener and the KV layout manager are set up before any request starts, so
     * results can be bound as soon as they arrive. The gallery request and the banner request
     * start together and may finish in either order. An exception thrown synchronously here is
     * logged and shown as a toast; failures inside later callbacks are handled in those callbacks.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化审核页面")

        try {
            setupClickListeners()
            setupBanner()
            setupKvBanner()
            loadGalleryData()
            loadBannerData() // 加载真实Banner数据
            checkAndRequestLocationPermission()
            LogUtils.d(TAG, "审核页面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化审核页面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }


    /**
     * Puts the gallery into manual paging with no auto loop, applies the gallery effect and
     * rounded corners, and attaches the listener that drives preloading.
     */
    private fun setupBanner() {
        LogUtils.d(TAG, "开始设置Banner")

        // 配置画廊Banner
        binding.rvGallery.apply {
            isAutoLoop(false)
            setBannerGalleryEffect(64, 0, 0.86f)
            setBannerRound(10f)

            // 添加页面变化监听，用于触发预加载
            addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // 不在滚动时进行任何操作
                }

                override fun onPageSelected(position: Int) {
                    LogUtils.d(TAG, "Banner切换到位置: $position, 总数: ${allModuleList.size}")
                    // Stored so that updateBannerDataSmoothly has a fallback position and
                    // loadNextPage can record where the user was.
                    currentBannerPosition = position

                    // 计算剩余页数
                    val remainingPages = allModuleList.size - position - 1

                    // 预加载策略：当剩余页数不足阈值时开始静默加载
                    if (remainingPages <= preloadThreshold && !isLoadingNextPage && allModuleList.isNotEmpty()) {
                        // Example: with 9 cards and position 5, remainingPages is 9 - 5 - 1 = 3.
                        // That meets the threshold of 3, so a preload is scheduled. At position 4
                        // the value is 4 and nothing happens. The isNotEmpty check blocks a
                        // preload before the first page has been bound.
                        LogUtils.d(
                            TAG,
                            "触发预加载：当前位置: $position, 总数据量: ${allModuleList.size}, 剩余页数: $remainingPages"
                        )

                        // 延迟一点时间，让用户看到当前页
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Checked again after the 200 ms delay because several page changes
                            // can each post a callback. Only the first callback to run starts a
                            // load, and loadNextPage also returns early while one is running.
                            if (!isLoadingNextPage) {
                                loadNextPage()
                            }
                        }, 200) // 延迟200ms，让滚动更平滑
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // 不处理滚动状态变化
                }
            })
        }

        LogUtils.d(TAG, "Banner设置完成")
    }

    /**
     * Both buttons use ClickUtils rather than a direct listener. Each opens another activity with
     * an explicit intent and no extras.
     */
    private fun setupClickListeners() {
        ClickUtils.setOnClickListener(binding.btnMyMine) {
            LogUtils.d(TAG, "点击我的按钮")
            val intent = Intent(this, QZMyProfileActivity::class.java)
            startActivity(intent)
        }

        ClickUtils.setOnClickListener(binding.btnMyWorker) {
            LogUtils.d(TAG, "点击工作按钮")
            val intent = Intent(this, WWAWorksCollectionActivity::class.java)
            startActivity(intent)
        }
    }


    /**
     * 设置PP-KvBanner
     */
    private fun setupKvBanner() {
        // The horizontal LinearLayoutManager is set before any adapter, so both the placeholder
        // list and the real KV list scroll sideways.
        binding.bannerRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ModelVestActivity, LinearLayoutManager.HORIZONTAL, false)
        }

        // 默认优先显示测试数据，包含占位图
        createAndShowTestKvData()
    }

    /**
     * 创建并显示测试KV数据
     */
    private fun createAndShowTestKvData() {
        // Builds six placeholder items by cycling through four icon names. Example: i = 0..5 gives
        // i % 4 = 0, 1, 2, 3, 0, 1, so the fifth and sixth items reuse the first two icons. A name
        // with no mipmap resource falls back to the gif_loading id, and that id is 0 if the
        // loading resource is missing too.
        val testKvItems = mutableListOf<KvItem>()
        val testIcons = arrayOf("icon_banner_1", "icon_banner_2", "icon_banner_3", "icon_banner_4")

        // 获取loading资源ID作为默认图标
        val loadingRes = getResourceId("mipmap","gif_loading")

        // 使用循环创建测试数据
        for (i in 0 until 6) {
            val iconName = testIcons[i % testIcons.size]
            val icon = getResourceId("mipmap", iconName)
            testKvItems.add(
                KvItem(
                    iconRes = if (icon != 0) icon else loadingRes,
                    title = ""
                )
            )
        }

        // These titles are empty, so the click toast built in setupKvAdapter shows no item name
        // for the placeholders.
        setupKvAdapter(testKvItems)
    }

    /**
     * 设置KV适配器
     */
    private fun setupKvAdapter(kvItems: List<KvItem>) {
        // The size check stops a click index outside the list from throwing. A click here only
        // shows a toast with the item title.
        val adapter = ModelVestKvAdapter(kvItems) { position ->
            // 处理点击事件
            if (position < kvItems.size) {
                ToastUtil.show(this, "点击了${kvItems[position].title}")
            }
        }

        // The adapter is replaced on every call, and both the list and its container layout are
        // made visible.
        binding.bannerRecyclerView.apply {
            setAdapter(adapter)
            visibility = View.VISIBLE
        }

        // 不需要手动轮播，RecyclerView天然支持滑动

        // 显示布局
        binding.ivBannerLayout.visibility = View.VISIBLE
    }

    /**
     * 根据资源名称获取资源ID
     * @param resourceType 资源类型（如"drawable"）
     * @param resourceName 资源名称（不包含R.drawable.前缀）
     * @return 资源ID，如果找不到返回0
     */
    private fun getResourceId(resourceType: String, resourceName: String): Int {
        // getIdentifier yields 0 when the name is not found. takeIf turns that 0 into null only so
        // a warning can be logged, and the elvis turns it back into 0. Callers therefore get
        // either a real id or 0. Example: a missing icon_banner_3 logs a warning and returns 0,
        // and createAndShowTestKvData then uses the loading resource instead.
        return try {
            val packageName = this.packageName
            resources.getIdentifier(resourceName, resourceType, packageName).takeIf { id ->
                if (id == 0) {
                    LogUtils.w(TAG, "资源不存在: $resourceType/$resourceName，使用默认图标")
                    false
                } else true
            } ?: 0
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取资源ID失败: $resourceType/$resourceName", e)
            0
        }
    }

    /**
     * 更新KV轮播并使用真实数据
     */
    private fun updateKvBannerWithRealData(kvBanners: List<SzkjModuleBannerRespAPPVO>) {
        // Maps each banner to one KV item. A non-empty url becomes a network image with the name
        // as its title; a null or empty url gives a title-only item. A null name becomes an empty
        // title. The result keeps the order and size of kvBanners, which lets the click lambda
        // index straight back into kvBanners.
        val kvItems = kvBanners.map { banner ->
            val imageUrl = banner.url ?: ""
            val title = banner.name ?: ""

            if (imageUrl.isNotEmpty()) {
                // 有真实数据时，使用网络图片URL
                KvItem(iconUrl = imageUrl, title = title)
            } else {
                // URL为空时，显示名字
                KvItem(title = title)
            }
        }

        // Unlike the placeholder adapter, a click here opens a destination through
        // handleBannerClick for the banner at the same position.
        val adapter = ModelVestKvAdapter(kvItems) { position ->
            if (position < kvBanners.size) {
                handleBannerClick(kvBanners[position])
            }
        }

        binding.bannerRecyclerView.apply {
            setAdapter(adapter)
            visibility = View.VISIBLE
        }

        binding.ivBannerLayout.visibility = View.VISIBLE
    }


    /**
     * 加载画廊Banner数据
     */
    private fun loadGalleryData() {
        LogUtils.d(TAG, "开始加载画廊数据，isFirstLoad: $isFirstLoad")

        // 重置重试次数、分类索引和已显示的模块ID记录
        retryCount = 0
        // Fully restarts the gallery cycle. The dedup ids, collected modules, page number,
        // positions and loading flag are all reset first, so the new load does not filter against
        // modules from an earlier run. allModuleList is not cleared here; it is replaced only when
        // updateBannerData runs.
        currentCategoryIndex = 0
        displayedModuleIds.clear()
        collectedModules.clear()  // 清空已收集的数据

        // 页码管理和Banner位置保存
        currentPage = 1  // 重置页码为1
        currentBannerPosition = 0  // 重置Banner位置
        savedBannerPosition = -1  // 重置保存的位置
        isLoadingNextPage = false  // 重置加载状态

        LogUtils.d(TAG, "已清空已显示的模块ID记录和已收集的数据，重置页码为1，重置位置")

        // 首次加载时使用第一个tabId的0，之后随机切换tabId
        currentTabId = if (isFirstLoad) {
            LogUtils.d(TAG, "首次加载，使用第一个tabId: 0")
            0
        } else {
            (0..1).random()
        }

        // currentTabId is 0 on the first load and a random 0 or 1 after that. It is used as a
        // position in the response's tab list, not as a server id.
        LogUtils.d(TAG, "选择tabId: $currentTabId (首次加载: $isFirstLoad)")

        // 获取分类数据
        categoryDataManager.getCategoryData(
            currentTabId,
            object : CategoryDataManager.CategoryDataCallback {
                // Resolves the real tab id and a category, then starts the module fetch at page 1.
                override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                    LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")

                    if (categories.isEmpty()) {
                        LogUtils.e(TAG, "二级分类列表为空")
                        // An empty category list ends the cycle at the empty state. The early
                        // return skips the isFirstLoad update, so a later run would still use the
                        // first tab and first category.
                        showEmptyState()
                        return
                    }

                    // 保存分类列表供重试使用
                    currentCategories = categories

                    // 获取实际使用的tabId
                    val safeTabId = if(tabList.isNotEmpty()){
                        // Maps currentTabId to a tab position. 0 stays 0, and 1 becomes 1 only
                        // when there are at least two tabs; any other case falls back to 0.
                        // Example: currentTabId 1 with a one-tab list reads tabList[0]. A null id
                        // on the chosen tab becomes 0, and so does an empty tabList.
                        val targetIndex = if(currentTabId == 0) {
                            0
                        } else if(currentTabId == 1 && tabList.size > 1) {
                            1
                        } else {
                            // 当currentTabId=1但tabList只有1个元素时，使用第0位
                            LogUtils.w(TAG, "tabId=1但tabList只有${tabList.size}个元素，使用第0位tab")
                            0
                        }

                        // 获取id并进行空值处理，默认值为0
                        tabList[targetIndex].id ?: 0L
                    } else {
                        // 当tabList为空时，使用默认值0
                        LogUtils.e(TAG, "tabList为空，无法获取tabId")
                        0L
                    }

                    LogUtils.d(TAG, "实际使用的tabId: $safeTabId (原始tabId: $currentTabId, tabList大小: ${tabList.size})")

                    // 首次加载时使用第一个分类，之后随机选择分类
                    val selectedCategory = if(isFirstLoad) {
                        // 首次加载，使用第一个分类ID
                        LogUtils.d(TAG, "首次加载，使用第一个分类")
                        // The early return above guarantees categories is not empty, so index 0
                        // here and random() below cannot throw.
                        categories[0]
                    } else {
                        // 不是首次加载，随机选择分类
                        categories.random()
                    }

                    // A null category id is sent to the module request as 0.
                    val categoryId = selectedCategory.id ?: 0L
                    // The selected category came from this same list, so indexOf returns at least
                    // 0. This index sets where the category-advance step in loadModuleData
                    // continues from.
                    currentCategoryIndex = categories.indexOf(selectedCategory)

                    LogUtils.d(TAG, "选择分类: ${selectedCategory.name}, ID: $categoryId, 索引: $currentCategoryIndex (首次加载: $isFirstLoad)")

                    LogUtils.d(TAG, "使用第${currentPage}页")

                    // 设置为false表示已经首次加载完成
                    isFirstLoad = false

                    // 开始获取模块数据
                    loadModuleData(safeTabId.toInt(), categoryId, currentPage)
                }

                // A category failure also clears isFirstLoad, so any later call to loadGalleryData
                // picks a random tab and category.
                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                    // 即使出错也不是首次加载了
                    isFirstLoad = false
                    showEmptyState()
                }
            }
        )
    }

    /**
     * 加载下一页数据（用于Banner无限循环加载）
     * 预加载模式：不重置Banner状态，静默追加数据
     */
    private fun loadNextPage() {
        // Entry point for preloading. It returns at once while a preload is running. Otherwise it
        // marks one as running, records the current gallery position, increments currentPage and
        // asks for categories again. The category is chosen at random on every preload.
        if (isLoadingNextPage) {
            LogUtils.d(TAG, "正在加载下一页数据，跳过重复请求")
            return
        }

        LogUtils.d(TAG, "开始加载下一页数据（预加载模式），当前页: $currentPage, 当前位置: $currentBannerPosition")
        isLoadingNextPage = true

        // 保存当前Banner位置，确保状态保持
        savedBannerPosition = currentBannerPosition

        val savedPosition = savedBannerPosition
        LogUtils.d(TAG, "保存Banner位置: $savedPosition")

        // 增加页码
        currentPage++
        retryCount = 0  // 重置重试次数

        // 创建临时列表用于收集新页数据，但不立即更新显示
        val tempDisplayedIds = displayedModuleIds.toSet()
        // tempDisplayedIds is a snapshot of the ids shown before this preload. newPageModules is
        // the single list that every recursive call of this preload appends to. Both are passed
        // down as arguments rather than read from fields.
        val newPageModules = mutableListOf<SzkjModuleRespAPPVO>()

        // 获取当前分类信息
        categoryDataManager.getCategoryData(
            currentTabId,
            object : CategoryDataManager.CategoryDataCallback {
                override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                    LogUtils.d(TAG, "下一页分类数据获取成功")

                    // An empty category list ends the preload and clears isLoadingNextPage, as
                    // does an error below, so a later page change can try again.
                    if (categories.isEmpty()) {
                        LogUtils.e(TAG, "二级分类列表为空")
                        isLoadingNextPage = false
                        return
                    }

                    // 保存分类列表
                    currentCategories = categories

                    // 获取tabId
                    val safeTabId = if(tabList.isNotEmpty()) {
                        // Same tab mapping as in loadGalleryData, without the warning log.
                        if (currentTabId == 0) {
                            tabList[0].id ?: 0L
                        } else if (currentTabId == 1 && tabList.size > 1) {
                            tabList[1].id ?: 0L
                        } else {
                            tabList[0].id ?: 0L
                        }
                    } else {
                        0L
                    }

                    // 随机选择分类
                    val selectedCategory = categories.random()
                    val categoryId = selectedCategory.id ?: 0L
                    currentCategoryIndex = categories.indexOf(selectedCategory)

                    LogUtils.d(TAG, "下一页选择分类: ${selectedCategory.name}, ID: $categoryId")

                    // 加载下一页模块数据
                    loadModuleDataForNextPage(safeTabId.toInt(), categoryId, currentPage, tempDisplayedIds, newPageModules)
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "下一页分类数据获取失败: $errorMsg")
                    isLoadingNextPage = false
                }
            }
        )
    }

    /**
     * 为下一页加载模块数据（预加载模式）
     */
    private fun loadModuleDataForNextPage(
        tabId: Int,
        categoryId: Long,
        page: Int,
        excludeIds: Set<Long>,
        newPageModules: MutableList<SzkjModuleRespAPPVO>
    ) {
        // Fetches up to nine modules for one preload, drops ids already shown, and recurses on
        // random pages until newPageModules holds nine items or retryCount reaches five. Unlike
        // loadModuleData, it never switches category, and it writes into newPageModules rather
        // than collectedModules.
        LogUtils.d(TAG, "开始获取下一页模板数据，tabId: $tabId, categoryId: $categoryId, page: $page, 重试次数: $retryCount, 排除ID数: ${excludeIds.size}")

        categoryDataManager.getModuleList(
            tabId.toLong(),
            categoryId,
            page,
            targetDataCount,
            object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "下一页模板数据获取成功，数量: ${moduleList.size}")

                    // 合并去重逻辑
                    val filteredList = moduleList.filter { module ->
                        val moduleId = module.id ?: 0L
                        // A module with a null id is filtered as id 0, so it is dropped only when
                        // 0 is already recorded. Such modules are never added to
                        // displayedModuleIds below.
                        !displayedModuleIds.contains(moduleId) && !excludeIds.contains(moduleId)
                    }

                    LogUtils.d(TAG, "过滤后新数据数量: ${filteredList.size} (原始: ${moduleList.size}, 已显示: ${displayedModuleIds.size})")

                    // 如果当前页没有新数据，重新选择一个随机页码
                    if (filteredList.isEmpty()) {
                        // Each empty page costs one retry. Below five retries, another random page
                        // is tried. At the cap, whatever newPageModules holds is appended and the
                        // preload ends.
                        retryCount++
                        if (retryCount < maxRetries) {
                            LogUtils.d(TAG, "当前页无新数据（可能已全部显示过），重试次数: $retryCount")

                            // 生成新的随机页码
                            // 第一页使用2-10的随机页码，其他页使用1-10的随机页码
                            val nextRandomPage = if (page == 1) {
                                // 第一页使用2-10的随机页码，避免重复第一页
                                (2..10).random()
                            } else {
                                // 其他页使用1-10的随机页码，避免重复
                                var randomPage = (1..10).random()
                                // Draws again until the page differs from the one just tried.
                                // Example: after page 3, a draw of 3 is repeated and a draw of 7
                                // is accepted. Page 1 draws straight from 2..10, which can never
                                // give 1.
                                while (randomPage == page) {
                                    randomPage = (1..10).random()
                                }
                                randomPage
                            }

                            LogUtils.d(TAG, "尝试随机页: $nextRandomPage (当前页: $page)")
                            loadModuleDataForNextPage(tabId, categoryId, nextRandomPage, excludeIds, newPageModules)
                        } else {
                            LogUtils.e(TAG, "重试次数已达上限，使用已收集的数据")
                            // Reset so the next cycle starts counting from zero.
                            retryCount = 0

                            // 已达重试上限，直接使用已收集的数据
                            if (newPageModules.isNotEmpty()) {
                                // When nothing was collected, the gallery is left unchanged and
                                // only the loading flag is cleared.
                                updateBannerDataWithNewPage(newPageModules)
                            }
                            // 重置加载标志
                            isLoadingNextPage = false
                            LogUtils.d(TAG, "重试次数已达上限，重置加载标志")
                        }
                        return
                    }

                    // 计算还需要多少条数据
                    val remainingNeeded = targetDataCount - newPageModules.size
                    // Limits the batch to what is still missing. Example: with 6 already
                    // collected, 9 - 6 = 3 are needed. A filtered page of 7 is shuffled and 3 are
                    // taken at random, while a page of 2 is taken whole.
                    val finalList = if (filteredList.size > remainingNeeded) {
                        LogUtils.d(TAG, "新数据超过需要的数量(${remainingNeeded}条)，随机取${remainingNeeded}条")
                        filteredList.shuffled().take(remainingNeeded)
                    } else {
                        filteredList
                    }

                    // 将新数据添加到临时列表中
                    for (module in finalList) {
                        // Ids are recorded at once, so later retries in this preload and later
                        // preloads filter them out too.
                        module.id?.let { displayedModuleIds.add(it) }
                        newPageModules.add(module)
                    }

                    LogUtils.d(TAG, "当前已收集下一页数据: ${newPageModules.size} 条")

                    // 检查是否需要继续获取数据
                    if (newPageModules.size < targetDataCount && retryCount < maxRetries) {
                        // A short but non-empty page also costs one retry. When retries run out
                        // with fewer than nine items, the else branch appends the partial batch,
                        // so a preloaded page can hold fewer than nine cards.
                        retryCount++
                        LogUtils.d(TAG, "数据不足${targetDataCount}条，继续请求，重试次数: $retryCount")

                        // 生成新的随机页码
                        // 第一页使用2-10的随机页码，其他页使用1-10的随机页码
                        val nextRandomPage = if (page == 1) {
                            // 第一页使用2-10的随机页码，避免重复第一页
                            (2..10).random()
                        } else {
                            // 其他页使用1-10的随机页码，避免重复
                            var randomPage = (1..10).random()
                            while (randomPage == page) {
                                randomPage = (1..10).random()
                            }
                            randomPage
                        }

                        LogUtils.d(TAG, "继续请求随机页: $nextRandomPage (当前页: $page)")
                        loadModuleDataForNextPage(tabId, categoryId, nextRandomPage, excludeIds, newPageModules)
                    } else {
                        // 数据足够，更新Banner数据（保持滚动位置）
                        retryCount = 0
                        // This point is reached with nine items, or with a partial batch once the
                        // retry cap is hit.
                        updateBannerDataWithNewPage(newPageModules)

                        // 重置加载标志
                        isLoadingNextPage = false
                        LogUtils.d(TAG, "下一页数据加载完成，重置加载标志")
                    }
                }

                // An error stops the cycle at once without retrying. Items gathered by earlier
                // calls in this preload are still appended.
                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "下一页模板数据获取失败: $errorMsg")
                    retryCount = 0

                    // 如果有部分数据，使用已收集的数据
                    if (newPageModules.isNotEmpty()) {
                        updateBannerDataWithNewPage(newPageModules)
                    }

                    // 重置加载标志
                    isLoadingNextPage = false
                    LogUtils.d(TAG, "下一页数据加载失败，重置加载标志")
                }
            }
        )
    }

    /**
     * 使用新页数据更新Banner显示
     * 将新数据追加到现有数据后面，保持Banner位置
     */
    private fun updateBannerDataWithNewPage(newPageModules: List<SzkjModuleRespAPPVO>) {
        // 确保新页数据不超过目标数量
        val finalNewData = if (newPageModules.size >= targetDataCount) {
            // take(9) keeps the first nine. The collection steps above never add more than are
            // needed, so this only guards the count. The plus below builds a new list and assigns
            // it back to the field.
            newPageModules.take(targetDataCount)
        } else {
            newPageModules
        }

        LogUtils.d(TAG, "追加下一页Banner数据，新数据数量: ${finalNewData.size}, 现有数据量: ${allModuleList.size}")

        // 将新数据追加到现有数据后面
        allModuleList = allModuleList + finalNewData

        LogUtils.d(TAG, "Banner总数据量: ${allModuleList.size}")

        // The gallery rebuild runs through runOnUiThread, on the main thread, whatever thread the
        // callback arrived on. The 200 ms post then sets savedBannerPosition back to -1.
        runOnUiThread {
            updateBannerDataSmoothly()

            // 延迟重置保存的位置标记
            Handler(Looper.getMainLooper()).postDelayed({
                savedBannerPosition = -1
                LogUtils.d(TAG, "位置恢复完成，重置保存的位置，预加载数据已就绪")
            }, 200)
        }
    }

    /**
     * 平滑更新Banner显示，保持当前滚动位置（避免闪烁）
     */
    private fun updateBannerDataSmoothly() {
        // Rebuilds the gallery adapter with the longer list and puts the user back on the card
        // they were viewing. The live position from getCurrentItem is preferred; if that call
        // throws, the last selected position is used.
        if (allModuleList.isEmpty()) {
            LogUtils.w(TAG, "Banner模块数据为空，跳过更新")
            return
        }

        // 优先使用当前Banner的实际位置，获取失败时使用保存的位置
        val actualCurrentPosition = try {
            val currentPosition = binding.rvGallery.getCurrentItem()
            LogUtils.d(TAG, "实时获取Banner当前位置: $currentPosition")
            currentPosition
        } catch (e: Exception) {
            LogUtils.w(TAG, "获取Banner当前位置失败，使用保存的位置: $currentBannerPosition")
            currentBannerPosition
        }

        // 计算要恢复的目标位置
        val targetPosition = when {
            // 1. 如果当前实际位置有效，优先使用当前位置
            actualCurrentPosition >= 0 && actualCurrentPosition < allModuleList.size -> {
                // Example: with 18 cards and the gallery on 6, position 6 is restored. If the live
                // value is out of range, the stored currentBannerPosition is tried. If both fail,
                // the target is -1 and no restore happens.
                actualCurrentPosition
            }
            // 2. 如果当前实际位置无效，使用保存的位置
            currentBannerPosition >= 0 && currentBannerPosition < allModuleList.size -> {
                currentBannerPosition
            }
            // 3. 都无效
            else -> {
                -1 // 标记为无效位置，不进行位置恢复
            }
        }

        LogUtils.d(TAG, "平滑更新Banner数据，数据数量: ${allModuleList.size}, 当前Banner位置: $actualCurrentPosition, 将恢复到: $targetPosition")

        // 创建新的适配器
        if (targetPosition >= 0) {
            // 隐藏Banner，避免闪烁
            binding.rvGallery.alpha = 0.0f

            // 创建新适配器
            val newAdapter = ModuleVestBannerAdapter(allModuleList) { module, position ->
                handleModuleBannerClick(module, position)
            }

            // 更新适配器引用
            currentAdapter = newAdapter
            // The gallery is made transparent before the adapter swap and made opaque again only
            // in the posted block, after the position is set, so the swap and the jump back are
            // not seen.
            binding.rvGallery.setAdapter(newAdapter)

            // 在新适配器设置完成后，立即设置位置并显示
            binding.rvGallery.postDelayed({
                try {
                    // setCurrentItem with smooth scrolling off jumps straight to the card. Alpha
                    // is restored in both the success path and the catch path, so a failed restore
                    // never leaves the gallery invisible.
                    binding.rvGallery.setCurrentItem(targetPosition, false)
                    currentBannerPosition = targetPosition

                    // 位置恢复完成后，显示Banner
                    binding.rvGallery.alpha = 1.0f
                    LogUtils.d(TAG, "无闪烁更新Banner位置: $targetPosition")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "设置Banner位置失败: ${e.message}")
                    // 即使位置设置失败，也要显示Banner
                    binding.rvGallery.alpha = 1.0f
                }
            }, 0) // 延迟0毫秒，在新适配器设置后立即执行
        } else {
            // 如果位置无效，只创建新适配器，不恢复位置
            val newAdapter = ModuleVestBannerAdapter(allModuleList) { module, position ->
                handleModuleBannerClick(module, position)
            }

            currentAdapter = newAdapter
            // Without a valid position, only the adapter is swapped; neither alpha nor position is
            // touched.
            binding.rvGallery.setAdapter(newAdapter)

            LogUtils.w(TAG, "位置无效，无法恢复位置")
        }

        // 确保Banner可见
        binding.rvGallery.visibility = View.VISIBLE
        LogUtils.d(TAG, "Banner数据平滑更新完成")
    }

    /**
     * 设置模块Banner（初始加载时使用）
     */
    private fun setupModuleBanner() {
        // Binds the gallery for the first time, or shows the empty state when there is nothing to
        // bind. The adapter is set and the banner started. When currentPage is 1, the card is
        // forced to position 0 after a 50 ms post. currentAdapter is kept in step with every
        // adapter set on the gallery.
        if (allModuleList.isEmpty()) {
            LogUtils.w(TAG, "Banner模块数据为空，跳过设置")
            showEmptyState()
            return
        }

        LogUtils.d(TAG, "设置模块Banner，数据数量: ${allModuleList.size}, 当前页: $currentPage, 当前位置: $currentBannerPosition")

        // 创建适配器
        val adapter = ModuleVestBannerAdapter(allModuleList) { module, position ->
            // 处理点击事件
            handleModuleBannerClick(module, position)
        }

        // 更新适配器引用
        currentAdapter = adapter
        binding.rvGallery.setAdapter(adapter)

        // 启动Banner
        binding.rvGallery.start()
        binding.rvGallery.visibility = View.VISIBLE

        // 只在第一页时设置初始位置
        if (currentPage == 1) {
            binding.rvGallery.postDelayed({
                try {
                    binding.rvGallery.setCurrentItem(0, false)
                    currentBannerPosition = 0
                    LogUtils.d(TAG, "首次加载，设置Banner初始位置为0")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "设置Banner初始位置失败: ${e.message}")
                }
            }, 50)
        } else {
            // 预加载完成后，保持用户当前位置
            LogUtils.d(TAG, "预加载完成，保持用户当前位置: $currentBannerPosition，不进行复位")
        }

        LogUtils.d(TAG, "模块Banner设置完成")
    }

    /**
     * 处理模块Banner点击事件
     */
    private fun handleModuleBannerClick(module: SzkjModuleRespAPPVO, position: Int) {
        // Chooses a destination from two nullable fields, reading a null makeType as 0 and a null
        // moduleType as 1. Only makeType 0 with moduleType 2 opens BannerCollectionActivity. Every
        // other pair opens TemplateDetailActivity, including both fields null (read as 0 and 1).
        // Example: makeType 1 with moduleType 2 goes to template detail.
        LogUtils.d(TAG, "点击模块Banner: ${module.name}, position: $position")
        LogUtils.d(TAG, "模板ID: ${module.id}, makeType: ${module.makeType}, moduleType: ${module.moduleType}")

        // 获取模版类型和模块类型字段
        val makeType = module.makeType ?: 0L
        val moduleType = module.moduleType ?: 1L

        LogUtils.d(TAG, "模块信息: name=${module.name}, makeType=$makeType, moduleType=$moduleType")

        // 判断makeType和moduleType的组合
        if (makeType == 0L && moduleType == 2L) {
            // 模版类型为0且模块类型为2：跳转到BannerCollectionActivity
            LogUtils.d(TAG, "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            val intent = Intent(this, BannerCollectionActivity::class.java)
            // This branch sends the id as a Long, 0 when null. The template detail branch below
            // sends it as a String, empty when null.
            intent.putExtra("moduleId", module.id ?: 0L)
            intent.putExtra("source", "ModelVestActivity")
            intent.putExtra("loadMode", "moduleInfo")
            intent.putExtra("moduleName", module.name ?: "")
            startActivity(intent)
            LogUtils.d(TAG, "跳转到BannerCollectionActivity: ${module.name}")
        } else {
            // 其他组合：跳转到TemplateDetailActivity
            LogUtils.d(TAG, "makeType=$makeType, moduleType=$moduleType，跳转到TemplateDetailActivity")
            val intent = Intent(this, TemplateDetailActivity::class.java)
            intent.putExtra("template_id", module.id?.toString() ?: "")
            intent.putExtra("template_title", module.name ?: "")
            intent.putExtra("source", "ModelVestActivity")
            startActivity(intent)
            LogUtils.d(TAG, "跳转到模板详情页面: ${module.name}")
        }
    }

    /**
     * 加载模块数据（自动处理目标条数数据获取和分类切换）
     */
    private fun loadModuleData(tabId: Int, categoryId: Long, page: Int, excludeIds: Set<Long> = emptySet()) {
        // Core of the initial gallery load. Each response is filtered against displayedModuleIds
        // and excludeIds, and new modules go into collectedModules until there are nine. If a
        // first page yields too little, the next category is tried at page 1; any other page moves
        // to a random page of the same category. Each such step costs one retry, and at five
        // retries the cycle shows what it has. excludeIds passes unchanged through every recursive
        // call.
        LogUtils.d(TAG, "开始获取模板数据，tabId: $tabId, categoryId: $categoryId, page: $page, 重试次数: $retryCount, 排除ID数: ${excludeIds.size}")

        categoryDataManager.getModuleList(
            tabId.toLong(),
            categoryId,
            page,
            targetDataCount, // 固定9条数据
            object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")

                    // 合并去重逻辑
                    val filteredList = moduleList.filter { module ->
                        val moduleId = module.id ?: 0L
                        !displayedModuleIds.contains(moduleId) && !excludeIds.contains(moduleId)
                    }

                    LogUtils.d(TAG, "过滤后新数据数量: ${filteredList.size} (原始: ${moduleList.size}, 已显示: ${displayedModuleIds.size})")

                    // 如果当前页没有新数据，尝试随机页或下一个分类
                    if (filteredList.isEmpty()) {
                        // On an empty page at the retry cap, excludeIds are merged into
                        // displayedModuleIds and any collected modules are shown. With nothing
                        // collected, the empty state appears only if the gallery has no cards yet.
                        retryCount++
                        if (retryCount < maxRetries) {
                            LogUtils.d(TAG, "当前页无新数据（可能已全部显示过），重试次数: $retryCount")

                            // 如果当前页没有新数据，尝试下一个分类或随机页
                            if (page == 1 && currentCategoryIndex < currentCategories.size - 1) {
                                // 还有其他分类，尝试下一个分类
                                currentCategoryIndex++
                                val nextCategory = currentCategories[currentCategoryIndex]
                                // Example: with four categories and currentCategoryIndex 1, an
                                // empty first page moves to index 2 and requests its page 1. At
                                // index 3 no category is left, so a random page from 2..10 of the
                                // current category is tried instead.
                                val nextCategoryId = nextCategory.id ?: 0L

                                LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                                loadModuleData(tabId, nextCategoryId, 1, excludeIds)
                            } else {
                                // 尝试生成随机页码，避免重复当前页
                                val nextRandomPage = if (page == 1) {
                                    // 第一页使用2-10的随机页码，避免重复第一页
                                    (2..10).random()
                                } else {
                                    // 其他页使用1-10的随机页码，避免重复
                                    var randomPage = (1..10).random()
                                    // Draws again until the page differs from the current one;
                                    // retryCount does not change inside this loop.
                                    while (randomPage == page && retryCount < maxRetries) {
                                        randomPage = (1..10).random()
                                    }
                                    randomPage
                                }

                                LogUtils.d(TAG, "尝试随机页: $nextRandomPage (当前页: $page)")
                                loadModuleData(tabId, categoryId, nextRandomPage, excludeIds)
                            }
                        } else {
                            LogUtils.e(TAG, "重试次数已达上限，显示已收集的数据或空状态")
                            retryCount = 0

                            // 已达重试上限，将排除ID加入已显示记录
                            displayedModuleIds.addAll(excludeIds)

                            // 如果已收集的数据不为空，显示已收集的数据
                            if (collectedModules.isNotEmpty()) {
                                // collectedModules can hold items here when earlier calls in this
                                // cycle found modules and later pages ran dry.
                                updateBannerData()
                            } else if (allModuleList.isEmpty()) {
                                // 只有在Banner列表为空时才显示空状态
                                showEmptyState()
                            }
                        }
                        return
                    }

                    // 计算还需要多少条数据才能达到targetDataCount
                    val needCount = targetDataCount - collectedModules.size
                    val finalList = if (filteredList.size > needCount) {
                        // 如果新数据超过需要的数量，随机取needCount条
                        LogUtils.d(TAG, "新数据超过需要的数量(${needCount}条)，随机取${needCount}条")
                        // Example: with 4 collected, needCount is 5. A filtered page of 8 is
                        // shuffled and 5 are taken; a page of 3 is added whole, giving 7.
                        filteredList.shuffled().take(needCount)
                    } else {
                        filteredList
                    }

                    // 将新数据添加到收集列表中
                    finalList.forEach { module ->
                        module.id?.let { displayedModuleIds.add(it) }
                        // Ids are recorded immediately, so the next page in this cycle and later
                        // preloads skip them.
                        collectedModules.add(module)
                    }

                    val currentCollectedCount = collectedModules.size
                    LogUtils.d(TAG, "当前已收集数据: $currentCollectedCount 条")

                    // 检查是否已经收集够了目标数量
                    if (currentCollectedCount < targetDataCount && retryCount < maxRetries) {
                        // A partial page also costs one retry. If retries are already at five,
                        // this branch is skipped and the partial collection is shown below, so the
                        // first gallery page can hold fewer than nine cards.
                        retryCount++
                        LogUtils.d(TAG, "数据不足${targetDataCount}条，继续请求，重试次数: $retryCount")

                        // 数据不足targetDataCount条，继续随机页或下一个分类
                        if (page == 1 && currentCategoryIndex < currentCategories.size - 1) {
                            currentCategoryIndex++
                            val nextCategory = currentCategories[currentCategoryIndex]
                            val nextCategoryId = nextCategory.id ?: 0L

                            LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                            loadModuleData(tabId, nextCategoryId, 1, excludeIds)
                        } else {
                            // 尝试生成随机页码，避免重复当前页
                            val nextRandomPage = if (page == 1) {
                                // 第一页使用2-10的随机页码，避免重复第一页
                                (2..10).random()
                            } else {
                                // 其他页使用1-10的随机页码，避免重复
                                var randomPage = (1..10).random()
                                while (randomPage == page) {
                                    randomPage = (1..10).random()
                                }
                                randomPage
                            }

                            LogUtils.d(TAG, "继续请求随机页: $nextRandomPage (当前页: $page)")
                            loadModuleData(tabId, categoryId, nextRandomPage, excludeIds)
                        }
                        return
                    }

                    // 已收集足够数量的数据，更新Banner
                    retryCount = 0
                    updateBannerData()
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                    // An error ends the initial cycle without retrying and without showing modules
                    // collected so far. The empty state appears only when the gallery holds no
                    // cards.
                    retryCount = 0

                    // 将排除ID加入已显示记录
                    displayedModuleIds.addAll(excludeIds)

                    if (allModuleList.isEmpty()) {
                        // 只有在Banner列表为空时才显示空状态
                        showEmptyState()
                    }
                }
            }
        )
    }

    /**
     * 更新Banner显示（静默续播机制）
     */
    private fun updateBannerData() {
        // 确保最终数据不超过目标数量
        val finalData = if (collectedModules.size >= targetDataCount) {
            // This replaces the gallery list rather than appending to it: allModuleList becomes
            // the first nine collected modules. take returns a new list. With fewer than nine
            // items, the same collectedModules object is assigned.
            collectedModules.take(targetDataCount)
        } else {
            collectedModules
        }

        LogUtils.d(TAG, "更新Banner数据，数量: ${finalData.size}")

        // 更新-所有Banner数据
        allModuleList = finalData

        LogUtils.d(TAG, "Banner总数据量: ${allModuleList.size}")

        // setupModuleBanner runs on the main thread through runOnUiThread.
        runOnUiThread {
            setupModuleBanner()
            // 静默续播，不显示任何提示
        }
    }


    /**
     * 加载首页Banner数据
     */
    private fun loadBannerData() {
        val tabId = if (currentTabId == 0 && currentCategories.isNotEmpty()) {
            0L
        } else {
            currentTabId.toLong()
        }

        LogUtils.d(TAG, "开始加载Banner数据，tabId: $tabId")

        // Requests the banner list with the argument 1L. The result is kept in bannerList for the
        // type-3 click extras and for getBannerById.
        categoryDataManager.getBannerList(
            1L,
            object : CategoryDataManager.BannerListCallback {
                override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                    LogUtils.d(TAG, "Banner数据获取成功，数量: ${bannerList.size}")

                    // 保存Banner数据
                    this@ModelVestActivity.bannerList = bannerList

                    // 按place分类Banner数据
                    val headerBanners = bannerList.filter { it.place == 1 } // 头部banner
                    // Banners are split by place. Place 2 feeds the KV strip; place 1 entries are
                    // only counted in the log.
                    val kvBanners = bannerList.filter { it.place == 2 }    // 金刚位（现在实际显示为KvBanner）

                    LogUtils.d(TAG, "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kvBanners.size}")

                    // 如果没有真实金刚位数据，保持测试数据显示
                    runOnUiThread {
                        // With no place-2 banners, the placeholder items from
                        // createAndShowTestKvData stay. Otherwise the strip is rebuilt with the
                        // real items. Either way, the container ends up visible.
                        if (kvBanners.isEmpty()) {
                            // 没有真实数据时，保持当前的测试数据显示
                            LogUtils.d(TAG, "没有真实金刚位数据，使用测试数据")
                            binding.ivBannerLayout.visibility = View.VISIBLE
                        } else {
                            // 有真实数据时，替换测试数据
                            LogUtils.d(TAG, "有真实金刚位数据（${kvBanners.size}个），更新显示")
                            updateKvBannerWithRealData(kvBanners)
                            binding.ivBannerLayout.visibility = View.VISIBLE
                        }
                    }

                    // 打印详细的Banner信息
                    for (banner in bannerList) {
                        LogUtils.d(TAG, "Banner: ${banner.name}, URL: ${banner.url}, Icon: ${banner.icon}, Type: ${banner.type}, Place: ${banner.place}, RelationParam: ${banner.relationParam}")
                    }

                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "Banner数据获取失败: $errorMsg")
                    runOnUiThread {
                        // On failure, the placeholder strip stays and only its visibility is
                        // ensured.
                        binding.ivBannerLayout.visibility = View.VISIBLE
                        LogUtils.d(TAG, "Banner数据获取失败，使用测试数据")
                    }
                }
            }
        )
    }

    /**
     * 根据banner ID获取Banner对象
     */
    private fun getBannerById(bannerId: Long?): SzkjModuleBannerRespAPPVO? {
        // Returns the first banner whose id equals bannerId, or null when none matches. A null
        // argument matches only banners with a null id.
        return bannerList.find { it.id == bannerId }
    }

    /**
     * 处理Banner点击事件
     * type类型:
     * 1是跳转到更多模板页面
     * 2是跳转到模板详情页面
     * 3是跳转到Banner集合页面
     * 4是跳转到web页面
     */
    private fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        LogUtils.d(TAG, "点击Banner: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")

        // A null type counts as 0 and falls into the else branch, like any value other than 1 to
        // 4. relationParam means something different per type: a category id for 1, a template id
        // string for 2, and both a category id and a module id for 3.
        when (banner.type ?: 0) {
            1 -> {
                // 跳转到更多模板页面
                val relationParam = banner.relationParam ?: ""
                LogUtils.d(TAG, "跳转到更多模板页面，relationParam: $relationParam")
                // Example: relationParam "12" gives 12, and an empty or non-numeric value gives 0.
                // indexOfFirst returns -1 when the id is not in currentCategories, and the
                // position extra then falls back to 0.
                val categoryId = relationParam.toLongOrNull() ?: 0L

                // 查找分类在分类列表中的位置
                val categoryIndex = currentCategories.indexOfFirst { it.id == categoryId }

                val intent = Intent(this, QZMoreTemplateActivity::class.java)
                intent.putExtra("tabId", currentTabId.toLong())
                intent.putExtra("source", "ModelVestActivity")
                intent.putExtra("selectedCategoryId", categoryId)
                intent.putExtra("selectedCategoryPosition", if(categoryIndex >= 0) categoryIndex else 0)
                startActivity(intent)
                LogUtils.d(TAG, "跳转到更多模板页面，tabId: $currentTabId, categoryId: $categoryId")
            }
            2 -> {
                // 跳转到模板详情页面
                val templateId = banner.relationParam ?: ""
                LogUtils.d(TAG, "跳转到模板详情页面，relationParam: $templateId")
                val intent = Intent(this, TemplateDetailActivity::class.java)
                intent.putExtra("template_id", templateId)
                // banner.name may be null here, unlike the module branch, which substitutes an
                // empty string.
                intent.putExtra("template_title", banner.name)
                intent.putExtra("source", "ModelVestActivity")
                startActivity(intent)
                LogUtils.d(TAG, "跳转到模板详情页面: ${banner.name}")
            }
            3 -> {
                // 跳转到BannerCollectionActivity页面

                val intent = Intent(this, BannerCollectionActivity::class.java).apply {
                    // The whole banner list is copied into a new ArrayList to go into the intent.
                    // The same parsed relationParam, 0 when null or non-numeric, is sent as both
                    // categoryId and moduleId.
                    putExtra("bannerList", ArrayList(bannerList))
                    putExtra("source", "ModelVestActivity")
                    // 加载模式固定为moduleInfo
                    putExtra("loadMode", "moduleInfo")
                    putExtra("parentId", currentTabId.toLong())
                    // relationParam可以是分类ID或模块ID
                    putExtra("categoryId", banner.relationParam?.toLongOrNull() ?: 0L)
                    putExtra("moduleId", banner.relationParam?.toLongOrNull() ?: 0L)
                    putExtra("moduleName", banner.name ?: "")
                }
                startActivity(intent)
                LogUtils.d(TAG, "跳转到Banner集合界面: ${banner.name}")
            }
            4 -> {
                // 跳转到web页面
                LogUtils.d(TAG, "跳转到Web页面")
                // Type 4 only shows a toast; no page is opened.
                ToastUtil.show(this, "Web页面功能开发中...")
            }
            else -> {
                LogUtils.w(TAG, "未知的Banner类型: ${banner.type ?: 0}")
                ToastUtil.show(this, "功能暂不可用")
            }
        }
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        // Hides the gallery and shows a toast on the main thread. Any fetch still running
        // continues.
        LogUtils.d(TAG, "显示空状态")
        runOnUiThread {
            binding.rvGallery.visibility = View.GONE
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }

    /**
     * 检查并请求位置权限
     */
    private fun checkAndRequestLocationPermission() {
        // Asks for location at most once across launches. The stored flag is written before the
        // request, so a denial counts as asked. Later launches only log.
        val sp = SharedPreferencesManager.getInstance()

        val hasRequested = sp.getBoolean("has_requested_location_permission", false)
        // The permission is checked live on every launch; the stored flag only decides whether to
        // ask.
        val hasPermission = permissionManager.hasLocationPermission(this)

        LogUtils.d(TAG, "位置权限检查: hasPermission=$hasPermission, hasRequested=$hasRequested")

        if (hasPermission) {
            LogUtils.d(TAG, "已有位置权限，无需申请")
        } else if (!hasRequested) {
            // 延迟500毫秒弹出权限请求
            Handler(Looper.getMainLooper()).postDelayed({
                // The 500 ms post can run after the activity has started finishing. In that case
                // the request is skipped and the flag stays unset.
                if(!isFinishing && !isDestroyed) {
                    LogUtils.d(TAG, "开始申请位置权限")
                    sp.saveBoolean("has_requested_location_permission", true)

                    // Both outcomes are only logged; nothing on this screen depends on the
                    // permission.
                    permissionManager.requestLocationPermission(this, object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, all: Boolean) {
                            LogUtils.d(TAG, "位置权限获取成功")
                        }

                        override fun onDenied(permissions: List<String>, never: Boolean) {
                            LogUtils.d(TAG, "位置权限被拒绝: never=$never")
                        }
                    })
                }
            }, 500)
        } else {
            LogUtils.d(TAG, "已申请过位置权限，不再重复申请")
        }
    }

    /**
     * 处理返回键事件 - 点击返回键时直接退出APP
     */
    override fun onBackPressed() {
        // super.onBackPressed runs first. finishAffinity then closes every activity in this task,
        // and System.exit(0) ends the process, so back from this screen never returns to an
        // earlier screen.
        super.onBackPressed()
        LogUtils.d(TAG, "用户按返回键，直接退出应用")
        finishAffinity() // 完全退出应用栈
        System.exit(0) // 确保应用完全退出
    }

}
