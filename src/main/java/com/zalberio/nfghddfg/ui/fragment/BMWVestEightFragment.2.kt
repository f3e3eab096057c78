package com.zalberio.nfghddfg.ui.fragment

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import com.blankj.utilcode.util.ThreadUtils
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager

/**
 * 背心八Fragment
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * The three maps below are keyed by category id and all share that key.
     */
    private val categoryDataManager = CategoryDataManager()
    private val permissionManager = XPermissionManager.getInstance()
    
    private var currentTabId: Long = 0
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private var selectedImageUri: Uri? = null
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    
    // 记录每个分类的分页和加载状态
    private val categoryPageMap = mutableMapOf<Long, Int>()  // 分类ID -> 当前页码
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()  // 分类ID -> 是否正在加载
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()  // 分类ID -> 是否还有更多数据

    /**
     * 设置结果页面点击事件
     */
    private fun setupResultClickListeners() {
        // 再次制作按钮
        ClickUtils.setOnClickListener(binding.btnRecreate) {
            LogUtils.d("VestEightFragment", "点击再次制作按钮")
            hideResultView()
        }
        
        // 保存按钮
        ClickUtils.setOnClickListener(binding.btnResultSave) {
            LogUtils.d("VestEightFragment", "点击保存按钮")
            handleSaveResult()
        }
    }

    /**
     * 处理开始制作按钮点击逻辑
     */
    private fun handleStartCreate() {
        LogUtils.d("VestEightFragment", "=== 开始制作按钮被点击 ===")
        
        // 检查是否选择了图片
        if (selectedImageUri == null) {
            ToastUtil.show(requireContext(), "请先选择一张图片")
            return
        }
        
        // 检查是否选择了模板
        val module = selectedModule
        if (module == null) {
            ToastUtil.show(requireContext(), "请先选择一个模板")
            return
        }
        
        LogUtils.d("VestEightFragment", "开始制作，模板ID: ${module.id}, 模板名称: ${module.name}")
        
        // 检查是否有人脸 - 只有有人脸的模板才需要检查权限
        val hasFaceNum = (module.faceNum ?: 0L) > 0L
        LogUtils.d("VestEightFragment", "是否有人脸: $hasFaceNum")
        
        if (hasFaceNum) {
            // 有人脸的模板，需要检查会员权限
            LogUtils.d("VestEightFragment", "有人脸，检查会员权限")
            checkMembershipPermission(module)
        } else {
            // 没有人脸的模板，直接进入图片验证流程
            LogUtils.d("VestEightFragment", "没有人脸，直接进入图片验证流程")
            proceedWithImageValidation(module)
        }
    }
    
    /**
     * 更新开始制作按钮背景颜色
     * 如果模板没有选中，背景色为灰色（#666666）
     * 如果模板选中了，背景色为绿色（#65EEC9）
     */
    private fun updateStartCreateButtonBackground() {
        // The colour reflects selection only and does not disable the button. handleStartCreate
        // repeats the same null check.
        val isModuleSelected = (selectedModule != null)
        
        // 创建圆角矩形背景
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        // The 24 dp radius is converted to pixels. For example, at density 3.0 it is 72 px.
        backgroundDrawable.cornerRadius = 24f * resources.displayMetrics.density // 圆角半径
        
        // 根据模板选中状态设置背景色
        val backgroundColor = if (isModuleSelected) {
            android.graphics.Color.parseColor("#65EEC9") // 绿色：模板已选中
        } else {
            android.graphics.Color.parseColor("#666666") // 灰色：模板未选中
        }
        
        backgroundDrawable.setColor(backgroundColor)
        
        // 设置背景
        binding.tvStartCreate.background = backgroundDrawable
        
        LogUtils.d("VestEightFragment", "更新开始制作按钮背景色，模板已选中: $isModuleSelected")
    }

    /**
     * 处理添加图片
     * 先检查权限，如果没有权限则请求，有权限才打开相册
     */
    private fun handleAddImage() {
        LogUtils.d("VestEightFragment", "处理添加图片")
        
        // 先检查存储权限
        if (!permissionManager.hasStoragePermission(requireActivity())) {
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }
        
        // 有权限才打开相册
        try {
            val intent = permissionManager.openGallery(requireActivity())
            // 2002 is the request code for the gallery pick. The activity result must be matched
            // against this same value.
            startActivityForResult(intent, 2002)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "打开相册失败: ${e.message}")
            ToastUtil.show(requireContext(), "打开相册失败: ${e.message}")
        }
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(requireActivity(), object : com.hjq.permissions.OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // Only a full grant re-enters handleAddImage, which checks the permission again
                // before opening the gallery. A partial grant does nothing.
                if (all) {
                    LogUtils.d("VestEightFragment", "存储权限获取成功")
                    // 权限获取成功后，重新调用handleAddImage打开相册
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
     * 加载分类和模板数据
     */
    private fun loadTemplateData() {
        LogUtils.d("VestEightFragment", "开始加载分类数据，固定使用图片分类（QQPhotoBFragment）的数据")
        
        // 步骤1: 使用图片分类的 tabId=1
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VestEightFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                if (categories.isEmpty()) {
                    LogUtils.e("VestEightFragment", "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 只有一个tab时使用第一个，否则使用第二个
                val realTabId = if (tabList.size == 1) {
                    tabList[0].id ?: 0L
                } else {
                    tabList[1].id ?: 0L
                }
                
                // 步骤2: 保存tabId和分类列表
                this@BMWVestEightFragment.currentTabId = realTabId
                this@BMWVestEightFragment.categoryList = categories
                LogUtils.d("VestEightFragment", "使用tabId: $realTabId, 分类数量: ${categories.size}")
                
                // 初始化分类页码状态
                categories.forEach { category ->
                    val categoryId = category.id ?: 0L
                    // Every category restarts at page 1, not loading, and assumed to have more
                    // data until a page comes back empty. A category whose id is null is stored
                    // under key 0, so such categories share one entry.
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryHasMoreMap[categoryId] = true  // 初始状态假设有更多数据，等待接口返回验证
                }
                
                // 步骤3: 初始化ViewPager
                ThreadUtils.runOnUiThread {
                    // 创建适配器
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        activity = requireActivity(),
                        tabId = realTabId,
                        categoryList = categoryList,
                        onTemplateItemClick = ::handleTemplateItemClick
                    )
                    
                    // 步骤4: 设置ViewPager
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 步骤5: 设置Tab标签
                    setupTabLayout()
                    
                    // 步骤6: 加载第一个分类的模板数据
                    if (categories.isNotEmpty()) {
                        // Position 0 is passed because the adapter was built from the same
                        // categoryList, so the first page and the first category line up.
                        val firstCategoryId = categories[0].id ?: 0L
                        val firstTabId = realTabId
                        loadCategoryData(firstCategoryId, firstTabId, 1, 0)
                    }
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("VestEightFragment", "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }


    /**
     * 加载分类模板数据
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        LogUtils.d("VestEightFragment", "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 检查是否正在加载中
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d("VestEightFragment", "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(
            tabId = tabId,
            categoryId = categoryId,
            pageNo = page,
            pageSize = 20,
            callback = object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("VestEightFragment", "模板数据获取成功，数量: ${moduleList.size}")
                    
                    // 重置加载状态
                    categoryLoadingMap[categoryId] = false
                    
                    // An empty page only marks the category as exhausted. The category fragment is
                    // not told, so its list stays as it was.
                    if (moduleList.isEmpty()) {
                        // 没有更多数据
                        categoryHasMoreMap[categoryId] = false
                        LogUtils.d("VestEightFragment", "分类 $categoryId 没有更多数据")
                    } else {
                        // 使用 position 定位 Fragment
                        ThreadUtils.runOnUiThread {
                            // The page is found by its position in categoryList, not by category
                            // id, so the position must come from the same list order.
                            val fragment = getFragmentAtPosition(position)
                            if (fragment != null) {
                                fragment.setTemplateData(moduleList, page)
                            } else {
                                LogUtils.w("VestEightFragment", "无法获取Fragment，position: $position")
                            }
                        }
                    }
                }
                
                override fun onError(errorMsg: String) {
                    LogUtils.e("VestEightFragment", "模板数据获取失败: $errorMsg")
                    
                    // 重置加载状态
                    categoryLoadingMap[categoryId] = false
                    
                    // 重置加载状态，允许重试
                    val fragment = getFragmentAtPosition(position)
                    fragment?.resetLoadingState()
                    
                    // 回退页码（如果是下一页加载失败）
                    if (page > 1) {
                        // A failed later page rolls the stored page back by one. For example,
                        // failing page 3 stores 2. A failed first page leaves the stored value
                        // unchanged.
                        categoryPageMap[categoryId] = page - 1
                    }
                }
            }
        )
    }

    /**
     * 实现OnLoadMoreListener接口
     * @param categoryId 分类ID
     * @param tabId Tab ID
     * @param page 页码
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        LogUtils.d("VestEightFragment", "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 找到对应的分类位置
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // 更新页码状态
            categoryPageMap[categoryId] = page
            
            // 加载数据
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e("VestEightFragment", "未找到对应的分类，categoryId: $categoryId")
        }
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        LogUtils.d("VestEightFragment", "显示空状态")
        ThreadUtils.runOnUiThread {
            ToastUtil.show(requireContext(), "暂无数据，请稍后重试")
        }
    }

    /**
     * 处理模板item点击事件
     */
    private fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("VestEightFragment", "=== 点击模板item开始 ===")
        LogUtils.d("VestEightFragment", "模板名称: ${module.name}, position: $position")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}")
        
        // 保存选中的模板
        selectedModule = module
        
        // 更新开始制作按钮背景色
        updateStartCreateButtonBackground()
        
        // 更新所有分类Fragment中的模板选中状态
        updateTemplateSelectionInAllFragments(module.id)
        
        LogUtils.d("VestEightFragment", "模板已选中，模板ID: ${module.id}, 模板名称: ${module.name}")
        
        LogUtils.d("VestEightFragment", "=== 点击模板item结束 ===")
    }

    /**
     * 更新所有分类Fragment中的模板选中状态
     * @param selectedModuleId 当前选中的模板ID
     */
    private fun updateTemplateSelectionInAllFragments(selectedModuleId: Long?) {
        // 更新所有分类Fragment中的模板项选中状态
        for (i in categoryList.indices) {
            // The selection is pushed to every position. Positions whose fragment lookup returns
            // null are skipped.
            val fragment = getFragmentAtPosition(i)
            fragment?.updateTemplateSelection(selectedModuleId)
        }
    }

    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "=== 检查会员权限 ===")
        // 1. 检查是否为免费模板
        if (module.isFree) {
            LogUtils.d("VestEightFragment", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            // 免费模板直接进入图片验证流程
            proceedWithImageValidation(module)
            return
        }
        
        // 2. 检查用户是否已经是会员
        val userInfoManager = com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
        // Members proceed without any points check.
        if (userInfoManager.isActiveMember()) {
            LogUtils.d("VestEightFragment", "用户已经是会员，直接开始制作")
            proceedWithImageValidation(module)
        } else {
            // 3. 非会员，检查模板积分要求
            LogUtils.d("VestEightFragment", "用户不是会员，检查模板积分要求")
            // A null points value counts as 0, so a non-member proceeds without a points check.
            val requiredPoints = module.points ?: 0L
            if (requiredPoints > 0L) {
                LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints，检查用户积分")
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d("VestEightFragment", "模板积分为0，直接进入制作流程（审核页简化流程）")
                // 积分为0，直接进入制作流程
                proceedWithImageValidation(module)
            }
        }
        LogUtils.d("VestEightFragment", "=== 检查会员权限结束 ===")
    }

}
