/*
 * Reads device-wide memory from ActivityManager and the process's resident size from /proc, and
 * acts when usage is high. monitorMemory is the entry point: shouldOptimizeMemory combines a usage
 * percentage with the 80% low-memory flag, and if either test trips, optimizeMemory clears the
 * image cache, requests garbage collection and logs the process RSS. Everything is static and
 * keeps no state, so each call queries the system afresh. formatMemorySize only turns byte counts
 * into readable log text.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 内存优化工具类
 * 用于监控和优化应用内存使用
 */
public class MemoryOptimizer {
    
    private static final String TAG = "MemoryOptimizer";
    
    // 内存使用阈值
    private static final float MEMORY_THRESHOLD = 0.8f; // 80%
    
    /**
     * 检查内存是否不足
     */
    public static boolean isLowMemory(Context context) {
        // Used share is (totalMem − availMem) / totalMem. For example, 8 GB total with 1 GB
        // available gives 7/8 = 0.875, which exceeds 0.8 and returns true.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        
        long totalMemory = memInfo.totalMem;
        long availableMemory = memInfo.availMem;
        long usedMemory = totalMemory - availableMemory;
        
        // The float cast before dividing avoids integer division, which would give 0 for any ratio
        // below 1.
        float usageRatio = (float) usedMemory / totalMemory;
        
        LogUtils.d(TAG, "内存使用情况 - 总内存: " + formatMemorySize(totalMemory) + 
                ", 已用内存: " + formatMemorySize(usedMemory) + 
                ", 可用内存: " + formatMemorySize(availableMemory) + 
                ", 使用率: " + String.format("%.1f%%", usageRatio * 100));
        
        // The comparison is strictly greater, so usage of exactly 80% is not reported as low.
        return usageRatio > MEMORY_THRESHOLD;
    }
    
    /**
     * 获取内存使用百分比
     */
    public static float getMemoryUsagePercentage(Context context) {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        
        long totalMemory = memInfo.totalMem;
        long availableMemory = memInfo.availMem;
        long usedMemory = totalMemory - availableMemory;
        
        // This is the same ratio as isLowMemory scaled to 0–100, so 0.75 becomes 75.0.
        return (float) usedMemory / totalMemory * 100;
    }
    
    /**
     * 强制执行垃圾回收
     */
    public static void forceGarbageCollection() {
        LogUtils.d(TAG, "执行强制垃圾回收");
        
        // 建议系统进行垃圾回收
        System.gc();
        // Both calls are requests to the runtime, and neither guarantees that any memory is
        // reclaimed.
        System.runFinalization();
    }
    
    /**
     * 清理Glide图片缓存
     */
    public static void clearGlideCache(Context context) {
        LogUtils.d(TAG, "清理Glide缓存");
        GlideManager.clearAllCache(context);
    }
    
    /**
     * 记录进程内存信息
     */
    public static void logProcessMemoryInfo(Context context) {
        try {
            // 获取当前进程ID
            int pid = android.os.Process.myPid();
            
            // 读取进程内存信息
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            String line;
            // /proc/<pid>/status holds one "Key: value" line per field. The loop stops at the
            // first VmRSS line, which gives resident memory in kB.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    // Splitting on whitespace turns "VmRSS:   123456 kB" into ["VmRSS:", "123456",
                    // "kB"], so parts[1] is the kB count. 123456 × 1024 bytes is logged as 120.6
                    // MB.
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        long memoryKB = Long.parseLong(parts[1]);
                        LogUtils.d(TAG, "进程内存使用: " + formatMemorySize(memoryKB * 1024));
                    }
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            // Only IOException is handled here. A non-numeric value would make parseLong throw
            // NumberFormatException, which reaches the caller.
            LogUtils.e(TAG, "读取进程内存信息失败", e);
        }
    }
    
    /**
     * 格式化内存大小
     */
    private static String formatMemorySize(long bytes) {
        // Picks the largest unit the value reaches and prints one decimal place, so 1536 gives
        // "1.5 KB" and 1000 gives "1000 B".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
    
    /**
     * 检查是否需要优化内存
     */
    public static boolean shouldOptimizeMemory(Context context) {
        // ActivityManager is queried twice. The 70% cut below is looser than the 80% test inside
        // isLowMemory, so 75% usage returns true through the second test alone.
        float memoryUsage = getMemoryUsagePercentage(context);
        boolean isLow = isLowMemory(context);
        
        LogUtils.d(TAG, "内存使用率: " + String.format("%.1f%%", memoryUsage) + 
                ", 是否内存不足: " + isLow);
        
        return isLow || memoryUsage > 70; // 超过70%也建议优化
    }
    
    /**
     * 执行内存优化
     */
    public static void optimizeMemory(Context context) {
        // The cache is cleared first, so objects it drops are already unreferenced when collection
        // is requested. The RSS is read last, so the log shows the state after both steps.
        LogUtils.d(TAG, "开始执行内存优化");
        
        // 清理Glide缓存
        clearGlideCache(context);
        
        // 强制垃圾回收
        forceGarbageCollection();
        
        // 记录内存信息
        logProcessMemoryInfo(context);
        
        LogUtils.d(TAG, "内存优化完成");
    }
    
    /**
     * 内存监控，使用过高时执行优化
     */
    public static void monitorMemory(Context context) {
        // Does nothing below both thresholds. There is no throttling, so every call repeats the
        // full check and may repeat the optimization.
        if (shouldOptimizeMemory(context)) {
            LogUtils.w(TAG, "检测到内存使用过高，执行优化");
            optimizeMemory(context);
        }
    }
}
