/*
 * Runs a screen where the user picks a photo, picks a preset prompt or types one, and submits it
 * to start a face-based video or image creation job, while a paged two-column grid of templates
 * loads under category tabs. initView builds the tag list and the template grid, then requests
 * categories; their callback fills the tabs and posts the first page load. Every tab or overlay
 * selection resets the paging fields and calls loadRecommendData, which uses isLoading and the
 * loadSeq counter so that only the newest response is applied. Submitting goes through
 * handleUpload, checkSensitiveWordAndProceed and detectFaceAndStartCreation. That path either
 * reuses a cached face id, or runs the pre-check, uploads the image, adds it to the face library
 * and looks up its id, then opens a progress screen. selectedImagePath, set only in
 * handleImageSelected, and isPhotoMode are the state that this chain reads at each step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentChangeBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.RecommendAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TagAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.google.android.material.tabs.TabLayout
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import org.json.JSONObject

/**
 * 马甲包一级界面 - 换装功能
 */
class ChangeFragment : BaseFragment<FragmentChangeBinding>() {

    /**
     * Replaced by a new instance on every mode switch in updateTagList. The click lambdas read
     * this property when a tag is tapped, so the call reaches whichever adapter was assigned last.
     */
    private lateinit var tagAdapter: TagAdapter
    /**
     * Created in setupRecommendRecyclerView, which initView runs before loadCategoryData, because
     * the category, tab and load callbacks all call setData or addData on it.
     */
    private lateinit var recommendAdapter: RecommendAdapter
    
    // 分类数据管理器
    private val categoryDataManager = CategoryDataManager()
    
    // 数据仓库
    private val publicRepository = PublicRepository()
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 当前数据
    private val recommendList = mutableListOf<SzkjModuleRespAPPVO>()
    /**
     * Second-level categories from the category callback. Tab positions, custom tab views and the
     * overlay grid all index into this list, so position i in each of them means categoryList[i].
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Id of the first tab-level entry, or 0 when none arrived. loadRecommendData refuses to send a
     * request while this or currentCategoryId is 0.
     */
    private var tabId = 0L
    private var currentCategoryId = 0L
    private var currentCategoryName = ""
    /**
     * One-based page number sent with the next request. It is raised before a load-more request
     * and lowered again if that request fails.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * True while a getModuleList request is outstanding. Pull-to-refresh and load-more skip when
     * it is set, and category switches clear it so that a request for the new category can start
     * at once.
     */
    private var isLoading = false
    // 每次发起getModuleList请求时递增，回调中仅处理最新一次请求的结果
    private var loadSeq = 0
    /**
     * Becomes false once a page returns fewer than pageSize items, which stops further load-more
     * requests until a refresh or a category change sets it back to true.
     */
    private var hasMoreData = true // 是否还有更多数据
    /**
     * Assigned in initView with the fragment's context. detectFaceAndStartCreation uses it, so
     * calling that method before initView throws UninitializedPropertyAccessException.
     */
    lateinit var preCheckManager: CreationPreCheckManager

    /**
     * Chooses the tag list, the prompt map, the template type passed on (3 or 1) and the title
     * sent to the progress screen.
     */
    private var isPhotoMode = false // false: 视频制作模式, true: 图片制作模式

    // 用户选择的图片路径
    private var selectedImagePath: String? = null

    /**
     * Kept in step with the tab layout and the overlay grid, and handed to QZAllTabsAdapter as its
     * first selection.
     */
    private var selectedCategoryPosition = 0 // 当前选中的分类位置
    private var allTabsAdapter: QZAllTabsAdapter? = null // 全部分类的适配器

    // 视频制作模式标签数据
    private val videoTagList = listOf("变人鱼", "变老", "大波浪发型", "天降男友", "水上漂")
    
    // 图片制作模式标签数据
    private val photoTagList = listOf("吉卜力", "AI变瘦", "AI变胖", "AI打光", "一键古装")

    // 视频制作模式提示词映射
    private val videoPrompts = mapOf(
        "变人鱼" to "人物脚下大量水浪涌上来,人物俯身入水,镜头跟随主体人物,运镜到水下视角,水浪飞溅大量水花中头部浸入水浪全身没到海底:发丝随水流舒展飘动,全身衣服都变成连体鳞片服饰,阳光穿透海面的丁达尔光柱洒在身上,气泡自鱼尾缓缓上浮。上面是水面,人在海底中间能看到浪花转化完成后,人物自然转头看向镜头,眼神自信从容,动作自然,背景朦胧展现海底轮廓,水体通透且光影斑驳。",
        "变老" to "人物随时间推移逐步呈现衰老过程：\u200b眼角出现细微鱼尾纹，额头出现抬头纹，皮肤光泽度略降，头发鬓角出现白发（分散分布），\u200b光线为柔光漫射，老年斑在光线下呈自然褐色（边缘模糊，与皮肤融合），白发反射柔和光泽（不刺眼）；\u200b整体画面变化自然丝滑，写实质感强，真实还原岁月流逝的渐进过程。",
        "大波浪发型" to "人物头部轻缓左右摇动，嘴角上扬露出自然微笑；头发完全变为金发波浪造型（浅金色，卷度为 3cm 自然浪，长度及胸，发尾微翘，顶部蓬松有层次，刘海呈空气感碎剪）；初始镜头锁定人物肩部以上近景，随头部摇动同步顺时针环绕 30°",
        "天降男友" to "画面外走出一位衣着西装的帅哥，靠近人物后抱起人物欢喜地转了一圈，镜头缓慢环绕，整体体现出幸福温馨感。",
        "水上漂" to "人物站起跳出当前画面，场景整体转换成在室外。人物跳入池塘并开始在水面上飞奔，然后跳起到古代中式建筑的屋檐上后跳跃飞向高空中。全程一镜到底"
    )
    
    // 图片制作模式提示词映射
    private val photoPrompts = mapOf(
        "吉卜力" to "改变成吉卜力风格",
        "AI变瘦" to "保持背景、人物姿势动作、容貌、发型和衣服不变的前提下,把人物身材变得苗条显瘦。",
        "AI变胖" to "保持原图背景不变，把图片中的人物变成超级大胖子",
        "AI打光" to "阳光很好的样子，照在人物身上形成光影斑驳。",
        "一键古装" to "保持人物的样貌、姿势不变，背景不变。衣服变成华丽的中式古装"
    )

    // 当前使用的标签列表
    private var currentTagList = videoTagList

    /**
     * Inflates without attaching to container; the fragment machinery attaches the returned root
     * view itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentChangeBinding {
        return FragmentChangeBinding.inflate(inflater, container, false)
    }

    /**
     * The adapters are set up before loadCategoryData because its callback writes into them.
     * preCheckManager is created first so that it exists before any upload can start.
     */
    override fun initView() {
        LogUtils.d("ChangeFragment", "初始化ChangeFragment")
        preCheckManager = CreationPreCheckManager(requireContext())
        // 初始化标签RecycleView
        setupTagRecyclerView()
        
        // 初始化推荐RecycleView
        setupRecommendRecyclerView()
        
        // 加载分类数据
        loadCategoryData()
        
        // 设置图片上传按钮
        binding?.imgAdd?.let { imgAdd ->
            ClickUtils.setOnClickListener(imgAdd) {
                LogUtils.d("ChangeFragment", "点击图片上传按钮")
                handlePickImage()
            }
        }
        
        // 设置上传按钮
        binding?.imgUp?.let { imgUp ->
            ClickUtils.setOnClickListener(imgUp) {
                LogUtils.d("ChangeFragment", "点击上传按钮")
                handleUpload()
            }
        }
        
        // 设置模式切换按钮
        setupModeSwitchButtons()
    }

    /**
     * 设置模式切换按钮
     */
    private fun setupModeSwitchButtons() {
        // 视频制作按钮
        binding?.btnVideoCreate?.let { btn ->
            ClickUtils.setOnClickListener(btn) {
                LogUtils.d("ChangeFragment", "点击视频制作按钮")
                switchToVideoMode()
            }
        }
        
        // 图片制作按钮
        binding?.btnPhotoCreate?.let { btn ->
            ClickUtils.setOnClickListener(btn) {
                LogUtils.d("ChangeFragment", "点击图片制作按钮")
                switchToPhotoMode()
            }
        }
        
        // 默认选中视频制作
        switchToVideoMode()
    }

    /**
     * 切换到视频制作模式
     */
    private fun switchToVideoMode() {
        // The guard turns a tap on the current mode into a no-op, so the prompt text is not
        // cleared. Because isPhotoMode starts false, the default call from setupModeSwitchButtons
        // leaves the video tag list set by setupTagRecyclerView unchanged.
        if (isPhotoMode) {
            isPhotoMode = false
            
            // 设置视频制作模式背景
            binding?.bgCreatePhoto?.setBackgroundResource(R.mipmap.bg_vest_e_weibao)
            
            LogUtils.d("ChangeFragment", "切换到视频制作模式")
            
            // 更新标签列表
            updateTagList()
        }
    }

    /**
     * 切换到图片制作模式
     */
    private fun switchToPhotoMode() {
        // Entering photo mode swaps the tag list through updateTagList, which also clears any
        // prompt already typed. A second tap while already in photo mode does nothing.
        if (!isPhotoMode) {
            isPhotoMode = true
            
            // 设置图片制作模式背景
            binding?.bgCreatePhoto?.setBackgroundResource(R.mipmap.bg_vest_e_weibao)
            
            LogUtils.d("ChangeFragment", "切换到图片制作模式")
            
            // 更新标签列表
            updateTagList()
        }
    }

    /**
     * 设置标签RecycleView
     */
    private fun setupTagRecyclerView() {
        // A tap marks that tag as selected and overwrites the prompt box with the preset text for
        // that tag in the current mode.
        tagAdapter = TagAdapter(currentTagList) { tagText, position ->
            LogUtils.d("ChangeFragment", "点击标签: $tagText, position: $position")
            
            // 设置标签选中状态
            tagAdapter.setSelectedPosition(position)
            
            // 根据标签填充提示词
            fillPromptByTag(tagText)
        }
        
        // Single horizontal row of tags.
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding?.tagRecycleView?.layoutManager = layoutManager
        binding?.tagRecycleView?.adapter = tagAdapter
        
        // 默认选中第一个标签
        tagAdapter.setSelectedPosition(0)
    }
    
    /**
     * 根据标签填充提示词
     */
    private fun fillPromptByTag(tagText: String) {
        // Looks the tag up in the map for the current mode. A key missing from that map yields
        // null, and the else branch only logs a warning, leaving the prompt text as it was.
        val prompt = if (isPhotoMode) {
            photoPrompts[tagText]
        } else {
            videoPrompts[tagText]
        }
        
        // When a preset is found, the text replaces whatever the user typed and the cursor moves
        // to the end. For example, tapping the first photo tag writes that tag's photoPrompts
        // value into etPrompt.
        if (prompt != null) {
            // 填充提示词到EditText
            binding?.etPrompt?.setText(prompt)
            
            // 将光标移动到文本末尾
            binding?.etPrompt?.setSelection(prompt.length)
            
            LogUtils.d("ChangeFragment", "填充提示词: $tagText -> $prompt")
        } else {
            LogUtils.w("ChangeFragment", "未找到标签对应的提示词: $tagText, 模式: ${if (isPhotoMode) "图片制作" else "视频制作"}")
        }
    }

    /**
     * 更新标签列表
     */
    private fun updateTagList() {
        // Builds a new adapter over the other list instead of changing the old one's data.
        // Clearing etPrompt first keeps a preset from the previous mode out of a submission made
        // in the new mode.
        currentTagList = if (isPhotoMode) photoTagList else videoTagList
        
        // 清空提示词EditText
        binding?.etPrompt?.setText("")
        
        // 重新设置适配器
        tagAdapter = TagAdapter(currentTagList) { tagText, position ->
            LogUtils.d("ChangeFragment", "点击标签: $tagText, position: $position")
            // Refers to the property, which holds this new adapter by the time any tap arrives.
            tagAdapter.setSelectedPosition(position)
            fillPromptByTag(tagText)
        }
        binding?.tagRecycleView?.adapter = tagAdapter
        
        // 默认选中第一个标签
        tagAdapter.setSelectedPosition(0)
        
        LogUtils.d("ChangeFragment", "更新标签列表，模式: ${if (isPhotoMode) "图片制作" else "视频制作"}, 标签数量: ${currentTagList.size}")
    }

    /**
     * 设置推荐RecycleView
     */
    private fun setupRecommendRecyclerView() {
        // A grid tap opens the template detail screen through onRecommendClick.
        recommendAdapter = RecommendAdapter { item, position ->
            onRecommendClick(item, position)
        }
        
        // Two columns per row.
        val layoutManager = GridLayoutManager(requireContext(), 2)
        binding?.commonR?.layoutManager = layoutManager
        binding?.commonR?.adapter = recommendAdapter
        
        // 设置加载更多功能
        binding?.commonR?.setLoadMoreEnabled(true)
        
        // 下拉刷新监听器
        binding?.commonR?.setOnRefreshListener {
            LogUtils.d("ChangeFragment", "触发下拉刷新")
            // A pull during a pending request is ignored. The pending request's callback then
            // stops the refresh indicator.
            if (!isLoading) {
                loadRecommendData(isRefresh = true)
            }
        }
        
        // 上拉加载更多监听器
        binding?.commonR?.setOnLoadMoreListener {
            LogUtils.d("ChangeFragment", "触发上拉加载更多，isLoading: $isLoading, hasMoreData: $hasMoreData")
            // When no request will be made, both indicators are stopped here so the list does not
            // stay in its loading state.
            if (!isLoading && hasMoreData) {
                loadRecommendData(isRefresh = false)
            } else {
                binding?.commonR?.setRefreshing(false)
                binding?.commonR?.loadMoreComplete()
            }
        }
    }

    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        LogUtils.d("ChangeFragment", "开始加载分类数据")
        // The callback hands over the tab-level list and the categories separately; only the first
        // tab's id is kept from the tab-level list.
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("ChangeFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                this@ChangeFragment.categoryList = categories
                // An empty tab list leaves tabId at 0, so no template page is ever requested for
                // this screen.
                this@ChangeFragment.tabId = tabList.firstOrNull()?.id ?: 0L
                LogUtils.d("ChangeFragment", "获取到的tabId: ${this@ChangeFragment.tabId}")
                
                // 打印categoryList中的所有分类ID
                categories.forEach { category ->
                    LogUtils.d("ChangeFragment", "二级分类: ${category.name}, ID: ${category.id}")
                }
                
                // 设置TabLayout
                setupTabLayout()
                
                // 自动选择第一个分类并加载数据
                if (categories.isNotEmpty()) {
                    val firstCategory = categories.first()
                    // A category whose id is null becomes 0, which makes the posted check below
                    // skip the load.
                    currentCategoryId = firstCategory.id ?: 0L
                    currentCategoryName = firstCategory.name ?: ""
                    selectedCategoryPosition = 0
                    LogUtils.d("ChangeFragment", "准备加载第一个分类的模板数据，分类名称: $currentCategoryName, categoryId: $currentCategoryId, tabId: ${this@ChangeFragment.tabId}")

                    // 重置分页状态，准备加载第一个分类的数据
                    currentPage = 1
                    hasMoreData = true
                    // Cleared so that the posted load below is not blocked by a flag left over
                    // from an earlier state.
                    isLoading = false // 确保isLoading状态正确

                    // 延迟加载确保TabLayout完全初始化
                    binding?.tabLayout?.post {
                        // Checked again when the runnable runs, because a tab selection made in
                        // between may already have started a request, which sets isLoading.
                        if (this@ChangeFragment.tabId != 0L && currentCategoryId != 0L && !isLoading) {
                            LogUtils.d("ChangeFragment", "开始加载第一个分类的模板数据")
                            loadRecommendData(isRefresh = true)
                        } else {
                            LogUtils.w("ChangeFragment", "条件不满足，无法加载数据，tabId: ${this@ChangeFragment.tabId}, categoryId: $currentCategoryId, isLoading: $isLoading")
                        }
                    }
                } else {
                    LogUtils.w("ChangeFragment", "分类列表为空，无法加载分类数据")
                }
            }

            // Failure is only logged: no tabs are built and no templates are requested.
            override fun onError(errorMsg: String) {
                LogUtils.e("ChangeFragment", "分类数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * 设置TabLayout - 显示分类名称tab
     */
    private fun setupTabLayout() {
        LogUtils.d("ChangeFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")

        // Removing old tabs and listeners first means a repeated call does not duplicate tabs or
        // run several listeners for one selection.
        binding?.tabLayout?.removeAllTabs()
        binding?.tabLayout?.clearOnTabSelectedListeners() // 清除之前的监听器

        // 添加所有分类tab
        categoryList.forEach { category ->
            binding?.tabLayout?.addTab(binding?.tabLayout?.newTab()?.setText(category.name)!!)
        }
        
        // 应用自定义样式
        setupCustomTabs()
        
        // 移除指示器线
        binding?.tabLayout?.setSelectedTabIndicator(null)
        // Together with the null indicator above, this hides the underline. Selection is then
        // shown only through the custom tab view's selected state.
        binding?.tabLayout?.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)

        // 默认选中第一个，让TabLayout自己管理状态
        if (categoryList.isNotEmpty()) {
            // This selection happens before the listener is attached, so it starts no load. The
            // first page comes from the runnable posted in loadCategoryData.
            binding?.tabLayout?.getTabAt(0)?.select()
        }

        // 重新添加监听器，让TabLayout自己处理选中状态
        binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // Ignores positions with no matching category.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    // A null id becomes 0. loadRecommendData then only logs and stops the
                    // indicators instead of sending a request.
                    val categoryId = category.id ?: 0L
                    val categoryName = category.name ?: ""

                    selectedCategoryPosition = position
                    currentCategoryId = categoryId
                    currentCategoryName = categoryName

                    LogUtils.d("ChangeFragment", "选中Tab: $categoryName, categoryId: $categoryId, position: $position")
                    
                    // 同步更新GridView中的选中状态
                    allTabsAdapter?.setSelectedIndex(position)

                    // 重置分页状态
                    currentPage = 1
                    hasMoreData = true
                    // Clearing isLoading lets the new category's request start even while the
                    // previous one is still pending. The loadSeq increment in loadRecommendData
                    // then makes the older response return early.
                    isLoading = false
                    
                    // 清空之前的数据
                    recommendList.clear()
                    // Empties the grid right away so the previous category's templates are not
                    // shown while the new page loads.
                    recommendAdapter.setData(emptyList())
                    
                    LogUtils.d("ChangeFragment", "Tab切换，重置状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")

                    // 加载对应分类的数据
                    loadRecommendData(isRefresh = true)
                }
                
                // 更新自定义Tab的选中状态
                val tabView = tab.customView
                // setupCustomTabs gives each tab a view containing tv_tab. The selected look
                // depends on this TextView's selected flag, which is toggled here and in
                // onTabUnselected.
                val tvTab = tabView?.findViewById<TextView>(R.id.tv_tab)
                tvTab?.isSelected = true
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 更新自定义Tab的未选中状态
                val tabView = tab.customView
                val tvTab = tabView?.findViewById<TextView>(R.id.tv_tab)
                tvTab?.isSelected = false
            }

            // Tapping the tab that is already selected does not reload its data.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        
        // 设置全部分类Tab
        setupAllTabsAdapter()

        LogUtils.d("ChangeFragment", "TabLayout设置完成")
    }
    
    /**
     * 设置自定义Tab样式
     */
    private fun setupCustomTabs() {
        // 获取当前viewType
        val viewType = PayPopManager.getInstance().getViewType()
        // 根据逻辑判断使用哪种选中背景资源
        val selectedBackgroundResId = if (!Const.isFree && viewType != 0) {
            // Uses the same condition as navigateToCreationProgressWithFace. When the free flag is
            // off and viewType is not 0, the plain selected background is used; otherwise the
            // _audit resource is used.
            R.drawable.bg_tab_selected
        } else {
            R.drawable.bg_tab_selected_audit
        }
        
        // Indexes categoryList by tab index, which relies on setupTabLayout having just added
        // exactly one tab per category in list order.
        for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
            val tab = binding?.tabLayout?.getTabAt(i)
            // Inflated with a null root, so no parent layout params are applied to the custom
            // view.
            val customView = LayoutInflater.from(requireContext()).inflate(R.layout.item_tab_custom, null)
            val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
            
            // 设置tab文本
            tvTab.text = categoryList[i].name
            
            // 判断是否为选中状态
            val isSelected = binding?.tabLayout?.selectedTabPosition == i
            // Marks whichever tab TabLayout reports as selected while the views are being built.
            tvTab.isSelected = isSelected
            
            // 使用动态选择的背景资源
            tvTab.background = resources.getDrawable(selectedBackgroundResId, null)
            
            // 设置自定义View
            tab?.customView = customView
        }
    }
    
    /**
     * 设置全部分类Tab适配器
     */
    private fun setupAllTabsAdapter() {
        // Null names appear in the grid with a fixed placeholder label.
        val categoryNames = categoryList.map { it.name ?: "未知分类" }
        // Does the same work as the tab listener, and also syncs the tab strip and closes the
        // overlay.
        allTabsAdapter = QZAllTabsAdapter(categoryNames, selectedCategoryPosition) { position ->
            if (position < categoryList.size) {
                val category = categoryList[position]
                val categoryId = category.id ?: 0L
                val categoryName = category.name ?: ""
                
                // The state is written before select() below, so it is already current if the tab
                // listener runs.
                selectedCategoryPosition = position
                currentCategoryId = categoryId
                currentCategoryName = categoryName
                
                // 更新TabLayout选中状态
                binding?.tabLayout?.getTabAt(position)?.select()
                
                // 更新GridView选中状态
                allTabsAdapter?.setSelectedIndex(position)
                
                // 重置分页状态
                currentPage = 1
                hasMoreData = true
                // If select() above moved the tab, the tab listener has already started a request.
                // Clearing isLoading here lets the loadRecommendData call below start another one,
                // and because it increments loadSeq only this later response is applied. If the
                // tab was already selected, only this request runs.
                isLoading = false
                
                // 清空之前的数据
                recommendList.clear()
                recommendAdapter.setData(emptyList())
                
                // 加载对应分类的数据
                loadRecommendData(isRefresh = true)
                
                // 隐藏浮层
                toggleAllTabsOverlay(false)
                
                LogUtils.d("ChangeFragment", "AllTabsAdapter点击Tab: $categoryName, categoryId: $categoryId, position: $position")
            }
        }
        
        // 设置GridView适配器（从binding.root获取GridView）
        val gvAllTabs = binding?.root?.findViewById<GridView>(R.id.gvAllTabs)
        // The GridView is found by id on the root view instead of through a binding field; if it
        // is missing, the overlay simply has no adapter.
        gvAllTabs?.adapter = allTabsAdapter
        
        // 设置展开按钮点击事件
        binding?.ivMoreTab?.let { ivMoreTab ->
            ClickUtils.setOnClickListener(ivMoreTab) {
                // The expand arrow opens the full category grid.
                toggleAllTabsOverlay(true)
            }
        }
        
        // 设置收起按钮点击事件
        val btnCollapse = binding?.root?.findViewById<LinearLayout>(R.id.btnCollapse)
        // The collapse button inside the overlay closes it again.
        btnCollapse?.let { btn ->
            ClickUtils.setOnClickListener(btn) {
                toggleAllTabsOverlay(false)
            }
        }
    }
    
    /**
     * 切换全部分类浮层的显示状态
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        // Looked up on every call. If it is not found, only the tab strip and the arrow change
        // visibility.
        val layoutAllTabsOverlay = binding?.root?.findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)
        
        if (show) {
            // 显示浮层，隐藏原TabLayout和箭头按钮
            binding?.tabLayout?.visibility = View.INVISIBLE
            binding?.ivMoreTab?.visibility = View.INVISIBLE
            layoutAllTabsOverlay?.visibility = View.VISIBLE
        } else {
            // 隐藏浮层，显示原TabLayout和箭头按钮
            binding?.tabLayout?.visibility = View.VISIBLE
            binding?.ivMoreTab?.visibility = View.VISIBLE
            layoutAllTabsOverlay?.visibility = View.GONE
        }
        
        LogUtils.d("ChangeFragment", "切换AllTabsOverlay显示状态: $show")
    }

    /**
     * 加载推荐数据
     */
    private fun loadRecommendData(isRefresh: Boolean = false) {
        // 防止重复请求
        if (isLoading) {
            // Any call made while a request is pending returns here and leaves the paging state
            // untouched.
            LogUtils.d("ChangeFragment", "正在加载中，跳过重复请求")
            return
        }
        
        // 确保tabId和categoryId都不为0
        if (tabId != 0L && currentCategoryId != 0L) {
            // 刷新时重置分页状态
            if (isRefresh) {
                // A refresh always starts again from page 1 and assumes more data until the
                // response says otherwise.
                currentPage = 1
                hasMoreData = true
                LogUtils.d("ChangeFragment", "刷新模式，重置页码为1")
            } else {
                // 加载更多时增加页码
                currentPage++
                LogUtils.d("ChangeFragment", "加载更多模式，当前页码: $currentPage")
            }
            
            // Set before the request is sent, and cleared only by the callback of the newest
            // request.
            isLoading = true
            // Example: switching category twice quickly sends requests numbered 5 and 6. When
            // response 5 arrives, requestSeq 5 does not equal loadSeq 6, so it returns without
            // touching the list, the flags or the page number.
            val requestSeq = ++loadSeq
            LogUtils.d("ChangeFragment", "开始加载分类数据，分类名称: $currentCategoryName, tabId: $tabId, categoryId: $currentCategoryId, 页码: $currentPage, 刷新: $isRefresh")
            
            // The arguments are, in order: page number, page size, tab id and category id.
            publicRepository.getModuleList(
                currentPage,
                pageSize,
                tabId,
                currentCategoryId,
                object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                    override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                        // A response from a superseded request is dropped before any state
                        // changes.
                        if (requestSeq != loadSeq) return
                        isLoading = false
                        binding?.commonR?.setRefreshing(false)
                        
                        // A null body is handled as an empty page.
                        val moduleList = data ?: emptyList()
                        LogUtils.d("ChangeFragment", "分类数据获取成功，分类名称: $currentCategoryName, 数量: ${moduleList.size}, 当前页: $currentPage")
                        
                        // 根据刷新状态决定是替换数据还是追加数据
                        if (isRefresh || currentPage == 1) {
                            // 刷新模式或第一页，替换所有数据
                            recommendList.clear()
                            // On a refresh, or whenever the page is 1, the list is replaced; any
                            // other page is appended.
                            recommendList.addAll(moduleList)
                            recommendAdapter.setData(recommendList)
                            LogUtils.d("ChangeFragment", "刷新数据，当前总数: ${recommendList.size}")
                        } else {
                            // 加载更多模式，追加数据
                            recommendList.addAll(moduleList)
                            // The local list and the adapter both receive the new page, so
                            // recommendList mirrors what is displayed.
                            recommendAdapter.addData(moduleList)
                            LogUtils.d("ChangeFragment", "加载更多数据，当前总数: ${recommendList.size}")
                        }
                        
                        // 根据返回数据量判断是否还有更多数据
                        if (moduleList.isEmpty() || moduleList.size < pageSize) {
                            // With pageSize 20, a page of exactly 20 items keeps hasMoreData true
                            // so the next load-more asks for the following page. A page of 7
                            // items, or 0 items, sets it false.
                            hasMoreData = false
                            binding?.commonR?.loadMoreComplete()
                            LogUtils.d("ChangeFragment", "没有更多数据了")
                        } else {
                            hasMoreData = true
                            binding?.commonR?.loadMoreComplete()
                            LogUtils.d("ChangeFragment", "还有更多数据")
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        // A stale failure also returns early, so it cannot roll back the page
                        // number of a newer request.
                        if (requestSeq != loadSeq) return
                        isLoading = false
                        binding?.commonR?.setRefreshing(false)
                        binding?.commonR?.loadMoreComplete()
                        
                        LogUtils.e("ChangeFragment", "分类数据获取失败，分类名称: $currentCategoryName, 错误: $errorMsg")
                        
                        // 加载失败时回退页码
                        if (!isRefresh) {
                            // Example: a load-more from page 2 raises currentPage to 3. If that
                            // request fails, the value goes back to 2, so the next load-more asks
                            // for page 3 again. A refresh stays at page 1.
                            currentPage--
                        }
                    }
                }
            )
        } else {
            // With no usable ids nothing is requested; the indicators are stopped so
            // pull-to-refresh and load-more do not stay spinning.
            LogUtils.w("ChangeFragment", "tabId或categoryId为空，无法加载数据，tabId: $tabId, categoryId: $currentCategoryId")
            binding?.commonR?.setRefreshing(false)
            binding?.commonR?.loadMoreComplete()
        }
    }

    /**
     * 推荐项点击处理
     */
    private fun onRecommendClick(item: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("ChangeFragment", "点击推荐项: ${item.name}, position: $position")

        // 跳转到模板详情页面
        val intent = Intent(requireContext(), TemplateDetailVestActivity::class.java)
        // The id is sent as a string, empty when null, and source names this screen for the detail
        // activity.
        intent.putExtra("template_id", item.id?.toString() ?: "")
        intent.putExtra("template_title", item.name ?: "")
        intent.putExtra("source", "ChangeFragment")
        startActivity(intent)
    }

    /**
     * 更新推荐数据（供外部调用）
     */
    fun updateRecommendData(data: List<SzkjModuleRespAPPVO>) {
        // Replaces the displayed data but leaves currentPage and hasMoreData unchanged, so a later
        // load-more continues from the current page.
        recommendList.clear()
        recommendList.addAll(data)
        recommendAdapter.setData(recommendList)
        
        LogUtils.d("ChangeFragment", "更新分类数据，分类名称: $currentCategoryName, 数量: ${recommendList.size}")
    }
    
    /**
     * 处理图片选择 - 使用XPermissionManager统一管理
     */
    internal fun handlePickImage() {
        LogUtils.d("ChangeFragment", "开始处理图片选择")
        
        // 检查权限
        if (!permissionManager.hasStoragePermission(requireContext())) {
            LogUtils.d("ChangeFragment", "没有存储权限，开始申请")
            // The request is asynchronous: on a full grant the callback opens the gallery, so this
            // path returns without opening it here.
            requestStoragePermission()
            return
        }
        
        // 有权限，直接打开相册
        openGallery()
    }
    
    /**
     * 申请存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
            override fun onGranted(permissions: List<String>, all: Boolean) {
                // With only a partial grant, neither the gallery nor a toast appears.
                if (all) {
                    LogUtils.d("ChangeFragment", "存储权限已获取")
                    openGallery()
                }
            }

            override fun onDenied(permissions: List<String>, never: Boolean) {
                LogUtils.e("ChangeFragment", "存储权限被拒绝")
                // A toast explains that storage permission is needed to pick a picture.
                ToastUtil.show(requireContext(), "需要存储权限才能选择图片")
            }
        })
    }
    
    /**
     * 打开相册
     */
    private fun openGallery() {
        // Any exception from building or launching the picker intent is caught and shown as a
        // toast instead of crashing the screen.
        try {
            val intent = permissionManager.openGallery(requireActivity())
            // The chosen image comes back through onActivityResult with this request code.
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            LogUtils.d("ChangeFragment", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("ChangeFragment", "打开相册失败: ${e.message}")
            ToastUtil.show(requireContext(), "打开相册失败")
        }
    }

    /**
     * 处理上传 - 支持人脸库文件上传
     */
    private fun handleUpload() {
        // 检查是否选择了图片
        if (selectedImagePath.isNullOrEmpty()) {
            // Submitting needs a picked image first.
            ToastUtil.show(requireContext(), "请先选择图片")
            return
        }
        
        // 检查图片文件是否存在
        if (!File(selectedImagePath!!).exists()) {
            // A path whose file has since disappeared is cleared and its preview hidden, so the
            // user has to pick again.
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            selectedImagePath = null
            binding?.imgSrc?.visibility = View.GONE
            return
        }
        
        // 检查提示词输入框
        if (TextUtils.isEmpty(binding?.etPrompt?.text)) {
            // TextUtils.isEmpty looks at the raw text. Whitespace-only input passes here but
            // becomes empty after the trim below.
            ToastUtil.show(requireContext(), "请输入需要生成的内容描述")
            return
        }
        
        // 获取提示词内容
        val promptText = binding?.etPrompt?.text?.toString()?.trim() ?: ""
        
        LogUtils.d("ChangeFragment", "=== 开始人脸库制作流程 ===")
        LogUtils.d("ChangeFragment", "图片路径: $selectedImagePath")
        LogUtils.d("ChangeFragment", "提示词: '$promptText'")
        LogUtils.d("ChangeFragment", "当前模式: ${if (isPhotoMode) "图片制作" else "视频制作"}")
        
        // 检查敏感词并继续流程
        checkSensitiveWordAndProceed(promptText)
    }
    
    /**
     * 检测敏感词并继续流程
     */
    private fun checkSensitiveWordAndProceed(promptText: String) {
        // 如果提示词为空，跳过敏感词检测
        if (promptText.isEmpty()) {
            // Example: input of three spaces passes handleUpload's check, trims to an empty string
            // and reaches this branch, skipping the word check.
            LogUtils.d("ChangeFragment", "提示词为空，跳过敏感词检测")
            val templateType = if (isPhotoMode) 3 else 1 // 3: 图片模板, 1: 视频模板
            detectFaceAndStartCreation(selectedImagePath!!, templateType, promptText)
            return
        }
        
        LogUtils.d("ChangeFragment", "=== 开始敏感词检测 ===")
        LogUtils.d("ChangeFragment", "检测文本: '$promptText'")
        
        // Any success continues, whatever Boolean comes back; an error response is taken to mean
        // the text was rejected.
        publicRepository.checkSensitiveWord(promptText, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("ChangeFragment", "敏感词检测通过，继续制作流程")
                
                val templateType = if (isPhotoMode) 3 else 1 // 3: 图片模板, 1: 视频模板
                detectFaceAndStartCreation(selectedImagePath!!, templateType, promptText)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("ChangeFragment", "检测到敏感词，禁止提交，code: $code, msg: $errorMsg")
                
                // Shows the server message with a retry hint and empties the input, so the
                // rejected text cannot be resent unchanged.
                ToastUtil.show(requireContext(), "$errorMsg，请修改后重试")
                
                // 清空提示词输入框，让用户重新输入
                binding?.etPrompt?.setText("")
            }
        })
    }
    
    /**
     * 检测人脸并开始制作流程
     */
    internal fun detectFaceAndStartCreation(imagePath: String, templateType: Int, promptText: String) {
        LogUtils.d("ChangeFragment", "=== 开始人脸检测 ===")
        LogUtils.d("ChangeFragment", "图片路径: $imagePath")
        LogUtils.d("ChangeFragment", "模板类型: $templateType")
        
        // 处理图片路径：如果是content://格式，先处理成文件路径
        val processedImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d("ChangeFragment", "检测到content:// URI，需要先处理成文件路径")
            val uri = Uri.parse(imagePath)
            val convertedPath = ImagePathAdapter.getUnifiedImagePath(requireContext(), uri)
            if (convertedPath != null) {
                convertedPath
            } else {
                imagePath
            }
        } else {
            imagePath
        }
        
        LogUtils.d("ChangeFragment", "最终使用的图片路径: $processedImagePath")
        
        // 检查缓存中是否已有该文件对应的人脸ID
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(requireContext(), processedImagePath)
        // A cache hit skips the pre-check, the upload and the library lookup, and closes any
        // loading dialog before creation starts.
        if (cachedFaceId != null) {
            LogUtils.d("ChangeFragment", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            // 隐藏可能已弹出的loading弹窗
            LoadingDialogUtils.dismiss()
            // 直接使用缓存的人脸ID开始制作
            startCreationWithFaceId(cachedFaceId, promptText)
            return
        }
        
        LogUtils.d("ChangeFragment", "未找到缓存的人脸ID，走正常上传流程")
        
        // Runs the pre-check on the processed path together with the template type for the current
        // mode.
        preCheckManager.startPreCheck(processedImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d("ChangeFragment", "人脸检测通过，开始上传图片到人脸库")
                // 人脸检测通过，开始上传图片到人脸库
                uploadImageToFaceLibrary(processedImagePath, promptText)
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("ChangeFragment", "检测失败: $errorType, $message")
                
                // No face detected gives the dedicated dialog. The three listed errors use
                // showErrorDialog with three callbacks in order: do nothing, reopen the picker,
                // retry. Other error types are only logged.
                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            {},
                            { handlePickImage() },
                            { detectFaceAndStartCreation(imagePath, templateType, promptText) }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            {},
                            { handlePickImage() },
                            { detectFaceAndStartCreation(imagePath, templateType, promptText) }
                        )
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // For a too-small image, both the second and third callbacks reopen the
                        // picker, since retrying the same image would fail the same way.
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL,
                            {},
                            { handlePickImage() },
                            { handlePickImage() }
                        )
                    }
                   else->{

                    }
                }
            }
        })
    }
    
    /**
     * 显示未检测到人脸的错误弹窗
     */
    private fun showNoFaceDetectedDialog() {
        // Only the secondary action reopens the picker; close and the main action are only logged.
        ErrorDialogUtils.showNoFaceDetectedError(
            requireContext(),
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("ChangeFragment", "用户点击了关闭按钮")
                }

                override fun onMainActionClick() {
                    LogUtils.d("ChangeFragment", "用户点击了'去拍照'按钮")
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("ChangeFragment", "用户点击了'相册选择'按钮")
                    // 重新打开相册选择
                    handlePickImage()
                }
            }
        )
    }
    
    /**
     * 上传图片到人脸库
     */
    private fun uploadImageToFaceLibrary(imagePath: String, promptText: String) {
        LogUtils.d("ChangeFragment", "=== 开始上传图片到人脸库 ===")
        LogUtils.d("ChangeFragment", "图片路径: $imagePath")
        
        // 检查图片文件是否存在
        val imageFile = File(imagePath)
        // Checked again because the processed path may differ from the one handleUpload verified.
        if (!imageFile.exists()) {
            LogUtils.e("ChangeFragment", "图片文件不存在: $imagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            return
        }
        
        // 创建URI对象
        val uri = Uri.fromFile(imageFile)

        
        // 显示等待弹窗
        LoadingDialogUtils.show(requireContext(), "正在上传图片...")

        // Uploads under the type string "face". Progress updates the dialog text, and the response
        // body is passed to parseImageUrl.
        ImageUploadManager.uploadImage(requireContext(), uri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("ChangeFragment", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d("ChangeFragment", "图片上传成功: $response")

                // 解析服务器返回的JSON响应
                val imageUrl = parseImageUrl(response)
                // An empty result means the response held no usable URL; the dialog is closed and
                // a toast is shown.
                if (imageUrl.isNotEmpty()) {
                    LogUtils.d("ChangeFragment", "解析到的图片URL: $imageUrl")
                    addImageToFaceLibrary(imageUrl, promptText)
                } else {
                    LogUtils.e("ChangeFragment", "无法解析图片URL")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片上传失败，请重试")
                }
            }
            
            // On failure the dialog is closed and the upload error is shown in a toast.
            override fun onFailure(error: String) {
                LogUtils.e("ChangeFragment", "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 解析服务器返回的JSON响应，提取图片URL
     */
    private fun parseImageUrl(response: String): String {
        // Returns a URL string, or an empty string for any response that does not yield one.
        try {
            LogUtils.d("ChangeFragment", "开始解析图片URL，响应: $response")
            
            // 解析JSON响应，提取data字段
            val jsonObject = JSONObject(response)
            // A missing code field reads as -1, which counts as an error below.
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            // optString turns a missing data field into an empty string, which is rejected below.
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("ChangeFragment", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查服务器返回的代码
            if (code != 0 && code != 200) {
                // Example: {"code":500,"msg":"x"} returns an empty string before data is read.
                LogUtils.e("ChangeFragment", "服务器返回错误，code: $code, msg: $msg")
                return ""
            }
            LogUtils.d("ChangeFragment", "服务器返回成功，code: $code")
            
            // 检查data字段是否有效
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d("ChangeFragment", "提取到有效的图片URL: $data")
                return data
            } else {
                LogUtils.e("ChangeFragment", "成功响应但data字段无效: $data")
                return ""
            }
            
        } catch (e: Exception) {
            LogUtils.e("ChangeFragment", "解析图片URL失败: ${e.message}")
            // 如果JSON解析失败，检查响应本身是否为有效URL
            if (isValidImageUrl(response)) {
                LogUtils.d("ChangeFragment", "JSON解析失败，但响应是有效URL: $response")
                return response
            } else {
                LogUtils.e("ChangeFragment", "JSON解析失败且响应不是有效URL: $response")
                return ""
            }
        }
    }
    
    /**
     * 验证URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误信息
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            // Any string containing all three words code, msg and data is treated as an error
            // payload, not a URL.
            LogUtils.w("ChangeFragment", "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 检查是否是错误代码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            // The fixed code strings and a text marker also cause rejection, wherever they appear
            // in the string.
            LogUtils.w("ChangeFragment", "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }
    
    /**
     * 将图片添加到人脸库
     */
    private fun addImageToFaceLibrary(imageUrl: String, promptText: String) {
        LogUtils.d("ChangeFragment", "=== 开始添加图片到人脸库 ===")
        LogUtils.d("ChangeFragment", "图片URL: $imageUrl")

        // 再次验证图片URL有效性
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e("ChangeFragment", "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "图片处理失败，请重新选择")
            return
        }
        
        // 更新弹窗文本
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        // The uploaded URL is passed as both arguments.
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // A null result counts as failure.
                val success = data ?: false
              if (success) {
                    LogUtils.d("ChangeFragment", "图片添加到人脸库成功")

                    // 获取人脸库信息并开始制作（getFaceIdAndStartCreation 方法内部会调用 LoadingDialogUtils.dismiss()）
                    getFaceIdAndStartCreation(imageUrl, promptText)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()

                // 检查是否是未检测到人脸的错误
                if (isFaceDetectionError(errorMsg)) {
                    // Face-related errors get the dedicated dialog, with its option to pick
                    // another picture; other errors show the raw message.
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 检查是否是人脸检测相关的错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Substring matching, so any message containing one of these fragments counts as a
        // face-detection error.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") || 
               errorMsg.contains("no face") || 
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 从人脸库获取人脸信息并开始制作
     */
    private fun getFaceIdAndStartCreation(imageUrl: String, promptText: String) {
        LogUtils.d("ChangeFragment", "=== 开始获取人脸ID ===")
        LogUtils.d("ChangeFragment", "图片URL: $imageUrl")
        
        // 更新弹窗文本
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("ChangeFragment", "获取人脸库列表成功，共${data?.size ?: 0}张人脸")

                // An empty library means the image just added cannot be found, so the flow stops
                // here.
                if (data.isNullOrEmpty()) {
                    LogUtils.w("ChangeFragment", "人脸库列表为空")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "人脸库列表为空，请重试")
                    return
                }
                
                // 查找匹配的图片URL对应的人脸ID
                val matchingFace = data.find { it.url == imageUrl }
                // The match is exact string equality between the stored url and the uploaded URL.
                if (matchingFace != null && matchingFace.id != null) {
                    LogUtils.d("ChangeFragment", "找到匹配的人脸，ID: ${matchingFace.id}, URL: ${matchingFace.url}")

                    // 保存MD5和人脸ID的映射关系（防重复上传）
                    if (!selectedImagePath.isNullOrEmpty()) {
                        // Hashes selectedImagePath, the path chosen when picking rather than the
                        // processed path, and stores it with the face id.
                        // detectFaceAndStartCreation consults this cache on later submissions.
                        val md5 = FaceIdCacheManager.calculateMD5(selectedImagePath!!)
                        if (md5 != null && matchingFace.id != null) {
                            FaceIdCacheManager.saveFaceIdMapping(requireContext(), md5, matchingFace.id!!)
                            LogUtils.d("ChangeFragment", "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${matchingFace.id}")
                        }
                    }

                    // The dialog is closed before navigation; startCreationWithFaceId closes it
                    // again, which also covers the cache-hit path.
                    LoadingDialogUtils.dismiss()
                    // 使用人脸ID开始制作
                    startCreationWithFaceId(matchingFace.id!!, promptText)
                } else {
                    LogUtils.w("ChangeFragment", "未找到匹配的人脸，使用URL开始制作")
                    // 如果找不到匹配的人脸，记录错误
                    LoadingDialogUtils.dismiss()

                    ToastUtil.show(requireContext(), "未找到人脸信息，请重试")
                }
            }
              // Lookup failure closes the dialog and shows the error.
              override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("ChangeFragment", "获取人脸库列表失败: $errorMsg")

                LoadingDialogUtils.dismiss()

                ToastUtil.show(requireContext(), "获取人脸信息失败: $errorMsg")
            }
        })
    }
    
    /**
     * 使用人脸ID开始制作
     */
    private fun startCreationWithFaceId(faceId: Long, promptText: String) {
        // Runs for both the cache-hit path and the fresh-upload path.
        LogUtils.d("ChangeFragment", "=== 开始使用人脸ID制作 ===")
        LogUtils.d("ChangeFragment", "人脸ID: $faceId")
        LogUtils.d("ChangeFragment", "提示词: '$promptText'")
        
        // 隐藏加载弹窗
        LoadingDialogUtils.dismiss()

        // 直接跳转到制作进度界面，使用人脸ID
        navigateToCreationProgressWithFace(faceId, promptText)
    }
    
    /**
     * 跳转到制作进度界面（使用人脸ID）
     */
    private fun navigateToCreationProgressWithFace(faceId: Long, promptText: String) {
        LogUtils.d("ChangeFragment", "跳转到制作进度页面（人脸库制作模式）")
        LogUtils.d("ChangeFragment", "人脸ID: $faceId")
        LogUtils.d("ChangeFragment", "提示词: '$promptText'")
        
        // 模板信息占位值
        val templateTitle = if (isPhotoMode) "图片制作" else "视频制作"
        // Template fields are fixed for this flow: the title and type follow the mode, the id is
        // 0, the make time is 60, the cover is empty and the points are 0.
        val templateType = if (isPhotoMode) 3 else 1
        val templateId = 0L // 使用默认ID
        val makeTime = 60L
        val coverUrl = ""
        val points = 0L
        
        // 创建人脸ID数组
        val faceIds = longArrayOf(faceId)
        
        // 根据条件判断使用哪个创作流程Activity
        val viewType = PayPopManager.getInstance().getViewType()
        // Uses the same condition as setupCustomTabs to choose between the two progress
        // activities.
        val targetActivity = if (!Const.isFree && viewType != 0) {
            QWACreationProgressActivity::class.java
        } else {
            QWACreationProgressVestActivity::class.java
        }
        val intent = Intent(requireContext(), targetActivity)
            // 关键：标识使用人脸库制作模式
            intent.putExtra("is_using_face_library", true)
            // The face id travels both as a string and as a one-element long array, with face_num
            // set to 1.
            intent.putExtra("face_id", faceId.toString())
            intent.putExtra("img_ids", faceIds)
            intent.putExtra("face_num", 1L) // 默认单人脸
            
            // 标识来源为工作页面
            intent.putExtra("from_work_fragment", true)
            
            // 传递模板信息占位值
            intent.putExtra("template_type", templateType)
            intent.putExtra("template_id", templateId.toString())
            intent.putExtra("template_title", templateTitle)
            intent.putExtra("make_time", makeTime)
            intent.putExtra("template_cover_url", coverUrl)
            intent.putExtra("template_points", points)
            
            // 传递用户输入的提示词
            intent.putExtra("prompt_text", promptText)
            
            // 传递选中的图片路径
            intent.putExtra("local_image_path", selectedImagePath ?: "")
            
            // 处理后的图片URL（人脸库模式下为空）
            intent.putExtra("processing_image_url", "")
        
        // This fragment is not finished; returning from the progress screen comes back here with
        // the picked image still set.
        startActivity(intent)
    }
    
    /**
     * Only a successful pick is handled; a cancelled picker or any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == Activity.RESULT_OK && requestCode == XPermissionManager.REQUEST_PICK_IMAGE) {
            val uri = data?.data
            if (uri != null) {
                LogUtils.d("ChangeFragment", "选择图片成功，URI: $uri")
                handleImageSelected(uri)
            } else {
                LogUtils.e("ChangeFragment", "选择图片失败，URI为空")
                ToastUtil.show(requireContext(), "选择图片失败")
            }
        }
    }
    
    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        // Path resolution tries three sources in order and stops at the first non-empty result.
        try {
            // 获取图片路径
            var imagePath = permissionManager.getImagePath(requireContext(), uri)
            
            // When the permission manager yields no path, the image is copied into the app's
            // private directory.
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d("ChangeFragment", "无法直接获取图片路径，尝试复制到私有目录")
                // 如果获取不到路径，尝试复制到私有目录
                imagePath = ImagePathAdapter.copyImageToPrivateDir(requireContext(), uri)
            }
            
            // The unified adapter is the last attempt when both earlier sources yield nothing.
            if (imagePath.isNullOrEmpty()) {
                // 最后尝试使用统一适配器
                imagePath = ImagePathAdapter.getUnifiedImagePath(requireContext(), uri)
            }
            
            // If all three sources fail, nothing is stored and the earlier selection stays as it
            // was.
            if (imagePath.isNullOrEmpty()) {
                LogUtils.e("ChangeFragment", "无法获取图片路径")
                ToastUtil.show(requireContext(), "无法获取图片，请重试")
                return
            }
            
            // 验证图片文件是否存在
            val imageFile = File(imagePath)
            // A resolved path is accepted only if the file exists.
            if (!imageFile.exists()) {
                LogUtils.e("ChangeFragment", "图片文件不存在: $imagePath")
                ToastUtil.show(requireContext(), "图片文件不存在，请重试")
                return
            }
            
            // Stored only after the file is verified; handleUpload, the cache mapping and the
            // progress intent all read this value.
            selectedImagePath = imagePath
            LogUtils.d("ChangeFragment", "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes")
            
            // 显示图片预览
            binding?.imgSrc?.let { imgSrc ->
                imgSrc.visibility = View.VISIBLE
                // Shows the picked image in the preview view.
                GlideUtil.load(requireContext(), imageFile, imgSrc)
                LogUtils.d("ChangeFragment", "图片已显示在imgSrc")
            }
            
        } catch (e: Exception) {
            LogUtils.e("ChangeFragment", "处理选择的图片失败: ${e.message}")
            ToastUtil.show(requireContext(), "处理图片失败: ${e.message}")
        }
    }

    /**
     * newInstance takes no arguments and passes no bundle.
     */
    companion object {
        /**
         * 创建ChangeFragment实例
         */
        fun newInstance(): ChangeFragment {
            return ChangeFragment()
        }
    }
}
