/*
 * Hosts the app's four bottom tabs, two web-page fragments and two native fragments, in one
 * container, and switches them by hiding and showing instead of replacing them. initView picks the
 * starting tab from a stored first-launch flag, creates or reuses the fragments by tag, and
 * connects the bottom navigation to the shared switchFragment path. An in-app broadcast reaches
 * the same path through switchTabById, and currentFragment records which fragment is visible.
 * Alongside this, the tab category list is fetched and each category's content is checked
 * asynchronously, with finished checks counted before tabList is replaced. onCreate starts
 * token-expiry monitoring and registers the tab-switch receiver, onDestroy undoes both, and
 * onResume refreshes user info with a debounce.
 */
package com.zalberio.nfghddfg.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.databinding.ActivityMainBinding;
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.model.UpdateInfo;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NetworkMonitor;
import com.zalberio.nfghddfg.obfuscation.ObfuscationHelper;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker;
import com.zalberio.nfghddfg.ui.fragment.BMWMineFragment;
import com.zalberio.nfghddfg.ui.fragment.BMWWorkVestFragment;
import com.zalberio.nfghddfg.ui.fragment.FaceH5Fragment;
import com.zalberio.nfghddfg.ui.fragment.HomeH5Fragment;
import com.zalberio.nfghddfg.utils.AppUpdateManager;
import com.zalberio.nfghddfg.utils.CategoryDataManager;
import com.zalberio.nfghddfg.utils.ChannelUtils;
import com.zalberio.nfghddfg.utils.LoadingDialogUtils;
import com.zalberio.nfghddfg.utils.LogUtils;
import com.zalberio.nfghddfg.utils.MemoryOptimizer;
import com.zalberio.nfghddfg.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.utils.ToastUtil;
import com.zalberio.nfghddfg.utils.TokenExpirationManager;
import com.zalberio.nfghddfg.utils.TokenManager;
import com.zalberio.nfghddfg.utils.UmengEventTracker;
import com.zalberio.nfghddfg.utils.UserInfoManager;
import com.zalberio.nfghddfg.utils.XPermissionManager;
import com.zalberio.nfghddfg.view.ViewTypeGuard;
import com.hjq.permissions.OnPermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity<ActivityMainBinding> {
    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first press
     * after launch always just shows the hint.
     */
    private long firstBackPressTime = 0;
    /**
     * Window in ms for the second back press: after a first press at 10000, a press at 11500 (gap
     * 1500) exits, while a press at 12500 (gap 2500) only shows the hint again and restarts the
     * window.
     */
    private static final long BACK_PRESS_INTERVAL = 2000;
    /**
     * Minimum gap in ms between user-info refreshes in onResume; lastPointsRefreshTime starts at
     * 0, so the first resume always refreshes, and a resume 800 ms after it is skipped.
     */
    private static final long POINTS_REFRESH_INTERVAL = 1000;

    private long lastPointsRefreshTime = 0;

    /**
     * The fragment switchFragment last showed; it has to match the one visible fragment, because
     * switchFragment hides only this one and skips any target equal to it.
     */
    private Fragment currentFragment;

    // 2 WAP Fragment + 2 native Fragment
    private HomeH5Fragment homeH5Fragment;            // 首页 WAP
    private FaceH5Fragment faceH5Fragment;            // 换脸 WAP
    private BMWWorkVestFragment worksNativeFragment;      // 作品 native
    private BMWMineFragment mineNativeFragment;       // 我的 native

    /**
     * Tabs currently treated as valid; it first holds the full fetched list and is replaced by the
     * filtered list once every category check has finished.
     */
    private List<SzkjModuleCategoryRespAPPVO> tabList = new ArrayList<>();
    /**
     * Never filtered, so getTabIdByIndex resolves indexes against the fetched order even after
     * tabList shrinks.
     */
    private List<SzkjModuleCategoryRespAPPVO> originalTabList = new ArrayList<>(); // 保存原始tab列表
    private CategoryDataManager categoryDataManager = new CategoryDataManager();
    /**
     * Reassigned on each filterEmptyTabs call, and it reads the counter and lists captured from
     * that call.
     */
    private Runnable checkFilterComplete; // 每个tab检查结束后调用,全部检查完才更新显示

    /**
     * Created and started in onCreate and stopped in onDestroy, so its monitoring spans this
     * activity's lifetime.
     */
    private TokenExpirationManager tokenExpirationManager;
    private XPermissionManager permissionManager;
    /**
     * File passed to the camera intent in handleTakePhoto, kept in a field so it outlives that
     * call.
     */
    private File currentPhotoFile;
    /**
     * Must be set by initUpdateChecker before update() runs, because the delayed check skips
     * itself when this is null.
     */
    private AppUpdateManager appUpdateManager;

    // 接收切换 Tab 的广播
    private BroadcastReceiver switchTabReceiver;
    private BaseLoadingDialog loadingDialog;

    public MainActivity() {
        // Permission helper fetched once at construction and used by every permission, camera and
        // gallery method below.
        this.permissionManager = XPermissionManager.Companion.getInstance();
    }

    @Override
    protected ActivityMainBinding getViewBinding(LayoutInflater inflater) {
        return ActivityMainBinding.inflate(inflater);
    }

    @Override
    protected void initView() {
        // 首次启动默认进首页,之后默认进换脸
        boolean hasLaunchedBefore = SharedPreferencesManager
                .getInstance().getBoolean("has_launched_before", false);
        // The flag is read here, before the posted write at the end of initView, so this whole
        // launch uses the old value: false on first launch (home tab) and true afterwards (face
        // tab).
        LogUtils.d("MainActivity", "R5.5 v22 initView: hasLaunchedBefore=" + hasLaunchedBefore);

        // 用户类型不匹配时跳转到对应页面并结束当前页
        if (ViewTypeGuard.checkOrJumpToVest(
                this, "MainActivity.onCreate", "home")) {
            // When the guard redirects, the activity closes at once, and none of the tabs,
            // fragments or listeners below are set up.
            finish();
            return;
        }

        // 混淆防护初始化
        try {
            // Any exception thrown by these helper calls is swallowed by the empty catch, so tab
            // loading and fragment setup below run regardless.
            ObfuscationHelper obfuscationHelper = new ObfuscationHelper(this);
            obfuscationHelper.performDummyOperation();
            obfuscationHelper.validateData("main_activity_init");

            NetworkMonitor networkMonitor = new NetworkMonitor(this);
            networkMonitor.isNetworkAvailable();
            networkMonitor.recordRequest();

            PerformanceTracker performanceTracker = new PerformanceTracker(this);
            performanceTracker.startTracking("main_init");
        } catch (Exception e) {
        }

        // 先加载tab列表
        loadTabList();

        // 初始化所有Fragment
        initFragments(hasLaunchedBefore);
        
        // 设置底部导航栏点击事件
        binding.bottomNavigation.setOnItemSelectedListener(item -> {
            // Each matched branch returns true, so the tapped item becomes selected; an unknown id
            // returns false and leaves the selection as it was. Tapping the tab already shown does
            // not switch anything, because switchFragment ignores it, but the tab-click event is
            // still recorded.
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                switchFragment(homeH5Fragment);
                UmengEventTracker.INSTANCE.trackTabClick(this, "首页");
                return true;
            } else if (itemId == R.id.navigation_face) {
                switchFragment(faceH5Fragment);
                UmengEventTracker.INSTANCE.trackTabClick(this, "换脸");
                return true;
            } else if (itemId == R.id.navigation_works) {
                switchFragment(worksNativeFragment);
                UmengEventTracker.INSTANCE.trackTabClick(this, "作品集");
                return true;
            } else if (itemId == R.id.navigation_mine) {
                switchFragment(mineNativeFragment);
                UmengEventTracker.INSTANCE.trackTabClick(this, "我的");
                return true;
            }
            return false;
        });

        // 设置底部导航栏图标
        Menu menu = binding.bottomNavigation.getMenu();
        // Icons and titles are set before the visibility loop below.
        setupBottomNavIcons(menu);

        // Items at index 0 to 3 are shown and any item at index 4 or higher is hidden, so only the
        // first four entries of the menu resource appear.
        for (int i = 0; i < menu.size(); i++) {
            boolean shouldShow = i < 4;          // tab0-3 可见
            menu.getItem(i).setVisible(shouldShow);
        }

        // 设置底部导航栏样式
        binding.bottomNavigation.setItemRippleColor(null); // 禁用涟漪效果
        binding.bottomNavigation.setItemBackground(null); // 禁用背景效果

        // 不对图标着色
        binding.bottomNavigation.setItemIconTintList(null);

        // 禁用长按
        binding.bottomNavigation.setLongClickable(false);
        binding.bottomNavigation.setOnLongClickListener(null);

        // 重建时显示的是默认 Tab,导航栏不恢复旧的选中项
        binding.bottomNavigation.setSaveEnabled(false);

        // 导航栏透明
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // 初始化Loading对话框
        loadingDialog = new BaseLoadingDialog(this);

        // 初始化获取积分按钮
        initGetPointsButton();

        // 标记已启动过,下次冷启动默认进换脸
        binding.getRoot().post(() -> {
            // Posted to the root view so the flag is written after initView returns; the
            // hasLaunchedBefore value read above is not affected, and from the next run
            // initFragments defaults to the face tab.
            SharedPreferencesManager.getInstance()
                    .saveBoolean("has_launched_before", true);
            LogUtils.d("MainActivity", "R5.5 v22 post 回调: 标记 has_launched_before=true, 下次冷启动进 face");
        });

        // 埋点:只在首次启动时统计首页
        if (!hasLaunchedBefore) {
            // Only the first launch, the one that defaults to the home tab, records the home-page
            // event.
            UmengEventTracker.INSTANCE.trackHomePage(this);
        }
    }
    
    /**
     * 设置底部导航栏图标和标题(4 个 Tab:首页 / 换脸 / 作品 / 我的)
     */
    private void setupBottomNavIcons(Menu menu) {
        // Each item is looked up by id and skipped when absent, so the method tolerates a menu
        // that lacks any of the four ids.
        LogUtils.d("MainActivity", "设置底部导航栏图标(Phase 0.7: 4 Tab,砍水印相机)");

        // Tab 0: 首页
        MenuItem homeItem = menu.findItem(R.id.navigation_home);
        if (homeItem != null) {
            homeItem.setIcon(R.drawable.ic_one);
            homeItem.setTitle("首页");
        }

        // Tab 1: 换脸
        MenuItem faceItem = menu.findItem(R.id.navigation_face);
        if (faceItem != null) {
            faceItem.setIcon(R.drawable.ic_two);
            faceItem.setTitle("换脸");
        }

        // Tab 2: 作品
        MenuItem worksItem = menu.findItem(R.id.navigation_works);
        if (worksItem != null) {
            worksItem.setIcon(R.drawable.ic_four);
            worksItem.setTitle("作品");
        }

        // Tab 3: 我的
        MenuItem mineItem = menu.findItem(R.id.navigation_mine);
        if (mineItem != null) {
            mineItem.setIcon(R.drawable.ic_five);
            mineItem.setTitle("我的");
        }

        LogUtils.d("MainActivity", "已设置 4 Tab 图标和标题");
    }

    /**
     * 初始化获取积分按钮
     */
    private void initGetPointsButton() {
        // 检查是否应该显示获取积分按钮
        checkAndShowGetPointsButton();

        // 设置按钮点击事件
        binding.btnGetPoints.setOnClickListener(v -> {
            handleGetPointsClick();
        });
    }

    /**
     * 检查获取积分按钮的显示状态(所有情况下都隐藏)
     */
    private void checkAndShowGetPointsButton() {
        // On any other channel the button and its label are hidden and the method returns; on this
        // channel the member and non-member branches both set GONE too, so after every call both
        // views are hidden. It runs from initGetPointsButton and again on each onResume.
        boolean isChinaChannel = ChannelUtils.INSTANCE.isHuaweiChannel();
        
        if (!isChinaChannel) {
            LogUtils.d("MainActivity", "非华为渠道，隐藏积分获取按钮");
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
            return;
        }
        
        // 检查是否为会员
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        boolean isActiveMember = userInfoManager.isActiveMember();

        if (isActiveMember) {
            // 是会员,隐藏按钮
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        } else {
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新积分显示
     */
    private void refreshPointsDisplay() {
        // Runs from a delayed post in onResume; with no stored user token it returns before any
        // request, and on success the new points value is only logged.
        LogUtils.d("MainActivity", "刷新积分显示");
        
        // 检查是否有有效的token
        if (!TokenManager.hasUserAccessToken()) {
            LogUtils.d("MainActivity", "没有有效token，跳过积分刷新");
            return;
        }
        
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        userInfoManager.refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO userInfo) {
                LogUtils.d("MainActivity", "用户信息刷新成功，最新积分: " + userInfo.getPoints());
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e("MainActivity", "刷新用户信息失败: " + msg);
            }
        });
    }

    /**
     * 处理获取积分按钮点击
     */
    private void handleGetPointsClick() {
        // On the excluded channel the click is ignored before any tracking. Otherwise it records
        // the rewarded-video click and shows the text-less loading dialog through
        // LoadingDialogUtils, not through the loadingDialog field.
        LogUtils.d("MainActivity", "用户点击获取积分按钮");

        // 检查是否是OPPO渠道，OPPO渠道下禁用积分获取
        boolean isOppoChannel = ChannelUtils.INSTANCE.isOppoChannel();
        
        if (isOppoChannel) {
            LogUtils.d("MainActivity", "OPPO渠道，不处理积分获取点击");
            return;
        }

        // 埋点:激励广告点击
        UmengEventTracker.INSTANCE.trackVideoClick(this, "ad_point");

        // 显示只有动画，没有文字的加载对话框
        LoadingDialogUtils.showWithoutText(this);
    }

    private void initFragments(boolean hasLaunchedBefore) {
        // Looking fragments up by tag first reuses the instances the FragmentManager restores
        // after recreation, so the isAdded checks below do not add a second copy under the same
        // tag.
        LogUtils.d("MainActivity", "开始初始化Fragment(R5.5 v32: 2 WAP + 2 native)");

        // Tab 0：首页(WAP)
        homeH5Fragment = (HomeH5Fragment) getSupportFragmentManager().findFragmentByTag("home");
        if (homeH5Fragment == null) homeH5Fragment = new HomeH5Fragment();
        // Tab 1：换脸(WAP)
        faceH5Fragment = (FaceH5Fragment) getSupportFragmentManager().findFragmentByTag("face");
        if (faceH5Fragment == null) faceH5Fragment = new FaceH5Fragment();
        // Tab 2：作品(native)
        worksNativeFragment = (BMWWorkVestFragment) getSupportFragmentManager().findFragmentByTag("works");
        if (worksNativeFragment == null) worksNativeFragment = new BMWWorkVestFragment();
        // Tab 3：我的(native)
        mineNativeFragment = (BMWMineFragment) getSupportFragmentManager().findFragmentByTag("mine");
        if (mineNativeFragment == null) mineNativeFragment = new BMWMineFragment();

        LogUtils.d("MainActivity", "使用：首页(WAP)、换脸(WAP)、作品(native)、我的(native)");

        // 启动过则默认换脸,否则默认首页
        Fragment defaultFragment = hasLaunchedBefore ? faceH5Fragment : homeH5Fragment;
        LogUtils.d("MainActivity", "R5.5 v22 启动默认 fragment: hasLaunchedBefore="
                + hasLaunchedBefore + ", default=" + defaultFragment.getClass().getSimpleName());

        // All adds, hides and the single show go into one transaction, so the container never
        // commits with more than one tab visible; hiding all four first also clears any visibility
        // restored from a previous instance.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        // 添加所有Fragment到容器
        if (!homeH5Fragment.isAdded()) transaction.add(R.id.nav_host_fragment, homeH5Fragment, "home");
        if (!faceH5Fragment.isAdded()) transaction.add(R.id.nav_host_fragment, faceH5Fragment, "face");
        if (!worksNativeFragment.isAdded()) transaction.add(R.id.nav_host_fragment, worksNativeFragment, "works");
        if (!mineNativeFragment.isAdded()) transaction.add(R.id.nav_host_fragment, mineNativeFragment, "mine");
        
        // 隐藏所有Fragment
        transaction.hide(homeH5Fragment);
        transaction.hide(faceH5Fragment);
        transaction.hide(worksNativeFragment);
        transaction.hide(mineNativeFragment);
        
        // 默认显示对应 fragment
        transaction.show(defaultFragment);

        // commit() applies asynchronously; currentFragment is set right after it, so later
        // switches hide the right fragment even before the transaction has executed.
        transaction.commit();

        currentFragment = defaultFragment;

        // 导航选中项与默认 fragment 对齐
        int defaultMenuId = hasLaunchedBefore
                ? R.id.navigation_face
                : R.id.navigation_home;
        // In initView the item-selected listener is attached only after this method returns, so
        // this call just highlights the item. Because currentFragment already equals the default,
        // a listener call would change nothing anyway.
        if (binding != null && binding.bottomNavigation != null) {
            binding.bottomNavigation.setSelectedItemId(defaultMenuId);
        }

        LogUtils.d("MainActivity", "4 Fragment 初始化完成 (2 WAP + 2 native),当前: "
                + defaultFragment.getClass().getSimpleName());
    }

    /**
     * 加载Tab列表，然后自动过滤空tab
     */
    private void loadTabList() {
        // On success both lists are overwritten and filterEmptyTabs then narrows tabList. On error
        // both lists stay as they were, empty on first load, and no filtering runs.
        categoryDataManager.getTabList(new CategoryDataManager.TabListCallback() {
            @Override
            public void onSuccess(List<SzkjModuleCategoryRespAPPVO> tabs) {
                // 保存原始tab列表
                originalTabList.clear();
                originalTabList.addAll(tabs);

                // 先显示所有tab
                tabList.clear();
                tabList.addAll(tabs);
                LogUtils.d("MainActivity", "Tab列表加载成功，数量: " + tabList.size());
                
                // 输出所有tab的ID用于调试
                for (int i = 0; i < tabList.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = tabList.get(i);
                    LogUtils.d("MainActivity", "Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 然后自动过滤空tab
                filterEmptyTabs();
            }

            @Override
            public void onError(String error) {
                LogUtils.e("MainActivity", "Tab列表加载失败: " + error);
                // 不显示错误提示，只记录日志
            }
        });
    }
    
    /**
     * 自动过滤空tab：没有二级分类或第一个二级分类下没有模板的tab会被过滤
     */
    private void filterEmptyTabs() {
        LogUtils.d("MainActivity", "开始自动过滤空tab");

        // validTabs collects kept tabs in the order their callbacks finish. checkedCount is a
        // one-element array so the anonymous callbacks can increment a shared counter, and every
        // path through them increments it exactly once per tab.
        final List<SzkjModuleCategoryRespAPPVO> validTabs = new ArrayList<>();
        final int[] checkedCount = {0};
        // totalTabs is fixed here, so the completion check compares against the tab count at the
        // start.
        final int totalTabs = tabList.size();
        
        // 如果tabList为空，直接返回
        if (totalTabs == 0) {
            LogUtils.w("MainActivity", "Tab列表为空，无需过滤");
            // With no tabs nothing is fetched and checkFilterComplete is not reassigned, so
            // updateTabDisplay is not called.
            return;
        }
        
        for (int i = 0; i < totalTabs; i++) {
            final SzkjModuleCategoryRespAPPVO tab = tabList.get(i);

            final Long tabId = tab.getId();
            final String tabName = tab.getName();
            
            LogUtils.d("MainActivity", "检查Tab[" + i + "]: " + tabName + " (ID: " + tabId + ")");
            
            // 检查该tab是否有二级分类
            categoryDataManager.getCategoryList(tabId, new CategoryDataManager.CategoryListCallback() {
                @Override
                public void onSuccess(List<SzkjModuleCategoryRespAPPVO> categories) {
                    LogUtils.d("MainActivity", "Tab[" + tabName + "] 二级分类数量: " + categories.size());
                    
                    if (categories.isEmpty()) {
                        // 该tab下没有二级分类，过滤掉
                        LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有二级分类，将被过滤");
                        checkedCount[0]++;
                        checkFilterComplete.run();
                    } else {
                        // 再检查第一个二级分类下是否有模板内容
                        SzkjModuleCategoryRespAPPVO firstCategory = categories.get(0);
                        Long categoryId = firstCategory.getId();
                        String categoryName = firstCategory.getName();
                        
                        LogUtils.d("MainActivity", "检查Tab[" + tabName + "] 下的分类[" + categoryName + "] (ID: " + categoryId + ")");
                        
                        // 检查是否有模板内容
                        categoryDataManager.getModuleList(tabId, categoryId, 1, 1000, new CategoryDataManager.ModuleListCallback() {
                            @Override
                            public void onSuccess(List<SzkjModuleRespAPPVO> modules) {
                                LogUtils.d("MainActivity", "Tab[" + tabName + "] 分类[" + categoryName + "] 模板数量: " + modules.size());
                                
                                if (modules.isEmpty()) {
                                    // 该分类下没有模板内容，过滤掉该tab
                                    LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有模板内容，将被过滤");
                                } else {
                                    // 该分类下有模板内容，保留该tab
                                    LogUtils.d("MainActivity", "Tab[" + tabName + "] 有模板内容，保留该tab");
                                    validTabs.add(tab);
                                }
                                checkedCount[0]++;
                                checkFilterComplete.run();
                            }
                            
                            @Override
                            public void onError(String error) {
                                LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取模板列表失败: " + error);
                                checkedCount[0]++;
                                checkFilterComplete.run();
                            }
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取二级分类失败: " + error);
                    checkedCount[0]++;
                    checkFilterComplete.run();
                }
            });
        }
        
        // 检查完成后的处理
        checkFilterComplete = () -> {
            if (checkedCount[0] >= totalTabs) {
                LogUtils.d("MainActivity", "Tab过滤完成");
                LogUtils.d("MainActivity", "原始前3个tab数量: " + totalTabs);
                LogUtils.d("MainActivity", "有效前3个tab数量: " + validTabs.size());
                
                // 按照原始顺序重新排列tab
                List<SzkjModuleCategoryRespAPPVO> orderedValidTabs = new ArrayList<>();
                // Tabs are matched by Long.equals on their IDs, and the inner break adds at most
                // one valid tab per original tab.
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    for (SzkjModuleCategoryRespAPPVO validTab : validTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            orderedValidTabs.add(validTab);
                            break;
                        }
                    }
                }
                
                // 输出有效的tab列表
                for (int i = 0; i < orderedValidTabs.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = orderedValidTabs.get(i);
                    LogUtils.d("MainActivity", "有效Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 找出被过滤的tab
                List<String> filteredTabNames = new ArrayList<>();
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    boolean found = false;
                    for (SzkjModuleCategoryRespAPPVO validTab : orderedValidTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        filteredTabNames.add(originalTab.getName());
                    }
                }
                
                if (!filteredTabNames.isEmpty()) {
                    LogUtils.d("MainActivity", "被过滤的tab: " + String.join(", ", filteredTabNames));
                } else {
                    LogUtils.d("MainActivity", "所有tab都有内容，无需过滤");
                }
                
                // 直接更新tab显示（不显示提示）
                updateTabDisplay(orderedValidTabs);
            }
        };
    }
    
    /**
     * 更新tab显示
     */
    private void updateTabDisplay(List<SzkjModuleCategoryRespAPPVO> validTabs) {
        LogUtils.d("MainActivity", "=== 更新Tab显示 ===");

        // 更新tabList
        tabList.clear();
        tabList.addAll(validTabs);

        // 底部导航栏固定显示,只重设可见性和标题
        Menu menu = binding.bottomNavigation.getMenu();

        LogUtils.d("MainActivity", "更新底部导航栏，前3个tab有效数量: " + validTabs.size());

        menu.findItem(R.id.navigation_home).setVisible(true);
        menu.findItem(R.id.navigation_home).setTitle("首页");

        menu.findItem(R.id.navigation_face).setVisible(true);
        menu.findItem(R.id.navigation_face).setTitle("换脸");

        menu.findItem(R.id.navigation_works).setVisible(true);
        menu.findItem(R.id.navigation_works).setTitle("作品");

        menu.findItem(R.id.navigation_mine).setVisible(true);
        menu.findItem(R.id.navigation_mine).setTitle("我的");

        LogUtils.d("MainActivity", "已设置固定标题（首页、换脸、水印相机、作品、我的）");
        LogUtils.d("MainActivity", "固定显示5个tab，保持当前状态");

        LogUtils.d("MainActivity", "Tab显示更新完成");
    }
    
    /**
     * 通过tabId切换Fragment
     */
    private void switchFragmentWithTabId(Fragment targetFragment, int tabId) {
        if (targetFragment == null) {
            LogUtils.e("MainActivity", "switchFragmentWithTabId: targetFragment为null");
            return;
        }
        
        // 使用原有的switchFragment方法切换Fragment
        switchFragment(targetFragment);
    }

    /**
     * Fragment 的 WebView 渲染进程崩溃时的处理:切回首页 Tab 并提示。
     */
    public void onWebViewRenderProcessGone(Fragment crashedFragment) {
        // Public entry for fragments whose WebView renderer has died. A finishing or destroyed
        // activity is skipped, so no transaction or toast is attempted on it; otherwise the home
        // fragment is shown through switchFragment, and the try/catch keeps any failure from
        // propagating back to the calling fragment.
        LogUtils.e("MainActivity", "R5.6 onWebViewRenderProcessGone: crashedFragment="
                + (crashedFragment == null ? "null" : crashedFragment.getClass().getSimpleName()));
        if (isFinishing() || isDestroyed()) {
            LogUtils.w("MainActivity", "R5.6 MainActivity 已销毁, 跳过渲染挂了处理");
            return;
        }
        try {
            if (homeH5Fragment != null) {
                switchFragment(homeH5Fragment);
                LogUtils.d("MainActivity", "R5.6 渲染挂了, 已切回首页 Tab");
            } else {
                LogUtils.w("MainActivity", "R5.6 homeH5Fragment 为 null, 跳首页失败");
            }
            Toast.makeText(this, "页面渲染异常, 已切回首页", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtils.e("MainActivity", "R5.6 处理 WebView 渲染挂了异常", e);
        }
    }
    
    /**
     * 根据tab索引获取tabId
     */
    private Long getTabIdByIndex(int index) {
        // Indexes into the unfiltered originalTabList; an index at or past its size gives null,
        // which covers every index when tab loading failed and the list is empty.
        if (index < originalTabList.size()) {
            return originalTabList.get(index).getId();
        }
        return null;
    }

    private Long getTabIdByFragment(Fragment fragment) {
        return null;
    }
    
    private void switchFragment(Fragment targetFragment) {
        // Switching to the fragment already shown does nothing, not even the ad hook. Otherwise
        // only the current fragment is hidden, which relies on every other fragment already being
        // hidden, and currentFragment is updated before the asynchronous commit.
        if (currentFragment != targetFragment) {
            showInterstitialAdOnTabSwitch();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(targetFragment);
            currentFragment = targetFragment;
            transaction.commit();
        }
    }

    /**
     * 根据 tabId 切换 Tab,由 SWITCH_TAB 广播触发。
     *
     * @param tabId "home"|"face"|"works"|"mine"
     */
    public void switchTabById(String tabId) {
        // Null, empty and unknown ids are logged and ignored, as is a known id whose fragment
        // field is still null because initFragments has not run.
        if (tabId == null || tabId.isEmpty()) {
            LogUtils.w("MainActivity", "switchTabById: tabId 为空");
            return;
        }

        final Fragment target;
        final int menuItemId;
        switch (tabId) {
            case "home":  target = homeH5Fragment;    menuItemId = R.id.navigation_home;   break;
            case "face":  target = faceH5Fragment;    menuItemId = R.id.navigation_face;   break;
            case "works": target = worksNativeFragment; menuItemId = R.id.navigation_works; break;
            case "mine":  target = mineNativeFragment;  menuItemId = R.id.navigation_mine;  break;
            default:
                LogUtils.w("MainActivity", "switchTabById: 未知 tabId=" + tabId);
                return;
        }

        if (target == null) {
            LogUtils.w("MainActivity", "switchTabById: target Fragment 为空,tabId=" + tabId);
            return;
        }

        // 切 bottomNav 选中态
        if (binding != null && binding.bottomNavigation != null) {
            // Selecting the item can trigger the navigation listener, which switches fragments and
            // records a tab click itself; the direct call below then either does the switch or
            // finds the target already current and returns.
            binding.bottomNavigation.setSelectedItemId(menuItemId);
        }
        // 再直接切换一次;switchFragment 对同一 Fragment 不会重复切
        switchFragment(target);
        LogUtils.d("MainActivity", "switchTabById: " + tabId + " 切换完成");
    }

    /**
     * tab 切换时的插屏广告入口(当前只对会员记录日志)
     */
    private void showInterstitialAdOnTabSwitch() {
        // Called by switchFragment only when the visible tab actually changes; for members it logs
        // and returns early.
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        if (userInfoManager.isActiveMember()) {
            LogUtils.d("MainActivity", "用户是会员，不展示tab切换的插屏广告");
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; the token monitor and the SWITCH_TAB receiver set up
        // afterwards are both torn down in onDestroy.
        super.onCreate(savedInstanceState);
        initTokenExpirationManager();
        registerSwitchTabReceiver();
    }

    /**
     * 注册切换 Tab 的广播接收器
     */
    private void registerSwitchTabReceiver() {
        // The tabId extra may be missing, which gives null; switchTabById logs and ignores null
        // and unknown ids.
        switchTabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String tabId = intent.getStringExtra("tabId");
                LogUtils.d("MainActivity", "收到 SWITCH_TAB 广播: tabId=" + tabId);
                switchTabById(tabId);
            }
        };
        IntentFilter filter = new IntentFilter(
                "com.zalberio.nfghddfg.action.SWITCH_TAB");
        // RECEIVER_NOT_EXPORTED — app 内部广播,不允许外部 app 发
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flagged overload exists only from API 33 (TIRAMISU), so older versions fall back
            // to the two-argument form.
            registerReceiver(switchTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(switchTabReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销 SWITCH_TAB 广播
        if (switchTabReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and the catch ignores it; clearing the field makes any later pass skip
            // this block.
            try { unregisterReceiver(switchTabReceiver); } catch (Exception ignored) {}
            switchTabReceiver = null;
        }

        // 停止token过期检查
        if (tokenExpirationManager != null) {
            tokenExpirationManager.stopMonitoring();
        }
    }

    private void initUpdateChecker() {
        // Only builds the manager and its listener, and no check runs until update() is called;
        // when an update is available, the manager's dialog opens on this activity.
        appUpdateManager = new AppUpdateManager(this);
        appUpdateManager.setOnUpdateListener(new AppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(UpdateInfo updateInfo) {
                LogUtils.d("MainActivity", "收到更新可用回调: " + updateInfo.toString());
                appUpdateManager.showUpdateDialog(updateInfo, MainActivity.this);
            }

            @Override
            public void onNoUpdate() {
                LogUtils.d("MainActivity", "No new version found.");
            }

            @Override
            public void onUpdateError(String error) {
                LogUtils.e("MainActivity", "Update check failed: " + error);
            }
        });
    }

    private void update() {
        // Waits 300 ms on a Handler bound to the calling thread's looper, then checks again that
        // the activity is alive and the manager exists before calling checkUpdate.
        new Handler().postDelayed(() -> {
            if (appUpdateManager != null && !isFinishing() && !isDestroyed()) {
                LogUtils.d("MainActivity", "开始检查应用更新");
                appUpdateManager.checkUpdate();
            } else {
                LogUtils.w("MainActivity", "Activity状态无效或更新管理器为空，跳过更新检查");
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 每次onResume时检查是否显示获取积分按钮
        checkAndShowGetPointsButton();

        // 刷新积分显示(添加防抖，避免频繁调用)
        long currentTime = System.currentTimeMillis();
        // lastPointsRefreshTime is set before the delayed refresh runs, so any resume within the
        // 1000 ms window is skipped even if the earlier refresh has not started yet.
        if (currentTime - lastPointsRefreshTime > POINTS_REFRESH_INTERVAL) {
            LogUtils.d("MainActivity", "onResume - 刷新积分显示");
            lastPointsRefreshTime = currentTime;
            
            // 延迟500ms再刷新
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                refreshPointsDisplay();
            }, 500);
        }

        // 每次onResume时监控内存
        MemoryOptimizer.monitorMemory(this);
    }

    @Override
    public void onBackPressed() {
        // 双击退出逻辑
        long currentTime = System.currentTimeMillis();
        if (currentTime - firstBackPressTime > BACK_PRESS_INTERVAL) {
            // 第一次按返回键，显示提示
            firstBackPressTime = currentTime;
            ToastUtil.show(this, getString(R.string.press_again_to_exit));
        } else {
            // 第二次按返回键，退出应用
            super.onBackPressed();
            finish();
        }
    }

    private void initTokenExpirationManager() {
        // 初始化token过期管理器
        tokenExpirationManager = TokenExpirationManager.getInstance(this);
        // startMonitoring here pairs with stopMonitoring in onDestroy.
        tokenExpirationManager.startMonitoring();
    }


    private void handleTakePhoto() {
        // Without camera permission it only requests it; a full grant calls handleTakePhoto again,
        // which re-checks permission before creating the file. Exceptions from creating the file
        // or intent are logged and shown to the user, and a null intent shows a failure toast.
        if (!permissionManager.hasCameraPermission(this)) {
            requestCameraPermission();
            return;
        }

        try {
            currentPhotoFile = permissionManager.createImageFile(this);
            Intent intent = permissionManager.openCamera(this, currentPhotoFile);
            if (intent != null) {
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO);
            } else {
                ToastUtil.show(this, "无法打开相机");
            }
        } catch (Exception e) {
            LogUtils.e("MainActivity", "拍照失败: " + e.getMessage());
            ToastUtil.show(this, "拍照失败: " + e.getMessage());
        }
    }

    private void handlePickImage() {
        // Follows the same request-then-retry pattern with storage permission, but a denial here
        // shows nothing, unlike the camera path.
        if (!permissionManager.hasStoragePermission(this)) {
            requestStoragePermission();
            return;
        }

        try {
            Intent intent = permissionManager.openGallery(this);
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            LogUtils.e("MainActivity", "打开相册失败: " + e.getMessage());
            ToastUtil.show(this, "打开相册失败: " + e.getMessage());
        }
    }

    private void requestCameraPermission() {
        permissionManager.requestCameraPermission(this, new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
                // Only a full grant retries; a partial grant neither retries nor shows the denial
                // toast.
                if (allGranted) {
                    ToastUtil.show(MainActivity.this, "相机权限已获取");
                    handleTakePhoto();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                ToastUtil.show(MainActivity.this, "需要相机权限才能拍照");
            }
        });
    }

    private void requestStoragePermission() {
        permissionManager.requestStoragePermission(this, new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
                if (allGranted) {
                    ToastUtil.show(MainActivity.this, "存储权限已获取");
                    handlePickImage();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
            }
        });
    }

    /**
     * 检查并申请位置权限(只申请一次)
     */
    private void checkAndRequestLocationPermission() {
        // OPPO渠道下不需要申请定位权限，直接返回
        boolean isOppoChannel = ChannelUtils.INSTANCE.isOppoChannel();

        if (isOppoChannel) {
            LogUtils.d("MainActivity", "OPPO渠道，不需要定位权限，跳过申请");
            return;
        }

        SharedPreferencesManager sp = SharedPreferencesManager.getInstance();
        // Having the permission is checked before the stored flag, so a user who already granted
        // it returns early; otherwise the flag limits the prompt to one attempt.
        boolean hasRequestedPermission = sp.getBoolean("has_requested_location_permission", false);

        // 检查是否已经有位置权限
        boolean hasLocationPermission = permissionManager.hasLocationPermission(this);
        LogUtils.d("MainActivity", "位置权限检查: hasPermission=" + hasLocationPermission + ", hasRequested=" + hasRequestedPermission);

        // 如果已经有权限，直接返回
        if (hasLocationPermission) {
            LogUtils.d("MainActivity", "已有位置权限，无需申请");
            return;
        }

        // 如果已经申请过，则不再申请
        if (hasRequestedPermission) {
            LogUtils.d("MainActivity", "已申请过位置权限，不再重复申请");
            return;
        }

        // 延迟500ms申请权限
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The flag is saved only when the delayed request actually runs; if the activity
            // finishes within the 500 ms, nothing is saved and the next call tries again.
            if (!isFinishing() && !isDestroyed()) {
                LogUtils.d("MainActivity", "开始申请位置权限");
                // 记录已经申请过权限
                sp.saveBoolean("has_requested_location_permission", true);

                permissionManager.requestLocationPermission(this, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("MainActivity", "位置权限获取成功");
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        LogUtils.d("MainActivity", "位置权限被拒绝: never=" + never);
                    }
                });
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; successful camera or gallery results are only
        // logged, and currentPhotoFile is not read here.
        if (resultCode == RESULT_OK) {
            if (requestCode == XPermissionManager.REQUEST_TAKE_PHOTO) {
                // 只记录日志,不处理结果
                LogUtils.d("MainActivity", "拍照结果回传,Phase 0.7 由 H5 permission.* 接管");
            } else if (requestCode == XPermissionManager.REQUEST_PICK_IMAGE) {
                // 只记录日志,不处理结果
                LogUtils.d("MainActivity", "相册选择结果回传,Phase 0.7 由 H5 permission.* 接管");
            }
        }
    }


    /**
     * 付费成功后，延迟500ms检查wasvip
     * 包含重试机制：如果wasvip为null，每秒查一次，最多查3次
     */
    public void onPaymentSuccess() {
        // Starts the check after 500 ms with retry count 0.
        onPaymentSuccess(500, 0);
    }
    
    /**
     * 付费成功后检查wasvip状态（内部方法，支持重试）
     */
    private void onPaymentSuccess(long delayMs, int retryCount) {
        // Trace: the first check runs at 500 ms with count 0. Each null wasvip reposts with
        // count+1 after 1000 ms until count 3, where the count test fails and the else branch
        // logs, so at most four refreshes run. A non-null value other than 1 ends in the else
        // branch at once, and a refresh error is only logged and not retried.
        final int maxRetryCount = 3;
        final long retryInterval = 1000;
        
        LogUtils.d("MainActivity", "付费成功，检查wasvip并替换为H5 Fragment (延迟=" + delayMs + "ms, 重试次数=" + retryCount + ")");
        
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                // 调用接口获取用户信息
                UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
                    @Override
                    public void onSuccess(SzkjUserRespAPPVO userInfo) {
                        Integer wasvip = userInfo.getWasvip();
                        LogUtils.d("MainActivity", "检查wasvip状态: wasvip=" + wasvip + " (重试次数=" + retryCount + ")");
                        
                        // The null check must come first because wasvip is an Integer and
                        // comparing it with 1 unboxes it.
                        if (wasvip != null && wasvip == 1) {
                            LogUtils.d("MainActivity", "wasvip=1，替换为H5 Fragment");
                        } else if (retryCount < maxRetryCount && wasvip == null) {
                            // wasvip为null且还有重试次数，延迟1秒后重试
                            LogUtils.d("MainActivity", "wasvip=null，延迟1秒后重试 (剩余重试次数=" + (maxRetryCount - retryCount) + ")");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 递归调用重试
                                    onPaymentSuccess(0, retryCount + 1);
                                }
                            }, retryInterval);
                        } else {
                            LogUtils.d("MainActivity", "wasvip=" + wasvip + "，保持原Fragment，调用Fragment的onPaymentSuccess");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        LogUtils.e("MainActivity", "获取用户信息失败: " + msg);
                    }
                });
            }
        };
        
        // A zero delay, which the retries use, runs the refresh at once on the calling thread;
        // retries already run on the main looper.
        if (delayMs > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(checkTask, delayMs);
        } else {
            // 立即执行
            checkTask.run();
        }
    }
}
