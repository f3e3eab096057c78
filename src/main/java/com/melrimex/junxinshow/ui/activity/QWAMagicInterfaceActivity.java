/*
 * Hosts a screen with a horizontal row of built-in function books, a paged book view fed from a
 * category, a tab list and bottom buttons. initView wires up the lists and click handlers. On its
 * first run it also asks categoryDataManager to load categories through a callback bound to this
 * activity. Book pages are fetched through pageLoader, with pageNumber and pageSize sent on each
 * request; loadingPages and hasMorePages gate those requests. loadNextPageIfNeeded asks for more
 * once the last visible page is within two of the end. A module click opens one of two detail
 * screens, chosen from the module's type fields.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjModuleRespAPPVO;
import com.melrimex.junxinshow.ui.widget.BookPageLayoutManager;
import com.tortefen.xjhz.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ActivityClickListener;
import unnamed.ActivityMagicInterfaceBinding;
import unnamed.AppStarter;
import unnamed.BookPageAdapter;
import unnamed.BookPageCallback;
import unnamed.BookPagesCallback;
import unnamed.BookScrollListener;
import unnamed.CategoryCallback;
import unnamed.CategoryDataManager;
import unnamed.CreationTaskManager;
import unnamed.DeferredScrollTab;
import unnamed.EmptyLists;
import unnamed.FunctionBookAdapter;
import unnamed.GestureListener;
import unnamed.IndexedRunnable;
import unnamed.LayoutBinding;
import unnamed.LoadCategoriesTask;
import unnamed.Logger;
import unnamed.ModuleClickCallback;
import unnamed.ModuleClickItem;
import unnamed.ScrollSnapHelper;
import unnamed.TabCenterRunnable;
import unnamed.ToastUtil;
import unnamed.TouchListener;
import unnamed.UserSettings;
import unnamed.VerticalTabAdapter;
import unnamed.ViewBindingUtil;
import unnamed.ViewClickUtils;

/**
 * 魔法界面主Activity
 * 实现书本效果和无限下滑功能
 */
public final class QWAMagicInterfaceActivity extends BaseActivity<ActivityMagicInterfaceBinding> {

    public final String logTag;

    /**
     * Backing list shared with bookPageAdapter; loadBookPages clears it on reset and tells the
     * adapter which range was removed.
     */
    public final ArrayList bookPages;

    /**
     * Backing list handed to functionBookAdapter; setupFunctionBooks empties it before building
     * the adapter.
     */
    public final ArrayList functionBookItems;

    public final CategoryDataManager categoryDataManager;

    /**
     * Fetches book pages; each request hands its result to a BookPagesCallback bound to this
     * activity.
     */
    public final CreationTaskManager pageLoader;
    /**
     * Category that loadNextPageIfNeeded passes to loadBookPages when it fetches more pages.
     */
    public long currentCategoryId;
    public boolean initialized;
    /**
     * Set true before each fetch; while it is true, loadBookPages and loadNextPageIfNeeded return
     * without starting another request.
     */
    public boolean loadingPages;
    /**
     * A scroll recorded for later; a pendingScrollPosition of -1 means no position is pending.
     */
    public boolean pendingScroll;
    public int pendingScrollPosition;
    /**
     * Passed unchanged with every page fetch.
     */
    public long requestSeed;
    public int pageIndex;
    /**
     * One-based page number sent with each fetch; a reset puts it back to 1.
     */
    public int pageNumber;
    public int currentPosition;
    public float touchStartX;
    public float touchStartY;
    public boolean gestureDragging;
    public boolean gestureHandled;
    /**
     * Time of the last back press that only showed the exit toast; compared against exitInterval.
     */
    public long lastBackPressTime;
    public final long exitInterval;

    public final int pageSize;

    /**
     * When false, loadNextPageIfNeeded stops fetching; a reset sets it back to true.
     */
    public boolean hasMorePages;
    public GestureDetector gestureDetector;
    /**
     * Guards showLoadingAnimation against overlapping runs; onDestroy hides the animation views if
     * it is still set.
     */
    public boolean pageAnimating;

    public VerticalTabAdapter verticalTabAdapter;
    public FunctionBookAdapter functionBookAdapter;
    public BookPageAdapter bookPageAdapter;
    public final boolean bookFlipEnabled;

    /**
     * Both lists start as the shared empty list rather than null.
     */
    public List categories;
    public List bookModules;

    /**
     * AppStarter.instance.start() runs each time an instance is constructed, which happens before
     * onCreate.
     */
    public QWAMagicInterfaceActivity() {
        logTag = "MagicInterfaceActivity";
        bookPages = new ArrayList();
        functionBookItems = new ArrayList();
        categoryDataManager = new CategoryDataManager();
        pageLoader = new CreationTaskManager();
        AppStarter.instance.start();
        bookModules = categories = EmptyLists.EMPTY;
        pageNumber = 1;
        pageSize = 20;
        hasMorePages = true;
        exitInterval = 2000L;
        pendingScrollPosition = -1;
        bookFlipEnabled = true;
    }

    /**
     * Looks up each required child in a fixed order, storing its ID in i just before the lookup.
     * flBookContainer and llBottomButtons must exist but are not stored in the binding. The
     * inflated root view itself becomes the binding root.
     */
    @Override
    public final LayoutBinding inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_magic_interface, null, false);
        int i = R.id.flBookContainer;
        FrameLayout frameLayout = (FrameLayout) ViewBindingUtil.findChildViewById(view, R.id.flBookContainer);
        if (frameLayout != null) {
            i = R.id.gestureOverlay;
            View gestureOverlay = ViewBindingUtil.findChildViewById(view, R.id.gestureOverlay);
            if (gestureOverlay != null) {
                i = R.id.ivMyProfile;
                RelativeLayout ivMyProfile = (RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.ivMyProfile);
                if (ivMyProfile != null) {
                    i = R.id.ivPageAnimation;
                    ImageView ivPageAnimation = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivPageAnimation);
                    if (ivPageAnimation != null) {
                        i = R.id.ivVideoFaceSwap;
                        TextView ivVideoFaceSwap = (TextView) ViewBindingUtil.findChildViewById(view, R.id.ivVideoFaceSwap);
                        if (ivVideoFaceSwap != null) {
                            i = R.id.ivWorksCollection;
                            RelativeLayout ivWorksCollection = (RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.ivWorksCollection);
                            if (ivWorksCollection != null) {
                                i = R.id.llBottomButtons;
                                LinearLayout llBottomButtons = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.llBottomButtons);
                                if (llBottomButtons != null) {
                                    ConstraintLayout rootLayout = (ConstraintLayout) view;
                                    i = R.id.rvBookContent;
                                    RecyclerView rvBookContent = (RecyclerView) ViewBindingUtil.findChildViewById(view, R.id.rvBookContent);
                                    if (rvBookContent != null) {
                                        i = R.id.rvBooksContainer;
                                        RecyclerView rvBooksContainer = (RecyclerView) ViewBindingUtil.findChildViewById(view, R.id.rvBooksContainer);
                                        if (rvBooksContainer != null) {
                                            i = R.id.rvVerticalTabs;
                                            RecyclerView rvVerticalTabs = (RecyclerView) ViewBindingUtil.findChildViewById(view, R.id.rvVerticalTabs);
                                            if (rvVerticalTabs != null) {
                                                i = R.id.videoContainer;
                                                ConstraintLayout videoContainer = (ConstraintLayout) ViewBindingUtil.findChildViewById(view, R.id.videoContainer);
                                                if (videoContainer != null) {
                                                    return new ActivityMagicInterfaceBinding(rootLayout, gestureOverlay, ivMyProfile, ivPageAnimation, ivVideoFaceSwap, ivWorksCollection, rvBookContent, rvBooksContainer, rvVerticalTabs, videoContainer);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; i then holds the ID of that first missing
        // view, so its resource name appears in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @Override
    public final void initView() {
        Logger.d(logTag);
        try {
            // 初始化自带书本适配器
            setupFunctionBooks();
            // 初始化书页适配器
            setupBookPages();
            // 设置点击事件
            setupClickListeners();

            // initialized makes categories load only once per activity instance, even if initView
            // runs again.
            if (initialized) {
                Logger.d(logTag);
            } else {
                initialized = true;
                Logger.d(logTag);
                // The callback and the manager are both handed to the load task, which the manager
                // then runs.
                CategoryCallback callback = new CategoryCallback(0, this);
                CategoryDataManager manager = categoryDataManager;
                Logger.d("CategoryDataManager");
                manager.load(new LoadCategoriesTask(callback, manager));
            }
            Logger.d(logTag);
        } catch (Exception e) {
            Logger.d(logTag);
            ToastUtil.show(this, "界面初始化失败，请重试");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // If the page animation is still showing, its views are hidden (8 is View.GONE) and the
        // flag is cleared.
        if (pageAnimating) {
            binding.ivPageAnimation.setVisibility(8);
            binding.videoContainer.setVisibility(8);
            pageAnimating = false;
        }
    }

    // 最后可见的书页接近末尾时加载下一页
    public final void loadNextPageIfNeeded() {
        // Skips while a fetch is in flight or after the last page has been reached.
        if (loadingPages || !hasMorePages) {
            Logger.d(logTag);
            return;
        }

        RecyclerView.LayoutManager layoutManager = binding.rvBookContent.getLayoutManager();
        // Only a BookPageLayoutManager counts; any other manager, or none, makes the method
        // return.
        LinearLayoutManager manager = layoutManager instanceof BookPageLayoutManager ? (BookPageLayoutManager) layoutManager : null;
        if (manager == null) return;

        BookPageAdapter adapter = this.bookPageAdapter;
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) {
            Logger.d(logTag);
            return;
        }

        int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
        // Fetches once the last visible item is in the final two positions. For example, with 20
        // pages, index 18 or 19 triggers a fetch and 17 does not.
        int threshold = itemCount - 2;
        Logger.d(logTag);
        if (lastVisibleItemPosition >= threshold) {
            Logger.d(logTag);
            // reset false keeps the existing pages and requests the next batch for the current
            // category.
            loadBookPages(currentCategoryId, false);
        }
    }

    // 在间隔时间内再次按返回键才退出
    @Override
    public final void onBackPressed() {
        long currentTimeMillis = System.currentTimeMillis();
        // A press more than 2000 ms after the last one only records the time and shows a toast.
        // The first press always lands here because lastBackPressTime starts at 0. Presses at 0
        // and 1500 ms exit; presses at 0 and 2500 ms do not.
        if (currentTimeMillis - lastBackPressTime > exitInterval) {
            lastBackPressTime = currentTimeMillis;
            ToastUtil.show(this, "再按一次返回键退出应用");
            Logger.d(logTag);
            return;
        }
        Logger.d(logTag);
        super.onBackPressed();
    }

    /**
     * Binds bookPages to an adapter with two callbacks (indices 0 and 1) and installs the
     * BookPageLayoutManager that loadNextPageIfNeeded requires. Touches on both the gesture
     * overlay and the list go to TouchListener instances bound to this activity.
     */
    public final void setupBookPages() {
        bookPageAdapter = new BookPageAdapter(bookPages, new BookPageCallback(this, 0), new BookPageCallback(this, 1));

        binding.rvBookContent.setNestedScrollingEnabled(false);
        binding.rvBookContent.setScrollContainer(false);

        binding.rvBookContent.setLayoutManager(new BookPageLayoutManager(0));
        RecyclerView recyclerView = binding.rvBookContent;
        BookPageAdapter adapter = bookPageAdapter;
        recyclerView.setAdapter(adapter);
        //滚动监听
        binding.rvBookContent.addOnScrollListener(new BookScrollListener());
        binding.rvBookContent.setClickable(true);
        binding.rvBookContent.setFocusable(true);
        // Created before the touch listeners below are attached.
        gestureDetector = new GestureDetector(this, new GestureListener(0, this));
        // 手势监听
        binding.gestureOverlay.setOnTouchListener(new TouchListener(this, 0));
        binding.rvBookContent.setOnTouchListener(new TouchListener(this, 1));
    }

    // reset为true时清空已有书页并从第一页重新加载
    public final void loadBookPages(long categoryId, boolean reset) {
        Logger.d(logTag);
        if (reset) {
            // The size is read before clearing so the adapter can be told exactly which range was
            // removed. No notification is sent when the list was already empty.
            int size = bookPages.size();
            bookPages.clear();
            if (size > 0) {
                BookPageAdapter adapter = bookPageAdapter;
                adapter.notifyItemRangeRemoved(0, size);
            }
            pageNumber = 1;
            hasMorePages = true;
        }

        // The reset above still happens while a fetch is in flight; only the new request is
        // dropped.
        if (loadingPages) {
            Logger.d(logTag);
            return;
        }
        loadingPages = true;

        Logger.d(logTag);
        // Sends the current page number, page size 20 and requestSeed for the given category.
        pageLoader.fetchPages(pageNumber, pageSize, requestSeed, categoryId, new BookPagesCallback(this));
    }

    // 显示翻页动画
    public final void showLoadingAnimation() {
        // A second call while the animation is running does nothing.
        if (pageAnimating) {
            Logger.d(logTag);
            return;
        }
        try {
            pageAnimating = true;
            // 0 is View.VISIBLE and colour 0 is fully transparent; bringToFront raises the
            // container above the book views.
            binding.videoContainer.setVisibility(0);
            binding.videoContainer.setBackgroundColor(0);
            binding.ivPageAnimation.setBackgroundColor(0);
            binding.videoContainer.bringToFront();
            try {
                Glide.with(this).load(R.mipmap.book).into(binding.ivPageAnimation);
            } catch (Exception exception) {
                Logger.d(logTag);
                Drawable drawable = getResources().getDrawable(R.mipmap.book, null);
                binding.ivPageAnimation.setImageDrawable(drawable);
            }
            binding.ivPageAnimation.setVisibility(0);
            Logger.d(logTag);
            // IndexedRunnable 26 runs on the main thread after 1000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new IndexedRunnable(26, this), 1000L);
        } catch (Exception exception) {
            Logger.d(logTag);
            binding.videoContainer.setVisibility(8);
            binding.ivPageAnimation.setVisibility(8);
            pageAnimating = false;
            if (pendingScroll && pendingScrollPosition >= 0) {
                Logger.d(logTag);
                binding.rvBookContent.scrollToPosition(pendingScrollPosition);
                currentPosition = pendingScrollPosition;
                pendingScroll = false;
                pendingScrollPosition = -1;
            }
        }
    }

    /**
     * 滚动tab到指定位置并居中
     * @param pos 要滚动到的位置
     */
    public final void scrollTabToPosition(int pos) {
        RecyclerView.LayoutManager tabLayoutManager = binding.rvVerticalTabs.getLayoutManager();
        LinearLayoutManager layoutManager = tabLayoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) tabLayoutManager : null;
        // Returns without scrolling if the tab list has no linear manager or no tabs.
        if (layoutManager == null) {
            return;
        }
        VerticalTabAdapter adapter = verticalTabAdapter;
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) {
            return;
        }
        int recyclerViewWidth = binding.rvVerticalTabs.getWidth();
        // Before layout the width is 0, so the same scroll is retried in a posted
        // DeferredScrollTab.
        if (recyclerViewWidth <= 0) {
            binding.rvVerticalTabs.post(new DeferredScrollTab(pos, 1, this));
            return;
        }
        View itemView = layoutManager.findViewByPosition(pos);
        // A tab with no laid-out view is first scrolled into range, then centred in a posted step
        // that uses the measured width.
        if (itemView == null) {
            layoutManager.scrollToPosition(pos);
            binding.rvVerticalTabs.post(new TabCenterRunnable(layoutManager, pos, recyclerViewWidth, this));
            return;
        }
        int itemLeft = itemView.getLeft();
        // Distance from the tab's centre to the list's centre. For example, left 300, width 100
        // and list width 400 give 50 + 300 - 200 = 150 px to the right.
        int scrollDistance = itemView.getWidth() / 2 + itemLeft - recyclerViewWidth / 2;
        Logger.d(logTag);
        binding.rvVerticalTabs.smoothScrollBy(scrollDistance, 0);
    }

    /**
     * Clears the items and attaches a horizontal, non-reversed layout (0 is HORIZONTAL) and a snap
     * helper. Module clicks go to a ModuleClickCallback bound to this activity.
     */
    public final void setupFunctionBooks() {
        // 初始化自带书本适配器
        ArrayList items = functionBookItems;
        items.clear();
        functionBookAdapter = new FunctionBookAdapter(1, items, new ModuleClickCallback(this, 0));
        binding.rvBooksContainer.setLayoutManager(new LinearLayoutManager(this, 0, false));
        RecyclerView recyclerView = binding.rvBooksContainer;
        FunctionBookAdapter adapter = this.functionBookAdapter;
        recyclerView.setAdapter(adapter);
        new ScrollSnapHelper().attachToRecyclerView(binding.rvBooksContainer);
    }

    /**
     * Each button gets an ActivityClickListener with its own index (0 to 3), registered through
     * ViewClickUtils.setThrottledClick.
     */
    public final void setupClickListeners() {
        ConcurrentHashMap concurrentHashMap = ViewClickUtils.clickTimes;
        ViewClickUtils.setThrottledClick(binding.ivVideoFaceSwap, new ActivityClickListener(this, 0));
        ViewClickUtils.setThrottledClick(binding.ivWorksCollection, new ActivityClickListener(this, 1));
        ViewClickUtils.setThrottledClick(binding.ivMyProfile, new ActivityClickListener(this, 2));
        ViewClickUtils.setThrottledClick(binding.rvBookContent, new ActivityClickListener(this, 3));
    }

    /**
     * 通用模块点击处理方法
     * 根据模块类型和策略进行不同的跳转逻辑
     */
    public final void onModuleClick(ModuleClickItem clickItem, int position) {
        clickItem.module.getName();
        SzkjModuleRespAPPVO parentModule = clickItem.parentModule;
        if (parentModule != null) {
            parentModule.getName();
        }
        Logger.d(logTag);
        // Only the clicked module is opened; the parent module is read but does not affect where
        // the user is sent.
        openModuleDetail(clickItem.module);
    }

    /**
     * A missing makeType counts as 0 and a missing moduleType as 1, so a module with neither field
     * goes to the template detail branch.
     */
    public final void openModuleDetail(SzkjModuleRespAPPVO module) {
        Long makeTypeValue = module.getMakeType();
        long makeType = makeTypeValue != null ? makeTypeValue.longValue() : 0L;
        Long moduleTypeValue = module.getModuleType();
        long moduleType = moduleTypeValue != null ? moduleTypeValue.longValue() : 1L;
        module.getName();
        Logger.d(logTag);
        // makeType 0 with moduleType 2 opens the banner collection for the module id. For example,
        // makeType 0 with moduleType 1 falls through to template detail.
        if (makeType == 0L && moduleType == 2L) {
            Logger.d(logTag);
            Intent intent = new Intent(this, BannerCollectionActivity.class);
            Long id = module.getId();
            // A null id is sent as 0 and a null name as an empty string.
            intent.putExtra("moduleId", id != null ? id.longValue() : 0L);
            intent.putExtra("source", "MagicInterfaceActivity");
            intent.putExtra("loadMode", "moduleInfo");
            String name = module.getName();
            intent.putExtra("moduleName", name != null ? name : "");
            startActivity(intent);
            module.getName();
            Logger.d(logTag);
            return;
        }
        Logger.d(logTag);
        // Template style 0 selects TemplateDetailVestActivity; any other value selects
        // TemplateDetailActivity.
        Class<?> targetActivity = UserSettings.getInstance().getTemplateStyle() == 0 ? TemplateDetailVestActivity.class : TemplateDetailActivity.class;
        Intent intent = new Intent(this, targetActivity);
        Long id = module.getId();
        // Here the id is sent as a string, empty when null, unlike the numeric moduleId in the
        // banner branch.
        String templateId = id != null ? id.toString() : "";
        intent.putExtra("template_id", templateId);
        String name = module.getName();
        intent.putExtra("template_title", name != null ? name : "");
        intent.putExtra("source", "MagicInterfaceActivity");
        startActivity(intent);
        module.getName();
        Logger.d(logTag);
    }
}
