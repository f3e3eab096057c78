package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File

class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Result kinds for resultType, which starts as TYPE_SINGLE_IMAGE.
     */
    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    private var TAG = "VestEightActivity"
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Passed unchanged to every loadCategoryData call from the tab and page callbacks.
     */
    private var currentTabId: Long = 0L
    private val permissionManager = XPermissionManager.getInstance()
    private var currentPhotoFile: File? = null
    /** 制作前置检查管理器 */
    private val preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this)
    private var queryErrorCount: Int = 0
    private var queryRunnable: Runnable? = null
    private var selectedImagePath: String? = null
    private var selectedImageUri: Uri? = null
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Per-category paging state, keyed by category id.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()
    private var makeRequestId = ""
    /**
     * Runnables posted here run on the main thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * 10000 ms, that is 10 seconds.
     */
    private var queryInterval = 10000L
    private val MAX_QUERY_ERROR_COUNT = 3
    private var resultType = TYPE_SINGLE_IMAGE
    private var resultImages: List<String> = emptyList()
    private var creationTaskId = ""

    override fun getViewBinding(inflater: LayoutInflater): ActivityVestEightBinding {
        return ActivityVestEightBinding.inflate(inflater)
    }

    /**
     * The pager and its adapter are set up before loadTemplateData. If any step throws, the
     * remaining steps are skipped and a toast is shown instead.
     */
    override fun initView() {
        LogUtils.d(TAG,"初始化审核界面")
        try {
            setupClickListeners()
            setupResultClickListeners()
            setupViewPager()
            updateStartCreateButtonBackground()
            loadTemplateData()
            LogUtils.d(TAG,"审核界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG,"初始化审核界面失败", e)
            ToastUtil.show(this, "界面初始化失败，请重试")
        }
    }
    private fun setupViewPager() {
        LogUtils.d(TAG,"设置ViewPager2和TabLayout")

        // Built with 0L and an empty list so the pager has an adapter before any category data is
        // loaded.
        categoryPagerAdapter = VestEightCategoryPagerAdapter(this, 0L, emptyList()) { module, position ->
            handleTemplateItemClick(module, position)
        }

        binding.viewPager.adapter = categoryPagerAdapter

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Pages are matched to categoryList by index. The bound check covers positions the
                // list does not hold, such as when it is still empty.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    // A category with a null id is keyed as 0L, so all such categories share one
                    // entry in the page, loading and has-more maps.
                    val categoryId = category.id ?: 0L
                    LogUtils.d(TAG,"ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 使用 post 确保 Fragment 已经创建和显示
                    binding.viewPager.post {
                        val fragment = getFragmentAtPosition(position)
                        // A category with no entry counts as not loading.
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG,"ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        // 如果 fragment 存在但没有数据且没有在加载中，触发加载
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d(TAG,"ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果 fragment 还没创建，延迟一下再检查
                            binding.viewPager.postDelayed({
                                val delayedFragment = getFragmentAtPosition(position)
                                if (delayedFragment != null && !delayedFragment.hasData() &&
                                    !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d(TAG,"ViewPager延迟后触发数据加载")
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
        // 设置TabLayout与ViewPager2联动
        LogUtils.d(TAG,"设置TabLayout，分类数量: ${categoryList.size}")

        // 禁用所有选中指示器
        binding.tabLayout.setSelectedTabIndicator(null)
        binding.tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        binding.tabLayout.setSelectedTabIndicatorHeight(0)

        // 尝试禁用ripple effect（某些版本可能不支持）
        try {
            binding.tabLayout.setTabRippleColorResource(android.R.color.transparent)
        } catch (e: Exception) {
            LogUtils.d(TAG,"setTabRippleColorResource方法不可用，使用其他方法")
        }

        // The first color is for unselected tabs and the second for the selected tab.
        binding.tabLayout.setTabTextColors(
            Color.parseColor("#AEAEAE"),  // 未选中：#AEAEAE
            Color.WHITE         // 选中：白色
        )
        // Clears tabs first so calling this again does not add a second set of category tabs.
        binding.tabLayout.removeAllTabs()

        categoryList.forEach { category ->
            val tab = binding.tabLayout.newTab().setText(category.name)
            binding.tabLayout.addTab(tab)
        }

        // 关联TabLayout与ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            if (position < categoryList.size) {
                tab.text = categoryList[position].name
            }
        }.attach()

        // 清除所有Tab的背景
        binding.tabLayout.post {
            val tabCount = binding.tabLayout.tabCount
            for (i in 0 until tabCount) {
                val tab = binding.tabLayout.getTabAt(i)
                tab?.view?.background = null
                tab?.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // 设置TabLayout点击监听
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // 确保点击时没有背景色
                tab.view?.background = null
                tab.view?.setBackgroundColor(Color.TRANSPARENT)

                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id?: 0L
                    LogUtils.d(TAG,"选中Tab: ${category.name}, position: $position, categoryId: $categoryId")

                    // 同步ViewPager2
                    binding.viewPager.setCurrentItem(position, true)

                    // 使用 post 确保 Fragment 已经创建和显示
                    binding.viewPager.post {
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG,"Tab选中后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        // 如果 fragment 存在但没有数据且没有在加载中，触发加载
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d(TAG,"Tab选中后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果 fragment 还没创建，延迟一下再检查
                            binding.viewPager.postDelayed({
                                val delayedFragment = getFragmentAtPosition(position)
                                if (delayedFragment != null && !delayedFragment.hasData() &&
                                    !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d(TAG,"延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 取消选中时也确保没有背景色
                tab.view?.background = null
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // 重新选中时也确保没有背景色
                tab.view?.background = null
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        })

        LogUtils.d(TAG,"TabLayout设置完成")
    }

    /**
     * 根据position获取对应的Fragment
     */
    private fun getFragmentAtPosition(position: Int): BMWVestEightCategoryFragment? {
        // Any exception from the adapter lookup becomes null, which callers treat the same as a
        // fragment not yet created.
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e(TAG,"获取Fragment失败: ${e.message}")
            null
        }
    }
    
    private fun setupClickListeners() {
        // 选择图片
        ClickUtils.setOnClickListener(binding.imgAdd) {
            LogUtils.d(TAG,"点击添加图片按钮")
            handleAddImage()
        }
        
        // 开始制作
        ClickUtils.setOnClickListener(binding.tvStartCreate) {
            LogUtils.d(TAG,"点击开始制作按钮")
            handleStartCreate()
        }
        
        // 成片
        ClickUtils.setOnClickListener(binding.tvMyWorker) {
            LogUtils.d(TAG,"点击制作结果按钮")
            // 跳转到QZWorksCollectionActivity页面
            val intent = Intent(this, QZWorksCollectionActivity::class.java)
            startActivity(intent)
        }
        
        // 设置
        ClickUtils.setOnClickListener(binding.tvSettings) {
            LogUtils.d(TAG,"点击设置按钮")
            // 跳转到MFCMyProfileActivity页面
            val intent = Intent(this, MFCMyProfileActivity::class.java)
            startActivity(intent)
        }

        // 左侧拍照按钮
        ClickUtils.setOnClickListener(binding.ivCameraLeft) {
            LogUtils.d(TAG,"点击左侧拍照按钮")
            handleTakePhoto()
        }

        // 右侧相册按钮
        ClickUtils.setOnClickListener(binding.ivGalleryRight) {
            LogUtils.d(TAG,"点击右侧相册按钮")
            handleAddImage()
        }
    }
    
    /**
     * Recreate only hides the result view and starts no request.
     */
    private fun setupResultClickListeners() {
        // 再次制作
        ClickUtils.setOnClickListener(binding.btnRecreate) {
            LogUtils.d(TAG,"点击再次制作按钮")
            hideResultView()
        }

        // 保存
        ClickUtils.setOnClickListener(binding.btnResultSave) {
            LogUtils.d(TAG,"点击保存按钮")
            handleSaveResult()
        }
    }

}
