/*
 * Shows a two-column staggered grid of works with pull-to-refresh and load-more, starting on the
 * empty view and then requesting the first page. Paging state lives in page, hasMore and loading,
 * which loadData reads and updates before handing the request and a WorksPageCallback to the data
 * source. The refresh listener, the load-more listener and the back-button action are each built
 * with this activity. inflateBinding has to run before initView, since initView reads the
 * binding's views.
 */
package com.melrimex.junxinshow.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melrimex.junxinshow.base.BaseActivity;
import com.tortefen.xjhz.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import me.jingbin.library.ByRecyclerView;

import unnamed.ActivityWorksCollectionBinding;
import unnamed.ClickAction;
import unnamed.CollectionRunnable;
import unnamed.CreationTaskManager;
import unnamed.ItemClickCallback;
import unnamed.LayoutBinding;
import unnamed.Logger;
import unnamed.NullChecks;
import unnamed.ViewBindingUtil;
import unnamed.ViewClickUtils;
import unnamed.WorkItemAdapter;
import unnamed.WorksListListener;
import unnamed.WorksPageCallback;

public final class QZWorksCollectionActivity extends BaseActivity<ActivityWorksCollectionBinding> {
    public final String logTag = "WorksCollectionActivity";
    /**
     * Starts with an empty list, and this same adapter instance is attached to the recycler view
     * in initView.
     */
    public final WorkItemAdapter adapter = new WorkItemAdapter(3, new ArrayList(), new ItemClickCallback(3, this));
    public final CreationTaskManager dataSource = new CreationTaskManager();
    public boolean hasMore = true;
    public boolean loading;
    /**
     * One-based page number sent with each request; loadData resets it to 1 on a refresh.
     */
    public int page = 1;
    public final int pageSize = 20;

    public static final int DEFAULT_STATE = 0;


    @Override
    public final LayoutBinding inflateBinding(LayoutInflater inflater) {
        NullChecks.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.activity_works_collection, null, false);
        // id of the view being looked up, reported if it is missing
        int id = R.id.emptyView;
        LinearLayout emptyView = (LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.emptyView);
        if (emptyView != null) {
            id = R.id.ivBack;
            ImageView ivBack = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivBack);
            if (ivBack != null) {
                id = R.id.llTitleBar;
                if ((RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.llTitleBar) != null) {
                    id = R.id.recyclerView;
                    ByRecyclerView recyclerView = (ByRecyclerView) ViewBindingUtil.findChildViewById(view, R.id.recyclerView);
                    if (recyclerView != null) {
                        return new ActivityWorksCollectionBinding((ConstraintLayout) view, emptyView, ivBack, recyclerView);
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void initView() {
        String lTAG = logTag;
        Logger.log(lTAG);

        ((ActivityWorksCollectionBinding) binding).recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        ((ActivityWorksCollectionBinding) binding).recyclerView.setAdapter(adapter);
        ((ActivityWorksCollectionBinding) binding).recyclerView.setLoadMoreEnabled(true);

        ((ActivityWorksCollectionBinding) binding).recyclerView.setOnRefreshListener(new WorksListListener(this));
        ((ActivityWorksCollectionBinding) binding).recyclerView.setOnLoadMoreListener(new WorksListListener(this));

        ConcurrentHashMap clickRecords = ViewClickUtils.clickRecords;
        ViewClickUtils.setOnSingleClick(((ActivityWorksCollectionBinding) binding).ivBack, new ClickAction(8, this));
        showEmpty();
        Logger.log(lTAG);
        ((ActivityWorksCollectionBinding) binding).recyclerView.post(new CollectionRunnable(this, 0));
        loadData(true);
    }

    /**
     * Returns at once while loading is true, so requests never overlap. loadData never sets
     * loading back to false itself, so until something else does, every later call only logs. With
     * reset false and page 3 it asks for page 3 with 20 items; with reset true it first goes back
     * to page 1 and sets hasMore.
     */
    public final void loadData(final boolean reset) {
        if (loading) {
            Logger.log(logTag);
            return;
        }

        if (reset) {
            page = 1;
            hasMore = true;
        }
        loading = true;
        Logger.log(logTag);
        int currentPage = page;

        //根据页码分页加载数据
        final WorksPageCallback callback = new WorksPageCallback(this, reset);
        dataSource.loadWorks(currentPage, pageSize, callback);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden list takes no layout space.
     */
    public final void showEmpty() {
        Logger.log(logTag);
        ((ActivityWorksCollectionBinding) binding).emptyView.setVisibility(View.VISIBLE);
        ((ActivityWorksCollectionBinding) binding).recyclerView.setVisibility(View.GONE);
        Logger.log(logTag);
    }

}
