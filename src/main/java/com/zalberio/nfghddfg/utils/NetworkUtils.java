/*
 * Provides a null-safe connectivity check and classifies error text. isNetworkError decides by
 * keyword matching whether a message looks network-related, and getNetworkErrorTip maps any
 * message to one fixed user-facing hint.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 * 用于检测网络连接状态
 */
public class NetworkUtils {
    
    /**
     * 检查网络连接状态
     * @param context 上下文
     * @return true-网络可用，false-网络不可用
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context is treated as no network rather than causing an exception.
        if (context == null) {
            return false;
        }
        
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        
        return false;
    }
    
    /**
     * 检查错误消息是否为网络错误
     * @param errorMessage 错误消息
     * @return true-网络错误，false-其他错误
     */
    public static boolean isNetworkError(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        
        // Matching runs on the lowercased text, so "Connection Reset" and "connect failed" both
        // match through "connect". That keyword already covers the longer "connection" phrases in
        // the list.
        String lowerCaseMessage = errorMessage.toLowerCase();
        return lowerCaseMessage.contains("502") ||
               lowerCaseMessage.contains("网络") ||
               lowerCaseMessage.contains("timeout") ||
               lowerCaseMessage.contains("connection") ||
               lowerCaseMessage.contains("connect") ||
               lowerCaseMessage.contains("unable to resolve host") ||
               lowerCaseMessage.contains("no route to host") ||
               lowerCaseMessage.contains("connection refused");
    }
    
    /**
     * 获取网络错误提示信息
     * @param errorMessage 原始错误消息
     * @return 用户友好的错误提示
     */
    public static String getNetworkErrorTip(String errorMessage) {
        if (errorMessage == null) {
            return "网络连接失败";
        }
        
        // Checks run in order and the first hit wins: "502", then "timeout", then "connection",
        // then "网络". So "timeout on connection" gets the timeout tip. Unlike isNetworkError, a
        // message with only "connect" falls through to the default tip.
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
