/*
 * Base activity that builds a view binding, sets it as the content view, keeps the screen on and
 * hides the navigation bar in sticky immersive mode, then runs the initView, initData and
 * initListener hooks in that order. While resumed it sends page statistics to Umeng and listens
 * for connectivity broadcasts. Each start, each resume and each connectivity change re-runs the
 * network check, which here only hides the cover when connected.
 */
package com.zalberio.nfghddfg.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.utils.NetworkUtils;
import com.zalberio.nfghddfg.utils.NetworkChangeReceiver;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类
 *
 * @param <VB> ViewBinding类型
 */
public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    public VB binding;

    private NetworkChangeReceiver networkChangeReceiver;

    private View noNetworkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must return a binding from getViewBinding; it is created before
        // setContentView so its root can become the content view and the hooks below can use its
        // fields.
        binding = getViewBinding(getLayoutInflater());
        setContentView(binding.getRoot());
        // 保持屏幕常亮
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏导航栏（沉浸式模式）
        View decorView = window.getDecorView();
        int uiOptions = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // The hooks run after the content view is set, so view lookups through binding are valid
        // inside them.
        initView();
        initData();
        initListener();
    }

    protected abstract VB getViewBinding(LayoutInflater inflater);

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟页面统计
        MobclickAgent.onResume(this);
        // 注册网络监听
        registerNetworkReceiver();
        // 检查网络状态
        checkNetworkAndShowCover();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟页面统计
        MobclickAgent.onPause(this);
        // 注销网络监听
        unregisterNetworkReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 检查网络状态
        checkNetworkAndShowCover();
    }

    /**
     * One receiver instance is created lazily and reused; it is registered on every resume and
     * unregistered on every pause, so registrations stay paired.
     */
    private void registerNetworkReceiver() {
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver(isAvailable -> {
                // 网络状态变化回调
                checkNetworkAndShowCover();
            });
        }
        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Called from onStart, onResume and the receiver callback; a subclass can override it to react
     * to connectivity itself.
     */
    protected void checkNetworkAndShowCover() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            showNoNetworkCover();
        } else {
            hideNoNetworkCover();
        }
    }

    private void showNoNetworkCover() {
        // Activity 中不显示无网络遮罩
    }

    private void hideNoNetworkCover() {
        if (noNetworkView != null) {
            noNetworkView.setVisibility(View.GONE);
        }
    }

    protected void forceShowNoNetworkCover() {
        showNoNetworkCover();
    }
}
