/*
 * Runs a screen where the user picks a photo from the gallery or camera, chooses a template from
 * category tabs, submits a creation job and then polls until the result can be shown and saved.
 * Category data flows from loadTemplateData into a rebuilt pager adapter and tabs, and pages
 * arrive through loadCategoryData and onLoadMore. Start goes through handleStartCreate, the
 * membership and points checks and proceedWithImageValidation, which resolves a local file path
 * and branches on faceNum into either a face-library upload chain or a local-file validation
 * chain. Both chains end in startModuleCreationInCurrentActivity, whose returned request id drives
 * a main-thread Handler poll until a status arrives. Shared state ties the steps together: an
 * image URI must be set before starting, and choosing a new image clears the selected template.
 */
package com.zalberio.nfghddfg.ui.activity

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.JsonObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.CreationPreCheckManager.ErrorType
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implements the fragment load-more callback so category pages can ask this activity for their
 * next page; the activity owns the request bookkeeping and pushes results back into the fragment
 * at the matching pager position.
 */
class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Template and result type codes chosen from module.type and module.moduleType: type 2 gives
     * TYPE_VIDEO, type 1 with moduleType 2 gives TYPE_MULTI_IMAGE, anything else gives
     * TYPE_SINGLE_IMAGE. startModuleCreationInCurrentActivity later maps them to the server's
     * moduleType, where 2 becomes 2 and 1 or 3 become 1.
     */
    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    var TAG = "VestEightActivity"

    // ViewPager2适配器
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Tab id taken from the first top-level tab in loadTemplateData, or 0 when there is none; it
     * is passed unchanged to page loads from the tab and page callbacks.
     */
    private var currentTabId: Long = 0L

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 当前拍照文件
    private var currentPhotoFile: File? = null
    /** 制作前置检查管理器 */
    val preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this)
    /**
     * Counts query failures in the current poll; it is reset when polling starts and whenever a
     * known status (processing, success or failed) comes back, so MAX_QUERY_ERROR_COUNT limits
     * failures in a row rather than in total.
     */
    private var queryErrorCount: Int = 0
    /**
     * Holds the self-reposting poll task so stopQueryingResult can remove its pending post; it is
     * null while no poll is running.
     */
    private var queryRunnable: Runnable? = null
    
    // 选择的图片文件路径（拍照方式）
    private var selectedImagePath: String? = null
    /**
     * Gate for handleStartCreate: set by a gallery or camera result in onActivityResult, and read
     * with !! in the image validation steps, which therefore rely on that earlier null check.
     */
    private var selectedImageUri: Uri? = null

    // 当前选中的模板
    private var selectedModule: SzkjModuleRespAPPVO? = null
    /**
     * Supplies both the category lists and the paged template lists; its callbacks are the only
     * entry points that fill categoryList and the fragments.
     */
    private val categoryDataManager = CategoryDataManager()
    /**
     * Used for face-library upload bookkeeping, the creation submit calls and the result poll.
     */
    private val publicRepository = PublicRepository()

    // 标签页和分类相关
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Per-category paging state keyed by category id, with a null id stored as 0L, so two
     * categories without ids would share one entry. loadTemplateData sets every entry to page 1,
     * onLoadMore stores the requested page, and a failed page load rolls it back by one.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    /**
     * True while a page request for that category is in flight; loadCategoryData refuses a second
     * request for the same category until the callback clears it, whatever page is asked for.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()
    /**
     * Request id returned when a creation job is submitted; empty means no job, and both
     * startQueryingResult and queryMakeResult return early in that case.
     */
    private var makeRequestId = ""
    /**
     * Bound to the main looper, so the poll task and its reposts run on the UI thread, and
     * removeCallbacks in stopQueryingResult cancels pending ones.
     */
    private val queryHandler = Handler(Looper.getMainLooper())

    /**
     * Delay between polls in milliseconds; the 10 second starting value is replaced by
     * calculateQueryInterval each time polling starts.
     */
    private var queryInterval: Long = 10 * 1000L
    /**
     * Third consecutive query error ends the poll, hides the mask and shows a retry toast.
     */
    private val MAX_QUERY_ERROR_COUNT = 3
    // 1: video, 2: multiple images, 3: single image
    private var resultType: Int = TYPE_SINGLE_IMAGE
    
    // 结果图片/视频列表
    private var resultImages: List<String> = emptyList()
    /**
     * Copy of makeRequestId taken when a job succeeds; hideResultView clears it together with the
     * result list.
     */
    private var creationTaskId = ""

    /**
     * Supplies the inflated binding to BaseActivity, which exposes it as binding for every view
     * access in this class.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityVestEightBinding {
        return ActivityVestEightBinding.inflate(inflater)
    }

    /**
     * Order matters here: listeners and the pager callback are registered before any data exists,
     * the start button is painted grey because no template is selected yet, and only then is the
     * category request sent. Any exception from these steps is logged and shown as a toast instead
     * of closing the screen.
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
    /**
     * Installs a placeholder adapter with tab id 0 and no categories so the pager is usable before
     * data arrives; loadTemplateData later swaps in a real adapter. The page-change callback is
     * registered on the ViewPager itself, so it survives that swap.
     */
    private fun setupViewPager() {
        LogUtils.d(TAG,"设置ViewPager2和TabLayout")

        categoryPagerAdapter = VestEightCategoryPagerAdapter(this, 0L, emptyList()) { module, position ->
            handleTemplateItemClick(module, position)
        }

        binding.viewPager.adapter = categoryPagerAdapter

        // When a page becomes current, this requests page 1 for its category only if the fragment
        // is empty and nothing is loading for that category; pages that already hold data are left
        // alone.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The callback can fire while categoryList is still empty or shorter than the
                // adapter, so positions outside the list are ignored.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0L
                    LogUtils.d(TAG,"ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 使用 post 确保 Fragment 已经创建和显示
                    binding.viewPager.post {
                        // Fragment lookup happens inside the posted block, after the pager has had
                        // a layout pass; a lookup that throws is treated like a fragment that does
                        // not exist yet.
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG,"ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        // 如果 fragment 存在但没有数据且没有在加载中，触发加载
                        if (fragment != null && !hasData && !isLoading) {
                            // Example: switching to position 2 for the first time finds an empty
                            // fragment and no loading flag, so page 1 of that category is
                            // requested with currentTabId.
                            LogUtils.d(TAG,"ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果 fragment 还没创建，延迟一下再检查
                            binding.viewPager.postDelayed({
                                // Single retry after 100 ms for a fragment that did not exist at
                                // the first check; if it is still missing, no further attempt is
                                // made from this callback.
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

    /**
     * Rebuilds the tab strip for the current categoryList, ties it to the pager and installs a
     * selection listener. It runs inside loadTemplateData after the new adapter is set, and relies
     * on categoryList already holding the new categories.
     */
    private fun setupTabLayout() {
        // 设置TabLayout与ViewPager2联动
        LogUtils.d(TAG,"设置TabLayout，分类数量: ${categoryList.size}")

        // 禁用所有选中指示器
        binding.tabLayout.setSelectedTabIndicator(null)
        // The indicator is removed, made transparent and given zero height, so no selection line
        // shows whichever of these the TabLayout version honours.
        binding.tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        binding.tabLayout.setSelectedTabIndicatorHeight(0)

        // 尝试禁用ripple effect（某些版本可能不支持）
        try {
            // Any exception from the ripple call is caught and only logged, so tab setup continues
            // without it.
            binding.tabLayout.setTabRippleColorResource(android.R.color.transparent)
        } catch (e: Exception) {
            LogUtils.d(TAG,"setTabRippleColorResource方法不可用，使用其他方法")
        }

        // Unselected tabs use a grey text colour and the selected tab uses white, which is the
        // only visual cue left once the indicator is hidden.
        binding.tabLayout.setTabTextColors(
            Color.parseColor("#AEAEAE"),  // 未选中：#AEAEAE
            Color.WHITE         // 选中：白色
        )
        // Existing tabs are dropped first, so calling this again after a reload does not leave
        // tabs from the previous category list.
        binding.tabLayout.removeAllTabs()

        categoryList.forEach { category ->
            val tab = binding.tabLayout.newTab().setText(category.name)
            binding.tabLayout.addTab(tab)
        }

        // 关联TabLayout与ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            if (position < categoryList.size) {
                // The mediator names each tab from categoryList using the same size guard as the
                // other callbacks, so tab labels stay in step with pager positions.
                tab.text = categoryList[position].name
            }
        }.attach()

        // 清除所有Tab的背景
        binding.tabLayout.post {
            // Runs after the tab views exist; backgrounds are cleared here once and again in every
            // listener callback, because selection changes can restore a background.
            val tabCount = binding.tabLayout.tabCount
            for (i in 0 until tabCount) {
                val tab = binding.tabLayout.getTabAt(i)
                tab?.view?.background = null
                tab?.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // 设置TabLayout点击监听
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Selecting a tab moves the pager, which also fires onPageSelected, so two posted
            // checks can run for one switch. Whichever starts the load first sets the loading flag
            // for that category, and the second check then sees isLoading true and does nothing.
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
                        // Same empty-and-idle test as the page callback: page 1 is requested only
                        // for an existing fragment that reports no data while its category is not
                        // loading.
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

            // Unselect and reselect only clear the tab background; neither changes the pager or
            // loads data.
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
        // Wraps the adapter's lookup so a missing or not-yet-created fragment becomes null;
        // callers skip the fragment on null rather than failing.
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e(TAG,"获取Fragment失败: ${e.message}")
            null
        }
    }
    
    /**
     * Wires the main screen buttons: the add-image area and the right-hand gallery button both
     * lead to handleAddImage, the left camera button to handleTakePhoto, and two buttons open
     * other activities without passing extras.
     */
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
     * The recreate button only hides the result view; the chosen image URI, path and template stay
     * set, so Start can submit the same inputs again.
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


    /**
     * Sends a second category request after the one started in initView; whichever response
     * arrives later rebuilds the adapter, tabs and per-category maps again.
     */
    override fun initData() {
        LogUtils.d(TAG, "初始化数据")

        // 加载分类数据
        loadTemplateData()
    }

    /**
     * Runs on every resume, including the first one, and refreshes the user record so the points
     * check in checkUserPointsAndProceed can use the refreshed value.
     */
    override fun onResume() {
        super.onResume()


        updateLeftUsageDisplay()
    }

    private fun handleStartCreate() {
        LogUtils.d(TAG, "=== 开始制作按钮被点击 ===")

        // Image is checked before template, so with neither chosen the user is asked for the image
        // first.
        if (selectedImageUri == null) {
            // 提示请先选择图片
            ToastUtil.show(this@VestEightActivity, "请先选择一张图片")
            return
        }

        if (selectedModule == null) {
            // 提示请先选择模板
            ToastUtil.show(this@VestEightActivity, "请先选择一个模板")
            return
        }

        LogUtils.d(TAG, "开始制作，模板ID: ${selectedModule!!.id}, 模板名称: ${selectedModule!!.name}")

        // 检查模板是否有人脸 - 使用空安全处理
        val hasFace = (selectedModule!!.faceNum ?: 0L) > 0L
        LogUtils.d(TAG, "是否有人脸: $hasFace")

        // Only templates with at least one face go through checkMembershipPermission; that method
        // ends in proceedWithImageValidation when the user may create, or sends them to buy
        // points.
        if (hasFace) {
            LogUtils.d(TAG, "有人脸，检查会员权限")
            // 有人脸：检查会员权限
            checkMembershipPermission(selectedModule!!)
        } else {
            LogUtils.d(TAG, "没有人脸，直接进入图片验证流程")
            // 没有人脸：直接进入图片验证流程
            proceedWithImageValidation(selectedModule!!)
        }
    }

    /**
     * 更新开始制作按钮背景色
     */
    private fun updateStartCreateButtonBackground() {
        // Builds a fresh rounded drawable on each call; the colour depends only on whether a
        // template is selected, not on whether an image has been picked.
        val isModuleSelected = selectedModule != null

        // 获取通用GradientDrawable
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // Corner radius is 24 dp converted to pixels, for example 24 × 3.0 = 72 px on a density-3
        // screen.
        gradientDrawable.cornerRadius = 24 * resources.displayMetrics.density

        // 根据选中状态设置背景色
        if (isModuleSelected) {
            gradientDrawable.setColor(Color.parseColor("#65EEC9"))
        } else {
            gradientDrawable.setColor(Color.parseColor("#666666"))
        }

        // 设置背景
        binding.tvStartCreate.background = gradientDrawable
        LogUtils.d(TAG, "更新开始制作按钮背景色，模板已选中: $isModuleSelected")
    }

    internal fun handleAddImage() {
        LogUtils.d(TAG, "处理添加图片")

        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }

        // 打开相册
        try {
            // The picked image comes back through onActivityResult with REQUEST_PICK_IMAGE, where
            // it replaces the current image and clears the template choice.
            val intent = permissionManager.openGallery(this)
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败: ${e.message}")
        }
    }

    private fun requestStoragePermission() {
        // Only a full grant re-enters handleAddImage; a partial grant is ignored without a
        // message, while a denial shows a toast.
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(granted: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    LogUtils.d(TAG, "存储权限获取成功")
                    // 权限获取成功后打开相册
                    handleAddImage()
                }
            }

            override fun onDenied(denied: MutableList<String>, never: Boolean) {
                LogUtils.d(TAG, "存储权限被拒绝")
                ToastUtil.show(this@VestEightActivity, "需要存储权限才能选择图片")
            }
        })
    }

    private fun loadTemplateData() {
        LogUtils.d(TAG, "开始加载分类数据")

        // 使用CategoryDataManager获取分类数据
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            // Handles the category response: returns after an empty-state toast when there are no
            // second-level categories, otherwise stores the tab id and list, resets paging state,
            // then rebuilds the pager and tabs on the UI thread and loads the first category.
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categoryList: List<SzkjModuleCategoryRespAPPVO>
            ) {
                LogUtils.d(
                    TAG,
                    "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}"
                )

                // An empty category list leaves the old adapter and tabs in place and shows only a
                // toast.
                if (categoryList.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }

                // Example: tabList with one entry whose id is null gives tab id 0; an empty
                // tabList also gives 0.
                val tabId = if (tabList.isNotEmpty()) tabList[0].id ?: 0L else 0L
                currentTabId = tabId
                this@VestEightActivity.categoryList = categoryList
                LogUtils.d(
                    TAG,
                    "使用tabId: $tabId, 分类数量: ${categoryList.size}"
                )

                // 初始化分类页码管理
                categoryList.forEach { category ->
                    val categoryId = category.id ?: 0L
                    // Every category starts at page 1, not loading and with more data assumed,
                    // discarding any state from an earlier response.
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryHasMoreMap[categoryId] = true
                }

                // View work is posted to the UI thread because this callback is not assumed to run
                // there.
                runOnUiThread {
                    // 初始化ViewPager2
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        this@VestEightActivity, tabId, this@VestEightActivity.categoryList
                    ) { module, position -> handleTemplateItemClick(module, position) }

                    // Setting a new adapter creates new fragments, so later fragment lookups by
                    // position resolve against this adapter.
                    binding.viewPager.adapter = categoryPagerAdapter
                    setupTabLayout()

                    // 加载第一个分类的数据
                    if (categoryList.isNotEmpty()) {
                        // The first category is requested here at position 0; the loading flag
                        // this sets stops the page callback's own check for position 0 from
                        // sending a duplicate request.
                        val firstCategoryId = categoryList[0].id ?: 0L
                        loadCategoryData(firstCategoryId, tabId, 1, 0)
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
     * Requests one page of 20 templates for a category and hands a non-empty page to the fragment
     * at position along with its page number. The per-category loading flag is set before the
     * request and cleared in both callbacks, so a second call for the same category in between
     * returns at once.
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        LogUtils.d(
            TAG,
            "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page"
        )

        // 检查是否正在加载
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }

        // Flag is set before the asynchronous call so a load-more or tab switch arriving meanwhile
        // is rejected by the guard above.
        categoryLoadingMap[categoryId] = true

        // 使用CategoryDataManager获取模板数据
        categoryDataManager.getModuleList(
            tabId, categoryId, page, 20,
            object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")

                    // Cleared before the empty check so an empty page still frees the category for
                    // later requests.
                    categoryLoadingMap[categoryId] = false

                    // An empty page marks the category as exhausted and returns without calling
                    // the fragment, so the fragment keeps its current list.
                    if (moduleList.isEmpty()) {
                        categoryHasMoreMap[categoryId] = false
                        LogUtils.d(TAG, "分类 $categoryId 没有更多数据")
                        return
                    }

                    // 保存数据到Fragment中
                    runOnUiThread {
                        // The fragment is looked up by the position captured when the request was
                        // made; if it no longer exists, the page is dropped with a warning.
                        val fragment = getFragmentAtPosition(position)
                        if (fragment != null) {
                            fragment.setTemplateData(moduleList.toMutableList(), page)
                        } else {
                            LogUtils.w(TAG, "无法获取Fragment，position: $position")
                        }
                    }
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                    // Clearing the flag and resetting the fragment lets the same page be requested
                    // again later.
                    categoryLoadingMap[categoryId] = false

                    // 重置Fragment的加载状态
                    val fragment = getFragmentAtPosition(position)
                    if (fragment != null) {
                        fragment.resetLoadingState()
                    }

                    // 回退页码
                    if (page > 1) {
                        // Rolls the stored page back so it matches the last page that loaded, for
                        // example a failed page 3 leaves 2 stored; a failed page 1 leaves the map
                        // unchanged.
                        categoryPageMap[categoryId] = page - 1
                    }
                }
            }
        )
    }

    /**
     * Called by a category fragment with the page it wants; the category's pager position is found
     * by id because the fragment does not pass it.
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        LogUtils.d(
            TAG,
            "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page"
        )

        // 找到对应的分类位置
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // 更新页码
            categoryPageMap[categoryId] = page
            // The stored page is updated before loading so an error callback can roll it back from
            // the right number.
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e(TAG, "未找到对应的分类，categoryId: $categoryId")
        }
    }

    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")

        // Only a toast is shown on the UI thread; no view switches to an empty layout.
        runOnUiThread {
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }

    /**
     * 处理模板项点击
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "=== 点击模板item开始 ===")
        LogUtils.d(TAG, "模板名称: ${module.name}, position: $position")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板类型: ${module.type}")
        LogUtils.d(TAG, "模板积分: ${module.points}")
        LogUtils.d(TAG, "人脸数量: ${module.faceNum}")
        LogUtils.d(TAG, "是否免费: ${module.isFree}")

        // A template click just records the selection and refreshes the button and highlights; it
        // does not require an image, and position is used only for logging.
        val moduleId = module.id
        val moduleName = module.name

        // 更新选中状态
        selectedModule = module

        // 更新按钮背景色
        updateStartCreateButtonBackground()

        // 更新所有Fragment中的模板选中状态
        updateTemplateSelectionInAllFragments(moduleId)

        LogUtils.d(TAG, "模板已选中，模板ID: $moduleId, 模板名称: $moduleName")
        LogUtils.d(TAG, "=== 点击模板item结束 ===")
    }

    /**
     * 更新所有Fragment中的模板选中状态
     */
    private fun updateTemplateSelectionInAllFragments(moduleId: Long?) {
        // Visits every category position so the same template id is highlighted wherever it
        // appears; positions whose fragment does not exist are skipped. Passing null clears
        // highlights after a new image is chosen.
        for (position in 0 until categoryList.size) {
            val fragment = getFragmentAtPosition(position)
            fragment?.updateTemplateSelection(moduleId)
        }
    }

    /**
     * Decides whether a face template may be created, in this order: free template, active member,
     * required points above zero, otherwise allowed. Example: a paid template for a non-member
     * with points null gives 0 required points and goes straight to image validation.
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "=== 检查会员权限 ===")

        // 检查模板是否免费（优先检查）
        if (module.isFree) {
            // Free templates bypass both the membership and the points checks.
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithImageValidation(module)
            return
        }

        // 检查用户会员状态
        val userInfoManager = UserInfoManager.getInstance()

        // Membership comes from UserInfoManager's current state; no network refresh is done here.
        if (userInfoManager.isActiveMember) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            proceedWithImageValidation(module)
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")

            // 获取模板所需积分
            val requiredPoints = module.points ?: 0L

            // Only a positive point requirement leads to the balance check; zero or missing points
            // let the user continue.
            if (requiredPoints > 0) {
                LogUtils.d(TAG, "模板需要积分: $requiredPoints，检查用户积分")
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d(TAG, "模板积分为0，直接进入制作流程（审核页简化流程）")
                proceedWithImageValidation(module)
            }
        }
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }

    /**
     * 检查用户积分并继续流程
     */
    private fun checkUserPointsAndProceed(module: SzkjModuleRespAPPVO, requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")

        // With cached user info the comparison is done at once; otherwise the user record is
        // fetched and the pending module and requirement are handed to CheckUserPointsCallback.
        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")

            // Example: 50 points against a requirement of 30 continues to image validation; 20
            // points against 30 goes to the purchase branch.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                // 继续上一步的流程（如开始制作）
                proceedWithImageValidation(module)
            } else {
                // 积分不足，跳转到积分购买页面（根据免费状态）
                LogUtils.d(TAG, "积分不足")
                // When Const.isFree is false the purchase screen opens with the current balance as
                // the points extra; otherwise only a toast explains that points are disabled.
                if (!Const.isFree) {
                    val intent = Intent(this, MFCPointsBuyActivity::class.java).apply {
                        putExtra("points", userPoints) // 传递当前积分
                    }
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到积分购买界面")
                } else {
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存用户信息，需要获取
            LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
            // Loading dialog is shown before the user info request; this method does not dismiss
            // it.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(CheckUserPointsCallback(requiredPoints, this, module))
        }
    }
    
    /**
     * 继续图片验证流程
     * @param module 模板数据
     */
    internal fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "=== 开始图片验证流程 ===")


        // 优先使用权限管理器获取的路径
        var imagePath = permissionManager.getImagePath(this, selectedImageUri!!)
        LogUtils.d(TAG, "获取到的图片路径: $imagePath")

        // 如果权限管理器返回空，尝试直接从URI获取
        if (imagePath.isNullOrEmpty()) {
            // Second attempt uses the URI directly: a file URI gives its path, a content URI goes
            // through ImagePathAdapter and then, if needed, a copy into the cache directory.
            LogUtils.w(TAG, "getImagePath返回空，尝试从URI获取路径")
            if (selectedImageUri!!.scheme == "file") {
                imagePath = selectedImageUri!!.path
                LogUtils.d(TAG, "从file scheme获取路径: $imagePath")
            } else if (selectedImageUri!!.scheme == "content") {
                try {
                    // 使用统一的方法获取图片路径
                    imagePath = ImagePathAdapter.getUnifiedImagePath(this, selectedImageUri!!)
                    if (imagePath.isNullOrEmpty()) {
                        // 如果转换失败，创建临时文件
                        val inputStream = contentResolver.openInputStream(selectedImageUri!!)
                        // If openInputStream returns null, the use block is skipped and imagePath
                        // stays empty for the next fallback.
                        inputStream?.use { input ->
                            val tempFile = java.io.File.createTempFile("temp_image_", ".jpg", cacheDir)
                            tempFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                            // The copy is named with a temp_image_ prefix and a .jpg suffix in
                            // cacheDir; this method does not delete it.
                            imagePath = tempFile.absolutePath
                            LogUtils.d(TAG, "创建临时文件: $imagePath")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }
        }

        // 更新全局变量供其他地方使用
        if (!imagePath.isNullOrEmpty()) selectedImagePath = imagePath

        // 优先使用selectedImagePath，确保一致性
        var actualImagePath = imagePath ?: ""
        // If this call found nothing but an earlier camera result stored a path, that stored path
        // is used. Gallery picks set selectedImagePath to null, so a previous image's path is not
        // reused for a new URI.
        if (actualImagePath.isEmpty() && !selectedImagePath.isNullOrEmpty()) {
            actualImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $actualImagePath")
        }
        // Last fallback copies the content again under a different prefix and also stores the
        // result in selectedImagePath for later steps.
        if (actualImagePath.isEmpty()) {
            LogUtils.w(TAG, "无法直接获取图片路径，尝试从URI创建临时文件")
            // 最后尝试：创建临时文件供后续使用
            try {
                val inputStream = contentResolver.openInputStream(selectedImageUri!!)
                inputStream?.use { input ->
                    val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    actualImagePath = tempFile.absolutePath
                    selectedImagePath = actualImagePath
                    LogUtils.d(TAG, "创建临时文件用于验证: $actualImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }

        // No resolved path stops the flow with a toast; no dialog or mask has been shown yet, so
        // nothing needs hiding.
        if (actualImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法继续")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return@proceedWithImageValidation
        }

        LogUtils.d(TAG, "开始制作，模板ID: ${module.id}, 图片路径: $actualImagePath")

        // 根据模板的faceNum字段决定后续流程
        val faceNum = module.faceNum ?: 0L
        // A positive faceNum goes to the face-library chain; zero or null uses
        // validateAndProceedWithCreation with the selected URI.
        if (faceNum > 0) {
            LogUtils.d(TAG, "模板有人脸，使用人脸库制作模式")

            // 有faceNum，直接走人脸库流程
            detectFaceAndStartCreationWithFaceLibrary(module, actualImagePath)
        } else {
            LogUtils.d(TAG, "模板无人脸，使用本地文件制作模式")

            // 无faceNum，直接走本地文件制作流程
            validateAndProceedWithCreation(module, actualImagePath, selectedImageUri!!)
        }
    }

    /**
     * 使用人脸库制作方式的人脸检测
     * @param module 模板数据
     * @param imagePath 图片路径
     */
    internal fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        // Converts a content URI string to a file path if possible, reuses a cached face id for
        // that path if one exists, and otherwise runs the pre-check and uploads the image to the
        // face library.
        var finalImagePath = imagePath
        LogUtils.d(TAG, "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")

        // 确保使用正确的文件路径
        finalImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            // 使用ImagePathAdapter将URI转换为文件路径
            val uri = Uri.parse(imagePath)
            ImagePathAdapter.getUnifiedImagePath(this, uri) ?: imagePath
        } else {
            imagePath
        }
        LogUtils.d(TAG, "最终使用的图片路径: $finalImagePath")

        // 首先检查缓存中是否有相同路径的人脸ID
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(this, finalImagePath)
        // A cache hit skips the pre-check, upload and add steps entirely and only fetches the face
        // URL before submitting the job.
        if (cachedFaceId != null) {
            LogUtils.d(TAG, "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            // 直接使用缓存的faceId获取URL并跳转
            getFaceUrlAndNavigate(module, cachedFaceId)
            return@detectFaceAndStartCreationWithFaceLibrary
        }

        LogUtils.d(TAG, "未找到缓存的人脸ID，走正常上传流程")

        // 确定模板类型
        val templateType = when {
            // Example: type 2 is video whatever moduleType holds; type 1 with moduleType 2 is
            // multi-image; type 1 with moduleType 1, or any other combination, is single image.
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        LogUtils.d(TAG, "模板类型: $templateType")

        // 执行预检测
        preCheckManager.startPreCheck(finalImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            // Upload starts only after the pre-check passes, using the converted path rather than
            // the original argument.
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "人脸检测通过，开始上传图片到人脸库")
                uploadImageToFaceLibrary(module, finalImagePath)
            }

            // Storage and network errors offer a retry that calls this method again with the
            // original imagePath, which repeats the conversion, cache lookup and pre-check. Error
            // types not listed below are logged and nothing else happens.
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "检测失败: $errorType, $message")
                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        // 使用CreationPreCheckManager提供的方法
                        preCheckManager.showErrorDialog(
                            errorType,
                            onCloseClick = { },
                            onMainActionClick = {
                                // 打开存储设置
                                preCheckManager.openStorageSettings()
                            },
                            onSecondaryActionClick = {
                                // 重试人脸检测和上传
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        // 使用CreationPreCheckManager提供的方法
                        preCheckManager.showErrorDialog(
                            errorType,
                            onCloseClick = { },
                            onMainActionClick = { preCheckManager.openNetworkSettings() },
                            onSecondaryActionClick = {
                                // 直接重试人脸检测和上传
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    // Fixed text is shown for an image that is too small; its main action reopens
                    // the gallery, and the other two buttons only close the dialog.
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // 使用ErrorDialog显示图片过小错误
                        ErrorDialog.show(
                            this@VestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onCloseClick() {
                                    // 用户点击关闭按钮
                                }

                                override fun onMainActionClick() {
                                    // 点击"重新选择"按钮，重新选择图片
                                    handleAddImage()
                                }

                                override fun onSecondaryActionClick() {
                                    // 关闭弹窗
                                }
                            }
                        )
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * 显示未检测到人脸对话框
     * 使用ErrorDialogUtils来显示，支持相册选择和拍照功能
     */
    private fun showNoFaceDetectedDialog() {
        // Main action reopens the gallery and the secondary action starts the camera, so the user
        // can replace the image straight from the dialog.
        ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d(TAG, "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                // 执行相册选择
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                // 执行拍照功能
                handleTakePhoto()
            }
        })
    }

    /**
     * 处理拍照功能
     * 包含相机权限的检查和请求，以及拍照
     */
    internal fun handleTakePhoto() {
        LogUtils.d(TAG, "=== 开始处理拍照 ===")


        // 检查权限 - 无论什么版本都需要检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            // Permission is requested through the same manager on every OS version; the photo is
            // taken only when every requested permission is granted.
            LogUtils.w(TAG, "没有相机权限，请求权限")

            // 使用XPermission请求权限（所有版本）
            permissionManager.requestCameraPermission(this, object : com.hjq.permissions.OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    if (allGranted) {
                        // 权限通过，执行对应功能
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@VestEightActivity, "需要相机权限才能拍照")
                    }
                }

                // doNotAskAgain selects the message that points the user to system settings.
                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    val message = if (doNotAskAgain) {
                        "相机权限被拒绝，请在设置中手动开启"
                    } else {
                        "需要相机权限才能拍照"
                    }
                    ToastUtil.show(this@VestEightActivity, message)
                }
            })
        } else {
            LogUtils.d(TAG, "已有相机权限，直接拍照")
            // 已有权限，直接执行拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d(TAG, "=== 处理拍照流程结束 ===")
    }

    /**
     * 执行拍照功能
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d(TAG, "开始执行拍照")
            LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")

            // 检查是否是鸿蒙系统
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            val isHarmonyOS = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmonyOS, 鸿蒙2.0: $isHarmonyOS2")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            // The target file is created before the camera starts and kept in currentPhotoFile,
            // because onActivityResult reads the photo from that file rather than from the
            // returned intent.
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")

            // 针对鸿蒙2.0特殊处理
            if (isHarmonyOS2) {
                // The OS-variant branch has a second camera-intent fallback; the standard branch
                // only shows an error when no intent is available.
                handleHarmony2TakePhoto()
            } else {
                // 标准拍照流程
                handleStandardTakePhoto()
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }


    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")
            
            // 优先使用系统相机API
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent from openCamera means no camera intent was built; only this branch
            // then builds one by hand.
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                
                // 备用方案：使用第三方相机
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // FileProvider.getUriForFile requires a provider declared with the authority
                // packageName + ".fileprovider" that covers the photo's directory; otherwise it
                // throws, and the catch below turns that into a toast.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName + ".fileprovider", currentPhotoFile!!))
                // Read and write grants let the camera app write the photo into the URI this app
                // owns.
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(captureIntent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // 优先使用系统相机
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent ends the attempt with a toast; no fallback intent is tried on this
            // path.
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                    LogUtils.e(TAG, "标准相机启动失败")
                    ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")
        // 验证图片文件是否存在
        val imageFile = File(imagePath)
        // Missing file stops the upload before the loading dialog is shown, so nothing needs
        // dismissing.
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择")
            return
        }
        // A template without faces skips the face library and goes to the local-file chain with a
        // file URI for the same image.
        if ((module.faceNum ?: 0L) == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            val originalUri = Uri.fromFile(imageFile)
            validateAndProceedWithCreation(module, imagePath, originalUri)
            return
        }
        val originalUri = Uri.fromFile(imageFile)
        // The loading dialog opened here stays up through the add and face-id steps, and each
        // failure path on the way dismisses it.
        LoadingDialogUtils.show(this, "正在上传图片...")
        ImageUploadManager.uploadImage(this, originalUri, "face", object : ImageUploadManager.UploadCallback {
            // Progress only rewrites the dialog text, for example to the upload message followed
            // by 45%.
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传成功: $response")
                // 解析上传结果，获取图片URL
                val (isSuccess, imageUrl) = parseImageUrl(response)
                // On success the second value is the image URL; on failure it holds the server
                // message or a local error text.
                if (isSuccess) {
                    LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                    // 添加图片到人脸库
                    addImageToFaceLibrary(module, imageUrl, imagePath)
                } else {
                    LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                    LoadingDialogUtils.dismiss()
                    
                    // 检查是否为照片违规（通过错误信息判断）
                    if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                        // The text is treated as a violation if it contains the numeric code
                        // string or the word for violation; the return value is not used here
                        // because IMAGE_VIOLATION is always passed and so the helper always
                        // returns true.
                        checkAndHandlePhotoViolationError(FaceErrorHandler.ErrorCode.IMAGE_VIOLATION, imageUrl)
                    } else {
                    ToastUtil.show(this@VestEightActivity, "图片上传失败: $imageUrl")
                    }
                }
            }

            // Transport failures show the raw error text in a toast, after the dialog is
            // dismissed.
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                
                // 直接显示原始错误信息
                ToastUtil.show(this@VestEightActivity, "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 解析图片URL（返回Pair<成功标志, 图片URL或错误信息>）
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        // Reads a JSON upload response and returns a success flag with either the image URL or an
        // error text. A violation code or message is checked before the success codes, so a
        // violation response is a failure even if its code field would count as success.
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            val json = JSONObject(response)
            val code = json.optInt("code", -1)
            val msg = json.optString("msg", "")
            val data = json.optString("data", "")
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            when {
                code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || msg.contains("1008007004") || msg.contains("违规") -> {
                    LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
                // Both 0 and 200 count as success, but only when data passes isValidImageUrl; for
                // example code 0 with an empty data field returns false with an invalid-URL text.
                code == 0 || code == 200 -> {
                    LogUtils.d(TAG, "服务器返回成功，code: $code")
                    if (data.isNotEmpty() && isValidImageUrl(data)) {
                        LogUtils.d(TAG, "提取到有效的图片URL: $data")
                        Pair(true, data)
                    } else {
                        LogUtils.e(TAG, "成功响应但data字段无效: $data")
                        Pair(false, "图片URL无效")
                    }
                }
                else -> {
                    // Any other code returns the server's msg, which may be empty because
                    // optString falls back to an empty string.
                    LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            // A body that is not JSON is accepted when the whole string looks like a URL, so a
            // plain https string returns true with that string.
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                Pair(true, response)
            } else {
                LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
                Pair(false, "解析图片URL失败")
            }
        }
    }

    /**
     * 验证图片URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误信息格式
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            // Checks are substring matches over the whole string: one containing all of code, msg
            // and data, or one of the listed code strings or the violation word, is rejected.
            // Otherwise only http, https and file prefixes pass, so a relative path or an ftp
            // string returns false.
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 检查是否包含照片违规错误码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查URL格式是否合理
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 添加图片到人脸库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 验证图片URL是否有效
        if (!isValidImageUrl(imageUrl)) {
            // The URL is checked again here because this method can be reached with any string; a
            // rejected URL ends the chain and dismisses the loading dialog.
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this, "图片处理失败，请重新选择")
            return
        }
        
        // 保持加载弹框显示，更新消息
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        // 调用添加图片到人脸库的接口
        publicRepository.addUserImg(
            imageUrl,
            imageUrl,
            object : BaseRepository.OnResponseListener<Boolean> {
                // The same URL is sent as both arguments of addUserImg. Only an explicit true
                // continues to the face-id lookup; false or null dismisses the dialog with a
                // failure toast.
                override fun onSuccess(data: Boolean?) {
                    if (data == true) {
                        LogUtils.d(TAG, "图片添加到人脸库成功")
                        // 获取人脸ID并开始制作
                        getFaceIdAndStartCreation(module, imageUrl, imagePath)
                    } else {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, "图片添加到人脸库失败")
                    }
                }
                
                // Errors that read as no face detected open the face dialog with gallery and
                // camera actions; other errors show the message in a toast.
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    // 检查是否为未检测到人脸的错误
                    if (isFaceDetectionError(errorMsg)) {
                        showNoFaceDetectedDialog()
                    } else {
                        ToastUtil.show(this@VestEightActivity, "图片添加到人脸库失败: $errorMsg")
                    }
                }
            }
        )
    }
    
    /**
     * 检查是否为人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Matching is case-sensitive and by substring, so "No face" with a capital N would not
        // match and would fall through to the generic toast.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") || 
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 检查是否为照片违规错误，并显示专用弹窗
     * @param code 错误码
     * @param msg 错误信息
     * @return 是否为照片违规错误并已处理
     */
    private fun checkAndHandlePhotoViolationError(code: Int, msg: String): Boolean {
        // Returns true and shows the violation dialog when the code equals FaceErrorHandler's
        // violation code or the message contains the code string or the violation word; otherwise
        // it returns false and shows nothing.
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || msg.contains("1008007004") || msg.contains("违规")) {
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            LoadingDialogUtils.dismiss()
            
            // 显示专用的错误弹窗，支持相册和拍照操作
            ErrorDialog.show(this, ErrorDialog.ErrorType.IMAGE_VIOLATION, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击了关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                    // 打开相册选择
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                    // 打开拍照
                    handleTakePhoto()
                }
            })
            // The dialog's main action reopens the gallery and its secondary action starts the
            // camera.
            return true
        }
        return false
    }

    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Finds the face id of the just-added image by listing the user's library and matching the
        // URL exactly as a string, then stores an MD5-to-id mapping for the local file and submits
        // the job.
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 保持加载弹框显示，更新消息
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        // 调用获取人脸库列表的接口，根据图片URL匹配人脸ID
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
                // A null or empty list, or no exact URL match, ends the chain with a retry toast;
                // there is no second attempt.
                if (data != null && data.isNotEmpty()) {
                    // 根据图片URL匹配人脸信息
                    val faceInfo = data.find { it.url == imageUrl }
                    if (faceInfo != null && faceInfo.id != null) {
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${faceInfo.id}, URL: ${faceInfo.url}")
                        // 保存MD5到人脸ID的映射关系，用于缓存
                        if (imagePath.isNotEmpty()) {
                            // The MD5 of the local file is the cache key; if it cannot be
                            // computed, the job still proceeds, only without a cache entry.
                            val md5 = FaceIdCacheManager.calculateMD5(imagePath)
                            if (md5 != null && faceInfo.id != null) {
                                FaceIdCacheManager.saveFaceIdMapping(this@VestEightActivity, md5, faceInfo.id!!)
                                LogUtils.d(TAG, "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${faceInfo.id}")
                            }
                        }
                        // 开始制作，faceId是必须的
                        LoadingDialogUtils.dismiss()
                        // The loading dialog is dismissed just before the creation mask appears in
                        // navigateToCreationProgressWithFace.
                        navigateToCreationProgressWithFace(module, faceInfo.id!!, imageUrl)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")
                        // 没有找到人脸ID，提示用户重试
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, "未找到人脸信息，请重试")
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空")
                    // 没有获取到人脸库列表，提示用户重试
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@VestEightActivity, "人脸库列表为空，请重试")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 获取人脸库列表失败，提示用户重试
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@VestEightActivity, "获取人脸信息失败: $errorMsg")
            }
        })
    }

    /**
     * 获取人脸URL并跳转
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        // Used after a cache hit: finds the URL for the cached face id and submits the job. Every
        // outcome, including an empty list, a missing match or a request error, still submits the
        // job, using an empty URL where none is found.
        LogUtils.d(TAG, "=== 获取人脸URL并跳转 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")

        // 调用公共接口获取人脸列表，找到对应的URL
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                if (data != null && data.isNotEmpty()) {
                    // Matching here is by id, the reverse of getFaceIdAndStartCreation, which
                    // matches by URL.
                    val faceData = data.find { it.id == faceId }
                    // In navigateToCreationProgressWithFace the URL is only written to the log, so
                    // an empty string does not change the submitted job.
                    if (faceData != null && faceData.url != null) {
                        val faceImageUrl = faceData.url
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${faceData.id}, URL: $faceImageUrl")

                        // 使用找到的人脸URL跳转
                        navigateToCreationProgressWithFace(module, faceId, faceImageUrl!!)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸URL，使用空URL")
                        navigateToCreationProgressWithFace(module, faceId, "")
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 即使获取失败，也使用空URL跳转
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 跳转到制作进度界面（从人脸库选择）
     */
    private fun navigateToCreationProgressWithFace(
        module: SzkjModuleRespAPPVO,
        faceId: Long,
        faceImageUrl: String
    ) {
        // Submits a face-library job with a one-element id list and an empty local path, after
        // showing the creation mask that every failure path in the submit step hides again.
        LogUtils.d(TAG, "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d(TAG, "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        // 确定模板类型
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        // 使用人脸库进行制作
        val imgIds = listOf(faceId)  // 使用人脸库图片ID

        // 显示制作中蒙版
        showCreatingMask()

        // 在当前Activity中启动模块创建流程
        // 使用人脸库
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = true,
            faceId = faceId,
            imgIds = imgIds,
            localImagePath = ""
        )
    }

    /**
     * 验证图片并进行后续处理
     */
    private fun validateAndProceedWithCreation(
        module: SzkjModuleRespAPPVO,
        imagePath: String,
        imageUri: Uri
    ) {
        // Local-file chain: validate the URI, preprocess it, settle on a file path, run the
        // pre-check and then submit. A non-empty imagePath argument is kept as it is, so the
        // processed file is used only when no path was passed or could be resolved from the
        // processed URI.
        LogUtils.d(TAG, "=== 开始图片验证和制作流程 ===")

        // 步骤1：图片验证
        val context: Context = this // 显式指定Context
        // Validation failure shows the classified error dialog and stops before any processing.
        val validationResult = OPPOXFindImageValidator.validateImage(context, imageUri)

        if (!validationResult.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        // 步骤2：图片预处理
        val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(context, imageUri)

        // Processing failure also uses the validation dialog with the processor's message.
        if (!processingResult.success) {
            LogUtils.e(TAG, "图片处理失败: ${processingResult.message}")
            showImageValidationErrorDialog(processingResult.message)
            return
        }

        // 使用处理后的图片URI
        val finalImageUri = processingResult.finalUri ?: imageUri
        // 传入路径为空时，通过URI获取本地路径
        var finalImagePath = if (imagePath.isEmpty()) {
            // Empty input path is resolved from the processed URI, falling back to the original
            // URI when processing returned none.
            permissionManager.getImagePath(context, finalImageUri)
        } else {
            imagePath
        }

        // 如果前面没获取到路径，再用压缩后的兜底
        if (finalImagePath.isNullOrEmpty()) {
            // Compressed output is the next fallback when no path could be resolved.
            finalImagePath = processingResult.compressedPath
            LogUtils.d(TAG, "使用压缩后的图片路径: $finalImagePath")
        }

        // 最终兜底
        if (finalImagePath.isNullOrEmpty()) {
            // Final fallback copies the processed URI's content into a cacheDir file prefixed
            // final_image_.
            try {
                val inputStream = contentResolver.openInputStream(finalImageUri)
                inputStream?.use { input ->
                    val tempFile = File.createTempFile("final_image_", ".jpg", cacheDir)
                    FileOutputStream(tempFile).use { fos ->
                        input.copyTo(fos)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建最终临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建最终临时文件失败: ${e.message}")
            }
        }

        // 确保路径不为null
        val finalPath = finalImagePath ?: ""

        // 检查路径是否有效
        if (finalPath.isEmpty()) {
            // No path after every fallback ends here with a toast and no dialog.
            LogUtils.e(TAG, "无法获取最终图片路径")
            ToastUtil.show(context, "无法获取图片路径，请重试")
            return
        }

        LogUtils.d(TAG, "图片验证通过，最终图片路径: $finalPath，开始预检测")

        // 确定模板类型
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        // 使用公共方法进行预检测
        preCheckManager.startPreCheck(
            finalPath,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                // Only a passed pre-check leads to the submit step, with the processed URI and the
                // chosen path.
                override fun onPreCheckSuccess() {
                    LogUtils.d(TAG, "预检测通过，跳转到制作界面")
                    navigateToCreationProgress(module, finalImageUri, finalPath)
                }

                override fun onPreCheckFailed(errorType: ErrorType, message: String) {
                    LogUtils.e(TAG, "预检测失败: $errorType, $message")
                    // Too-small and no-face errors get dialogs with a listener object; storage and
                    // network errors show dialogs without a listener, and other types are only
                    // logged.
                    when (errorType) {
                        ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                VestEightPreCheckListener(this@VestEightActivity)
                            )
                        }

                        ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.NO_FACE_DETECTED,
                                VestEightPreCheckListener(this@VestEightActivity)
                            )
                        }

                        ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.STORAGE_FULL
                            )
                        }

                        ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.NETWORK_ERROR
                            )
                        }

                        else -> {
                        }
                    }
                }
            }
        )
    }

    /**
     * 在当前Activity中进行图片制作
     */
    private fun navigateToCreationProgress(
        module: SzkjModuleRespAPPVO,
        imageUri: Uri,
        imagePath: String
    ) {
        LogUtils.d(TAG, "跳转到制作界面")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板标题: ${module.name}")
        // 确定模板类型
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        LogUtils.d(TAG, "准备跳转到制作界面")
        LogUtils.d(TAG, "图片路径: $imagePath")
        // An empty path or one starting with http is replaced by a path resolved from the URI,
        // then by selectedImagePath, then by a copy in the cache directory. Example: an https
        // string becomes the URI's local path when getImagePath can resolve it.
        LogUtils.d(TAG, "图片URI: $imageUri")

        // 获取本地图片路径
        var finalImagePath = if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            // 如果是网络URL，使用 imageUri 获取本地路径
            permissionManager.getImagePath(this, imageUri) ?: ""
        } else {
            imagePath
        }

        // 如果仍然为空，检查是否有 selectedImagePath
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            finalImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }

        // 如果还是为空，尝试通过 ContentResolver 获取
        if (finalImagePath.isEmpty()) {
            // Copy uses the creation_image_ prefix, so temp files from different steps can be told
            // apart in cacheDir.
            try {
                val inputStream = contentResolver.openInputStream(imageUri)
                inputStream?.use { input ->
                    val tempFile = File.createTempFile("creation_image_", ".jpg", cacheDir)
                    FileOutputStream(tempFile).use { fos ->
                        input.copyTo(fos)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }

        // 如果最终还是没有图片路径，提示用户
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法开始制作")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }

        // Path is final here; the existence check below stops the submit for a path that no longer
        // points to a file.
        LogUtils.d(TAG, "最终使用的本地图片路径: $finalImagePath")

        // 检查文件是否存在
        val file = File(finalImagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $finalImagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择图片")
            return
        }

        // 显示制作中蒙版
        showCreatingMask()

        // 在当前Activity中直接启动模块创建流程
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = false,
            faceId = 0L,
            imgIds = emptyList(),
            localImagePath = finalImagePath
        )

    }

    private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, faceId: Long, imgIds: List<Long>, localImagePath: String) {
        // Submits a creation job either with face-library ids or with a local file, and starts
        // polling once the server returns a non-empty request id. The creation mask has already
        // been shown by the caller, so every early return and error here hides it.
        LogUtils.d(TAG, "在当前Activity中开始制作")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")
        val templateId = module.id
        // Null or zero template id is rejected before any request.
        if (templateId == null || templateId == 0L) {
            LogUtils.e(TAG, "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(this, "模板信息不完整，无法开始制作")
            return
        }
        // Example: TYPE_MULTI_IMAGE (2) maps to 2, while TYPE_VIDEO (1) and TYPE_SINGLE_IMAGE (3)
        // both map to 1.
        val moduleType = if (templateType == 2) 2 else 1
        if (isUsingFaceLibrary) {
            // Face mode needs at least one image id; an empty list stops here.
            if (imgIds.isEmpty()) {
                LogUtils.e(TAG, "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(this, "人脸信息不完整，无法开始制作")
                return
            }
            publicRepository.makeModuleWithImgIds(
                templateId,
                moduleType,
                imgIds,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        // A null response or a null or empty result is treated as a failed submit.
                        val makeId = data?.result.orEmpty()
                        if (makeId.isNotEmpty()) {
                            // Stored before polling starts, because startQueryingResult and
                            // queryMakeResult both read makeRequestId.
                            makeRequestId = makeId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@VestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        } else {
            // File mode requires the local path; the third argument to makeFileModule is passed as
            // an empty string.
            if (localImagePath.isEmpty()) {
                LogUtils.e(TAG, "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(this, "图片信息不完整，无法开始制作")
                return
            }
            publicRepository.makeFileModule(
                templateId,
                moduleType,
                "",
                localImagePath,
                object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    // Same success handling as the face branch: a non-empty result id starts
                    // polling, anything else hides the mask.
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        val makeId = data?.result.orEmpty()
                        if (makeId.isNotEmpty()) {
                            makeRequestId = makeId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@VestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        }
    }

    private fun startQueryingResult() {
        // Polling needs a request id, so it cannot start before a successful submit.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // Interval comes from the selected template's makeTime, defaulting to 60, which gives
        // 10000 ms; it reads selectedModule rather than the submitted module.
        val makeTime = selectedModule?.makeTime ?: 60L

        queryInterval = calculateQueryInterval(makeTime)
        // Error count restarts at zero for each new poll.
        queryErrorCount = 0
        
        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        queryRunnable = object : Runnable {
            // Each run queries and then reposts itself, so polling continues until
            // stopQueryingResult removes the pending post.
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }
        // First query is sent at once, then repeats every queryInterval. A slow response can still
        // be in flight when the next query is sent.
        queryMakeResult()
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * Removing the callback cancels only pending runs; a query already in flight still delivers
     * its callback.
     */
    private fun stopQueryingResult() {
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let {
            queryHandler.removeCallbacks(it)
        }
        queryRunnable = null
    }
    
    /**
     * Sends one status query for makeRequestId and acts on the answer on the UI thread: processing
     * continues, success or failure stops the poll and hides the mask, and an unknown status or
     * empty data only logs and keeps polling.
     */
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }
        
        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")
        
        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                // A null response body is logged and neither counts as an error nor stops the
                // poll.
                data?.let {
                    LogUtils.d(TAG, "制作状态: ${it.status}, 结果: ${it.result}, 结果列表: ${it.resultList}")
                    
                    runOnUiThread {
                        when {
                            it.isProcessing -> {
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                // A processing reply resets the error count, so only errors in a
                                // row add up to the limit.
                                queryErrorCount = 0
                            }
                            // Success stops polling before building the result view, so a later
                            // pending run cannot overwrite it.
                            it.isSuccess -> {
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(it)
                            }
                            it.isFailed -> {
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                ToastUtil.show(this@VestEightActivity, "制作失败")
                            }
                            else -> {
                                // An unknown status keeps polling and leaves the error count as it
                                // is.
                                LogUtils.w(TAG, "未知制作状态: ${it.status}")
                            }
                        }
                    }
                } ?: run {
                    LogUtils.w(TAG, "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                
                runOnUiThread {
                    // Example: error, error, processing, error leaves the count at 1, so polling
                    // continues; three errors in a row stop it.
                    queryErrorCount++
                    LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e(TAG, "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(this@VestEightActivity, "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    /**
     * Turns a finished job into the result view: the result type is chosen from the current
     * selectedModule, and the single result is listed first, followed by resultList.
     */
    private fun handleMakeSuccess(data: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "处理制作成功结果")
        
        val moduleType = selectedModule?.type
        val moduleSubType = selectedModule?.moduleType
        resultType = when {
            moduleType == 2L -> TYPE_VIDEO
            moduleType == 1L && moduleSubType == 2L -> TYPE_MULTI_IMAGE
            // This explicit single-image case gives the same value as the fallback below.
            moduleType == 1L && moduleSubType == 1L -> TYPE_SINGLE_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        
        val allResults = mutableListOf<String>()
        
        // Example: result "a" and resultList ["b", "c"] give ["a", "b", "c"]; empty strings in
        // result are skipped, but entries of resultList are copied as they are.
        if (!data.result.isNullOrEmpty()) {
            allResults.add(data.result)
        }
        
        if (!data.resultList.isNullOrEmpty()) {
            allResults.addAll(data.resultList)
        }
        
        resultImages = allResults
        
        // Request id is copied before the result view opens so the id stays available while
        // results are shown.
        creationTaskId = makeRequestId
        
        LogUtils.d(TAG, "结果类型: $resultType, 结果数量: ${resultImages.size}")

        showResultView()
    }

    private fun showCreatingMask() {
        LogUtils.d(TAG, "显示制作中蒙版")
        runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // One full turn per second around the icon's centre, repeated until hideCreatingMask
            // clears it.
            val rotateAnim = RotateAnimation(
                0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 1000
                repeatCount = RotateAnimation.INFINITE
                interpolator = LinearInterpolator()
            }
            binding.ivCreatingIcon.startAnimation(rotateAnim)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d(TAG, "隐藏制作中蒙版")
        runOnUiThread {
            // Animation is cleared before hiding so the icon does not keep animating while gone.
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    private fun showResultView() {
        LogUtils.d(TAG, "显示结果页面")
        // Main content is hidden while results are shown; resultType picks which of the three
        // result views is made visible.
        runOnUiThread {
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

    /**
     * Stops a playing video, restores the main content and clears the results; the chosen image
     * and template are kept.
     */
    private fun hideResultView() {
        LogUtils.d(TAG, "隐藏结果页面")
        runOnUiThread {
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
        
        // First result or an empty string is handed to GlideUtil; an empty list leaves the image
        // view loading nothing useful.
        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(this, imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE
        
        // With no results a single empty placeholder keeps the banner adapter from being empty.
        val imageList = if (resultImages.isNotEmpty()) resultImages else listOf("")
        val adapter = BannerStringAdapter(imageList) { _, _ -> }
        binding.resultBannerGallery.setAdapter(adapter)
        // Auto-loop and start make the banner cycle through the result images; item clicks do
        // nothing.
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }

    private fun setupVideoResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // The first entry ending in .mp4 is played; the match is case-sensitive, so an entry
        // ending in .MP4 leaves the video container visible but empty.
        val videoUrl = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""

        if (videoUrl.isNotEmpty()) {
            try {
                binding.resultVideoView.setVideoURI(Uri.parse(videoUrl))
                binding.resultVideoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    // Playback starts only if the activity is still alive when the video is
                    // prepared, and it loops.
                    if (!isFinishing && !isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "视频播放失败", e)
            }
        }
    }
    
    private fun handleSaveResult() {
        LogUtils.d(TAG, "开始保存结果")
        
        // Saving needs storage permission; the request path saves only after a full grant, and
        // denials show a toast that depends on doNotAskAgain.
        if (permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            LogUtils.d(TAG, "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d(TAG, "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w(TAG, "部分权限获取失败")
                        ToastUtil.show(this@VestEightActivity, "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(this@VestEightActivity, "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@VestEightActivity, "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    /**
     * Saves the current results to shared media: a video type saves its first .mp4 entry through
     * MediaStore on an IO coroutine, and image types load each entry as a bitmap with Glide and
     * write it to Pictures. The loading dialog shown here is dismissed by the completion logic of
     * whichever branch runs.
     */
    private fun saveResultToLocal() {
        LoadingDialogUtils.show(this, "保存中...")
        
        // 根据结果类型处理不同的内容
        val contentList = if (resultType == TYPE_VIDEO) {
            // 视频类型，只保存第一个视频
            val videoPath = resultImages.find { it.endsWith(".mp4") }
            // A video result without an .mp4 entry yields a list with one empty string, which the
            // check below treats as nothing to save.
            listOf(videoPath ?: "")
        } else {
            // 图片类型，保存所有图片
            resultImages
        }
        
        // Saving proceeds only when at least one entry is non-empty.
        if (contentList.isNotEmpty() && contentList.any { it.isNotEmpty() }) {
            if (resultType == TYPE_VIDEO) {
                // 视频保存
                CoroutineScope(Dispatchers.IO).launch {
                    val videoPath = contentList.first()
                    val saved = try {
                        // Display name uses the current milliseconds, so repeated saves get
                        // distinct names.
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, "video_${System.currentTimeMillis()}.mp4")
                            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                            // From Android 10 RELATIVE_PATH places the file in the shared Movies
                            // folder through MediaStore instead of a direct file path.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                            }
                        }
                        // A null URI from insert counts as a failed save.
                        val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                        if (uri != null) {
                            val copied = try {
                                // Copying streams from the network for http or https entries,
                                // otherwise from a local file; a null output stream counts as
                                // failure.
                                contentResolver.openOutputStream(uri)?.use { output ->
                                    openVideoInput(videoPath).use { input -> input.copyTo(output) }
                                    true
                                } ?: false
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "保存视频失败: ${e.message}")
                                false
                            }
                            // Deleting the inserted row keeps a failed copy from leaving an empty
                            // entry in the gallery.
                            if (!copied) {
                                contentResolver.delete(uri, null, null)
                            }
                            copied
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "保存视频失败: ${e.message}")
                        false
                    }
                    // Result toast and dialog dismissal switch back to the main thread.
                    withContext(Dispatchers.Main) {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, if (saved) "视频保存成功" else "视频保存失败")
                    }
                }
            } else {
                // 图片保存
                var count = 0
                // count counts finished loads and failed counts failed ones; completion is
                // reported when count equals the number of entries in contentList.
                var failed = 0
                val total = contentList.size
                for ((i, image) in contentList.withIndex()) {
                    if (image.isNotEmpty()) {
                        Glide.with(this)
                            .asBitmap()
                            .load(image)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // Example file name: image_<millis>_2.jpg for the third entry;
                                    // the index keeps names distinct when two saves land in the
                                    // same millisecond.
                                    if (!saveBitmapToGallery(resource, "image_${System.currentTimeMillis()}_$i.jpg")) {
                                        failed++
                                    }
                                    // Glide delivers target callbacks on the main thread, so these
                                    // counters are updated without overlap.
                                    count++
                                    if (count == total) {
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(this@VestEightActivity, if (failed == 0) "保存成功" else "保存失败")
                                    }
                                }
                                
                                // A failed load counts as both finished and failed, so one bad
                                // image makes the final toast report failure.
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    LogUtils.e(TAG, "图片加载失败: $image")
                                    failed++
                                    count++
                                    if (count == total) {
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(this@VestEightActivity, if (failed == 0) "保存成功" else "保存失败")
                                    }
                                }
                                
                                // No cleanup is needed because the bitmap is written out before
                                // this target is cleared.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    // 无需处理
                                }
                            })
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this, "没有可保存的内容")
        }
    }
    
    /**
     * Opens an http or https address as a network stream and treats anything else as a local file
     * path; the caller closes the stream.
     */
    private fun openVideoInput(videoPath: String): java.io.InputStream {
        return if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
            java.net.URL(videoPath).openStream()
        } else {
            File(videoPath).inputStream()
        }
    }

    /**
     * Writes one bitmap as a full-quality JPEG and returns whether it was stored. A device check
     * sends matching devices to the compatibility helper first; everyone else goes through
     * MediaStore in the Pictures folder on Android 10 and later.
     */
    internal fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        return try {
            // 检测是否为OPPO设备
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d(TAG, "检测到OPPO设备，使用增强图片保存方法")
                return OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
            }
            
            // 使用ContentResolver保存（标准方式）
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // From Android 10 the relative path places the image in the shared Pictures folder
                // through MediaStore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            
            // A null URI or output stream returns false; a compress failure also returns false but
            // leaves the inserted row.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri != null) {
                contentResolver.openOutputStream(uri)?.use { output ->
                    val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    if (success) {
                        LogUtils.d(TAG, "图片保存成功: $fileName")
                        true
                    } else {
                        LogUtils.e(TAG, "图片压缩失败")
                        false
                    }
                } ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    // ==================== 相册和拍照选择功能 ====================
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; a cancelled camera or gallery leaves the current image and
        // template untouched. A camera result is validated and processed here, while a gallery
        // result is stored as a URI and resolved later in proceedWithImageValidation.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 拍照
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    // The photo is read from the file created before launching the camera; a
                    // RESULT_OK without that file falls through to the failure toast below.
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        val filePath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $filePath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Camera photos are validated before they become the selected image, so an
                        // invalid photo leaves the previous selection in place.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(this, filePath)
                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(filePath)))
                        if (!processingResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${processingResult.message}")
                            showImageValidationErrorDialog(processingResult.message)
                            return
                        }
                        
                        // Processed output is preferred, and the original file and its file URI
                        // are the fallbacks.
                        val finalPath = processingResult.compressedPath ?: filePath
                        val finalUri = processingResult.finalUri ?: Uri.fromFile(File(filePath))
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${processingResult.message}")
                        LogUtils.d(TAG, "最终图片路径: $finalPath")
                        LogUtils.d(TAG, "最终图片URI: $finalUri")
                        
                        selectedImagePath = finalPath
                        selectedImageUri = finalUri
                        // Template choice is cleared so a new image always needs a fresh template
                        // pick; the button turns grey and the highlights are cleared.
                        selectedModule = null // 清除模板选择
                        updateTemplateSelectionInAllFragments(null)
                        
                        // 更新开始制作按钮背景
                        updateStartCreateButtonBackground()
                        
                        try {
                            // 显示处理后的图片
                            val file = File(finalPath)
                            if (file.exists()) {
                                // Preview loads from the file when it exists, otherwise from the
                                // URI string.
                                GlideUtil.load(this, file, binding.imgAdd)
                            } else {
                                GlideUtil.load(this, finalUri.toString(), binding.imgAdd)
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this, "拍照成功，可以点击模板进行制作")
                        return
                    }
                    
                    // Reached only when the photo file is missing; extra details are logged to
                    // help trace the failure.
                    LogUtils.w(TAG, "拍照失败，文件不存在")
                    LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                    if (currentPhotoFile != null) {
                        LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                        LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                        LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                    }
                    ToastUtil.show(this, "拍照失败，照片文件不存在")
                }
                // 相册选择
                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    LogUtils.d(TAG, "相册选择完成")
                    
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        LogUtils.d(TAG, "选择的图片URI: $selectedImage")
                        selectedImageUri = selectedImage
                        // Path is cleared so proceedWithImageValidation resolves the new URI
                        // instead of reusing an earlier photo's stored path.
                        selectedImagePath = null
                        selectedModule = null // 清除模板选择
                        
                        // 更新开始制作按钮背景
                        updateStartCreateButtonBackground()
                        
                        // 更新所有Fragment中的模板选中状态
                        updateTemplateSelectionInAllFragments(null)
                        
                        try {
                            // Preview uses the URI string; a loading failure is only logged and
                            // the image stays selected.
                            GlideUtil.load(this, selectedImage.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this, "图片已选择，可以点击模板进行制作")
                    } else {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(this, "未获取到图片，请重试")
                    }
                }
            }
        }
    }
    
    /**
     * 显示图片验证失败的错误对话框 - 使用统一的ErrorDialog
     */
    private fun showImageValidationErrorDialog(message: String) {
        // Picks one of three dialog styles from the message text. Violation is tested first, so a
        // message with the violation word and a size word shows the violation dialog. Too-small
        // messages show a fixed text instead of the message, and every other message is shown as
        // it is.
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        LogUtils.d(TAG, "错误消息: $message")
        
        // 根据错误消息类型选择合适的错误类型
        val errorType = when {
            // 检测违规错误
            message.contains("违规") || 
            message.contains("1008007004") || 
            message.contains("涉嫌违规") -> {
                // Violation and too-small dialogs both offer the gallery as main action and the
                // camera as secondary action.
                LogUtils.d(TAG, "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            
            // 尺寸过小错误
            message.contains("尺寸过小") -> 
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            
            // 尺寸过大错误（使用通用图片验证错误）
            message.contains("尺寸过大") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            // 文件大小错误
            message.contains("文件大小过小") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            message.contains("文件大小过大") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            // 默认使用通用图片验证错误
            else -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // 根据错误类型显示不同的对话框
        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            // 违规错误使用特殊处理
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 尺寸过小使用特殊处理
            ErrorDialog.show(this, errorType, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else {
            // 其他错误使用通用处理
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                // In the generic dialog the message itself is shown, and the buttons only log.
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击确认按钮")
                }
                
                override fun onSecondaryActionClick() {
                    // 这个方法不应该被调用
                    LogUtils.d(TAG, "onSecondaryActionClick - 不应该被调用")
                }
            })
        }
    }

    override fun onDestroy() {
        // Polling is stopped after super.onDestroy so no pending run fires for a destroyed screen;
        // the animation and video are also stopped.
        super.onDestroy()
        // 清理所有资源
        stopQueryingResult()
        binding.ivCreatingIcon.clearAnimation()
        // 清理视频资源
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * Maps makeTime to a poll interval, with inclusive upper bounds: 30 gives 5000 ms, 31 to 60
     * give 10000 ms, 61 to 120 give 15000 ms, and anything above gives 20000 ms.
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        return when {
            makeTime <= 30 -> 5000L
            makeTime <= 60 -> 10000L
            makeTime <= 120 -> 15000L
            else -> 20000L
        }
    }

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")
            
            // 第一步：OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult = OPPOXFindImageValidator.validateImage(this, uri)
            
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }
            
            // 第二步：HarmonyOS图片处理
            val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)
            
            if (!processingResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${processingResult.message}")
                showImageValidationErrorDialog(processingResult.message)
                return
            }
            
            // 使用压缩后的图片URI和路径
            val finalUri = processingResult.finalUri ?: uri
            
            // 尝试多种方式获取图片路径
            var imagePath: String? = null
            
            // 方法1：尝试使用增强的路径获取方法
            imagePath = permissionManager.getImagePath(this, finalUri)
            
            // 方法2：如果路径为空，尝试复制到私有目录
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(this, finalUri)
            }
            
            // 方法3：如果还是失败，尝试使用统一路径获取
            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(this, finalUri)
            }
            
            // 方法4：使用压缩后的图片路径
            if (imagePath.isNullOrEmpty()) {
                imagePath = processingResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }
            
            // 方法5：最后手段，创建临时文件
            if (imagePath.isNullOrEmpty()) {
                try {
                    val inputStream = contentResolver.openInputStream(finalUri)
                    inputStream?.use { input ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        imagePath = tempFile.absolutePath
                        LogUtils.d(TAG, "创建临时文件: $imagePath")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }
            
            if (!imagePath.isNullOrEmpty()) {
                // 验证文件是否存在
                val file = File(imagePath)
                if (file.exists()) {
                    selectedImagePath = imagePath
                    selectedImageUri = finalUri
                    
                    // 切换到模板选择模式
                    selectedModule = null
                    
                    // 更新开始制作按钮背景（灰色）
                    updateStartCreateButtonBackground()
                    
                    // 更新所有Fragment的选中状态（清除之前的选择）
                    updateTemplateSelectionInAllFragments(null)
                    
                    LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${file.length()} bytes")
                    
                    // 显示图片预览到imgAdd
                    try {
                        GlideUtil.load(this, file, binding.imgAdd)
                        LogUtils.d(TAG, "图片已加载到imgAdd")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        // 尝试使用URI加载
                        try {
                            GlideUtil.load(this, finalUri.toString(), binding.imgAdd)
                        } catch (e2: Exception) {
                            LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                        }
                    }
                    
                    ToastUtil.show(this, "图片已选择，可以点击模板进行制作")
                    LogUtils.d(TAG, "=== 图片处理完成 ===")
                } else {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(this, "图片文件不存在，请重试")
                }
            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(this, "无法获取图片，请重试")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(this, "处理图片失败: ${e.message}")
        }
    }

    /**
     * 回到页面时刷新用户信息（剩余积分），购买积分后返回即可用于下一次制作
     */
    private fun updateLeftUsageDisplay() {
        // The refreshed points are only logged here; no view on this screen displays them.
        UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                LogUtils.d(TAG, "剩余积分: ${userInfo.points}")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.w(TAG, "刷新用户信息失败: $errorMsg")
            }
        })
    }
}
