/*
 * Configures Glide as the app module: it sets a fixed 20 MB memory cache and a 100 MB disk cache
 * that prefers external storage, and makes every request cache all variants on disk by default.
 * Static helpers log Glide's computed default sizes, clear both caches, and report heap usage as a
 * percentage.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide统一管理类
 * 负责Glide的配置和缓存管理
 */
public class GlideManager extends AppGlideModule {
    
    // 内存缓存大小（字节）
    private static final int MEMORY_CACHE_SIZE = 20 * 1024 * 1024; // 20MB
    
    // 磁盘缓存大小（字节）
    private static final int DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        
        // 设置内存缓存
        builder.setMemoryCache(new LruResourceCache(MEMORY_CACHE_SIZE));
        
        // 设置磁盘缓存
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(
            context, DISK_CACHE_SIZE));
        
        // 设置默认请求选项
        builder.setDefaultRequestOptions(
            new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
        );
        
        LogUtils.d("GlideManager", "Glide配置完成 - 内存缓存: 20MB, 磁盘缓存: 100MB");
    }
    
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also loading modules declared in the manifest.
        return false;
    }
    
    /**
     * 输出内存缓存大小信息
     */
    public static void logMemoryInfo(Context context) {
        // The calculator reports the sizes Glide would choose from device memory, not the fixed 20
        // MB set in applyOptions.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        
        int memoryCacheSize = calculator.getMemoryCacheSize();
        int bitmapPoolSize = calculator.getBitmapPoolSize();
        
        // Integer division truncates, so for example 31.9 MB is logged as 31MB.
        LogUtils.d("GlideManager", "当前内存缓存大小: " + (memoryCacheSize / 1024 / 1024) + "MB");
        LogUtils.d("GlideManager", "当前位图池大小: " + (bitmapPoolSize / 1024 / 1024) + "MB");
    }
    
    /**
     * 清理所有缓存
     */
    public static void clearAllCache(Context context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, which is why
        // the two run on different threads.
        LogUtils.d("GlideManager", "开始清理Glide缓存");
        
        // 清理内存缓存
        Glide.get(context).clearMemory();
        
        // 清理磁盘缓存（在后台线程）
        new Thread(() -> {
            Glide.get(context).clearDiskCache();
            LogUtils.d("GlideManager", "磁盘缓存清理完成");
        }).start();
    }
    
    /**
     * 获取当前内存使用情况
     */
    public static float getMemoryUsagePercentage(Context context) {
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        
        int memoryCacheSize = calculator.getMemoryCacheSize();
        int bitmapPoolSize = calculator.getBitmapPoolSize();
        
        // 计算总内存使用
        long totalMemoryUsed = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long usedMemory = totalMemoryUsed - freeMemory;
        
        // Measured against the heap currently allocated, not the maximum heap; for example, 48 MB
        // allocated with 12 MB free gives 75.0.
        return (float) usedMemory / totalMemoryUsed * 100;
    }
}
