/*
 * Builds a home screen with four shortcut entries and a vertical list of categories, each holding
 * a horizontally paged list of templates. initView wires the clicks, creates the adapter over the
 * shared categoryList and categoryModuleMap, and then fetches the categories. That fetch requests
 * page 1 for every category, and the adapter's onLoadMore callback requests later pages. Three
 * maps keyed by category id track loaded modules, the last requested page and an in-flight flag.
 * Tapping a template opens TemplateDetailVestActivity.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ActivityVestTwelveWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.CategoryWithHorizontalListAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class WWAVestTwelveActivity : BaseActivity<ActivityVestTwelveWeibaoBinding>() {

    private var TAG = "VestTwelveActivity"


    // 分类相关
    private lateinit var categoryAdapter: CategoryWithHorizontalListAdapter
    private val categoryDataManager = CategoryDataManager()
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Holds the loaded templates per category id, accumulated across pages; this same map instance
     * is handed to the adapter when it is built.
     */
    private val categoryModuleMap = mutableMapOf<Long, List<SzkjModuleRespAPPVO>>()
    /**
     * True while a page request for that category is outstanding and reset on both success and
     * error, so these methods start at most one request per category at a time.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    /**
     * Holds the last requested page: set to 1 on first load, raised before a load-more and stepped
     * back if that request fails.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    /**
     * Taken from the first category response and reused by every load-more; it stays 0 until
     * categories arrive.
     */
    private var currentTabId: Long = 0L

    override fun getViewBinding(inflater: LayoutInflater): ActivityVestTwelveWeibaoBinding =
        ActivityVestTwelveWeibaoBinding.inflate(inflater)

    /**
     * The order matters: the adapter must exist before loadCategoryData, because its success path
     * calls the lateinit categoryAdapter.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化马甲12审核界面")
        try {
            // 设置按钮监听
            setupClickListeners()
            // 初始化分类RecyclerView
            setupRecyclerView()
            // 加载分类数据
            loadCategoryData()
            LogUtils.d(TAG, "马甲12审核界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }

    /**
     * Both video entries open WWAImageToVideoActivity, and extra_is_image_to_video selects image
     * mode (true) or text mode (false).
     */
    private fun setupClickListeners() {
        // 作品集
        ClickUtils.setOnClickListener(binding.llWorker) {
            LogUtils.d(TAG, "点击作品集按钮")
            val intent = Intent(this, WWAWorksCollectionActivity::class.java)
            startActivity(intent)
        }
        
        // 我的
        ClickUtils.setOnClickListener(binding.llMine) {
            LogUtils.d(TAG, "点击我的按钮")
            val intent = Intent(this, QZMyProfileActivity::class.java)
            startActivity(intent)
        }
        
        // 图片转视频
        ClickUtils.setOnClickListener(binding.llImageToVideo) {
            LogUtils.d(TAG, "点击图片转视频按钮")
            val intent = Intent(this, WWAImageToVideoActivity::class.java)
            intent.putExtra("extra_is_image_to_video", true)
            startActivity(intent)
        }
        
        // 文字转视频
        ClickUtils.setOnClickListener(binding.llTextToVideo) {
            LogUtils.d(TAG, "点击文字转视频按钮")
            val intent = Intent(this, WWAImageToVideoActivity::class.java)
            intent.putExtra("extra_is_image_to_video", false)
            startActivity(intent)
        }
    }
    
    // ==================== 分类功能相关方法 ====================
    
    /**
     * 设置外层RecyclerView
     */
    private fun setupRecyclerView() {
        LogUtils.d(TAG, "设置外层RecyclerView")
        
        // 设置外层分类RecyclerView
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.rvCategoryList.layoutManager = layoutManager
        
        // At this point the adapter gets the still-empty categoryList; the real categories arrive
        // later through updateCategoryList.
        categoryAdapter = CategoryWithHorizontalListAdapter(
            categoryList,
            categoryModuleMap,
            onItemClick = { category, module, position ->
                handleTemplateItemClick(category, module, position)
            },
            onLoadMore = { category ->
                loadMoreCategoryData(category)
            }
        )
        binding.rvCategoryList.adapter = categoryAdapter
    }
    
    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        LogUtils.d(TAG, "开始加载分类数据")
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                // An empty category list stops here with a toast and leaves the adapter and maps
                // untouched.
                if (categories.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 获取tabId - 使用tabList中的第一个tab的id
                val tabId = if (tabList.isNotEmpty()) {
                    tabList[0].id ?: 0L
                } else {
                    0L  // 如果没有tabList，使用0作为tabId
                }
                
                currentTabId = tabId  // 保存tabId供后续使用
                this@WWAVestTwelveActivity.categoryList = categories
                
                LogUtils.d(TAG, "使用tabId: $tabId, 分类数量: ${categories.size}")
                
                // 初始化每个分类的数据
                categories.forEach { category ->
                    val categoryId = category.id ?: 0L
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryModuleMap[categoryId] = emptyList()
                }
                
                // 在UI线程中更新适配器和加载数据
                runOnUiThread {
                    // 更新适配器
                    categoryAdapter.updateCategoryList(this@WWAVestTwelveActivity.categoryList)
                    
                    // 加载每个分类的模板数据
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
    
    /**
     * 加载指定分类的模板数据
     */
    private fun loadCategoryModuleData(categoryId: Long, tabId: Long, page: Int) {
        LogUtils.d(TAG, "开始加载分类模板数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                categoryLoadingMap[categoryId] = false
                
                val currentList = categoryModuleMap[categoryId] ?: emptyList()
                // Page 1 replaces the stored list and later pages append to it. For example, page
                // 1 with 20 items followed by page 2 with 20 leaves 40 items.
                val newList = if (page == 1) {
                    moduleList
                } else {
                    currentList + moduleList
                }
                categoryModuleMap[categoryId] = newList
                
                // 在UI线程中更新适配器
                runOnUiThread {
                    categoryAdapter.updateCategoryModuleData(categoryId, newList)
                }
            }
            
            // On failure the stored list is kept. A failed page 3 rolls the counter back to 2, so
            // the next load-more asks for page 3 again.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                categoryLoadingMap[categoryId] = false
                
                // 非第一页加载失败时回退页码
                if (page > 1) {
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    /**
     * 加载更多分类数据
     */
    private fun loadMoreCategoryData(category: SzkjModuleCategoryRespAPPVO) {
        val categoryId = category.id ?: 0L
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        val currentPage = categoryPageMap[categoryId] ?: 1
        val nextPage = currentPage + 1
        
        LogUtils.d(TAG, "加载更多分类数据，categoryId: $categoryId, nextPage: $nextPage")
        
        categoryPageMap[categoryId] = nextPage
        // 使用保存的tabId
        loadCategoryModuleData(categoryId, currentTabId, nextPage)
    }
    
    /**
     * 处理模板项点击事件
     */
    private fun handleTemplateItemClick(category: SzkjModuleCategoryRespAPPVO, module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "=== 审核页模板点击 ===")
        LogUtils.d(TAG, "分类: ${category.name}")
        LogUtils.d(TAG, "模板名称: ${module.name}")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板type: ${module.type}")
        LogUtils.d(TAG, "位置: $position")
        LogUtils.d(TAG, "=== 审核页模板点击结束 ===")
        
        // 跳转到模板详情页面
        val intent = Intent(this, TemplateDetailVestActivity::class.java).apply {
            putExtra("template_id", module.id?.toString() ?: "")
            putExtra("template_title", module.name ?: "")
            putExtra("source", "VestTwelveActivity")
        }
        startActivity(intent)
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        runOnUiThread {
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }

}
