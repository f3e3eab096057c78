/*
 * Runs the app's main screen: a bottom bar with five fixed items, each tied to one of five
 * fragments that share one container and are switched by hide and show rather than replace.
 * onCreate starts token monitoring, and initView then builds the fragments, wires the bar and
 * requests the category tab list. Each tab in that list is then checked asynchronously for
 * sub-categories and modules, and the result only rewrites tabList, since the menu titles stay
 * fixed. The mine fragment sends photo and gallery requests here, which pass through permission
 * checks and startActivityForResult and come back through onActivityResult. onResume throttles a
 * user-info refresh and schedules a token check, and onPaymentSuccess re-polls user info until a
 * member flag arrives.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.databinding.ActivityMainWeibaoBinding;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NetworkMonitor;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LoadingDialog;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ObfuscationHelper;
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQAICreateFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQMineFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoBFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQWorkFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightFragment;
import com.zalberio.nfghddfg.vest.weibao.utils.AppUpdateManager;
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager;
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.MemoryOptimizer;
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenExpirationManager;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenRefreshManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面Activity
 * 包含底部导航栏和Fragment容器
 */
public class MainVestActivity extends BaseActivity<ActivityMainWeibaoBinding> {

    /**
     * The fragment now shown; switchFragment compares against it by identity, so switching to the
     * fragment already shown does nothing. initFragments sets it to aiCreateFragment.
     */
    private Fragment currentFragment;
    /**
     * initFragments fills all five fields, reusing fragments the FragmentManager already holds
     * under their tags, so after the activity is recreated these point at the framework's
     * instances and not at new copies.
     */
    private Fragment aiCreateFragment; // 百变玩法Fragment
    private Fragment videoFragment; // 视频Fragment
    private Fragment vestEightFragment; // 图片Fragment
    private Fragment workFragment; // 作品Fragment
    private Fragment mineFragment; // 我的Fragment

    /**
     * Starts at 0, so on the first back press the gap to the current clock is far above
     * BACK_PRESS_INTERVAL and the press only arms the exit.
     */
    private long firstBackPressTime = 0;
    private static final long BACK_PRESS_INTERVAL = 2000; // 2秒内再次点击返回键才退出
    
    /**
     * Starts at 0, so the first onResume always passes the POINTS_REFRESH_INTERVAL check and
     * schedules a refresh.
     */
    private long lastPointsRefreshTime = 0; // 上次积分刷新时间
    private static final long POINTS_REFRESH_INTERVAL = 1000; // 积分刷新间隔（1秒）
    
    /**
     * Set by handleTakePhoto just before the camera intent starts and read back in
     * onActivityResult. It is a plain field, so a value set before the activity is recreated is
     * not there afterwards.
     */
    private File currentPhotoFile; // 当前拍照文件

    /**
     * The working tab list. loadTabList fills it with every category, and updateTabDisplay later
     * replaces it with the subset that filterEmptyTabs kept.
     */
    private List<SzkjModuleCategoryRespAPPVO> tabList = new ArrayList<>();
    /**
     * Keeps the unfiltered server order for getTabIdByIndex, so an index there refers to the list
     * as loaded, not to the filtered tabList.
     */
    private List<SzkjModuleCategoryRespAPPVO> originalTabList = new ArrayList<>();
    private CategoryDataManager categoryDataManager = new CategoryDataManager();
    private LoadingDialog loadingDialog;
    private TokenExpirationManager tokenExpirationManager;
    private TokenRefreshManager tokenRefreshManager;
    private AppUpdateManager appUpdateManager;
    /**
     * One shared instance handles every permission check and request, and it also creates the
     * camera and gallery intents used below.
     */
    private XPermissionManager permissionManager = XPermissionManager.Companion.getInstance();

    @Override
    protected ActivityMainWeibaoBinding getViewBinding(LayoutInflater inflater) {
        return ActivityMainWeibaoBinding.inflate(inflater);
    }

    /**
     * Sets up the screen in a fixed order: helper calls, the tab request, fragments, the bar
     * listener, menu icons and visibility, default selection, bar styling, the loading dialog, the
     * points button and a deferred fragment check. The fragments must exist before the listener
     * can switch to them.
     */
    @Override
    protected void initView() {
        // 初始化代码混淆辅助类和性能监控
        try {
            // The results of these helper and monitor calls are thrown away. The catch swallows
            // any exception they raise, so the tab and fragment setup further down always runs.
            ObfuscationHelper obfuscationHelper = new ObfuscationHelper(this);
            obfuscationHelper.performDummyOperation();
            obfuscationHelper.validateData("main_activity_init");
            
            // 初始化网络监控
            NetworkMonitor networkMonitor = new NetworkMonitor(this);
            networkMonitor.isNetworkAvailable();
            networkMonitor.recordRequest();
            
            // 初始化性能监控
            PerformanceTracker performanceTracker = new PerformanceTracker(this);
            performanceTracker.startTracking("main_init");
        } catch (Exception e) {
            // 保护初始化不影响主流程
        }
        
        // Only starts an asynchronous request. Its callbacks may land after the rest of initView
        // has run, and the fragments do not depend on the result.
        loadTabList(); // 加载Tab列表
        initFragments(); // 初始化Fragment

        // 初始化底部导航：百变玩法、视频、图片、作品、我的
        // 使用硬编码ID，因为菜单项是在XML中定义的
        binding.bottomNavigation.setOnItemSelectedListener(item -> {
            // A known id switches fragments, logs a tab event and returns true, so the bar marks
            // the item as selected. Any other id returns false and the selection stays as it was.
            int itemId = item.getItemId();
            
            if (itemId == R.id.navigation_video) {
                // 百变玩法
                switchFragment(aiCreateFragment);
                // 埋点：Tab栏点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "百变玩法");
                return true;
                
            } else if (itemId == R.id.navigation_photo) {
                // 视频
                switchFragment(videoFragment);
                // 埋点：Tab栏点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "视频");
                return true;
            } else if (itemId == R.id.navigation_play) {
                // 图片 - 使用VestEightFragment类
                switchFragment(vestEightFragment);
                // 埋点：Tab栏点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "图片");
                return true;
            } else if (itemId == R.id.navigation_work) {
                // 作品
                switchFragment(workFragment);
                // 埋点：Tab栏点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "作品集");
                return true;
            } else if (itemId == R.id.navigation_mine) {
                // 我的
                switchFragment(mineFragment);
                // 埋点：Tab栏点击
                UmengEventTracker.INSTANCE.trackTabClick(this, "我的");
                return true;
            }
            
            return false;
        });

        // setupBottomNavIcons sets each item's icon and title by id. The loop after it then
        // decides visibility by position, not by id.
        android.view.Menu menu = binding.bottomNavigation.getMenu();
        
        // 为每个菜单项设置图标和标题（按XML顺序）
        setupBottomNavIcons(menu);
        
        // 显示所有菜单项（按XML顺序：百变玩法、视频、图片、作品、我的）
        // 如果menu有更多项，只显示前5个
        for (int i = 0; i < menu.size(); i++) {
            // Positions 0 to 4 are shown and any later ones hidden. With six items, for example,
            // index 5 gets setVisible(false).
            android.view.MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(i < 5);
        }
        
        // 默认选中"百变玩法"
        binding.bottomNavigation.setSelectedItemId(R.id.navigation_video);
        
        // 设置底部导航栏的Ripple为null（不带橙色背景）
        binding.bottomNavigation.setItemRippleColor(null);
        // Clearing the ripple, the item background and the icon tint lets the drawables set in
        // setupBottomNavIcons show their own colours.
        binding.bottomNavigation.setItemBackground(null);
        // 设置图标的TintList为null，让图标使用自己的颜色（不使用默认的主题颜色）
        binding.bottomNavigation.setItemIconTintList(null);
        
        // 禁用长按功能
        binding.bottomNavigation.setLongClickable(false);
        binding.bottomNavigation.setOnLongClickListener(null);

        // 重建时显示的是默认 Tab,导航栏不恢复旧的选中项
        binding.bottomNavigation.setSaveEnabled(false);
        
        // 设置导航栏背景透明
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        
        // 初始化loading对话框
        loadingDialog = new LoadingDialog(this);
        
        // 初始化获取积分按钮
        initGetPointsButton();
        
        // Posted so it runs after the current pass of the main thread's queue, when the commit
        // from initFragments has had a chance to run. It re-shows aiCreateFragment if it is
        // current, or switches to it otherwise.
        binding.getRoot().post(() -> {
            // 确保初始显示的Fragment是正确的
            if (currentFragment != null && currentFragment == aiCreateFragment) {
                // 如果AI Fragment正在显示，确保它被正确设置
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The isAdded check prevents a second add under the same tag. The show and commit
                // then run whether or not an add happened.
                if (aiCreateFragment != null && !aiCreateFragment.isAdded()) {
                    transaction.add(R.id.nav_host_fragment, aiCreateFragment, "aiCreate");
                }
                transaction.show(aiCreateFragment);
                transaction.commit();
            } else {
                // 否则切换到默认的aiCreate
                switchFragment(aiCreateFragment);
            }
        });
        
        // 埋点：首页展示
        UmengEventTracker.INSTANCE.trackHomePage(this);
        
    }
    
    /**
     * 设置底部导航栏图标和标题
     * 按照XML中的顺序为每个菜单项设置对应的图标
     */
    private void setupBottomNavIcons(android.view.Menu menu) {
        // Each lookup is null-checked, so a menu that lacks one of the five ids just skips that
        // item. updateTabDisplay does not do the same check.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "设置底部导航栏图标");
        
        // 百变玩法 -> navigation_video
        android.view.MenuItem videoItem = menu.findItem(R.id.navigation_video);
        if (videoItem != null) {
            videoItem.setIcon(R.drawable.ic_one);
            videoItem.setTitle("百变玩法");
        }
        
        // 视频 -> navigation_photo
        android.view.MenuItem photoItem = menu.findItem(R.id.navigation_photo);
        if (photoItem != null) {
            photoItem.setIcon(R.drawable.ic_two);
            photoItem.setTitle("视频");
        }
        
        // 图片 -> navigation_play
        android.view.MenuItem playItem = menu.findItem(R.id.navigation_play);
        if (playItem != null) {
            playItem.setIcon(R.drawable.ic_three);
            playItem.setTitle("图片");
        }
        
        // 作品 -> navigation_work
        android.view.MenuItem workItem = menu.findItem(R.id.navigation_work);
        if (workItem != null) {
            workItem.setIcon(R.drawable.ic_four);
            workItem.setTitle("作品");
        }
        
        // 我的 -> navigation_mine
        android.view.MenuItem mineItem = menu.findItem(R.id.navigation_mine);
        if (mineItem != null) {
            mineItem.setIcon(R.drawable.ic_five);
            mineItem.setTitle("我的");
        }
        
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "已设置图标和标题（百变玩法、视频、图片、作品、我的）");
    }

    /**
     * 初始化获取积分按钮
     */
    private void initGetPointsButton() {
        // 初始检查按钮显示状态
        checkAndShowGetPointsButton();

        // 设置按钮点击事件
        binding.btnGetPoints.setOnClickListener(v -> handleGetPointsClick());
    }

    /**
     * 检查获取积分按钮的显示状态（目前所有情况下都隐藏）
     */
    private void checkAndShowGetPointsButton() {
        // 检查是否是OPPO渠道，OPPO渠道隐藏获取积分按钮
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            // The channel check in ChannelUtils comes first and returns early, so the member
            // lookup below only runs for other channels.
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "OPPO渠道，隐藏积分获取按钮");
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
            return;
        }
        
        // Both member branches set the button and its label to GONE, so with the code as shown the
        // points button never becomes visible, on any channel.
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();

        if (userInfoManager.isActiveMember()) {
            // 会员：隐藏按钮
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        } else {
            // 非会员：同样隐藏按钮
            binding.btnGetPoints.setVisibility(View.GONE);
            binding.tvGetPoints.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新积分显示
     * 调用接口刷新用户信息
     */
    private void refreshPointsDisplay() {
        // Runs 500 ms after onResume. It returns right away when no user access token is stored,
        // so a logged-out user makes no request.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "刷新积分显示");
        
        // 检查是否有有效的accessToken
        if (!TokenManager.hasUserAccessToken()) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "没有有效token，跳过积分刷新");
            return;
        }
        
        // 刷新用户信息
        UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override
            public void onSuccess(com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO userInfo) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "用户信息刷新成功，最新积分: " + userInfo.getPoints());
                runOnUiThread(() -> {
                });
            }
            
            @Override
            public void onError(int code, String msg) {
                // A 401 or 403 code, or a message containing "token" or either not-logged-in
                // phrase, gets an extra warning log. Every error path only logs and leaves the
                // login state as it is.
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "刷新用户信息失败: " + msg);
                // token相关错误只记录日志，不在这里清除登录状态
                if (code == 401 || code == 403 || (msg != null && (msg.contains("token") || msg.contains("账号未登录") || msg.contains("未登录")))) {
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.w("MainActivity", "检测到token过期错误（code=" + code + ", msg=" + msg + "），跳过Fragment刷新");
                }
            }
        });
    }

    /**
     * 处理获取积分按钮点击
     */
    private void handleGetPointsClick() {
        // The channel is checked here as well as in checkAndShowGetPointsButton, so the click does
        // nothing on that channel even if the button is somehow shown.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "用户点击获取积分按钮");
        
        // OPPO渠道不处理积分获取点击（虽然按钮已隐藏，但为了保险起见再次检查）
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "OPPO渠道，不处理积分获取点击");
            return;
        }
        
        // 埋点：会员获取点击
        UmengEventTracker.INSTANCE.trackVideoClick(this, "ad_point");

        // 使用LoadingDialogUtils.showWithoutText显示纯转圈动画
        LoadingDialogUtils.showWithoutText(this);
    }

    /**
     * Reuses a fragment found under its tag, or else creates it, and adds to the container only
     * those not yet added. It hides four fragments, shows aiCreateFragment and makes it current,
     * all in one transaction.
     */
    private void initFragments() {
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "初始化Fragment");
        
        // After a configuration change the FragmentManager restores the fragments it had added.
        // Looking them up by tag avoids adding a second copy on top of each one.
        aiCreateFragment = getSupportFragmentManager().findFragmentByTag("aiCreate");
        if (aiCreateFragment == null) aiCreateFragment = new QQAICreateFragment();
        videoFragment = getSupportFragmentManager().findFragmentByTag("video");
        if (videoFragment == null) videoFragment = new QQVideoBFragment();
        vestEightFragment = getSupportFragmentManager().findFragmentByTag("vestEight");
        if (vestEightFragment == null) vestEightFragment = new VestEightFragment();
        workFragment = getSupportFragmentManager().findFragmentByTag("work");
        if (workFragment == null) workFragment = new QQWorkFragment();
        mineFragment = getSupportFragmentManager().findFragmentByTag("mine");
        if (mineFragment == null) mineFragment = new QQMineFragment();

        // The cast below requires the fragment under the "mine" tag to be a QQMineFragment. The
        // listener is set on every call because a restored fragment is a new instance that does
        // not carry the old one.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "使用：百变玩法(QQAICreateFragment)、视频(QQVideoFragment)、图片(VestEightFragment)、作品、我的");
        
        // 设置拍照/选图监听器
        ((QQMineFragment) mineFragment).setOnPhotoActionListener(new QQMineFragment.OnPhotoActionListener() {
            // Each callback only forwards to this activity's handler, so the permission and result
            // flow stays here while the fragment gets the result through handleTakePhotoResult or
            // handlePickImageResult.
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

        // 添加所有Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tags used here must match the findFragmentByTag lookups above and the tag "aiCreate"
        // in initView's posted check, or recreation would add duplicates.
        if (!aiCreateFragment.isAdded()) transaction.add(R.id.nav_host_fragment, aiCreateFragment, "aiCreate");
        if (!videoFragment.isAdded()) transaction.add(R.id.nav_host_fragment, videoFragment, "video");
        if (!vestEightFragment.isAdded()) transaction.add(R.id.nav_host_fragment, vestEightFragment, "vestEight");
        if (!workFragment.isAdded()) transaction.add(R.id.nav_host_fragment, workFragment, "work");
        if (!mineFragment.isAdded()) transaction.add(R.id.nav_host_fragment, mineFragment, "mine");
        
        // 默认显示百变玩法Fragment，隐藏其他
        transaction.hide(videoFragment);
        transaction.hide(vestEightFragment);
        transaction.hide(workFragment);
        transaction.hide(mineFragment);
        
        // hide and show only change visibility, so every fragment keeps its view and state between
        // tab switches.
        transaction.show(aiCreateFragment);
        transaction.commit();
        
        // commit is asynchronous, but currentFragment is set at once, so switchFragment called
        // before the transaction runs still compares against the right fragment.
        currentFragment = aiCreateFragment;
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Fragment初始化完成，当前Fragment: " + (aiCreateFragment != null ? aiCreateFragment.getClass().getSimpleName() : "null"));
    }

    /**
     * 加载Tab列表
     */
    private void loadTabList() {
        // On success the raw categories go into both lists, each tab's name and id is logged, and
        // filterEmptyTabs starts. On error only a log is written and both lists keep their
        // previous contents.
        categoryDataManager.getTabList(new CategoryDataManager.TabListCallback() {
            @Override
            public void onSuccess(List<SzkjModuleCategoryRespAPPVO> categories) {
                // 保存原始tab列表
                originalTabList.clear();
                // Both lists are cleared before they are filled, so a repeated success replaces
                // earlier data rather than appending to it.
                originalTabList.addAll(categories);
                
                tabList.clear();
                tabList.addAll(categories);
                
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab列表加载成功，数量: " + tabList.size());
                
                // 打印每个tab的调试信息
                for (int i = 0; i < tabList.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = tabList.get(i);
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 启动自动过滤空tab机制
                filterEmptyTabs();
            }

            @Override
            public void onError(String error) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "Tab列表加载失败: " + error);
            }
        });
    }

    /**
     * 自动过滤空的tab
     * 通过API查询每个tab是否有可用分类和模板内容
     */
    private void filterEmptyTabs() {
        // Sends one sub-category request per tab. A tab is kept only when its first sub-category
        // has at least one module. Every outcome, kept, dropped or failed, counts once, and
        // checkFilterComplete acts when the count reaches the number of tabs.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "开始自动过滤空tab");
        
        // 创建一个列表来存储有效的tab
        List<SzkjModuleCategoryRespAPPVO> validTabs = new ArrayList<>();
        
        // 使用计数器来跟踪异步检查的进度
        int[] checkedCount = {0};
        // checkedCount is a one-element array because the anonymous callbacks may capture only
        // effectively final locals. The array itself stays final while its single slot is
        // incremented.
        int totalTabs = tabList.size();
        
        // With no tabs, no request is made and the completion callback never runs, so
        // updateTabDisplay is not called and tabList stays empty.
        if (totalTabs == 0) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.w("MainActivity", "Tab列表为空，无需过滤");
            return;
        }
        
        // 遍历每个tab并检查其内容
        for (int i = 0; i < totalTabs; i++) {
            // tab and tabName are copied into final locals so the nested callbacks can refer to
            // them after the loop has moved on.
            final int tabIndex = i;
            final SzkjModuleCategoryRespAPPVO tab = tabList.get(i);
            
            Long tabId = tab.getId();
            String tabName = tab.getName();
            
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "检查Tab[" + tabIndex + "]: " + tabName + " (ID: " + tabId + ")");
            
            // 获取二级分类，取第一个分类来检查是否有模板
            categoryDataManager.getCategoryList(tabId, new CategoryDataManager.CategoryListCallback() {
                // An empty sub-category list drops the tab without a module request. A non-empty
                // one leads to a second request for that category's modules.
                @Override
                public void onSuccess(List<SzkjModuleCategoryRespAPPVO> categories) {
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + tabName + "] 二级分类数量: " + categories.size());
                    
                    if (!categories.isEmpty()) {
                        // 取第一个分类检查是否有模板内容
                        SzkjModuleCategoryRespAPPVO firstCategory = categories.get(0);
                        // Only the first sub-category decides the outcome. A tab whose later
                        // sub-categories have modules but whose first has none is still dropped.
                        Long firstCategoryId = firstCategory.getId();
                        String firstCategoryName = firstCategory.getName();
                        
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "检查Tab[" + tabName + "] 下的分类[" + firstCategoryName + "] (ID: " + firstCategoryId + ")");
                        
                        // The tab id and the first category's id pick the module list; the
                        // callbacks below turn its emptiness into keep or drop.
                        categoryDataManager.getModuleList(tabId, firstCategoryId, 1, 1000, new CategoryDataManager.ModuleListCallback() {
                            @Override
                            public void onSuccess(List<com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO> modules) {
                                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + tabName + "] 分类[" + firstCategoryName + "] 模板数量: " + modules.size());
                                
                                // 如果该分类下有模板内容，保留该tab
                                if (!modules.isEmpty()) {
                                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + tabName + "] 有模板内容，保留该tab");
                                    // validTabs fills in the order the callbacks arrive, which can
                                    // differ from tabList's order. The completion step puts them
                                    // back in order.
                                    validTabs.add(tab);
                                } else {
                                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有模板内容，将被过滤");
                                }
                                
                                // 标记检查完成
                                checkedCount[0]++;
                                // Every branch increments the counter before running the
                                // completion check, so the final callback sees the full count
                                // whichever branch it took.
                                checkFilterComplete.run();
                            }
                            
                            @Override
                            public void onError(String error) {
                                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取模板列表失败: " + error);
                                // 即使获取模板失败，也标记为完成，避免阻塞
                                checkedCount[0]++;
                                // A failed module request counts as checked but does not add the
                                // tab, so the tab is dropped while the others can still complete.
                                checkFilterComplete.run();
                            }
                        });
                    } else {
                        // 如果没有二级分类，该tab无效，直接标记完成
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab[" + tabName + "] 没有二级分类，将被过滤");
                        // No sub-categories means the tab is dropped and counted right away,
                        // without a module request.
                        checkedCount[0]++;
                        checkFilterComplete.run();
                    }
                }
                
                @Override
                public void onError(String error) {
                    // 如果获取二级分类失败，该tab无效，直接标记完成
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "Tab[" + tabName + "] 获取二级分类失败: " + error);
                    // A failed sub-category request is counted the same way, so one bad tab does
                    // not stop completion for the rest.
                    checkedCount[0]++;
                    checkFilterComplete.run();
                }
            });
        }
        
        // 保存检查完成的回调
        checkFilterComplete = () -> {
            // Compares against the tab count captured when filtering began. With three tabs, the
            // first two callbacks only increment, and the third reaches 3 and runs the body.
            if (checkedCount[0] >= totalTabs) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab过滤完成");
                
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "原始前3个tab数量: " + totalTabs);
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "有效前3个tab数量: " + validTabs.size());
                
                // 查找原始tabList中每个tab的位置，并保持原有顺序
                List<SzkjModuleCategoryRespAPPVO> finalValidTabs = new ArrayList<>();
                // Walks tabList in its original order and takes each tab whose id is in validTabs.
                // For example, tabList [A, B, C] with validTabs arriving as [C, A] gives [A, C].
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    for (SzkjModuleCategoryRespAPPVO validTab : validTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            finalValidTabs.add(validTab);
                            break;
                        }
                    }
                }
                
                // 按原始顺序显示有效tab
                for (int i = 0; i < finalValidTabs.size(); i++) {
                    SzkjModuleCategoryRespAPPVO tab = finalValidTabs.get(i);
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "有效Tab[" + i + "]: " + tab.getName() + ", ID: " + tab.getId());
                }
                
                // 找出被过滤掉的tab
                List<String> filteredNames = new ArrayList<>();
                // Any original tab whose id is missing from finalValidTabs is listed by name. In
                // the example above, B is the one logged as filtered.
                for (SzkjModuleCategoryRespAPPVO originalTab : tabList) {
                    boolean isValid = false;
                    for (SzkjModuleCategoryRespAPPVO validTab : finalValidTabs) {
                        if (originalTab.getId().equals(validTab.getId())) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        filteredNames.add(originalTab.getName());
                    }
                }
                
                if (!filteredNames.isEmpty()) {
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "被过滤的tab: " + String.join(", ", filteredNames));
                } else {
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "所有tab都有内容，无需过滤");
                }
                
                // 更新底部导航栏显示（固定显示5个tab）
                updateTabDisplay(finalValidTabs);
            }
        };
    }
    
    // 保存检查完成的回调
    private Runnable checkFilterComplete;
    
    /**
     * 更新Tab显示
     */
    private void updateTabDisplay(List<SzkjModuleCategoryRespAPPVO> validTabs) {
        // Replaces tabList with the filtered tabs. The five menu items are always made visible
        // with fixed titles, so the filtered list changes only tabList and the logs, not the bar.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "=== 更新Tab显示 ===");
        
        tabList.clear();
        tabList.addAll(validTabs);
        
        // 更新底部导航栏的标题（按照XML中的顺序）
        // 使用硬编码ID，因为菜单项是在XML中定义的
        android.view.Menu menu = binding.bottomNavigation.getMenu();
        
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "更新底部导航栏，前3个tab有效数量: " + validTabs.size());
        
        // 固定显示5个类目的标题
        // 第1个：百变玩法
        android.view.MenuItem videoItem = menu.findItem(R.id.navigation_video);
        // findItem is not null-checked here, so the menu must contain all five ids, which the menu
        // resource is expected to provide.
        videoItem.setVisible(true);
        videoItem.setTitle("百变玩法"); // 固定标题
        
        // 第2个：视频
        android.view.MenuItem photoItem = menu.findItem(R.id.navigation_photo);
        photoItem.setVisible(true);
        photoItem.setTitle("视频"); // 固定标题
        
        // 第3个：图片
        android.view.MenuItem playItem = menu.findItem(R.id.navigation_play);
        playItem.setVisible(true);
        playItem.setTitle("图片"); // 固定标题
        
        // 第4个：作品
        android.view.MenuItem workItem = menu.findItem(R.id.navigation_work);
        workItem.setVisible(true);
        workItem.setTitle("作品"); // 固定标题
        
        // 第5个：我的
        android.view.MenuItem mineItem = menu.findItem(R.id.navigation_mine);
        mineItem.setVisible(true);
        mineItem.setTitle("我的"); // 固定标题
        
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "已设置固定标题（百变玩法、视频、图片、作品、我的）");
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "固定显示5个tab，保持当前状态");
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "Tab显示更新完成");
    }
    
    /**
     * 根据Tab ID切换Fragment
     */
    private void switchFragmentWithTabId(Fragment newFragment, int tabIndex) {
        // Works like switchFragment but hides currentFragment without a null check, so it needs
        // initFragments to have run first. The tab index is passed in but plays no part in the
        // switch.
        if (currentFragment != newFragment) {
            // 在切换tab时展示插屏广告
            showInterstitialAdOnTabSwitch();
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            
            transaction.hide(currentFragment);
            transaction.show(newFragment);
            
            currentFragment = newFragment;
            transaction.commit();
            
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "切换到Fragment: " + newFragment.getClass().getSimpleName());
        }
    }
    
    /**
     * 根据tab索引获取原始tabList中的ID，索引超出范围时返回null
     */
    private Long getTabIdByIndex(int index) {
        // Only the upper bound is checked: with three loaded tabs, index 3 or higher returns null,
        // while a valid index reads from the unfiltered originalTabList.
        if (index < originalTabList.size()) {
            return originalTabList.get(index).getId();
        }
        return null;
    }
    
    /**
     * 切换Fragment
     */
    private void switchFragment(Fragment newFragment) {
        // Returns at once when the target is already shown, so re-selecting a tab commits no
        // transaction and skips the ad check.
        if (currentFragment != newFragment) {
            // 在切换tab时展示插屏广告
            showInterstitialAdOnTabSwitch();
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The null check covers a switch made before any fragment has been made current.
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            transaction.show(newFragment);
            currentFragment = newFragment;

            transaction.commit();
        }
    }

    /**
     * 展示切换tab时的广告
     * 会员不展示广告
     */
    private void showInterstitialAdOnTabSwitch() {
        // 检查是否是会员
        UserInfoManager userInfoManager = UserInfoManager.Companion.getInstance();
        // An active member logs and returns early. For anyone else the method reaches its end with
        // no further step.
        if (userInfoManager.isActiveMember()) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "用户是会员，不展示tab切换的插屏广告");
            return;
        }
        
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Token monitoring starts after super.onCreate, so the activity's base setup has run
        // before the monitors are created.
        super.onCreate(savedInstanceState);
        // 初始化Token过期监控
        initTokenExpirationManager();
    }

    /**
     * 处理版本更新
     * 延迟检查更新，确保Activity完全初始化后再执行
     */
    private void update() {
        // 延迟检查更新，确保Activity完全初始化后再执行
        new android.os.Handler().postDelayed(() -> {
            // 检查Activity是否仍然有效
            if (appUpdateManager != null && !isFinishing() && !isDestroyed()) {
                // appUpdateManager is assigned only in initUpdateChecker, so unless that ran first
                // this branch is skipped and the warning is logged instead. The checks on
                // isFinishing and isDestroyed cover an activity that closed during the 300 ms
                // wait.
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "开始检查应用更新");
            appUpdateManager.checkUpdate();
            } else {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.w("MainActivity", "Activity状态无效或更新管理器为空，跳过更新检查");
            }
        }, 300); // 300ms 延迟，确保Activity生命周期完成
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen: the points button check, a throttled points refresh,
        // a memory check, and a token check delayed by 500 ms.
        super.onResume();
        // 检查获取积分按钮的显示状态
        checkAndShowGetPointsButton();
        
        // 限制刷新间隔，避免频繁刷新
        long currentTime = System.currentTimeMillis();
        // With a gap of more than 1000 ms since the last refresh, the time is stored and a refresh
        // is scheduled. A resume 600 ms later fails the check and schedules nothing.
        if (currentTime - lastPointsRefreshTime > POINTS_REFRESH_INTERVAL) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "onResume - 刷新积分显示");
            lastPointsRefreshTime = currentTime;
            // 使用Handler延迟执行，确保Fragment的View已经准备好
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // The refresh is posted to the main looper, so refreshPointsDisplay and its token
                // check run on the UI thread 500 ms later.
                refreshPointsDisplay();
            }, 500); // 延迟500ms执行，确保View已经创建
        }

        // 监控内存状态
        MemoryOptimizer.monitorMemory(this);

        // 检查token有效性（延迟检查，避免阻塞UI）
        if (tokenRefreshManager != null && TokenManager.hasUserAccessToken()) {
            // 使用Handler延迟执行，确保Activity完全恢复后再检查
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // The token and the activity state are checked again after the delay, since the
                // user may log out or the activity may finish during those 500 ms.
                if (!isFinishing() && !isDestroyed() && TokenManager.hasUserAccessToken()) {
            tokenRefreshManager.checkTokenValidityImmediately();
                }
            }, 500); // 延迟500ms执行，避免阻塞UI
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within BACK_PRESS_INTERVAL exit. A press at 10000 ms with the last stored at
        // 0 only shows the toast and stores 10000; a second press at 11500 ms is 1500 ms later,
        // within 2000, so the activity closes.
        long currentTime = System.currentTimeMillis();

        if (currentTime - firstBackPressTime > BACK_PRESS_INTERVAL) {
            firstBackPressTime = currentTime;
            ToastUtil.show(this, getString(R.string.press_again_to_exit));
        } else {
            // 直接退出应用
            super.onBackPressed();
            // finish is called after the default back handling, so the activity also closes if
            // that handling does not finish it.
            finish();
        }
    }
    
    /**
     * 初始化更新检查器
     */
    private void initUpdateChecker() {
        // Creates the manager and registers the listener; update() then runs the check itself. An
        // available update opens the manager's dialog on this activity, and no update or an error
        // is only logged.
        appUpdateManager = new AppUpdateManager(this);

        // 设置更新监听器
        appUpdateManager.setOnUpdateListener(new AppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(com.zalberio.nfghddfg.vest.weibao.model.UpdateInfo updateInfo) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "收到更新可用回调: " + updateInfo.toString());
                // The listener is an anonymous inner class, so MainVestActivity.this is needed to
                // pass the activity and not the listener.
                appUpdateManager.showUpdateDialog(updateInfo, MainVestActivity.this);
            }

            @Override
            public void onNoUpdate() {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "No new version found.");
            }

            @Override
            public void onUpdateError(String error) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "Update check failed: " + error);
            }
        });
    }

    /**
     * 初始化Token过期监控和Token刷新管理器
     */
    private void initTokenExpirationManager() {
        // Both managers come from getInstance, so repeated creation of this activity shares them.
        // The expiration monitor started here is stopped in onDestroy.
        tokenExpirationManager = TokenExpirationManager.getInstance(this);
        tokenExpirationManager.startMonitoring();
        
        // Besides this immediate check at startup, onResume runs a delayed re-check whenever a
        // user token exists.
        tokenRefreshManager = TokenRefreshManager.getInstance(this);
        
        // 启动时检查token有效性
        tokenRefreshManager.checkTokenValidityImmediately();
        
        // 添加调试信息
        debugTokenStatus();
    }
    
    /**
     * 调试Token状态
     */
    private void debugTokenStatus() {
        // Logs only whether each token is present and the length of the access token, never the
        // token text itself.
        String accessToken = TokenManager.getUserAccessToken();
        String refreshToken = TokenManager.getUserRefreshToken();
        
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "=== Token状态调试 ===");
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "AccessToken: " + (accessToken != null && !accessToken.isEmpty() ? "存在" : "不存在"));
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "RefreshToken: " + (refreshToken != null && !refreshToken.isEmpty() ? "存在" : "不存在"));
        
        if (accessToken != null && !accessToken.isEmpty()) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "AccessToken长度: " + accessToken.length());
        }
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "==================");
    }

    /**
     * 处理拍照请求（从QQMineFragment触发）
     * 使用XPermissionManager统一管理权限
     */
    private void handleTakePhoto() {
        // 检查权限
        if (!permissionManager.hasCameraPermission(this)) {
            requestCameraPermission();
            return;
        }
        
        // 使用XPermissionManager创建图片文件
        try {
            // Without camera permission the method requests it and returns; the grant callback
            // calls this method again. The file is created before the intent so that
            // onActivityResult can find the photo.
            currentPhotoFile = permissionManager.createImageFile(this);
            Intent intent = permissionManager.openCamera(this, currentPhotoFile);
            if (intent != null) {
                // REQUEST_TAKE_PHOTO must match the camera branch in onActivityResult.
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO);
            } else {
                ToastUtil.show(this, "无法打开相机");
            }
        } catch (Exception e) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "拍照失败: " + e.getMessage());
            ToastUtil.show(this, "拍照失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理选择相册请求（从QQMineFragment触发）
     * 使用XPermissionManager统一管理权限
     */
    private void handlePickImage() {
        // 检查权限
        if (!permissionManager.hasStoragePermission(this)) {
            requestStoragePermission();
            return;
        }
        
        // 使用XPermissionManager打开相册
        try {
            // Without storage permission it requests it and returns, as the camera path does. Any
            // exception from building or starting the gallery intent is logged and shown in a
            // toast.
            Intent intent = permissionManager.openGallery(this);
            // REQUEST_PICK_IMAGE must match the gallery branch in onActivityResult.
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "打开相册失败: " + e.getMessage());
            ToastUtil.show(this, "打开相册失败: " + e.getMessage());
        }
    }
    
    
    /**
     * 申请相机权限
     * 使用XPermissionManager统一管理
     */
    private void requestCameraPermission() {
        // Retries handleTakePhoto only when every requested permission was granted. A partial
        // grant does nothing, and a denial shows a toast.
        permissionManager.requestCameraPermission(this, new com.hjq.permissions.OnPermissionCallback() {
            @Override
            public void onGranted(java.util.List<String> permissions, boolean allGranted) {
                if (allGranted) {
                    ToastUtil.show(MainVestActivity.this, "相机权限已获取");
                    handleTakePhoto(); // 重新尝试拍照
                }
            }

            @Override
            public void onDenied(java.util.List<String> permissions, boolean never) {
                ToastUtil.show(MainVestActivity.this, "需要相机权限才能拍照");
            }
        });
    }
    
    /**
     * 申请存储权限
     * 使用XPermissionManager统一管理
     */
    private void requestStoragePermission() {
        // Retries handlePickImage only when every permission was granted. A denial is silent,
        // unlike the camera path.
        permissionManager.requestStoragePermission(this, new com.hjq.permissions.OnPermissionCallback() {
            @Override
            public void onGranted(java.util.List<String> permissions, boolean allGranted) {
                if (allGranted) {
                    ToastUtil.show(MainVestActivity.this, "存储权限已获取");
                    handlePickImage(); // 重新尝试选择相册
                }
            }

            @Override
            public void onDenied(java.util.List<String> permissions, boolean never) {
                // 这里暂不提示
            }
        });
    }
    
    /**
     * 检查并申请位置权限
     * 使用XPermissionManager统一管理权限申请
     * 业务逻辑：记录是否申请过，申请了就不再申请
     * OPPO渠道不申请此权限
     */
    private void checkAndRequestLocationPermission() {
        // OPPO渠道不申请位置权限
        if (ChannelUtils.INSTANCE.isOppoChannel()) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "OPPO渠道，不需要定位权限，跳过申请");
            return;
        }
        
        // Asks for location permission at most once per install: the preference flag records the
        // request, and a permission that is already granted also stops the request.
        SharedPreferencesManager sp = SharedPreferencesManager.getInstance();
        
        // 使用SharedPreferencesManager记录是否申请过位置权限
        String hasRequestedLocationKey = "has_requested_location_permission";
        // The flag defaults to false, so on a fresh install the request is scheduled unless the
        // permission is already granted.
        boolean hasRequestedLocation = sp.getBoolean(hasRequestedLocationKey, false);
        boolean hasLocationPermission = permissionManager.hasLocationPermission(this);
        
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", 
            "位置权限检查: hasPermission=" + hasLocationPermission + ", hasRequested=" + hasRequestedLocation);
        
        // 如果已经有权限，无需申请
        if (hasLocationPermission) {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "已有位置权限，无需申请");
            return;
        }
        
        // 如果还没申请过，才申请
        if (!hasRequestedLocation) {
            // 延迟申请，避免频繁弹窗
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // The activity may have closed during the 500 ms wait. Returning here also skips
                // saving the flag, so a later call will try again.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                // The flag is saved before the request starts, so the request counts as made
                // whatever the user answers, even if the activity closes while the prompt is open.
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "开始申请位置权限");
                // 使用SharedPreferencesManager记录已申请
                sp.saveBoolean(hasRequestedLocationKey, true);
                
                permissionManager.requestLocationPermission(this, new com.hjq.permissions.OnPermissionCallback() {
                    @Override
                    public void onGranted(java.util.List<String> permissions, boolean allGranted) {
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "位置权限获取成功");
                        // 权限获取成功，不需要额外操作
                    }

                    @Override
                    public void onDenied(java.util.List<String> permissions, boolean never) {
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", 
                            "位置权限被拒绝: never=" + never);
                        // 权限被拒绝，不需要额外处理
                    }
                });
            }, 500); // 延迟500ms，避免频繁弹窗
        } else {
            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", 
                "已申请过位置权限，不再重复申请");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled camera or gallery returns silently, and request
        // codes other than the two permission-manager codes are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            // The photo counts as taken only if currentPhotoFile is still set and the file exists
            // on disk. Otherwise, for example after the activity was recreated, the failure toast
            // shows.
            if (requestCode == XPermissionManager.REQUEST_TAKE_PHOTO) {
                // 拍照返回
                if (currentPhotoFile != null && currentPhotoFile.exists()) {
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "拍照成功，文件路径: " + currentPhotoFile.getAbsolutePath());
                    // 通知QQMineFragment处理图片
                    if (mineFragment instanceof QQMineFragment) {
                        ((QQMineFragment) mineFragment).handleTakePhotoResult(currentPhotoFile);
                    }
                } else {
                    ToastUtil.show(this, "拍照失败");
                }
            } else if (requestCode == XPermissionManager.REQUEST_PICK_IMAGE) {
                // 选择图片返回
                if (data != null && data.getData() != null) {
                    // The gallery result carries the picked image as a content Uri in the intent's
                    // data. A missing intent or Uri shows the failure toast.
                    android.net.Uri imageUri = data.getData();
                    com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "选择图片成功，URI: " + imageUri.toString());
                    // 通知QQMineFragment处理图片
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
     * 处理支付成功
     * 刷新用户信息并检查返回的wasvip：
     * 如果是null，延迟1秒重试刷新用户信息（最多重试3次）
     * 其他情况只记录日志
     */
    public void onPaymentSuccess() {
        // The first check waits 500 ms and starts the retry count at 0.
        onPaymentSuccess(500, 0);
    }
    
    /**
     * 处理支付成功（带延迟和重试）
     * @param delayMillis 延迟时间（毫秒）
     * @param retryCount 重试次数
     */
    private void onPaymentSuccess(long delayMillis, int retryCount) {
        // Each attempt refreshes user info once. A null wasvip schedules another attempt 1000 ms
        // later with the count raised by one. Counts 0, 1 and 2 can each retry, so a flag that
        // stays null gets four requests in all before the else branch logs and stops.
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "付费成功，检查wasvip并替换为H5 Fragment (延迟=" + delayMillis + "ms, 重试次数=" + retryCount + ")");
        
        // 使用Handler延迟执行，确保后端状态已更新
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // 刷新用户信息以获取最新的wasvip值
                UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
                    @Override
                    public void onSuccess(com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO userInfo) {
                        // wasvip is a boxed Integer, so null is checked before the unboxing
                        // comparison with 1.
                        Integer wasvip = userInfo.getWasvip();
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "检查wasvip状态: wasvip=" + wasvip + " (重试次数=" + retryCount + ")");
                        
                        // A value of 1 ends the checks with a log. A non-null value other than 1
                        // also stops the retries, because only null retries.
                        if (wasvip != null && wasvip == 1) {
                            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "wasvip=1，替换为H5 Fragment");
                        } else if (retryCount < 3 && (wasvip == null)) {
                            // wasvip为null，可能后端还没更新，延迟1秒后重试
                            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "wasvip=null，延迟1秒后重试 (剩余重试次数=" + (3 - retryCount) + ")");
                            // The retry calls the overload with a delay of 0, so the refresh
                            // starts as soon as this posted runnable runs, 1000 ms from now.
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onPaymentSuccess(0, retryCount + 1);
                                }
                            }, 1000); // 延迟1秒
                        } else {
                            // Reached with a non-null wasvip other than 1, or with null once the
                            // retry count has reached 3. Either way only a log is written.
                            com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("MainActivity", "wasvip=" + wasvip + "，保持原Fragment，调用Fragment的onPaymentSuccess");
                        }
                    }
                    
                    @Override
                    public void onError(int code, String msg) {
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("MainActivity", "获取用户信息失败: " + msg);
                    }
                });
            }
        };
        
        // A positive delay posts the task to the main looper. A zero delay, used by the retries,
        // runs it at once on the current thread.
        if (delayMillis > 0) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(refreshTask, delayMillis);
        } else {
            refreshTask.run();
        }
    }
    
    
    @Override
    protected void onDestroy() {
        // Stops the monitor that initTokenExpirationManager started. The null check covers a
        // destroy that comes before onCreate assigned the manager.
        super.onDestroy();
        // 停止Token监控
        if (tokenExpirationManager != null) {
            tokenExpirationManager.stopMonitoring();
        }
    }
    
    /**
     * 根据Fragment获取tab ID（目前总是返回null）
     */
    private Long getTabIdByFragment(Fragment fragment) {
        // Returns null for every fragment passed in, so any caller gets no tab id from it.
        return null;
    }
}
