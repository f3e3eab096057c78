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
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.hjq.permissions.OnPermissionCallback
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import android.content.Context
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import org.json.JSONObject
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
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
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 审核界面Activity
 * 功能: 提供模板选择和任务创建
 */
class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Internal template-kind codes, derived from module.type and module.moduleType wherever a
     * template type is needed: type 2 becomes TYPE_VIDEO, type 1 with moduleType 2 becomes
     * TYPE_MULTI_IMAGE, and anything else becomes TYPE_SINGLE_IMAGE. They are not the values sent
     * to the server; startModuleCreationInCurrentActivity converts them again before submitting.
     */
    companion object {
        const val TYPE_VIDEO = 1      // 视频模板
        const val TYPE_MULTI_IMAGE = 2 // 多图模板
        const val TYPE_SINGLE_IMAGE = 3 // 单图模板
    }

    internal var TAG = "VestEightActivity"
    /**
     * Supplies both the category tree (loadTemplateData) and each category's template pages
     * (loadCategoryData).
     */
    private val categoryDataManager = CategoryDataManager()
    /**
     * Shared singleton used for permission checks, gallery and camera intents, and URI-to-path
     * resolution throughout the image flows.
     */
    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Created with this activity at construction; it runs the pre-creation checks on both the
     * face-library path and the local-file path and shows some of their error dialogs.
     */
    internal val preCheckManager = CreationPreCheckManager(this)
    /**
     * Every server call in this screen goes through this one repository instance: face-library
     * registration and lookup, job submission and job polling.
     */
    private val publicRepository = PublicRepository()

    // 数据相关
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Tab id taken from the first tab returned by loadTemplateData, 0 until then; the page and tab
     * handlers pass it to loadCategoryData.
     */
    private var currentTabId: Long = 0L
    /**
     * The template the user last tapped. It drives the start button colour and gates
     * continueStartCreateAfterAuth. Its makeTime is read when polling starts and its type when the
     * result arrives, so changing it during a job changes how the result is laid out.
     */
    private var selectedModule: SzkjModuleRespAPPVO? = null
    /**
     * URI of the chosen or captured image; null means no image yet. continueStartCreateAfterAuth
     * stops on null, and the in-file callers reach proceedWithImageValidation only after that
     * check, which its non-null assertions rely on.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Resolved local file path of the image. Gallery picks reset it to null so the path is
     * resolved at creation time, while camera results set it directly. Later resolution steps fall
     * back to it when they come back empty.
     */
    private var selectedImagePath: String? = null
    /**
     * File created before launching the camera; the camera app writes into it and onActivityResult
     * reads it back, so it has to be assigned before the capture intent starts.
     */
    private var currentPhotoFile: File? = null

    // 分页相关
    private val categoryPageMap = mutableMapOf<Long, Int>() // categoryId -> pageNo
    /**
     * Per-category in-flight flag, next to categoryPageMap, which holds the last requested page.
     * loadCategoryData refuses a second request for a category while this is true, so overlapping
     * tab and page callbacks cannot start duplicate loads.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>() // categoryId -> isLoading
    /**
     * Set to false once a category returns an empty page.
     */
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>() // categoryId -> hasMore

    // 任务相关
    private var makeRequestId: String = ""

    // 查询任务轮询相关
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * The self-reposting polling task, kept so stopQueryingResult can remove it from queryHandler.
     */
    private var queryRunnable: Runnable? = null
    /**
     * Overwritten by startQueryingResult from the template's makeTime before each polling run; the
     * initial value only applies until that happens.
     */
    private var queryInterval = 10000L // 10秒
    /**
     * Counts query errors. In-progress, success and failure replies reset it to 0, so it
     * effectively counts errors since the last recognised status reply.
     */
    private var queryErrorCount = 0
    /**
     * When queryErrorCount reaches this value, polling stops and the mask hides.
     */
    private val MAX_QUERY_ERROR_COUNT = 3

    // ViewPager2相关
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter

    // 结果项点击相关
    private var resultType = TYPE_SINGLE_IMAGE
    /**
     * URLs shown on the result overlay, built in handleMakeSuccess from result and then
     * resultList; saveResultToLocal reads the same list.
     */
    private var resultImages: List<String> = emptyList()
    /**
     * Task id of the result on screen, copied from makeRequestId in handleMakeSuccess and cleared
     * by hideResultView.
     */
    private var creationTaskId: String = ""

    override fun getViewBinding(inflater: LayoutInflater): ActivityVestEightWeibaoBinding {
        return ActivityVestEightWeibaoBinding.inflate(inflater)
    }

    /**
     * Order matters: setupViewPager initializes the lateinit categoryPagerAdapter before
     * loadTemplateData can trigger anything that reads it through getFragmentAtPosition. Any
     * exception in these steps becomes a toast instead of crashing the screen.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化审核界面")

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
        // Placed outside the try, so the bottom button layout becomes visible even when
        // initialization fails.
        binding.btnLayout.visibility = View.VISIBLE
    }

    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        // Installs a placeholder adapter with tab id 0 and no categories so the pager has an
        // adapter before data arrives; loadTemplateData later replaces it with one built from the
        // real list. The page-change callback is registered on the ViewPager2 itself, so it stays
        // active across that replacement.
        LogUtils.d(TAG, "设置ViewPager2和TabLayout")

        // 创建适配器
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            fragmentActivity = this,
            tabId = 0L, // 暂时传0
            categoryList = emptyList() // 暂时传空列表
        ) { module, position ->
            handleTemplateItemClick(module, position)
        }

        // 设置ViewPager2
        binding.viewPager.adapter = categoryPagerAdapter

        // 设置ViewPager2页面切换监听，确保数据正确加载
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Loads a category lazily when its page becomes current; positions past the end of
            // categoryList are ignored.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0L
                    LogUtils.d(TAG, "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // 延迟检查Fragment状态并触发数据加载
                    binding.viewPager.post {
                        // Deferred with post so the fragment for the new page has a chance to
                        // exist before it is looked up.
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() ?: false

                        LogUtils.d(TAG, "ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        // Three outcomes. If the fragment exists, is empty and has no request in
                        // flight, page 1 is loaded. If the fragment is still missing, a single
                        // retry runs 100 ms later. Otherwise nothing happens, because the page has
                        // data or is already loading. There is no second retry.
                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d(TAG, "ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // Fragment还未创建，延迟重试
                            binding.viewPager.postDelayed({
                                // The retry re-reads both the fragment and the loading flag, since
                                // either can change within the 100 ms.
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
        // Builds the tab strip from categoryList with no indicator and no ripple or background,
        // then links it to the pager. It is called from the loadTemplateData success path after
        // the real adapter is set, because TabLayoutMediator.attach requires the ViewPager2 to
        // already have an adapter.
        LogUtils.d(TAG, "设置TabLayout，分类数量: ${categoryList.size}")

        // 移除固定分割线
        binding.tabLayout.setSelectedTabIndicator(null)

        // 完全移除波纹指示器
        binding.tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        // The indicator is suppressed three ways: null drawable, transparent colour and zero
        // height. The ripple call below sits in a try, so any exception from it is only logged.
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
        // attach() rebuilds the tab list from the pager adapter's page count and keeps tabs and
        // pages in sync; titles come from categoryList by position.
        mediator.attach()

        // 移除选中状态的灰色蒙层
        binding.tabLayout.post {
            // Posted so it runs once the tab views exist. Clearing both the background and the
            // background colour removes the selected-state overlay, and the selection listener
            // below repeats this on every select, unselect and reselect.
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
            // Mirrors onPageSelected: it moves the pager, then checks on the next frame whether
            // the page needs its first load.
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
                        // setCurrentItem above also fires onPageSelected, so both checks can run
                        // for one tap. The categoryLoadingMap guard in loadCategoryData turns the
                        // second request into a no-op while the first is in flight.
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

            // Unselect and reselect only clear backgrounds; they never load data.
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
        // Any exception from the adapter becomes null, so callers treat a failed lookup the same
        // as a fragment that has not been created yet.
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
            // Binds the main-screen buttons through ClickUtils. imgAdd and the right-hand gallery
            // icon both lead to handleAddImage, and the left camera icon leads to handleTakePhoto.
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
     * 设置结果页面点击监听器
     */
    private fun setupResultClickListeners() {
        // 再次制作按钮：隐藏结果页
        ClickUtils.setOnClickListener(binding.btnRecreate) {
            // Recreate only hides the overlay and clears the result state. The selected image and
            // template stay, so the user can submit again straight away.
            LogUtils.d(TAG, "点击再次制作按钮")
            hideResultView()
        }
        
        // 保存按钮：处理保存结果
        ClickUtils.setOnClickListener(binding.btnResultSave) {
            LogUtils.d(TAG, "点击保存按钮")
            handleSaveResult()
        }
    }

    /**
     * 🎯 处理开始制作按钮点击
     */
    private fun handleStartCreate() {
        // Every start attempt first goes through the authorization dialog; the actual checks live
        // in continueStartCreateAfterAuth.
        LogUtils.d(TAG, "=== 开始制作按钮被点击 ===")
        showUserAuthorizationDialog()
    }
    
    /**
     * 显示用户授权弹窗
     */
    private fun showUserAuthorizationDialog() {
        // Three outcomes: consent continues, refusal stops with a toast, and a dialog load failure
        // also continues. Only an explicit refusal blocks creation.
        AuthorizationDialogUtils.showAuthorizationDialog(
            this,
            {
                LogUtils.d(TAG, "[camel AUTH] 用户同意授权, 开始制作流程")
                // 用户同意授权, 继续原有的开始制作流程
                continueStartCreateAfterAuth()
            },
            {
                LogUtils.w(TAG, "[camel AUTH] 用户拒绝授权, 终止制作流程")
                // 用户拒绝授权, 提示并终止操作
                ToastUtil.show(this, "您已拒绝授权，无法继续制作")
            },
            {
                LogUtils.w(TAG, "[camel AUTH] 授权弹窗加载失败, 容错继续")
                // 弹窗加载失败, 容错机制 - 直接继续流程
                continueStartCreateAfterAuth()
            }
        )
    }
    
    /**
     * 授权后继续开始制作流程
     */
    private fun continueStartCreateAfterAuth() {
        // 检查是否有图片
        if (selectedImageUri == null) {
            // Creation needs both an image and a template. Choosing an image clears
            // selectedModule, so the usual order is image first, then template.
            ToastUtil.show(this, "请先选择一张图片")
            return
        }
        
        // 检查是否有选中的模板
        val currentModule = selectedModule
        if (currentModule == null) {
            ToastUtil.show(this, "请先选择一个模板")
            return
        }
        
        LogUtils.d(TAG, "开始制作，模板ID: ${currentModule.id}, 模板名称: ${currentModule.name}")
        
        // 🎯 检查当前模块是否有人脸
        val hasFace = (currentModule.faceNum ?: 0L) > 0L
        LogUtils.d(TAG, "是否有人脸: $hasFace")
        
        // Only templates with faceNum above 0 go through the membership and points checks;
        // faceless templates go straight to image validation whatever the user's status. A null
        // faceNum counts as 0, so such a template also skips the checks.
        if (hasFace) {
            // 有人脸：检查会员权限
            LogUtils.d(TAG, "有人脸，检查会员权限")
            checkMembershipPermission(currentModule)
        } else {
            // 没有人脸：直接进入图片验证流程
            LogUtils.d(TAG, "没有人脸，直接进入图片验证流程")
            proceedWithImageValidation(currentModule)
        }
    }

    /**
     * 更新开始制作按钮背景色
     * 根据是否选择了模板来更新背景色
     */
    private fun updateStartCreateButtonBackground() {
        // Recolours the start button from selectedModule. Each assignment to selectedModule in
        // this activity is followed by a call here, so the colour tracks the selection.
        val isSelected = (selectedModule != null)
        
        // 创建圆角背景
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        // The radius is 24 dp converted to pixels by screen density, e.g. 24 × 3.0 = 72 px on a
        // density-3 screen.
        drawable.cornerRadius = 24 * resources.displayMetrics.density // 24dp圆角半径
        
        // 根据选择状态设置颜色
        if (isSelected) {
            // 已选择模板：使用绿色
            drawable.setColor(android.graphics.Color.parseColor("#65EEC9"))
        } else {
            // 未选择模板：使用灰色
            drawable.setColor(android.graphics.Color.parseColor("#666666"))
        }
        
        // 设置背景
        binding.tvStartCreate.background = drawable
        
        LogUtils.d(TAG, "更新开始制作按钮背景色，模板已选中: $isSelected")
    }

    /**
     * 🎯 处理添加图片
     * 检查存储权限后打开相册
     */
    internal fun handleAddImage() {
        // Without storage permission it requests it and returns; the grant callback calls this
        // method again, so the gallery opens on the second pass. With permission it launches the
        // picker, and the result arrives in onActivityResult under REQUEST_PICK_IMAGE.
        LogUtils.d(TAG, "处理添加图片")
        
        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }
        
        // 有权限，直接打开相册
        try {
            // The manager builds the picker intent; the deprecated result API delivers the chosen
            // URI to onActivityResult.
            val intent = permissionManager.openGallery(this)
            @Suppress("DEPRECATION")
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败: ${e.message}")
        }
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // Only a full grant re-enters handleAddImage; a partial grant does nothing, and a
                // denial shows a toast.
                if (all) {
                    LogUtils.d(TAG, "存储权限获取成功")
                    // 权限获取成功，直接打开相册
                    handleAddImage()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                LogUtils.d(TAG, "存储权限被拒绝")
                ToastUtil.show(this@WWAVestEightActivity, "需要存储权限才能选择图片")
            }
        })
    }
    
    /**
     * 加载模板数据
     */
    private fun loadTemplateData() {
        // Fetches tabs and categories once. On success it sets currentTabId and categoryList and
        // seeds the paging maps. Then, on the UI thread, it swaps in the real adapter, builds the
        // tabs and loads page 1 of the first category. An empty category list or an error only
        // shows the empty-state toast; nothing retries.
        LogUtils.d(TAG, "开始加载分类数据")
        
        // 使用工具类获取分类数据
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                
                // 验证数据
                if (categoryList.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 使用第一个tab的id
                val tabId = tabList.firstOrNull()?.id ?: 0L
                // Only the first tab is used; with no tabs the id falls back to 0.
                currentTabId = tabId
                this@WWAVestEightActivity.categoryList = categoryList
                
                LogUtils.d(TAG, "使用tabId: $tabId, 分类数量: ${categoryList.size}")
                
                // 初始化分页相关数据结构
                categoryList.forEach { category ->
                    val categoryId = category.id ?: 0L
                    // Every category starts at page 1, idle, with more pages assumed. Categories
                    // without an id all use key 0 and so share one set of entries.
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryHasMoreMap[categoryId] = true
                }
                
                // 在UI线程中更新界面
                runOnUiThread {
                    // 初始化适配器
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        this@WWAVestEightActivity,
                        tabId,
                        this@WWAVestEightActivity.categoryList,
                        this@WWAVestEightActivity::handleTemplateItemClick
                    )
                    // Replaces the placeholder adapter from setupViewPager; this has to come
                    // before setupTabLayout because the mediator reads the adapter when it
                    // attaches.
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 设置TabLayout - 动态创建tab
                    setupTabLayout()
                    
                    // 加载第一个分类的数据
                    if (categoryList.isNotEmpty()) {
                        // Loads page 1 of the first category directly at position 0 instead of
                        // waiting for a page or tab event.
                        val firstCategoryId = categoryList[0].id ?: 0L
                        loadCategoryData(firstCategoryId, tabId, 1, 0)
                    }
                }
            }
            
            // A failed category fetch leaves the placeholder adapter in place and only shows the
            // empty-state toast.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }
    
    /**
     * 加载指定分类的数据
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        // The single place where one page of one category is fetched, 20 templates per page. A
        // non-empty page goes to the fragment at position on the UI thread. An empty page marks
        // the category exhausted and leaves the fragment untouched. An error clears both loading
        // flags and steps the stored page back.
        LogUtils.d(TAG, "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 检查是否正在加载
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        // Set before the request, so another call for the same category returns early until a
        // callback clears it.
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                
                // 重置加载状态
                categoryLoadingMap[categoryId] = false
                
                // With no more pages the fragment is not called, so whatever list it already shows
                // stays as it is.
                if (moduleList.isEmpty()) {
                    // 没有更多数据
                    categoryHasMoreMap[categoryId] = false
                    LogUtils.d(TAG, "分类 $categoryId 没有更多数据")
                } else {
                    // 在UI线程中更新数据
                    runOnUiThread {
                        // 获取对应的Fragment并更新数据
                        val fragment = this@WWAVestEightActivity.getFragmentAtPosition(position)
                        if (fragment != null) {
                            // The page number is passed along with the data to the fragment.
                            fragment.setTemplateData(moduleList, page)
                        } else {
                            LogUtils.w(TAG, "无法获取Fragment，position: $position")
                        }
                    }
                }
            }
            
            // Clears both this activity's flag and the fragment's own loading state.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                
                // 重置加载状态
                categoryLoadingMap[categoryId] = false
                
                // 重置Fragment的加载状态
                val fragment = getFragmentAtPosition(position)
                fragment?.resetLoadingState()
                
                // 非第一页加载失败时回退页码
                if (page > 1) {
                    // Rolls the stored page back by one; e.g. a failed page 3 leaves 2 in
                    // categoryPageMap, while a failed page 1 leaves the map unchanged.
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    /**
     * 加载更多回调实现
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        // Called by a category fragment when it needs another page. The category id is mapped back
        // to its pager position by searching categoryList, and an unknown id is only logged. The
        // requested page is stored before the load starts.
        LogUtils.d(TAG, "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 找到对应的position
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // 更新页码
            categoryPageMap[categoryId] = page
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e(TAG, "未找到对应的分类，categoryId: $categoryId")
        }
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")
        // Posted to the UI thread because data-manager callbacks call it.
        runOnUiThread {
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }
    
    /**
     * 处理模板item点击
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        // A tap only selects; creation starts from the start button. The id is passed to every
        // created fragment so the highlight follows the choice across categories.
        LogUtils.d(TAG, "=== 点击模板item开始 ===")
        LogUtils.d(TAG, "模板名称: ${module.name}, position: $position")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板类型: ${module.type}")
        LogUtils.d(TAG, "模板积分: ${module.points}")
        LogUtils.d(TAG, "人脸数量: ${module.faceNum}")
        LogUtils.d(TAG, "是否免费: ${module.isFree()}")
        
        // 保存选中的模块信息
        selectedModule = module
        
        // 更新开始制作按钮背景色
        updateStartCreateButtonBackground()
        
        // 更新所有Fragment中的模板选中状态
        updateTemplateSelectionInAllFragments(module.id)
        
        LogUtils.d(TAG, "模板已选中，模板ID: ${module.id}, 模板名称: ${module.name}")
        LogUtils.d(TAG, "=== 点击模板item结束 ===")
    }
    
    /**
     * 在所有Fragment中更新模板选中状态
     */
    private fun updateTemplateSelectionInAllFragments(moduleId: Long?) {
        // 遍历所有Fragment
        for (i in 0 until categoryList.size) {
            // Fragments that do not exist yet return null and are skipped. Passing null clears the
            // selection in every fragment, which is what happens after a new image is chosen.
            val fragment = getFragmentAtPosition(i)
            fragment?.updateTemplateSelection(moduleId)
        }
    }

    
    /**
     * 检查会员权限
     * 根据用户会员状态和模板积分要求决定制作流程
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        // Decision order: free templates pass straight through and active members pass.
        // Non-members need enough points when the template costs something, and a cost of 0 or
        // null passes. Every passing branch ends in proceedWithImageValidation.
        LogUtils.d(TAG, "=== 检查会员权限 ===")
        
        // 检查是否免费模板
        if (module.isFree()) {
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithImageValidation(module)
            return
        }
        
        val userInfoManager = UserInfoManager.getInstance()
        val isMember = userInfoManager.isActiveMember()
        
        if (isMember) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            // 是会员直接开始制作，也需要进行图片验证
            proceedWithImageValidation(module)
            
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")
            
            // 检查模板是否需要积分
            val requiredPoints = module.points ?: 0L
            // A null points value counts as 0, so a template with no cost passes even for
            // non-members.
            if (requiredPoints > 0L) {
                LogUtils.d(TAG, "模板需要积分: $requiredPoints，检查用户积分")
                // 检查用户积分是否充足
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d(TAG, "模板积分为0，直接进入制作流程（审核页简化流程）")
                proceedWithImageValidation(module)
            }
        }
        
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }
    
    /**
     * 检查用户积分是否充足并决定下一步操作
     */
    private fun checkUserPointsAndProceed(module: SzkjModuleRespAPPVO, requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // Uses cached user info when there is some. Otherwise it shows a loading dialog and
        // fetches the info, and CheckUserPointsCallback finishes the same decision.
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")
            
            // Example: a cost of 50 with 30 cached points gives 30 < 50, so the user goes to the
            // points purchase screen, or sees a toast when Const.isFree is set.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                // 积分充足，继续下一步操作
                proceedWithImageValidation(module)
            } else {
                LogUtils.d(TAG, "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 正式版本，跳转到积分购买界面
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    // The current balance goes to the purchase screen as the points extra.
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
            // 没有缓存的用户信息，显示加载弹框并重新获取用户信息
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            // The callback holds the activity, the module and the cost so it can finish the
            // decision when the fetch returns.
            userInfoManager.getUserInfo(CheckUserPointsCallback(requiredPoints, this, module))
        }
    }
    
    /**
     * 检查用户积分的回调
     */
    private class CheckUserPointsCallback(
        private val requiredPoints: Long,
        private val activity: WWAVestEightActivity,
        private val module: SzkjModuleRespAPPVO
    ) : UserInfoManager.UserInfoCallback {
        
        /**
         * Repeats the cached-path decision with freshly fetched points: a null points value counts
         * as 0, enough points continues to image validation, and too few either opens the purchase
         * screen or shows the free-version toast. It first dismisses the loading dialog that
         * checkUserPointsAndProceed showed.
         */
        override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
            LoadingDialogUtils.dismiss()
            
            val userPoints = userInfo.points ?: 0
            LogUtils.d("VestEightActivity", "获取到用户积分: $userPoints")
            
            if (userPoints >= requiredPoints) {
                LogUtils.d("VestEightActivity", "积分充足，继续下一步操作")
                // 积分充足，继续下一步操作
                activity.proceedWithImageValidation(module)
            } else {
                LogUtils.d("VestEightActivity", "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 正式版本，跳转到积分购买界面
                    val intent = Intent(activity, QZPointsBuyActivity::class.java)
                    intent.putExtra("points", userPoints)
                    activity.startActivity(intent)
                    LogUtils.d("VestEightActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示
                    ToastUtil.show(activity, "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightActivity", "免费版本，积分购买功能已禁用")
                }
            }
        }
        
        /**
         * On failure the dialog closes and the flow ends with only the log entry.
         */
        override fun onError(code: Int, message: String) {
            LogUtils.e("VestEightActivity", "获取用户积分失败: $code, $message")
            LoadingDialogUtils.dismiss()
        }
    }
    /**
     * 处理图片验证流程
     */
    fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        // Resolves a local file for selectedImageUri, then routes by faceNum. It tries
        // permissionManager.getImagePath, then the URI's own path for file URIs, then
        // ImagePathAdapter.getUnifiedImagePath for content URIs, then a copy into cacheDir, then
        // the previously stored selectedImagePath, and finally another cache copy. Only when all
        // of these come back empty does it stop with a toast.
        LogUtils.d(TAG, "=== 开始图片验证流程 ===")
        
        // 使用统一的图片路径获取接口
        var imagePath = permissionManager.getImagePath(this, selectedImageUri!!)
        LogUtils.d(TAG, "获取到的图片路径: $imagePath")
        
        if (imagePath.isNullOrEmpty()) {
            // 如果getImagePath返回空，尝试从URI获取路径
            LogUtils.w(TAG, "getImagePath返回空，尝试从URI获取路径")
            
            // A file URI already carries its path; other schemes besides content skip straight to
            // the later fallbacks.
            if (selectedImageUri!!.scheme == "file") {
                imagePath = selectedImageUri!!.path
                LogUtils.d(TAG, "从file scheme获取路径: $imagePath")
            } else if (selectedImageUri!!.scheme == "content") {
                try {
                    // When the adapter returns nothing, the content is copied into a temp file
                    // under cacheDir and that copy's path is used; errors are logged and leave the
                    // path empty for the later fallbacks.
                    imagePath = ImagePathAdapter.getUnifiedImagePath(this, selectedImageUri!!)
                    if (imagePath.isNullOrEmpty()) {
                        // 如果统一路径获取失败，创建临时文件
                        contentResolver.openInputStream(selectedImageUri!!)?.use { inputStream ->
                            val tempFile = File.createTempFile("temp_image_", ".jpg", cacheDir)
                            tempFile.outputStream().use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                            imagePath = tempFile.absolutePath
                            LogUtils.d(TAG, "创建临时文件: $imagePath")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }
        }
        
        // 保存图片路径到全局变量
        if (!imagePath.isNullOrEmpty()) selectedImagePath = imagePath
        // From here the path is a non-null string; empty means every attempt above failed.
        var finalImagePath = imagePath ?: ""
        
        // 如果仍然为空，尝试从selectedImagePath获取
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            // Falls back to a path stored earlier, for example by a camera result.
            finalImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }
        
        if (finalImagePath.isEmpty()) {
            LogUtils.w(TAG, "无法直接获取图片路径，尝试从URI创建临时文件")
            try {
                contentResolver.openInputStream(selectedImageUri!!)?.use { inputStream ->
                    val tempFile = File.createTempFile("validation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    val absolutePath = tempFile.absolutePath
                    finalImagePath = absolutePath
                    selectedImagePath = absolutePath
                    LogUtils.d(TAG, "创建临时文件用于验证: $absolutePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }
        
        // Stopping here leaves the selection state unchanged, so the user can retry with another
        // image.
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法继续")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }
        
        LogUtils.d(TAG, "开始制作，模板ID: ${module.id}, 图片路径: $finalImagePath")
        
        // 根据模板人脸数量判断制作模式
        val faceNum = module.faceNum ?: 0L
        // The same faceNum test as in continueStartCreateAfterAuth, so faceless templates here
        // always take the local-file path.
        if (faceNum > 0L) {
            LogUtils.d(TAG, "模板有人脸，使用人脸库制作模式")
            // 模板有人脸，使用人脸库制作模式（包含人脸检测）
            detectFaceAndStartCreationWithFaceLibrary(module, finalImagePath)
        } else {
            LogUtils.d(TAG, "模板无人脸，使用本地文件制作模式")
            // 模板无人脸，使用本地文件制作模式
            validateAndProceedWithCreation(module, finalImagePath, selectedImageUri!!)
        }
    }

    /**
     * Face-library path. If a face id is already cached for this image, the upload is skipped and
     * that id is used directly. Otherwise the image has to pass the pre-check, then it is
     * uploaded, registered in the face library and matched to a face id.
     */
    fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")

        // 确保图片路径是本地文件路径而不是URI
        // 处理URI到文件路径的转换
        val actualImagePath = if (imagePath.startsWith("content://")) {
            // A content URI string is turned into a file path when the adapter can resolve it;
            // otherwise the string is passed on unchanged.
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            // 这里可以调用ImagePathAdapter来获取文件路径
            ImagePathAdapter.getUnifiedImagePath(this, Uri.parse(imagePath)) ?: imagePath
        } else {
            imagePath
        }

        LogUtils.d(TAG, "最终使用的图片路径: $actualImagePath")

        // 首先检查是否有缓存的faceId（基于图片路径）
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(this, actualImagePath)
        // On a cache hit, getFaceUrlAndNavigate only looks up the face URL and then starts the job
        // with the cached id.
        if (cachedFaceId != null) {
            LogUtils.d(TAG, "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            // 直接跳过上传，进入后续流程
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        }

        LogUtils.d(TAG, "未找到缓存的人脸ID，走正常上传流程")

        // 根据模块属性确定模板类型
        val templateType = when {
            // Type derivation repeated in several methods: type 2 gives TYPE_VIDEO, type 1 with
            // moduleType 2 gives TYPE_MULTI_IMAGE, and anything else, including null fields, gives
            // TYPE_SINGLE_IMAGE.
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        LogUtils.d(TAG, "模板类型: $templateType")

        // 开始创作前检测
        preCheckManager.startPreCheck(actualImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            // Only a passed pre-check leads to the upload; every failure below ends before any
            // network call.
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "人脸检测通过，开始上传图片到人脸库")
                // 检测通过后，上传图片到人脸库
                uploadImageToFaceLibrary(module, actualImagePath)
            }

            // Handled failures show a dialog; error types not listed end the flow with no message
            // to the user.
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "检测失败: $errorType, $message")

                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        // For storage and network failures the third action reruns this whole
                        // method with the original imagePath, which repeats the cache lookup and
                        // the pre-check; the first two actions only log.
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            { LogUtils.d(TAG, "清理空间按钮点击") },
                            { LogUtils.d(TAG, "重试检测按钮点击") },
                            { LogUtils.d(TAG, "忽略继续按钮点击"); detectFaceAndStartCreationWithFaceLibrary(module, imagePath) }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            { LogUtils.d(TAG, "重试连接按钮点击") },
                            { LogUtils.d(TAG, "切换离线模式按钮点击") },
                            { LogUtils.d(TAG, "忽略继续按钮点击"); detectFaceAndStartCreationWithFaceLibrary(module, imagePath) }
                        )
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // The buttons of the image-too-small dialog only log; the user has to
                        // choose another image from the main screen.
                        ErrorDialog.show(
                            this@WWAVestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onCloseClick() {
                                    LogUtils.d(TAG, "用户点击了关闭按钮")
                                }

                                override fun onMainActionClick() {
                                    LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                                }

                                override fun onSecondaryActionClick() {
                                }
                            }
                        )
                    }
                    else -> {
                        // 其他错误类型暂不处理
                    }
                }
            }
        })
    }

    /**
     * 显示未检测到人脸的特殊弹窗
     */
    private fun showNoFaceDetectedDialog() {
        // Dialog for no-face errors from the pre-check and from face-library registration; its two
        // actions restart the gallery or the camera flow.
        ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d(TAG, "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                // 打开相册
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                // 打开拍照
                handleTakePhoto()
            }
        })
    }

    /**
     * 处理拍照功能
     */
    fun handleTakePhoto() {
        // Requests the camera permission when it is missing and continues in the callback. A full
        // grant proceeds to the capture; a partial grant or a denial shows a toast, with a
        // settings hint when the user chose not to be asked again.
        LogUtils.d(TAG, "=== 开始处理拍照 ===")

        // 首先检查是否已有相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w(TAG, "没有相机权限，请求权限")

            // 直接在回调中处理逻辑，不弹窗
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        // 权限获取后，直接执行拍照
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        // 权限被拒绝且不再提示，直接提示用户
                        ToastUtil.show(this@WWAVestEightActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d(TAG, "已有相机权限，直接拍照")
            // 有权限，直接拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d(TAG, "=== 处理拍照流程结束 ===")
    }

    /**
     * 在拥有权限的情况下执行拍照
     */
    private fun handleTakePhotoWithPermission() {
        // Creates the target file first, then chooses the launcher from
        // XPermissionManager.isHarmonyOS2(). Any exception, including one from file creation, ends
        // in a toast with no camera opened.
        try {
            LogUtils.d(TAG, "开始执行拍照")

            // 记录系统信息用于调试
            LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            val isHarmonyOS = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmonyOS, 鸿蒙2.0: $isHarmonyOS2")

            // 创建临时文件用于保存照片
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")

            // 调用相机
            if (isHarmonyOS2) {
                // 鸿蒙2.0使用特殊处理
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准方法
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            ToastUtil.show(this@WWAVestEightActivity, "拍照失败: ${e.message}")
        }
    }

    /**
     * 处理鸿蒙2.0系统的拍照
     */
    private fun handleHarmony2TakePhoto() {
        // Tries the manager's camera intent first; if it returns null, builds a plain capture
        // intent itself. Both write into currentPhotoFile and report back under
        // REQUEST_TAKE_PHOTO.
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")

            // 创建系统相机Intent
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")

                // 如果系统相机不可用，尝试使用第三方相机应用
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The file is exposed through the app's FileProvider under packageName plus
                // .fileprovider, and the read and write grants let the external camera app write
                // the photo into it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this@WWAVestEightActivity,
                        "$packageName.fileprovider", currentPhotoFile!!))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this@WWAVestEightActivity, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 处理非鸿蒙2.0系统的拍照
     */
    private fun handleStandardTakePhoto() {
        // Unlike the branch above, there is no fallback intent: a null intent only shows a toast.
        try {
            LogUtils.d(TAG, "使用标准拍照方法")

            // 使用XPermissionManager提供的openCamera方法
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(this@WWAVestEightActivity, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this@WWAVestEightActivity, "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库，获取人脸ID
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        // Uploads the local image, parses the returned URL and hands off to addImageToFaceLibrary.
        // One loading dialog stays open across these steps and is dismissed on each failure
        // branch. A missing file stops before any network call, and faceNum 0 diverts to the
        // local-file path.
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")

        // 检查图片文件是否存在
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(this@WWAVestEightActivity, "图片文件不存在，请重新选择")
            return
        }

        val faceNum = module.faceNum ?: 0L
        // Converted to a file URI because validateAndProceedWithCreation reads the image through
        // URIs.
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            // faceNum=0，不需要上传到人脸库，直接验证并开始制作
            val imageUri = Uri.fromFile(imageFile)
            validateAndProceedWithCreation(module, imagePath, imageUri)
            return
        }

        // 转换为URI
        val imageUri = Uri.fromFile(imageFile)

        // 显示上传进度
        LoadingDialogUtils.show(this, "正在上传图片...")

        // 调用ImageUploadManager上传图片
        ImageUploadManager.uploadImage(
            this,
            imageUri,
            "face",
            object : ImageUploadManager.UploadCallback {
                // Each progress value is appended to the same loading dialog text, e.g. 45 shows
                // as 45%.
                override fun onProgress(progress: Int) {
                    LogUtils.d(TAG, "上传进度: $progress%")
                    LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
                }

                // The dialog stays open on success because addImageToFaceLibrary keeps updating
                // it.
                override fun onSuccess(response: String) {
                    LogUtils.d(TAG, "图片上传成功: $response")

                    // 解析响应获取图片URL
                    val (success, imageUrl) = parseImageUrl(response)

                    if (success) {
                        LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                        // 将图片URL添加到人脸库
                        addImageToFaceLibrary(module, imageUrl, imagePath)
                    } else {
                        LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                        LoadingDialogUtils.dismiss()

                        // 检查是否是违规错误
                        if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                            // On failure the second element holds the error text, so a violation
                            // marker in it selects the dedicated violation dialog instead of a
                            // plain toast.
                            checkAndHandlePhotoViolationError(FaceErrorHandler.ErrorCode.IMAGE_VIOLATION, imageUrl)
                        } else {
                            ToastUtil.show(this@WWAVestEightActivity, "图片上传失败: $imageUrl")
                        }
                    }
                }

                // Transport failures show the error text directly, without the violation check.
                override fun onFailure(error: String) {
                    LogUtils.e(TAG, "图片上传失败: $error")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "图片上传失败: $error")
                }
            }
        )
    }
    
    /**
     * 解析图片URL
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            
            // 尝试解析JSON响应
            val jsonResponse = org.json.JSONObject(response)
            // A missing code reads as -1, so the reply falls to the error branch unless msg
            // carries a violation marker.
            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "")
            val data = jsonResponse.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // The violation check comes first, so a violation msg wins even when code is 0 or 200.
            when {
                // 照片违规错误
                code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || msg.contains("1008007004") || msg.contains("违规") -> {
                    LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
                // 服务器成功响应
                code == 0 || code == 200 -> {
                    // Success needs both an accepted code and a usable URL in data; code 0 with
                    // empty data still returns a failure pair.
                    LogUtils.d(TAG, "服务器返回成功，code: $code")
                    if (data.isNotEmpty() && isValidImageUrl(data)) {
                        LogUtils.d(TAG, "提取到有效的图片URL: $data")
                        Pair(true, data)
                    } else {
                        LogUtils.e(TAG, "成功响应但data字段无效: $data")
                        Pair(false, "图片URL无效")
                    }
                }
                // 其他错误
                else -> {
                    LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
            }
        } catch (e: Exception) {
            // Reached when the body cannot be parsed as a JSON object.
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            
            // 如果JSON解析失败，检查响应本身是否为有效URL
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
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        return url.startsWith("http://") || 
               url.startsWith("https://") || 
               url.startsWith("file://")
    }
    
    /**
     * 将图片添加到人脸库
     */
    private fun addImageToFaceLibrary(module: com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Registers the uploaded URL in the user's face library, using the URL itself as the image
        // name, then looks up the resulting face id. The URL is checked again here, whichever
        // caller supplied it.
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this@WWAVestEightActivity, "图片处理失败，请重新选择")
            return
        }
        
        val imageName = imageUrl
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        publicRepository.addUserImg(imageName, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // Only an explicit true continues; false or null counts as failure.
                if (data == true) {
                    LogUtils.d(TAG, "图片添加到人脸库成功")
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                // Errors whose text matches isFaceDetectionError get the no-face dialog with
                // gallery and camera actions; any other error gets a toast.
                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@WWAVestEightActivity, "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 检查是否为人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Plain case-sensitive substring matching on fixed Chinese and English phrases plus one
        // numeric marker, so a message reading No Face would not match.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") || 
               errorMsg.contains("no face") || 
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 检查并处理照片违规错误
     * 
     * @param code 错误代码
     * @param errorMsg 错误消息
     * @return 是否检测到照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查是否为照片违规错误
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Closes any loading dialog before the violation dialog opens; the dialog's actions
            // reopen the gallery or the camera. Returns whether the violation case applied.
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            
            // 关闭loading对话框
            LoadingDialogUtils.dismiss()
            
            // 显示照片违规专用错误弹窗
            ErrorDialog.show(
                this@WWAVestEightActivity,
                ErrorDialog.ErrorType.IMAGE_VIOLATION,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // 不执行任何操作，保持当前状态
                    }
                    
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        // 调用照片选择
                        handleAddImage()
                    }
                    
                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        // 调用拍照功能
                        handleTakePhoto()
                    }
                }
            )
            
            return true
        }
        
        return false
    }
    
    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Fetches the whole face library and looks for the entry whose url equals imageUrl
        // exactly; no match or a missing id ends with a toast. On a match, the image's MD5 is
        // mapped to the face id through FaceIdCacheManager, the dialog closes and the job starts
        // with that id.
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
                
                // An empty library cannot hold the new image, so the flow stops here.
                if (data.isNullOrEmpty()) {
                    LogUtils.w(TAG, "人脸库列表为空")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "人脸库列表为空，请重试")
                    return
                }
                
                // 通过URL匹配找到对应的人脸ID
                val targetFace = data.find { it.url == imageUrl }
                if (targetFace == null || targetFace.id == null) {
                    LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "未找到人脸信息，请重试")
                    return
                }
                
                LogUtils.d(TAG, "找到匹配的人脸，ID: ${targetFace.id}, URL: ${targetFace.url}")
                
                // 保存MD5到人脸ID的映射
                if (imagePath.isNotEmpty()) {
                    // When the MD5 cannot be computed, the mapping is skipped and the job still
                    // starts.
                    val md5 = FaceIdCacheManager.calculateMD5(imagePath)
                    if (md5 != null && targetFace.id != null) {
                        FaceIdCacheManager.saveFaceIdMapping(this@WWAVestEightActivity, md5, targetFace.id!!)
                        LogUtils.d(TAG, "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${targetFace.id}")
                    }
                }
                
                LoadingDialogUtils.dismiss()
                // The loading dialog closes before the job starts; the creating mask takes over
                // from here.
                navigateToCreationProgressWithFace(module, targetFace.id!!, imageUrl)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@WWAVestEightActivity, "获取人脸信息失败: $errorMsg")
            }
        })
    }
    
    /**
     * 通过人脸ID获取URL并跳转
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        // Used after a cache hit. The face URL is only looked up to pass along: an empty library,
        // a missing entry or a request error all still start the job with the cached id and an
        // empty URL.
        LogUtils.d(TAG, "=== 获取人脸URL并跳转 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")

        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                if (data.isNullOrEmpty()) {
                    LogUtils.w(TAG, "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }
                
                // 通过人脸ID找到对应的URL
                val targetFace = data.find { it.id == faceId }
                if (targetFace == null || targetFace.url == null) {
                    LogUtils.w(TAG, "未找到匹配的人脸URL，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }
                
                LogUtils.d(TAG, "找到匹配的人脸，ID: ${targetFace.id}, URL: ${targetFace.url}")
                navigateToCreationProgressWithFace(module, faceId, targetFace.url!!)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }
    
    /**
     * 在当前页面以人脸库模式开始制作
     */
    private fun navigateToCreationProgressWithFace(module: SzkjModuleRespAPPVO, faceId: Long, faceImageUrl: String) {
        // faceImageUrl is only logged. The job is submitted with faceId as the single image id and
        // selectedImagePath as the local path, which the face-library branch of the submit does
        // not read.
        LogUtils.d(TAG, "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d(TAG, "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")
        
        // 在当前页面显示遮罩并开始制作
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        // The mask goes up before submission, and every failure branch of the submit and polling
        // code takes it down.
        showCreatingMask()
        startModuleCreationInCurrentActivity(module, templateType, true, faceId, listOf(faceId), selectedImagePath ?: "")
    }

    /**
     * 验证图片并继续制作流程
     */
    private fun validateAndProceedWithCreation(
        module: SzkjModuleRespAPPVO,
        localImagePath: String,
        imageUri: Uri
    ) {
        // Local-file path: validates the image, processes it by compression and conversion,
        // settles on a file path, runs the pre-check and then submits. A non-empty localImagePath
        // from the caller is kept, and the processed output supplies the path only when it is
        // empty; finalImageUri points at the processed result whenever there is one.
        LogUtils.d(TAG, "=== 开始图片验证和制作流程 ===")
        
        val context: Context = this
        
        // 🔥 阶段1：执行图片验证
        val validationResult = OPPOXFindImageValidator.validateImage(context, imageUri)
        // Both of the first two stages report their failure text through
        // showImageValidationErrorDialog, which picks the dialog style from that text.
        if (!validationResult.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        // 🔥 阶段2：执行图片处理（压缩和转换）
        val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(context, imageUri)
        if (!processResult.success) {
            LogUtils.e(TAG, "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }
        
        // 使用处理后的URI
        val finalImageUri = processResult.finalUri ?: imageUri
        
        // 🔥 阶段3：重新获取处理后的图片路径
        var finalImagePath: String? = localImagePath
        
        if (finalImagePath.isNullOrEmpty()) {
            // 如果localImagePath为空，重新获取图片路径
            finalImagePath = permissionManager.getImagePath(context, finalImageUri)
        }
        
        // 路径仍为空时，使用压缩后的文件路径
        if (finalImagePath.isNullOrEmpty()) {
            // Third fallback, after the caller's path and a fresh lookup on the processed URI.
            finalImagePath = processResult.compressedPath
            LogUtils.d(TAG, "使用压缩后的图片路径: $finalImagePath")
        }
        
        // 最终确保有有效的路径
        if (finalImagePath.isNullOrEmpty()) {
            // 尝试创建最终临时文件
            try {
                // Last resort: copy whatever the processed URI points at into cacheDir.
                contentResolver.openInputStream(finalImageUri)?.use { input ->
                    val tempFile = File.createTempFile("final_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建最终临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建最终临时文件失败: ${e.message}")
            }
        }
        
        // Stops with a toast when no path can be settled; nothing has been sent to the server yet.
        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.e(TAG, "无法获取最终图片路径")
            ToastUtil.show(context, "无法获取图片路径，请重试")
            return
        }
        
        LogUtils.d(TAG, "图片验证通过，最终图片路径: $finalImagePath，开始预检测")
        
        // 🔥 阶段4：执行制作前校验
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            module.type == 1L && module.moduleType != 2L -> TYPE_SINGLE_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        
        // A val copy of the var, so the callback captures the path as it stands here.
        val finalLocalImagePath = finalImagePath
        
        // On success the processed URI and the path go to navigateToCreationProgress, which checks
        // the path again before submitting.
        preCheckManager.startPreCheck(finalImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "预检测通过，跳转到制作界面")
                // 预检测通过，跳转到制作界面
                navigateToCreationProgress(module, finalImageUri, finalLocalImagePath)
            }
            
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "预检测失败: $errorType, $message")
                
                when (errorType) {
                    // These dialogs take no listener, so each failure ends the flow when the
                    // dialog closes; error types not listed end it without a message.
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        ErrorDialog.show(this@WWAVestEightActivity, ErrorDialog.ErrorType.STORAGE_FULL)
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        ErrorDialog.show(this@WWAVestEightActivity, ErrorDialog.ErrorType.NETWORK_ERROR)
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        ErrorDialog.show(
                            this@WWAVestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素"
                        )
                    }
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        // 人脸检测失败，显示错误弹窗
                        ErrorDialog.show(
                            this@WWAVestEightActivity, 
                            ErrorDialog.ErrorType.NO_FACE_DETECTED
                        )
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * 跳转到制作进度
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, localImagePath: String) {
        // Last gate before submission: the path has to be an existing local file. It re-resolves
        // from the URI when the path is empty or starts with http, then falls back to
        // selectedImagePath and a cache copy. After that it shows the mask and submits in
        // local-file mode with face id 0 and no image ids.
        LogUtils.d(TAG, "跳转到制作界面")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板标题: ${module.name}")
        
        // 确定模板类型
        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            module.type == 1L && module.moduleType != 2L -> TYPE_SINGLE_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        
        LogUtils.d(TAG, "准备跳转到制作界面")
        LogUtils.d(TAG, "图片路径: $localImagePath")
        LogUtils.d(TAG, "图片URI: $imageUri")
        
        // 确保在跳转制作界面时，localImagePath有效
        var finalImagePath = localImagePath
        
        // 如果localImagePath为空或者是网络URL，尝试获取本地路径
        if (finalImagePath.isEmpty() || finalImagePath.startsWith("http")) {
            // A path starting with http is a remote URL, not a file, so it is resolved again from
            // the URI.
            finalImagePath = permissionManager.getImagePath(this, imageUri) ?: ""
        }
        
        // 如果仍然无法获取，但selectedImagePath有效，使用它
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            finalImagePath = selectedImagePath ?: ""
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }
        
        // 最终确保有有效的路径
        if (finalImagePath.isEmpty()) {
            // 尝试创建临时文件
            try {
                contentResolver.openInputStream(imageUri)?.use { input ->
                    val tempFile = File.createTempFile("creation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }
        
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法开始制作")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }
        
        LogUtils.d(TAG, "最终使用的本地图片路径: $finalImagePath")
        
        // 验证图片文件是否存在
        if (!File(finalImagePath).exists()) {
            // Checked so a path that no longer points at a file stops here with a toast instead of
            // reaching the submit.
            LogUtils.e(TAG, "图片文件不存在: $finalImagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择图片")
            return
        }
        
        // 显示制作中遮罩
        showCreatingMask()
        
        // 开始创作流程
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = false, // 默认不使用脸库
            faceId = 0L, // 默认faceId为0
            imgIds = emptyList(), // 默认空列表
            localImagePath = finalImagePath
        )
    }


    /**
     * ✅ 在当前Activity中继续制作
     */
    private fun startModuleCreationInCurrentActivity(
        module: SzkjModuleRespAPPVO,
        templateType: Int,
        isUsingFaceLibrary: Boolean,
        faceId: Long,
        imgIds: List<Long>,
        localImagePath: String
    ) {
        // Submits the job and starts polling. Face-library mode sends the image id list, and local
        // mode hands localImagePath to makeFileModule. Both take the result field of the response
        // as the task id and treat an empty one as failure, hiding the mask.
        LogUtils.d(TAG, "在当前Activity中开始制作")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        // ✅ 模块ID校验
        val id = module.id
        // A zero id stops before any request.
        if (id == 0L) {
            LogUtils.e(TAG, "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(this, "模板信息不完整，无法开始制作")
            return
        }

        // ✅ 转换 type（2 保持为 2，其余为 1）
        val moduleType = when (templateType) {
            // Maps the internal codes to the submitted type: TYPE_VIDEO (1) gives 1,
            // TYPE_MULTI_IMAGE (2) gives 2, and TYPE_SINGLE_IMAGE (3) gives 1, so video and
            // single-image jobs both submit as 1.
            1 -> 1
            2 -> 2
            else -> 1  // 默认
        }

        // Face-library mode needs at least one image id; navigateToCreationProgressWithFace always
        // passes exactly one.
        if (isUsingFaceLibrary) {
            // 使用人脸库
            if (imgIds.isEmpty()) {
                LogUtils.e(TAG, "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(this, "人脸信息不完整，无法开始制作")
                return
            }

            publicRepository.makeModuleWithImgIds(
                id!!,
                moduleType,
                imgIds,
                object :
                    BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        // The task id comes from the result field of the submit response and
                        // becomes makeRequestId for polling.
                        val taskId = data?.result ?: ""
                        if (taskId.isNotEmpty()) {
                            makeRequestId = taskId
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@WWAVestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        } else {
            // 使用本地图片
            if (localImagePath.isEmpty()) {
                LogUtils.e(TAG, "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(this, "图片信息不完整，无法开始制作")
                return
            }

            publicRepository.makeFileModule(
                id!!,
                moduleType,     // ✅ 使用转换后的 type
                "",
                localImagePath,
                object :
                    BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                    override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                        LogUtils.d(TAG, "制作提交成功，data: $data")
                        val result = data?.result ?: ""
                        if (result.isNotEmpty()) {
                            makeRequestId = result
                            LogUtils.d(TAG, "获取到制作请求ID: $makeRequestId")
                            startQueryingResult()
                        } else {
                            hideCreatingMask()
                            ToastUtil.show(this@WWAVestEightActivity, "制作失败：任务ID为空")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "制作提交失败: $errorMsg")
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "制作失败：$errorMsg")
                    }
                }
            )
        }
    }

    /**
     * ✅ 开始轮询查询结果
     */
    private fun startQueryingResult() {
        // Polls at an interval chosen from the template's makeTime, which defaults to 60 s (a 10
        // 000 ms interval) when unknown. One query runs immediately; after that the runnable
        // queries and reposts itself every interval until stopQueryingResult removes it.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，无法开始轮询")
            return
        }

        // ✅ 根据 makeTime 计算轮询间隔（默认60）
        val makeTimeInSeconds = selectedModule?.makeTime ?: 60L
        queryInterval = calculateQueryInterval(makeTimeInSeconds)
        // A new job starts with a clean error count.
        queryErrorCount = 0

        LogUtils.d(TAG, "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // The runnable reposts itself right after sending each query without waiting for the
        // reply, so the timing is fixed by queryInterval alone.
        queryRunnable = object : Runnable {
            override fun run() {
                queryMakeResult()
                // 重新投递以继续轮询
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行一次查询
        queryMakeResult()

        // 启动延迟执行的轮询
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * ✅ 停止轮询查询
     */
    private fun stopQueryingResult() {
        // Removes any pending post and drops the reference; a second call finds nothing to remove
        // and only logs.
        LogUtils.d(TAG, "停止轮询查询")
        queryRunnable?.let { runnable ->
            queryHandler.removeCallbacks(runnable)
        }
        // Nulling the field lets startQueryingResult install a fresh runnable for the next job.
        queryRunnable = null
    }

    /**
     * ✅ 查询制作结果
     */
    private fun queryMakeResult() {
        // Sends one status query for makeRequestId and applies the reply on the UI thread. In
        // progress resets the error count and keeps polling. Success or failure stops polling,
        // hides the mask, and then shows the result or a toast. An unknown status or an empty
        // reply is logged and polling goes on.
        if (makeRequestId.isEmpty()) {
            LogUtils.w(TAG, "请求ID为空，跳过查询")
            return
        }
        LogUtils.d(TAG, "查询制作结果，请求ID: $makeRequestId")
        publicRepository.queryMakeModule(makeRequestId, object :
            BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d(TAG, "查询制作结果成功")
                data?.let { result ->
                    LogUtils.d(
                        TAG,
                        "制作状态: ${result.status}, 结果: ${result.result}, 结果列表: ${result.resultList}"
                    )
                    runOnUiThread {
                        when {
                            // An in-progress reply resets the error count, so only errors with no
                            // status reply between them add up.
                            result.isProcessing -> {
                                LogUtils.d(TAG, "制作仍在处理中，继续轮询")
                                queryErrorCount = 0
                            }
                            // Polling stops before the mask hides and the result is built.
                            result.isSuccess -> {
                                LogUtils.d(TAG, "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                handleMakeSuccess(result)
                            }
                            result.isFailed -> {
                                LogUtils.d(TAG, "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0
                                hideCreatingMask()
                                ToastUtil.show(this@WWAVestEightActivity, "制作失败")
                            }
                            else -> {
                                LogUtils.w(TAG, "未知制作状态: ${result.status}")
                            }
                        }
                    }
                } ?: run {
                    // An empty reply neither counts as an error nor stops polling.
                    LogUtils.w(TAG, "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                runOnUiThread {
                    // Counted on the UI thread, the same thread on which the status branches reset
                    // it.
                    queryErrorCount++
                    LogUtils.e(TAG, "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    // Example: three errors with no status reply between them reach 3 >= 3, which
                    // stops polling, hides the mask and shows a toast.
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e(TAG, "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(this@WWAVestEightActivity, "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    /**
     * Computes resultType from selectedModule rather than from the reply, and gathers every output
     * URL with result first and then resultList. Example: result a with resultList [b, c] gives
     * [a, b, c]. It then shows the overlay.
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "处理制作成功结果")

        // ✅ 根据 selectedModule 的 type 确定结果类型
        val moduleType = selectedModule?.type
        // Same type mapping as elsewhere, but read from selectedModule at completion time.
        val moduleTypeValue = when {
            moduleType == 2L -> TYPE_VIDEO // 视频
            moduleType == 1L -> {
                // type=1 表示图片，需要区分单图和多图
                when (selectedModule?.moduleType) {
                    2L -> TYPE_MULTI_IMAGE // 多图
                    1L -> TYPE_SINGLE_IMAGE // 单图
                    else -> TYPE_SINGLE_IMAGE // 默认单图
                }
            }
            else -> TYPE_SINGLE_IMAGE // 默认单图
        }
        this.resultType = moduleTypeValue

        // ✅ 从 result 中获取结果图片
        val images = mutableListOf<String>()
        
        // 添加 result 字段（如果存在）
        if (!result.result.isNullOrEmpty()) {
            // A null or empty result is skipped, so the list may hold only resultList entries or
            // nothing at all.
            images.add(result.result!!)
        }
        
        // 添加 resultList 列表（如果存在）
        result.resultList?.let { resultList ->
            if (resultList.isNotEmpty()) {
                images.addAll(resultList)
            }
        }
        
        this.resultImages = images
        // Records which task produced what is on screen.
        this.creationTaskId = makeRequestId
        
        LogUtils.d(TAG, "结果类型: $resultType, 结果数量: ${images.size}")
        
        // ✅ 显示结果页面
        showResultView()
    }

    /**
     * ✅ 显示制作中蒙版
     */
    private fun showCreatingMask() {
        LogUtils.d(TAG, "显示制作中蒙版")
        runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE
            // 启动图标旋转动画
            val rotateAnimation = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            // One full turn per second about the icon's centre, repeating until hideCreatingMask
            // clears it.
            rotateAnimation.duration = 1000
            rotateAnimation.repeatCount = Animation.INFINITE
            rotateAnimation.interpolator = LinearInterpolator()
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    /**
     * ✅ 隐藏制作中蒙版
     */
    private fun hideCreatingMask() {
        // Posted to the UI thread because network callbacks call it.
        LogUtils.d(TAG, "隐藏制作中蒙版")
        runOnUiThread {
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }

    /**
     * ✅ 显示结果页面
     */
    private fun showResultView() {
        // Swaps the main content for the result container and fills it by resultType; an
        // unrecognised type falls back to the single-image view.
        LogUtils.d(TAG, "显示结果页面")
        runOnUiThread {
            // 隐藏主页内容，显示结果页面
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE

            // 根据结果类型显示对应内容
            when (resultType) {
                TYPE_VIDEO -> {
                    // ✅ 视频 - 显示视频播放器
                    setupVideoResult()
                }
                TYPE_MULTI_IMAGE -> {
                    // ✅ 多图 - 显示轮播
                    setupMultiImageResult()
                }
                TYPE_SINGLE_IMAGE -> {
                    // ✅ 单图 - 显示全屏图片
                    setupSingleImageResult()
                }
                else -> {
                    // 默认显示单图
                    setupSingleImageResult()
                }
            }
        }
    }

    /**
     * ✅ 隐藏结果页面
     */
    private fun hideResultView() {
        LogUtils.d(TAG, "隐藏结果页面")
        runOnUiThread {
            // 停止视频播放
            if (binding.resultVideoView.isPlaying) {
                // Playback stops before the overlay is hidden.
                binding.resultVideoView.stopPlayback()
            }

            // 隐藏结果页面，显示主页
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE

            // Clearing the list means a later save finds nothing and shows the no-content toast.
            resultImages = emptyList()
            creationTaskId = ""
        }
    }

    /**
     * ✅ 设置单图结果显示
     */
    private fun setupSingleImageResult() {
        // Each result setup hides the other two result views before showing its own.
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE

        // Only the first URL is shown; an empty list loads an empty string.
        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(this@WWAVestEightActivity, imageUrl, binding.resultIvSingleImage)
    }

    /**
     * ✅ 设置多图轮播结果显示
     */
    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // ✅ 使用实际返回的图片列表
        val imageList = if (resultImages.isNotEmpty()) {
            resultImages
        } else {
            // An empty result still gives the banner one empty page.
            listOf("") // 如果没有图片，显示一个空项
        }

        // 创建 Banner 适配器
        val bannerAdapter = BannerStringAdapter(imageList) { _, _ -> }
        // The item click handler ignores taps.
        binding.resultBannerGallery.setAdapter(bannerAdapter)

        // 配置轮播属性
        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)

        // 开始轮播
        binding.resultBannerGallery.start()
    }

    
    
    /**
     * 设置视频结果
     */
    private fun setupVideoResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // Picks the first URL ending in .mp4; when there is none, the container shows with nothing
        // loaded.
        val url = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""
        if (url.isNotEmpty()) {
            try {
                binding.resultVideoView.setVideoURI(Uri.parse(url))
                // Looping is set in the prepared callback, where the MediaPlayer instance is
                // handed over.
                binding.resultVideoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    // The prepared callback can arrive after the activity starts finishing, so
                    // playback only starts while it is still alive.
                    if (!isFinishing && !isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "视频播放失败", e)
            }
        }
    }
    
    
    /**
     * 处理保存结果
     */
    private fun handleSaveResult() {
        // Saves only with storage permission. Without it, a full grant continues into
        // saveResultToLocal and anything less shows a toast.
        LogUtils.d(TAG, "开始保存结果")
        
        // 检查权限
        if (permissionManager.hasStoragePermission(this)) {
            // 已有权限，直接保存
            LogUtils.d(TAG, "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            // 没有权限，请求权限
            LogUtils.d(TAG, "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this@WWAVestEightActivity, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d(TAG, "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w(TAG, "部分权限获取失败")
                        ToastUtil.show(this@WWAVestEightActivity, "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(this@WWAVestEightActivity, "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    /**
     * 保存结果到本地
     */
    private fun saveResultToLocal() {
        // Video results hand the first .mp4 to an IO coroutine, while image results load every
        // non-empty URL through Glide and write each bitmap to the gallery. The outer loop acts
        // only on the first non-empty entry and then returns, so the no-content toast appears only
        // when every entry is empty.
        LoadingDialogUtils.show(this@WWAVestEightActivity, "保存中...")
        
        // 确定要保存的资源列表
        val resourcesToSave = if (resultType == TYPE_VIDEO) {
            // 视频类型：查找第一个视频文件
            listOf(resultImages.firstOrNull { it.endsWith(".mp4") } ?: "")
        } else {
            // 图片类型：保存所有图片
            resultImages
        }
        
        resourcesToSave.forEach { resourceUrl ->
            if (resourceUrl.isNotEmpty()) {
                if (resultType == TYPE_VIDEO) {
                    // 视频文件：使用CoroutineScope处理
                    CoroutineScope(Dispatchers.IO).launch {
                        // The whole list goes to the list-taking saveResultToLocal off the main
                        // thread.
                        this@WWAVestEightActivity.saveResultToLocal(resourcesToSave)
                    }
                } else {
                    // 图片文件：使用Glide加载后保存
                    var savedCount = 0
                    var failedCount = 0
                    // savedCount counts finished loads, whether successful or not, and failedCount
                    // counts the failed ones; totalCount is the full list size. Example: three
                    // images where one load fails end with savedCount 3 and failedCount 1.
                    val totalCount = resourcesToSave.size

                    resourcesToSave.forEachIndexed { index, imagePath ->
                        if (imagePath.isNotEmpty()) {
                            // Each URL is decoded to a Bitmap into a CustomTarget, so saving
                            // happens in onResourceReady with the decoded image.
                            Glide.with(this@WWAVestEightActivity)
                                .asBitmap()
                                .load(imagePath)
                                .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                    override fun onResourceReady(bitmap: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                                        // A load that finishes after the activity is closing is
                                        // dropped without being counted.
                                        if (isFinishing || isDestroyed) return

                                        runOnUiThread {
                                            savedCount++

                                            // 保存到相册（不重复显示Toast）
                                            val fileName = "weibao_vest_${System.currentTimeMillis()}_${index + 1}.jpg"
                                            // File names combine the current time with index + 1,
                                            // so the first image ends in _1.jpg and names within
                                            // one batch differ by index.
                                            if (!saveBitmapToGallery(bitmap, fileName)) {
                                                failedCount++
                                            }

                                            // The dialog closes and a toast shows only when
                                            // savedCount reaches totalCount. The toast reports
                                            // failure if any save failed.
                                            if (savedCount == totalCount) {
                                                // 所有图片保存完成
                                                LoadingDialogUtils.dismiss()
                                                if (failedCount == 0) {
                                                    ToastUtil.show(this@WWAVestEightActivity, "保存成功")
                                                } else {
                                                    ToastUtil.show(this@WWAVestEightActivity, "保存失败")
                                                }
                                            }
                                        }
                                    }

                                    // A failed load counts as a failed save, so the dialog
                                    // still closes and reports the failure.
                                    override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {
                                        if (isFinishing || isDestroyed) return
                                        savedCount++
                                        failedCount++
                                        if (savedCount == totalCount) {
                                            LoadingDialogUtils.dismiss()
                                            ToastUtil.show(this@WWAVestEightActivity, "保存失败")
                                        }
                                    }

                                    // No bitmap is kept after saving, so there is nothing to
                                    // release here.
                                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                                    }
                                })
                        }
                    }
                }
                // Leaves after the first non-empty entry; by then the image branch has already
                // started loads for every entry.
                return // 只处理第一个非空项
            }
        }
        
        // Reached only when every entry is empty; the dialog opened at the start is closed here.
        LoadingDialogUtils.dismiss()
        ToastUtil.show(this@WWAVestEightActivity, "没有可保存的内容")
    }
    
    /**
     * 保存Bitmap到相册
     * 针对OPPO设备进行特殊处理
     */
    internal fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        // Returns whether the bitmap was written. When OPPOCompatibilityUtils.isOPPODevice() is
        // true it delegates to saveImageEnhanced; otherwise it inserts a MediaStore row and writes
        // a full-quality JPEG into it. Any exception yields false.
        return try {
            // OPPO设备特殊处理
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d(TAG, "检测到OPPO设备，使用增强图片保存方法")
                OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
            } else {
                // 使用MediaStore保存
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH exists only from Android 10 (Q), where it places the file
                    // under Pictures; on older versions only the name and type are set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }
                
                // insert creates the gallery entry first, and its output stream then receives the
                // JPEG bytes at quality 100.
                val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                imageUri?.let { uri ->
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            LogUtils.d(TAG, "图片保存成功: $fileName")
                            // Returns from saveBitmapToGallery itself, out of the inline use
                            // block, after the stream has been closed.
                            return true
                        }
                        LogUtils.e(TAG, "图片压缩失败")
                    }
                }
                // Reached when insert returns null, the stream cannot be opened or compression
                // fails.
                false
            } // 结束OPPO特殊处理else块
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 处理拍照和导入相片的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only successful results. Camera results read currentPhotoFile, which was set
        // before launch, and gallery results read the URI from the intent. Both reset the template
        // selection and show a preview on imgAdd.
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    // 检查拍照后的文件状态
                    if (currentPhotoFile?.exists() == true) {
                        // The captured file has to pass validation and processing before it is
                        // accepted; a failure in either shows the dialog and keeps the previous
                        // selection.
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $photoPath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        // 所有设备都执行图片验证逻辑
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // validateImageFile takes the file path, unlike the URI-based
                        // validateImage used in the other flows.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(this@WWAVestEightActivity, photoPath)
                        
                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            // 显示错误信息给用户
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片后处理
                        val imageResult = HarmonyOSImageProcessor.processHarmonyOSImage(
                            this@WWAVestEightActivity,
                            Uri.fromFile(File(photoPath))
                        )
                        
                        // The processed output is preferred: compressedPath and finalUri replace
                        // the raw photo whenever they are present.
                        if (!imageResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${imageResult.message}")
                            // 显示错误信息给用户
                            showImageValidationErrorDialog(imageResult.message)
                            return
                        }
                        
                        // 使用处理后的图片路径
                        val finalImagePath = imageResult.compressedPath ?: photoPath
                        val finalImageUri = imageResult.finalUri ?: Uri.fromFile(File(photoPath))
                        
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${imageResult.message}")
                        LogUtils.d(TAG, "最终图片路径: $finalImagePath")
                        LogUtils.d(TAG, "最终图片URI: $finalImageUri")
                        
                        // 拍照成功后：清除选中状态，获取照片，在创作按钮上显示图片
                        selectedImagePath = finalImagePath
                        selectedImageUri = finalImageUri
                        // Clearing the template forces a fresh choice for the new photo.
                        selectedModule = null
                        updateTemplateSelectionInAllFragments(null)
                        updateStartCreateButtonBackground()
                        
                        // 将相片加载到创作按钮上
                        try {
                            // Previews from the file when it exists, otherwise from the URI
                            // string.
                            val file = File(finalImagePath)
                            if (file.exists()) {
                                // 使用文件对象加载
                                GlideUtil.load(this@WWAVestEightActivity, file, binding.imgAdd)
                            } else {
                                // 使用URI字符串加载
                                GlideUtil.load(this@WWAVestEightActivity, finalImageUri.toString(), binding.imgAdd)
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this@WWAVestEightActivity, "拍照成功，可以点击模板进行制作")
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                        currentPhotoFile?.let { file ->
                            LogUtils.w(TAG, "文件路径: ${file.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${file.exists()}")
                            LogUtils.w(TAG, "文件可读: ${file.canRead()}")
                        }
                        ToastUtil.show(this@WWAVestEightActivity, "拍照失败，照片文件不存在")
                    }
                }
                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    LogUtils.d(TAG, "相册选择完成")
                    // data?.data：有值则处理图片，无值则提示重试
                    data?.data?.let { uri ->
                        LogUtils.d(TAG, "选择的图片URI: $uri")
                        
                        // 从相册选择相片后：设置URI，在创作按钮上显示图片
                        selectedImageUri = uri
                        // The path is cleared so proceedWithImageValidation resolves it from the
                        // new URI instead of reusing the previous image's path. Unlike camera
                        // results, gallery picks are not validated here; the checks come later in
                        // the creation chain.
                        selectedImagePath = null
                        selectedModule = null
                        updateStartCreateButtonBackground()
                        
                        // 更新多选状态：清除所有选中状态
                        updateTemplateSelectionInAllFragments(null)
                        
                        // 将相片加载到创作按钮上
                        try {
                            // The preview loads straight from the URI because no path has been
                            // resolved yet.
                            GlideUtil.load(this@WWAVestEightActivity, uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this@WWAVestEightActivity, "图片已选择，可以点击模板进行制作")
                    } ?: run {
                        // A successful result that carries no URI is reported with a retry prompt.
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(this@WWAVestEightActivity, "未获取到图片，请重试")
                    }
                }
            }
        }
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        // Maps the failure text to a dialog type by substring, checking violation markers first
        // and then size phrases; unmatched text gets IMAGE_VALIDATION_ERROR. Violation and
        // too-small dialogs offer gallery and camera actions, while other errors show the original
        // message with buttons that only log.
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        LogUtils.d(TAG, "错误消息: $message")

        // 根据错误消息判断错误类型
        val errorType = when {
            message.contains("违规") || message.contains("1008007004") || message.contains("涉嫌违规") -> {
                LogUtils.d(TAG, "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            // A message containing 尺寸过小 selects IMAGE_TOO_SMALL, and the dialog then shows the
            // fixed 300-pixel text instead of the original message.
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR // 默认使用这个弹框
        }

        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            ErrorDialog.show(
                this,
                errorType,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 用户选择相册，重新触发图片选择
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 用户选择拍照，重新触发拍照
                        handleTakePhoto()
                    }
                }
            )
        }else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小使用自定义消息
            ErrorDialog.show(
                this,
                errorType,
                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 用户选择相册，重新触发图片选择
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 用户选择拍照，重新触发拍照
                        handleTakePhoto()
                    }
                }
            )
        }
        else {
            // 其他错误显示原始错误消息
            ErrorDialog.show(
                this,
                errorType,
                message,
                object : ErrorDialog.OnErrorDialogClickListener {
                    // These buttons only log; closing the dialog leaves the current selection
                    // untouched.
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击确认按钮")                    }

                    override fun onSecondaryActionClick() {
                        // 这种类型的错误不应该有第二个按钮
                        LogUtils.d(TAG, "onSecondaryActionClick - 不应该被调用")
                    }
                }
            )
        }
    }

    /**
     * 处理选择的图片 - OPPO X Find优化版本 + 鸿蒙系统支持
     */
    private fun handleImageSelected(uri: Uri) {
        // Full handling for a picked URI: validation, processing, then path resolution in order
        // through getImagePath, copyImageToPrivateDir, getUnifiedImagePath, the compressed path
        // and a cache copy. The file has to exist before any state changes. On success it stores
        // the path and the processed URI, clears the template and previews the file.
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")

            // OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult = OPPOXFindImageValidator.validateImage(this, uri)

            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 鸿蒙系统图片处理
            val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)

            if (!harmonyResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${harmonyResult.message}")
                showImageValidationErrorDialog(harmonyResult.message)
                return
            }

            // 使用处理后的最终URI
            val finalUri = harmonyResult.finalUri ?: uri

            // 获取图片路径 - 使用多种方法确保获取成功
            var imagePath = permissionManager.getImagePath(this, finalUri)

            // 如果原方法失败，尝试复制到私有目录
            if (imagePath.isNullOrEmpty()) {
                // Each fallback below runs only while the path is still null or empty.
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(this, finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                // 如果还是失败，尝试使用统一的方法
                imagePath = ImagePathAdapter.getUnifiedImagePath(this, finalUri)
            }

            // 如果还是失败，使用处理后的压缩地址
            if (imagePath.isNullOrEmpty()) {
                imagePath = harmonyResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }
            // 最后的兜底方案：创建临时文件
            if (imagePath.isNullOrEmpty()) {
                try {
                    contentResolver.openInputStream(finalUri)?.use { inputStream ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", cacheDir)
                        tempFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }

                        imagePath = tempFile.absolutePath
                        LogUtils.d(TAG, "创建临时文件: $imagePath")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }

            if (!imagePath.isNullOrEmpty()) {
                val imageFile = File(imagePath)
                // A resolved path that does not exist stops the flow with a toast before any state
                // changes.
                if (!imageFile.exists()) {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(this, "图片文件不存在，请重试")
                    return
                }

                // 保存选择的图片信息，不跳转页面
                selectedImagePath = imagePath
                // The processed URI is stored rather than the picked one, so later steps work on
                // the processed image.
                selectedImageUri = finalUri // 使用处理后的URI
                selectedModule = null // 重置模板选择

                // 更新按钮背景状态
                updateStartCreateButtonBackground()

                // 更新Fragment中的选中状态
                updateTemplateSelectionInAllFragments(null)

                LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes")

                // 使用Glide加载图片到imgAdd
                try {
                    // If loading the file throws, the URI string is tried before the preview is
                    // given up.
                    GlideUtil.load(this, imageFile, binding.imgAdd)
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
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(this, "无法获取图片，请重试")
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(this, "处理图片失败: ${e.message}")
        }
    }

    /**
     * Polling stops first; otherwise the main-looper handler would keep reposting queries after
     * the screen is gone. Then the mask animation and any playing video are stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopQueryingResult()
        // 清除加载动画
        binding.ivCreatingIcon.clearAnimation()
        // 停止视频播放
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * Maps the expected make time in seconds to a polling interval in ms, with inclusive upper
     * bounds: 30 gives 5000, 31 and 60 give 10 000, 90 gives 15 000, and 121 gives 20 000. Zero or
     * negative values get the shortest interval.
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        return when {
            makeTime <= 30 -> 5000L // 5秒间隔
            makeTime <= 60 -> 10000L // 10秒间隔
            makeTime <= 120 -> 15000L // 15秒间隔
            else -> 20000L // 20秒间隔
        }
    }
}
