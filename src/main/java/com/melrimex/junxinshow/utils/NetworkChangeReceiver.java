package com.melrimex.junxinshow.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrimex.junxinshow.base.BaseActivity;

import unnamed.NetworkAwarePage;
import unnamed.NetworkChangeCallback;
import unnamed.NetworkChangeListener;
import unnamed.NetworkUtils;

/**
 * Forwards network broadcasts to the owner held by the callback.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public final NetworkChangeListener callback;

    public NetworkChangeReceiver(NetworkChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Runs on every broadcast, even when no callback is set.
        NetworkUtils.checkNetwork(context);
        NetworkChangeListener listener = this.callback;
        if (listener != null) {
            // Always succeeds, because the constructor accepts only NetworkChangeCallback.
            NetworkChangeCallback changeCallback = (NetworkChangeCallback) listener;
            // the callback's type decides which owner gets notified
            switch (changeCallback.type) {
                // Type 18 means the owner is a BaseActivity, and only the network check is
                // repeated for it. Any other type requires a NetworkAwarePage owner, or the cast
                // throws.
                case 18: {
                    BaseActivity baseActivity = (BaseActivity) changeCallback.owner;
                    int i = BaseActivity.DEFAULT_VALUE;
                    NetworkUtils.checkNetwork(baseActivity);
                    break;
                }
                default: {
                    NetworkAwarePage page = (NetworkAwarePage) changeCallback.owner;
                    int i = NetworkAwarePage.DEFAULT_VALUE;
                    page.onNetworkChanged();
                    break;
                }
            }
        }
    }
}
