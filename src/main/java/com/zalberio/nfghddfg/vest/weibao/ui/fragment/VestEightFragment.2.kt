package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri
import com.blankj.utilcode.util.ThreadUtils
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {
    
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    private var currentTabId = 0L
    private var selectedImageUri: Uri? = null
    private val categoryDataManager = CategoryDataManager()
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    
    /**
     * The order of this list sets the pager positions used by loadCategoryData and onLoadMore.
     */
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    
    // 每个分类的页码映射
    private val categoryPageMap = mutableMapOf<Long, Int>() // categoryId -> currentPage
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>() // categoryId -> isLoading
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>() // categoryId -> hasMore

    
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
    
    private fun handleStartCreate() {
        LogUtils.d("VestEightFragment", "=== 开始制作按钮被点击 ===")
        
        // 检查图片是否已选择
        if (selectedImageUri == null) {
            // The image is checked before the template, so with neither chosen only the image
            // prompt is shown.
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
        // A null faceNum counts as 0, so such templates skip the membership and points checks
        // entirely.
        val hasFace = (module.faceNum ?: 0L) > 0L
        LogUtils.d("VestEightFragment", "是否有人脸: $hasFace")

        if (hasFace) {
            LogUtils.d("VestEightFragment", "有人脸，检查会员权限")
            // Checked in this order: free template, then active member, then required points.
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
        // The button colour depends only on the template choice, not on whether an image is
        // selected.
        val hasSelection = selectedModule != null
        
        // 动态设置GradientDrawable背景
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        // For example, at density 3.0 the radius is 24 × 3 = 72 px.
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
            // Request code 2002 identifies the gallery result when it comes back to this fragment.
            startActivityForResult(permissionManager.openGallery(requireActivity()), 2002)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "打开相册失败: ${e.message}")
            ToastUtil.show(requireContext(), "打开相册失败: ${e.message}")
        }
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // A partial grant does nothing. On a full grant, handleAddImage runs again and
                // re-checks permission before opening the gallery.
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
    

    
    private fun loadTemplateData() {
        LogUtils.d("VestEightFragment", "开始加载分类数据，固定使用图片分类（QQPhotoBFragment）的数据")
        
        // 直接获取分类数据
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            // UI work in this callback is posted to the main thread with
            // ThreadUtils.runOnUiThread.
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VestEightFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                // With no categories the adapter is never set and only the empty-state toast
                // appears.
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
                
                // Chosen above: the only tab when there is one, otherwise the second tab (index
                // 1).
                currentTabId = tabId
                categoryList = categories
                
                LogUtils.d("VestEightFragment", "使用tabId: $tabId, 分类数量: ${categories.size}")
                
                // 初始化每个分类的页码
                categories.forEach { category ->
                    categoryPageMap[category.id ?: 0L] = 1
                    // A null category id maps to key 0L, so all categories without an id share one
                    // page, loading and has-more entry.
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
                    
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 设置TabLayout
                    setupTabLayout()
                    
                    // 加载第一个分类的数据
                    if (categories.isNotEmpty()) {
                        // Only the first category (position 0, page 1) is fetched here.
                        loadCategoryData(categories[0].id ?: 0L, tabId, 1, 0)
                    }
                }
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("VestEightFragment", "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }
    
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        LogUtils.d("VestEightFragment", "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // Skip the request if this category already has one in flight. A category with no entry in
        // the map counts as not loading.
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d("VestEightFragment", "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        // Set before the request so a second scroll trigger for this category is ignored until a
        // callback clears it.
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d("VestEightFragment", "模板数据获取成功，数量: ${moduleList.size}")

                // Cleared before the empty check so an empty page also unlocks the category.
                categoryLoadingMap[categoryId] = false

                // An empty page only marks the category as having no more data. The fragment is
                // not called, and the page number stays where onLoadMore set it.
                if (moduleList.isEmpty()) {
                    // 没有更多数据
                    categoryHasMoreMap[categoryId] = false
                    LogUtils.d("VestEightFragment", "分类 $categoryId 没有更多数据")
                    return
                }

                // 在主线程中更新UI
                ThreadUtils.runOnUiThread {
                    // If the page fragment for this position does not exist yet, this batch is
                    // logged and dropped.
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
                
                // Tell the fragment to reset its loading state so it can ask for this page again.
                val categoryFragment = getFragmentAtPosition(position)
                categoryFragment?.resetLoadingState()
                
                // 页码回退
                if (page > 1) {
                    // Roll the stored page back so a retry asks for the same page again. Page 1 is
                    // never rolled back, so the stored page never drops below 1.
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    /**
     * 实现OnLoadMoreListener接口
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        LogUtils.d("VestEightFragment", "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // The position is this category's index in categoryList, which is the same list the pager
        // adapter was built from. An unknown id is only logged and nothing loads.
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
    
    private fun showEmptyState() {
        LogUtils.d("VestEightFragment", "显示空状态")
        
        // 在主线程中更新UI
        ThreadUtils.runOnUiThread {
            ToastUtil.show(requireContext(), "暂无数据，请稍后重试")
        }
    }
    
    /**
     * Null means no template is chosen, which blocks handleStartCreate and greys the start button.
     */
    private var selectedModule: SzkjModuleRespAPPVO? = null // 选中的模板
    
    /**
     * 处理模板item点击事件
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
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
        // Every pager position is visited so the selection shows across tabs. Positions with no
        // fragment are skipped.
        for (index in 0 until categoryList.size) {
            val fragment = getFragmentAtPosition(index)
            fragment?.updateTemplateSelection(moduleId)
        }
    }
    
    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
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


}
