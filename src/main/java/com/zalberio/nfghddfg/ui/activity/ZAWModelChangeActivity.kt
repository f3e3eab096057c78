/*
 * Shows a fixed three-column grid of at most nine modules fetched through CategoryDataManager, and
 * opens a detail screen when one is tapped. initView wires the buttons, builds the grid and
 * adapter, then starts loadGalleryData, which picks a tab slot and a category. loadModuleData then
 * calls itself from its callbacks, moving to the next category or a random page and skipping ids
 * already shown, until nine modules are collected or retries run out. Every load bumps
 * loadGeneration, and each callback compares it with the value it captured, so replies from an
 * older load are dropped. The retry counter, category index, shown-id set and collected list are
 * reset at the start of each load.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityModelChangeBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.ModelChangeAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import kotlin.random.Random

class ZAWModelChangeActivity : BaseActivity<ActivityModelChangeBinding>() {
    
    private var TAG = "ModelChangeActivity"
    private lateinit var adapter: ModelChangeAdapter
    
    // 分类数据管理器
    private val categoryDataManager = CategoryDataManager()
    
    // 重试机制相关
    private var retryCount = 0
    // 当前加载批次，旧批次的回调将被忽略
    @Volatile
    private var loadGeneration = 0
    /**
     * Caps retryCount, which counts both pages that gave nothing new and pages that gave too few,
     * so a single load makes only a handful of extra requests.
     */
    private val maxRetries = 5  // 最大重试次数
    
    // 分类循环相关
    private var currentCategories: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Index into currentCategories. Retries move it forward only while the request is on page 1
     * and it is below the last index.
     */
    private var currentCategoryIndex = 0
    /**
     * A slot in the tab list (0 or 1), not a server id; onSuccess maps it to tabList[slot].id.
     */
    private var currentTabId: Int = 0  // 当前使用的tabId
    
    // 首次加载标记
    private var isFirstLoad: Boolean = true
    
    // 已显示的模块ID记录（避免重复显示）
    private val displayedModuleIds = mutableSetOf<Long>()
    
    // 数据收集相关
    private val collectedModules = mutableListOf<SzkjModuleRespAPPVO>()
    /**
     * Used both as the page size sent with each module request and as the grid cap: nine items
     * fill the three columns in three rows.
     */
    private val targetDataCount = 9  // 目标数据数量
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityModelChangeBinding {
        return ActivityModelChangeBinding.inflate(inflater)
    }
    
    /**
     * setupRecyclerView must run before loadGalleryData, because the load callbacks call
     * adapter.setData on the lateinit adapter assigned there.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化模型切换界面")
        
        try {
            // 设置按钮点击事件
            setupClickListeners()
            
            // 设置RecyclerView
            setupRecyclerView()
            
            // 获取并展示画廊数据
            loadGalleryData()
            
            LogUtils.d(TAG, "模型切换界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化模型切换界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    
    private fun setupRecyclerView() {
        LogUtils.d(TAG, "开始设置RecyclerView")
        
        // 创建自定义的LayoutManager，禁用滑动
        val layoutManager = object : androidx.recyclerview.widget.GridLayoutManager(this, 3) {
            // Both scroll directions return false, so the grid stays static. The load never shows
            // more than nine items, and those fit in three rows.
            override fun canScrollHorizontally(): Boolean = false
            override fun canScrollVertically(): Boolean = false
        }
        
        binding.rvGallery.apply {
            this.layoutManager = layoutManager
            
            // 添加间距装饰
            addItemDecoration(object : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: android.graphics.Rect,
                    view: android.view.View,
                    parent: androidx.recyclerview.widget.RecyclerView,
                    state: androidx.recyclerview.widget.RecyclerView.State
                ) {
                    // For a view without an adapter position, RecyclerView returns NO_POSITION
                    // (-1). In Kotlin -1 % 3 is -1, so no branch matches and no offsets are set.
                    val position = parent.getChildAdapterPosition(view)
                    val spanCount = 3
                    // Example at density 2.0: spacing is 16 px. Column 0 gets right 8, column 1
                    // gets left 4 and right 4, column 2 gets left 8. Both inner gaps are 12 px,
                    // and each column gives up 8 px in total, so the cells keep equal widths.
                    val spacing = (8 * this@ZAWModelChangeActivity.resources.displayMetrics.density).toInt() // 8dp转px
                    
                    when (position % spanCount) {
                        0 -> {
                            // 第一列：只设置右边距
                            outRect.right = spacing / 2
                        }
                        1 -> {
                            // 第二列：设置左右边距
                            outRect.left = spacing / 4
                            outRect.right = spacing / 4
                        }
                        2 -> {
                            // 第三列：只设置左边距
                            outRect.left = spacing / 2
                        }
                    }
                    
                    // 设置上边距（非第一行）
                    if (position >= spanCount) {
                        // Positions 0–2 form the first row and get no top offset; position 3 is
                        // the first cell of the second row.
                        outRect.top = spacing
                    }
                }
            })
        }
        
        // 初始化适配器
        adapter = ModelChangeAdapter { module, position ->
            handleItemClick(module, position)
        }
        
        // 设置适配器
        binding.rvGallery.adapter = adapter
        
        // 禁用RecyclerView的嵌套滑动和越界效果
        binding.rvGallery.isNestedScrollingEnabled = false
        binding.rvGallery.overScrollMode = android.view.View.OVER_SCROLL_NEVER
        
        LogUtils.d(TAG, "RecyclerView设置完成，适配器已初始化，已禁用滑动")
    }
    
    private fun setupClickListeners() {
        // 我的按钮
        ClickUtils.setOnClickListener(binding.btnMyMine) {
            LogUtils.d(TAG, "点击我的按钮")
            // 跳转到我的页面
            val intent = Intent(this, MFCMyProfileActivity::class.java)
            startActivity(intent)
        }
        
        // 我的作品按钮
        ClickUtils.setOnClickListener(binding.btnMyWorker) {
            // 跳转到作品集合页面
            val intent = Intent(this, QZWorksCollectionActivity::class.java)
            startActivity(intent)
        }
        
        // 切换数据按钮
        ClickUtils.setOnClickListener(binding.btnChangeData) {
            LogUtils.d(TAG, "点击切换数据按钮，重新随机获取数据")
            // Starts a fresh load. This bumps the generation, so replies still pending from the
            // previous load are ignored.
            loadGalleryData()
        }
    }
    
    /**
     * The generation is incremented before the shared state is reset. The callbacks below capture
     * it and return early if another load has started since.
     */
    private fun loadGalleryData() {
        LogUtils.d(TAG, "开始加载画廊数据，isFirstLoad: $isFirstLoad")
        
        // 重置状态
        val generation = ++loadGeneration
        retryCount = 0
        currentCategoryIndex = 0
        displayedModuleIds.clear()
        collectedModules.clear()
        
        LogUtils.d(TAG, "已清空已显示的模块ID记录和已收集的数据")
        
        // 首次加载使用第一个tabId，后续随机
        if (isFirstLoad) {
            LogUtils.d(TAG, "首次加载，使用第一个tabId: 0")
        }
        // Random.nextInt(2) returns 0 or 1. The first load always uses slot 0.
        currentTabId = if (isFirstLoad) 0 else Random.nextInt(2)
        LogUtils.d(TAG, "选择tabId: $currentTabId (首次加载: $isFirstLoad)")
        
        // 使用CategoryDataManager获取分类数据
        categoryDataManager.getCategoryData(currentTabId, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                // The stale-load check comes before any shared state is touched, so an older reply
                // cannot overwrite currentCategories or isFirstLoad.
                if (generation != loadGeneration) return
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                if (categories.isNotEmpty()) {
                    currentCategories = categories
                    
                    // 从tabList中获取实际的tabId
                    // 动态映射：currentTabId=0使用tabList[0]，currentTabId=1使用tabList[1]
                    val tabId = when {
                        // Slot 1 falls back to tabList[0] when the list has only one entry. An
                        // empty tabList gives tab id 0, and the load still continues with it.
                        tabList.isEmpty() -> {
                            LogUtils.e(TAG, "tabList为空，无法获取tabId")
                            0L
                        }
                        currentTabId == 0 -> tabList[0].id ?: 0L
                        currentTabId == 1 && tabList.size > 1 -> {
                            tabList[1].id ?: 0L
                        }
                        else -> {
                            LogUtils.w(TAG, "tabId=1但tabList只有${tabList.size}个元素，使用第0位tab")
                            tabList[0].id ?: 0L
                        }
                    }
                    LogUtils.d(TAG, "实际使用的tabId: $tabId (原始tabId: $currentTabId, tabList大小: ${tabList.size})")
                    
                    // 首次使用第一个分类，后续随机
                    val randomCategory = if (isFirstLoad) {
                        LogUtils.d(TAG, "首次加载，使用第一个分类")
                        categories[0]
                    } else {
                        // After the first load the category is random. On the first load it is
                        // always index 0, so the first screen is predictable.
                        categories[Random.nextInt(categories.size)]
                    }
                    val categoryId = randomCategory.id ?: 0L
                    // The retry code walks forward from this index. Example: with 5 categories and
                    // index 3 chosen, a retry can try only index 4 before it switches to random
                    // pages.
                    currentCategoryIndex = categories.indexOf(randomCategory)
                    
                    LogUtils.d(TAG, "选择分类: ${randomCategory.name}, ID: $categoryId, 索引: $currentCategoryIndex (首次加载: $isFirstLoad)")
                    
                    // 始终从第1页开始
                    LogUtils.d(TAG, "使用第1页 (首次加载: $isFirstLoad)")
                    
                    // 重置首次加载标记
                    isFirstLoad = false
                    
                    // Every load starts at page 1 of the chosen category. The id is converted to
                    // Int here and back to Long in loadModuleData.
                    loadModuleData(tabId.toInt(), categoryId, 1)
                } else {
                    LogUtils.e(TAG, "二级分类列表为空")
                    // This branch does not clear isFirstLoad, so the next load again uses slot 0
                    // and the first category.
                    showEmptyState()
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                if (generation != loadGeneration) return
                
                // 重置首次加载标记
                isFirstLoad = false
                
                // After a category error the next load picks its slot and category at random.
                showEmptyState()
            }
        })
    }
    
    /**
     * Each call reads the current generation instead of bumping it, so every request chained from
     * one loadGalleryData call shares that load's stamp.
     */
    private fun loadModuleData(tabId: Int, categoryId: Long, page: Int) {
        LogUtils.d(TAG, "开始获取模板数据，tabId: $tabId, categoryId: $categoryId, page: $page, 重试次数: $retryCount, 已显示模块数: ${displayedModuleIds.size}")
        val generation = loadGeneration
        
        // 使用CategoryDataManager获取模块列表
        categoryDataManager.getModuleList(tabId.toLong(), categoryId, page, targetDataCount, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                if (generation != loadGeneration) return
                
                // 过滤掉已显示的模块，避免重复
                val filteredModules = moduleList.filter { !displayedModuleIds.contains(it.id ?: 0L) }
                
                // The filter treats a null id as 0L. Modules with a null id are never added to
                // displayedModuleIds, so they are filtered out only if some module with id 0 was
                // already recorded.
                LogUtils.d(TAG, "过滤后新数据数量: ${filteredModules.size} (原始: ${moduleList.size}, 已显示: ${displayedModuleIds.size})")
                
                // retryCount is incremented before the check. Trace with no partial pages: empty
                // replies raise it to 1, 2, 3 and 4, each triggering another request, and the
                // fifth reaches 5 and stops.
                if (filteredModules.isEmpty()) {
                    retryCount++
                    if (retryCount < maxRetries) {
                        LogUtils.d(TAG, "当前页无新数据（可能已全部显示过），重试次数: $retryCount")
                        
                        // 智能重试策略
                        if (page == 1 && currentCategoryIndex < currentCategories.size - 1) {
                            // 尝试下一个分类的第1页
                            currentCategoryIndex++
                            val nextCategory = currentCategories[currentCategoryIndex]
                            val nextCategoryId = nextCategory.id ?: 0L
                            
                            LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                            loadModuleData(tabId, nextCategoryId, 1)
                        } else {
                            // 尝试当前分类的不同页
                            val nextPage = if (page == 1) {
                                Random.nextInt(2, 11) // 第1页尝试2-10页
                            } else {
                                Random.nextInt(1, 11) // 其他页尝试1-10页
                            }
                            
                            // 确保新页码与当前页不同
                            var finalPage = nextPage
                            // The retryCount part of this condition is always true inside this
                            // branch. From page 1 nextPage is already 2–10, so the loop only
                            // rerolls when a page above 1 draws itself again.
                            while (finalPage == page && retryCount < maxRetries) {
                                finalPage = Random.nextInt(1, 11)
                            }
                            
                            LogUtils.d(TAG, "尝试随机页: $finalPage (当前页: $page)")
                            loadModuleData(tabId, categoryId, finalPage)
                        }
                    } else {
                        // Reset here so the next chain starts counting from zero, even though
                        // loadGalleryData also resets it.
                        LogUtils.e(TAG, "重试次数已达上限，显示已收集的数据或空状态")
                        
                        // 重置重试次数
                        retryCount = 0
                        
                        // 如果收集到了一些数据，显示已收集的数据
                        if (collectedModules.isNotEmpty()) {
                            // Partial results are shown rather than discarded. Because dataToAdd
                            // is capped, this list never holds more than nine.
                            LogUtils.d(TAG, "显示已收集的数据，数量: ${collectedModules.size}")
                            runOnUiThread {
                                adapter.setData(collectedModules.toList())
                                LogUtils.d(TAG, "适配器数据已更新，itemCount: ${adapter.getItemCount()}")
                            }
                        } else {
                            showEmptyState()
                        }
                    }
                } else {
                    // 检查当前收集的数据数量
                    val remainingNeeded = targetDataCount - collectedModules.size
                    // Example: with 6 collected, 3 are needed. If the page gives 5 new modules,
                    // they are shuffled and 3 are kept, so collectedModules never goes past
                    // targetDataCount.
                    val dataToAdd = if (filteredModules.size > remainingNeeded) {
                        LogUtils.d(TAG, "新数据超过需要的数量(${remainingNeeded}条)，随机取${remainingNeeded}条")
                        filteredModules.shuffled().take(remainingNeeded)
                    } else {
                        filteredModules
                    }
                    
                    // 添加新数据到收集列表
                    dataToAdd.forEach { module ->
                        module.id?.let { displayedModuleIds.add(it) }
                        // Only modules with a non-null id are recorded for de-duplication; the
                        // others are still added to the collected list.
                        collectedModules.add(module)
                    }
                    
                    // Below, the chain stops at nine items or when retryCount has reached the cap.
                    // Example: if retryCount is already 4, one more short page raises it to 5, and
                    // the next short page shows whatever has been gathered.
                    LogUtils.d(TAG, "当前已收集数据: ${collectedModules.size} 条")
                    
                    // 检查是否已达到目标数量
                    if (collectedModules.size >= targetDataCount || retryCount >= maxRetries) {
                        // 如果数据已收集完成或达到最大重试次数，显示收集到的数据
                        retryCount = 0
                        
                        val finalData = if (collectedModules.size >= targetDataCount) {
                            collectedModules.take(targetDataCount)
                        } else {
                            collectedModules.toList()
                        }
                        
                        LogUtils.d(TAG, "最终显示数据数量: ${finalData.size}条")
                        // Only the first five names are logged, whatever the list size.
                        for (i in 0 until minOf(5, finalData.size)) {
                            LogUtils.d(TAG, "数据${i}: ${finalData[i].name}")
                        }
                        
                        // Callbacks may not arrive on the main thread. runOnUiThread makes sure
                        // the adapter is touched only on the UI thread.
                        runOnUiThread {
                            adapter.setData(finalData)
                            LogUtils.d(TAG, "适配器数据已更新，itemCount: ${adapter.getItemCount()}")
                        }
                    } else {
                        // 继续获取更多数据
                        retryCount++
                        LogUtils.d(TAG, "数据不足${targetDataCount}条，继续请求，重试次数: $retryCount")
                        
                        // 继续尝试获取更多数据
                        if (page == 1 && currentCategoryIndex < currentCategories.size - 1) {
                            // 尝试下一个分类
                            currentCategoryIndex++
                            val nextCategory = currentCategories[currentCategoryIndex]
                            val nextCategoryId = nextCategory.id ?: 0L
                            
                            LogUtils.d(TAG, "尝试下一个分类: ${nextCategory.name}, ID: $nextCategoryId")
                            loadModuleData(tabId, nextCategoryId, 1)
                        } else {
                            // 尝试随机页码
                            val nextPage = if (page == 1) {
                                Random.nextInt(2, 11) // 第1页尝试2-10页
                            } else {
                                Random.nextInt(1, 11) // 其他页尝试1-10页
                            }
                            
                            // 确保新页码与当前页不同
                            var finalPage = nextPage
                            // Unlike the empty-page loop, there is no retry guard here. From page
                            // 1 the draw is 2–10 and the loop never runs; from other pages it
                            // rerolls until the page differs.
                            while (finalPage == page) {
                                finalPage = Random.nextInt(1, 11)
                            }
                            
                            LogUtils.d(TAG, "继续请求随机页: $finalPage (当前页: $page)")
                            loadModuleData(tabId, categoryId, finalPage)
                        }
                    }
                }
            }
            
            // A module error drops everything gathered so far in this chain and shows the empty
            // state instead of the partial list.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                // The log comes before the generation check, so errors from a superseded load are
                // still logged but change nothing.
                if (generation != loadGeneration) return
                
                // 重置重试次数
                retryCount = 0
                
                // 显示空状态
                showEmptyState()
            }
        })
    }
    
    /**
     * Every failure path ends here: the grid is cleared and a toast is shown, and both run on the
     * UI thread.
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        runOnUiThread {
            // 清空数据
            adapter.setData(emptyList())
            LogUtils.d(TAG, "已清空适配器数据，itemCount: ${adapter.getItemCount()}")
            
            // 显示提示信息
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }
    
    /**
     * Only makeType 0 together with moduleType 2 opens BannerCollectionActivity. A null makeType
     * or moduleType compares unequal, so such a module goes to TemplateDetailActivity.
     */
    private fun handleItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "点击画廊项目: ${module.name}, position: $position, makeType: ${module.makeType}, moduleType: ${module.moduleType}")
        
        // 输出模块详细信息用于调试
        LogUtils.d(TAG, "模块详细信息 - id: ${module.id}, name: ${module.name}, makeType: ${module.makeType}, moduleType: ${module.moduleType}")
        
        // 根据makeType和moduleType判断跳转逻辑
        if (module.makeType == 0L && module.moduleType == 2L) {
            // makeType=0且moduleType=2，跳转到BannerCollectionActivity
            LogUtils.d(TAG, "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            
            // 传递moduleId，BannerCollectionActivity将使用getModuleInfo接口
            val moduleIdValue = module.id ?: 0L
            LogUtils.d(TAG, "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d(TAG, "将使用getModuleInfo接口获取模块详情")
            
            val intent = Intent(this, BannerCollectionActivity::class.java)
            // Here the id is sent as a Long extra (0 when null). The template branch below sends
            // it as a String under a different key.
            intent.putExtra("moduleId", moduleIdValue)
            intent.putExtra("source", "ModelChangeActivity")
            // 使用putExtra方式传递加载模式
            intent.putExtra("loadMode", "moduleInfo")
            intent.putExtra("moduleName", module.name ?: "") // 传递模块名称
            
            LogUtils.d(TAG, "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d(TAG, "BannerCollectionActivity启动完成")
        } else {
            // 其他情况，跳转到原有的TemplateDetailActivity
            LogUtils.d(TAG, "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
            
            val intent = Intent(this, TemplateDetailActivity::class.java)
            // A null id becomes an empty string, so the extra is always present.
            intent.putExtra("template_id", module.id?.toString() ?: "")
            intent.putExtra("template_title", module.name ?: "")
            intent.putExtra("source", "ModelChangeActivity")
            startActivity(intent)
        }
    }
    
    /**
     * 重写返回键处理，实现退出应用功能
     */
    override fun onBackPressed() {
        LogUtils.d(TAG, "用户按返回键，直接退出应用")
        
        // 对于主页，直接退出应用
        finishAffinity()
        // finishAffinity finishes this activity and the ones below it in the same task, then
        // System.exit(0) ends the process. super.onBackPressed is never called.
        System.exit(0)
    }
    
}
