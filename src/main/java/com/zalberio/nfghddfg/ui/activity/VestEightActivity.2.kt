package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.google.gson.JsonObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback

/**
 * Screen where the user picks one photo and one template, then starts creation. It implements
 * OnLoadMoreListener so each category fragment can ask this activity for its next page.
 */
class VestEightActivity : BaseActivity<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    // 当前选中的模板
    private var selectedModule: SzkjModuleRespAPPVO? = null

    // 当前选中的图片URI
    private var selectedImageUri: Uri? = null

    // ViewPager2适配器
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter

    internal var TAG: String = "VestEightActivity"

    private val categoryDataManager = CategoryDataManager()

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 标签页和分类相关
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Id of the first tab. It is 0 when the tab list is empty or that tab has no id.
     */
    private var currentTabId: Long = 0L

    // 分类页码管理
    private val categoryPageMap = mutableMapOf<Long, Int>()
    /**
     * These per-category maps are keyed by category id, with a null id stored as 0L. Two
     * categories without ids would therefore share one entry. The loading flag blocks a second
     * request for the same category until success or error clears it.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    /**
     * Set to false once a page comes back empty.
     */
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()

    override fun getViewBinding(): ActivityVestEightBinding {
        return ActivityVestEightBinding.inflate(layoutInflater)
    }

    override fun initData() {
        LogUtils.d(TAG, "初始化数据")

        // 加载分类数据
        loadTemplateData()
    }

    override fun initView() {
        LogUtils.d(TAG, "初始化视图")

        // 设置顶部状态栏
        binding.llTop.post {
            // Posted so it runs after the view has been attached and laid out.
            ImmersionBar.setTitleBar(this, binding.llTop)
        }

        // 设置底部状态栏
        binding.flRoot.post {
            ImmersionBar.setTitleBar(this, binding.flRoot)
        }

        // 设置点击监听器
        setupClickListeners()

        // 初始化开始制作按钮背景
        updateStartCreateButtonBackground()
    }

    override fun onResume() {
        super.onResume()


        // Refreshed on every resume, so changes made on screens opened from here, such as the
        // points purchase screen, show up on return.
        updateLeftUsageDisplay()
    }

    private fun setupClickListeners() {
        binding.apply {
            // 返回按钮
            ivBack.setOnClickListener {
                finish()
            }

            // 开始制作按钮
            tvStartCreate.setOnClickListener {
                handleStartCreate()
            }

            // 添加图片按钮
            flAdd.setOnClickListener {
                handleAddImage()
            }
        }
    }

    private fun handleStartCreate() {
        LogUtils.d(TAG, "=== 开始制作按钮被点击 ===")

        // The image is checked before the template, so with neither chosen only the image prompt
        // appears.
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
        // The button colour depends only on the template; choosing an image does not change it.
        val isModuleSelected = selectedModule != null

        // 获取通用GradientDrawable
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // 24dp in pixels, e.g. 72px at density 3.0.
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
            // A full grant calls handleAddImage again, which re-checks the permission and then
            // opens the gallery. A partial grant does nothing.
            requestStoragePermission()
            return
        }

        // 打开相册
        try {
            val intent = permissionManager.openGallery(this)
            // 2002 is the request code that marks this as the gallery result.
            startActivityForResult(intent, 2002)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败: ${e.message}")
        }
    }

    private fun requestStoragePermission() {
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
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categoryList: List<SzkjModuleCategoryRespAPPVO>
            ) {
                LogUtils.d(
                    TAG,
                    "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}"
                )

                // Returning here leaves the pager adapter uninitialised, so every later fragment
                // lookup yields null.
                if (categoryList.isEmpty()) {
                    LogUtils.e(TAG, "二级分类列表为空")
                    showEmptyState()
                    return
                }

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
                    // Every category starts on page 1, not loading, and assumed to have more data.
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryHasMoreMap[categoryId] = true
                }

                // The adapter and ViewPager are set up on the UI thread because this callback may
                // not arrive on it.
                runOnUiThread {
                    // 初始化ViewPager2
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        this@VestEightActivity, tabId, this@VestEightActivity.categoryList
                    ) { module, position -> handleTemplateItemClick(module, position) }

                    binding.viewPager.adapter = categoryPagerAdapter
                    setupTabLayout()

                    // 加载第一个分类的数据
                    if (categoryList.isNotEmpty()) {
                        val firstCategoryId = categoryList[0].id ?: 0L
                        // Only the first category, at pager position 0, is requested here,
                        // starting from page 1.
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

        // The flag is set before the request so repeated load-more calls for this category are
        // skipped while it is in flight.
        categoryLoadingMap[categoryId] = true

        // 使用CategoryDataManager获取模板数据
        categoryDataManager.getModuleList(
            tabId, categoryId, page, 20,
            object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")

                    categoryLoadingMap[categoryId] = false

                    // An empty page marks the category as exhausted and leaves the fragment
                    // untouched, so an empty page 1 shows nothing.
                    if (moduleList.isEmpty()) {
                        categoryHasMoreMap[categoryId] = false
                        LogUtils.d(TAG, "分类 $categoryId 没有更多数据")
                        return
                    }

                    // 保存数据到Fragment中
                    runOnUiThread {
                        // The fragment is looked up when the data arrives. If it has not been
                        // created yet, the page is dropped and only logged.
                        val fragment = getFragmentAtPosition(position)
                        if (fragment != null) {
                            fragment.setTemplateData(moduleList, page)
                        } else {
                            LogUtils.w(TAG, "无法获取Fragment，position: $position")
                        }
                    }
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                    categoryLoadingMap[categoryId] = false

                    // 重置Fragment的加载状态
                    val fragment = getFragmentAtPosition(position)
                    if (fragment != null) {
                        fragment.resetLoadingState()
                    }

                    // 回退页码
                    if (page > 1) {
                        categoryPageMap[categoryId] = page - 1
                    }
                }
            }
        )
    }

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
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e(TAG, "未找到对应的分类，categoryId: $categoryId")
        }
    }

    private fun showEmptyState() {
        LogUtils.d(TAG, "显示空状态")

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
        for (position in 0 until categoryList.size) {
            val fragment = getFragmentAtPosition(position)
            // Positions whose fragment does not exist yet return null and are skipped.
            fragment?.updateTemplateSelection(moduleId)
        }
    }

    private fun setupTabLayout() {
        LogUtils.d(TAG, "设置TabLayout")
    }

    /**
     * 获取指定位置的Fragment
     */
    private fun getFragmentAtPosition(position: Int): BMWVestEightCategoryFragment? {
        // Before the categories load, no adapter exists, so there is no fragment to return.
        if (!::categoryPagerAdapter.isInitialized) return null
        val fragmentAdapter = categoryPagerAdapter
        val fragmentList = fragmentAdapter.fragmentList
        return if (position < fragmentList.size) {
            fragmentList[position]
        } else {
            null
        }
    }

    /**
     * Checks run in this order: a free template passes first, then an active membership, then the
     * points requirement. A null or zero points value passes straight through.
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "=== 检查会员权限 ===")

        // 检查模板是否免费（优先检查）
        if (module.isFree) {
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithImageValidation(module)
            return
        }

        // 检查用户会员状态
        val userInfoManager = UserInfoManager.getInstance()

        if (userInfoManager.isActiveMember) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            proceedWithImageValidation(module)
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")

            // 获取模板所需积分
            val requiredPoints = module.points ?: 0L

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

        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")

            // Equal points are enough to continue.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                // 继续上一步的流程（如开始制作）
                proceedWithImageValidation(module)
            } else {
                // 积分不足，跳转到积分购买页面（根据免费状态）
                LogUtils.d(TAG, "积分不足")
                // The purchase screen opens only when Const.isFree is false; otherwise the user
                // just gets a message.
                if (!Const.isFree) {
                    val intent = Intent(this, MFCPointsBuyActivity::class.java).apply {
                        // The user's current points go to the purchase screen under the "points"
                        // key.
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
            // The dialog is hidden first thing in both callbacks, so it never outlives the
            // request.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(data: JsonObject?) {
                    LoadingDialogUtils.hide(this@VestEightActivity)

                    // Null data is treated as a failure, and nothing is saved.
                    if (data != null) {
                        // 保存用户信息
                        userInfoManager.saveUserInfo(data)

                        val points = userInfoManager.getPoints()
                        LogUtils.d(TAG, "获取到用户积分: $points")

                        if (points >= requiredPoints) {
                            LogUtils.d(TAG, "积分充足，继续下一步操作")
                            proceedWithImageValidation(module)
                        } else {
                            // 积分不足，跳转到积分购买页面（根据免费状态）
                            LogUtils.d(TAG, "积分不足")
                            if (!Const.isFree) {
                                val intent =
                                    Intent(this@VestEightActivity, MFCPointsBuyActivity::class.java).apply {
                                        putExtra("points", points) // 传递当前积分
                                    }
                                startActivity(intent)
                                LogUtils.d(TAG, "跳转到积分购买界面")
                            } else {
                                ToastUtil.show(this@VestEightActivity, "免费版本暂不支持积分功能")
                                LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "获取用户数据为空")
                        ToastUtil.show(this@VestEightActivity, "获取用户信息失败")
                    }
                }

                override fun onError(errorMessage: String?) {
                    LoadingDialogUtils.hide(this@VestEightActivity)
                    LogUtils.d(TAG, "获取用户信息失败: $errorMessage")
                    ToastUtil.show(this@VestEightActivity, "获取用户信息失败: $errorMessage")
                }
            })
        }
    }

}
