/*
 * Hosts the app's main screen: a bottom navigation bar with five fixed tabs, each backed by one
 * fragment kept in a single container and switched by hide and show instead of replace. Startup
 * loads a category tab list from the server and probes each tab for content. The five menu entries
 * stay the same whatever that probe finds. The mine fragment's photo requests are routed here to
 * camera and gallery intents behind runtime permission requests, and their results are handed back
 * to it. Points are refreshed on resume, and token monitoring starts in onCreate and stops in
 * onDestroy. currentFragment is the shared state that every tab switch reads and then updates.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.databinding.ActivityMainWeibaoBinding;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateInfo;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NetworkMonitor;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LoadingDialog;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ObfuscationHelper;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.HomeH5Fragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQMineFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQPhotoBFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoBFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQWorkFragment;
import com.zalberio.nfghddfg.vest.weibao.utils.AppUpdateManager;
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager;
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.MemoryOptimizer;
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenExpirationManager;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenRefreshManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager;
import com.hjq.permissions.OnPermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseActivity with this screen's generated binding type, so the inherited binding field
 * used throughout gives typed access to bottomNavigation, btnGetPoints, tvGetPoints and the root
 * view.
 */
public class MainActivity extends BaseActivity<ActivityMainWeibaoBinding> {

    // 双击返回退出相关变量
    private long firstBackPressTime = 0;
    /**
     * Worked example: a first press at t=10000 stores 10000 and shows a toast. A press at 11500
     * differs by 1500, which is not above 2000, so the app exits. A press at 12500 instead differs
     * by 2500, so it is treated as a new first press. Because the field starts at 0, the first
     * press after launch always counts as a first press.
     */
    private static final long BACK_PRESS_INTERVAL = 2000; // 2秒内连按两次返回键才退出
    
    // 积分刷新相关变量
    private long lastPointsRefreshTime = 0;
    /**
     * onResume refreshes only when more than this many milliseconds have passed since the last
     * accepted refresh. Two resumes 800 ms apart therefore trigger a single refresh.
     */
    private static final long POINTS_REFRESH_INTERVAL = 1000; // 最小刷新间隔1秒

    /**
     * Tab order is home (videoFragment), face swap (photoFragment), images (playFragment), works,
     * mine. Each field is either the fragment the FragmentManager restored under its tag or a new
     * instance created in initFragments.
     */
    private Fragment videoFragment, photoFragment, playFragment, workFragment, mineFragment;
    /**
     * The fragment currently shown. The switch methods hide it and show the new one. It is null
     * only until initFragments assigns videoFragment.
     */
    private Fragment currentFragment;
    private LoadingDialog loadingDialog;
    
    // 动态Tab相关
    private List<SzkjModuleCategoryRespAPPVO> tabList = new ArrayList<>();
    /**
     * Holds the unfiltered server order so getTabIdByIndex keeps stable indexes. tabList, by
     * contrast, is later replaced with only the tabs that passed filterEmptyTabs.
     */
    private List<SzkjModuleCategoryRespAPPVO> originalTabList = new ArrayList<>(); // 保存原始的tab列表
    private CategoryDataManager categoryDataManager = new CategoryDataManager();
    
    // Token过期管理器
    private TokenExpirationManager tokenExpirationManager;
    
    // Token刷新管理器
    private TokenRefreshManager tokenRefreshManager;
    
    // 相机权限相关
    private XPermissionManager permissionManager = XPermissionManager.Companion.getInstance();
    /**
     * Set just before the camera is launched and read in onActivityResult, so it must stay
     * untouched while the camera activity is open.
     */
    private File currentPhotoFile; // 当前拍照文件

    /**
     * Inflates this screen's generated binding; the inherited binding field that the other methods
     * use is of this type.
     */
    @Override
    protected ActivityMainWeibaoBinding getViewBinding(LayoutInflater inflater) {
        return ActivityMainWeibaoBinding.inflate(inflater);
    }

    /**
     * The order matters: the tab list request starts first, and the fragments are created and
     * committed before the navigation listener is attached, because the listener passes the
     * fragment fields directly to the switch methods.
     */
    @Override
    protected void initView() {
        
        // 混淆功能：主业务逻辑处理
        try {
            // 执行一些表面无用的操作，增加代码复杂度
            ObfuscationHelper helper = new ObfuscationHelper(this);
            // These calls' return values are discarded, and the surrounding catch swallows any
            // exception so the rest of initView always runs.
            helper.performDummyOperation();
            helper.validateData("main_activity_init");
            
            // 网络监控
            NetworkMonitor networkMonitor = new NetworkMonitor(this);
            networkMonitor.isNetworkAvailable();
            networkMonitor.recordRequest();
            
            // 性能跟踪
            PerformanceTracker performanceTracker = new PerformanceTracker(this);
            performanceTracker.startTracking("main_init");
            
        } catch (Exception e) {
        }

        // 加载动态Tab列表
        loadTabList();
        
        // Must run before any tab can be tapped; otherwise the switch methods would receive null
        // fragment fields.
        initFragments();

        // Each known item switches to its fragment and records a tab-click event with its label.
        // The face-swap item goes through switchFragmentWithTabId, which also pushes tab id 0 into
        // that fragment. Returning true lets the bar mark the item as selected, while false for an
        // unknown id leaves the selection unchanged.
        binding.bottomNavigation.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_video) {
                // 首页 - 使用H5版本的Fragment
                switchFragment(videoFragment);
                // 埋点：Tab点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "首页");
                return true;
            } else if (itemId == R.id.navigation_photo) {
                // 换脸 - 使用新的Fragment，传递对应的tabId
                switchFragmentWithTabId(photoFragment, 0); // 第一个tab对应换脸
                // 埋点：Tab点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "换脸");
                return true;
            } else if (itemId == R.id.navigation_play) {
                // 图片
                switchFragment(playFragment);
                // 埋点：Tab点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "图片");
                return true;
            } else if (itemId == R.id.navigation_work) {
                // 作品
                switchFragment(workFragment);
                // 埋点：Tab点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "作品集");
                return true;
            } else if (itemId == R.id.navigation_mine) {
                // 我的
                switchFragment(mineFragment);
                // 埋点：Tab点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "我的");
                return true;
            }

            return false;
        });

        // 设置自定义图标和标题
        Menu menu = binding.bottomNavigation.getMenu();
        // Titles and icons come from code, so they override whatever the menu resource declares
        // for these five ids.
        setupBottomNavIcons(menu);

        // 显示前5个菜单项（前3个Tab + 作品 + 我的）
        for (int i = 0; i < menu.size(); i++) {
            // Items at index 0 to 4 are shown and any item at index 5 or later is hidden. With a
            // menu of exactly five items, nothing is hidden.
            if (i < 5) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }

        // 设置底部导航栏背景色和点击效果
        binding.bottomNavigation.setItemRippleColor(null);
        
        // 设置底部导航栏条目背景为透明
        binding.bottomNavigation.setItemBackground(null);

        // 设置图标颜色为null，这样会使用Menu资源文件中的原始颜色
        binding.bottomNavigation.setItemIconTintList(null);
        
        // 禁用底部导航栏的长按功能，防止背景图片跟随手指
        binding.bottomNavigation.setLongClickable(false);
        // Together with the null ripple and item background set above, this removes the touch
        // feedback the bar would otherwise draw.
        binding.bottomNavigation.setOnLongClickListener(null);

        // 重建时显示的是默认 Tab,导航栏不恢复旧的选中项
        binding.bottomNavigation.setSaveEnabled(false);

        // 设置导航栏透明
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Created once here and kept in a field for the activity's lifetime.
        loadingDialog = new LoadingDialog(this);
        
        // 初始化积分按钮
        initGetPointsButton();
        
        // 切换到视频 Fragment 显示（第一个Tab）
        binding.getRoot().post(() -> {
            // Runs after the current main-thread message, once the initial transaction from
            // initFragments has been queued. In the usual case currentFragment is still the home
            // fragment, so it is added under tag "video" if needed and forced visible. If a tab
            // was tapped before this ran, switchFragment returns the screen to home instead.
            if (currentFragment != null && currentFragment == videoFragment) {
                // 强制显示首页Fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (videoFragment != null && !videoFragment.isAdded()) {
                    transaction.add(R.id.nav_host_fragment, videoFragment, "video");
                }
                transaction.show(videoFragment);
                transaction.commit();
            } else {
                switchFragment(videoFragment);
            }
        });
        
        // 记录首页埋点
        UmengEventTracker.INSTANCE.trackHomePage(this);
    }
    
    /**
     * 设置底部导航栏图标
     */
    private void setupBottomNavIcons(Menu menu) {
        // Each lookup is null-checked, so an id missing from the menu resource is simply skipped
        // rather than crashing.
        LogUtils.d("MainActivity", "设置底部导航栏图标");
        
        // 首页
        MenuItem videoItem = menu.findItem(R.id.navigation_video);
        if (videoItem != null) {
            videoItem.setIcon(R.drawable.ic_one);
            videoItem.setTitle("首页");
        }
        
        // 换脸
        MenuItem photoItem = menu.findItem(R.id.navigation_photo);
        if (photoItem != null) {
            photoItem.setIcon(R.drawable.ic_two);
            photoItem.setTitle("换脸");
        }
        
        // 图片
        MenuItem playItem = menu.findItem(R.id.navigation_play);
        if (playItem != null) {
            playItem.setIcon(R.drawable.ic_three);
            playItem.setTitle("图片");
        }
        
        // 作品
        MenuItem workItem = menu.findItem(R.id.navigation_work);
        if (workItem != null) {
            workItem.setIcon(R.drawable.ic_four);
            workItem.setTitle("作品");
        }
        
        // 我的
        MenuItem mineItem = menu.findItem(R.id.navigation_mine);
        if (mineItem != null) {
            mineItem.setIcon(R.drawable.ic_five);
            mineItem.setTitle("我的");
        }
        
        LogUtils.d("MainActivity", "已设置图标和标题（首页、换脸、图片、作品、我的）");
    }
    
    /**
     * 初始化获取积分按钮
     */
    private void initGetPointsButton() {
        // 检查是否应该显示获取积分按钮
        checkAndShowGetPointsButton();
        
        // 设置点击监听器
        binding.btnGetPoints.setOnClickListener(v -> {
            handleGetPointsClick();
        });
    }
    
    /**
     * 检查并显示获取积分按钮
     */
    private void checkAndShowGetPointsButton() {
        // OPPO渠道不显示获取积分按钮
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            // For the channel ChannelUtils flags, both views are hidden and the membership lookup
            // is skipped. In the remaining two branches, member and non-member, the views are also
            // hidden, so the button and its label end up GONE on every path.
            LogUtils.d("MainActivity", "OPPO渠道，隐藏积分获取按钮");
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
            return;
        }
        
        // 检查用户是否为活跃会员
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        if (userInfoManager.isActiveMember()) {
            // VIP用户不显示获取积分按钮
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        } else {
            // 非VIP用户目前也不显示获取积分按钮
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        }
    }
    
    /**
     * 刷新积分显示
     */
    private void refreshPointsDisplay() {
        // Does nothing without a user access token. Otherwise it fetches fresh user info and asks
        // the face-swap fragment to redraw its points.
        LogUtils.d("MainActivity", "刷新积分显示");
        
        // 检查是否有有效的token
        if (!TokenManager.hasUserAccessToken()) {
            LogUtils.d("MainActivity", "没有有效token，跳过积分刷新");
            return;
        }
        
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        
        // 直接从接口获取最新的用户信息
        userInfoManager.refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO userData) {
                LogUtils.d("MainActivity", "用户信息刷新成功，最新积分: " + userData.getPoints());
                
                // 通知当前Fragment刷新积分显示
                runOnUiThread(() -> {
                    // Only photoFragment is notified. The instanceof checks pick whichever of the
                    // two template fragment types it actually is, and any other type is ignored.
                    if (photoFragment != null) {
                        if (photoFragment instanceof QQVideoBFragment) {
                            ((QQVideoBFragment) photoFragment).refreshPoints();
                        } else if (photoFragment instanceof QQPhotoBFragment) {
                            ((QQPhotoBFragment) photoFragment).refreshPoints();
                        }
                    }
                });
            }
            
            @Override
            public void onError(int code, String msg) {
                LogUtils.e("MainActivity", "刷新用户信息失败: " + msg);
                
                // 如果是401/403错误或token相关错误，不触发Fragment刷新
                if (code == 401 || code == 403 || (msg != null && (msg.contains("token") || msg.contains("账号未登录") || msg.contains("未登录")))) {
                    LogUtils.w("MainActivity", "检测到token过期错误（code=" + code + ", msg=" + msg + "），跳过Fragment刷新");
                    return;
                }
                
                // 仍然通知Fragment刷新，让它使用当前积分
                runOnUiThread(() -> {
                    if (photoFragment != null) {
                        if (photoFragment instanceof QQVideoBFragment) {
                            ((QQVideoBFragment) photoFragment).refreshPoints();
                        } else if (photoFragment instanceof QQPhotoBFragment) {
                            ((QQPhotoBFragment) photoFragment).refreshPoints();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * 处理获取积分按钮点击
     */
    private void handleGetPointsClick() {
        // Ignored for the flagged channel. Otherwise it records an ad click for the points slot
        // and shows a text-less loading dialog; nothing in this method dismisses that dialog.
        LogUtils.d("MainActivity", "用户点击获取积分按钮");
        
        // OPPO渠道不处理积分获取
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            LogUtils.d("MainActivity", "OPPO渠道，不处理积分获取点击");
            return;
        }
        
        // 埋点：广告被点击（积分广告位）
        com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker.INSTANCE.trackVideoClick(this, "ad_point");
        
        // 显示无文字Loading
        LoadingDialogUtils.showWithoutText(this);
    }

    private void initFragments() {
        // Looking fragments up by tag first means that after recreation the restored instances are
        // reused instead of duplicated, and the tags used here must match the ones used when
        // adding them below.
        LogUtils.d("MainActivity", "初始化Fragment");
        
        // 首页使用H5版本的Fragment
        videoFragment = getSupportFragmentManager().findFragmentByTag("video");
        if (videoFragment == null) {
            videoFragment = new HomeH5Fragment();
        }
        
        // 创建换脸Fragment
        photoFragment = getSupportFragmentManager().findFragmentByTag("photo");
        if (photoFragment == null) {
            photoFragment = new QQVideoBFragment();
        }
        playFragment = getSupportFragmentManager().findFragmentByTag("play");
        if (playFragment == null) {
            playFragment = new QQPhotoBFragment();
        }
        workFragment = getSupportFragmentManager().findFragmentByTag("work");
        if (workFragment == null) {
            workFragment = new QQWorkFragment();
        }
        mineFragment = getSupportFragmentManager().findFragmentByTag("mine");
        if (mineFragment == null) {
            mineFragment = new QQMineFragment();
        }
        
        LogUtils.d("MainActivity", "使用：首页(H5)、换脸(VideoBFragment)、图片(QQPhotoBFragment)、作品、我的");

        // 设置QQMineFragment的照片处理回调
        ((QQMineFragment) mineFragment).setOnPhotoActionListener(new QQMineFragment.OnPhotoActionListener() {
            @Override
            public void onTakePhoto() {
                handleTakePhoto();
            }
            
            @Override
            public void onPickImage() {
                handlePickImage();
            }

            @Override
            public void onRequestCameraPermission() {
                requestCameraPermission();
            }

            @Override
            public void onRequestStoragePermission() {
                requestStoragePermission();
            }
        });

        // 添加所有Fragment到容器中（使用hide/show方式切换）
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adding a fragment that is already added makes the FragmentManager throw, so each
        // fragment is added only when isAdded is false, which is the case on a fresh start.
        if (!videoFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, videoFragment, "video");
        }
        if (!photoFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, photoFragment, "photo");
        }
        if (!playFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, playFragment, "play");
        }
        if (!workFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, workFragment, "work");
        }
        if (!mineFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, mineFragment, "mine");
        }
        
        // 初始隐藏首页以外的Fragment
        transaction.hide(photoFragment);
        transaction.hide(playFragment);
        transaction.hide(workFragment);
        transaction.hide(mineFragment);
        
        // 显示首页
        transaction.show(videoFragment);
        // All adds, hides and the show go in one transaction, so the container never shows more
        // than the home fragment after this commit.
        transaction.commit();

        // Recorded so that the first tab switch knows to hide the home fragment.
        currentFragment = videoFragment;
        LogUtils.d("MainActivity", "Fragment初始化完成，当前Fragment: " + (videoFragment != null ? videoFragment.getClass().getSimpleName() : "null"));
    }

    /**
     * 加载动态Tab列表
     */
    private void loadTabList() {
        // The request is asynchronous; tabs only affect later tab-id lookups and filtering, not
        // the fixed five-item menu. A load error is only logged, which leaves both lists empty.
        categoryDataManager.getTabList(new CategoryDataManager.TabListCallback() {
            @Override
            public void onSuccess(List<SzkjModuleCategoryRespAPPVO> list) {
                // 同时更新原始列表和显示列表
                originalTabList.clear();
                // originalTabList keeps the full list for index lookups, while tabList is filtered
                // next and then overwritten by updateTabDisplay.
                originalTabList.addAll(list);
                tabList.clear();
                tabList.addAll(list);
                // Logs the count and each tab's name and id, then starts the per-tab content
                // check.
                LogUtils.d("MainActivity", "Tab列表加载成功，数量: " + tabList.size());
                
                // 输出tabList的详细信息
                for (int i = 0; i < tabList.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = tabList.get(i);
                    LogUtils.d("MainActivity", "Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 开始过滤空tab
                filterEmptyTabs();
            }

            @Override
            public void onError(String msg) {
                LogUtils.e("MainActivity", "Tab列表加载失败: " + msg);
            }
        });
    }

    /**
     * 自动过滤内容为空的tab
     */
    private void filterEmptyTabs() {
        LogUtils.d("MainActivity", "开始自动过滤空tab");
        
        // Filled in whatever order the asynchronous checks finish, so it is re-sorted into server
        // order before it is used.
        List<SzkjModuleCategoryRespAPPVO> validTabs = new ArrayList<>();
        // A one-element array gives the anonymous callbacks a counter they can increment, since
        // captured locals must be effectively final.
        int[] checkedCount = {0}; // 用于跟踪已检查的tab数量
        
        // 检查所有tab
        int checkCount = tabList.size();
        
        // With no tabs there is nothing to wait for. The method returns before the completion
        // runnable is defined, so updateTabDisplay is not called and tabList stays empty.
        if (checkCount == 0) {
            LogUtils.w("MainActivity", "Tab列表为空，无需过滤");
            return;
        }
        
        for (int i = 0; i < checkCount; i++) {
            SzkjModuleCategoryRespAPPVO tab = tabList.get(i);
            Long tabId = tab.getId();
            String tabName = tab.getName();
            
            // One category request is started per tab. A tab is kept only if its first
            // sub-category has at least one module; every other outcome, including request errors,
            // drops it.
            LogUtils.d("MainActivity", "检查Tab[" + i + "]: " + tabName + " (ID: " + tabId + ")");
            
            // 检查该tab下是否有内容（模板数量）
            categoryDataManager.getCategoryList(tabId, new CategoryDataManager.CategoryListCallback() {
                @Override
                public void onSuccess(List<SzkjModuleCategoryRespAPPVO> categories) {
                    LogUtils.d("MainActivity", "Tab[" + tabName + "] 二级分类数量: " + categories.size());
                    
                    // A tab with no sub-categories is counted as checked but never added to
                    // validTabs.
                    if (categories.isEmpty()) {
                        LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有二级分类，将被过滤");
                        checkedCount[0]++;
                        checkFilterComplete.run();
                        return;
                    }
                    
                    // 检查第一个二级分类下是否有模板
                    SzkjModuleCategoryRespAPPVO firstCategory = categories.get(0);
                    Long categoryId = firstCategory.getId();
                    String categoryName = firstCategory.getName();
                    
                    LogUtils.d("MainActivity", "检查Tab[" + tabName + "] 下的分类[" + categoryName + "] (ID: " + categoryId + ")");
                    
                    // Only the first sub-category is probed, using page 1 with a page size of
                    // 1000. A single returned module is enough to keep the tab.
                    categoryDataManager.getModuleList(tabId, categoryId, 1, 1000, new CategoryDataManager.ModuleListCallback() {
                        @Override
                        public void onSuccess(List<SzkjModuleRespAPPVO> templates) {
                            LogUtils.d("MainActivity", "Tab[" + tabName + "] 分类[" + categoryName + "] 模板数量: " + templates.size());
                            
                            if (!templates.isEmpty()) {
                                LogUtils.d("MainActivity", "Tab[" + tabName + "] 有模板内容，保留该tab");
                                validTabs.add(tab);
                            } else {
                                LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有模板内容，将被过滤");
                            }
                            
                            // Every path through these callbacks increments the counter once per
                            // tab, so the count reaches checkCount only after all tabs have
                            // answered, failures included.
                            checkedCount[0]++;
                            checkFilterComplete.run();
                        }

                        @Override
                        public void onError(String msg) {
                            LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取模板列表失败: " + msg);
                            checkedCount[0]++;
                            checkFilterComplete.run();
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取二级分类失败: " + msg);
                    checkedCount[0]++;
                    checkFilterComplete.run();
                }
            });
        }
        
        // 定义检查完成后的处理逻辑
        checkFilterComplete = () -> {
            // Runs on each completion but acts only once every tab has reported.
            if (checkedCount[0] >= checkCount) {
                LogUtils.d("MainActivity", "Tab过滤完成");
                LogUtils.d("MainActivity", "原始前3个tab数量: " + checkCount);
                LogUtils.d("MainActivity", "有效前3个tab数量: " + validTabs.size());
                
                // 保持原始顺序：按照tabList中的顺序来排列validTabs
                List<SzkjModuleCategoryRespAPPVO> orderedValidTabs = new ArrayList<>();
                // Reorders by id to restore server order. Worked example: tabs A, B, C answer in
                // the order C, A, with B dropped. validTabs is then [C, A], and the result is [A,
                // C].
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    for (SzkjModuleCategoryRespAPPVO validTab : validTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            orderedValidTabs.add(validTab);
                            break;
                        }
                    }
                }
                
                // 输出有效tab列表
                for (int i = 0; i < orderedValidTabs.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = orderedValidTabs.get(i);
                    LogUtils.d("MainActivity", "有效Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 输出被过滤掉的tab
                List<String> filteredTabNames = new ArrayList<>();
                // Any tab whose id is missing from the ordered valid list counts as filtered; the
                // names are collected for the log only.
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    boolean isValid = false;
                    for (SzkjModuleCategoryRespAPPVO validTab : orderedValidTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        filteredTabNames.add(originalTab.getName());
                    }
                }
                
                // The list is joined into a comma-separated line; an empty list logs that every
                // tab had content.
                if (!filteredTabNames.isEmpty()) {
                    LogUtils.d("MainActivity", "被过滤的tab: " + String.join(", ", filteredTabNames));
                } else {
                    LogUtils.d("MainActivity", "所有tab都有内容，无需过滤");
                }
                
                // 更新tabList和底部导航栏
                updateTabDisplay(orderedValidTabs);
            }
        };
    }
    
    /**
     * Assigned at the end of filterEmptyTabs and read by every tab-check callback when it
     * finishes.
     */
    private Runnable checkFilterComplete;

    /**
     * 更新Tab显示
     */
    private void updateTabDisplay(List<SzkjModuleCategoryRespAPPVO> validTabs) {
        // Replaces tabList with the filtered tabs. The five menu items are set visible and given
        // fixed titles whatever validTabs contains; its size is only logged. The current selection
        // is left as it is.
        LogUtils.d("MainActivity", "=== 更新Tab显示 ===");
        
        // 更新tabList，只包含有效的tab
        tabList.clear();
        tabList.addAll(validTabs);
        
        // 更新底部导航栏
        Menu menu = binding.bottomNavigation.getMenu();
        LogUtils.d("MainActivity", "更新底部导航栏，前3个tab有效数量: " + validTabs.size());
        
        // 前3个固定为：首页、换脸、图片
        menu.findItem(R.id.navigation_video).setVisible(true);
        // These findItem calls use the result without a null check, so all five ids must exist in
        // the menu resource.
        menu.findItem(R.id.navigation_video).setTitle("首页");
        menu.findItem(R.id.navigation_photo).setVisible(true);
        menu.findItem(R.id.navigation_photo).setTitle("换脸");
        menu.findItem(R.id.navigation_play).setVisible(true);
        menu.findItem(R.id.navigation_play).setTitle("图片");
        
        // 确保作品和我的tab可见
        menu.findItem(R.id.navigation_work).setVisible(true);
        menu.findItem(R.id.navigation_work).setTitle("作品");
        menu.findItem(R.id.navigation_mine).setVisible(true);
        menu.findItem(R.id.navigation_mine).setTitle("我的");
        
        LogUtils.d("MainActivity", "已设置固定标题（首页、换脸、图片、作品、我的）");
        
        // 不需要重置选中状态，保持当前状态
        LogUtils.d("MainActivity", "固定显示5个tab，保持当前状态");
        
        LogUtils.d("MainActivity", "Tab显示更新完成");
    }

    /**
     * 根据tabId切换Fragment
     */
    private void switchFragmentWithTabId(Fragment fragment, int position) {
        // Selecting the tab that is already shown does nothing, so no transaction or tab id is
        // sent.
        if (currentFragment != fragment) {
            showInterstitialAdOnTabSwitch();
            
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Unlike switchFragment, this hides currentFragment without a null check; it relies on
            // initFragments having already set the field.
            transaction.hide(currentFragment);
            transaction.show(fragment);
            currentFragment = fragment;
            transaction.commit();

            // 设置对应的tabId
            Long tabId = getTabIdByFragment(fragment);
            // tabId comes from getTabIdByFragment, so for photoFragment it is always 0. When an id
            // is found, the instanceof checks pass it to whichever of the two template fragment
            // types the target is.
            if (tabId != null) {
                LogUtils.d("MainActivity", "切换到Fragment: " + fragment.getClass().getSimpleName() + ", tabId: " + tabId);
                if (fragment instanceof QQVideoBFragment) {
                    ((QQVideoBFragment) fragment).setTabId(tabId);
                } else if (fragment instanceof QQPhotoBFragment) {
                    ((QQPhotoBFragment) fragment).setTabId(tabId);
                }
            } else {
                LogUtils.w("MainActivity", "无法获取Fragment对应的tabId: " + fragment.getClass().getSimpleName());
            }
        }
    }

    /**
     * 根据Fragment获取对应的tabId
     */
    private Long getTabIdByFragment(Fragment fragment) {
        // The face-swap fragment always maps to 0, and the images fragment maps to the second
        // server tab's id. Any other fragment gets null.
        if (fragment == photoFragment) {
            return 0L; // 换脸页面使用ID为0
        } else if (fragment == playFragment) {
            // 图片页面使用第二个tab的ID
            return getTabIdByIndex(1);
        }
        return null;
    }

    /**
     * 根据索引获取对应的tabId
     */
    private Long getTabIdByIndex(int index) {
        // Index 1 needs at least two loaded tabs. With only one tab, or before the list has
        // loaded, the result is null.
        if (index < originalTabList.size()) {
            return originalTabList.get(index).getId();
        }
        return null;
    }

    private void switchFragment(Fragment fragment) {
        // Also a no-op when the target is already shown. The null check on currentFragment covers
        // a call before initFragments has set it.
        if (currentFragment != fragment) {
            showInterstitialAdOnTabSwitch();
            
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            
            // 使用hide/show方式切换Fragment
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            
            transaction.show(fragment);
            currentFragment = fragment;
            transaction.commit();
        }
    }
    
    /**
     * tab切换时的插屏广告检查（会员跳过）
     */
    private void showInterstitialAdOnTabSwitch() {
        // VIP用户不展示广告
        if (UserInfoManager.Companion.getInstance().isActiveMember()) {
            // Called before every real tab switch; for an active member it logs and returns early.
            LogUtils.d("MainActivity", "用户是会员，不展示tab切换的插屏广告");
            return;
        }
        
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Token managers are set up only after super.onCreate has run, and monitoring is stopped
        // again in onDestroy.
        super.onCreate(savedInstanceState);
        
        // 初始化TokenExpirationManager
        initTokenExpirationManager();
    }

    /**
     * 初始化更新检查器
     */
    private void initUpdateChecker() {
        // The listener shows the update dialog when a newer version is reported; the other two
        // outcomes are only logged.
        appUpdateManager = new AppUpdateManager(this);
        appUpdateManager.setOnUpdateListener(new AppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(UpdateInfo info) {
                LogUtils.d("MainActivity", "收到更新可用回调: " + info.toString());
                // MainActivity.this is needed because a bare this would refer to the anonymous
                // listener rather than the activity.
                appUpdateManager.showUpdateDialog(info, MainActivity.this);
            }

            @Override
            public void onNoUpdate() {
                LogUtils.d("MainActivity", "No new version found.");
            }

            @Override
            public void onUpdateError(String err) {
                LogUtils.e("MainActivity", "Update check failed: " + err);
            }
        });
    }

    private AppUpdateManager appUpdateManager;
    
    /**
     * 检查应用更新
     */
    private void update() {
        // 延迟检查，避免影响启动速度
        new Handler().postDelayed(() -> {
            // Runs 300 ms later and skips the check if the manager was never created or the
            // activity is finishing or already destroyed by then.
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
        // Re-applies the points button visibility on every resume, since membership may have
        // changed while the screen was away.
        super.onResume();
        
        // 检查积分按钮显示状态
        checkAndShowGetPointsButton();
        
        // 刷新积分显示
        long currentTime = System.currentTimeMillis();
        // Worked example: resumes at 10000 and 10600 differ by 600 ms, so the second one skips the
        // refresh; a resume at 11200 differs by 1200 from 10000 and refreshes.
        if (currentTime - lastPointsRefreshTime > POINTS_REFRESH_INTERVAL) {
            LogUtils.d("MainActivity", "onResume - 刷新积分显示");
            lastPointsRefreshTime = currentTime;
            
            // 延迟刷新，避免影响其他初始化
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The refresh itself runs 500 ms later; the timestamp above is updated
                // immediately, so throttling counts from the resume, not from the refresh.
                refreshPointsDisplay();
            }, 500);
        }
        
        // 监控内存使用情况
        MemoryOptimizer.monitorMemory(this);

        // The token is checked both now and again inside the delayed task, because it may be
        // cleared during the 500 ms wait.
        if (tokenRefreshManager != null && TokenManager.hasUserAccessToken()) {
            // 延迟执行，给UI更多时间
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed() && TokenManager.hasUserAccessToken()) {
                    tokenRefreshManager.checkTokenValidityImmediately();
                }
            }, 500);
        }
    }
    
    /**
     * 双击返回退出应用
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // firstBackPressTime is only reset on a first press, so repeated slow presses each show
        // the toast again.
        if (currentTime - firstBackPressTime > BACK_PRESS_INTERVAL) {
            // 第一次按返回键
            firstBackPressTime = currentTime;
            ToastUtil.show(this, getString(R.string.press_again_to_exit));
        } else {
            // 第二次按返回键，退出应用
            super.onBackPressed();
            // Called after the default back handling so the activity is closed even if that
            // handling did not finish it.
            finish();
        }
    }
    
    
    /**
     * 处理拍照
     */
    private void handleTakePhoto() {
        // Without camera permission this asks for it instead; the grant callback calls this method
        // again, so the photo flow resumes after a full grant.
        if (!permissionManager.hasCameraPermission(this)) {
            requestCameraPermission();
            return;
        }
        
        try {
            // 创建临时文件用于保存拍照结果
            currentPhotoFile = permissionManager.createImageFile(this);
            Intent cameraIntent = permissionManager.openCamera(this, currentPhotoFile);
            if (cameraIntent != null) {
                // REQUEST_TAKE_PHOTO must match the camera branch in onActivityResult. The
                // photo file is kept in a field because the result Intent is not used to find the
                // picture.
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO);
            } else {
                // A null intent from the permission manager means the camera could not be opened,
                // and currentPhotoFile stays set to the created file.
                ToastUtil.show(this, "无法打开相机");
            }
        } catch (Exception e) {
            LogUtils.e("MainActivity", "拍照失败: " + e.getMessage());
            ToastUtil.show(this, "拍照失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理选择图片
     */
    private void handlePickImage() {
        // Mirrors handleTakePhoto: a missing storage permission is requested first, and a full
        // grant re-enters this method.
        if (!permissionManager.hasStoragePermission(this)) {
            requestStoragePermission();
            return;
        }
        
        try {
            Intent intent = permissionManager.openGallery(this);
            // REQUEST_PICK_IMAGE must match the gallery branch in onActivityResult, which reads
            // the picked image from data.getData().
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            LogUtils.e("MainActivity", "打开相册失败: " + e.getMessage());
            ToastUtil.show(this, "打开相册失败: " + e.getMessage());
        }
    }
    
    /**
     * 请求相机权限
     */
    private void requestCameraPermission() {
        // Only a full grant continues to the photo flow. A partial grant does nothing, and a
        // denial shows a message.
        permissionManager.requestCameraPermission(this, new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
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
    
    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // A full grant reopens the gallery flow; a denial is deliberately silent.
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
                // 存储权限被拒绝 - 不再提示
            }
        });
    }
    
    /**
     * 检查并请求位置权限
     * 只申请一次，如果已申请过或已有权限就不再弹出
     */
    private void checkAndRequestLocationPermission() {
        // OPPO渠道不申请定位权限
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            // Skipped for the flagged channel. Otherwise it asks at most once: an existing
            // permission or the saved request flag both return early.
            LogUtils.d("MainActivity", "OPPO渠道，不需要定位权限，跳过申请");
            return;
        }
        
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Persisted in shared preferences, so the at-most-once rule holds across app restarts.
        boolean hasRequestedLocation = prefs.getBoolean("has_requested_location_permission", false);
        
        // 检查是否已有权限
        boolean hasPermission = permissionManager.hasLocationPermission(this);
        LogUtils.d("MainActivity", "位置权限检查: hasPermission=" + hasPermission + ", hasRequested=" + hasRequestedLocation);
        
        // 如果已有权限，无需申请
        if (hasPermission) {
            LogUtils.d("MainActivity", "已有位置权限，无需申请");
            return;
        }
        
        // 如果已经申请过，不再重复申请
        if (hasRequestedLocation) {
            LogUtils.d("MainActivity", "已申请过位置权限，不再重复申请");
            return;
        }
        
        // 延迟一下再申请
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The 500 ms delay may outlive the activity, so the request is dropped if it is
            // finishing or destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            
            // The flag is saved before the dialog appears, so even an unanswered or interrupted
            // request counts as the one allowed attempt.
            LogUtils.d("MainActivity", "开始申请位置权限");
            
            // 标记已申请，避免重复申请
            prefs.saveBoolean("has_requested_location_permission", true);
            
            // 申请位置权限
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
        }, 500); // 延迟500ms
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK is handled; a cancelled camera or gallery returns without any message.
        if (resultCode == Activity.RESULT_OK) {
            // The camera branch trusts the file stored before launch and requires it to exist on
            // disk before handing it to the mine fragment.
            if (requestCode == XPermissionManager.REQUEST_TAKE_PHOTO) {
                // 拍照结果
                if (currentPhotoFile != null && currentPhotoFile.exists()) {
                    LogUtils.d("MainActivity", "拍照成功，文件路径: " + currentPhotoFile.getAbsolutePath());
                    // 将拍照结果传递给QQMineFragment处理
                    if (mineFragment instanceof QQMineFragment) {
                        ((QQMineFragment) mineFragment).handleTakePhotoResult(currentPhotoFile);
                    }
                } else {
                    ToastUtil.show(this, "拍照失败");
                }
            } else if (requestCode == XPermissionManager.REQUEST_PICK_IMAGE) {
                // 选择图片结果
                if (data != null && data.getData() != null) {
                    // Reached only when both the result Intent and its data URI are non-null;
                    // otherwise a failure toast is shown.
                    Uri imageUri = data.getData();
                    LogUtils.d("MainActivity", "选择图片成功，URI: " + imageUri.toString());
                    // 将图片URI传递给QQMineFragment处理
                    if (mineFragment instanceof QQMineFragment) {
                        ((QQMineFragment) mineFragment).handlePickImageResult(imageUri);
                    }
                } else {
                    ToastUtil.show(this, "选择图片失败");
                }
            }
        }
    }
    
    /**
     * 初始化TokenExpirationManager
     */
    private void initTokenExpirationManager() {
        // Both managers are obtained through getInstance, and the refresh manager checks the token
        // right away instead of waiting for the first onResume.
        tokenExpirationManager = TokenExpirationManager.getInstance(this);
        tokenExpirationManager.startMonitoring();
        
        // 启动Token刷新管理器
        tokenRefreshManager = TokenRefreshManager.getInstance(this);
        // 立即检查一次 Token 有效性
        tokenRefreshManager.checkTokenValidityImmediately();
        
        // 添加调试日志
        debugTokenStatus();
    }
    
    /**
     * 调试Token状态
     */
    private void debugTokenStatus() {
        // Logs only whether each token is present and the access token's length, never the token
        // values.
        String accessToken = TokenManager.getUserAccessToken();
        String refreshToken = TokenManager.getUserRefreshToken();
        
        LogUtils.d("MainActivity", "=== Token状态调试 ===");
        LogUtils.d("MainActivity", "AccessToken: " + (accessToken != null && !accessToken.isEmpty() ? "存在" : "不存在"));
        LogUtils.d("MainActivity", "RefreshToken: " + (refreshToken != null && !refreshToken.isEmpty() ? "存在" : "不存在"));
        
        if (accessToken != null && !accessToken.isEmpty()) {
            LogUtils.d("MainActivity", "AccessToken长度: " + accessToken.length());
        }
        LogUtils.d("MainActivity", "==================");
    }

    /**
     * 支付成功后的回调方法
     */
    public void onPaymentSuccess() {
        // Public entry point: the first check runs after 500 ms with retry count 0.
        onPaymentSuccess(500, 0);
    }
    
    /**
     * 支付成功后的回调方法
     * @param delayMs 延迟时间（毫秒）
     * @param retryCount 当前重试次数
     */
    private void onPaymentSuccess(long delayMs, int retryCount) {
        // Re-fetches user info to read wasvip. A value of 1 is only logged, a null value schedules
        // a retry, and any other value keeps the current fragment.
        LogUtils.d("MainActivity", "付费成功，检查wasvip并替换为H5 Fragment (延迟=" + delayMs + "ms, 重试次数=" + retryCount + ")");
        
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                // 获取最新的用户信息来检查wasvip状态
                UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
                    @Override
                    public void onSuccess(SzkjUserRespAPPVO userInfo) {
                        // Retries happen only while wasvip is null and retryCount is below 3.
                        // Starting from 0, that allows retries with counts 1, 2 and 3, so at most
                        // four fetches in total.
                        LogUtils.d("MainActivity", "检查wasvip状态: wasvip=" + userInfo.getWasvip() + " (重试次数=" + retryCount + ")");
                        
                        // 检查wasvip字段
                        if (userInfo.getWasvip() != null && userInfo.getWasvip() == 1) {
                            LogUtils.d("MainActivity", "wasvip=1，替换为H5 Fragment");
                        } else if (retryCount < 3 && userInfo.getWasvip() == null) {
                            // 如果wasvip为null，延迟1秒后重试（最多重试3次）
                            LogUtils.d("MainActivity", "wasvip=null，延迟1秒后重试 (剩余重试次数=" + (3 - retryCount) + ")");
                            // Each retry waits 1000 ms and then re-enters with delay 0, so its
                            // fetch starts as soon as this posted task runs.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onPaymentSuccess(0, retryCount + 1);
                                }
                            }, 1000);
                        } else {
                            // 其他值，保持原Fragment
                            LogUtils.d("MainActivity", "wasvip=" + userInfo.getWasvip() + "，保持原Fragment，调用Fragment的onPaymentSuccess");
                        }
                    }
                    
                    @Override
                    public void onError(int code, String msg) {
                        LogUtils.e("MainActivity", "获取用户信息失败: " + msg);
                    }
                });
            }
        };
        
        // A positive delay posts the check to the main looper; a zero delay runs it synchronously
        // on the caller's thread.
        if (delayMs > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(checkTask, delayMs);
        } else {
            checkTask.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the monitoring started in initTokenExpirationManager; the null check covers the
        // case where onCreate never reached that call.
        super.onDestroy();
        // 停止TokenExpirationManager监控
        if (tokenExpirationManager != null) {
            tokenExpirationManager.stopMonitoring();
        }
    }
}
