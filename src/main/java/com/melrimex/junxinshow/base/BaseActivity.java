/*
 * Base activity for screens that use view binding. onCreate inflates the subclass binding, sets it
 * as the content view, keeps the screen on and applies immersive flags, then runs initView
 * followed by initData. onResume starts the MobclickAgent session and registers a connectivity
 * receiver, and onPause ends the session and unregisters it, so registrations stay paired across
 * each resume and pause. SystemUiHelper is applied again in both onStart and onResume.
 */
package com.melrimex.junxinshow.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.melrimex.junxinshow.utils.NetworkChangeReceiver;
import com.umeng.analytics.MobclickAgent;

import unnamed.SystemUiHelper;

public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    // 每个 Activity 需要统一使用的 binding 引用
    public ViewBinding binding;

    // 网络状态监听器
    public NetworkChangeReceiver networkReceiver;

    /**
     * 子类必须实现的方法：返回具体的 ViewBinding 对象
     * 示例：return ActivityMainBinding.inflate(getLayoutInflater());
     */
    public abstract VB inflateBinding(LayoutInflater inflater);

    /**
     * 子类实现：替代原来的 onCreate 里的逻辑
     */
    public void initView() {}
    public void initData() {}

    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setContentView and before initView, which subclasses use
        // to wire views.
        binding = inflateBinding(getLayoutInflater());
        setContentView(binding.getRoot());

        // 保持屏幕常亮
        Window window = getWindow();
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 设置沉浸式模式（隐藏底部navbar）
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        initView();
        initData();
    }

    /**
     * Final, so subclasses cannot skip the SystemUiHelper call at start.
     */
    @Override
    public final void onStart() {
        super.onStart();
        SystemUiHelper.apply(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // 注销广播接收器
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // 初始化并注册网络状态接收器
        if (networkReceiver == null) {
            // Created only once and reused on every later resume; onPause unregisters the same
            // instance.
            networkReceiver = new NetworkChangeReceiver(isConnected -> {
            });
        }

        // 注册广播接收器
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);

        SystemUiHelper.apply(this);
    }

}
