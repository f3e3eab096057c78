/*
 * Hosts a horizontally paged set of video categories: it reads a tab id and a category id from its
 * arguments, asks CategoryDataManager for the category list, and once a non-empty list arrives
 * builds a ViewPager2 with VideoPagerAdapter, a bottom TabLayout with custom underline views, and
 * a grid overlay listing every category. Page-change callbacks, resume, pause and hide events
 * drive playback through pauseOtherPages, startPlayingAtPage and stopAllPages. Those helpers reach
 * page fragments through the adapter, so they return early until setupViewPagerAndTabs has
 * assigned it. A face list is loaded on first show, and its ids are compared on later shows so
 * that only a changed list refreshes the current page.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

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
import com.zalberio.nfghddfg.databinding.FragmentVideoCWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZAllTabsAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VideoPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/***
 * 视频C页面
 */

class QQVideoCFragment : BaseFragment<FragmentVideoCWeibaoBinding>() {

    /**
     * Argument keys shared by newInstance and initView; if one side changes without the other,
     * initView reads the default 0.
     */
    companion object {
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"

        /**
         * Stores both ids in the arguments bundle so they survive fragment re-creation; initView
         * reads them back with the same keys.
         */
        fun newInstance(tabId: Long, categoryId: Long): QQVideoCFragment {
            return QQVideoCFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_TAB_ID, tabId)
                    putLong(ARG_CATEGORY_ID, categoryId)
                }
            }
        }
    }

    /**
     * Ids from the arguments, 0 when absent. tabId is narrowed to Int for the category request but
     * passed as Long to the page adapter.
     */
    private var tabId: Long = 0
    private var categoryId: Long = 0
    /**
     * Kept so onDestroy can detach the link between tabs and pages.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null
    private val categoryDataManager = CategoryDataManager()
    /**
     * Backs the pages, tab titles and overlay grid; every callback uses a page position directly
     * as an index into this list.
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()
    /**
     * Last position chosen through the pager or the overlay; the overlay adapter takes it as its
     * initial selection.
     */
    private var selectedCategoryPosition = 0
    /**
     * Guards the one-time face library load. initView clears it right after loading, so
     * onHiddenChanged normally takes the refresh path.
     */
    private var isFirstShow = true
    /**
     * Face ids from the last successful load or refresh, with a null id stored as 0L. Equality
     * against the new list decides whether the current page is refreshed.
     */
    private var lastFaceIdList: List<Long> = emptyList()

    /**
     * Assigned only in setupViewPagerAndTabs after categories arrive, so every playback helper
     * checks isInitialized before using it.
     */
    private lateinit var videoPagerAdapter: VideoPagerAdapter
    private var allTabsAdapter: QZAllTabsAdapter? = null // 全部分类弹窗适配器

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoCWeibaoBinding {
        return FragmentVideoCWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * Order matters: the face load starts and isFirstShow is cleared before the category request,
     * so a later onHiddenChanged(false) checks for changes instead of loading again.
     */
    override fun initView() {
        // 1. 解析参数
        tabId = arguments?.getLong(ARG_TAB_ID, 0) ?: 0
        // A missing bundle and a missing key both give 0.
        categoryId = arguments?.getLong(ARG_CATEGORY_ID, 0) ?: 0
        LogUtils.d("VideoCFragment", "initView tabId=$tabId categoryId=$categoryId")

        // 首次进入时加载人脸库数据
        loadFaceLibraryForFirstTime()
        isFirstShow = false

        // 2. 加载分类并设置ViewPager和TabLayout
        loadCategoriesAndSetupViewPager()
    }

    /**
     * 加载分类数据并设置ViewPager和TabLayout
     */
    private fun loadCategoriesAndSetupViewPager() {
        LogUtils.d("VideoCFragment", "start loadCategories tabId=$tabId")
        val finalTabId = tabId.toInt()
        categoryDataManager.getCategoryData(
            finalTabId,
            object : CategoryDataManager.CategoryDataCallback {
                // Only the second list, data, drives the pages; tabList is not used here.
                override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, data: List<SzkjModuleCategoryRespAPPVO>) {
                    LogUtils.d("VideoCFragment", "loadCategories.onSuc count=${data.size}")
                    categoryList = data

                    // With no categories nothing is built: videoPagerAdapter stays uninitialized
                    // and every playback helper keeps returning early.
                    if (categoryList.isEmpty()) {
                        LogUtils.w("VideoCFragment", "分类列表为空")
                        return
                    }

                    // 3. 设置ViewPager2
                    setupViewPagerAndTabs()
                }

                // Failures are only logged and nothing here retries the request, so no pages are
                // built.
                override fun onError(errMsg: String) {
                    LogUtils.d("VideoCFragment", "loadCategories.onFail msg=$errMsg")
                }
            }
        )
    }

    /**
     * 设置ViewPager2和TabLayout
     */
    private fun setupViewPagerAndTabs() {
        // Setup runs only while the view binding exists; if the callback arrives after the view is
        // gone, nothing is built.
        binding?.apply {
            // 1. 创建Adapter
            viewPager.isUserInputEnabled = true
            // A new adapter over the current categoryList, so page i shows categoryList[i].
            videoPagerAdapter = VideoPagerAdapter(requireActivity(), tabId, categoryList)
            viewPager.adapter = videoPagerAdapter
            // With a limit of 1, neighbour pages stay attached as well as the current one, so the
            // pause helpers must reach more than the visible page.
            viewPager.offscreenPageLimit = 1

            // 禁用过度滚动效果（关键！）
            viewPager.overScrollMode = View.OVER_SCROLL_NEVER

            // 禁用RecyclerView的水平滚动边界效果
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView
            // ViewPager2 keeps its pages in an internal RecyclerView as its first child. The as?
            // cast yields null for any other child type, and this block is then skipped.
            if (recyclerView != null) {
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                recyclerView.clipToPadding = true
                recyclerView.clipChildren = true

                // 移除现有的ItemDecoration，防止重复添加
                while (recyclerView.itemDecorationCount > 0) {
                    // Removing at index 0 until none remain clears decorations from an earlier
                    // setup, so running setup again does not stack them.
                    recyclerView.removeItemDecorationAt(0)
                }
                // 使用ItemDecoration调整布局
                val itemDecoration = object : RecyclerView.ItemDecoration() {
                    // Zero offsets on every side, so pages get no extra spacing.
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        outRect.set(0, 0, 0, 0)
                    }
                }
                recyclerView.addItemDecoration(itemDecoration)
            }

            // 设置PageTransformer，页面移出屏幕时隐藏
            viewPager.setPageTransformer { page, position ->
                val absPosition = Math.abs(position)

                // 当页面完全移出屏幕时，设置为不可见
                if (absPosition >= 1.0f) {
                    // Position is the page's offset from the centre in page widths. A page at -1
                    // or beyond, or at 1 or beyond, is fully off screen and is hidden.
                    page.alpha = 0f
                    page.visibility = View.INVISIBLE
                } else {
                    // Alpha fades linearly with distance: position 0 gives 1, and position 0.25 or
                    // -0.25 gives 0.75.
                    page.alpha = 1 - absPosition
                    page.visibility = View.VISIBLE
                }

                // 确保页面不会超出边界
                page.translationX = 0f
                // Translation, scale and rotation are reset on every call so the page stays in its
                // own slot with no effect applied.
                page.translationY = 0f

                // 禁用缩放效果
                page.scaleX = 1f
                page.scaleY = 1f
                page.rotation = 0f
            }

            // 设置底部Tab（使用统一的setupCustomTabIndicator方法）
            setupTabs()

            // 2. 连接TabLayout和ViewPager2
            tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = categoryList[position].name
            }.also { it.attach() }

            // 3. 监听ViewPager页面变化，实时暂停非当前页
            var isScrolling = false

            // setupTabs runs before the mediator attaches, but its indicator work is posted, so by
            // the time the custom views are added the tabs the mediator creates already exist.
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                var lastPosition = 0

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    // 在滑动过程中就暂停所有非相邻页面
                    if (positionOffset > 0 && ::videoPagerAdapter.isInitialized) {
                        // A positionOffset above 0 means the swipe lies between position and
                        // position + 1. Every other page is paused, so only the two pages in view
                        // can keep playing. With 5 pages, moving from 1 to 2 pauses pages 0, 3 and
                        // 4.
                        val nextPosition = position + 1
                        for (i in categoryList.indices) {
                            if (i != position && i != nextPosition) {
                                videoPagerAdapter.getFragmentAt(i)?.pausePlaying()
                            }
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)

                    when (state) {
                        ViewPager2.SCROLL_STATE_IDLE -> {
                            // 滚动停止
                            isScrolling = false
                            // On idle, the settled page is read from the pager itself rather than
                            // from a callback argument.
                            val currentPosition = viewPager.currentItem
                            LogUtils.d("VideoCFragment", "ViewPager滑动停止，当前页面=$currentPosition")

                            // 滑动停止时，确保所有非当前页都暂停
                            pauseOtherPages(currentPosition)

                            // 强制刷新当前页面，确保显示正常
                            binding?.viewPager?.post {
                                // Posted so the re-select runs after the current scroll callback
                                // returns. Passing false jumps to the page with no animation.
                                viewPager.setCurrentItem(currentPosition, false)
                                viewPager.requestLayout()
                            }
                        }
                        ViewPager2.SCROLL_STATE_DRAGGING -> {
                            // 开始拖动
                            isScrolling = true
                            LogUtils.d("VideoCFragment", "ViewPager开始拖动")
                        }
                        ViewPager2.SCROLL_STATE_SETTLING -> {
                            // 正在吸附
                            isScrolling = true
                            LogUtils.d("VideoCFragment", "ViewPager正在吸附")
                        }
                    }
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Swipes, tab taps and overlay clicks all end here when the page changes, so
                    // selectedCategoryPosition and the overlay highlight follow every change.
                    selectedCategoryPosition = position // 更新记录的选中位置
                    LogUtils.d("VideoCFragment", "ViewPager切换到: ${categoryList[position].name}, position=$position")

                    // 更新弹窗Adapter选中状态
                    allTabsAdapter?.setSelectedIndex(position)

                    // 立即暂停所有非当前页面（在selected就执行，而不是等到滚动停止）
                    pauseOtherPages(position)

                    // 延迟200ms启动当前页面，确保之前的页面已暂停
                    binding?.viewPager?.postDelayed({
                        // The delayed block repeats the pause before starting, so the selected
                        // page starts only after the others have had a second pause call. If the
                        // user swipes again within 200 ms, both delayed blocks run in order, each
                        // for its own position.
                        pauseOtherPages(position) // 再次确认暂停其他页面
                        startPlayingAtPage(position) // 延迟启动当前页面
                    }, 200)

                    lastPosition = position
                }
            })

            // 4. 监听ViewPager2初始化完成，启动第一个页面播放
            viewPager.post {
                // The outer post waits for the first layout pass, and the inner delay adds 500 ms
                // before page 0 starts.
                binding?.viewPager?.postDelayed({
                    LogUtils.d("VideoCFragment", "初始化完成，启动第一个页面播放")
                    startPlayingAtPage(0)
                }, 500)
            }

            LogUtils.d("VideoCFragment", "ViewPager2设置完成")
        }
    }

    /**
     * 设置Tab栏
     */
    private fun setupTabs() {
        // Both steps read categoryList, so it must be assigned before this runs.
        LogUtils.d("VideoCFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")

        // 使用自定义指示器，保持现有样式
        setupCustomTabIndicator()

        // 设置全部分类Adapter
        setupAllTabsAdapter()

        LogUtils.d("VideoCFragment", "TabLayout设置完成")
    }

    /**
     * 设置自定义指示器
     */
    private fun setupCustomTabIndicator() {
        // Posted so it runs after the mediator has filled the TabLayout; run synchronously here,
        // it would not yet see the tabs the mediator creates.
        binding?.tabLayout?.post {
            // 完全隐藏系统指示器
            binding?.tabLayout?.setSelectedTabIndicator(null)
            binding?.tabLayout?.setSelectedTabIndicatorHeight(0)

            // 添加底部padding以容纳自定义指示器
            val paddingDp = 4 // 4dp
            // Converts dp to px; for example, 4 dp at density 3.0 gives 12 px of bottom padding.
            val paddingPx = (paddingDp * requireContext().resources.displayMetrics.density).toInt()
            binding?.tabLayout?.setPadding(0, 0, 0, paddingPx)

            // 添加自定义下划线View到每个Tab
            for (i in 0 until (binding?.tabLayout?.tabCount ?: 0)) {
                val tab = binding?.tabLayout?.getTabAt(i)
                val customView = layoutInflater.inflate(R.layout.item_tab_with_underline, null)
                val tvTab = customView.findViewById<TextView>(R.id.tv_tab)
                val viewIndicator = customView.findViewById<View>(R.id.view_indicator)

                // 设置文字
                tvTab.text = categoryList[i].name

                // 设置初始状态
                val isSelected = (binding?.tabLayout?.selectedTabPosition ?: -1) == i
                tvTab.setTextColor(if (isSelected) Color.parseColor("#FFFFFF") else Color.parseColor("#AEAEAE"))
                viewIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

                tab?.customView = customView
            }

            // 添加tab选中监听器
            binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // tab.parent is the TabLayout; a tab without a parent ends the update.
                    val tabLayout = tab?.parent ?: return

                    // Every tab is restyled on each selection, not just the old and new ones, so
                    // the styling stays consistent even though onTabUnselected does nothing.
                    for (i in 0 until tabLayout.tabCount) {
                        val currentTab = tabLayout.getTabAt(i)
                        val customView = currentTab?.customView
                        customView?.let {
                            val tvTab = it.findViewById<TextView>(R.id.tv_tab)
                            val viewIndicator = it.findViewById<View>(R.id.view_indicator)

                            // 根据i == tab.position设置样式（只有一个固定下划线）
                            if (i == tab.position) {
                                // 选中：白色文字，布局中的下划线可见
                                tvTab.setTextColor(Color.parseColor("#FFFFFF"))
                                viewIndicator.visibility = View.VISIBLE
                            } else {
                                // 未选中：灰色文字，隐藏下划线
                                tvTab.setTextColor(Color.parseColor("#AEAEAE"))
                                viewIndicator.visibility = View.GONE
                            }
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // 滚动过程中不处理，避免闪烁
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
        }
    }

    /**
     * 设置全部分类Adapter
     */
    private fun setupAllTabsAdapter() {
        // 设置全部分类Adapter
        allTabsAdapter = QZAllTabsAdapter(
            categoryList.map { it.name ?: "未知分类" },
            selectedCategoryPosition // 使用保存的选中位置
        ) { position ->
            // 点击点位时的逻辑
            if (position < categoryList.size) {
                // The bounds check drops clicks past the end of the list. The saved position and
                // highlight are set before the page change, and onPageSelected sets them again
                // when the page actually changes.
                selectedCategoryPosition = position // 保存选中位置
                allTabsAdapter?.setSelectedIndex(position)

                // 切换到对应页面
                binding?.viewPager?.setCurrentItem(position)

                // 收起弹窗
                toggleAllTabsOverlay(false)

                // 记录日志
                LogUtils.d("VideoCFragment", "AllTabsAdapter点击Tab: ${categoryList[position].name}, position: $position")
            }
        }

        // 设置GridView
        val gridView = binding?.root?.findViewById<GridView>(R.id.gvAllTabs)
        // Each grid cell shows a category name, or a fixed placeholder when the name is null, and
        // its index matches the page index.
        gridView?.adapter = allTabsAdapter

        // "更多"按钮点击监听
        binding?.ivMoreTab?.let {
            // The more button opens the overlay and the collapse button closes it, both through
            // toggleAllTabsOverlay.
            ClickUtils.setOnClickListener(it) {
                toggleAllTabsOverlay(true)
            }
        }

        // 弹窗"收起"按钮点击监听
        binding?.root?.findViewById<LinearLayout>(R.id.btnCollapse)?.let {
            ClickUtils.setOnClickListener(it) {
                toggleAllTabsOverlay(false)
            }
        }
    }

    /**
     * 全部分类弹窗显示/隐藏
     */
    private fun toggleAllTabsOverlay(show: Boolean) {
        // Looked up by id on every call rather than taken from the binding.
        val layoutAllTabsOverlay = binding?.root?.findViewById<LinearLayout>(R.id.layoutAllTabsOverlay)

        // 获取底部导航容器
        val bottomNavContainer = binding?.tabLayout?.parent as? View

        // 只隐藏tabLayout和moreTab按钮，不隐藏整个容器
        binding?.tabLayout?.visibility = if (show) View.INVISIBLE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the space of the tab row and the more button while the
        // overlay is open.
        binding?.ivMoreTab?.visibility = if (show) View.INVISIBLE else View.VISIBLE

        // 显示/隐藏弹窗
        layoutAllTabsOverlay?.visibility = if (show) View.VISIBLE else View.GONE

        LogUtils.d("VideoCFragment", "切换AllTabsOverlay显示状态: $show")
    }

    /**
     * 暂停其他所有页面，只播放当前页面
     */
    private fun pauseOtherPages(currentPosition: Int) {
        LogUtils.d("VideoCFragment", "pauseOtherPages: 当前位置=$currentPosition, 总页数=${categoryList.size}")

        // Returns early before the adapter exists, for example when onResume or a hide event runs
        // while the category request is still pending.
        if (!::videoPagerAdapter.isInitialized) {
            LogUtils.w("VideoCFragment", "pauseOtherPages: adapter未初始化")
            return
        }

        // 暂停所有页面，只播放currentPosition的页面
        for (i in categoryList.indices) {
            // The current index is left untouched. Every other index gets pausePlaying, and pages
            // whose fragment does not exist yet are only logged.
            if (i == currentPosition) {
                // 跳过当前页，保持播放
                continue
            } else {
                // 暂停其他页面
                val fragment = videoPagerAdapter.getFragmentAt(i)
                if (fragment != null) {
                    LogUtils.d("VideoCFragment", "pauseOtherPages: 找到Fragment[$i]，正在静音")
                    fragment.pausePlaying()
                } else {
                    LogUtils.w("VideoCFragment", "pauseOtherPages: Fragment[$i]尚未创建")
                }
            }
        }
    }

    /**
     * 停止所有页面播放
     */
    private fun stopAllPages() {
        LogUtils.d("VideoCFragment", "stopAllPages: 开始停止所有页面")

        if (!::videoPagerAdapter.isInitialized) {
            LogUtils.w("VideoCFragment", "stopAllPages: adapter未初始化")
            return
        }

        // 停止所有页面
        val allFragments = videoPagerAdapter.getAllFragments()
        LogUtils.d("VideoCFragment", "stopAllPages: 找到${allFragments.size}个已创建的Fragment")

        // Unlike pauseOtherPages, this walks every fragment the adapter reports, the current page
        // included, and calls stopPlaying rather than pausePlaying.
        for (fragment in allFragments) {
            LogUtils.d("VideoCFragment", "stopAllPages: 正在停止播放: ${fragment.arguments?.getString("category_name")}")
            fragment.stopPlaying()
        }

        LogUtils.d("VideoCFragment", "stopAllPages: 完成")
    }

    /**
     * 在指定页启动播放
     */
    private fun startPlayingAtPage(position: Int) {
        if (!::videoPagerAdapter.isInitialized) {
            LogUtils.w("VideoCFragment", "startPlayingAtPage: adapter未初始化")
            return
        }

        // 启动当前页面播放
        val currentFragment = videoPagerAdapter.getFragmentAt(position)
        // A page that has not been created yet is only logged and nothing retries here. The next
        // page selection, resume or show makes the next attempt.
        if (currentFragment != null) {
            LogUtils.d("VideoCFragment", "startPlayingAtPage: 启动播放position=$position")
            currentFragment.startPlayingIfVisible()
        } else {
            LogUtils.w("VideoCFragment", "startPlayingAtPage: Fragment[$position]尚未创建")
        }
    }

    /**
     * Fragment隐藏状态变化回调
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.d("VideoCFragment", "onHiddenChanged: hidden=$hidden, isFirstShow=$isFirstShow")
        if (!hidden) {
            // Fragment重新显示
            if (isFirstShow) {
                // 首次显示时，加载人脸库数据
                LogUtils.d("VideoCFragment", "onHiddenChanged: 首次显示，加载人脸库数据")
                // Reached only if this callback arrives before initView, because initView clears
                // isFirstShow.
                loadFaceLibraryForFirstTime()
                isFirstShow = false
            } else {
                // 切换显示时，检查人脸库是否变化，刷新数据
                LogUtils.d("VideoCFragment", "onHiddenChanged: 切换显示，检查并刷新人脸库")
                checkAndRefreshFaceLibrary()
            }

            // Playback restarts at the pager's current item, or at page 0 when the view is gone;
            // the helper returns early if the adapter is missing.
            val currentPosition = binding?.viewPager?.currentItem ?: 0
            startPlayingAtPage(currentPosition)
        } else {
            // Fragment被隐藏，立即停止所有播放
            LogUtils.d("VideoCFragment", "onHiddenChanged: Fragment被隐藏，立即停止所有播放")
            // Stops now and again after 100 ms. The delayed stop is posted on the pager, so it is
            // not scheduled when the view is gone.
            stopAllPages()
            // 延迟再次停止，确保所有Fragment都收到了停止信号
            binding?.viewPager?.postDelayed({
                LogUtils.d("VideoCFragment", "onHiddenChanged: 延迟再次停止所有播放")
                stopAllPages()
            }, 100)
        }
    }

    /**
     * 生命周期：onResume
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d("VideoCFragment", "onResume called")
        // 每次onResume都检查是否应该播放
        val currentPosition = binding?.viewPager?.currentItem ?: 0
        // Runs on every resume, including the first. If the category request has not finished, the
        // call only logs.
        startPlayingAtPage(currentPosition)
    }

    /**
     * 生命周期：onPause
     */
    override fun onPause() {
        super.onPause()
        LogUtils.d("VideoCFragment", "onPause called, isHidden=$isHidden")
        // 停止所有页面播放
        LogUtils.d("VideoCFragment", "onPause: 强制停止所有播放")
        // Same double stop as on hide: once now and once after 100 ms if the pager still exists.
        stopAllPages()
        // 延迟再次停止，确保所有Fragment都收到了停止信号
        binding?.viewPager?.postDelayed({
            LogUtils.d("VideoCFragment", "onPause: 延迟再次停止所有播放")
            stopAllPages()
        }, 100)
    }

    /**
     * 首次进入时加载人脸库数据
     */
    private fun loadFaceLibraryForFirstTime() {
        LogUtils.d("VideoCFragment", "loadFaceLibraryForFirstTime: 开始首次加载人脸库")
        // Both face methods use the shared FaceLibraryManager instance.
        val faceLibraryManager = FaceLibraryManager.getInstance()
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                // Null ids become 0L so the list can be compared by equality later. A failure
                // keeps the previous list, which is empty at first.
                lastFaceIdList = faceList.map { it.id ?: 0L }
                LogUtils.d("VideoCFragment", "loadFaceLibraryForFirstTime: 人脸库加载成功，数量=${faceList.size}, IDs=$lastFaceIdList")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("VideoCFragment", "loadFaceLibraryForFirstTime: 人脸库加载失败: $errorMsg")
            }
        })
    }

    /**
     * 检查并刷新人脸库（仅在人脸库数据有变化时才处理）
     */
    private fun checkAndRefreshFaceLibrary() {
        LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 开始检查人脸库变化")
        val faceLibraryManager = FaceLibraryManager.getInstance()
        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                val newIdList = faceList.map { it.id ?: 0L }
                LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库刷新成功")
                LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 旧IDs=$lastFaceIdList")
                LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 新IDs=$newIdList")

                // 检查ID列表是否变化
                if (lastFaceIdList != newIdList) {
                    LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库有变化，刷新当前页面的视频人脸库")
                    // The new ids are stored before the refresh runs, so the next show compares
                    // against them even if the page refresh finds no fragment.
                    lastFaceIdList = newIdList

                    // 刷新当前页面的VideoFaceLibrary
                    binding?.viewPager?.postDelayed({
                        // The current page is read when this 300 ms delay ends, not when the
                        // change was detected.
                        refreshCurrentPageFaceLibrary()
                    }, 300)
                } else {
                    LogUtils.d("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库无变化")
                }
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("VideoCFragment", "checkAndRefreshFaceLibrary: 人脸库刷新失败: $errorMsg")
            }
        })
    }

    /**
     * 刷新当前页面的人脸库
     */
    private fun refreshCurrentPageFaceLibrary() {
        if (!::videoPagerAdapter.isInitialized) {
            LogUtils.w("VideoCFragment", "refreshCurrentPageFaceLibrary: adapter未初始化")
            return
        }

        // Only the current page is refreshed; other pages that already exist are not touched here.
        val currentPosition = binding?.viewPager?.currentItem ?: 0
        val currentFragment = videoPagerAdapter.getFragmentAt(currentPosition)

        if (currentFragment != null) {
            LogUtils.d("VideoCFragment", "refreshCurrentPageFaceLibrary: 刷新position=${currentPosition}的人脸库")
            currentFragment.refreshFaceLibrary()
        } else {
            LogUtils.w("VideoCFragment", "refreshCurrentPageFaceLibrary: Fragment[$currentPosition]未找到")
        }
    }

    /**
     * 生命周期：onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d("VideoCFragment", "onDestroy called")
        // Detaching unlinks the TabLayout from the ViewPager2. Clearing the field stops any later
        // call from reaching the old mediator.
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
    }
}
