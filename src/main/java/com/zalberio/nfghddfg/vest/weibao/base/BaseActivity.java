/*
 * Sets up each screen the same way: it inflates a view binding supplied by the subclass, makes it
 * the content view, keeps the screen on with an immersive layout, then runs the three init hooks
 * in order. While the activity is resumed it holds a connectivity broadcast receiver whose
 * callback re-runs the network check. The check also runs on start and on resume, so a subclass
 * overriding checkNetworkAndShowCover sees it called several times per visit. Resume and pause are
 * also reported to the analytics agent.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.vest.weibao.utils.NetUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.NetworkChangeReceiver;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    
    public VB binding;
    private NetworkChangeReceiver networkChangeReceiver;
    private View noNetworkView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before setContentView and before the init hooks, which may read
        // it.
        binding = getViewBinding(getLayoutInflater());
        setContentView(binding.getRoot());
        
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Sets dark icons on a light status bar and hides the navigation bar in sticky immersive
        // mode, so the bars reappear on a swipe and hide again by themselves.
        decorView.setSystemUiVisibility(uiOptions);
        
        // The hooks run after the content view is set, so the views in binding are already
        // attached when subclasses touch them.
        initView();
        initData();
        initListener();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The receiver is registered here and unregistered in onPause, so it is bound only while
        // the screen is visible; the two calls must stay paired.
        registerNetworkReceiver();
        // 检查网络状态并显示/隐藏断网封面
        checkNetworkAndShowCover();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        unregisterNetworkReceiver();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Activity启动时检查网络
        checkNetworkAndShowCover();
    }
    
    /**
     * 注册网络变化广播接收器
     */
    private void registerNetworkReceiver() {
        if (networkChangeReceiver == null) {
            // The receiver is created once and reused across pause/resume cycles; its lambda
            // ignores the reported flag and asks for the network state again.
            networkChangeReceiver = new NetworkChangeReceiver(isConnected -> {
                // 网络状态变化时，检查并更新UI
                checkNetworkAndShowCover();
            });
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }
    
    /**
     * 取消注册网络变化广播接收器
     */
    private void unregisterNetworkReceiver() {
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }
    
    /**
     * 检查网络状态并显示/隐藏断网封面
     * 子类可以重写此方法来自定义行为
     */
    protected void checkNetworkAndShowCover() {
        if (!NetUtils.isNetworkAvailable(this)) {
            // 网络不可用，显示断网封面
            showNoNetworkCover();
        } else {
            // 网络可用，隐藏断网封面
            hideNoNetworkCover();
        }
    }
    
    /**
     * 显示断网封面
     */
    private void showNoNetworkCover() {
        // 默认实现：不显示任何封面
    }
    
    /**
     * 隐藏断网封面
     */
    private void hideNoNetworkCover() {
        if (noNetworkView != null) {
            noNetworkView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 强制显示断网封面
     */
    protected void forceShowNoNetworkCover() {
        showNoNetworkCover();
    }

    protected abstract VB getViewBinding(LayoutInflater inflater);
    
    protected void initView() {}
    
    protected void initData() {}
    
    protected void initListener() {}
}
