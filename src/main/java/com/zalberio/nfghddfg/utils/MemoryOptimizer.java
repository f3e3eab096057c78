/*
 * Measures device-wide memory through ActivityManager and, when usage is high, clears the image
 * cache, requests garbage collection and logs this process's resident memory. monitorMemory is the
 * entry point: it asks shouldOptimizeMemory, which combines a percentage bar with the 0.8
 * low-memory ratio, and only then runs optimizeMemory's fixed steps. All methods are static and
 * share nothing but the constants, and each check takes a fresh memory snapshot.
 */
package com.zalberio.nfghddfg.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 内存优化工具类
 * 提供内存监控和优化功能
 */
public class MemoryOptimizer {
    
    private static final String TAG = "MemoryOptimizer";
    /**
     * This is a ratio, not a percent: isLowMemory compares used/total against 0.8, while
     * shouldOptimizeMemory applies its own bar of 70 on a 0 to 100 scale.
     */
    private static final float MEMORY_THRESHOLD = 0.8f; // 80%内存使用率阈值
    
    /**
     * 检查内存使用情况
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        
        long totalMemory = memoryInfo.totalMem;
        long availableMemory = memoryInfo.availMem;
        // Used memory is total minus available. For example, 4 GB total with 1 GB available gives
        // 3 GB used and a ratio of 0.75, which is below the 0.8 threshold.
        long usedMemory = totalMemory - availableMemory;
        
        float memoryUsageRatio = (float) usedMemory / totalMemory;
        
        LogUtils.d(TAG, "内存使用情况 - 总内存: " + formatMemorySize(totalMemory) + 
                ", 已用内存: " + formatMemorySize(usedMemory) + 
                ", 可用内存: " + formatMemorySize(availableMemory) + 
                ", 使用率: " + String.format("%.1f%%", memoryUsageRatio * 100));
        
        return memoryUsageRatio > MEMORY_THRESHOLD;
    }
    
    /**
     * 获取内存使用百分比
     */
    public static float getMemoryUsagePercentage(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        
        long totalMemory = memoryInfo.totalMem;
        long availableMemory = memoryInfo.availMem;
        long usedMemory = totalMemory - availableMemory;
        
        // This is the same calculation as isLowMemory, scaled to 0 to 100, so a ratio of 0.75 is
        // returned as 75.0.
        return (float) usedMemory / totalMemory * 100;
    }
    
    /**
     * 强制垃圾回收
     */
    public static void forceGarbageCollection() {
        LogUtils.d(TAG, "执行强制垃圾回收");
        System.gc();
        // Both calls only ask the runtime to collect and finalize; nothing here waits for the
        // freed memory or measures it.
        System.runFinalization();
    }
    
    /**
     * 清理Glide缓存
     */
    public static void clearGlideCache(Context context) {
        LogUtils.d(TAG, "清理Glide缓存");
        GlideManager.clearAllCache(context);
    }
    
    /**
     * 获取当前进程的内存使用情况
     */
    public static void logProcessMemoryInfo(Context context) {
        try {
            // 读取/proc/<pid>/status获取内存信息
            String statusFile = "/proc/" + android.os.Process.myPid() + "/status";
            BufferedReader reader = new BufferedReader(
                new FileReader(statusFile));
            
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    // A status line looks like "VmRSS:   12345 kB". Splitting on runs of
                    // whitespace gives the label, the value in kilobytes and the unit, so parts[1]
                    // is multiplied by 1024 to get bytes.
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        long rssKb = Long.parseLong(parts[1]);
                        LogUtils.d(TAG, "进程内存使用: " + formatMemorySize(rssKb * 1024));
                    }
                    // The loop stops at the first VmRSS line. If the file has no such line, the
                    // loop ends without logging anything.
                    break;
                }
            }
            reader.close();
            
        } catch (IOException e) {
            LogUtils.e(TAG, "读取进程内存信息失败", e);
        }
    }
    
    /**
     * 格式化内存大小
     */
    private static String formatMemorySize(long bytes) {
        // Picks the largest unit the value reaches and prints one decimal. For example, 1536 bytes
        // gives "1.5 KB" and 3221225472 bytes gives "3.0 GB". The bound 1024*1024*1024 still fits
        // in an int.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * 检查是否需要进行内存优化
     */
    public static boolean shouldOptimizeMemory(Context context) {
        float usagePercentage = getMemoryUsagePercentage(context);
        // Each of the two calls takes its own snapshot, so the percentage and the flag may come
        // from slightly different readings.
        boolean isLowMemory = isLowMemory(context);
        
        LogUtils.d(TAG, "内存使用率: " + String.format("%.1f%%", usagePercentage) + 
                ", 是否内存不足: " + isLowMemory);
        
        // Because 70 percent sits below the 0.8 ratio, usage between 70 and 80 percent already
        // returns true even though isLowMemory reports false.
        return isLowMemory || usagePercentage > 70; // 70%以上开始优化
    }
    
    /**
     * 执行内存优化
     */
    public static void optimizeMemory(Context context) {
        LogUtils.d(TAG, "开始执行内存优化");
        
        // 1. 清理Glide缓存
        clearGlideCache(context);
        
        // 2. 强制垃圾回收
        forceGarbageCollection();
        
        // 3. 记录内存使用情况
        logProcessMemoryInfo(context);
        
        LogUtils.d(TAG, "内存优化完成");
    }
    
    /**
     * 监控内存使用情况
     */
    public static void monitorMemory(Context context) {
        if (shouldOptimizeMemory(context)) {
            LogUtils.w(TAG, "检测到内存使用过高，执行优化");
            optimizeMemory(context);
        }
    }
}
