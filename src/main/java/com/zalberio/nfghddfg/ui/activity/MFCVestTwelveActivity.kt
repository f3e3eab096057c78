/*
 * Shows a vertical list of categories, each holding a horizontal list of modules, plus four
 * shortcut buttons that open other screens. initView wires the buttons and builds the adapter,
 * then requests categories for tab 0. On success, per-category page, loading and module state is
 * reset, and a page-1 module request is sent for every category. The adapter's load-more callback
 * advances that category's page and requests again. Results are merged into categoryModuleMap and
 * pushed to the adapter on the UI thread, and tapping a module opens the detail screen with its id
 * and name.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityVestTwelveBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.CategoryWithHorizontalListAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class MFCVestTwelveActivity : BaseActivity<ActivityVestTwelveBinding>() {
    
    private var TAG ="VestTwelveActivity"
    
    // 分类级联相关
    private val categoryDataManager = CategoryDataManager()
    private lateinit var categoryAdapter: CategoryWithHorizontalListAdapter
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Modules loaded so far, keyed by category id. A null id is stored under 0, so several
     * categories with null ids would share one entry. This same map instance is handed to the
     * adapter.
     */
    private val categoryModuleMap = mutableMapOf<Long, List<SzkjModuleRespAPPVO>>()
    /**
     * Per-category in-flight flag, checked by both loading methods so one category never has two
     * overlapping module requests.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    /**
     * Last page requested per category. It starts at 1, is raised before a load-more request and
     * is lowered again if that request fails.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    
    /**
     * Taken from the first tab of the category response and reused by every load-more request.
     */
    private var currentTabId: Long = 0L
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityVestTwelveBinding {
        return ActivityVestTwelveBinding.inflate(inflater)
    }
    
    override fun initView() {
        LogUtils.d(TAG, "初始化马甲12审核界面")
        
        // Order matters: setupRecyclerView must assign the lateinit categoryAdapter before
        // loadCategoryData, because the load callbacks call methods on it. Any exception here is
        // reduced to a log line and a toast.
        try {
            // 设置点击事件
            setupClickListeners()
            
            // 设置RecyclerView（使用级联布局）
            setupRecyclerView()
            
            // 加载分类数据
            loadCategoryData()
            
            LogUtils.d(TAG, "马甲12审核界面初始化完成")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    
    private fun setupClickListeners() {
        ClickUtils.setOnClickListener(binding.llWorker) {
            LogUtils.d(TAG, "点击作品集按钮")
            startActivity(Intent(this, QZWorksCollectionActivity::class.java))
        }
        ClickUtils.setOnClickListener(binding.llMine) {
            LogUtils.d(TAG, "点击我的按钮")
            startActivity(Intent(this, MFCMyProfileActivity::class.java))
        }
        ClickUtils.setOnClickListener(binding.llImageToVideo) {
            LogUtils.d(TAG, "点击图片转视频按钮")
            // 跳转到图生视频页面
            val intent = Intent(this, ZAWImageToVideoActivity::class.java)
            // Opens the same screen as the text button; only this boolean extra differs (true
            // here, false below).
            intent.putExtra("extra_is_image_to_video", true)
            startActivity(intent)
        }
        ClickUtils.setOnClickListener(binding.llTextToVideo) {
            LogUtils.d(TAG, "点击文字转视频按钮")
            // 跳转到图生视频页面，但设置为文字转视频模式
            val intent = Intent(this, ZAWImageToVideoActivity::class.java)
            intent.putExtra("extra_is_image_to_video", false)
            startActivity(intent)
        }
    }
    
    private fun setupRecyclerView() {
        LogUtils.d(TAG, "设置外层RecyclerView")
        
        // 外层使用LinearLayoutManager
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rvCategoryList.layoutManager = layoutManager
        
        // 使用CategoryWithHorizontalListAdapter（分类带水平列表适配器）
        categoryAdapter = CategoryWithHorizontalListAdapter(
            categoryList = categoryList,
            categoryModuleMap = categoryModuleMap,
            onItemClick = { category, module, position -> 
                handleTemplateItemClick(category, module, position)
            },
            onLoadMore = { category -> 
                loadMoreCategoryData(category)
            }
        )
        binding.rvCategoryList.adapter = categoryAdapter
    }
    
    
    // ========== 分类级联相关方法实现 ==========
    
    private fun loadCategoryData() {
        LogUtils.d(TAG, "开始加载分类数据")
        
        // 使用tabId=0获取分类数据
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                // 检查分类列表是否为空
                if (categories.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 使用第一个tab的ID作为tabId（如果没有tab则使用默认值0）
                val tabId = tabList.firstOrNull()?.id ?: 0L
                currentTabId = tabId
                
                categoryList = categories
                
                LogUtils.d(TAG, "使用tabId: $tabId, 分类数量: ${categories.size}")
                
                // 初始化分类分页数据
                categories.forEach { category ->
                    val categoryId = category.id ?: 0L
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryModuleMap[categoryId] = emptyList()
                }
                
                // 更新分类列表
                runOnUiThread {
                    categoryAdapter.updateCategoryList(categoryList)
                    
                    // 加载所有分类的模板数据
                    categories.forEach { category ->
                        loadCategoryModuleData(category.id ?: 0L, tabId, 1)
                    }
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }
    
    private fun loadCategoryModuleData(categoryId: Long, tabId: Long, page: Int) {
        LogUtils.d(TAG, "开始加载分类模板数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // A request that is already running for this category makes this call return without
        // fetching, so the page argument is dropped.
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        categoryLoadingMap[categoryId] = true
        
        // Page size is fixed at 20.
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                categoryLoadingMap[categoryId] = false
                
                val currentList = categoryModuleMap[categoryId] ?: emptyList()
                // Page 1 replaces the list, and later pages append to it. For example, 20 cached
                // modules plus a 20-module page 2 gives 40.
                val newList = if (page == 1) {
                    moduleList
                } else {
                    currentList + moduleList
                }
                categoryModuleMap[categoryId] = newList
                
                // 更新UI
                runOnUiThread {
                    categoryAdapter.updateCategoryModuleData(categoryId, newList)
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                categoryLoadingMap[categoryId] = false
                
                // 如果是加载更多失败，回退页码
                if (page > 1) {
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    private fun loadMoreCategoryData(category: SzkjModuleCategoryRespAPPVO) {
        val categoryId = category.id ?: 0L
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        // A category with no stored page counts as page 1, so its first load-more asks for page 2.
        val currentPage = categoryPageMap[categoryId] ?: 1
        val nextPage = currentPage + 1
        
        LogUtils.d(TAG, "加载更多分类数据，categoryId: $categoryId, nextPage: $nextPage")
        
        // The page is saved before the request starts; onError in loadCategoryModuleData undoes it
        // on failure.
        categoryPageMap[categoryId] = nextPage
        loadCategoryModuleData(categoryId, currentTabId, nextPage)
    }
    
    private fun handleTemplateItemClick(category: SzkjModuleCategoryRespAPPVO, module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "=== 审核页模板点击 ===")
        LogUtils.d(TAG, "分类: ${category.name}")
        LogUtils.d(TAG, "模板名称: ${module.name}")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板type: ${module.type}")
        LogUtils.d(TAG, "位置: $position")
        LogUtils.d(TAG, "=== 审核页模板点击结束 ===")
        
        // 跳转到模板详情页
        val intent = Intent(this, TemplateDetailVestActivity::class.java).apply {
            // A null module id or name is sent as an empty string rather than omitted.
            putExtra("template_id", module.id?.toString() ?: "")
            putExtra("template_title", module.name ?: "")
            putExtra("source", "VestTwelveActivity")
        }
        startActivity(intent)
    }
    
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        // Posted to the UI thread because this is reached from the data callbacks as well as from
        // setup.
        runOnUiThread {
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }
}
