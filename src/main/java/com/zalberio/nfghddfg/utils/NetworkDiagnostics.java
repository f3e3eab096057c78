/*
 * Runs connectivity checks that only write their results to the log. performNetworkDiagnostics
 * checks the active network synchronously and, if it is connected, starts two independent
 * background probes of the same URL: one uses HttpURLConnection and one uses OkHttp. Neither probe
 * reports back to the caller, so their results reach the log after the method has returned.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络诊断工具类
 * 用于诊断网络连接问题
 */
public class NetworkDiagnostics {
    
    private static final String TAG = "NetworkDiagnostics";
    
    /**
     * 检查网络连接状态
     */
    public static boolean isNetworkAvailable(Context context) {
        // Any exception during the lookup is logged and turned into false, the same result as a
        // missing ConnectivityManager.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) 
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // The device counts as online only when an active network exists and reports
                // itself connected; a network that is still connecting gives false.
                boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                
                LogUtils.d(TAG, "网络连接状态: " + isConnected);
                if (activeNetworkInfo != null) {
                    LogUtils.d(TAG, "网络类型: " + activeNetworkInfo.getTypeName());
                    LogUtils.d(TAG, "网络子类型: " + activeNetworkInfo.getSubtypeName());
                }
                
                return isConnected;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "检查网络连接失败", e);
        }
        
        return false;
    }
    
    /**
     * 测试URL连接
     */
    public static void testUrlConnection(String urlString) {
        LogUtils.d(TAG, "=== 测试URL连接 ===");
        LogUtils.d(TAG, "测试URL: " + urlString);
        
        // Runs on a new plain thread because Android rejects network I/O on the main thread. Each
        // call starts another thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                // Both timeouts are 10 seconds, so a silent host fails the probe within that limit
                // for connecting or for reading.
                connection.setReadTimeout(10000);
                
                int responseCode = connection.getResponseCode();
                LogUtils.d(TAG, "HTTP响应码: " + responseCode);
                
                // Only exactly 200 counts as success here, whereas the OkHttp probe accepts any
                // 2xx. A 204 is therefore logged as a failure by this probe and as a success by
                // the other.
                if (responseCode == 200) {
                    LogUtils.d(TAG, "URL连接成功");
                } else {
                    LogUtils.e(TAG, "URL连接失败，响应码: " + responseCode);
                }
                
                connection.disconnect();
                
            } catch (IOException e) {
                LogUtils.e(TAG, "URL连接异常", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
    
    /**
     * 测试API连接
     */
    public static void testApiConnection(String baseUrl) {
        LogUtils.d(TAG, "=== 测试API连接 ===");
        LogUtils.d(TAG, "基础URL: " + baseUrl);
        
        new Thread(() -> {
            try {
                // A new client is built on every call, with the same 10-second connect and read
                // timeouts as the HttpURLConnection probe.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                
                Request request = new Request.Builder()
                        .url(baseUrl)
                        .build();
                
                Response response = client.newCall(request).execute();
                
                LogUtils.d(TAG, "API响应码: " + response.code());
                LogUtils.d(TAG, "API响应成功: " + response.isSuccessful());
                
                if (response.isSuccessful()) {
                    LogUtils.d(TAG, "API连接成功");
                } else {
                    LogUtils.e(TAG, "API连接失败，响应码: " + response.code());
                }
                
                response.close();
                
            } catch (Exception e) {
                LogUtils.e(TAG, "API连接异常", e);
            }
        }).start();
    }
    
    /**
     * 执行完整的网络诊断
     */
    public static void performNetworkDiagnostics(Context context, String baseUrl) {
        LogUtils.d(TAG, "=== 开始网络诊断 ===");
        
        // 1. 检查网络连接
        boolean networkAvailable = isNetworkAvailable(context);
        LogUtils.d(TAG, "网络可用性: " + networkAvailable);
        
        // Without a connected network, neither probe thread is started.
        if (!networkAvailable) {
            LogUtils.e(TAG, "网络不可用，停止诊断");
            return;
        }
        
        // 2. 测试URL连接
        testUrlConnection(baseUrl);
        
        // 3. 测试API连接
        testApiConnection(baseUrl);
        
        // This is logged right after the two threads are started, so it appears before their
        // results in the log.
        LogUtils.d(TAG, "=== 网络诊断完成 ===");
    }
}
