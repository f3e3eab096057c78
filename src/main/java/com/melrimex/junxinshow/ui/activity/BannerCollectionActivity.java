/*
 * Shows a two-column grid of banners or child modules and opens a template detail screen for a
 * chosen module. initView copies the intent extras into fields, sets the title and the grid, then
 * takes one of three paths. In "moduleInfo" mode it calls loadModuleInfo through moduleRepository;
 * if a child module list was passed in it calls showChildModules; otherwise it calls
 * loadBannerList through pageLoader. Both fetch methods share the loading flag. openTemplateDetail
 * tracks an analytics event and starts TemplateDetailActivity with the module's type, id and name.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.SzkjModuleRespAPPVO;
import com.tortefen.xjhz.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.jingbin.library.ByRecyclerView;

import unnamed.ActivityBannerCollectionBinding;
import unnamed.Analytics;
import unnamed.BannerAdapter;
import unnamed.ChildModuleAdapter;
import unnamed.CollectionItemClickListener;
import unnamed.CollectionRefreshListener;
import unnamed.CreationTaskManager;
import unnamed.Logger;
import unnamed.ModuleInfoCallback;
import unnamed.ModuleListCallback;
import unnamed.ModuleListRepository;
import unnamed.PositionClickListener;
import unnamed.ks3;
import unnamed.ky;
import unnamed.qj0;
import unnamed.uz2;
import unnamed.vi3;

/**
 * Banner/Module 集合页面。
 */
public final class BannerCollectionActivity extends BaseActivity<ActivityBannerCollectionBinding> {

    public List bannerList;
    public List childModules;
    public String source;
    public String loadMode;
    public String moduleName;
    /**
     * moduleId, parentId and categoryId are 0 when the intent lacks them, and a moduleId of 0 or
     * below stops loadModuleInfo before any request is made.
     */
    public long moduleId;
    public long parentId;
    public long categoryId;
    /**
     * This is set before a fetch starts. While it is true, loadBannerList and loadModuleInfo
     * return without requesting, so a later load only runs once it is false again.
     */
    public boolean loading;

    public final ModuleListRepository pageLoader;
    public final CreationTaskManager moduleRepository;

    public final String TAG = "BannerCollection";
    
    // 分页相关
    public int pageNo = 1;
    public boolean isFirstLoad = true;

    public BannerCollectionActivity() {
        qj0 emptyList = qj0.a;
        this.bannerList = emptyList;
        this.childModules = emptyList;
        this.source = "";
        this.loadMode = "";
        this.moduleName = "";
        this.pageLoader = new ModuleListRepository();
        this.moduleRepository = new CreationTaskManager();
    }

    @Override
    public final vi3 inflateBinding(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_banner_collection, null, false);
        // missingId always holds the id being looked up, so the exception names the first view
        // that is missing. For example, a layout without a toolbar fails with missingId =
        // R.id.toolbar, because emptyView and recyclerView were already found.
        int missingId = R.id.emptyView;
        LinearLayout emptyView = (LinearLayout) ks3.l(view, R.id.emptyView);
        if (emptyView != null) {
            missingId = R.id.recyclerView;
            ByRecyclerView recyclerView = (ByRecyclerView) ks3.l(view, R.id.recyclerView);
            if (recyclerView != null) {
                missingId = R.id.toolbar;
                Toolbar toolbar = (Toolbar) ks3.l(view, R.id.toolbar);
                if (toolbar != null) {
                    missingId = R.id.tvTitle;
                    TextView tvTitle = (TextView) ks3.l(view, R.id.tvTitle);
                    if (tvTitle != null) {
                        return new ActivityBannerCollectionBinding((LinearLayout) view, emptyView, recyclerView, toolbar, tvTitle);
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void initView() {
        try {
            Logger.log(TAG);
            String source = getIntent().getStringExtra("source");
            this.source = source != null ? source : "";
            String loadMode = getIntent().getStringExtra("loadMode");
            this.loadMode = loadMode != null ? loadMode : "";
            this.moduleId = getIntent().getLongExtra("moduleId", 0L);
            String moduleName = getIntent().getStringExtra("moduleName");
            this.moduleName = moduleName != null ? moduleName : "";
            this.parentId = getIntent().getLongExtra("parentId", 0L);
            this.categoryId = getIntent().getLongExtra("categoryId", 0L);
            Logger.log(TAG);
            ArrayList banners = getIntent().getParcelableArrayListExtra("bannerList");

            qj0 emptyList = qj0.a;
            // With a missing bannerList extra the list stays qj0.a, and setupRecyclerView then
            // attaches no BannerAdapter.
            this.bannerList = banners != null ? ky.l0(banners) : emptyList;
            // If the value is not an ArrayList, or copying it fails, childModules becomes qj0.a.
            // With no extra at all, the field keeps its current value.
            Serializable extra = getIntent().getSerializableExtra("childModuleList");
            if (extra != null) {
                try {
                    this.childModules = extra instanceof ArrayList
                            ? ky.l0((ArrayList) extra)
                            : emptyList;
                } catch (Exception e) {
                    e.getMessage();
                    Logger.log(TAG);
                    this.childModules = emptyList;
                }
            }
            bannerList.size();
            childModules.size();
            Logger.log(TAG);
            binding.toolbar.setNavigationOnClickListener(
                    new PositionClickListener(2, this)
            );
            // In moduleInfo mode an empty moduleName falls back to a fixed title, and every other
            // mode shows one fixed collection title.
            if ("moduleInfo".equals(this.loadMode)) {
                binding.tvTitle.setText(
                        this.moduleName.length() == 0 ? "\u6a21\u5757\u8be6\u60c5" : this.moduleName
                );
            } else {
                binding.tvTitle.setText("\u96c6\u5408");
            }
            // This must run after bannerList is filled, because setupRecyclerView decides from
            // that list whether to attach a BannerAdapter.
            setupRecyclerView();
            if ("moduleInfo".equals(this.loadMode)) {
                // moduleInfo 模式下每次都从接口获取最新数据
                Logger.log(TAG);
                // The refresh indicator is switched on before the request, and loadModuleInfo
                // switches it off again when moduleId is not positive.
                binding.recyclerView.setRefreshing(true);
                loadModuleInfo();
            } else if (!childModules.isEmpty()) {
                Logger.log(TAG);
                showChildModules(childModules);
            } else {
                Logger.log(TAG);
                loadBannerList(true);
            }
        } catch (Exception e) {
            // Any exception during setup is only printed, which can leave the grid partly
            // configured.
            e.getMessage();
            Logger.log(TAG);
            e.printStackTrace();
        }
    }

    public final void setupRecyclerView() {
        // Refresh and load-more each get a CollectionRefreshListener for this activity. With an
        // empty bannerList no adapter is set here, and in this class only showChildModules
        // attaches one.
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        if (!bannerList.isEmpty()) {
            BannerAdapter adapter = new BannerAdapter(bannerList, new CollectionItemClickListener(this, 2));
            binding.recyclerView.setAdapter(adapter);
        }
        binding.recyclerView.setOnRefreshListener(new CollectionRefreshListener(this));
        binding.recyclerView.setOnLoadMoreListener(new CollectionRefreshListener(this));
        Logger.log(TAG);
    }

    public final void loadBannerList(boolean isRefresh) {
        if (loading) return;
        loading = true;
        Logger.log(TAG);
        // This requests page pageNo (1 unless changed) with a page size of 20, and passes
        // isRefresh to ModuleListCallback together with this activity.
        pageLoader.fetchModuleList(parentId, categoryId, pageNo, 20, new ModuleListCallback(this, isRefresh));
    }

    /**
     * 从接口加载模块详情。
     */
    public final void loadModuleInfo() {
        Logger.log(TAG);
        Logger.log(TAG);
        // The id check comes before the loading check, so an invalid id never sets loading and
        // always turns off the indicator that initView switched on.
        if (moduleId <= 0L) {
            Logger.log(TAG);
            binding.recyclerView.setRefreshing(false);
            return;
        }
        if (loading) {
            Logger.log(TAG);
            return;
        }
        loading = true;
        Logger.log(TAG);
        moduleRepository.fetchModuleInfo(moduleId, new ModuleInfoCallback
                (this)
        );
    }

    /**
     * Replaces the grid's adapter with a ChildModuleAdapter over ky.n0 of the list, then stops
     * refreshing and disables load-more, so the load-more listener no longer fires for this grid.
     */
    public final void showChildModules(List list) {
        try {
            list.size();
            Logger.log(TAG);
            if (!list.isEmpty()) {
                // Elements are cast to SzkjModuleRespAPPVO. A first element of another type throws
                // here and falls into the catch, which still stops refreshing.
                SzkjModuleRespAPPVO first = (SzkjModuleRespAPPVO) list.get(0);
                first.getId();
                first.getName();
                first.getCover();
                Logger.log(TAG);
            }
            ChildModuleAdapter adapter = new ChildModuleAdapter(
                    ky.n0((Collection) list),
                    new CollectionItemClickListener(this, 1)
            );
            Logger.log(TAG);
            binding.recyclerView.setAdapter(adapter);
            Logger.log(TAG);
            binding.recyclerView.setRefreshing(false);
            Logger.log(TAG);
            binding.recyclerView.setLoadMoreEnabled(false);
            Logger.log(TAG);
            Logger.log(TAG);
        } catch (Exception e) {
            e.getMessage();
            Logger.log(TAG);
            e.printStackTrace();
            binding.recyclerView.setRefreshing(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Exceptions from super.onCreate are printed and swallowed, so the activity keeps running
        // even when the base setup did not finish.
        try {
            Logger.log(TAG);
            super.onCreate(savedInstanceState);
            Logger.log(TAG);
        } catch (Exception e) {
            e.getMessage();
            Logger.log(TAG);
            e.printStackTrace();
        }
    }

    public static final void openTemplateDetail(BannerCollectionActivity activity, SzkjModuleRespAPPVO m) {
        String TAG = activity.TAG;
        Logger.log(TAG);
        m.getName();
        Logger.log(TAG);
        m.getId();
        Logger.log(TAG);
        Logger.log(TAG);
        Logger.log(TAG);
        m.getPoints();
        Logger.log(TAG);
        m.getPlayTypeDescription();
        Logger.log(TAG);
        m.isFree();
        Logger.log(TAG);
        m.getMakeTime();
        Logger.log(TAG);
        m.isSelected();
        Logger.log(TAG);
        m.getDescribe();
        Logger.log(TAG);
        m.getCover();
        Logger.log(TAG);
        Logger.log(TAG);
        // When uz2.f on source and "Photo" returns true, the photo event is tracked; otherwise the
        // general event is tracked. Both pass the module id as a string, or null if the id is
        // missing.
        if (uz2.f(activity.source, "Photo", true)) {
            Long id = m.getId();
            Analytics.trackPhotoEvent(activity, "module", id != null ? id.toString() : null, null, null, null, 56);
        } else {
            Long id = m.getId();
            Analytics.trackEvent(activity, "module", id != null ? id.toString() : null, null, null, null, 56);
        }
        Intent intent = new Intent(activity, TemplateDetailActivity.class);
        Long type = m.getType();
        // Module type 2 maps to template_type 1. Type 1, null or any other value maps to 3, so a
        // type 7 module, for example, opens with template_type 3.
        if (type != null && type == 1L) {
            intent.putExtra("template_type", 3);
        } else if (type != null && type == 2L) {
            intent.putExtra("template_type", 1);
        } else {
            intent.putExtra("template_type", 3);
        }
        Long id = m.getId();
        // A null id or name is sent as an empty string rather than left out, so both extras are
        // always present on the intent.
        intent.putExtra("template_id", id != null ? id.toString() : "");
        String name = m.getName();
        intent.putExtra("template_title", name != null ? name : "");
        activity.startActivity(intent);
    }
}
