/*
 * onReceive ignores the intent and asks NetworkUtils for the current state. Nothing remembers the
 * previous state, so the listener is called on every broadcast, even a repeated one.
 */
package com.zalberio.nfghddfg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards network broadcasts to the page's callback with whether a network is up.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public final NetworkChangeListener callback;

    public NetworkChangeReceiver(NetworkChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean isAvailable = NetworkUtils.isNetworkConnected(context);
        NetworkChangeListener listener = this.callback;
        // With a null callback the receiver does nothing.
        if (listener != null) {
            listener.onNetworkChanged(isAvailable);
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(boolean isAvailable);
    }
}
