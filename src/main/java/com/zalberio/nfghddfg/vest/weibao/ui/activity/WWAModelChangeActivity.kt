/*
 * Shows a fixed three-column grid of up to nine templates picked at random from one tab and
 * category, and opens one of two detail screens when a cell is tapped. loadGalleryData bumps a
 * generation counter and resets the shared batch state. It then picks a tab index and asks
 * CategoryDataManager for categories. The success callback picks a category and hands off to
 * loadModuleData, which keeps requesting pages or the next category, drops module ids already
 * taken, and adds the rest to collectedModules until nine are gathered or the retry budget runs
 * out. Callbacks from an older generation are ignored, so pressing the switch button mid-load
 * never mixes two batches.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ActivityModelChangeWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.ModelChangeAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import kotlin.random.Random
import kotlin.system.exitProcess

/**
 * The suppression covers deprecated platform API used here, such as the onBackPressed override.
 */
@Suppress("DEPRECATION")
class WWAModelChangeActivity : BaseActivity<ActivityModelChangeWeibaoBinding>() {
    
    /**
     * Assigned only in setupRecyclerView, which initView runs before loadGalleryData, because
     * every result path ends in adapter.setData.
     */
    private lateinit var adapter: ModelChangeAdapter
    /**
     * Holds 0 or 1 and is an index into the tab list returned with the categories, not a tab id;
     * the success callback maps it to a real id.
     */
    private var currentTabId = 0
    /**
     * Position in currentCategories of the category being read; it only moves forward, when page 1
     * of a category yields too few new modules.
     */
    private var currentCategoryIndex = 0
    var TAG = "ModelChangeActivity"
    private val categoryDataManager = CategoryDataManager()
    /**
     * Shared by all chained loadModuleData calls of one batch. It counts both empty pages and
     * short pages, and is reset to 0 when a batch starts or finishes.
     */
    private var retryCount = 0
    // 当前加载批次，旧批次的回调将被忽略
    @Volatile
    private var loadGeneration = 0
    /**
     * A batch stops retrying once the count reaches this value; an empty page at the fifth retry
     * shows whatever has been collected.
     */
    private val maxRetries = 5
    private var currentCategories = listOf<SzkjModuleCategoryRespAPPVO>()
    /**
     * On the first load the tab index and the category are both the first one, so the opening
     * screen is predictable; later loads pick at random.
     */
    private var isFirstLoad = true // 标记是否是首次加载
    /**
     * Dedupe is per batch only, because loadGalleryData clears this set, so a new batch may repeat
     * modules the previous one showed.
     */
    private val displayedModuleIds = mutableSetOf<Long>() // 记录已显示的模块ID
    private val collectedModules = mutableListOf<SzkjModuleRespAPPVO>() // 累积收集的模块数据
    /**
     * Nine fills three rows of the three-column grid. It is also sent as the page size of each
     * module request.
     */
    private val targetDataCount = 9 // 目标数据量为9条
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityModelChangeWeibaoBinding {
        return ActivityModelChangeWeibaoBinding.inflate(inflater)
    }
    
    /**
     * The order matters: the click listeners and the adapter must exist before loading starts. The
     * try only catches exceptions thrown synchronously, not failures reported later through the
     * data callbacks.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化模型切换界面")
        
        try {
            setupClickListeners()
            setupRecyclerView()
            loadGalleryData()
            checkAndRequestLocationPermission()
            LogUtils.d(TAG, "模型切换界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化模型切换界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    
    private fun setupRecyclerView() {
        LogUtils.d(TAG, "开始设置RecyclerView")
        
        // 使用GridLayoutManager实现网格布局，并禁止滚动
        val spanCount = 3
        // Scrolling is disabled on both axes; the grid only ever holds the at most nine items
        // chosen by loadModuleData.
        val gridLayoutManager = object : GridLayoutManager(this, spanCount) {
            override fun canScrollVertically(): Boolean = false
            override fun canScrollHorizontally(): Boolean = false
        }
        binding.rvGallery.layoutManager = gridLayoutManager
        
        // 添加间距装饰器
        binding.rvGallery.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // For a view no longer bound to the adapter this is -1, and -1 % 3 is -1 in
                // Kotlin, so no column branch matches and no top offset is added.
                val position = parent.getChildAdapterPosition(view)
                // With a density of 2.0, spacing is 16 px. The first column gets right 8, the
                // middle column left 4 and right 4, the last column left 8. Every column loses 8
                // px and both gaps are 12 px, so the cells stay equal in width.
                val spacing = (8 * resources.displayMetrics.density).toInt() // 8dp间距
                
                // 根据网格位置设置间距
                when (position % spanCount) {
                    0 -> { // 第一列
                        outRect.right = spacing / 2
                    }
                    1 -> { // 中间列
                        outRect.left = spacing / 4
                        outRect.right = spacing / 4
                    }
                    2 -> { // 第三列
                        outRect.left = spacing / 2
                    }
                }
                
                // 从第二行开始添加上间距
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
        })
        
        // 设置适配器
        adapter = ModelChangeAdapter { module, position ->
            handleItemClick(module, position)
        }
        binding.rvGallery.adapter = adapter
        
        // 禁用嵌套滚动和过度滚动效果
        binding.rvGallery.isNestedScrollingEnabled = false
        binding.rvGallery.overScrollMode = View.OVER_SCROLL_NEVER
        
        LogUtils.d(TAG, "RecyclerView设置完成，适配器已初始化，已禁用滑动")
    }
    
    private fun setupClickListeners() {
        // 我的按钮点击事件 - 跳转到QZMyProfileActivity
        ClickUtils.setOnClickListener(binding.btnMyMine) {
            LogUtils.d(TAG, "点击我的按钮")
            val intent = Intent(this, QZMyProfileActivity::class.java)
            startActivity(intent)
        }
        
        // 我的作品按钮点击事件
        ClickUtils.setOnClickListener(binding.btnMyWorker) {
            val intent = Intent(this, WWAWorksCollectionActivity::class.java)
            startActivity(intent)
        }
        
        // 切换数据按钮点击事件
        ClickUtils.setOnClickListener(binding.btnChangeData) {
            LogUtils.d(TAG, "点击切换数据按钮，重新随机获取数据")
            loadGalleryData()
        }
    }
    
    /**
     * 加载画廊数据 - 核心方法
     */
    private fun loadGalleryData() {
        LogUtils.d(TAG, "开始加载画廊数据，isFirstLoad: $isFirstLoad")
        
        // 重置重试计数
        val generation = ++loadGeneration
        retryCount = 0
        currentCategoryIndex = 0
        
        // 清空已显示的模块ID记录和已收集的数据
        displayedModuleIds.clear()
        collectedModules.clear()
        LogUtils.d(TAG, "已清空已显示的模块ID记录和已收集的数据")
        
        // 随机选择tabId (0 或 1)，首次加载时使用第一个tabId
        currentTabId = if (isFirstLoad) {
            LogUtils.d(TAG, "首次加载，使用第一个tabId: 0")
            0
        } else {
            Random.nextInt(2)
        }
        LogUtils.d(TAG, "选择tabId: $currentTabId (首次加载: $isFirstLoad)")
        
        // 获取分类数据
        categoryDataManager.getCategoryData(currentTabId, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categories: List<SzkjModuleCategoryRespAPPVO>
            ) {
                // The stale check comes before any shared state is touched, so an old reply cannot
                // overwrite currentCategories or isFirstLoad.
                if (generation != loadGeneration) return
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                // 检查是否有二级分类
                if (categories.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                currentCategories = categories
                
                // 根据currentTabId从tabList中取出实际使用的tabId
                val actualTabId = if (tabList.isEmpty()) {
                    LogUtils.e(TAG, "tabList为空，无法获取tabId")
                    0L
                } else if (currentTabId == 0) {
                    // tabId=0时使用第0个tab
                    tabList[0].id ?: 0L
                } else if (currentTabId == 1 && tabList.size > 1) {
                    // tabId=1且tabList有至少2个元素时使用第1个tab
                    tabList[1].id ?: 0L
                } else {
                    // 如果tabId=1但tabList只有1个元素，使用第0个tab
                    LogUtils.w(TAG, "tabId=1但tabList只有${tabList.size}个元素，使用第0位tab")
                    tabList[0].id ?: 0L
                }
                
                LogUtils.d(TAG, "实际使用的tabId: $actualTabId (原始tabId: $currentTabId, tabList大小: ${tabList.size})")
                
                // 如果是首次加载，使用第一个分类；否则随机选择
                val selectedCategory = if (isFirstLoad) {
                    LogUtils.d(TAG, "首次加载，使用第一个分类")
                    categories[0]
                } else {
                    categories[Random.nextInt(categories.size)]
                }
                
                val categoryId = selectedCategory.id ?: 0L
                // indexOf returns the first index whose element equals the chosen category. Later
                // category stepping continues from there.
                currentCategoryIndex = categories.indexOf(selectedCategory)
                
                LogUtils.d(TAG, "选择分类: ${selectedCategory.name}, ID: $categoryId, 索引: $currentCategoryIndex (首次加载: $isFirstLoad)")
                
                // 使用第1页，首次加载和后续加载都是如此
                val pageNo = 1
                LogUtils.d(TAG, "使用第${pageNo}页 (首次加载: $isFirstLoad)")
                
                // 标记不再是首次加载
                isFirstLoad = false
                
                // 获取模板数据
                loadModuleData(actualTabId.toInt(), categoryId, pageNo)
            }
            
            // Logging happens before the stale check. Clearing isFirstLoad makes the next attempt
            // pick a tab and a category at random.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                if (generation != loadGeneration) return
                isFirstLoad = false // 重置为非首次加载，避免下次重复
                showEmptyState()
            }
        })
    }
    
    /**
     * 加载模块数据（模板数据）
     */
    private fun loadModuleData(tabId: Int, categoryId: Long, pageNo: Int) {
        LogUtils.d(TAG, "开始获取模板数据，tabId: $tabId, categoryId: $categoryId, page: $pageNo, 重试次数: $retryCount, 已显示模块数: ${displayedModuleIds.size}")
        // The counter is read, not incremented, so every chained request of the same batch shares
        // this generation and stays valid until the next loadGalleryData.
        val generation = loadGeneration
        
        categoryDataManager.getModuleList(tabId.toLong(), categoryId, pageNo, targetDataCount, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                if (generation != loadGeneration) return
                
                // 过滤出未显示过的新数据
                val newModules = moduleList.filter { module ->
                    !displayedModuleIds.contains(module.id ?: 0L)
                }
                
                LogUtils.d(TAG, "过滤后新数据数量: ${newModules.size} (原始: ${moduleList.size}, 已显示: ${displayedModuleIds.size})")
                
                // 如果没有新数据，重试其他分类或页码
                if (newModules.isEmpty()) {
                    retryCount++
                    if (retryCount < maxRetries) {
                        LogUtils.d(TAG, "当前页无新数据（可能已全部显示过），重试次数: $retryCount")
                        // Example: an empty page 1 while more categories remain moves to the next
                        // category's page 1. An empty page 1 in the last category, or an empty
                        // page 2 to 10, picks a random page instead.
                        if (pageNo == 1 && currentCategoryIndex < currentCategories.size - 1) {
                            // 如果当前分类第1页没有新数据，尝试下一个分类
                            currentCategoryIndex++
                            val nextCategory = currentCategories[currentCategoryIndex]
                            val nextCategoryId = nextCategory.id ?: 0L
                            LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                            loadModuleData(tabId, nextCategoryId, 1)
                        } else {
                            // 尝试其他页码（从第2页开始，避免重复第1页）
                            val nextPage = if (pageNo == 1) {
                                // The upper bound is exclusive, so this gives pages 2 through 10.
                                Random.nextInt(2, 11) // 从第2到10页随机
                            } else {
                                // 在第1到10页中随机选择，但避免选择当前页
                                var randomPage = Random.nextInt(1, 11)
                                // Inside this branch retryCount is already below maxRetries, so
                                // the loop simply redraws until the page differs from the current
                                // one.
                                while (randomPage == pageNo && retryCount < maxRetries) {
                                    randomPage = Random.nextInt(1, 11)
                                }
                                randomPage
                            }
                            LogUtils.d(TAG, "尝试随机页: $nextPage (当前页: $pageNo)")
                            loadModuleData(tabId, categoryId, nextPage)
                        }
                    } else {
                        // 重试次数达到上限，显示已收集的数据或空状态
                        LogUtils.e(TAG, "重试次数已达上限，显示已收集的数据或空状态")
                        // The batch ends with fewer than nine items, or an empty grid if nothing
                        // was gathered.
                        retryCount = 0
                        if (collectedModules.isNotEmpty()) {
                            // 如果有累积的数据，显示它们
                            LogUtils.d(TAG, "显示已收集的数据，数量: ${collectedModules.size}")
                            // runOnUiThread runs the block at once when already on the main thread
                            // and posts it otherwise, so it works on whichever thread the manager
                            // calls back.
                            runOnUiThread {
                                // A copy is passed, so a later clear of collectedModules by a new
                                // batch cannot change the list handed over.
                                adapter.setData(collectedModules.toList())
                                LogUtils.d(TAG, "适配器数据已更新，itemCount: ${adapter.itemCount}")
                            }
                        } else {
                            showEmptyState()
                        }
                    }
                } else {
                    // 有新数据，累积到总数据中
                    val existingCount = collectedModules.size
                    // Example: with 7 already collected and 5 new modules, needCount is 2, so two
                    // of the five are chosen at random. This keeps the total at nine or below.
                    val needCount = targetDataCount - existingCount
                    
                    // 如果新获取的数据超过需要的数量，随机抽取
                    val dataToAdd = if (newModules.size > needCount) {
                        LogUtils.d(TAG, "新数据超过需要的数量(${needCount}条)，随机取${needCount}条")
                        newModules.shuffled().take(needCount)
                    } else {
                        newModules
                    }
                    
                    // 将新数据添加到已收集的数据中
                    dataToAdd.forEach { module ->
                        module.id?.let { displayedModuleIds.add(it) }
                        collectedModules.add(module)
                    }
                    
                    val totalCollected = collectedModules.size
                    LogUtils.d(TAG, "当前已收集数据: $totalCollected 条")
                    
                    // 检查是否已收集足够的数据
                    if (totalCollected >= targetDataCount || retryCount >= maxRetries) {
                        // 已达到目标数据量或重试次数上限，显示结果
                        retryCount = 0
                        // Thanks to the needCount cap, the total never exceeds nine; take() only
                        // bounds the list handed to the adapter.
                        val finalData = if (totalCollected >= targetDataCount) {
                            // 如果超过9条，只取前9条
                            collectedModules.take(targetDataCount)
                        } else {
                            collectedModules.toList()
                        }
                        LogUtils.d(TAG, "最终显示数据数量: ${finalData.size}条")
                        // 只打印前5条数据
                        finalData.indices.take(5).forEach { index ->
                            LogUtils.d(TAG, "数据$index: ${finalData[index].name}")
                        }
                        
                        runOnUiThread {
                            adapter.setData(finalData)
                            LogUtils.d(TAG, "适配器数据已更新，itemCount: ${adapter.itemCount}")
                        }
                    } else {
                        // 数据不足，继续请求其他页或下一个分类
                        retryCount++
                        LogUtils.d(TAG, "数据不足${targetDataCount}条，继续请求，重试次数: $retryCount")
                        
                        if (pageNo == 1 && currentCategoryIndex < currentCategories.size - 1) {
                            // 如果当前分类第1页数据不足，尝试下一个分类
                            currentCategoryIndex++
                            val nextCategory = currentCategories[currentCategoryIndex]
                            val nextCategoryId = nextCategory.id ?: 0L
                            LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                            loadModuleData(tabId, nextCategoryId, 1)
                        } else {
                            // 尝试其他页码（从第2页开始，避免重复第1页）
                            val nextPage = if (pageNo == 1) {
                                Random.nextInt(2, 11) // 从第2到10页随机
                            } else {
                                // 在第1到10页中随机选择，但避免选择当前页
                                var randomPage = Random.nextInt(1, 11)
                                // pageNo is at least 2 in this branch, so nine other pages remain
                                // and the redraw loop ends.
                                while (randomPage == pageNo) {
                                    randomPage = Random.nextInt(1, 11)
                                }
                                randomPage
                            }
                            LogUtils.d(TAG, "继续请求随机页: $nextPage (当前页: $pageNo)")
                            loadModuleData(tabId, categoryId, nextPage)
                        }
                    }
                }
            }
            
            // An error ends the batch at once with the empty state, even if some modules were
            // already collected.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                if (generation != loadGeneration) return
                
                // 直接显示错误状态
                retryCount = 0
                showEmptyState()
            }
        })
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        // Clears the grid and shows a toast. It is used for an empty category list, for request
        // errors, and for a batch that ends with nothing collected.
        runOnUiThread {
            adapter.setData(emptyList())
            LogUtils.d(TAG, "已清空适配器数据，itemCount: ${adapter.itemCount}")
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }
    
    /**
     * 处理项目点击
     */
    private fun handleItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "点击画廊项目: ${module.name}, position: $position, makeType: ${module.makeType}, moduleType: ${module.moduleType}")
        
        // 添加详细的日志信息
        LogUtils.d(TAG, "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}, moduleType: ${module.moduleType}")
        
        // 根据不同情况跳转到不同页面
        when {
            // Only this exact pair goes to the banner screen. A null makeType or moduleType fails
            // the comparison and falls through to the template screen.
            module.makeType == 0L && module.moduleType == 2L -> {
                // makeType=0且moduleType=2时跳转到BannerCollectionActivity
                LogUtils.d(TAG, "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
                LogUtils.d(TAG, "module.id: ${module.id}, moduleType: ${module.moduleType}")
                
                // 不传递模块对象，由目标页面通过接口获取详情
                LogUtils.d(TAG, "将使用getModuleInfo接口获取模块详情")
                
                val intent = Intent(this, BannerCollectionActivity::class.java).apply {
                    // The banner screen receives only the id plus mode hints. A null id is sent as
                    // 0L.
                    putExtra("moduleId", module.id ?: 0L)
                    putExtra("source", "ModelChangeActivity")
                    putExtra("loadMode", "moduleInfo")
                    putExtra("moduleName", module.name ?: "")
                }
                LogUtils.d(TAG, "开始启动BannerCollectionActivity，moduleId=${module.id}")
                startActivity(intent)
                LogUtils.d(TAG, "BannerCollectionActivity启动完成")
            }
            else -> {
                // 其他情况跳转到TemplateDetailActivity
                LogUtils.d(TAG, "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
                val intent = Intent(this, TemplateDetailActivity::class.java).apply {
                    // The template screen takes the id as a String, and a null id becomes an empty
                    // string.
                    putExtra("template_id", module.id?.toString() ?: "")
                    putExtra("template_title", module.name ?: "")
                    putExtra("source", "ModelChangeActivity")
                }
                startActivity(intent)
            }
        }
    }
    
    /**
     * 检查并请求位置权限
     */
    private fun checkAndRequestLocationPermission() {
        // The location prompt is shown at most once per install. It is skipped when the permission
        // is already held, or when the stored flag shows a request was already made.
        val sharedPreferencesManager = SharedPreferencesManager.getInstance()
        
        // 检查是否已经申请过位置权限
        val hasRequestedLocationPermission = sharedPreferencesManager.getBoolean("has_requested_location_permission", false)
        
        // 检查当前位置权限状态
        val hasLocationPermission = permissionManager.hasLocationPermission(this)
        
        LogUtils.d(TAG, "位置权限检查: hasPermission=$hasLocationPermission, hasRequested=$hasRequestedLocationPermission")
        
        // 如果已有位置权限，直接返回
        if (hasLocationPermission) {
            LogUtils.d(TAG, "已有位置权限，无需申请")
            return
        }
        
        // 如果已经申请过，不再重复申请
        if (hasRequestedLocationPermission) {
            LogUtils.d(TAG, "已申请过位置权限，不再重复申请")
            return
        }
        
        // 延迟申请
        Handler(Looper.getMainLooper()).postDelayed({
            // The half-second delay lets the screen settle first. The check avoids requesting a
            // permission for an activity that closed in the meantime.
            if (!isFinishing && !isDestroyed) {
                LogUtils.d(TAG, "开始申请位置权限")
                
                // 标记已申请过
                sharedPreferencesManager.saveBoolean("has_requested_location_permission", true)
                
                permissionManager.requestLocationPermission(this, object : OnPermissionCallback {
                    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                        LogUtils.d(TAG, "位置权限获取成功")
                    }
                    
                    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                        LogUtils.d(TAG, "位置权限被拒绝: never=$doNotAskAgain")
                    }
                })
            }
        }, 500) // 延迟500ms申请
    }
    
    override fun onBackPressed() {
        LogUtils.d(TAG, "用户按返回键，直接退出应用")
        // Back does not return to an earlier screen. finishAffinity closes this task's activities
        // and exitProcess(0) then ends the process, and super.onBackPressed is never called.
        finishAffinity()
        exitProcess(0)
    }
}
