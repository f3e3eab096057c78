/*
 * Sets the image loader's caches and default request options: a bounded LRU memory cache, an
 * internal disk cache, and default options that use the ALL disk cache strategy without skipping
 * the memory cache.
 */
package com.melrimex.junxinshow.utils;

import android.content.Context;

import unnamed.CacheStrategy;
import unnamed.FixedOptionsFactory;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageLoaderModule;
import unnamed.InternalDiskCacheFactory;
import unnamed.Logger;
import unnamed.LruMemoryCache;
import unnamed.RequestConfig;

public class GlideManager extends ImageLoaderModule {
    @Override
    public final void applyOptions(Context context, ImageLoaderBuilder builder) {
        // 20 MB memory cache, 100 MB internal disk cache
        builder.memoryCache = new LruMemoryCache(20 * 1024 * 1024);
        builder.diskCacheFactory = new InternalDiskCacheFactory(context, 100L * 1024 * 1024, 0);

        RequestConfig default_options = (RequestConfig) ((RequestConfig) new RequestConfig().diskCacheStrategy(CacheStrategy.ALL)).skipMemoryCache(false);
        builder.defaultOptionsFactory = new FixedOptionsFactory(default_options);
        Logger.log("GlideManager");
    }
}
