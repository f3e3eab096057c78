/*
 * Base fragment that inflates its binding in onCreateView and runs the initView, initData and
 * initListener hooks before returning the root view. While resumed it listens for connectivity
 * broadcasts, and on start, on resume and on each change it shows or hides a no-network cover. The
 * cover is inflated once and added on top of the host activity's content frame rather than inside
 * the fragment's view, which is why onDestroyView has to detach it.
 */
package com.zalberio.nfghddfg.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.utils.NetworkUtils;
import com.zalberio.nfghddfg.utils.NetworkChangeReceiver;

/**
 * Fragment基类
 *
 * @param <VB> ViewBinding类型
 */
public abstract class BaseFragment<VB extends ViewBinding> extends Fragment {

    public VB binding;

    private NetworkChangeReceiver networkChangeReceiver;

    private View noNetworkView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The hooks run before the root is returned, so getView() is still null inside them; they
        // must reach views through binding.
        binding = getViewBinding(inflater, container);
        initView();
        initData();
        initListener();
        return binding.getRoot();
    }

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // 注册网络监听
        registerNetworkReceiver();
        // 检查网络状态
        checkNetworkAndShowCover();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 注销网络监听
        unregisterNetworkReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 检查网络状态
        checkNetworkAndShowCover();
    }

    private void registerNetworkReceiver() {
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver(isAvailable -> {
                // 网络状态变化回调
                checkNetworkAndShowCover();
            });
        }
        // The receiver is registered only while a context exists, and unregistration below applies
        // the same check.
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(networkChangeReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkChangeReceiver != null && getContext() != null) {
            getContext().unregisterReceiver(networkChangeReceiver);
        }
    }

    protected void checkNetworkAndShowCover() {
        // The fragment can be detached when a broadcast arrives, so without a context the check is
        // skipped.
        if (getContext() == null) return;
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            showNoNetworkCover();
        } else {
            hideNoNetworkCover();
        }
    }

    private void showNoNetworkCover() {
        if (getActivity() == null) return;
        if (noNetworkView == null) {
            // Inflated with no parent so the view is created detached and can be added to the
            // activity's content frame below.
            noNetworkView = LayoutInflater.from(getContext()).inflate(R.layout.view_no_network, null);
            View btnReload = noNetworkView.findViewById(R.id.btn_reload);
            // Reload re-runs the check, which hides the cover once a connection is back.
            btnReload.setOnClickListener(v -> checkNetworkAndShowCover());

            FrameLayout rootView = getActivity().findViewById(android.R.id.content);
            rootView.addView(noNetworkView);
        }
        noNetworkView.setVisibility(View.VISIBLE);
    }

    private void hideNoNetworkCover() {
        if (noNetworkView != null) {
            noNetworkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cover lives in the activity's view tree, so it must be removed from there and the
        // field cleared; the next show then inflates and adds a fresh cover.
        if (noNetworkView != null && noNetworkView.getParent() instanceof ViewGroup) {
            ((ViewGroup) noNetworkView.getParent()).removeView(noNetworkView);
        }
        noNetworkView = null;
    }

    protected void forceShowNoNetworkCover() {
        showNoNetworkCover();
    }
}
