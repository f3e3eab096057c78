package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File

/**
 * 审核界面Activity
 * 功能: 提供模板选择和任务创建
 */
class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int, fragmentPosition: Int) {
        val hasMore = categoryHasMoreMap.getOrDefault(categoryId, false)
        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)

        LogUtils.d(TAG, "加载更多检查: categoryId=$categoryId, fragmentPosition=$fragmentPosition, hasMore=$hasMore, isLoading=$isLoading, page=$page")

        // 验证分类ID是否有效
        if (categoryId <= 0) {
            LogUtils.e(TAG, "无效的分类ID: $categoryId，跳过加载")
            return
        }

        // Load-more runs only when a previous page reported more data and no request is in flight
        // for this category.
        if (hasMore && !isLoading) {
            LogUtils.d(TAG, "触发加载更多数据")
            loadCategoryData(categoryId, tabId, page, fragmentPosition)
        } else {
            LogUtils.d(TAG, "跳过加载更多: hasMore=$hasMore, isLoading=$isLoading")
        }
    }

    companion object {
        const val TYPE_VIDEO = 1      // 视频模板
        const val TYPE_MULTI_IMAGE = 2 // 多图模板
        const val TYPE_SINGLE_IMAGE = 3 // 单图模板
    }

    internal var TAG = "VestEightActivity"
    private val categoryDataManager = CategoryDataManager()
    private val permissionManager = XPermissionManager.getInstance()
    internal val preCheckManager = CreationPreCheckManager(this)
    private val publicRepository = PublicRepository()

    // 数据相关
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    private var currentTabId: Long = 0L
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    private var currentPhotoFile: File? = null

    // 分页相关
    private val categoryPageMap = mutableMapOf<Long, Int>() // categoryId -> pageNo
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>() // categoryId -> isLoading
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>() // categoryId -> hasMore

    // 任务相关
    private var makeRequestId: String = ""

    // 查询任务轮询相关
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null
    /**
     * The interval is in milliseconds, giving 10,000 ms between queries.
     */
    private var queryInterval = 10000L // 10秒
    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT = 3

    // ViewPager2相关
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter

    // 结果项点击相关
    private var resultType = TYPE_SINGLE_IMAGE
    private var resultImages: List<String> = emptyList()
    private var creationTaskId: String = ""


    override fun getViewBinding(inflater: LayoutInflater): ActivityVestEightWeibaoBinding {
        return ActivityVestEightWeibaoBinding.inflate(inflater)
    }

    override fun initView() {
        LogUtils.d(TAG, "初始化审核界面")

        // If one setup step throws, the later steps are skipped and only a toast is shown.
        try {
            setupClickListeners()
            setupResultClickListeners()
            setupViewPager()
            updateStartCreateButtonBackground()
            loadTemplateData()
            LogUtils.d(TAG, "审核界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化审核界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
        // This runs outside the try block, so the button layout is shown even when initialization
        // failed.
        binding.btnLayout.visibility = View.VISIBLE
    }


    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        LogUtils.d(TAG, "设置ViewPager2和TabLayout")

        // 创建适配器
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            activity = this,
            tabId = 0L, // 暂时传0
            categories = emptyList() // 暂时传空列表
        ) { module, position ->
            handleTemplateItemClick(module, position)
        }

        // 设置ViewPager2
        binding.viewPager.adapter = categoryPagerAdapter

        // 设置ViewPager2页面切换监听，确保数据正确加载
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The adapter starts with an empty category list, so a page can be selected before
                // categoryList has an entry for it.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    // A null id becomes 0, which loadCategoryData rejects, so such a category
                    // never loads.
                    val categoryId = category.id ?: 0L
                    LogUtils.d(TAG, "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 延迟检查Fragment状态并触发数据加载
                    binding.viewPager.post {
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG, "ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        // Both this callback and the tab listener can fire for one switch. The
                        // loading flag in loadCategoryData lets only the first one send a request.
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d(TAG, "ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // Fragment还未创建，延迟重试
                            binding.viewPager.postDelayed({
                                val retryFragment = getFragmentAtPosition(position)
                                if (retryFragment != null && !retryFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d(TAG, "ViewPager延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }
        })
    }

    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        LogUtils.d(TAG, "设置TabLayout，分类数量: ${categoryList.size}")

        // 移除固定分割线
        binding.tabLayout.setSelectedTabIndicator(null)

        // 完全移除波纹指示器
        binding.tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        binding.tabLayout.setSelectedTabIndicatorHeight(0)

        // 移除波纹效果
        try {
            // 尝试设置透明波纹
            binding.tabLayout.setTabRippleColorResource(android.R.color.transparent)
        } catch (e: Exception) {
            LogUtils.d(TAG, "setTabRippleColorResource方法不可用，使用其他方法")
        }

        // 设置Tab文字颜色
        binding.tabLayout.setTabTextColors(
            android.graphics.Color.parseColor("#88FFFFFF"), // 未选中
            android.graphics.Color.parseColor("#FFFFFFFF")  // 选中
        )

        // 清除现有Tab
        binding.tabLayout.removeAllTabs()

        // 添加所有分类名称
        categoryList.forEach { category ->
            val tab = binding.tabLayout.newTab().setText(category.name)
            binding.tabLayout.addTab(tab)
        }

        // 使用TabLayoutMediator绑定ViewPager2
        val mediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            if (position < categoryList.size) {
                tab.text = categoryList[position].name
            }
        }
        // attach() fills the tabs from the adapter's item count, so the tab count follows the
        // pager rather than the tabs added above. The lambda gives each tab its category name.
        mediator.attach()

        // 移除选中状态的灰色蒙层
        binding.tabLayout.post {
            for (i in 0 until binding.tabLayout.tabCount) {
                val tab = binding.tabLayout.getTabAt(i)
                // 尝试移除tab的背景
                tab?.view?.background = null
                // 移除tab视图的背景色
                tab?.view?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }

        // 添加Tab选中监听
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position

                // 选中时移除背景色
                tab.view?.background = null
                tab.view?.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0L
                    LogUtils.d(TAG, "选中Tab: ${category.name}, position: $position, categoryId: $categoryId")

                    // 同步ViewPager2
                    binding.viewPager.setCurrentItem(position, true)

                    // 延迟检查Fragment状态，避免时序问题
                    binding.viewPager.post {
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG, "Tab选中后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d(TAG, "Tab选中后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // Fragment还未创建，延迟重试
                            binding.viewPager.postDelayed({
                                val retryFragment = getFragmentAtPosition(position)
                                if (retryFragment != null && !retryFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d(TAG, "延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.view?.background = null
                tab.view?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.view?.background = null
                tab.view?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        })

        LogUtils.d(TAG, "TabLayout设置完成")
    }

    /**
     * 获取指定位置的Fragment
     */
    private fun getFragmentAtPosition(position: Int): VestEightCategoryFragment? {
        // Any exception from the adapter is treated the same as a fragment that has not been
        // created yet.
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取Fragment失败: ${e.message}")
            null
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 添加图片
        ClickUtils.setOnClickListener(binding.imgAdd) {
            LogUtils.d(TAG, "点击添加图片按钮")
            handleAddImage()
        }

        // 开始制作
        ClickUtils.setOnClickListener(binding.tvStartCreate) {
            LogUtils.d(TAG, "点击开始制作按钮")
            handleStartCreate()
        }

        // 制作结果
        ClickUtils.setOnClickListener(binding.tvMyWorker) {
            LogUtils.d(TAG, "点击制作结果按钮")
            startActivity(Intent(this, WWAWorksCollectionActivity::class.java))
        }

        // 设置
        ClickUtils.setOnClickListener(binding.tvSettings) {
            LogUtils.d(TAG, "点击设置按钮")
            startActivity(Intent(this, QZMyProfileActivity::class.java))
        }

        // 底部布局左侧拍照按钮
        ClickUtils.setOnClickListener(binding.ivCameraLeft) {
            LogUtils.d(TAG, "点击左侧拍照按钮")
            handleTakePhoto()
        }

        // 底部布局右侧相册按钮
        ClickUtils.setOnClickListener(binding.ivGalleryRight) {
            LogUtils.d(TAG, "点击右侧相册按钮")
            handleAddImage()
        }
    }



    /**
     * 加载分类数据
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, pageNo: Int, fragmentPosition: Int) {
        // 验证分类ID是否有效
        if (categoryId <= 0) {
            LogUtils.e(TAG, "无效的分类ID: $categoryId，跳过加载")
            return
        }

        // 检查是否正在加载
        if (categoryLoadingMap.getOrDefault(categoryId, false)) {
            LogUtils.d(TAG, "分类已在加载中，跳过: categoryId=$categoryId")
            return
        }

        LogUtils.d(TAG, "开始加载分类数据: categoryId=$categoryId, fragmentPosition=$fragmentPosition, pageNo=$pageNo")
        // The flag is set before the asynchronous request so that the page callback, the tab
        // callback and load-more cannot start a second request for the same category while one is
        // in flight.
        categoryLoadingMap[categoryId] = true

        // The request sends currentTabId rather than the tabId argument, so page loads always
        // follow the activity's current tab.
        categoryDataManager.loadCategoryData(categoryId, currentTabId, pageNo) { success, moduleList, isLastPage ->
            categoryLoadingMap[categoryId] = false

            if (success && moduleList != null) {
                LogUtils.d(TAG, "加载分类数据成功: categoryId=$categoryId, count=${moduleList.size}, isLastPage=$isLastPage")
                // hasMore is written only here and on failure. onLoadMore reads a missing entry as
                // false, so load-more does nothing for a category until one page has loaded
                // successfully.
                categoryHasMoreMap[categoryId] = !isLastPage

                // 更新页码
                categoryPageMap[categoryId] = pageNo

                // 通知Fragment更新数据
                updateFragmentData(fragmentPosition, moduleList, pageNo == 1)
            } else {
                LogUtils.w(TAG, "加载分类数据失败: categoryId=$categoryId, success=$success")
                // 即使失败也要标记不再加载
                categoryHasMoreMap[categoryId] = false
            }
        }
    }

    /**
     * 更新Fragment数据
     */
    private fun updateFragmentData(fragmentPosition: Int, newData: List<SzkjModuleRespAPPVO>, isFirstPage: Boolean) {
        // If the fragment is not available when the response arrives, the data is dropped, but the
        // loading, hasMore and page entries have already been updated.
        val fragment = getFragmentAtPosition(fragmentPosition)
        if (fragment != null) {
            if (isFirstPage) {
                fragment.setData(newData)
            } else {
                fragment.addData(newData)
            }
        }
    }

}
