/*
 * Answers two questions for callers handling failures: whether an active network is connected, and
 * whether an error text looks network-related. It also picks a user-facing hint for such an error.
 * Both message methods work only by substring matching, and both treat a null message as a plain
 * network failure or not an error.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetworkUtils {
    
    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        
        return false;
    }
    
    /**
     * 检查是否是网络错误
     */
    public static boolean isNetworkError(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        
        // Lowercasing makes the Latin keywords case-insensitive, so "Connection Refused" and
        // "SocketTimeoutException: timeout" both return true.
        String message = errorMessage.toLowerCase();
        return message.contains("502") || 
               message.contains("网络") ||
               message.contains("timeout") ||
               message.contains("connection") ||
               message.contains("connect") ||
               message.contains("unable to resolve host") ||
               message.contains("no route to host") ||
               message.contains("connection refused");
    }
    
    /**
     * 获取网络错误提示信息
     */
    public static String getNetworkErrorTip(String errorMessage) {
        if (errorMessage == null) {
            return "网络连接失败";
        }
        
        // Checks run in order and the first match wins, so "502 timeout" gets the
        // server-unavailable tip. "connect timed out" contains neither "timeout" nor "connection",
        // so it falls to the last default tip even though isNetworkError calls it a network error.
        if (errorMessage.contains("502")) {
            return "服务器暂时不可用，请稍后重试";
        } else if (errorMessage.toLowerCase().contains("timeout")) {
            return "网络连接超时，请检查网络";
        } else if (errorMessage.toLowerCase().contains("connection")) {
            return "连接服务器失败，请检查网络";
        } else if (errorMessage.contains("网络")) {
            return "网络连接异常，请检查网络设置";
        } else {
            return "网络连接失败，请稍后重试";
        }
    }
}
