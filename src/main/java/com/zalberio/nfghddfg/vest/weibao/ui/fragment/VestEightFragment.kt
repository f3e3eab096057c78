package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAWorksCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File

class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    // 分类数据管理器
    private val categoryDataManager = CategoryDataManager()
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 创作前检查管理器
    private lateinit var preCheckManager: CreationPreCheckManager
    
    // Repository
    private val publicRepository = PublicRepository()
    
    // 图片选择相关
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private var currentPhotoFile: File? = null

    // 创作结果相关
    private var makeRequestId = ""
    /**
     * Bound to the main looper, so posted queries run on the UI thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryInterval = 10000L // 10秒
    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT = 3
    private var resultType = TYPE_SINGLE_IMAGE
    private var creationTaskId = ""

    // 数据状态
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    private var resultImages = listOf<String>()

    // ViewPager2 相关
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Passed as the second argument of every loadCategoryData call; 0 until changed.
     */
    private var currentTabId = 0L

    /**
     * Result kinds; resultType starts as a single image.
     */
    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    // 轮询查询创作状态
    private var queryRunnable: Runnable? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ActivityVestEightWeibaoBinding {
        return ActivityVestEightWeibaoBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        LogUtils.d("VestEightFragment", "初始化VestEightFragment")
        // Needs the host activity, so it is created here rather than at construction.
        preCheckManager = CreationPreCheckManager(requireActivity())
        setupClickListeners()
        setupResultClickListeners()
        // Must run before loadTemplateData, which may read the lateinit adapter.
        setupViewPager()
        updateStartCreateButtonBackground()
        // 默认加载模板
        loadTemplateData()
        // 确保按钮区域可见
        binding.btnLayout.visibility = View.VISIBLE
        LogUtils.d("VestEightFragment", "VestEightFragment初始化完成")
    }

    private fun setupViewPager() {
        LogUtils.d("VestEightFragment", "设置ViewPager2和TabLayout")

        // 禁用ViewPager2的滑动，只允许通过TabLayout切换
        binding.viewPager.isUserInputEnabled = false

        // 初始化 Adapter（先创建空的，数据加载后再更新）
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            fragmentActivity = requireActivity(),
            templateId = 0L, // VestEight固定模板ID
            categories = emptyList(),
            onItemClick = { module, position ->
                handleTemplateItemClick(module, position)
            }
        )
        binding.viewPager.adapter = categoryPagerAdapter

        // 设置 ViewPager2 页面切换监听器
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The list can be replaced after pages exist, so positions are checked before
                // indexing.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    // A null id becomes 0L, so every category without an id shares one entry in
                    // the loading, page and has-more maps.
                    val categoryId = category.id ?: 0L
                    LogUtils.d("VestEightFragment", "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 使用 post 确保 Adapter 中的 Fragment 已经创建
                    binding.viewPager.post {
                        // Posting lets the adapter create the page's fragment first; checking it
                        // synchronously here would often find it missing.
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false
                        
                        LogUtils.d("VestEightFragment", "ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")
                        
                        // Loads page 1 only when the fragment exists, is empty and its category is
                        // not marked loading, so returning to a filled tab does not reload it.
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d("VestEightFragment", "ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果fragment还没创建，延迟一点再尝试
                            binding.viewPager.postDelayed({
                                val delayedFragment = getFragmentAtPosition(position)
                                if (delayedFragment != null && !delayedFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d("VestEightFragment", "ViewPager延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }
        })
    }

    private fun setupTabLayout() {
        LogUtils.d("VestEightFragment", "设置TabLayout，分类数量: ${categoryList.size}")

        // 设置TabLayout
        binding.tabLayout.let { tabLayout ->
            // 彻底禁用指示线
            tabLayout.setSelectedTabIndicator(null)
            tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT)
            tabLayout.setSelectedTabIndicatorHeight(0)
            // 禁用点击时的默认背景
            try {
                // 这个方法在某些版本中不可用，使用try-catch处理
                tabLayout.setTabRippleColorResource(android.R.color.transparent)
            } catch (e: Exception) {
                // 如果方法不存在，忽略异常
                LogUtils.d("VestEightFragment", "setTabRippleColorResource方法不可用，使用其他方法")
            }
            // Unselected text is grey, selected text is white.
            tabLayout.setTabTextColors(
                Color.parseColor("#AEAEAE"),        // 未选中文字颜色
                Color.WHITE   // 选中文字颜色
            )

            // 清除现有的tab
            tabLayout.removeAllTabs()

            // 添加tab
            categoryList.forEach { category ->
                tabLayout.addTab(tabLayout.newTab().setText(category.name))
            }

            // 将TabLayout与ViewPager2关联
            TabLayoutMediator(tabLayout, binding.viewPager) { tab, position ->
                if (position < categoryList.size) {
                    tab.text = categoryList[position].name
                }
            }.attach()

            // 在TabLayoutMediator绑定后重新设置背景为透明
            tabLayout.post {
                for (i in 0 until tabLayout.tabCount) {
                    val tab = tabLayout.getTabAt(i)
                    // 移除默认的背景drawable
                    tab?.view?.background = null
                    // 设置透明背景
                    tab?.view?.setBackgroundColor(Color.TRANSPARENT)
                }
            }

            // 设置tab选择监听器
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    tab.let {
                        val position = it.position
                        // 确保背景始终透明
                        it.view?.background = null
                        it.view?.setBackgroundColor(Color.TRANSPARENT)
                        if (position < categoryList.size) {
                            val category = categoryList[position]
                            val categoryId = category.id ?: 0L
                            LogUtils.d("VestEightFragment", "选中Tab: ${category.name}, position: $position, categoryId: $categoryId")

                            // 直接切换ViewPager到对应页面
                            binding.viewPager.setCurrentItem(position, true)

                            // 使用 post 确保 Adapter 中的 Fragment 已经创建
                            binding.viewPager.post {
                                val fragment = getFragmentAtPosition(position)
                                val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                                val hasData = fragment?.hasData() ?: false
                                
                                LogUtils.d("VestEightFragment", "Tab选中后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")
                                
                                if (fragment != null && !hasData && !isLoading) {
                                    LogUtils.d("VestEightFragment", "Tab选中后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                } else if (fragment == null) {
                                    // 如果fragment还没创建，延迟一点再尝试
                                    binding.viewPager.postDelayed({
                                        val delayedFragment = getFragmentAtPosition(position)
                                        if (delayedFragment != null && !delayedFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                            LogUtils.d("VestEightFragment", "延迟后触发数据加载")
                                            loadCategoryData(categoryId, currentTabId, 1, position)
                                        }
                                    }, 100)
                                }
                            }
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // 确保背景始终透明
                    tab.let {
                        it.view?.background = null
                        it.view?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // 确保背景始终透明
                    tab.let {
                        it.view?.background = null
                        it.view?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            })
        }

        LogUtils.d("VestEightFragment", "TabLayout设置完成")
    }

    /**
     * 安全地获取指定位置的Fragment
     */
    private fun getFragmentAtPosition(position: Int): VestEightCategoryFragment? {
        // Any failure is treated as "fragment not created yet", which sends callers to the delayed
        // retry.
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "获取Fragment失败: ${e.message}")
            null
        }
    }

    private fun setupClickListeners() {
        // 添加图片按钮
        ClickUtils.setOnClickListener(binding.imgAdd) {
            LogUtils.d("VestEightFragment", "点击添加图片按钮")
            handleAddImage()
        }

        // 开始制作按钮
        ClickUtils.setOnClickListener(binding.tvStartCreate) {
            LogUtils.d("VestEightFragment", "点击开始制作按钮")
            handleStartCreate()
        }

        // 我的制作
        ClickUtils.setOnClickListener(binding.tvMyWorker) {
            LogUtils.d("VestEightFragment", "点击制作结果按钮")
            val intent = Intent(requireContext(), WWAWorksCollectionActivity::class.java)
            startActivity(intent)
        }

        // 设置
        ClickUtils.setOnClickListener(binding.tvSettings) {
            LogUtils.d("VestEightFragment", "点击设置按钮")
            val intent = Intent(requireContext(), QZMyProfileActivity::class.java)
            startActivity(intent)
        }

        // 左侧拍照按钮
        ClickUtils.setOnClickListener(binding.ivCameraLeft) {
            LogUtils.d("VestEightFragment", "点击左侧拍照按钮")
            handleTakePhoto()
        }

        // 右侧相册按钮
        ClickUtils.setOnClickListener(binding.ivGalleryRight) {
            LogUtils.d("VestEightFragment", "点击右侧相册按钮")
            // Shares the add-image handler, so both buttons behave the same.
            handleAddImage()
        }
    }

    /**
     * 分类数据加载状态
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    private val categoryPageMap = mutableMapOf<Long, Int>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()
}
