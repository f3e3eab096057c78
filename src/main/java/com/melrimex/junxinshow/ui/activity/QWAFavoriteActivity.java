/*
 * Shows the user's favorites as a two-column staggered list with pull-to-refresh and load-more.
 * onCreate sets up the toolbar, layout manager, adapter and listeners, calls loadList(true) for
 * the first page, and posts a task to run one second later. loadList checks the loading flag,
 * resets pageNo on refresh, shows the loading view when showLoadingState is set, and asks
 * pageLoader for pageSize items of page pageNo. FavoriteLoadCallback receives the result together
 * with the refresh flag; loading, pageNo and showLoadingState are public fields, and the helper
 * objects are given this activity.
 */
package com.melrimex.junxinshow.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melrimex.junxinshow.base.BaseActivity;
import com.tortefen.xjhz.R;

import me.jingbin.library.ByRecyclerView;

import unnamed.Analytics;
import unnamed.CreationTaskManager;
import unnamed.DelayedLoadRunnable;
import unnamed.FavoriteAdapter;
import unnamed.FavoriteBinding;
import unnamed.FavoriteLoadCallback;
import unnamed.Logger;
import unnamed.PositionClickListener;
import unnamed.RefreshLoadMoreListener;
import unnamed.TemplateTypeReference;
import unnamed.ViewBinding;
import unnamed.ViewBindingUtil;

/**
 * 收藏列表页面。
 * 负责初始化瀑布流列表（StaggeredGridLayoutManager）、提供刷新/加载更多入口，实际数据加载由 CreationTaskManager 完成。
 */
public final class QWAFavoriteActivity extends BaseActivity<FavoriteBinding> {

    /**
     * The adapter gets a reference to this activity's getTemplateType method, given by name and by
     * a JVM descriptor that takes a Long and returns an int.
     */
    public final FavoriteAdapter adapter =
            new FavoriteAdapter(new TemplateTypeReference(
                    1,
                    this,
                    QWAFavoriteActivity.class,
                    "getTemplateType",
                    "getTemplateType(Ljava/lang/Long;)I"
            ));

    /**
     * loadList sets this flag before each request and returns at once while it is true, so
     * overlapping refresh or load-more calls are dropped, not queued.
     */
    public boolean loading;

    public final CreationTaskManager pageLoader = new CreationTaskManager();

    /**
     * Page numbers start at 1; loadList sends this value and resets it to 1 on refresh.
     */
    public int pageNo = 1;

    public final int pageSize = 20;

    /**
     * While true, every loadList call shows the loading view and hides the list and the empty
     * view.
     */
    public boolean showLoadingState = true;

    @Override
    public final ViewBinding inflateBinding(LayoutInflater inflater) {
        // Before each nested lookup, missingId is set to the id about to be checked, so a failed
        // lookup names that view; for example, if loadingView is absent, the exception reports
        // R.id.loadingView.
        View view = inflater.inflate(R.layout.activity_favorite, null, false);
        int missingId = R.id.emptyView;
        LinearLayout emptyView = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.emptyView);
        if (emptyView != null) {
            missingId = R.id.loadingView;
            LinearLayout loadingView = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.loadingView);
            if (loadingView != null) {
                missingId = R.id.recyclerView;
                ByRecyclerView recyclerView = (ByRecyclerView) ViewBindingUtil.findChildViewById(view, R.id.recyclerView);
                if (recyclerView != null) {
                    missingId = R.id.toolbar;
                    Toolbar toolbar = (Toolbar) ViewBindingUtil.findChildViewById(view, R.id.toolbar);
                    if (toolbar != null) {
                        missingId = R.id.tvTitle;
                        // tvTitle must exist, but it is not stored in the binding.
                        if ((TextView) ViewBindingUtil.findChildViewById(view, R.id.tvTitle) != null) {
                            return new FavoriteBinding((LinearLayout) view, emptyView, loadingView, recyclerView, toolbar);
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * 加载收藏列表；refresh 为 true 时从第一页重新加载，正在加载时直接返回。
     * 通过 CreationTaskManager.load(pageNo, pageSize, callback) 请求数据。
     */
    public final void loadList(boolean refresh) {
        if (loading) {
            Logger.log("FavoriteActivity");
            return;
        }
        if (refresh) {
            pageNo = 1;
        }
        loading = true;
        if (showLoadingState) {
            // 0 is View.VISIBLE and 8 is View.GONE, so only the loading view is shown.
            binding.loadingView.setVisibility(0);
            binding.recyclerView.setVisibility(8);
            binding.emptyView.setVisibility(8);
        }
        Logger.log("FavoriteActivity");

        // Read after the refresh reset above, so a refresh always requests page 1.
        int page = pageNo;
        FavoriteLoadCallback callback = new FavoriteLoadCallback(this, refresh);
        pageLoader.load(page, pageSize, callback);
    }

    /**
     * 页面创建时初始化工具栏与列表，并发起首次加载。
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.track(this, "favorite", null, 12);

        // 设置工具栏返回事件
        binding.toolbar.setNavigationOnClickListener(new PositionClickListener(3, this));

        // 设置瀑布流列表管理器
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.B();
        Logger.log("FavoriteActivity");
        binding.recyclerView.setLayoutManager(layoutManager);
        binding.recyclerView.setAdapter(adapter);

        // 设置RecyclerView缓存
        binding.recyclerView.setItemViewCacheSize(20);
        binding.recyclerView.setDrawingCacheEnabled(true);
        binding.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // 刷新和加载更多事件
        binding.recyclerView.setLoadMoreEnabled(true); // 开启加载更多
        // Refresh and load-more each get their own instance of the same listener class.
        binding.recyclerView.setOnRefreshListener(new RefreshLoadMoreListener(this));
        binding.recyclerView.setOnLoadMoreListener(new RefreshLoadMoreListener(this));

        // 检查RecyclerView状态
        binding.recyclerView.getLayoutManager();
        Logger.log("FavoriteActivity");
        binding.recyclerView.getAdapter();
        Logger.log("FavoriteActivity");
        RecyclerView.Adapter<?> adapter2 = binding.recyclerView.getAdapter();
        if (adapter2 != null) {
            adapter2.getItemCount();
        }
        Logger.log("FavoriteActivity");
        // The first load comes after the adapter and listeners are attached, and starts from page
        // 1 with the loading view shown.
        loadList(true);

        // 延迟 1 秒执行检查任务
        binding.recyclerView.postDelayed(new DelayedLoadRunnable(this, 0), 1000L);
    }

}
