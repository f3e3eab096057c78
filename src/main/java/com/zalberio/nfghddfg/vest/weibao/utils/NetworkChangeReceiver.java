/*
 * Receives connectivity broadcasts and tells its listener whether a network is available, as
 * judged by NetUtils when each broadcast arrives.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its listener whether the network is up whenever connectivity changes. */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface OnNetworkChangeListener {
        void onNetworkChanged(boolean isConnected);
    }

    private final OnNetworkChangeListener listener;

    public NetworkChangeReceiver(OnNetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null listener ignores every broadcast.
        if (listener != null) {
            listener.onNetworkChanged(NetUtils.isNetworkAvailable(context));
        }
    }
}
