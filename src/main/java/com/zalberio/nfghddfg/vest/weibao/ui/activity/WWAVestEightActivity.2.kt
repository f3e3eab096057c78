package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

/**
 * Hosts one pager page per second-level category and receives load-more requests from those pages,
 * keeping the page number, in-flight flag and has-more flag for each category id.
 */
class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    val TAG = "VestEightActivity"
    
    // 工具类
    private val categoryDataManager = CategoryDataManager()
    private val permissionManager = XPermissionManager.getInstance()
    
    // 当前选择的图片Uri
    private var selectedImageUri: Uri? = null
    
    // 基础数据
    private var currentTabId: Long = 0
    private var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    /**
     * Stays null until a template item is clicked; while null, the start button is grey and
     * starting creation only shows a prompt.
     */
    private var selectedModule: SzkjModuleRespAPPVO? = null 
    
    // 适配器
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    
    // 分类加载状态管理
    private val categoryPageMap = mutableMapOf<Long, Int>()
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()

    /**
     * 设置结果页面点击监听器
     */
    private fun setupResultClickListeners() {
        // 再次制作按钮：隐藏结果页
        ClickUtils.setOnClickListener(binding.btnRecreate) {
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
        LogUtils.d(TAG, "=== 开始制作按钮被点击 ===")
        showUserAuthorizationDialog()
    }
    
    /**
     * 显示用户授权弹窗
     */
    private fun showUserAuthorizationDialog() {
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
                // A dialog that fails to load is treated like consent, so a loading failure never
                // blocks the creation flow; only an explicit refusal stops it.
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
        
        // A null faceNum counts as 0, so templates without face data skip the membership check.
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
        val isSelected = (selectedModule != null)
        
        // 创建圆角背景
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        // Converts 24dp to pixels; at density 3.0 the radius is 72px.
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
        LogUtils.d(TAG, "处理添加图片")
        
        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }
        
        // 有权限，直接打开相册
        try {
            val intent = permissionManager.openGallery(this)
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 2002)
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
                // The gallery reopens only when every requested permission is granted. A partial
                // grant does nothing and shows no message.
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
                currentTabId = tabId
                this@WWAVestEightActivity.categoryList = categoryList
                
                LogUtils.d(TAG, "使用tabId: $tabId, 分类数量: ${categoryList.size}")
                
                // 初始化分页相关数据结构
                categoryList.forEach { category ->
                    val categoryId = category.id ?: 0L
                    // Categories without an id are keyed as 0, so several such categories share
                    // one page, loading and has-more entry. Paging starts at page 1.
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
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 设置TabLayout - 动态创建tab
                    setupTabLayout()
                    
                    // 加载第一个分类的数据
                    if (categoryList.isNotEmpty()) {
                        val firstCategoryId = categoryList[0].id ?: 0L
                        // Only the first category is loaded here, at page 1 and pager position 0.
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
     * 加载指定分类的数据
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        LogUtils.d(TAG, "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 检查是否正在加载
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d(TAG, "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        categoryLoadingMap[categoryId] = true
        
        // Pages hold 20 modules each.
        categoryDataManager.getModuleList(tabId, categoryId, page, 20, object : CategoryDataManager.ModuleListCallback {
            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                
                // 重置加载状态
                categoryLoadingMap[categoryId] = false
                
                // An empty page only marks the category as exhausted; the fragment is not called,
                // so its list stays as it was.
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
                            fragment.setTemplateData(moduleList, page)
                        } else {
                            LogUtils.w(TAG, "无法获取Fragment，position: $position")
                        }
                    }
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
                
                // 重置加载状态
                categoryLoadingMap[categoryId] = false
                
                // 重置Fragment的加载状态
                val fragment = getFragmentAtPosition(position)
                fragment?.resetLoadingState()
                
                // 非第一页加载失败时回退页码
                if (page > 1) {
                    // Rolling the page back after a failed load means the next load-more asks for
                    // the same page again; for example, a failed page 3 leaves 2 stored.
                    categoryPageMap[categoryId] = page - 1
                }
            }
        })
    }
    
    /**
     * 加载更多回调实现
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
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
        runOnUiThread {
            ToastUtil.show(this, "暂无数据，请稍后重试")
        }
    }
    
    /**
     * 处理模板item点击
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "=== 点击模板item开始 ===")
        LogUtils.d(TAG, "模板名称: ${module.name}, position: $position")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板类型: ${module.type}")
        LogUtils.d(TAG, "模板积分: ${module.points}")
        LogUtils.d(TAG, "人脸数量: ${module.faceNum}")
        LogUtils.d(TAG, "是否免费: ${module.isFree}")
        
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
            // Fragments that cannot be obtained for a position return null and are skipped, so
            // only those found get the new selection.
            val fragment = getFragmentAtPosition(i)
            fragment?.updateTemplateSelection(moduleId)
        }
    }

}
