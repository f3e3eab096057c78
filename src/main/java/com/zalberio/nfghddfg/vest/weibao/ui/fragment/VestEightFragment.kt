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
import com.blankj.utilcode.util.ThreadUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.hjq.permissions.OnPermissionCallback
import android.content.Context
import android.provider.Settings
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.UserInfoCallback
import java.io.FileOutputStream
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import androidx.fragment.app.viewModels
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.app.Activity
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor

/**
 * 首页FragmentEight
 */
class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    // 分类数据管理器
    private val categoryDataManager = CategoryDataManager()
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 创作前检查管理器
    internal lateinit var preCheckManager: CreationPreCheckManager
    
    // Repository
    private val publicRepository = PublicRepository()
    
    // 图片选择相关
    private var selectedImageUri: Uri? = null
    /**
     * Local file path for the selected image. The gallery result sets it to null so
     * proceedWithImageValidation resolves a path when creation starts, while the camera result and
     * the path fallbacks fill it in. Later steps use it as the last fallback when a fresh lookup
     * of selectedImageUri yields nothing.
     */
    private var selectedImagePath: String? = null
    /**
     * Template chosen on a category page. It is cleared whenever a new photo is accepted, so the
     * user must pick a template again, and handleMakeSuccess reads its type to decide how the
     * result is shown.
     */
    private var selectedModule: SzkjModuleRespAPPVO? = null
    /**
     * Output file created before the camera is launched; onActivityResult reads it back when the
     * camera returns, because the photo is written into this file rather than returned in the
     * result intent.
     */
    private var currentPhotoFile: File? = null

    // 创作结果相关
    private var makeRequestId = ""
    /**
     * Handler on the main looper that runs queryRunnable; stopQueryingResult removes its pending
     * posts.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * Delay between result queries in milliseconds; startQueryingResult recomputes it from the
     * template's makeTime before every polling run, so this starting value is overwritten.
     */
    private var queryInterval = 10000L // 10秒
    /**
     * Counts query failures since the last processing, success or failure response; polling stops
     * once it reaches MAX_QUERY_ERROR_COUNT.
     */
    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT = 3
    /**
     * Display kind of the finished result, one of the TYPE_ constants; handleMakeSuccess sets it
     * and showResultView and saveResultToLocal read it.
     */
    private var resultType = TYPE_SINGLE_IMAGE
    /**
     * Copy of makeRequestId taken when a job succeeds and cleared when the result view is hidden.
     */
    private var creationTaskId = ""

    // 数据状态
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    /**
     * URLs returned by a successful job, result first and then resultList; the result views and
     * saving read from it, and hideResultView empties it.
     */
    private var resultImages = listOf<String>()

    // ViewPager2 相关
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Tab id sent with every module list request, chosen in loadTemplateData from the returned tab
     * list.
     */
    private var currentTabId = 0L

    /**
     * TYPE_ values follow the mapping in handleMakeSuccess: 1 video, 2 multiple images, 3 single
     * image.
     */
    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
        const val TAG = "VestEightFragment"
        private const val REQUEST_TAKE_PHOTO = 2001
        /**
         * Shares the value 2001 with REQUEST_TAKE_PHOTO, so camera launches started with
         * REQUEST_TAKE_PHOTO are handled by the REQUEST_CAMERA branch in onActivityResult.
         */
        private const val REQUEST_CAMERA = 2001
        private const val REQUEST_GALLERY = 2002

        /**
         * Base of the polling interval in calculateQueryInterval; longer templates add 5 or 10
         * seconds to it, and templates over 120 seconds use a flat 20 seconds.
         */
        private const val MIN_QUERY_INTERVAL = 5000L // 5秒（最小间隔）
    }

    // 轮询查询创作状态
    private var queryRunnable: Runnable? = null

    /**
     * Inflates the layout without attaching it to the container; the base fragment attaches the
     * root.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ActivityVestEightWeibaoBinding {
        return ActivityVestEightWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * The order matters: preCheckManager must exist before any creation path uses it, and
     * setupViewPager installs the placeholder adapter that loadTemplateData later replaces. The
     * start button begins grey because no template is selected yet.
     */
    override fun initView() {
        LogUtils.d("VestEightFragment", "初始化VestEightFragment")
        preCheckManager = CreationPreCheckManager(requireActivity())
        setupClickListeners()
        setupResultClickListeners()
        setupViewPager()
        updateStartCreateButtonBackground()
        // 默认加载模板
        loadTemplateData()
        // 确保按钮区域可见
        binding.btnLayout.visibility = View.VISIBLE
        LogUtils.d("VestEightFragment", "VestEightFragment初始化完成")
    }

    /**
     * Installs an empty placeholder adapter so the pager is valid before categories arrive, and
     * registers a page callback that loads page 1 of a category when its page becomes current and
     * its fragment has no data yet.
     */
    private fun setupViewPager() {
        LogUtils.d("VestEightFragment", "设置ViewPager2和TabLayout")

        // 禁用ViewPager2的滑动，只允许通过TabLayout切换
        binding.viewPager.isUserInputEnabled = false

        // 初始化 Adapter（先创建空的，数据加载后再更新）
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            fragmentActivity = requireActivity(),
            tabId = 0L, // VestEight固定模板ID
            categoryList = emptyList(),
            onItemClick = { module, position ->
                handleTemplateItemClick(module, position)
            }
        )
        // Replaced by an adapter holding the real categories once loadTemplateData succeeds; the
        // page callback registered below stays attached to the pager across that swap.
        binding.viewPager.adapter = categoryPagerAdapter

        // 设置 ViewPager2 页面切换监听器
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Also fires when onTabSelected calls setCurrentItem, so both listeners can ask for
            // the same category; the loading flag checked in loadCategoryData drops the second
            // request.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Guards against positions for which categoryList has no entry, such as while the
                // placeholder adapter is installed.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0L
                    LogUtils.d("VestEightFragment", "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 使用 post 确保 Adapter 中的 Fragment 已经创建
                    binding.viewPager.post {
                        // Looked up after a post so the adapter has had a chance to create the
                        // page fragment; null means it does not exist yet.
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false
                        
                        LogUtils.d("VestEightFragment", "ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")
                        
                        // Loads page 1 only for a created fragment with no data and no request in
                        // flight, so revisiting a filled page does not refetch.
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d("VestEightFragment", "ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果fragment还没创建，延迟一点再尝试
                            binding.viewPager.postDelayed({
                                // Second and last attempt, 100 ms later; if the fragment still
                                // does not exist, this callback loads nothing.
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

    /**
     * Styles the tabs (no indicator, no ripple, grey and white text), binds them to the pager and
     * adds a selection listener that repeats the page callback's lazy loading. It is called from
     * loadTemplateData after the adapter with the real categories is installed.
     */
    private fun setupTabLayout() {
        LogUtils.d("VestEightFragment", "设置TabLayout，分类数量: ${categoryList.size}")

        // 设置TabLayout
        binding.tabLayout.let { tabLayout ->
            // 彻底禁用指示线
            tabLayout.setSelectedTabIndicator(null)
            // The indicator is removed three ways, drawable, colour and height, so none of them
            // can draw a line.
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
            // Unselected tabs get grey text and the selected tab white text.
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
                    // TabLayoutMediator rebuilds the tabs from the adapter when attached, so the
                    // text set here is what shows and the tabs added in the loop above are
                    // replaced.
                    tab.text = categoryList[position].name
                }
            }.attach()

            // 在TabLayoutMediator绑定后重新设置背景为透明
            tabLayout.post {
                // Runs after the mediator has created its tab views; their default background
                // drawables are dropped to keep every tab transparent.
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
                // Clears the tab background again because selection can restore it, moves the
                // pager to the tab's page and repeats the same post-and-retry lazy load as the
                // page callback.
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
                                // Same check as in onPageSelected; whichever callback starts the
                                // load first sets the loading flag, and the other one then skips.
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

                // Unselected and reselected tabs only get their transparent background back; no
                // loading happens here.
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
        // Any exception from the adapter lookup is logged and turned into null, so callers need
        // only a null check.
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "获取Fragment失败: ${e.message}")
            null
        }
    }

    /**
     * Wires six buttons: imgAdd and the gallery button share handleAddImage, the camera button
     * goes through handleTakePhoto, and the two navigation buttons open other activities without
     * passing any data.
     */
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
            // Opens the works screen without extras; it does not depend on the current selection
            // or result.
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
            handleAddImage()
        }
    }

    /**
     * 分类数据加载状态
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    /**
     * Last requested page per category id; onLoadMore writes the new page and a failed load steps
     * it back by one. The loading map above marks a request in flight per category id.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()

    
    
    // 权限管理器

    
    
    // 每个分类的页码映射

    
    private fun setupResultClickListeners() {
        // 再次制作按钮
        ClickUtils.setOnClickListener(binding.btnRecreate) {
            LogUtils.d("VestEightFragment", "点击再次制作按钮")
            // Returns to the main screen; hideResultView also stops playback and clears the stored
            // results, while the selected image and template stay as they were.
            hideResultView()
        }
        
        // 保存按钮
        ClickUtils.setOnClickListener(binding.btnResultSave) {
            LogUtils.d("VestEightFragment", "点击保存按钮")
            // Saving first asks for storage permission when it is missing.
            handleSaveResult()
        }
    }
    
    /**
     * Entry point of creation. It requires both an image and a template, then sends face templates
     * (faceNum above 0) through the membership and points checks, while templates without faces go
     * straight to image validation with no membership or points check. Example: faceNum null or 0
     * skips checkMembershipPermission entirely.
     */
    private fun handleStartCreate() {
        LogUtils.d("VestEightFragment", "=== 开始制作按钮被点击 ===")
        
        // 检查图片是否已选择
        if (selectedImageUri == null) {
            // This check is what lets the selectedImageUri!! uses in proceedWithImageValidation
            // hold on this path.
            ToastUtil.show(requireContext(), "请先选择一张图片")
            return
        }
        
        // 检查模板是否已选择
        val module = selectedModule
        if (module == null) {
            ToastUtil.show(requireContext(), "请先选择一个模板")
            return
        }
        
        LogUtils.d("VestEightFragment", "开始制作，模板ID: ${module.id}, 模板名称: ${module.name}")
        val hasFace = (module.faceNum ?: 0L) > 0L
        LogUtils.d("VestEightFragment", "是否有人脸: $hasFace")

        if (hasFace) {
            LogUtils.d("VestEightFragment", "有人脸，检查会员权限")
            checkMembershipPermission(module)
        } else {
            LogUtils.d("VestEightFragment", "没有人脸，直接进入图片验证流程")
            // 不需要人脸，直接进入图片验证流程
            proceedWithImageValidation(module)
        }
    }
    
    /**
     * 更新开始制作按钮背景色
     */
    private fun updateStartCreateButtonBackground() {
        // The colour reflects only whether a template is selected, not whether an image has been
        // chosen.
        val hasSelection = selectedModule != null
        
        // 动态设置GradientDrawable背景
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        // Radius in pixels is 24 dp times the density, for example 72 px on a density-3 screen.
        drawable.cornerRadius = 24 * resources.displayMetrics.density // 24dp转换为像素
        
        if (hasSelection) {
            // 已选模板，使用#65EEC9颜色
            drawable.setColor(android.graphics.Color.parseColor("#65EEC9"))
        } else {
            // 未选模板，使用#666666颜色
            drawable.setColor(android.graphics.Color.parseColor("#666666"))
        }
        
        // 设置背景
        binding.tvStartCreate.background = drawable
        
        LogUtils.d("VestEightFragment", "更新开始制作按钮背景色，模板已选中: $hasSelection")
    }
    
    /**
     * Opens the gallery when storage permission is held; otherwise it requests permission, and the
     * grant callback calls this method again. The picked image arrives in onActivityResult under
     * REQUEST_GALLERY.
     */
    internal fun handleAddImage() {
        LogUtils.d("VestEightFragment", "处理添加图片")
        
        // 检查存储权限
        if (!permissionManager.hasStoragePermission(requireActivity())) {
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }
        
        // 有权限，打开相册
        try {
            // Any exception from building or starting the picker intent becomes a toast instead of
            // a crash.
            startActivityForResult(permissionManager.openGallery(requireActivity()), REQUEST_GALLERY)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "打开相册失败: ${e.message}")
            ToastUtil.show(requireContext(), "打开相册失败: ${e.message}")
        }
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        // Only a full grant retries handleAddImage; a partial grant does nothing and a denial
        // shows a toast.
        permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                if (all) {
                    LogUtils.d("VestEightFragment", "存储权限获取成功")
                    // 权限获取成功，重新调用打开相册
                    handleAddImage()
                }
            }

            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                LogUtils.d("VestEightFragment", "存储权限被拒绝")
                ToastUtil.show(requireContext(), "需要存储权限才能选择图片")
            }
        })
    }
    

    
    /**
     * Fetches tabs and categories with type argument 1, stores them, resets the per-category
     * paging maps and, on the UI thread, swaps in a real adapter, builds the tabs and loads page 1
     * of the first category. An empty category list or an error keeps the placeholder adapter and
     * shows a toast.
     */
    private fun loadTemplateData() {
        LogUtils.d("VestEightFragment", "开始加载分类数据，固定使用图片分类（QQPhotoBFragment）的数据")
        
        // 直接获取分类数据
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VestEightFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                if (categories.isEmpty()) {
                    LogUtils.e("VestEightFragment", "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 根据tabList数量决定使用哪个tabId
                val tabId = if (tabList.size == 1) {
                    // 如果只有一个Tab，直接使用
                    tabList[0].id ?: 0L
                } else {
                    // 如果有多个Tab，使用第二个
                    tabList[1].id ?: 0L
                }
                
                // The tab id chosen above comes from the only tab when exactly one exists,
                // otherwise from the second entry; for tabs A, B and C that is B's id. A null id
                // becomes 0.
                currentTabId = tabId
                categoryList = categories
                
                LogUtils.d("VestEightFragment", "使用tabId: $tabId, 分类数量: ${categories.size}")
                
                // 初始化每个分类的页码
                categories.forEach { category ->
                    categoryPageMap[category.id ?: 0L] = 1
                    // Each category starts at page 1, not loading, with more pages assumed; a null
                    // category id maps to key 0, so several null-id categories would share one
                    // entry.
                    categoryLoadingMap[category.id ?: 0L] = false
                    categoryHasMoreMap[category.id ?: 0L] = true
                }
                
                // 在主线程中切换
                ThreadUtils.runOnUiThread {
                    // 设置ViewPager
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        requireActivity(),
                        tabId,
                        categoryList
                    ) { module, position ->
                        handleTemplateItemClick(module, position)
                    }
                    
                    // Replaces the placeholder adapter created in setupViewPager; the new one
                    // carries the real category list and the same click handler.
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 设置TabLayout
                    setupTabLayout()
                    
                    // 加载第一个分类的数据
                    if (categories.isNotEmpty()) {
                        // Requested directly for position 0; the page and tab callbacks defer
                        // their checks with post, so this request normally starts first and their
                        // later checks see the category as loading.
                        loadCategoryData(categories[0].id ?: 0L, tabId, 1, 0)
                    }
                }
            }

            // A failed category fetch leaves the placeholder pager and shows only the empty-state
            // toast.
            override fun onError(errorMsg: String) {
                LogUtils.e("VestEightFragment", "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }
    
    /**
     * Fetches one page of 20 modules for a category and hands it to the page fragment at position.
     * A request already in flight for the same category is skipped, the flag is cleared on both
     * outcomes, and a failure resets the fragment's loading state and steps the stored page back
     * by one.
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        LogUtils.d("VestEightFragment", "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d("VestEightFragment", "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        // Set before the request so any lazy-load or load-more call arriving meanwhile for this
        // category returns early.
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d("VestEightFragment", "模板数据获取成功，数量: ${moduleList.size}")

                // Cleared before the empty check so an empty page still allows later requests for
                // this category.
                categoryLoadingMap[categoryId] = false

                // An empty page marks the category exhausted and leaves the fragment untouched, so
                // its list keeps what it already shows.
                if (moduleList.isEmpty()) {
                    // 没有更多数据
                    categoryHasMoreMap[categoryId] = false
                    LogUtils.d("VestEightFragment", "分类 $categoryId 没有更多数据")
                    return
                }

                // 在主线程中更新UI
                ThreadUtils.runOnUiThread {
                    // Resolved on the UI thread when the data arrives; if that page's fragment
                    // does not exist, the data is dropped with a warning.
                    val categoryFragment = getFragmentAtPosition(position)
                    if (categoryFragment != null) {
                        categoryFragment.setTemplateData(moduleList, page)
                    } else {
                        LogUtils.w("VestEightFragment", "无法获取Fragment，position: $position")
                    }
                }
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("VestEightFragment", "模板数据获取失败: $errorMsg")
                categoryLoadingMap[categoryId] = false
                
                // The page fragment's loading state is reset even on failure, so it can ask again;
                // a missing fragment is ignored.
                val categoryFragment = getFragmentAtPosition(position)
                categoryFragment?.resetLoadingState()
                
                // 页码回退
                if (page > 1) {
                    // Undoes onLoadMore's page bump: if page 3 fails, the stored page returns to
                    // 2, while a failed page 1 leaves the map unchanged.
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    /**
     * 实现OnLoadMoreListener接口
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        // Callback from a page fragment asking for another page: the category id is mapped back to
        // its pager position, the page is recorded and loadCategoryData does the fetch. An id not
        // in categoryList is logged and ignored.
        LogUtils.d("VestEightFragment", "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // 更新页码
            categoryPageMap[categoryId] = page
            
            // 加载数据
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e("VestEightFragment", "未找到对应的分类，categoryId: $categoryId")
        }
    }
    
    /**
     * Only shows a toast; the tabs and pager keep whatever they displayed before.
     */
    private fun showEmptyState() {
        LogUtils.d("VestEightFragment", "显示空状态")
        
        // 在主线程中更新UI
        ThreadUtils.runOnUiThread {
            ToastUtil.show(requireContext(), "暂无数据，请稍后重试")
        }
    }
    
    
    /**
     * 处理模板item点击事件
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        // Records the clicked template as the one to use, recolours the start button and marks it
        // as selected on every existing page. Whether an image is chosen is checked only when the
        // start button is pressed.
        LogUtils.d("VestEightFragment", "=== 点击模板item开始 ===")
        LogUtils.d("VestEightFragment", "模板名称: ${module.name}, position: $position")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}")
        
        // 设置选中模板
        selectedModule = module
        
        // 更新开始制作按钮背景色
        updateStartCreateButtonBackground()
        
        // 更新所有子Fragment的UI，显示选中状态
        updateTemplateSelectionInAllFragments(module.id)

        LogUtils.d("VestEightFragment", "模板已选中，模板ID: ${module.id}, 模板名称: ${module.name}")
        LogUtils.d("VestEightFragment", "=== 点击模板item结束 ===")
    }
    
    /**
     * 更新所有子Fragment中的模板选择状态
     */
    private fun updateTemplateSelectionInAllFragments(moduleId: Long?) {
        // Walks every category position; pages whose fragments do not exist are skipped. A null
        // moduleId is passed through, which the image-selection paths use to clear all marks.
        for (index in 0 until categoryList.size) {
            val fragment = getFragmentAtPosition(index)
            fragment?.updateTemplateSelection(moduleId)
        }
    }
    
    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        // Decides whether a face template may proceed: free templates and active members go
        // straight on, and non-members need enough points when the template costs any. Example:
        // points 0 or null lets a non-member continue, while points 20 sends them to
        // checkUserPointsAndProceed.
        LogUtils.d("VestEightFragment", "=== 检查会员权限 ===")

        // 免费模板不需要检查会员状态和积分
        if (module.isFree()) {
            LogUtils.d("VestEightFragment", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithImageValidation(module)
            return
        }
        
        if (UserInfoManager.getInstance().isActiveMember()) {
            LogUtils.d("VestEightFragment", "用户已经是会员，直接开始制作")
            // 用户已经是会员，直接开始制作
            proceedWithImageValidation(module)
        } else {
            LogUtils.d("VestEightFragment", "用户不是会员，检查模板积分要求")
            // 用户不是会员，检查积分并进入审核页流程
            val requiredPoints = module.points ?: 0L
            if (requiredPoints > 0) {
                LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints，检查用户积分")
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d("VestEightFragment", "模板积分为0，直接进入制作流程（审核页简化流程）")
                proceedWithImageValidation(module)
            }
        }
        LogUtils.d("VestEightFragment", "=== 检查会员权限结束 ===")
    }





    // 选择的图片信息

    private fun checkUserPointsAndProceed(module: SzkjModuleRespAPPVO, requiredPoints: Long) {
        LogUtils.d("VestEightFragment", "=== 开始检查用户积分 ===")
        LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints")

        // Cached points are used when available, avoiding a network call; otherwise user info is
        // fetched behind a loading dialog and the same comparison is applied.
        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d("VestEightFragment", "从缓存获取用户积分: $userPoints")

            // Points are compared as Int: a template needing 50 passes with 50 or more, and 49
            // leads to the purchase screen, or to a toast when Const.isFree is set.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
                // 积分充足，继续下一步
                proceedWithImageValidation(module)
            } else {
                LogUtils.d("VestEightFragment", "积分不足")
                if (!Const.isFree) {
                    // 积分不足，跳转到积分购买界面
                    val intent =
                        Intent(requireContext(), QZPointsBuyActivity::class.java)
                    // The current points go to the purchase screen; creation is not resumed from
                    // here, so the user has to press start again afterwards.
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示但不强制购买
                    ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d("VestEightFragment", "没有缓存的用户信息，开始获取")
            // 没有缓存，需要获取
            val context: Context = requireContext()
            // The loading dialog is dismissed first in both callbacks, before any outcome is
            // handled.
            LoadingDialogUtils.show(context, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(
                        "VestEightFragment",
                        "获取用户信息成功，用户积分: ${userInfo.points}, 模板需要积分: $requiredPoints"
                    )

                    // Null points on the fetched user count as 0.
                    if ((userInfo.points ?: 0) >= requiredPoints.toInt()) {
                        LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
                        // 积分充足，继续下一步
                        proceedWithImageValidation(module)
                    } else {
                        LogUtils.d("VestEightFragment", "积分不足")
                        if (!Const.isFree) {
                            // 积分不足，跳转到积分购买界面
                            val intent =
                                Intent(requireContext(), QZPointsBuyActivity::class.java)
                            intent.putExtra("points", userInfo.points)
                            startActivity(intent)
                            LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                        } else {
                            // 免费版本，显示提示但不强制购买
                            ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                            LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e("VestEightFragment", "获取用户信息失败: $errorMsg")
                    ToastUtil.show(requireContext(), "获取用户信息失败")
                }
            })
        }
    }

    /**
     * Resolves a local path for selectedImageUri, then branches: face templates go to the
     * face-library flow and the others to validateAndProceedWithCreation. It requires
     * selectedImageUri to be non-null. The lookup falls back from getImagePath to the URI's own
     * path for file URIs, to a cache copy for content URIs, and finally to the earlier
     * selectedImagePath.
     */
    internal fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "=== 开始图片验证流程 ===")

        val imagePath: String? = permissionManager.getImagePath(requireActivity(), selectedImageUri!!)

        LogUtils.d("VestEightFragment", "获取到的图片路径: $imagePath")

        // 处理content://、file://等URI格式的路径
        var finalImagePath: String? = imagePath
        // An empty string counts the same as null here, so both trigger the scheme-based fallback.
        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "getImagePath返回空，尝试从URI获取路径")
            // 尝试从URI获取路径作为备选方案
            when {
                // File URIs already name a file, so their path is used as is; schemes other than
                // file and content get no fallback.
                selectedImageUri!!.scheme == "file" -> {
                    finalImagePath = selectedImageUri!!.path
                    LogUtils.d("VestEightFragment", "从file scheme获取路径: $finalImagePath")
                }
                selectedImageUri!!.scheme == "content" -> {
                    // 对于content URI，我们需要将其复制到本地缓存
                    try {
                        // Content URIs are copied into a new temp_image_*.jpg file in the cache
                        // directory on each attempt. A null stream or an exception leaves the path
                        // empty, and the check further down decides.
                        val inputStream =
                            requireActivity().contentResolver.openInputStream(selectedImageUri!!)
                        if (inputStream != null) {
                            inputStream.use { stream ->
                                val tempFile =
                                    File.createTempFile(
                                        "temp_image_",
                                        ".jpg",
                                        requireContext().cacheDir
                                    )
                                FileOutputStream(tempFile).use { outputStream ->
                                    stream.copyTo(outputStream)
                                }
                                finalImagePath = tempFile.absolutePath
                                LogUtils.d("VestEightFragment", "创建临时文件: $finalImagePath")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
                    }
                }
            }
        }

        // Only a non-empty result overwrites the stored path, so an earlier good path survives a
        // failed lookup.
        if (!finalImagePath.isNullOrEmpty()) selectedImagePath = finalImagePath
        // An empty string stands for no path; the check below then tries selectedImagePath and
        // stops with a toast if that is empty too.
        var checkedImagePath: String = finalImagePath ?: ""

        // 最终图片路径验证
        if (checkedImagePath.isEmpty()) {
            // 检查是否有缓存的图片路径
            if (selectedImagePath?.isNotEmpty() == true) {
                LogUtils.d("VestEightFragment", "使用selectedImagePath: $selectedImagePath")
                checkedImagePath = selectedImagePath!!
            } else {
                LogUtils.e("VestEightFragment", "无法获取图片路径，无法继续")
                ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
                return
            }
        }

        LogUtils.d(
            "VestEightFragment",
            "开始制作，模板ID: ${module.id}, 图片路径: $checkedImagePath"
        )

        // 根据模板是否包含人脸选择不同的制作模式
        val moduleFaceNum = module.faceNum
        // Same faceNum test as handleStartCreate, repeated here because this method is also
        // reached from the membership and points paths.
        val hasFace = (moduleFaceNum ?: 0L) > 0L

        if (hasFace) {
            LogUtils.d("VestEightFragment", "模板有人脸，使用人脸库制作模式")
            detectFaceAndStartCreationWithFaceLibrary(module, checkedImagePath)
        } else {
            LogUtils.d("VestEightFragment", "模板无人脸，使用本地文件制作模式")
            validateAndProceedWithCreation(module, checkedImagePath, selectedImageUri!!)
        }
    }

    /**
     * 使用人脸库制作模式：先检测人脸，再上传到人脸库
     */
    internal fun detectFaceAndStartCreationWithFaceLibrary(
        module: SzkjModuleRespAPPVO,
        imagePath: String
    ) {
        // Face-library flow: turns a content URI into a file path, reuses a cached face id for
        // that path when there is one, and otherwise runs the pre-check and uploads the image on
        // success. Pre-check failures open dialogs, and the acknowledge button of the storage and
        // network dialogs restarts this method with the original imagePath.
        LogUtils.d("VestEightFragment", "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")

        // 统一图片路径处理：如果是content://URI，先处理成文件路径
        var finalImagePath = imagePath
        if (imagePath.startsWith("content://")) {
            LogUtils.d("VestEightFragment", "检测到content:// URI，需要先处理成文件路径")
            val processedPath = ImagePathAdapter.getUnifiedImagePath(
                requireActivity(),
                Uri.parse(imagePath)
            )
            if (processedPath != null) {
                finalImagePath = processedPath
            }
        }

        LogUtils.d("VestEightFragment", "最终使用的图片路径: $finalImagePath")

        // 检查是否有缓存的人脸ID
        val context: Context = requireActivity()
        // The cache is keyed by file path: an image already uploaded skips the pre-check and
        // upload and goes straight to getFaceUrlAndNavigate.
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(context, finalImagePath)
        if (cachedFaceId != null) {
            LogUtils.d("VestEightFragment", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        } else {
            LogUtils.d("VestEightFragment", "未找到缓存的人脸ID，走正常上传流程")
        }

        // 确定模板类型
        val moduleType = module.type
        // Pre-check type: type 2 gives 1, type 1 with moduleType 2 gives 2, and everything else,
        // including a null type, gives 3. Example: type 1 with moduleType 1 gives 3.
        val type: Int = when {
            moduleType == 2L -> 1
            moduleType == 1L && module.moduleType == 2L -> 2
            else -> 3
        }
        LogUtils.d("VestEightFragment", "模板类型: $type")

        // 使用CreationPreCheckManager进行预检查
        preCheckManager.startPreCheck(finalImagePath, type, object : CreationPreCheckManager.PreCheckCallback {
            // Upload starts only after the pre-check passes; the pre-check result is not cached,
            // so each attempt runs it again.
            override fun onPreCheckSuccess() {
                LogUtils.d("VestEightFragment", "人脸检测通过，开始上传图片到人脸库")
                uploadImageToFaceLibrary(module, finalImagePath)
            }

            override fun onPreCheckFailed(
                errorType: CreationPreCheckManager.ErrorType,
                message: String
            ) {
                // Error types not matched below end the flow with only this log entry.
                LogUtils.e("VestEightFragment", "检测失败: $errorType, $message")
                
                // 根据错误类型显示相应的错误弹窗
                when (errorType) {
                    // Lets the user pick another photo from the gallery or the camera.
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        // The three handlers are, in order, close, open the system storage
                        // settings, and acknowledge, which retries detection.
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            {
                                // 关闭按钮
                                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                            },
                            {
                                // 去设置按钮
                                LogUtils.d("VestEightFragment", "用户点击了'立即设置清理空间'按钮")
                                // 跳转到系统存储设置页面
                                val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                                requireActivity().startActivity(intent)
                            },
                            {
                                // 我知道啦按钮
                                LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                // 重新开始人脸检测
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    // Same three-button layout as the storage case, with the settings action
                    // opening the Wi-Fi settings instead.
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        // 网络错误，显示专门的网络错误弹框
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            {
                                // 关闭按钮
                                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                            },
                            {
                                // 去设置按钮
                                LogUtils.d("VestEightFragment", "用户点击了'去设置'按钮")
                                // 跳转到WiFi设置页面
                                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                requireActivity().startActivity(intent)
                            },
                            {
                                // 我知道啦按钮
                                LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                // 重新开始人脸检测
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    // This dialog only closes; the user has to select a new image by hand.
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        ErrorDialog.show(
                            requireActivity(),
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onCloseClick() {
                                    LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                                }

                                override fun onMainActionClick() {
                                    LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                }

                                override fun onSecondaryActionClick() {
                                    // 没有第二个按钮
                                }
                            }
                        )
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * 显示未检测到人脸的错误弹窗
     */
    private fun showNoFaceDetectedDialog() {
        // The main button reopens the gallery and the secondary button the camera, feeding a new
        // image into the normal selection flow; closing does nothing.
        ErrorDialogUtils.showNoFaceDetectedError(
            requireActivity(),
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                    // 调用相册选择逻辑
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                    // 调用相机拍照逻辑
                    handleTakePhoto()
                }
            }
        )
    }

    /**
     * 处理拍照功能
     */
    internal fun handleTakePhoto() {
        // Requests camera permission first when it is missing. A full grant continues to
        // handleTakePhotoWithPermission, while a partial grant or a denial only shows a toast,
        // with a settings hint when the system will not ask again. The closing log runs right
        // after the request is made, before the user answers.
        LogUtils.d("VestEightFragment", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(requireActivity())) {
            LogUtils.w("VestEightFragment", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        // 权限已授予，继续拍照流程
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            // 已有权限，直接拍照
            LogUtils.d("VestEightFragment", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        
        LogUtils.d("VestEightFragment", "=== 处理拍照流程结束 ===")
    }


    
    
    

    /**
     * Creates the output file first so both camera paths have currentPhotoFile to write into, then
     * picks the path for XPermissionManager.isHarmonyOS2() or the standard one. Any exception,
     * including one from file creation, becomes a toast.
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d(TAG, "开始执行拍照")
            LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            
            // 检查是否为鸿蒙系统
            val isHarmony2 = XPermissionManager.isHarmonyOS2()
            val isHarmony = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmony, 鸿蒙2.0: $isHarmony2")
            
            // 创建拍照文件
            currentPhotoFile = permissionManager.createImageFile(requireActivity())
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")
            
            // 根据系统类型选择拍照方式
            if (isHarmony2) {
                // 鸿蒙2.0系统使用专用相机应用
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准拍照方法
                handleStandardTakePhoto()
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理鸿蒙2.0系统的拍照
     */
    private fun handleHarmony2TakePhoto() {
        // Tries the intent from openCamera; when that is null it builds a plain
        // ACTION_IMAGE_CAPTURE intent whose output is a FileProvider URI for the same file, with
        // read and write grants so the camera app can write it. Both intents launch with
        // REQUEST_TAKE_PHOTO.
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")
            
            // 使用鸿蒙2.0专用拍照方法
            val intent = permissionManager.openCamera(requireActivity() as android.app.Activity, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 如果鸿蒙2.0专用相机失败，尝试使用第三方相机
                val fallbackIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority is the package name plus .fileprovider, which has to match the
                // provider the app declares, or getUriForFile throws.
                fallbackIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, 
                    androidx.core.content.FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", currentPhotoFile!!))
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(fallbackIntent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理标准系统的拍照
     */
    private fun handleStandardTakePhoto() {
        // Unlike the other path there is no fallback intent: a null intent ends with a toast.
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // 使用标准拍照方法
            val intent = permissionManager.openCamera(requireActivity() as android.app.Activity, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(requireContext(), "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }
    


    /**
     * 上传图片到用户图库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        // Uploads the local file under the face tag, parses the server URL from the response and
        // continues to addImageToFaceLibrary. The loading dialog opened here stays open through
        // the following steps and is dismissed by whichever step ends the chain.
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")
        
        // 检查图片文件是否存在
        val file = java.io.File(imagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            return
        }
        
        // 检查faceNum是否为0（为空时按0处理），如果为0则跳过上传到人脸库
        if ((module.faceNum ?: 0L) == 0L) {
            // A null or zero faceNum bypasses the face library and continues in local-file mode
            // with a file URI for the same path.
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            // 直接跳转到验证函数，传递正确的图片URI
            val fileUri = Uri.fromFile(file)
            validateAndProceedWithCreation(module, imagePath, fileUri)
            return
        }
        
        // 直接使用原始图片路径
        val originalUri = Uri.fromFile(file)
        
        // 显示上传进度
        LoadingDialogUtils.show(requireContext(), "正在上传图片...")
        
        // 上传图片
        ImageUploadManager.uploadImage(requireActivity(), originalUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                // The dialog message is rewritten on each progress callback with the percent
                // appended.
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传成功: $response")
                
                // 解析响应获取图片URL
                val (isSuccess, imageUrl) = parseImageUrl(response)
                
                // A false flag carries an error message in imageUrl instead of a URL; messages
                // with the violation markers open the violation dialog, others a toast.
                if (isSuccess) {
                    LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                    // 上传成功后，调用添加人脸接口
                    addImageToFaceLibrary(module, imageUrl, imagePath)
                } else {
                    LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                    LoadingDialogUtils.dismiss()
                    
                    // 检查是否为照片违规错误
                    if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                        // The code argument is IMAGE_VIOLATION itself, so the helper shows the
                        // violation dialog for every call from here.
                        checkAndHandlePhotoViolationError(FaceErrorHandler.ErrorCode.IMAGE_VIOLATION, imageUrl)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传失败: $imageUrl")
                    }
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 解析图片URL从上传响应
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            val jsonObject = org.json.JSONObject(response)
            
            // 首先检查code字段，处理错误情况
            val code = jsonObject.optInt("code", -1)
            // optInt and optString supply -1 and empty strings for missing fields, so a JSON body
            // without code falls into the error branch below.
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查是否是照片违规错误
            if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || msg.contains("1008007004") || msg.contains("违规")) {
                LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 检查返回状态码，0或200表示成功，其他都是错误
            if (code == 0 || code == 200) {
                LogUtils.d(TAG, "服务器返回成功，code: $code")
                
                // 如果成功且有data字段，返回图片URL
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    LogUtils.d(TAG, "提取到有效的图片URL: $data")
                    return Pair(true, data)
                } else {
                    LogUtils.e(TAG, "成功响应但data字段无效: $data")
                    return Pair(false, "图片URL无效")
                }
            } else {
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            
            // 检查是否直接是URL字符串
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return Pair(true, response)
            }
            
            // 如果都不是，返回失败
            LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
            return Pair(false, "解析图片URL失败")
        }
    }
    
    /**
     * 验证是否是有效的图片URL
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 避免将错误信息格式的数据当作URL
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 避免包含特定错误代码的URL
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }
    
    /**
     * 添加图片到用户图库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Checks the URL again, then registers it with addUserImg, passing the same URL for both
        // arguments. A true response moves on to getFaceIdAndStartCreation, while false, null or
        // an error dismisses the dialog and ends the flow.
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 检查URL有效性
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        // 第一步：调用addUserImg添加图片到人脸库
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                if (data == true) {
                    LogUtils.d(TAG, "图片添加到人脸库成功")
                    
                    // 第二步：调用getUserImgList获取人脸ID
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败")
                }
            }
            
            // Errors whose text matches isFaceDetectionError reopen the no-face dialog so the user
            // can choose another photo; other errors become a toast.
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                
                // 检查是否是人脸检测错误
                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 检查是否是照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 按错误代码或错误信息检测照片违规
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Matches by code or by the message markers; on a match it dismisses the loading
            // dialog, shows the violation dialog with gallery and camera actions and returns true,
            // otherwise it returns false without side effects. The caller in
            // uploadImageToFaceLibrary ignores the return value.
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            LoadingDialogUtils.dismiss()
            
            // 显示照片违规错误弹窗
            com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.show(
                requireActivity(),
                com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.ErrorType.IMAGE_VIOLATION,
                object : com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                    }
                    
                    override fun onMainActionClick() {
                        // 相册选择
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        handleAddImage() // 重新打开相册选择
                    }
                    
                    override fun onSecondaryActionClick() {
                        // 去拍照
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        handleTakePhoto() // 重新打开拍照
                    }
                }
            )
            return true
        }
        return false
    }
    
    /**
     * 检查是否是人脸检测失败的错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Plain substring matching on the server message, in Chinese and English, plus one error
        // code string; matching is case-sensitive, so "No face" would not match.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Lists the user's library images after the add and looks for the entry whose url equals
        // the uploaded URL to obtain its face id.
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        // 调用getUserImgList获取人脸列表
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // The dialog is dismissed before data is checked, so both outcomes leave it
                // closed. A face matching the uploaded URL starts face-library mode; otherwise
                // any non-null data lets creation proceed from the local file path.
                LoadingDialogUtils.dismiss()
                // The match uses exact string equality between the stored url and the uploaded
                // URL.
                val faceId = data?.find { it.url == imageUrl }?.id
                if (faceId != null) {
                    LogUtils.d(TAG, "获取人脸ID成功: $faceId")
                    navigateToCreationProgressWithFace(module, faceId, imageUrl)
                } else if (data != null) {
                    LogUtils.d(TAG, "获取人脸信息成功: $imageUrl")
                    validateAndProceedWithCreation(module, imagePath, Uri.fromFile(File(imagePath)))
                } else {
                    ToastUtil.show(requireContext(), "获取人脸信息失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "获取人脸信息失败: $errorMsg")
            }
        })
    }
    



    private val viewModel: VestEightViewModel by viewModels()

    private lateinit var viewPagerAdapter: VestEightPagerAdapter

    // 权限管理器

    // 前置检测管理器

    // Repository

    /**
     * 获取人脸URL并跳转到制作界面
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        // Used when a face id is cached: it looks up the library entry with that id to recover its
        // URL, but continues in every outcome, with an empty URL when the list is empty, the id is
        // not found or the request fails.
        LogUtils.d("VestEightFragment", "=== 获取人脸URL并跳转 ===")
        LogUtils.d("VestEightFragment", "人脸ID: $faceId")

        // 调用获取用户图片列表接口
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                if (data.isNullOrEmpty()) {
                    LogUtils.w("VestEightFragment", "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }

                val targetImg = data.find { it.id == faceId }

                // A matching entry whose url is null is treated the same as no match.
                if (targetImg != null && targetImg.url != null) {
                    LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: ${targetImg.id}, URL: ${targetImg.url}")
                    navigateToCreationProgressWithFace(module, faceId, targetImg.url!!)
                } else {
                    LogUtils.w("VestEightFragment", "未找到匹配的人脸URL，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
                // 即使获取失败，也使用空URL继续流程
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 在当前页面开始制作（人脸库制作模式）
     */
    internal fun navigateToCreationProgressWithFace(module: SzkjModuleRespAPPVO, faceId: Long, faceImageUrl: String) {
        // Starts face-library creation with the single face id as the image list. The animation
        // mode uses the same mapping as the pre-check type, and
        // startModuleCreationInCurrentActivity then folds 3 into 1. Example: a single-image
        // template (type 1, moduleType 1) gives mode 3 and is submitted as 1.
        LogUtils.d("VestEightFragment", "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        // 使用人脸库图片制作
        val imgIds = listOf(faceId)

        // 显示制作中遮罩
        showCreatingMask()

        // The mask is shown before submission and is hidden by every failure branch of the
        // submission and the polling.
        startModuleCreationInCurrentActivity(module, animationMode, true, faceId, imgIds)
    }

    /**
     * 验证图片并继续制作流程
     */
    private fun validateAndProceedWithCreation(module: SzkjModuleRespAPPVO, imagePath: String, imageUri: Uri) {
        // Local-file flow: validates and processes the image, settles on a local path, runs the
        // pre-check with the animation mode and, on success, hands over to
        // navigateToCreationProgress. Validation or processing failures go to
        // showImageValidationErrorDialog and stop the flow.
        LogUtils.d("VestEightFragment", "=== 开始图片验证和制作流程 ===")

        // 第一步：OPPO安全验证
        val validationResult = OPPOXFindImageValidator.validateImage(requireActivity(), imageUri)
        if (!validationResult.isValid) {
            LogUtils.e("VestEightFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        // 图片验证通过，开始处理图片

        // 第二步：HarmonyOS 图片处理
        val processResult = com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), imageUri)
        // The processor may supply both a new URI and a compressed file path; the URI replaces
        // imageUri when present, and the path serves as a later fallback.
        if (!processResult.success) {
            LogUtils.e("VestEightFragment", "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }
        // 使用最终处理后的图片URI
        val finalImageUri: Uri = processResult.finalUri ?: imageUri

        // 动态重新获取处理后的图片路径
        var actualImagePath: String? = imagePath
        // 如果传入的imagePath为空或者是网络URL，需要动态获取本地文件路径
        if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            // A fresh lookup runs only for an empty path or a network URL; otherwise the caller's
            // path is kept.
            actualImagePath = permissionManager.getImagePath(requireActivity(), finalImageUri)
        }

        // 如果动态获取也失败了，尝试使用处理后的图片路径
        if (actualImagePath.isNullOrEmpty()) {
            // The processor's compressed output is the next fallback.
            actualImagePath = processResult.compressedPath
            LogUtils.d("VestEightFragment", "使用压缩后的图片路径: $actualImagePath")
        }

        // 验证API需要本地文件路径，如果仍然为空，尝试创建临时文件
        if (actualImagePath.isNullOrEmpty()) {
            // As a last resort the processed image is copied into a new validation_image_*.jpg
            // cache file, which is also remembered in selectedImagePath.
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(finalImageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", requireContext().cacheDir)
                        java.io.FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                        actualImagePath = tempFile.absolutePath
                        selectedImagePath = actualImagePath
                        LogUtils.d("VestEightFragment", "创建临时文件用于验证: $actualImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        // 确保使用非空的路径
        val finalImagePath = actualImagePath ?: ""
        // No path after all fallbacks ends the flow with a toast, and nothing is submitted.
        if (finalImagePath.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取最终图片路径")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重试")
            return
        }
        actualImagePath = finalImagePath
        LogUtils.d("VestEightFragment", "图片验证通过，最终图片路径: $actualImagePath，开始预检测")

        // 第三步：启动前置检测（使用空字符串作为默认值避免类型错误）
        val actualImagePathNonNull = actualImagePath ?: ""

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            // Same mapping as elsewhere: type 2 gives 1, type 1 with moduleType 2 gives 2,
            // anything else 3.
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        // On success the processed URI and the settled path go on to navigateToCreationProgress.
        // Failure dialogs here only inform: the storage and network dialogs get no retry callback,
        // and only the no-face dialog's buttons reopen the gallery or camera.
        preCheckManager.startPreCheck(
            actualImagePathNonNull,
            animationMode,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "预检测通过，跳转到制作界面")
                    navigateToCreationProgress(module, finalImageUri, actualImagePathNonNull)
                }

                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("VestEightFragment", "预检测失败: $errorType, $message")

                    // 根据错误类型显示相应的弹框
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.STORAGE_FULL)
                        }

                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NETWORK_ERROR)
                        }

                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                ImageTooSmallClickListener()
                            )
                        }

                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.NO_FACE_DETECTED,
                                NoFaceClickListener()
                            )
                        }

                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * 跳转到制作界面
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, imagePath: String) {
        // Final path check before submission: it repeats the lookup for empty or http paths, falls
        // back to selectedImagePath and then to a creation_image_*.jpg cache copy, requires the
        // file to exist, shows the mask and submits in local-file mode.
        LogUtils.d("VestEightFragment", "跳转到制作界面")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板标题: ${module.name}")

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        LogUtils.d("VestEightFragment", "准备跳转到制作界面")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "图片URI: $imageUri")

        // 动态获取本地图片路径
        var finalImagePath: String = imagePath
        // 如果传入的imagePath为空或者是网络URL，需要动态获取本地文件路径
        if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(requireActivity(), imageUri) ?: ""
        }

        // 如果仍然获取不到图片路径，尝试使用之前保存的图片路径（如果存在）
        if (finalImagePath.isEmpty() && !selectedImagePath.isNullOrEmpty()) {
            finalImagePath = selectedImagePath!!
            LogUtils.d("VestEightFragment", "使用selectedImagePath: $finalImagePath")
        }

        if (finalImagePath.isEmpty()) {
            // 尝试直接从URI创建临时文件
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("creation_image_", ".jpg", requireContext().cacheDir)
                        java.io.FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                        finalImagePath = tempFile.absolutePath
                        LogUtils.d("VestEightFragment", "创建临时文件: $finalImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        // 最终检查：确保finalImagePath不为空，否则无法开始制作
        if (finalImagePath.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法开始制作")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d("VestEightFragment", "最终使用的本地图片路径: $finalImagePath")

        // 验证文件是否存在
        val tempFile = java.io.File(finalImagePath)
        // A path that names no existing file stops here with a toast, before the mask is shown.
        if (!tempFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $finalImagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择图片")
            return
        }

        // 显示制作中遮罩
        showCreatingMask()

        startModuleCreationInCurrentActivity(module, animationMode, false, 0L, emptyList(), finalImagePath)
    }

    /**
     * 图片太小点击监听器
     */
    private inner class ImageTooSmallClickListener : ErrorDialog.OnErrorDialogClickListener {
        /**
         * Acknowledge only; the user has to pick a new image.
         */
        override fun onMainActionClick() {
            // 关闭当前弹框，不进入下一步操作
            LogUtils.d("VestEightFragment", "用户点击知道了，关闭弹框")
        }

        override fun onCloseClick() {}

        override fun onSecondaryActionClick() {}
    }

    /**
     * 未检测到人脸点击监听器
     */
    private inner class NoFaceClickListener : ErrorDialog.OnErrorDialogClickListener {
        /**
         * No face-swap screen stands in this skin: the buttons pick another photo, as in
         * showNoFaceDetectedDialog.
         */
        override fun onMainActionClick() {
            handleAddImage()
        }

        override fun onCloseClick() {}

        override fun onSecondaryActionClick() {
            handleTakePhoto()
        }
    }

    fun onLoadMore(type: Int, moduleType: Int) {
        // 获取对应分类的Fragment并调用其加载更多方法
        val fragment = when (type) {
            2 -> viewPagerAdapter.getStaticFragment(moduleType)
            1 -> viewPagerAdapter.getDynamicFragment(moduleType)
            else -> null
        }

        fragment?.loadMoreDataFromActivity()
    }






/**
 * Submits the job and starts polling. A null or zero module id, an empty imgIds in face mode or an
 * empty local path in file mode hides the mask and stops. templateType 1 and 2 pass through and
 * anything else becomes 1. Face mode sends the face ids through makeModuleWithImgIds; file mode
 * sends localImagePath through makeFileModule with an empty string as its third argument.
 */
private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, 
                                                     faceId: Long = 0L, imgIds: List<Long> = emptyList(), localImagePath: String = "") {
        LogUtils.d("VestEightFragment", "在当前Activity中开始制作")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        val moduleId = module.id
        if (moduleId == null || moduleId == 0L) {
            LogUtils.e("VestEightFragment", "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(requireContext(), "模板信息不完整，无法开始制作")
            return
        }

        val finalTemplateType = when (templateType) {
            1 -> 1
            2 -> 2
            else -> 1
        }

        if (isUsingFaceLibrary) {
            if (imgIds.isEmpty()) {
                LogUtils.e("VestEightFragment", "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "人脸信息不完整，无法开始制作")
                return
            }
            
            publicRepository.makeModuleWithImgIds(
                moduleId,
                finalTemplateType,
                imgIds,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                        // The task id comes from result; an empty or missing one ends the job,
                        // since there is nothing to poll.
                        val taskId = data?.result ?: ""
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                            // makeRequestId is set just before this call because
                            // startQueryingResult returns early on an empty id.
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                    }
                }
            )
        } else {
            if (localImagePath.isEmpty()) {
                LogUtils.e("VestEightFragment", "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "图片信息不完整，无法开始制作")
                return
            }
            
            publicRepository.makeFileModule(
                moduleId,
                finalTemplateType,
                "",
                localImagePath,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                        val taskId = data?.result ?: ""
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                    }
                }
            )
        }
    }

    /**
     * Computes the interval from the template, resets the error count, queries once straight away
     * and then every interval until stopQueryingResult. The runnable reposts itself after each
     * query without waiting for the response, so a slow server can have more than one query
     * outstanding.
     */
    private fun startQueryingResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，无法开始轮询")
            return
        }

        // makeTime is read from selectedModule at this moment; a null module or makeTime counts as
        // 60 seconds, which gives a 10-second interval.
        val makeTime = selectedModule?.makeTime ?: 60L
        queryInterval = calculateQueryInterval(makeTime)
        queryErrorCount = 0

        LogUtils.d("VestEightFragment", "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                // Reposted after every run; removeCallbacks in stopQueryingResult is what ends the
                // loop.
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // The first query runs immediately rather than after one interval.
        queryMakeResult()
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    private fun stopQueryingResult() {
        LogUtils.d("VestEightFragment", "停止轮询查询")
        // Removes only pending posts of the current runnable; a query already sent still delivers
        // its callback.
        queryRunnable?.let { queryHandler.removeCallbacks(it) }
        queryRunnable = null
    }

    /**
     * Performs one status query. Responses are handled on the UI thread: processing resets the
     * error count, success and failure stop polling and hide the mask, success also builds the
     * result view, and an unknown status changes nothing. A null body is only logged and does not
     * count as an error.
     */
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，跳过查询")
            return
        }

        LogUtils.d("VestEightFragment", "查询制作结果，请求ID: $makeRequestId")

        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d("VestEightFragment", "查询制作结果成功")
                if (data != null) {
                    val status = data.status
                    val result = data.result
                    val resultList = data.resultList
                    LogUtils.d("VestEightFragment", "制作状态: $status, 结果: $result, 结果列表: $resultList")

                    ThreadUtils.runOnUiThread {
                        when {
                            // isProcessing is tested before isSuccess and isFailed, so a response
                            // flagged as processing keeps polling whatever else it carries.
                            data.isProcessing -> {
                                LogUtils.d("VestEightFragment", "制作仍在处理中，继续轮询")
                                queryErrorCount = 0
                            }
                            data.isSuccess -> {
                                LogUtils.d("VestEightFragment", "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(data)
                            }
                            data.isFailed -> {
                                LogUtils.d("VestEightFragment", "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                ToastUtil.show(requireContext(), "制作失败")
                            }
                            else -> {
                                LogUtils.w("VestEightFragment", "未知制作状态: ${data.status}")
                            }
                        }
                    }
                } else {
                    LogUtils.w("VestEightFragment", "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                ThreadUtils.runOnUiThread {
                    queryErrorCount++
                    LogUtils.e("VestEightFragment", "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    // Polling stops after three errors with no processing, success or failure
                    // response between them. Example: error, error, processing, error leaves the
                    // count at 1.
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e("VestEightFragment", "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    /**
     * Picks the display kind from the selected template, gathers result and resultList into
     * resultImages and shows the result view. Example: a type 2 template gives TYPE_VIDEO, type 1
     * with moduleType 2 gives TYPE_MULTI_IMAGE, and anything else, including no selected template,
     * gives TYPE_SINGLE_IMAGE.
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "处理制作成功结果")
        
        // 1: video, 2: multiple images, 3: single image
        resultType = when {
            selectedModule?.type == 2L -> TYPE_VIDEO
            selectedModule?.type == 1L -> {
                if (selectedModule?.moduleType == 2L) TYPE_MULTI_IMAGE
                else TYPE_SINGLE_IMAGE
            }
            else -> TYPE_SINGLE_IMAGE
        }

        val images = mutableListOf<String>()
        // result is added first, so the single-image view, which shows the first entry, uses it
        // ahead of the list.
        if (!result.result.isNullOrEmpty()) {
            images.add(result.result)
        }
        if (!result.resultList.isNullOrEmpty()) {
            images.addAll(result.resultList)
        }
        resultImages = images
        creationTaskId = makeRequestId

        LogUtils.d("VestEightFragment", "结果类型: $resultType, 结果数量: ${images.size}")

        showResultView()
    }

    private fun showCreatingMask() {
        LogUtils.d("VestEightFragment", "显示制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // A full turn about the icon's centre every 1000 ms, repeated without end at constant
            // speed, until hideCreatingMask clears it.
            val rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 1000L
            rotateAnimation.repeatCount = Animation.INFINITE
            rotateAnimation.interpolator = LinearInterpolator()
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d("VestEightFragment", "隐藏制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    /**
     * Swaps the main content for the result container and fills it according to resultType;
     * unknown values fall back to the single-image view.
     */
    private fun showResultView() {
        LogUtils.d("VestEightFragment", "显示结果页面")
        ThreadUtils.runOnUiThread {
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE
            when (resultType) {
                TYPE_VIDEO -> setupVideoResult()
                TYPE_MULTI_IMAGE -> setupMultiImageResult()
                TYPE_SINGLE_IMAGE -> setupSingleImageResult()
                else -> setupSingleImageResult()
            }
        }
    }

    private fun hideResultView() {
        LogUtils.d("VestEightFragment", "隐藏结果页面")
        ThreadUtils.runOnUiThread {
            // Playback is stopped before the container is hidden, and the results are cleared so a
            // later save finds nothing stale.
            if (binding.resultVideoView.isPlaying) {
                binding.resultVideoView.stopPlayback()
            }
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE
            resultImages = emptyList()
            creationTaskId = ""
        }
    }

    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE
        // With no results an empty URL is handed to GlideUtil.
        val imageUrl = resultImages.firstOrNull() ?: ""
        GlideUtil.load(requireContext(), imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // An empty result list becomes one empty entry so the banner still has a page.
        val images = if (resultImages.isNotEmpty()) resultImages else listOf("")
        val bannerAdapter = BannerStringAdapter(images) { _, _ ->
        }
        binding.resultBannerGallery.setAdapter(bannerAdapter)
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }


    
    
    /**
     * Plays the first result ending in .mp4 in a loop; with none, the video container is shown
     * without a source. Playback starts from the prepared listener only while the activity is
     * neither finishing nor destroyed.
     */
    private fun setupVideoResult() {
        binding.apply {
            resultBannerGallery.visibility = View.GONE
            resultIvSingleImage.visibility = View.GONE
            resultVideoContainer.visibility = View.VISIBLE
            
            // 获取视频URI并播放
            val videoUri = resultImages.find { it.endsWith(".mp4") } ?: ""
            if (videoUri.isNotEmpty()) {
                try {
                    resultVideoView.setVideoURI(Uri.parse(videoUri))
                    resultVideoView.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        // 安全地启动视频播放
                        if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                            binding.resultVideoView.start()
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("VestEightFragment", "视频播放失败", e)
                }
            }
        }
    }
    
    /**
     * Saves at once when storage permission is held, otherwise requests it and saves only after a
     * full grant.
     */
    private fun handleSaveResult() {
        LogUtils.d("VestEightFragment", "开始保存结果")
        
        // 检查存储权限
        if (permissionManager.hasStoragePermission(requireActivity())) {
            LogUtils.d("VestEightFragment", "已有存储权限，直接保存")
            // 有权限，直接保存
            saveResultToLocal()
        } else {
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            // 请求存储权限
            permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d("VestEightFragment", "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w("VestEightFragment", "部分权限获取失败")
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("VestEightFragment", "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    /**
     * Shows the loading dialog, then saves: video mode saves the first .mp4 URL in an IO
     * coroutine, and image mode starts one Glide bitmap load per non-empty URL, each with a
     * SaveResultTarget that gets the shared counters and the total. The dialog is dismissed here
     * only when there is nothing to save.
     */
    private fun saveResultToLocal() {
        LoadingDialogUtils.show(requireContext(), "保存中...")
        
        val resultsToSave = if (resultType == TYPE_VIDEO) {
            // 视频类型
            val videoUri = resultImages.find { it.endsWith(".mp4") } ?: ""
            listOf(videoUri)
        } else {
            // 图片类型
            resultImages
        }

        // Example: a video result with no .mp4 entry becomes a list holding one empty string,
        // which fails the non-empty test and ends with the nothing-to-save toast.
        if (resultsToSave.isNotEmpty() && resultsToSave.any { it.isNotEmpty() }) {
            if (resultType == TYPE_VIDEO) {
                val videoUri = resultsToSave[0]
                CoroutineScope(Dispatchers.IO).launch {
                    saveResultToLocalCoroutine(listOf(videoUri))
                }
            } else { // 图片
                // Shared counter of finished saves, updated by each target
                val finishedCount = Ref.IntRef()
                val failedCount = Ref.IntRef()
                // Empty URLs start no load, so the total passed to each target counts only the
                // non-empty ones.
                val totalCount = resultsToSave.count { it.isNotEmpty() }
                // index is the position in the full list, empty entries included, so indices skip
                // numbers where URLs are empty.
                for ((index, imageUrl) in resultsToSave.withIndex()) {
                    if(imageUrl.isNotEmpty()) {
                        Glide.with(requireContext())
                            .asBitmap()
                            .load(imageUrl)
                            .into(SaveResultTarget(index, this, finishedCount, failedCount, totalCount, imageUrl))
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "没有可保存的内容")
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into the shared Pictures collection and reports
     * whether it worked; devices for which OPPOCompatibilityUtils.isOPPODevice() is true are
     * handed to that helper instead. It returns false when the insert yields no URI, the stream
     * cannot be opened, compression fails or any exception occurs.
     */
    fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        try {
            // 检查是否为OPPO设备，使用增强的图片保存方法
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("VestEightFragment", "检测到OPPO设备，使用增强图片保存方法")
                return OPPOCompatibilityUtils.saveImageEnhanced(requireActivity(), bitmap, fileName)
            }

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from API 29 (Q); on older versions the row is inserted
                // without it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }

            val uri = requireActivity().contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            // A null URI from insert skips the write and falls through to return false.
            uri?.let { imageUri ->
                val outputStream = requireActivity().contentResolver.openOutputStream(imageUri)
                outputStream?.use { stream ->
                    val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    // Returning from inside use closes the stream before the method returns.
                    if (success) {
                        LogUtils.d("VestEightFragment", "图片保存成功: $fileName")
                        return true
                    } else {
                        LogUtils.e("VestEightFragment", "图片压缩失败")
                        return false
                    }
                }
            }
            return false
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "保存图片失败: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        // Turns a validation or processing message into a dialog kind by substring: violation
        // markers give IMAGE_VIOLATION, the too-small size text gives IMAGE_TOO_SMALL, and every
        // other message, including the too-large and file-size texts, gives
        // IMAGE_VALIDATION_ERROR. Violation and too-small dialogs offer gallery and camera; the
        // rest show the raw message.
        LogUtils.d("VestEightFragment", "显示图片验证失败的错误对话框")
        LogUtils.d("VestEightFragment", "错误消息: $errorMessage")

        // 根据错误消息判断具体的错误类型
        val errorType = when {
            // Checked first, so a message containing both a violation marker and a size text is
            // treated as a violation.
            errorMessage.contains("违规") || errorMessage.contains("1008007004") || errorMessage.contains("涉嫌违规") -> {
                LogUtils.d("VestEightFragment", "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            errorMessage.contains("尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("尺寸过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        // 根据错误类型使用不同的显示方式
        when (errorType) {
            ErrorDialog.ErrorType.IMAGE_VIOLATION -> {
                // 违规错误：显示两个按钮
                ErrorDialog.show(requireActivity(), errorType, object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        // 这里可以触发重新选择图片的逻辑，用户使用第一个按钮选择相册
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        // 处理去拍照的逻辑
                        handleTakePhoto()
                    }
                })
            }
            ErrorDialog.ErrorType.IMAGE_TOO_SMALL -> {
                // 尺寸过小错误：显示自定义提示和两个按钮
                ErrorDialog.show(requireActivity(), errorType, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()
                    }
                })
            }
            else -> {
                // 其他错误：使用默认的简单提示
                ErrorDialog.show(requireActivity(), errorType, errorMessage, ImageValidationErrorListener())
            }
        }
    }




    // 当前拍照文件

    // 选择的图片信息

    // 选择的图片URI

    // 选择的视频模板

    // 权限管理器

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        // Validates and processes a picked URI, then tries getImagePath, a copy into private
        // storage, the unified adapter and the compressed output in turn before copying into a
        // selected_image_*.jpg cache file. A path that exists becomes the selection, clears the
        // template and shows a preview.
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")

            // 使用OPPO X Find专用图片验证器验证图片
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult = OPPOXFindImageValidator.validateImage(requireActivity(), uri)

            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 使用图片处理器处理图片
            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), uri)

            if (!processResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${processResult.message}")
                showImageValidationErrorDialog(processResult.message)
                return
            }

            // 使用处理后的URI
            val finalUri = processResult.finalUri ?: uri

            // 兼容不同系统获取图片路径
            var imagePath = permissionManager.getImagePath(requireActivity(), finalUri)

            // 如果无法获取路径，则复制到私有目录并使用文件路径
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(requireActivity(), finalUri)
            }

            // 如果复制失败，尝试使用统一适配器获取路径
            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(requireActivity(), finalUri)
            }

            // 如果还是无法获取，使用处理后的压缩图片路径
            if (imagePath.isNullOrEmpty()) {
                imagePath = processResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }

            // 如果仍然无法获取路径，创建临时文件
            if (imagePath.isNullOrEmpty()) {
                try {
                    val inputStream = requireActivity().contentResolver.openInputStream(finalUri)
                    if (inputStream != null) {
                        inputStream.use { input ->
                            val tempFile = File.createTempFile(
                                "selected_image_",
                                ".jpg",
                                requireContext().cacheDir
                            )
                            FileOutputStream(tempFile).use { output ->
                                input.copyTo(output)
                            }
                            imagePath = tempFile.absolutePath
                            LogUtils.d(TAG, "创建临时文件: $imagePath")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }

            // 验证图片文件是否存在
            if (!imagePath.isNullOrEmpty()) {
                val imageFile = File(imagePath)
                if (!imageFile.exists()) {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(requireContext(), "图片文件不存在，请重试")
                    return
                }

                // 保存选择的图片信息
                selectedImagePath = imagePath
                // The template is cleared so one chosen for a previous image is not reused with
                // this one.
                selectedImageUri = finalUri
                selectedModule = null // 清除之前选择的模板

                // 更新开始创作按钮状态
                updateStartCreateButtonBackground()

                // 更新所有分类列表的选中状态
                updateTemplateSelectionInAllFragments(null)

                LogUtils.d(
                    TAG,
                    "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes"
                )

                // 显示选择的图片到imgAdd
                try {
                    GlideUtil.load(requireContext(), imageFile, binding.imgAdd)
                    LogUtils.d(TAG, "图片已加载到imgAdd")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                    // 如果使用文件加载失败，尝试使用URI加载
                    try {
                        // The URI string is the preview fallback when loading from the file
                        // throws.
                        GlideUtil.load(requireContext(), finalUri.toString(), binding.imgAdd)
                    } catch (e2: Exception) {
                        LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                    }
                }

                // 提示用户选择成功
                ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")

                LogUtils.d(TAG, "=== 图片处理完成 ===")

            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(requireContext(), "无法获取图片，请重试")
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(requireContext(), "处理图片失败: ${e.message}")
        }
    }

    /**
     * 处理拍照和相册选择的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so the previous selection stays.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Also receives camera results launched with REQUEST_TAKE_PHOTO, since both codes
                // are 2001.
                REQUEST_CAMERA -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")

                    // 获取系统类型
                    val isHarmonyOS = XPermissionManager.isHarmonyOS()
                    val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
                    LogUtils.d(TAG, "系统类型: 鸿蒙=$isHarmonyOS, 鸿蒙2.0=$isHarmonyOS2")

                    // 从 currentPhotoFile 获取照片路径
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        // The camera wrote into currentPhotoFile, so the result intent's data is
                        // not read; a null or absent file means no photo was saved.
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $photoPath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")

                        // 使用OPPO X Find专用图片验证器验证图片
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Camera photos are validated by file path rather than by URI, then
                        // processed like gallery images.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(requireActivity(), photoPath)

                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            // 显示错误信息
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }

                        // 使用图片处理器处理图片
                        val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), Uri.fromFile(File(photoPath)))

                        if (!processResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${processResult.message}")
                            // 显示错误信息
                            showImageValidationErrorDialog(processResult.message)
                            return
                        }

                        // 使用处理后的文件路径
                        val finalPath = processResult.compressedPath ?: photoPath
                        // The compressed path and the processed URI replace the originals when the
                        // processor provides them.
                        val finalUri = processResult.finalUri ?: Uri.fromFile(File(photoPath))

                        // 保存选择的图片信息
                        selectedImagePath = finalPath
                        selectedImageUri = finalUri
                        // Clearing the template and the page selection marks forces a fresh
                        // template choice for the new photo.
                        selectedModule = null // 清除之前选择的模板
                        updateTemplateSelectionInAllFragments(null)

                        // 更新开始创作按钮状态
                        updateStartCreateButtonBackground()

                        // 显示选择的图片到imgAdd
                        try {
                            val imageFile = File(finalPath)
                            if (imageFile.exists()) {
                                // The preview loads from the file when it exists, otherwise from
                                // the URI string.
                                GlideUtil.load(requireActivity(), imageFile, binding.imgAdd)
                            } else {
                                GlideUtil.load(
                                    requireActivity(),
                                    finalUri.toString(),
                                    binding.imgAdd
                                )
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        // 提示用户拍照成功
                        ToastUtil.show(requireContext(), "拍照成功，可以点击模板进行制作")
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        // 判空后再打印
                        if (currentPhotoFile != null) {
                            LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                    }
                }

                // Gallery picks keep only the URI; selectedImagePath is set to null so
                // proceedWithImageValidation resolves a path when creation starts.
                REQUEST_GALLERY -> {
                    LogUtils.d(TAG, "相册选择完成")
                    // A missing data URI ends with a toast and leaves the previous selection
                    // unchanged.
                    val uri = data?.data
                    if (uri != null) {
                        LogUtils.d(TAG, "选择的图片URI: $uri")

                        // 保存选择的图片URI
                        selectedImageUri = uri
                        selectedImagePath = null
                        selectedModule = null // 清除之前选择的模板

                        // 更新开始创作按钮状态（虽然不能直接获取路径，但URI存在）
                        updateStartCreateButtonBackground()

                        // 更新所有分类列表的选中状态
                        updateTemplateSelectionInAllFragments(null)

                        // 显示选择的图片到imgAdd
                        try {
                            GlideUtil.load(requireActivity(), uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        // 提示用户选择成功
                        ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    } else {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(requireContext(), "未获取到图片，请重试")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops polling so no further queries are posted once the fragment is destroyed; the
        // spinner and any playing video are stopped after it.
        stopQueryingResult()

        // 停止旋转动画
        binding.ivCreatingIcon.clearAnimation()

        // 释放视频资源
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * 计算下次查询间隔（动态策略）
     * @param makeTime 模板制作耗时（秒）
     * @return 下次查询间隔（毫秒）
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        // Maps makeTime in seconds to milliseconds between queries: up to 30 s gives 5000, up to
        // 60 s gives 10000, up to 120 s gives 15000, and longer gives 20000. Example: makeTime 90
        // falls in the third band, 5000 + 10000 = 15000 ms. Zero and negative values land in the
        // first band.
        return when {
            makeTime <= 30 -> MIN_QUERY_INTERVAL  // ≤30秒：间隔5秒
            makeTime <= 60 -> MIN_QUERY_INTERVAL + 5000  // ≤60秒：间隔10秒
            makeTime <= 120 -> MIN_QUERY_INTERVAL + 10000  // ≤120秒：间隔15秒
            else -> 20000L  // >120秒：间隔20秒
        }
    }

}
