/*
 * Runs a creation screen with three flows: picking a gallery image, choosing a video or photo mode
 * with preset prompt tags, and browsing paged templates by category. Category tabs come from
 * CategoryDataManager. The horizontal TabLayout and the grid overlay both drive the shared
 * category and paging fields, and each selection reloads page 1 through loadRecommendData.
 * Submitting runs a fixed chain of steps: sensitive-word check, face pre-check or cached face id,
 * upload, adding the image to the face library, then looking up the face id. It ends by opening a
 * progress activity. A blocking loading dialog is shown from the upload onward, and each failing
 * branch dismisses it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityVestFourBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.RecommendAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TagAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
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
import org.json.JSONObject
import java.io.File

/**
 * 背心四代活动
 * 功能：显示背心四代相关功能界面
 */
class WWAVestFourActivity : BaseActivity<ActivityVestFourBinding>() {

    /**
     * Created in setupRecommendRecyclerView, which initView runs before loadCategoryData, so the
     * tab and grid listeners that call setData always find it set.
     */
    private lateinit var recommendAdapter: RecommendAdapter
    private lateinit var tagAdapter: TagAdapter
    /**
     * Holds a local file path that handleImageSelected has confirmed to exist. handleUpload clears
     * it when the file has since disappeared. The submit chain reads it again later, to build the
     * MD5 cache key and the local_image_path extra.
     */
    private var selectedImagePath: String? = null


    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()
    private val permissionManager = XPermissionManager.getInstance()


    /**
     * Null until setupTabLayout has built the tabs, so callers reach it through ?. and skip it
     * before then.
     */
    private var allTabsAdapter: QZAllTabsAdapter? = null
    /**
     * Taken from the first entry of the category callback's tabList. The value 0 means "no tab",
     * and loadRecommendData refuses to request with it.
     */
    private var tabId: Long = 0L
    private var currentCategoryId: Long = 0L
    /**
     * Shared index of the current category, kept equal between the TabLayout and the grid overlay.
     * It also seeds the overlay adapter's initial highlight.
     */
    private var selectedCategoryPosition: Int = 0


    /**
     * Created in initView before any click listener can reach detectFaceAndStartCreation, which
     * dereferences it.
     */
    internal lateinit var preCheckManager: CreationPreCheckManager


    private val videoTagList = listOf("变人鱼", "变老", "大波浪发型", "天降男友", "水上漂")
    private val photoTagList = listOf("吉卜力", "AI变瘦", "AI变胖", "AI打光", "一键古装")
    /**
     * Starts as the video list to match isPhotoMode's default of false. updateTagList swaps it on
     * each mode change.
     */
    private var currentTagList = videoTagList

    /**
     * Mirrors what recommendAdapter shows. A refresh replaces it, and load-more appends each page
     * to it and to the adapter.
     */
    private val recommendList = mutableListOf<SzkjModuleRespAPPVO>()


    /**
     * Keys match videoTagList exactly, because fillPromptByTag looks prompts up by the tapped
     * tag's text. A tag missing from the map only logs a warning.
     */
    private val videoPrompts = mapOf(
        "变人鱼" to "人物脚下大量水浪涌上来,人物俯身入水,镜头跟随主体人物,运镜到水下视角,水浪飞溅大量水花中头部浸入水浪全身没到海底:发丝随水流舒展飘动,全身衣服都变成连体鳞片服饰,阳光穿透海面的丁达尔光柱洒在身上,气泡自鱼尾缓缓上浮。上面是水面,人在海底中间能看到浪花转化完成后,人物自然转头看向镜头,眼神自信从容,动作自然,背景朦胧展现海底轮廓,水体通透且光影斑驳。",
        "变老" to "人物随时间推移逐步呈现衰老过程：\u200b眼角出现细微鱼尾纹，额头出现抬头纹，皮肤光泽度略降，头发鬓角出现白发（分散分布），\u200b光线为柔光漫射，老年斑在光线下呈自然褐色（边缘模糊，与皮肤融合），白发反射柔和光泽（不刺眼）；\u200b整体画面变化自然丝滑，写实质感强，真实还原岁月流逝的渐进过程。",
        "大波浪发型" to "人物头部轻缓左右摇动，嘴角上扬露出自然微笑；头发完全变为金发波浪造型（浅金色，卷度为 3cm 自然浪，长度及胸，发尾微翘，顶部蓬松有层次，刘海呈空气感碎剪）；初始镜头锁定人物肩部以上近景，随头部摇动同步顺时针环绕 30°",
        "天降男友" to "画面外走出一位衣着西装的帅哥，靠近人物后抱起人物欢喜地转了一圈，镜头缓慢环绕，整体体现出幸福温馨感。",
        "水上漂" to "人物站起跳出当前画面，场景整体转换成在室外。人物跳入池塘并开始在水面上飞奔，然后跳起到古代中式建筑的屋檐上后跳跃飞向高空中。全程一镜到底"
    )
    /**
     * Keys match photoTagList. This map is consulted only while isPhotoMode is true, so a video
     * tag never resolves here.
     */
    private val photoPrompts = mapOf(
        "吉卜力" to "改变成吉卜力风格",
        "AI变瘦" to "保持背景、人物姿势动作、容貌、发型和衣服不变的前提下,把人物身材变得苗条显瘦。",
        "AI变胖" to "保持原图背景不变，把图片中的人物变成超级大胖子",
        "AI打光" to "阳光很好的样子，照在人物身上形成光影斑驳。",
        "一键古装" to "保持人物的样貌、姿势不变，背景不变。衣服变成华丽的中式古装"
    )





    private var currentCategoryName: String = ""
    /**
     * One-based page of the current category. A refresh resets it to 1, and load-more increments
     * it before the request.
     */
    private var currentPage: Int = 1
    private val pageSize: Int = 20
    /**
     * Guards against overlapping requests. It is set true before a request and false in either
     * callback, and tab switches force it false so a new category can load at once.
     */
    private var isLoading: Boolean = false
    /**
     * Becomes false when a page comes back with fewer than pageSize items. While false, the
     * load-more listener stops its indicator instead of requesting.
     */
    private var hasMoreData: Boolean = true
    /**
     * Incremented for every request. Each callback compares its captured value with the current
     * one and drops itself if a newer request has started.
     */
    private var loadRequestSeq: Int = 0


    override fun getViewBinding(inflater: LayoutInflater): ActivityVestFourBinding {
        return ActivityVestFourBinding.inflate(inflater)
    }

    /**
     * Order matters: the tag adapter must exist before setupModeSwitchButtons, whose switch
     * methods rebuild it, and the recommend adapter must exist before the category callback can
     * select a tab.
     */
    override fun initView() {
        LogUtils.d("VestFourActivity", "初始化VestFourActivity")

        setStatusBarTextColorWhite()


        preCheckManager = CreationPreCheckManager(this)

        setupTagRecyclerView()
        setupRecommendRecyclerView()
        // Asynchronous. Tabs and the first page of templates appear only when its success callback
        // runs.
        loadCategoryData()

        binding.imgAdd?.let { imgAdd ->
            ClickUtils.setOnClickListener(imgAdd) {
                LogUtils.d("VestFourActivity", "点击图片上传按钮")
                handlePickImage()
            }
        }

        binding.imgUp?.let { imgUp ->
            ClickUtils.setOnClickListener(imgUp) {
                LogUtils.d("VestFourActivity", "点击上传按钮")
                handleUpload()
            }
        }


        ClickUtils.setOnClickListener(binding.btnMyMine) {
            LogUtils.d("VestFourActivity", "点击我的按钮")
            startActivity(Intent(this, QZMyProfileActivity::class.java))
        }

        ClickUtils.setOnClickListener(binding.btnMyWorker) {
            LogUtils.d("VestFourActivity", "点击工作按钮")
            startActivity(Intent(this, WWAWorksCollectionActivity::class.java))
        }

        // Runs last so both mode handlers can use the tag adapter created above.
        setupModeSwitchButtons()
    }




    private fun setupModeSwitchButtons() {
        binding.btnVideoCreate?.let { btnVideoCreate ->
            ClickUtils.setOnClickListener(btnVideoCreate) {
                LogUtils.d("VestFourActivity", "点击视频制作按钮")
                switchToVideoMode()
            }
        }

        binding.btnPhotoCreate?.let { btnPhotoCreate ->
            ClickUtils.setOnClickListener(btnPhotoCreate) {
                LogUtils.d("VestFourActivity", "点击图片制作按钮")
                switchToPhotoMode()
            }
        }



        // Because isPhotoMode starts false, this call returns at once. The video tags were already
        // installed by setupTagRecyclerView.
        switchToVideoMode()
    }



    private var isPhotoMode = false


    private fun switchToVideoMode() {
        // Repeated taps on the active mode return here, so they neither rebuild the tags nor clear
        // the prompt.
        if (!isPhotoMode) return

        isPhotoMode = false




        binding.bgCreatePhoto?.setBackgroundResource(R.mipmap.bg_vest_e_weibao)

        LogUtils.d("VestFourActivity", "切换到视频制作模式")

        // Rebuilds the tags for video mode and empties the prompt field.
        updateTagList()
    }


    private fun switchToPhotoMode() {
        // The mirror of switchToVideoMode's guard. Only a real switch clears the prompt.
        if (isPhotoMode) return


        isPhotoMode = true




        binding.bgCreatePhoto?.setBackgroundResource(R.mipmap.bg_vest_e_weibao)
        LogUtils.d("VestFourActivity", "切换到图片制作模式")

        updateTagList()
    }



    private fun setupTagRecyclerView() {
        // The lambda reads the tagAdapter property when clicked, not the instance captured here.
        // After updateTagList replaces the adapter, clicks still reach the adapter on screen.
        tagAdapter = TagAdapter(currentTagList) { tag, position ->
            LogUtils.d("VestFourActivity", "点击标签: $tag, position: $position")


            tagAdapter.setSelectedPosition(position)


            fillPromptByTag(tag)
        }



        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.tagRecycleView?.apply {



            setLayoutManager(layoutManager)
            adapter = tagAdapter

        }


        // Only highlights the first tag. The prompt stays empty until the user taps a tag.
        tagAdapter.setSelectedPosition(0)
    }


    private fun fillPromptByTag(tag: String) {
        // The current mode picks the map. For example, tapping "吉卜力" in photo mode finds its text
        // in photoPrompts, while the same lookup in videoPrompts would return null.
        val promptText = if (isPhotoMode) {
            photoPrompts[tag]
        } else {
            videoPrompts[tag]
        }

        if (promptText != null) {
            binding.etPrompt?.setText(promptText)
            // Moves the cursor to the end of the inserted text so the user can keep typing after
            // it.
            binding.etPrompt?.setSelection(promptText.length)
            LogUtils.d("VestFourActivity", "填充提示词: $tag -> $promptText")
        } else {
            LogUtils.w("VestFourActivity", "未找到标签对应的提示词: $tag, 模式: ${if (isPhotoMode) "图片制作" else "视频制作"}")
        }
    }


    private fun updateTagList() {
        currentTagList = if (isPhotoMode) photoTagList else videoTagList


        // The old prompt belongs to the other mode's tags, so it is cleared before the new list
        // appears.
        binding.etPrompt?.setText("")




        // A new adapter is built instead of updating the old one. The click handler below again
        // goes through the property, so selection follows this new instance.
        tagAdapter = TagAdapter(currentTagList) { tag, position ->
            LogUtils.d("VestFourActivity", "点击标签: $tag, position: $position")


            tagAdapter.setSelectedPosition(position)


            fillPromptByTag(tag)
        }
        binding.tagRecycleView?.adapter = tagAdapter


        tagAdapter.setSelectedPosition(0)

        LogUtils.d("VestFourActivity", "更新标签列表，模式: ${if (isPhotoMode) "图片制作" else "视频制作"}, 标签数量: ${currentTagList.size}")
    }

    /**
     * 设置推荐列表
     */
    private fun setupRecommendRecyclerView() {
        recommendAdapter = RecommendAdapter { recommendItem, position ->
            onRecommendClick(recommendItem, position)
        }

        // Two template cards per row.
        val layoutManager = GridLayoutManager(this, 2)


        binding.commonR?.apply {
            setLayoutManager(layoutManager)
            setAdapter(recommendAdapter)
            setLoadMoreEnabled(true)


            setOnRefreshListener {
                LogUtils.d("VestFourActivity", "触发下拉刷新")
                // A pull-to-refresh during a load is ignored. The running request's callback ends
                // the refresh indicator.
                if (!isLoading) {
                    loadRecommendData(isRefresh = true)
                }
            }

            setOnLoadMoreListener {
                LogUtils.d("VestFourActivity", "触发上拉加载更多，isLoading: $isLoading, hasMoreData: $hasMoreData")
                // Both flags are checked. Otherwise the indicators are stopped here, because no
                // request will stop them.
                if (!isLoading && hasMoreData) {
                    loadRecommendData(isRefresh = false)
                } else {
                    binding.commonR?.setRefreshing(false)
                    binding.commonR?.loadMoreComplete()
                }
            }
        }
    }

    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        LogUtils.d("VestFourActivity", "开始加载分类数据")

        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, subCategories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VestFourActivity", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${subCategories.size}")


                // Assigned before setupTabLayout, which builds tabs, custom views and overlay
                // names from this list by index.
                categoryList = subCategories


                // An empty tabList leaves tabId at 0, which blocks every later template request.
                tabId = tabList.firstOrNull()?.id ?: 0L
                LogUtils.d("VestFourActivity", "获取到的tabId: $tabId")


                subCategories.forEach { category ->
                    LogUtils.d("VestFourActivity", "二级分类: ${category.name}, ID: ${category.id}")
                }


                setupTabLayout()



                if (subCategories.isNotEmpty()) {
                    val firstCategory = subCategories[0]
                    currentCategoryId = firstCategory.id ?: 0L
                    currentCategoryName = firstCategory.name ?: ""
                    selectedCategoryPosition = 0


                    LogUtils.d("VestFourActivity", "准备加载第一个分类的模板数据，分类名称: $currentCategoryName, categoryId: $currentCategoryId, tabId: $tabId")



                    // Resets paging for the first category. The tab selected in setupTabLayout
                    // does not trigger a load, because the listener is added after it.
                    currentPage = 1
                    hasMoreData = true
                    isLoading = false



                    // The posted block checks its conditions again when it runs. If a tab click
                    // has already started a load by then, isLoading is true and no second request
                    // is made.
                    binding.tabLayout?.post {


                        if (tabId != 0L && currentCategoryId != 0L && !isLoading) {
                            LogUtils.d("VestFourActivity", "开始加载第一个分类的模板数据")
                            loadRecommendData(isRefresh = true)
                        } else {
                            LogUtils.w("VestFourActivity", "条件不满足，无法加载数据，tabId: $tabId, categoryId: $currentCategoryId, isLoading: $isLoading")
                        }
                    }
                } else {
                    LogUtils.w("VestFourActivity", "分类列表为空，无法加载分类数据")
                }
            }

            // Failure is only logged. No tabs are built and the template list stays empty, with no
            // retry.
            override fun onError(errorMessage: String) {
                LogUtils.e("VestFourActivity", "分类数据获取失败: $errorMessage")

            }
        })
    }

    /**
     * Its order defines the tab order. Position i in the TabLayout and in the overlay grid both
     * map to categoryList[i].
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()

    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        LogUtils.d("VestFourActivity", "开始设置TabLayout，分类数量: ${categoryList.size}")


        // Removes both tabs and listeners before rebuilding, so calling this again does not add
        // duplicate tabs or fire loads twice per selection.
        binding.tabLayout?.removeAllTabs()


        binding.tabLayout?.clearOnTabSelectedListeners()


        categoryList.forEach { category ->
            binding.tabLayout?.addTab(binding.tabLayout?.newTab()?.setText(category.name)!!)
        }


        // Must run after the tabs are added, since it loops over tabCount and reads categoryList
        // at the same indexes.
        setupCustomTabs()


        binding.tabLayout?.apply {

            setSelectedTabIndicator(null)

            setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT)
        }


        if (categoryList.isNotEmpty()) {
            // Selects the first tab before the listener below is attached, so this selection
            // starts no request. The first load comes from the block posted in loadCategoryData.
            binding.tabLayout?.getTabAt(0)?.select()


        }


        binding.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // Positions beyond categoryList are ignored for loading, but the tab text is still
                // marked selected below.
                if (position < categoryList.size) {
                    val categoryId = categoryList[position].id ?: 0L
                    val categoryName = categoryList[position].name ?: ""


                    selectedCategoryPosition = position
                    currentCategoryId = categoryId
                    currentCategoryName = categoryName


                    LogUtils.d("VestFourActivity", "选中Tab: $categoryName, categoryId: $categoryId, position: $position")


                    // Keeps the overlay grid's highlight in step with a tab chosen on the strip.
                    allTabsAdapter?.setSelectedIndex(position)


                    currentPage = 1
                    hasMoreData = true
                    isLoading = false

                    // Clears the old category's cards at once, so they do not stay on screen until
                    // the new page arrives.
                    recommendList.clear()
                    recommendAdapter.setData(emptyList())


                    LogUtils.d("VestFourActivity", "Tab切换，重置状态：currentPage=$currentPage, hasMoreData=$hasMoreData, isLoading=$isLoading")





                    loadRecommendData(isRefresh = true)
                }


                // Custom tab views do not get selection state on their own. The tv_tab text is
                // flagged here and unflagged in onTabUnselected so its selector background can
                // change.
                tab.customView?.let { customView ->
                    val textView = customView.findViewById<TextView>(R.id.tv_tab)
                    textView?.isSelected = true
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

                tab.customView?.let { customView ->
                    val textView = customView.findViewById<TextView>(R.id.tv_tab)
                    textView?.isSelected = false
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })


        setupAllTabsAdapter()

        LogUtils.d("VestFourActivity", "TabLayout设置完成")
    }

    /**
     * 设置自定义Tab样式
     */
    private fun setupCustomTabs() {

        // Picks the selected-tab background. If Const.isFree is false and the view type is nonzero
        // (for example 1), bg_tab_selected is used. If Const.isFree is true, or the view type is
        // 0, bg_tab_selected_audit is used.
        val isPayShowState = PayPopManager.getInstance().getViewType()
        val isShowPay = !Const.isFree && isPayShowState != 0
        val backgroundResId = if (isShowPay) {
            R.drawable.bg_tab_selected
        } else {
            R.drawable.bg_tab_selected_audit
        }

        // tabCount equals categoryList.size, because the tabs were just built from that list, so
        // categoryList[i] stays in range.
        for (i in 0 until (binding.tabLayout?.tabCount ?: 0)) {
            val tab = binding.tabLayout?.getTabAt(i)
            val customView = LayoutInflater.from(this).inflate(R.layout.item_tab_custom, null)
            val textView = customView.findViewById<TextView>(R.id.tv_tab)
            textView.text = categoryList[i].name
            // At this point the first added tab is the selected one, so only index 0 starts
            // flagged.
            textView.isSelected = binding.tabLayout?.selectedTabPosition == i
            textView.background = resources.getDrawable(backgroundResId, null)
            tab?.customView = customView
        }
    }

    /**
     * 设置ALLTabsAdapter
     */
    private fun setupAllTabsAdapter(){
        // A null name becomes "未知分类", so the grid always has one label per category.
        val tabNames = categoryList.map { category -> category.name ?: "未知分类" }
        allTabsAdapter = QZAllTabsAdapter(
            tabs = tabNames,
            selectedIndex = selectedCategoryPosition,
            onTabClick = { index ->
                if (index < categoryList.size) {
                    val category = categoryList[index]
                    val categoryId = category.id ?: 0L
                    val categoryName = category.name ?: ""


                    selectedCategoryPosition = index
                    currentCategoryId = categoryId
                    currentCategoryName = categoryName


                    // If index differs from the current tab, select() fires onTabSelected, which
                    // resets state and starts a load. The lines below then reset isLoading and
                    // load again, and the first response is dropped by its stale sequence number.
                    // Reselecting the current tab fires only the empty onTabReselected.
                    binding.tabLayout?.getTabAt(index)?.select()


                    allTabsAdapter?.setSelectedIndex(index)

                    currentPage = 1
                    hasMoreData = true
                    isLoading = false
                    recommendList.clear()
                    recommendAdapter.setData(emptyList())




                    loadRecommendData(isRefresh = true)

                    // Closes the overlay once a category is chosen.
                    toggleAllTabsOverlay(false)

                    LogUtils.d("VestFourActivity", "AllTabsAdapter点击Tab: $categoryName, categoryId: $categoryId, position: $index")
                }
            }
        )

        binding.root?.findViewById<GridView>(R.id.gvAllTabs)?.adapter = allTabsAdapter

        binding.ivMoreTab?.let { ivMoreTab ->
            ClickUtils.setOnClickListener(ivMoreTab) {
                // Shows the full category grid in place of the tab strip.
                toggleAllTabsOverlay(true)
            }
        }


        binding.root?.findViewById<LinearLayout>(R.id.btnCollapse)?.let { btnCollapse ->
            ClickUtils.setOnClickListener(btnCollapse) {
                toggleAllTabsOverlay(false)
            }
        }

    }

    /**
     * 切换AllTabs遮罩显示状态
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val layoutAllTabsOverlay = binding.root?.findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)

        // INVISIBLE rather than GONE keeps the strip's space, so the layout does not jump while
        // the overlay covers it.
        binding.tabLayout?.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.ivMoreTab?.visibility = if (show) View.INVISIBLE else View.VISIBLE
        layoutAllTabsOverlay?.visibility = if (show) View.VISIBLE else View.GONE

        LogUtils.d("VestFourActivity", "切换AllTabsOverlay显示状态: $show")
    }

    /**
     * 加载分类数据
     */
    private fun loadRecommendData(isRefresh: Boolean = false) {
        // Only one request runs at a time. Tab switches clear this flag before calling, so a
        // pending old request cannot block the new category.
        if (isLoading) {
            LogUtils.d("VestFourActivity", "正在加载中，跳过重复请求")
            return
        }


        // Both ids must be nonzero. The indicators are stopped here because no callback will
        // follow.
        if (tabId == 0L || currentCategoryId == 0L) {
            LogUtils.w("VestFourActivity", "tabId或categoryId为空，无法加载数据，tabId: $tabId, categoryId: $currentCategoryId")
            binding.commonR?.setRefreshing(false)
            binding.commonR?.loadMoreComplete()
            return
        }


        // For example, a refresh requests page 1. Two load-mores after it request pages 2 and 3.
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
            LogUtils.d("VestFourActivity", "刷新模式，重置页码为1")
        } else {
            currentPage++
            LogUtils.d("VestFourActivity", "加载更多模式，当前页码: $currentPage")
        }

        isLoading = true
        // The captured value lets both callbacks tell whether a newer request has superseded this
        // one.
        val requestSeq = ++loadRequestSeq

        LogUtils.d("VestFourActivity", "开始加载分类数据，分类名称: $currentCategoryName, tabId: $tabId, categoryId: $currentCategoryId, 页码: $currentPage, 刷新: $isRefresh")


        publicRepository.getModuleList(
            currentPage,
            pageSize,
            tabId,
            currentCategoryId,
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
                override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                    // A stale response changes nothing, not even isLoading or the indicators. The
                    // newer request now owns them.
                    if (requestSeq != loadRequestSeq) return
                    isLoading = false


                    binding.commonR?.setRefreshing(false)

                    val moduleList = data ?: emptyList()
                    LogUtils.d("VestFourActivity", "分类数据获取成功，分类名称: $currentCategoryName, 数量: ${moduleList.size}, 当前页: $currentPage")

                    // The whole list is replaced on a refresh, and also when a load-more happens
                    // to be page 1.
                    if (isRefresh || currentPage == 1) {

                        recommendList.clear()
                        recommendList.addAll(moduleList)
                        recommendAdapter.setData(recommendList)
                        LogUtils.d("VestFourActivity", "刷新数据，当前总数: ${recommendList.size}")
                    } else {

                        recommendList.addAll(moduleList)
                        recommendAdapter.addData(moduleList)
                        LogUtils.d("VestFourActivity", "加载更多数据，当前总数: ${recommendList.size}")
                    }


                    // A full page (20 items) keeps load-more enabled. A page of 7, or an empty
                    // one, marks the category as exhausted.
                    if (moduleList.isNotEmpty() && moduleList.size >= pageSize) {
                        hasMoreData = true
                        binding.commonR?.loadMoreComplete()
                        LogUtils.d("VestFourActivity", "还有更多数据")
                    } else {
                        hasMoreData = false
                        binding.commonR?.loadMoreComplete()
                        LogUtils.d("VestFourActivity", "没有更多数据了")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    if (requestSeq != loadRequestSeq) return
                    isLoading = false


                    binding.commonR?.setRefreshing(false)
                    binding.commonR?.loadMoreComplete()
                    LogUtils.e("VestFourActivity", "分类数据获取失败，分类名称: $currentCategoryName, 错误: $msg")


                    // Rolls back the increment so the same page is requested next time. For
                    // example, a failing page 3 leaves currentPage at 2.
                    if (!isRefresh) {
                        currentPage--
                    }


                }
            }
        )
    }

    /**
     * 推荐项点击回调
     */
    private fun onRecommendClick(recommendItem: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("VestFourActivity", "点击推荐项: ${recommendItem.name}, position: $position")


        val intent = Intent(this, TemplateDetailVestActivity::class.java)


        // A null id is sent as an empty string. The detail screen receives both id and title as
        // strings.
        intent.putExtra("template_id", recommendItem.id?.toString() ?: "")
        intent.putExtra("template_title", recommendItem.name ?: "")


        intent.putExtra("source", "VestFourActivity")

        startActivity(intent)
    }

    /**
     * 更新推荐数据
     */
    fun updateRecommendData(newData: List<SzkjModuleRespAPPVO>) {
        recommendList.clear()
        recommendList.addAll(newData)
        recommendAdapter.setData(recommendList)
        LogUtils.d("VestFourActivity", "更新分类数据，分类名称: $currentCategoryName, 数量: ${recommendList.size}")
    }

    /**
     * 处理图片选择
     */
    fun handlePickImage() {
        LogUtils.d("VestFourActivity", "开始处理图片选择")

        // Without storage permission, the request path runs instead. Its granted callback opens
        // the gallery, so the user does not tap again.
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.d("VestFourActivity", "没有存储权限，开始申请")
            requestStoragePermission()
            return
        }

        openGallery()
    }

    /**
     * 申请存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // Only a grant of every requested permission opens the gallery. A partial grant
                // does nothing.
                if (all) {
                    LogUtils.d("VestFourActivity", "存储权限已获取")
                    openGallery()
                }
            }

            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                LogUtils.e("VestFourActivity", "存储权限被拒绝")
                ToastUtil.show(this@WWAVestFourActivity, "需要存储权限才能选择图片")
            }
        })
    }

    /**
     * 打开相册
     */
    private fun openGallery() {
        // Building the picker intent or launching it can throw, for example when no activity
        // handles it. Failure shows a toast instead of crashing.
        try {
            val intent = permissionManager.openGallery(this)
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
            LogUtils.d("VestFourActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("VestFourActivity", "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }

    /**
     * 处理上传按钮点击事件
     */
    private fun handleUpload() {

        // Requires a picked image whose file still exists, and a non-blank prompt. Only then does
        // the creation chain start.
        if (!selectedImagePath.isNullOrEmpty()) {

            val file = File(selectedImagePath!!)
            if (!file.exists()) {
                ToastUtil.show(this, "图片文件不存在，请重新选择")

                // Forgets the missing file and hides the preview, so the next tap asks for a new
                // image.
                selectedImagePath = null
                binding.imgSrc?.visibility = View.GONE
                return
            }


            // Text that is only whitespace counts as empty here.
            if (TextUtils.isEmpty(binding.etPrompt?.text?.toString()?.trim())) {
                ToastUtil.show(this, "请输入需要生成的内容描述")
                return
            }


            // The trimmed text is what the sensitive-word check and the progress screen receive.
            val promptText = binding.etPrompt?.text?.toString()?.trim() ?: ""

            LogUtils.d("VestFourActivity", "=== 开始人脸库制作流程 ===")
            LogUtils.d("VestFourActivity", "图片路径: $selectedImagePath")
            LogUtils.d("VestFourActivity", "提示词: '$promptText'")
            LogUtils.d("VestFourActivity", "当前模式: ${if (isPhotoMode) "图片制作" else "视频制作"}")


            checkSensitiveWordAndProceed(promptText)
        } else {

            ToastUtil.show(this, "请先选择图片")
        }
    }




    /**
     * 检测敏感词并继续制作流程
     * @param promptText 用户输入的提示词
     */
    private fun checkSensitiveWordAndProceed(promptText: String) {




        // An empty prompt goes straight to face detection with no server check.
        if (promptText.isEmpty()) {
            // The template type is derived again from the current mode at each step, so it always
            // follows isPhotoMode at call time.
            LogUtils.d("VestFourActivity", "提示词为空，跳过敏感词检测")

            val templateType = if (isPhotoMode) TYPE_SINGLE_IMAGE else TYPE_VIDEO
            detectFaceAndStartCreation(selectedImagePath!!, templateType, promptText)
            return
        }

        LogUtils.d("VestFourActivity", "=== 开始敏感词检测 ===")
        LogUtils.d("VestFourActivity", "检测文本: '$promptText'")


        // Only onError blocks submission. Any success response continues, and the Boolean payload
        // is not read.
        publicRepository.checkSensitiveWord(promptText, object : BaseRepository.OnResponseListener<Boolean> {


            override fun onSuccess(data: Boolean?) {
                LogUtils.d("VestFourActivity", "敏感词检测通过，继续制作流程")

                val templateType = if (isPhotoMode) TYPE_SINGLE_IMAGE else TYPE_VIDEO
                detectFaceAndStartCreation(selectedImagePath!!, templateType, promptText)
            }

            override fun onError(code: Int, msg: String) {
                LogUtils.e("VestFourActivity", "检测到敏感词，禁止提交，code: $code, msg: $msg")


                ToastUtil.show(this@WWAVestFourActivity, "$msg，请修改后重试")


                // Clears the rejected prompt so the same text cannot be sent again unchanged.
                binding.etPrompt?.setText("")
            }
        })
    }

    /**
     * 检测人脸并开始制作流程
     * @param imagePath 图片路径
     * @param templateType 模板类型
     * @param promptText 提示词
     */
    fun detectFaceAndStartCreation(imagePath: String, templateType: Int, promptText: String) {
        LogUtils.d("VestFourActivity", "=== 开始人脸检测 ===")
        LogUtils.d("VestFourActivity", "图片路径: $imagePath")
        LogUtils.d("VestFourActivity", "模板类型: $templateType")




        val processedImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d("VestFourActivity", "检测到content:// URI，需要先处理成文件路径")
            val uri = Uri.parse(imagePath)
            ImagePathAdapter.getUnifiedImagePath(this, uri) ?: imagePath
        } else {
            imagePath
        }

        LogUtils.d("VestFourActivity", "最终使用的图片路径: $processedImagePath")


        // A non-null cached id skips pre-check, upload, library insert and list lookup, and goes
        // straight to creation.
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(this, processedImagePath)
        if (cachedFaceId != null) {
            LogUtils.d("VestFourActivity", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")

            LoadingDialogUtils.dismiss()


            startCreationWithFaceId(cachedFaceId, promptText)
            return
        }

        LogUtils.d("VestFourActivity", "未找到缓存的人脸ID，走正常上传流程")


        // Face and environment checks run first. Only onPreCheckSuccess leads to the upload.
        preCheckManager.startPreCheck(processedImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d("VestFourActivity", "人脸检测通过，开始上传图片到人脸库")

                uploadImageToFaceLibrary(processedImagePath, promptText)
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("VestFourActivity", "检测失败: $errorType, $message")


                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            { },
                            {

                                preCheckManager.openStorageSettings()
                            },
                            {

                                detectFaceAndStartCreation(imagePath, templateType, promptText)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            { },
                            {

                                preCheckManager.openNetworkSettings()
                            },
                            {

                                detectFaceAndStartCreation(imagePath, templateType, promptText)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // For a too-small image, both dialog actions reopen the picker, because
                        // retrying the same file would fail the same way.
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL,
                            { },
                            {

                                handlePickImage()
                            },
                            {

                                handlePickImage()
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
     * 显示未检测到人脸的错误对话框
     */
    private fun showNoFaceDetectedDialog() {

        // The main action only logs. Only the secondary action leads anywhere, to the gallery
        // picker.
        ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d("VestFourActivity", "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d("VestFourActivity", "用户点击了'去拍照'按钮")


            }

            override fun onSecondaryActionClick() {
                LogUtils.d("VestFourActivity", "用户点击了'相册选择'按钮")

                handlePickImage()
            }
        })
    }

    /**
     * 上传图片到人脸库
     * @param imagePath 图片路径
     * @param promptText 提示词
     */
    private fun uploadImageToFaceLibrary(imagePath: String, promptText: String) {
        LogUtils.d("VestFourActivity", "=== 开始上传图片到人脸库 ===")
        LogUtils.d("VestFourActivity", "图片路径: $imagePath")


        // The file may have been removed since it was picked. The check runs before the loading
        // dialog appears, so there is nothing to dismiss here.
        val file = File(imagePath)
        if (!file.exists()) {
            LogUtils.e("VestFourActivity", "图片文件不存在: $imagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择")
            return
        }

        val uri = Uri.fromFile(file)


        // This dialog stays up through upload, library insert and id lookup. Each failure branch
        // in those steps dismisses it.
        LoadingDialogUtils.show(this, "正在上传图片...")


        ImageUploadManager.uploadImage(this, uri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("VestFourActivity", "上传进度: $progress%")

                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d("VestFourActivity", "图片上传成功: $response")


                // Checks the response code first, to tell a violation or server error apart from
                // success before extracting the URL.
                try {
                    val jsonResponse = JSONObject(response)
                    val responseCode = jsonResponse.optInt("code", -1)
                    val responseMsg = jsonResponse.optString("msg", "")


                    // A violation gets its own message. The server's msg is preferred when
                    // non-empty.
                    if (responseCode == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION) {
                        LogUtils.e("VestFourActivity", "检测到违规错误，code: $responseCode, msg: $responseMsg")


                        LoadingDialogUtils.dismiss()


                        val errorMessage = if (responseMsg.isNotEmpty()) responseMsg else "照片涉嫌违规，请重新选择一张后重试"
                        ToastUtil.show(this@WWAVestFourActivity, errorMessage)
                        return
                    }


                    // Only 0 and 200 count as success. Any other code, including -1 when the field
                    // is missing, stops the chain.
                    if (responseCode != 0 && responseCode != 200) {
                        LogUtils.e("VestFourActivity", "服务器返回错误，code: $responseCode, msg: $responseMsg")


                        LoadingDialogUtils.dismiss()


                        val errorMessage = if (responseMsg.isNotEmpty()) responseMsg else "图片上传失败，请重试"
                        ToastUtil.show(this@WWAVestFourActivity, errorMessage)
                        return
                    }

                } catch (e: Exception) {
                    // A non-JSON body is not treated as an error here. It falls through to
                    // parseImageUrl, which accepts a bare URL string.
                    LogUtils.e("VestFourActivity", "解析响应失败: ${e.message}")

                }


                // An empty result means no usable URL was found, so the chain stops with a toast.
                val imageUrl = parseImageUrl(response)
                if (imageUrl.isNotEmpty()) {
                    LogUtils.d("VestFourActivity", "解析到的图片URL: $imageUrl")


                    addImageToFaceLibrary(imageUrl, promptText)
                } else {
                    LogUtils.e("VestFourActivity", "无法解析图片URL")


                    LoadingDialogUtils.dismiss()


                    ToastUtil.show(this@WWAVestFourActivity, "图片上传失败，请重试")
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e("VestFourActivity", "图片上传失败: $error")


                LoadingDialogUtils.dismiss()


                ToastUtil.show(this@WWAVestFourActivity, "图片上传失败: $error")
            }
        })
    }

    /**
     * 解析图片URL
     * @param response 服务器响应
     * @return 图片URL
     */
    private fun parseImageUrl(response: String): String {
        // Returns data only when code is 0 or 200 and data passes isValidImageUrl. Otherwise it
        // returns an empty string, which callers treat as failure.
        return try {
            LogUtils.d("VestFourActivity", "开始解析图片URL，响应: $response")

            val jsonResponse = JSONObject(response)


            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "")
            val data = jsonResponse.optString("data", "")

            LogUtils.d("VestFourActivity", "解析结果 - code: $code, msg: $msg, data: $data")


            if (code == 0 || code == 200) {
                LogUtils.d("VestFourActivity", "服务器返回成功，code: $code")


                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    LogUtils.d("VestFourActivity", "提取到有效的图片URL: $data")
                    return data
                } else {
                    LogUtils.e("VestFourActivity", "成功响应但data字段无效: $data")
                    return ""
                }
            } else {
                LogUtils.e("VestFourActivity", "服务器返回错误，code: $code, msg: $msg")
                return ""
            }
        } catch (e: Exception) {
            LogUtils.e("VestFourActivity", "解析图片URL失败: ${e.message}")


            if (isValidImageUrl(response)) {
                LogUtils.d("VestFourActivity", "JSON解析失败，但响应是有效URL: $response")
                return response
            } else {
                LogUtils.e("VestFourActivity", "JSON解析失败且响应不是有效URL: $response")
                return ""
            }
        }
    }


    private fun isValidImageUrl(url: String): Boolean {
        // A string containing all three of "code", "msg" and "data" is taken as a serialized error
        // object, not a URL.
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w("VestFourActivity", "检测到错误信息格式的URL: $url")
            return false
        }


        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w("VestFourActivity", "检测到错误代码的URL: $url")
            return false
        }


        // Any other scheme, or a relative path, fails.
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 将图片添加到人脸库
     * @param imageUrl 图片URL
     * @param promptText 提示词
     */
    private fun addImageToFaceLibrary(imageUrl: String, promptText: String) {
        LogUtils.d("VestFourActivity", "=== 开始添加图片到人脸库 ===")
        LogUtils.d("VestFourActivity", "图片URL: $imageUrl")


        // Checked again here, so any caller path gets the same URL rules before the library
        // insert.
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e("VestFourActivity", "检测到无效的图片URL: $imageUrl")

            LoadingDialogUtils.dismiss()


            ToastUtil.show(this, "图片处理失败，请重新选择")
            return
        }


        LoadingDialogUtils.updateMessage("添加到人脸库中...")


        // The same URL is passed for both arguments.
        publicRepository.addUserImg(
            imageUrl,
            imageUrl,
            object : BaseRepository.OnResponseListener<Boolean> {


                override fun onSuccess(data: Boolean?) {
                    // Only an explicit true continues. A false or null payload is reported as a
                    // failed insert.
                    if (data == true) {
                        LogUtils.d("VestFourActivity", "图片添加到人脸库成功")


                        getFaceIdAndStartCreation(imageUrl, promptText)
                    } else {

                        LoadingDialogUtils.dismiss()


                        ToastUtil.show(this@WWAVestFourActivity, "图片添加到人脸库失败")
                    }
                }

                override fun onError(code: Int, msg: String) {

                    LoadingDialogUtils.dismiss()


                    // Face-related failure text opens the no-face dialog, which offers the picker.
                    // Other errors show the raw message.
                    if (isFaceDetectionError(msg)) {
                        showNoFaceDetectedDialog()
                    } else {
                        ToastUtil.show(this@WWAVestFourActivity, "图片添加到人脸库失败: $msg")
                    }
                }
            }
        )
    }






    /**
     * Plain substring matching on the error message, in Chinese and English, plus one numeric
     * code.
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        return errorMsg.contains("未检测到人脸") ||
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }

    /**
     * 获取人脸ID并开始制作流程
     * @param imageUrl 图片URL
     * @param promptText 提示词
     */
    private fun getFaceIdAndStartCreation(imageUrl: String, promptText: String) {
        LogUtils.d("VestFourActivity", "=== 开始获取人脸ID ===")
        LogUtils.d("VestFourActivity", "图片URL: $imageUrl")


        LoadingDialogUtils.updateMessage("正在获取人脸信息...")


        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("VestFourActivity", "获取人脸库列表成功，共${data?.size ?: 0}张人脸")

                if (data.isNullOrEmpty()) {
                    LogUtils.w("VestFourActivity", "人脸库列表为空")

                    LoadingDialogUtils.dismiss()


                    ToastUtil.show(this@WWAVestFourActivity, "人脸库列表为空，请重试")
                    return
                }


                // Finds the first library entry whose url equals the uploaded URL exactly. The new
                // face is identified by URL, not by a returned id.
                val matchedFace = data.find { it.url == imageUrl }
                if (matchedFace != null && matchedFace.id != null) {
                    val faceId = matchedFace.id!!
                    LogUtils.d("VestFourActivity", "找到匹配的人脸，ID: $faceId, URL: ${matchedFace.url}")


                    // The cache key is the MD5 of the local file. If hashing returns null, caching
                    // is skipped, but creation still continues.
                    val originalImagePath = selectedImagePath ?: ""
                    if (originalImagePath.isNotEmpty()) {
                        val fileMd5 = FaceIdCacheManager.calculateMD5(originalImagePath)
                        if (fileMd5 != null) {
                            FaceIdCacheManager.saveFaceIdMapping(this@WWAVestFourActivity, fileMd5, faceId)
                            LogUtils.d("VestFourActivity", "已保存MD5和人脸ID映射: MD5=$fileMd5, FaceID=$faceId")
                        }
                    }


                    LoadingDialogUtils.dismiss()


                    startCreationWithFaceId(faceId, promptText)
                } else {
                    // Without a matching entry with an id, the chain stops here with a toast. No
                    // creation starts.
                    LogUtils.w("VestFourActivity", "未找到匹配的人脸，使用URL开始制作")

                    LoadingDialogUtils.dismiss()


                    ToastUtil.show(this@WWAVestFourActivity, "未找到人脸信息，请重试")
                }
            }

            override fun onError(code: Int, msg: String) {
                LogUtils.e("VestFourActivity", "获取人脸库列表失败: $msg")

                LoadingDialogUtils.dismiss()


                ToastUtil.show(this@WWAVestFourActivity, "获取人脸信息失败: $msg")
            }
        })
    }

    /**
     * 使用人脸ID开始制作流程
     * @param faceId 人脸ID
     * @param promptText 提示词
     */
    private fun startCreationWithFaceId(faceId: Long, promptText: String) {
        LogUtils.d("VestFourActivity", "=== 开始使用人脸ID制作 ===")
        LogUtils.d("VestFourActivity", "人脸ID: $faceId")
        LogUtils.d("VestFourActivity", "提示词: '$promptText'")


        // Dismissed again because the cached-id path reaches here without going through the upload
        // callbacks.
        LoadingDialogUtils.dismiss()


        navigateToCreationProgressWithFace(faceId, promptText)
    }

    /**
     * 跳转到制作进度页面
     */
    private fun navigateToCreationProgressWithFace(faceId: Long, promptText: String) {
        LogUtils.d("VestFourActivity", "跳转到制作进度页面（人脸库制作模式）")
        LogUtils.d("VestFourActivity", "人脸ID: $faceId")
        LogUtils.d("VestFourActivity", "提示词: '$promptText'")



        // The type and title follow the current mode when navigating, not the mode at submit time.
        val templateType = if (isPhotoMode) TYPE_SINGLE_IMAGE else TYPE_VIDEO
        val templateTitle = if (isPhotoMode) "图片制作" else "视频制作"
        // Fixed make time passed to the progress screen.
        val makeTime = 60L


        // 付费展示状态下进入正式进度页，否则进入马甲进度页
        val isPayShowState = PayPopManager.getInstance().getViewType()
        // Same condition as the tab background choice. A non-free build with a nonzero view type
        // opens QWACreationProgressActivity; otherwise QWACreationProgressVestActivity opens.
        val targetClass = if (!Const.isFree && isPayShowState != 0) {
            QWACreationProgressActivity::class.java
        } else {
            QWACreationProgressVestActivity::class.java
        }
        val intent = Intent(this, targetClass)




        // Marks this as a face-library creation. The face id is sent as a string and as a
        // one-element long array, with face_num set to 1.
        intent.putExtra("is_using_face_library", true)
        intent.putExtra("face_id", faceId.toString())
        intent.putExtra("img_ids", longArrayOf(faceId))
        intent.putExtra("face_num", 1L)


        intent.putExtra("from_work_fragment", true)


        intent.putExtra("template_type", templateType)
        // There is no template here, so id "0", an empty cover URL and 0 points are sent.
        intent.putExtra("template_id", "0")
        intent.putExtra("template_title", templateTitle)
        intent.putExtra("make_time", makeTime)
        intent.putExtra("template_cover_url", "")
        intent.putExtra("template_points", 0L)


        intent.putExtra("prompt_text", promptText)


        // An empty string when no local path is held.
        intent.putExtra("local_image_path", selectedImagePath ?: "")
        intent.putExtra("processing_image_url", "")

        startActivity(intent)
    }

    /**
     * 处理Activity结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick for REQUEST_PICK_IMAGE is handled. Cancelled or other results are
        // ignored silently.
        if (resultCode == android.app.Activity.RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_PICK_IMAGE -> {

                    val uri = data?.data
                    if (uri != null) {
                        LogUtils.d("VestFourActivity", "选择图片成功，URI: $uri")
                        handleImageSelected(uri)
                    } else {
                        LogUtils.e("VestFourActivity", "选择图片失败，URI为空")
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
            }
        }
    }

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        try {


            // Up to three strategies run in order until one returns a non-empty path: direct path
            // lookup, copying into the private directory, then the unified path helper.
            var imagePath = permissionManager.getImagePath(this, uri)


            if (imagePath.isNullOrEmpty()) {
                LogUtils.d("VestFourActivity", "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(this, uri)
            }


            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(this, uri)
            }

            if (imagePath.isNullOrEmpty()) {
                LogUtils.e("VestFourActivity", "无法获取图片路径")
                ToastUtil.show(this, "无法获取图片，请重试")
                return
            }


            // A path is stored only if its file exists. On any failure the previous
            // selectedImagePath stays in place.
            val file = File(imagePath)
            if (!file.exists()) {
                LogUtils.e("VestFourActivity", "图片文件不存在: $imagePath")
                ToastUtil.show(this, "图片文件不存在，请重试")
                return
            }


            selectedImagePath = imagePath

            LogUtils.d("VestFourActivity", "图片选择成功，路径: $imagePath, 大小: ${file.length()} bytes")


            binding.imgSrc?.let { imgSrc ->


                imgSrc.visibility = View.VISIBLE


                // The preview is made visible before loading, so it shows as soon as a valid image
                // is picked.
                GlideUtil.load(this, file, imgSrc)

                LogUtils.d("VestFourActivity", "图片已显示在imgSrc")
            }

        } catch (e: Exception) {
            LogUtils.e("VestFourActivity", "处理选择的图片失败: ${e.message}")
            ToastUtil.show(this, "处理图片失败: ${e.message}")
        }
    }


    /**
     * Makes the status bar transparent and its icons light. Errors are logged and the screen keeps
     * its default bar.
     */
    private fun setStatusBarTextColorWhite() {
        try {
            val decorView = window.decorView


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // On API 30+ content is drawn behind the system bars. Below 30 this call is not
                // made.
                WindowCompat.setDecorFitsSystemWindows(window, false)


                val windowInsetsController = window.insetsController
                // A value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask clears that flag, which
                // gives light status bar icons.
                windowInsetsController?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {

                var systemUIFlags = decorView.systemUiVisibility
                // Clears only the light-status-bar bit and keeps every other system UI flag
                // already set.
                systemUIFlags = systemUIFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                decorView.systemUiVisibility = systemUIFlags
            }


            window.statusBarColor = android.graphics.Color.TRANSPARENT

            LogUtils.d("VestFourActivity", "状态栏字体已设置为白色")
        } catch (e: Exception) {
            LogUtils.e("VestFourActivity", "设置状态栏字体颜色失败: ${e.message}", e)
        }
    }

}
