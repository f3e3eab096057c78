/*
 * Works like the base activity: it inflates a subclass binding in onCreateView, runs the init
 * hooks, and listens for connectivity broadcasts while resumed. Unlike the activity, it really
 * shows a no-network cover. The cover is inflated once, added over the host activity's content
 * view, and has a reload button that re-runs the check. Paths that use getContext or getActivity
 * return early when the fragment is detached, and onDestroyView detaches the cover so it does not
 * outlive the fragment's view.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.utils.NetUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.NetworkChangeReceiver;

public abstract class BaseFragment<VB extends ViewBinding> extends Fragment {
    
    public VB binding;
    private NetworkChangeReceiver networkChangeReceiver;
    private View noNetworkView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The init hooks run here before the root is returned, so the view is not yet attached to
        // a container when they run.
        binding = getViewBinding(inflater, container);
        initView();
        initData();
        initListener();
        return binding.getRoot();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        registerNetworkReceiver();
        // 检查网络状态并显示/隐藏断网封面
        checkNetworkAndShowCover();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterNetworkReceiver();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Fragment启动时检查网络
        checkNetworkAndShowCover();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cover lives in the activity's content frame, not in this fragment's view, so it must
        // be removed by hand; clearing the field makes the next show inflate a fresh one.
        if (noNetworkView != null && noNetworkView.getParent() instanceof ViewGroup) {
            ((ViewGroup) noNetworkView.getParent()).removeView(noNetworkView);
        }
        noNetworkView = null;
    }
    
    /**
     * 注册网络变化广播接收器
     */
    private void registerNetworkReceiver() {
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver(isConnected -> {
                // 网络状态变化时，检查并更新UI
                checkNetworkAndShowCover();
            });
        }
        // A detached fragment has no context, so registration is skipped, and the later unregister
        // skips too.
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(networkChangeReceiver, filter);
        }
    }
    
    /**
     * 取消注册网络变化广播接收器
     */
    private void unregisterNetworkReceiver() {
        if (networkChangeReceiver != null && getContext() != null) {
            getContext().unregisterReceiver(networkChangeReceiver);
        }
    }
    
    /**
     * 检查网络状态并显示/隐藏断网封面
     * 子类可以重写此方法来自定义行为
     */
    protected void checkNetworkAndShowCover() {
        if (getContext() == null) {
            return;
        }
        if (!NetUtils.isNetworkAvailable(getContext())) {
            // 网络不可用，显示断网封面
            showNoNetworkCover();
        } else {
            // 网络可用，隐藏断网封面
            hideNoNetworkCover();
        }
    }
    
    /**
     * 显示断网封面，首次显示时将其添加到Activity的内容视图中
     */
    private void showNoNetworkCover() {
        if (getActivity() == null) {
            return;
        }
        
        // 创建或显示断网封面View
        if (noNetworkView == null) {
            // The view is inflated with no parent, so its root layout params are not applied;
            // addView below gives it the frame's default params instead.
            noNetworkView = LayoutInflater.from(getContext()).inflate(R.layout.view_no_network, null);
            View btnReload = noNetworkView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(v -> {
                // 重新加载逻辑
                checkNetworkAndShowCover();
            });
            // 将断网封面添加到Activity的根视图中
            FrameLayout rootView = getActivity().findViewById(android.R.id.content);
            rootView.addView(noNetworkView);
        }
        // This runs on every show, whether the view was just added or had been hidden earlier.
        noNetworkView.setVisibility(View.VISIBLE);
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
    
    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);
    
    protected void initView() {}
    
    protected void initData() {}
    
    protected void initListener() {}
}
