package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

/** Network state for the base screens. */
public class NetUtils {
    public static boolean isNetworkAvailable(Context context) {
        return context != null && NetworkUtils.isNetworkConnected(context);
    }
}
