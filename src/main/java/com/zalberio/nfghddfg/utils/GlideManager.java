/*
 * Registers, through @GlideModule, an AppGlideModule that configures Glide when it first
 * initializes: a 20 MB LRU memory cache, a 100 MB disk cache that prefers external storage, and
 * default requests that cache all versions. Manifest parsing is switched off. The static helpers
 * clear both caches and report heap and calculator figures.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide配置管理类
 * 集中管理Glide的缓存策略和配置
 */
@GlideModule
public class GlideManager extends AppGlideModule {

    // 内存缓存大小：20MB
    private static final int MEMORY_CACHE_SIZE = 20 * 1024 * 1024;
    
    // 磁盘缓存大小：100MB
    private static final int DISK_CACHE_SIZE = 100 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The memory cache size is 20 × 1024 × 1024 = 20971520 bytes. The disk factory places the
        // cache on external storage when available, otherwise internal.
        super.applyOptions(context, builder);
        
        // 配置内存缓存
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(MEMORY_CACHE_SIZE));
        
        // 配置磁盘缓存
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
        
        // 设置默认的请求选项
        builder.setDefaultRequestOptions(
            new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)  // 缓存所有版本的图片
                .skipMemoryCache(false)                     // 启用内存缓存
        );
        
        // Integer division turns the byte sizes into whole megabytes, giving 20 and 100.
        LogUtils.d("GlideManager", "Glide配置完成 - 内存缓存: " + (MEMORY_CACHE_SIZE / 1024 / 1024) + "MB, " +
                "磁盘缓存: " + (DISK_CACHE_SIZE / 1024 / 1024) + "MB");
    }

    /**
     * Returning false stops Glide from scanning the manifest for legacy module declarations,
     * leaving this annotated module as the configuration source.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        // 禁用Manifest解析
        return false;
    }

    /**
     * 清理所有缓存
     *
     * @param context 上下文
     */
    public static void clearAllCache(Context context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, which is why
        // the disk part runs on a new thread.
        LogUtils.d("GlideManager", "开始清理Glide缓存");
        
        // 清理内存缓存
        Glide.get(context).clearMemory();
        
        // 在后台线程清理磁盘缓存
        new Thread(() -> {
            Glide.get(context).clearDiskCache();
            LogUtils.d("GlideManager", "磁盘缓存清理完成");
        }).start();
    }

    /**
     * 获取当前内存使用情况
     *
     * @param context 上下文
     * @return 内存使用百分比
     */
    public static float getMemoryUsagePercentage(Context context) {
        // The result depends only on the Runtime heap figures. For example, a 64 MB total with 16
        // MB free gives 75.0.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        int memoryCacheSize = calculator.getMemoryCacheSize();
        int bitmapPoolSize = calculator.getBitmapPoolSize();
        
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long usedMemory = totalMemory - freeMemory;
        
        return (float) usedMemory / totalMemory * 100;
    }

    /**
     * 打印内存使用信息
     *
     * @param context 上下文
     */
    public static void logMemoryInfo(Context context) {
        // These sizes come from the calculator's device-based defaults, not from MEMORY_CACHE_SIZE
        // set in applyOptions.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        int memoryCacheSize = calculator.getMemoryCacheSize();
        int bitmapPoolSize = calculator.getBitmapPoolSize();
        
        LogUtils.d("GlideManager", "当前内存缓存大小: " + (memoryCacheSize / 1024 / 1024) + "MB");
        LogUtils.d("GlideManager", "当前位图池大小: " + (bitmapPoolSize / 1024 / 1024) + "MB");
    }
}
