/*
 * Shows the video categories of one tab as swipeable pages, with a tab strip and a grid overlay
 * that lists every category. initView reads the ids from the arguments, loads the face library
 * once and asks CategoryDataManager for categories. When categories arrive, setupViewPagerAndTabs
 * builds the pager adapter, the page transformer, the custom tabs, the TabLayoutMediator and a
 * page-change callback. Playback runs through three helpers: pausing every page except one,
 * starting one page, and stopping all created pages, usually with posted delays. A stored list of
 * face ids is compared on each later show, and any change refreshes the current page's face
 * library.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentVideoCBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.ui.adapter.VideoPagerAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * ViewPager2配合动态TabLayout展示分类视频，每页为BMWVideoPageFragment
 */
class BMWVideoCFragment : BaseFragment<FragmentVideoCBinding>() {
    private val categoryDataManager = CategoryDataManager()
    /**
     * Replaced on every successful load, even with an empty list. Page positions index into it for
     * tab titles, pause loops and grid clicks, so it must line up with the list the adapter was
     * built from.
     */
    var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    private var videoPagerAdapter: VideoPagerAdapter? = null
    private var tabLayoutMediator: TabLayoutMediator? = null
    /**
     * Overwritten from the arguments in initView and defaults to 0 when the argument is missing;
     * only tabId is sent with the category request.
     */
    var tabId: Long = 0
    var categoryId: Long = 0
    private var allTabsAdapter: QZAllTabsAdapter? = null
    /**
     * Follows the page selected in the pager and is passed to QZAllTabsAdapter as its starting
     * highlight.
     */
    private var selectedCategoryPosition = 0

    // 首次显示标记
    private var isFirstShow = true

    // 上次的人脸库ID列表，用于检测人脸库变动
    private var lastFaceIdList: List<Long> = emptyList()

    companion object {
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        
        // The ids go into the arguments Bundle, so initView can still read them after the system
        // recreates the fragment.
        fun newInstance(tabId: Long, categoryId: Long): BMWVideoCFragment {
            val fragment = BMWVideoCFragment()
            val args = Bundle()
            args.putLong(ARG_TAB_ID, tabId)
            args.putLong(ARG_CATEGORY_ID, categoryId)
            fragment.arguments = args
            return fragment
        }
    }


    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentVideoCBinding {
        return FragmentVideoCBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // The arguments must be read before loadCategoriesAndSetupViewPager, because the category
        // request uses tabId.
        tabId = arguments?.getLong(ARG_TAB_ID, 0) ?: 0
        categoryId = arguments?.getLong(ARG_CATEGORY_ID, 0) ?: 0
        LogUtils.d("VideoCFragment", "initView tabId=" + tabId + " categoryId=" + categoryId)

        // Fragment首次显示时加载人脸库
        loadFaceLibraryForFirstTime()
        // Because the flag is cleared here, the next onHiddenChanged(false) takes the refresh
        // branch rather than loading the face library a second time.
        isFirstShow = false

        // 加载分类数据
        loadCategoriesAndSetupViewPager()
    }

    private fun loadCategoriesAndSetupViewPager() {
        LogUtils.d("VideoCFragment", "start loadCategories tabId=" + tabId)
        // If the list is empty, onSuccess stores it and returns without building the pager, so
        // videoPagerAdapter stays null and every playback helper returns early. onError only logs,
        // which leaves the screen without pages.
        categoryDataManager.getCategoryData(tabId.toInt(), object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(
                    "VideoCFragment",
                    "loadCategories success: " + categories.size + " categories"
                )
                categoryList = categories
                if (categories.isEmpty()) {
                    LogUtils.w("VideoCFragment", "分类列表为空")
                    return
                }

                // 设置ViewPager和Tab
                setupViewPagerAndTabs()
            }

            override fun onError(error: String) {
                LogUtils.e("VideoCFragment", "loadCategories error: $error")
            }
        })
    }

    /**
     * Does nothing when binding is null. The order matters: adapter first, then tabs, then the
     * mediator attach, then the page callback, then the delayed first start.
     */
    private fun setupViewPagerAndTabs() {
        binding?.let { binding ->
            // ViewPager2设置（激活滑动、相邻页面预加载）
            binding.viewPager?.apply {
                // 启用用户滑动（ViewPager2中用户输入的API）
                isUserInputEnabled = true

                // 初始化适配器
                videoPagerAdapter = VideoPagerAdapter(requireActivity(), tabId, categoryList)
                adapter = videoPagerAdapter

                // Keeps one page on each side of the current page alive, so getFragmentAt can
                // return neighbours while pages further away may not exist yet.
                offscreenPageLimit = 1  // 预加载相邻页面

                overScrollMode = View.OVER_SCROLL_NEVER

                // 获取内部RecyclerView并优化配置
                val recyclerView = getChildAt(0) as? RecyclerView
                recyclerView?.apply {
                    overScrollMode = View.OVER_SCROLL_NEVER
                    // 开启内边距和子View裁剪
                    clipToPadding = true
                    clipChildren = true
                    // 添加不留间距的ItemDecoration
                    val decoration = object : RecyclerView.ItemDecoration() {
                        override fun getItemOffsets(
                            outRect: Rect,
                            view: View,
                            parent: RecyclerView,
                            state: RecyclerView.State
                        ) {
                            outRect.set(0, 0, 0, 0)
                        }
                    }
                    // 移除可能存在的旧装饰项
                    while (itemDecorationCount > 0) {
                        removeItemDecorationAt(0)
                    }
                    addItemDecoration(decoration)
                }

                // 设置PageTransformer，只通过透明度控制预加载视图的显示/隐藏
                setPageTransformer { page, position ->
                    val absPos = Math.abs(position)
                    if (absPos >= 1f) {
                        page.alpha = 0f
                        page.visibility = View.INVISIBLE
                    } else {
                        page.alpha = 1f - absPos
                        page.visibility = View.VISIBLE
                    }

                    // 不进行平移、旋转、缩放等变换
                    page.translationX = 0f
                    page.translationY = 0f
                    page.scaleX = 1f
                    page.scaleY = 1f
                    page.rotation = 0f
                }

                // 设置Tab
                setupTabs()

                // 先创建TabLayoutMediator，在设置OnPageChangeCallback之前
                tabLayoutMediator = binding.tabLayout?.let { tabLayout: TabLayout ->
                    TabLayoutMediator(
                        tabLayout,
                        this
                    ) { tab: TabLayout.Tab, position: Int ->
                        tab.text = categoryList[position].name
                    }
                }
                tabLayoutMediator!!.attach()

                var isScrolling = false

                // 监听页面切换，同步Tab选中状态和视频播放
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    var lastPosition = 0

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        // 滑动过程中，暂停当前页和目标页（position+1）以外的所有页面
                        if (positionOffset > 0 && videoPagerAdapter != null) {
                            val targetPosition = position + 1
                            for (i in 0..<categoryList.size) {
                                if (i != position && i != targetPosition) {
                                    // 使用getFragmentAt()获取Fragment
                                    val fragment = videoPagerAdapter!!.getFragmentAt(i)
                                    fragment?.pausePlaying()
                                }
                            }
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        super.onPageScrollStateChanged(state)
                        when (state) {
                            ViewPager2.SCROLL_STATE_SETTLING -> {
                                // ViewPager2正在吸附（滑动结束后的吸附动画）
                                isScrolling = true
                                LogUtils.d("VideoCFragment", "ViewPager正在吸附")
                            }

                            ViewPager2.SCROLL_STATE_DRAGGING -> {
                                // ViewPager2开始拖动
                                isScrolling = true
                                LogUtils.d("VideoCFragment", "ViewPager开始拖动")
                            }

                            // When the pager settles, every page except the current one is paused.
                            // A posted, non-animated setCurrentItem to the same index and a
                            // requestLayout then run after this callback returns.
                            ViewPager2.SCROLL_STATE_IDLE -> {
                                // ViewPager2滑动停止，在这里处理页面同步
                                isScrolling = false
                                val currentPos = currentItem
                                LogUtils.d(
                                    "VideoCFragment",
                                    "ViewPager滑动停止，当前页面=$currentPos"
                                )

                                // 暂停所有非当前页面
                                pauseOtherPages(currentPos)

                                // 滑动结束时强制同步
                                this@BMWVideoCFragment.binding?.viewPager?.post {
                                    // 重新设置当前项以确保绘制同步
                                    setCurrentItem(currentPos, false)
                                    // 强制重新布局和重绘
                                    requestLayout()
                                }
                            }
                        }
                    }

                    // Updates the grid highlight and pauses the other pages at once. 200 ms later
                    // it pauses them again and starts the selected page; if that page's fragment
                    // is not created by then, startPlayingAtPage only logs.
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        selectedCategoryPosition = position
                        LogUtils.d(
                            "VideoCFragment",
                            "ViewPager切换到: " + categoryList[position].name + ", position=" + position
                        )

                        // 同步所有Tab页的选中状态
                        if (allTabsAdapter != null) {
                            allTabsAdapter!!.setSelectedIndex(position)
                        }

                        // 页面切换时，停止之前页面的所有播放
                        pauseOtherPages(position)

                        // 延迟后再次暂停其他页面并启动当前页面的播放
                        this@BMWVideoCFragment.binding?.viewPager?.postDelayed({
                            pauseOtherPages(position)
                            startPlayingAtPage(position)
                        }, 200)

                        lastPosition = position
                    }
                })

                // 初始化完成后延迟启动第一个页面
                post {
                    this@BMWVideoCFragment.binding?.viewPager?.postDelayed({
                        LogUtils.d("VideoCFragment", "初始化完成，启动第一个页面播放")
                        startPlayingAtPage(0)
                    }, 500)
                }

                LogUtils.d("VideoCFragment", "ViewPager2设置完成")
            }
        }
    }

    private fun setupTabs() {
        LogUtils.d("VideoCFragment", "开始设置TabLayout，分类数量: " + categoryList.size)

        // 自定义Tab指示器，Tab高亮选中
        setupCustomTabIndicator()

        // 设置"+"按钮点击事件和AllTabsAdapter
        setupAllTabsAdapter()

        LogUtils.d("VideoCFragment", "TabLayout设置完成")
    }

    /**
     * The whole body is posted, so it runs after the mediator has built the tabs. The padding is
     * 4dp in pixels, for example 4 × 2.75 density = 11 px, and each tab gets an inflated view
     * whose text colour and underline show selection.
     */
    private fun setupCustomTabIndicator() {
        binding?.tabLayout?.post {
            // 移除原生底部高亮条
            binding?.tabLayout?.setSelectedTabIndicator(null)
            // 并设置高度为0，确保不显示
            binding?.tabLayout?.setSelectedTabIndicatorHeight(0)

            // 给TabLayout底部设置Padding，给下划线留出空间
            val underlineHeight = (4 * requireContext().resources.displayMetrics.density).toInt()
            binding?.tabLayout?.setPadding(0, 0, 0, underlineHeight)

            // 为每个Tab添加自定义布局（分类名 + 下划线）
            for (i in 0..<(binding?.tabLayout?.tabCount ?: 0)) {
                val tab = binding?.tabLayout?.getTabAt(i)
                // With a null parent, the inflated root's layout params are dropped, and TabLayout
                // sizes the custom view itself.
                val customView = layoutInflater.inflate(R.layout.item_tab_with_underline, null)

                val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
                val viewIndicator = customView.findViewById<View>(R.id.view_indicator)

                // Assumes tab i matches category i, which holds because the mediator built the
                // tabs from an adapter made from the same list.
                tvTab.text = categoryList[i].name

                // 设置初始选中状态
                val isSelected = binding?.tabLayout?.selectedTabPosition == i
                tvTab.setTextColor(Color.parseColor(if (isSelected) "#FFFFFF" else "#AEAEAE"))
                viewIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

                tab?.customView = customView
            }

            // 监听Tab选中/未选中
            binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // 更新选中状态
                    val customView = tab.customView
                    if (customView != null) {
                        val tvTab = customView.findViewById<TextView?>(R.id.tv_tab)
                        val viewIndicator = customView.findViewById<View?>(R.id.view_indicator)

                        tvTab?.setTextColor(Color.parseColor("#FFFFFF"))
                        viewIndicator?.visibility = View.VISIBLE
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // 更新未选中状态
                    val customView = tab.customView
                    if (customView != null) {
                        val tvTab = customView.findViewById<TextView?>(R.id.tv_tab)
                        val viewIndicator = customView.findViewById<View?>(R.id.view_indicator)

                        tvTab?.setTextColor(Color.parseColor("#AEAEAE"))
                        viewIndicator?.visibility = View.GONE
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // 重复选中无需处理
                }
            })
        }
    }


    /**
     * Category names that are null get a fixed placeholder label. A grid click is ignored when the
     * position is out of range; otherwise it updates the highlight, moves the pager (which fires
     * onPageSelected) and closes the overlay.
     */
    private fun setupAllTabsAdapter() {
        // 提取分类名称
        val categoryNames = categoryList.map { it.name ?: "未知分类" }

        // 创建AllTabsAdapter
        allTabsAdapter = QZAllTabsAdapter(
            categoryNames,
            selectedCategoryPosition
        ) { position ->
            if (position < categoryList.size) {
                selectedCategoryPosition = position
                allTabsAdapter!!.setSelectedIndex(selectedCategoryPosition)
                binding?.viewPager?.currentItem = position
                toggleAllTabsOverlay(false)
                LogUtils.d(
                    "VideoCFragment",
                    "AllTabsAdapter点击Tab: " + categoryList[position].name + ", position: " + position
                )
            }
        }

        // 设置GridView适配器
        val gvAllTabs = binding?.root?.findViewById<GridView?>(R.id.gvAllTabs)
        // If the layout has no gvAllTabs, the grid stays without an adapter and clicks in it never
        // reach the pager.
        gvAllTabs?.setAdapter(allTabsAdapter)

        // 设置"+"按钮点击事件
        binding?.ivMoreTab?.let {
            ClickUtils.setOnClickListener(it) {
                this.toggleAllTabsOverlay(true)
            }
        }

        // 设置收起按钮点击事件
        binding?.root?.findViewById<LinearLayout?>(R.id.btnCollapse)?.let {
            ClickUtils.setOnClickListener(it) {
                this.toggleAllTabsOverlay(false)
            }
        }
    }

    /**
     * show=true makes the tab strip and the + button INVISIBLE, so they keep their space, and
     * shows the overlay. false reverses this, and the overlay becomes GONE so it takes no space.
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        val layoutAllTabsOverlay =
            binding?.root?.findViewById<LinearLayout?>(R.id.layoutAllTabsOverlay)
        val layoutViewPager = binding?.tabLayout?.parent as? View

        binding?.tabLayout?.visibility = if (show) View.INVISIBLE else View.VISIBLE

        if (binding?.ivMoreTab != null) {
            binding?.ivMoreTab?.visibility = if (show) View.INVISIBLE else View.VISIBLE
        }

        // 显示或隐藏全部分类浮层
        if (layoutAllTabsOverlay != null) {
            layoutAllTabsOverlay.visibility = if (show) View.VISIBLE else View.GONE
        }

        LogUtils.d("VideoCFragment", "切换AllTabsOverlay显示状态: " + show)
    }

    /**
     * 暂停除指定页面外的所有页面视频播放和音频
     */
    private fun pauseOtherPages(currentPosition: Int) {
        LogUtils.d(
            "VideoCFragment",
            "pauseOtherPages: 当前位置=$currentPosition, 总页数=" + categoryList.size
        )

        if (videoPagerAdapter == null) {
            LogUtils.w("VideoCFragment", "pauseOtherPages: adapter未初始化")
            return
        }

        for (i in 0..<categoryList.size) {
            if (i == currentPosition) {
                continue
            }
            // 使用getFragmentAt()获取Fragment
            val fragment = videoPagerAdapter!!.getFragmentAt(i)
            if (fragment != null) {
                LogUtils.d("VideoCFragment", "pauseOtherPages: 找到Fragment[${i}]，正在静音")
                fragment.pausePlaying()
            } else {
                LogUtils.w("VideoCFragment", "pauseOtherPages: Fragment[${i}]尚未创建")
            }
        }
    }

    /**
     * 停止所有页面
     */
    private fun stopAllPages() {
        LogUtils.d("VideoCFragment", "stopAllPages: 开始停止所有页面")
        if (videoPagerAdapter == null) {
            LogUtils.w("VideoCFragment", "stopAllPages: adapter未初始化")
            return
        }

        // 获取所有已创建的Fragment
        val allFragments = videoPagerAdapter!!.getAllFragments()
        LogUtils.d(
            "VideoCFragment",
            "stopAllPages: 找到" + allFragments.size + "个已创建的Fragment"
        )

        for (fragment in allFragments) {
            LogUtils.d(
                "VideoCFragment",
                "stopAllPages: 正在停止播放: " + fragment.arguments?.getString("category_name")
            )
            fragment.stopPlaying()
        }
        LogUtils.d("VideoCFragment", "stopAllPages: 完成")
    }

    /**
     * 启动指定页面的播放
     */
    private fun startPlayingAtPage(position: Int) {
        if (videoPagerAdapter == null) {
            LogUtils.w("VideoCFragment", "startPlayingAtPage: adapter未初始化")
            return
        }

        // 使用getFragmentAt()获取Fragment
        val fragment = videoPagerAdapter!!.getFragmentAt(position)
        if (fragment != null) {
            LogUtils.d("VideoCFragment", "startPlayingAtPage: 启动播放position=$position")
            fragment.startPlayingIfVisible()
        } else {
            LogUtils.w("VideoCFragment", "startPlayingAtPage: Fragment[${position}]尚未创建")
        }
    }

    /**
     * On show, the face library is loaded the first time and checked for changes after that; then
     * the current page starts, or page 0 when binding is gone. On hide, all pages stop at once and
     * again 100 ms later, so a page that starts playing within that window is stopped too.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.d("VideoCFragment", "onHiddenChanged: hidden=$hidden, isFirstShow=$isFirstShow")
        if (!hidden) {
            // Fragment 被显示时启动播放

            // 首次显示时加载人脸库，后续显示时检查并刷新
            if (isFirstShow) {
                LogUtils.d("VideoCFragment", "onHiddenChanged: 首次显示，加载人脸库数据")
                loadFaceLibraryForFirstTime()
                isFirstShow = false
            } else {
                // 非首次显示，检查并刷新人脸库
                LogUtils.d("VideoCFragment", "onHiddenChanged: 切换显示，检查并刷新人脸库")
                checkAndRefreshFaceLibrary()
            }

            val currentPos = binding?.viewPager?.currentItem ?: 0
            // 启动当前页面的播放
            startPlayingAtPage(currentPos)
        } else {
            LogUtils.d("VideoCFragment", "onHiddenChanged: Fragment被隐藏，立即停止所有播放")
            // Fragment 被隐藏时停止所有播放
            stopAllPages()

            // 延迟再次停止所有播放
            binding?.viewPager?.postDelayed({
                LogUtils.d("VideoCFragment", "onHiddenChanged: 延迟再次停止所有播放")
                stopAllPages()
            }, 100)
        }
    }

    /**
     * Restarts the page the pager is on. Before the categories load, this only logs, because the
     * adapter is still null.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d("VideoCFragment", "onResume called")
        val currentPos = binding?.viewPager?.currentItem ?: 0
        startPlayingAtPage(currentPos)
    }

    /**
     * Uses the same double stop as hiding: once now and once 100 ms later. The delayed stop is not
     * posted if binding is already null.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d("VideoCFragment", "onPause called, isHidden=$isHidden")
        // 立即停止所有页面播放
        LogUtils.d("VideoCFragment", "onPause: 强制停止所有播放")
        stopAllPages()

        // 延迟再次停止所有播放
        binding?.viewPager?.postDelayed({
            LogUtils.d("VideoCFragment", "onPause: 延迟再次停止所有播放")
            stopAllPages()
        }, 100)
    }

    /**
     * 首次加载人脸库
     */
    private fun loadFaceLibraryForFirstTime() {
        LogUtils.d("VideoCFragment", "loadFaceLibraryForFirstTime: 开始首次加载人脸库")
        FaceLibraryManager.getInstance()
            .getFaceList(object : FaceLibraryManager.FaceListCallback {
                override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                    lastFaceIdList = faceList.map { it.id ?: 0L }
                    LogUtils.d(
                        "VideoCFragment",
                        "loadFaceLibraryForFirstTime: 人脸库加载成功，数量=${faceList.size}, IDs=$lastFaceIdList"
                    )
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(
                        "VideoCFragment",
                        "loadFaceLibraryForFirstTime: 人脸库加载失败: $errorMsg"
                    )
                }
            })
    }

    /**
     * 检查并刷新人脸库，如果有变化则刷新当前页面的视频人脸库
     */
    private fun checkAndRefreshFaceLibrary() {
        LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 开始检查人脸库变化")
        FaceLibraryManager.getInstance()
            .refreshFaceList(object : FaceLibraryManager.FaceListCallback {
                override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                    val currentFaceIdList = faceList.map { it.id ?: 0L }
                    LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库刷新成功")
                    LogUtils.d(
                        "VideoCFragment",
                        "checkAndRefreshFaceLibrary: 旧IDs=$lastFaceIdList"
                    )
                    LogUtils.d(
                        "VideoCFragment",
                        "checkAndRefreshFaceLibrary: 新IDs=$currentFaceIdList"
                    )

                    if (lastFaceIdList != currentFaceIdList) {
                        LogUtils.d(
                            "VideoCFragment",
                            "checkAndRefreshFaceLibrary: 人脸库有变化，刷新当前页面的视频人脸库"
                        )
                        lastFaceIdList = currentFaceIdList

                        // 通知当前页面的Fragment刷新人脸库
                        binding?.viewPager?.postDelayed({
                            refreshCurrentPageFaceLibrary()
                        }, 300)
                    } else {
                        LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库无变化")
                    }
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(
                        "VideoCFragment",
                        "checkAndRefreshFaceLibrary: 人脸库刷新失败: $errorMsg"
                    )
                }
            })
    }

    /**
     * 刷新当前页面的视频人脸库
     */
    private fun refreshCurrentPageFaceLibrary() {
        if (videoPagerAdapter == null) {
            LogUtils.w("VideoCFragment", "refreshCurrentPageFaceLibrary: adapter未初始化")
            return
        }

        val currentPosition = binding?.viewPager?.currentItem ?: 0
        val fragment = videoPagerAdapter!!.getFragmentAt(currentPosition)
        if (fragment != null) {
            LogUtils.d(
                "VideoCFragment",
                "refreshCurrentPageFaceLibrary: 刷新position=${currentPosition}的人脸库"
            )
            fragment.refreshFaceLibrary()
        } else {
            LogUtils.w(
                "VideoCFragment",
                "refreshCurrentPageFaceLibrary: Fragment[$currentPosition]未找到"
            )
        }
    }

    /**
     * detach unhooks the mediator's listeners from the TabLayout and the pager. Setting the field
     * to null makes later calls skip this step.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d("VideoCFragment", "onDestroy called")
        if (tabLayoutMediator != null) {
            tabLayoutMediator!!.detach()
            tabLayoutMediator = null
        }
    }
}
